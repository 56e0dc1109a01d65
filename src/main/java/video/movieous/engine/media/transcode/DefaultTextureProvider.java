/*
 * Provides frames for transcoding on a GL thread: the decoder renders into the SurfaceTexture
 * handed out by getSurfaceTexture, and each drawFrame call draws the texture's current image as a
 * full-surface quad, stamps the presentation time and swaps. The shader program is built lazily on
 * the first draw, so it is created on the thread that draws. The texture and SurfaceTexture are
 * made in the constructor and must share that thread's EGL context.
 */
package video.movieous.engine.media.transcode;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import video.movieous.engine.core.util.GlUtils;

/**
 * The FrameSource used when none is given: the decoder renders into its own SurfaceTexture, and
 * drawFrame draws the latest image through the texture's transform to the current surface,
 * stamps it with the time and swaps it. Create it on the thread whose EGL context is current.
 */
public class DefaultTextureProvider implements FrameSource {
    /**
     * Applies the SurfaceTexture's transform to the texture coordinates, and passes the positions
     * through unchanged.
     */
    private static final String VERTEX_SHADER = "" +
            "uniform mat4 texMatrix;\n" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = (texMatrix * inputTextureCoordinate).xy;\n" +
            "}\n";
    /**
     * Sampling an external OES texture needs the extension directive and a samplerExternalOES
     * uniform.
     */
    private static final String FRAGMENT_SHADER = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}\n";

    private final FloatBuffer vertices = GlUtils.createFloatBuffer(GlUtils.VERTEX_COORDS);
    private final FloatBuffer texCoords = GlUtils.createFloatBuffer(GlUtils.TEX_COORDS);
    /**
     * Receives the SurfaceTexture's 4x4 transform each frame, which corrects the image's
     * orientation and cropping.
     */
    private final float[] matrix = new float[16];
    private final int texture;
    private final SurfaceTexture surfaceTexture;
    private int program;

    public DefaultTextureProvider() {
        // An external OES texture is required, because that is the target a SurfaceTexture renders
        // into.
        texture = GlUtils.genTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(texture);
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    @Override
    public void drawFrame(long timestampNs) {
        if (program == 0) {
            program = GlUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        }
        // The transform belongs to the image last latched by updateTexImage, which this method
        // does not call.
        surfaceTexture.getTransformMatrix(matrix);
        // Binds the default framebuffer, so the quad goes to the current EGL window surface rather
        // than any offscreen target left bound.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "position");
        int coord = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "texMatrix"), 1, false, matrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        // Unit 0 matches the glActiveTexture call above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "inputImageTexture"), 0);
        GLES20.glEnableVertexAttribArray(position);
        // Two floats per vertex, read straight from the client-side buffers, for the 4 vertices of
        // the triangle strip.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(coord);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coord);
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLSurface surface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        // The time, in nanoseconds, must be set before the swap, because the swap queues the frame
        // to the surface's consumer with that time.
        EGLExt.eglPresentationTimeANDROID(display, surface, timestampNs);
        EGL14.eglSwapBuffers(display, surface);
    }
}
