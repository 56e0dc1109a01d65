/*
 * Wraps an output Surface in an EGL window surface whose context is shared with the one current on
 * the constructing thread. It exposes makeCurrent and per-frame presentation timestamps.
 */
package video.movieous.engine.media.transcode;

import android.opengl.EGL14;
import android.view.Surface;

import video.movieous.engine.core.env.EglCore;

class SurfaceRenderer {
    private Surface surface;
    private EglCore eglCore;
    private EglCore.EglSurface windowSurface;

    public SurfaceRenderer(Surface surface) {
        if (surface == null) {
            throw new NullPointerException();
        }
        this.surface = surface;
        eglCore = new EglCore(EGL14.eglGetCurrentContext(), false);
        windowSurface = eglCore.createWindowSurface(surface);
        windowSurface.makeCurrent();
    }

    public void makeCurrent() {
        windowSurface.makeCurrent();
    }

    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(nsecs, windowSurface);
    }

    /**
     * Releases the EGL surface and core first, then the Surface. The object cannot be used
     * afterwards.
     */
    public void release() {
        windowSurface.release();
        eglCore.release();
        surface.release();
        surface = null;
    }
}
