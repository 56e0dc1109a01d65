// Stand-in for the screen capture service, which Robolectric does not have:
// MediaProjectionManager.getMediaProjection(RESULT_OK, data) gives a projection (any other result
// gives null), and a virtual display made from it (on Robolectric's display manager) puts one
// frame on its surface every frame interval (1 / the display's refresh rate), timed on the main
// looper's clock, until the display is released. A frame on a codec's input surface is one sample
// for that codec (ShadowCodecSurfaces). MediaProjection's own rules stay: at target SDK 34+ a
// callback must be registered before createVirtualDisplay. Register with
// @Config(shadows = {ShadowScreenCapture.class, ShadowScreenCapture.ShadowProjection.class, ShadowCodecSurfaces.class}).
// No project logic here.
package standin;

import android.app.Activity;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.Surface;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(MediaProjectionManager.class)
public class ShadowScreenCapture {
    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        // resultData is ignored, so a null or empty intent still yields a projection, whereas the
        // platform returns null when the intent lacks its projection token.
        return new MediaProjection(RuntimeEnvironment.getApplication(),
                ReflectionHelpers.createNullProxy(IMediaProjection.class));
    }

    @Implements(MediaProjection.class)
    public static class ShadowProjection {
        @RealObject private MediaProjection projection;

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            VirtualDisplay display = reflector(ProjectionReflector.class, projection)
                    .createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler);
            Handler clock = new Handler(Looper.getMainLooper());
            // One frame per refresh interval, e.g. 60 Hz gives round(16.67) = 17 ms, even when
            // nothing changes on screen.
            long periodMs = Math.round(1000 / display.getDisplay().getRefreshRate());
            clock.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Display shown = display.getDisplay();
                    if (shown == null || !shown.isValid()) {
                        return; // released
                    }
                    if (display.getSurface() != null) {
                        ShadowCodecSurfaces.feed(display.getSurface(), SystemClock.uptimeMillis() * 1000);
                    }
                    clock.postDelayed(this, periodMs);
                }
            }, periodMs);
            return display;
        }
    }

    @ForType(MediaProjection.class)
    interface ProjectionReflector {
        @Direct
        VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler);
    }
}
