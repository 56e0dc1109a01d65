/*
 * Turns images posted to a SurfaceTexture into a GL draw. The texture is created detached, and
 * initGLContext attaches it to a fresh external OES texture name. Each renderContent latches the
 * newest image, then onPreDraw binds it to unit 0 and hands the texture's transform matrix to the
 * vertex shader. updateFrame is the push side: it runs the renderer chain on the current EGL
 * surface, stamps the frame with a presentation time and swaps.
 */
package video.movieous.engine.media.transcode;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import video.movieous.engine.core.OffscreenRender;
import video.movieous.engine.core.util.GlUtils;
import video.movieous.media.ULog;

/**
 * An input fed through a SurfaceTexture (a decoder, a camera, a view): the latest image is drawn
 * from the external OES texture through the texture's transform matrix. The SurfaceTexture exists
 * from construction and is attached to the GL context on the first frame.
 */
public class SurfaceInput extends OffscreenRender {
    /**
     * The boolean constructor makes the texture in detached mode, so nothing is bound until
     * initGLContext attaches it.
     */
    private final SurfaceTexture surfaceTexture = new SurfaceTexture(false);
    private final float[] matrix = new float[16];
    private int matrixLocation;
    /**
     * True while surfaceTexture is attached to a GL context, so re-initialisation and destroy know
     * to detach it first.
     */
    private boolean attached;
    private GLSurfaceView.Renderer renderer;

    public SurfaceInput() {
        // Only the texture coordinates go through u_Matrix; positions pass straight through.
        setVertexShader("uniform mat4 u_Matrix;\n" +
                "attribute vec4 position;\n" +
                "attribute vec2 inputTextureCoordinate;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main() {\n" +
                "   textureCoordinate = (u_Matrix * vec4(inputTextureCoordinate, 0, 1)).xy;\n" +
                "   gl_Position = position;\n" +
                "}\n");
        // Sampling an external OES texture needs this extension and a samplerExternalOES; a
        // sampler2D would not read it.
        setFragmentShader("#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "uniform samplerExternalOES inputImageTexture;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main() {\n" +
                "   gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "}\n");
    }

    /**
     * The render size, also the size the producer's buffers get by default.
     */
    public void setSize(int width, int height) {
        setRenderSize(width, height);
        surfaceTexture.setDefaultBufferSize(width, height);
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * The chain updateFrame draws; the RenderEngine sets itself when this is its input.
     */
    public void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Draws the chain onto the current surface, stamps the frame with timeNs and swaps it.
     */
    public void updateFrame(long timeNs) {
        if (renderer != null) {
            renderer.onDrawFrame(null);
        }
        // Presents on whatever surface is current on the calling thread, so a window or encoder
        // surface must be made current first.
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLSurface surface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        // The timestamp applies to the next swap, so it must be set before eglSwapBuffers.
        EGLExt.eglPresentationTimeANDROID(display, surface, timeNs);
        EGL14.eglSwapBuffers(display, surface);
    }

    @Override
    protected void initGLContext() {
        super.initGLContext();
        // attachToGLContext fails on a texture that is already attached, so a rebuilt context
        // detaches first; a failed detach is only logged.
        if (attached) {
            try {
                surfaceTexture.detachFromGLContext();
            } catch (RuntimeException e) {
                ULog.w("SurfaceInput", "detach: " + e.getMessage());
            }
        }
        inputTexture = GlUtils.genTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture.attachToGLContext(inputTexture);
        attached = true;
    }

    @Override
    protected void onInit() {
        super.onInit();
        matrixLocation = GLES20.glGetUniformLocation(programHandle, "u_Matrix");
    }

    @Override
    protected void renderContent() {
        // Latches the newest posted image into inputTexture and refreshes the transform matrix
        // that onPreDraw reads.
        surfaceTexture.updateTexImage();
        super.renderContent();
    }

    @Override
    protected void onPreDraw() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, inputTexture);
        GLES20.glUniform1i(textureUniformLocation, 0);
        surfaceTexture.getTransformMatrix(matrix);
        GLES20.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);
    }

    @Override
    public void destroy() {
        super.destroy();
        if (attached) {
            surfaceTexture.detachFromGLContext();
            attached = false;
        }
        // The SurfaceTexture itself survives destroy, so a later initGLContext attaches it again
        // to a new texture name.
        GlUtils.deleteTexture(inputTexture);
        inputTexture = 0;
    }
}
