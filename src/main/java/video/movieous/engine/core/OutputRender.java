/*
 * Ends a chain on screen. Unlike other stages it draws to the default framebuffer, first clearing
 * the whole surface with the clear colour and then drawing into a viewport of the target size
 * centred on it. The surface size and clear colour come from RenderEngine, the target size and fit
 * from setTargetSize, and an unset target falls back to the surface size.
 */
package video.movieous.engine.core;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * The last stage of a RenderEngine: draws the frame onto the current surface, fitted by
 * setTargetSize into the target area centred on the surface, and optionally reads what it drew
 * back into a buffer.
 */
public class OutputRender extends BaseRender {
    private ByteBuffer outputBuffer;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * An ARGB int as android.graphics.Color packs it, split into channels at each draw.
     */
    private int clearColor;

    /**
     * From the next frame on, each drawn frame's RGBA pixels (the target area) are read into the
     * buffer; null stops it.
     */
    public void setOutputBuffer(ByteBuffer buffer) {
        outputBuffer = buffer;
    }

    void setSurfaceSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    void setClearColor(int color) {
        clearColor = color;
    }

    /**
     * Draws the texture; unlike other stages it does not take the source's size, so without a
     * target size the frame covers the whole surface.
     */
    @Override
    public void onTextureReady(int texture, BaseRender source) {
        inputTexture = texture;
        render();
    }

    @Override
    public void render() {
        // Built on first use and after reset; the program handle is checked because the
        // initialized flag is private to BaseRender.
        if (programHandle == 0) {
            initGLContext();
        }
        // Example: a 720x720 target on a 1080x1920 surface is drawn at x 180, y 600; without a
        // target the whole surface is used from 0, 0.
        int w = getWidth() > 0 ? getWidth() : surfaceWidth;
        int h = getHeight() > 0 ? getHeight() : surfaceHeight;
        int x = (surfaceWidth - w) / 2;
        int y = (surfaceHeight - h) / 2;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        // Bits 16 to 23 are red, 8 to 15 green, 0 to 7 blue and the top byte alpha; the unsigned
        // shift keeps alpha positive, so black 0xFF000000 clears to (0, 0, 0, 1).
        GLES20.glClearColor(((clearColor >> 16) & 0xff) / 255f, ((clearColor >> 8) & 0xff) / 255f,
                (clearColor & 0xff) / 255f, (clearColor >>> 24) / 255f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The full-surface clear comes first, so the border around the target area is the clear
        // colour.
        GLES20.glViewport(x, y, w, h);
        renderContent();
        if (outputBuffer != null) {
            outputBuffer.position(0);
            // Reads the target area of the surface just drawn; the buffer needs w*h*4 bytes,
            // 2,073,600 for 720x720.
            GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, outputBuffer);
        }
    }
}
