/*
 * Draws a 2D texture over the whole current surface with the default shaders. The program is built
 * lazily on the first drawFrame, so the GL context only has to be current at draw time. After
 * release the next drawFrame builds the program again.
 */
package video.movieous.engine.core;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import video.movieous.engine.core.util.GlUtils;

/**
 * Draws textureId over the whole surface that is current, e.g. an encoder's input surface.
 */
public class RenderFrame {
    /**
     * Left for subclasses or the package to set before drawFrame; 0 draws with no texture bound.
     */
    protected int textureId;
    private int program;
    private int positionLocation;
    private int texCoordLocation;
    private int textureLocation;
    private final FloatBuffer vertices = GlUtils.createFloatBuffer(GlUtils.VERTEX_COORDS);
    private final FloatBuffer texCoords = GlUtils.createFloatBuffer(GlUtils.TEX_COORDS);

    public void drawFrame() {
        // A program of 0 means it was never built or was released; the locations are looked up
        // once per built program.
        if (program == 0) {
            program = GlUtils.createProgram(BaseRender.DEFAULT_VERTEX_SHADER, BaseRender.DEFAULT_FRAGMENT_SHADER);
            positionLocation = GLES20.glGetAttribLocation(program, "position");
            texCoordLocation = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
            textureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
        }
        // Binding framebuffer 0 sends the draw to the current EGL surface rather than an offscreen
        // framebuffer a previous stage left bound.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glUseProgram(program);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GlUtils.bindTexture(textureLocation, textureId, 0);
        // Four vertices in strip order make two triangles that cover the surface.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
    }

    /**
     * Frees the program; needs the context that drew current.
     */
    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
