/*
 * Sets up EGL: initializes the default display, picks a recordable RGBA8888 config, creates a GLES
 * 3 or GLES 2 context, and makes window surfaces from that config. EglSurface objects use the
 * outer display and context, so they should be released before EglCore.release tears both down.
 * makeCurrent binds a surface as both draw and read target of this context.
 */
package video.movieous.engine.core.env;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * An EGL display and context, optionally sharing objects with another context, plus the window
 * surfaces drawn with it. Configs are RGBA8888 and recordable, so encoder input surfaces work.
 */
public class EglCore {
    /**
     * The EGL_ANDROID_recordable attribute, which EGL14 does not expose; requesting it set to 1
     * lets a surface made with the config feed a video encoder.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay display;
    private EGLConfig config;
    private EGLContext context;

    /**
     * With gles3 a GLES 3 context is tried first, falling back to GLES 2. Throws when no context
     * can be made.
     */
    public EglCore(EGLContext sharedContext, boolean gles3) {
        // EGL_NO_CONTEXT as share context makes a context that shares nothing.
        if (sharedContext == null) {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // version receives the major number at index 0 and the minor at index 1; neither is used
        // afterwards.
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        if (gles3) {
            createContext(3, sharedContext);
        }
        // createContext leaves context null when it fails, so null here means the GLES 3 try
        // failed or was skipped.
        if (context == null) {
            createContext(2, sharedContext);
        }
        if (context == null) {
            throw new RuntimeException("unable to create EGL context: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    private void createContext(int clientVersion, EGLContext sharedContext) {
        int renderableType = clientVersion == 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderableType,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one config; a false result or zero matches returns without touching
        // config or context.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] < 1) {
            return;
        }
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL14.EGL_NONE};
        EGLContext created = EGL14.eglCreateContext(display, configs[0], sharedContext, contextAttributes, 0);
        // config and context are set together, so window surfaces always use the config the
        // context was made with.
        if (created != null && created != EGL14.EGL_NO_CONTEXT) {
            config = configs[0];
            context = created;
        }
    }

    /**
     * surface is a Surface, SurfaceTexture or SurfaceHolder.
     */
    public EglSurface createWindowSurface(Object surface) {
        // The attribute list holds only EGL_NONE, so the surface gets default attributes.
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, new int[]{EGL14.EGL_NONE}, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("unable to create window surface: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        return new EglSurface(eglSurface);
    }

    /**
     * Stamps the next frame swapped on the surface, e.g. for an encoder.
     */
    public void setPresentationTime(long nsecs, EglSurface surface) {
        EGLExt.eglPresentationTimeANDROID(display, surface.surface, nsecs);
    }

    public void release() {
        // Unbinding first lets the context be destroyed, and eglReleaseThread drops this thread's
        // EGL state; the guard makes a second release do nothing.
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        config = null;
    }

    /**
     * A window surface of this core's context.
     */
    public class EglSurface {
        private EGLSurface surface;

        EglSurface(EGLSurface surface) {
            this.surface = surface;
        }

        public void makeCurrent() {
            if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
                throw new RuntimeException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
            }
        }

        /**
         * Returns false when the surface is gone, e.g. its window was destroyed.
         */
        public boolean swapBuffers() {
            return EGL14.eglSwapBuffers(display, surface);
        }

        public void release() {
            EGL14.eglDestroySurface(display, surface);
            surface = EGL14.EGL_NO_SURFACE;
        }
    }
}
