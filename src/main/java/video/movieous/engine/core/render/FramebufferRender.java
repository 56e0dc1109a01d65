/*
 * Draws a texture into another texture through a framebuffer object it owns. setup makes the
 * framebuffer, then the program and buffers. setSize replaces the RGBA output texture, so it must
 * run before drawToOutputTexture, which otherwise targets texture 0. release frees the framebuffer
 * and the output texture along with the base resources.
 */
package video.movieous.engine.core.render;

import android.annotation.TargetApi;
import android.opengl.GLES20;

import video.movieous.engine.core.util.GlUtils;

@TargetApi(18)
public class FramebufferRender extends TextureRender {
    protected int framebuffer;
    protected int texture;

    @Override
    public boolean setup() {
        // The framebuffer is created before super.setup().
        createFramebuffer();
        return super.setup();
    }

    @Override
    public boolean setSize(int width, int height) {
        super.setSize(width, height);
        // Deleting the old texture first keeps a resize from leaking it.
        deleteOutputTexture();
        return createOutputTexture(width, height);
    }

    public int drawToOutputTexture(int inputTexture, float[] texTransform) {
        return drawToTexture(inputTexture, texTransform, texture);
    }

    /**
     * 将 inputTexture 绘制到 targetTexture
     * Draw given texture to targetTexture, attached to this framebuffer
     */
    public int drawToTexture(int inputTexture, float[] texTransform, int targetTexture) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                targetTexture, 0);
        // Clears with whatever clear colour is current, so the target holds only this draw.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        draw(inputTexture, texTransform);
        // Binding 0 returns later rendering to the default framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return targetTexture;
    }

    public int drawToDefaultTexture(int inputTexture) {
        return drawToOutputTexture(inputTexture, null);
    }

    // Deletes the current output texture, if any
    private void deleteOutputTexture() {
        if (texture != 0) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            texture = 0;
        }
    }

    @Override
    public void release() {
        super.release();
        if (framebuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
            framebuffer = 0;
        }
        deleteOutputTexture();
    }

    // Creates the RGBA output texture of the given size
    private boolean createOutputTexture(int width, int height) {
        texture = GlUtils.createTexture(null, width, height, GLES20.GL_RGBA);
        return true;
    }

    private void createFramebuffer() {
        framebuffer = GlUtils.createFramebuffer();
    }
}
