// Stand-in for the EGL window surface drawn into a codec's input surface (the GPU handing each
// swapped frame to the encoder), which Robolectric's ShadowEGL14 does not model:
// eglCreateWindowSurface on a Surface from MediaCodec.createInputSurface() gives a surface whose
// every eglSwapBuffers gives that encoder one sample at the time last set with
// EGLExt.eglPresentationTimeANDROID (see ShadowEglPresentationTime; the uptime clock if unset).
// eglGetCurrentSurface gives the draw surface that eglMakeCurrent made current on this thread.
// Everything else is ShadowEGL14's. Register with
// @Config(shadows = {ShadowEglWindowSurfaces.class, ShadowEglPresentationTime.class, ShadowCodecSurfaces.class}).
// No project logic here.
package standin;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.SystemClock;
import android.view.Surface;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(EGL14.class)
public class ShadowEglWindowSurfaces extends ShadowEGL14 {
    private static final AtomicLong HANDLES = new AtomicLong(1000);
    private static final Map<EGLSurface, Object> WINDOWS = Collections.synchronizedMap(new WeakHashMap<>());
    static final Map<EGLSurface, Long> PRESENTATION_NS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final ThreadLocal<EGLSurface> CURRENT_DRAW = new ThreadLocal<>();

    // Each window surface gets its own handle (ShadowEGL14's all share one) so swaps find their window.
    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object win,
            int[] attribs, int offset) {
        EGLSurface surface = ReflectionHelpers.callConstructor(EGLSurface.class,
                ClassParameter.from(long.class, HANDLES.incrementAndGet()));
        WINDOWS.put(surface, win);
        return surface;
    }

    @Implementation
    protected static boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        CURRENT_DRAW.set(draw);
        return ShadowEGL14.eglMakeCurrent(display, draw, read, context);
    }

    @Implementation
    protected static EGLSurface eglGetCurrentSurface(int readdraw) {
        // Ignores readdraw, so EGL_READ also gives the draw surface; before any eglMakeCurrent on
        // this thread it gives null rather than EGL_NO_SURFACE.
        return CURRENT_DRAW.get();
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Object win = WINDOWS.get(surface);
        if (win instanceof Surface) {
            Long ns = PRESENTATION_NS.get(surface);
            ShadowCodecSurfaces.feed((Surface) win, ns != null ? ns / 1000 : SystemClock.uptimeMillis() * 1000);
        }
        // Always true, even for an unknown or destroyed surface, which real EGL reports as a
        // failure.
        return true;
    }
}
