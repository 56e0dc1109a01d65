/*
 * Base for readers that, after each offscreen render, copy the bound framebuffer into a buffer and
 * pass it on. Subclasses choose the buffer type and what to do with the pixels.
 */
package video.movieous.engine.core.reader;

import android.opengl.GLES20;

import java.nio.Buffer;

import video.movieous.engine.core.OffscreenRender;

public abstract class PixelReader<T extends Buffer> extends OffscreenRender {
    protected T buffer;

    @Override
    protected void renderContent() {
        super.renderContent();
        // allocate or reallocate buffer
        if (buffer == null || dirty) {
            // Reallocates when the inherited dirty flag is set, so the buffer matches the current
            // width and height before the read.
            buffer = createBuffer(getWidth(), getHeight());
        }

        // gl read pixels
        GLES20.glReadPixels(0, 0, getWidth(), getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        // take out buffer
        consumeBuffer(buffer);
    }

    public abstract T createBuffer(int width, int height);

    public abstract void consumeBuffer(T buffer);

    @Override
    public void destroy() {
        super.destroy();
        if (buffer != null) {
            buffer.clear();
            buffer = null;
        }
    }
}
