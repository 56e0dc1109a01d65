// Stand-in for a SurfaceTexture's producer side (camera or decoder frames arriving): report()
// makes a SurfaceTexture call its OnFrameAvailableListener the way the native layer does, and
// getTimestamp() gives the time of the frame latched by the last updateTexImage(). report() works
// without registering this shadow; register it with @Config(shadows = ShadowFrameSurfaceTexture.class)
// for the timestamps. No project logic here.
package standin;

import android.graphics.SurfaceTexture;
import java.lang.ref.WeakReference;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(SurfaceTexture.class)
public class ShadowFrameSurfaceTexture extends ShadowSurfaceTexture {
    private volatile long frameNs, latchedNs;

    /** One new frame at timeNs: the texture's listener is called on its handler. */
    public static void report(SurfaceTexture texture, long timeNs) {
        Object shadow = Shadow.extract(texture);
        if (shadow instanceof ShadowFrameSurfaceTexture) {
            ((ShadowFrameSurfaceTexture) shadow).frameNs = timeNs;
        }
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
    }

    @Implementation
    protected void nativeUpdateTexImage() {
        // Only the time is latched; no image reaches the GL texture, unlike the real
        // updateTexImage().
        latchedNs = frameNs;
    }

    @Implementation
    protected long nativeGetTimestamp() {
        return latchedNs;
    }
}
