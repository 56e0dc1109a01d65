// Stand-in for EGLExt.eglPresentationTimeANDROID, native and unshadowed in Robolectric: records
// the time that ShadowEglWindowSurfaces gives the next frames swapped on the surface.
// Register together with ShadowEglWindowSurfaces. No project logic here.
package standin;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EGLExt.class)
public class ShadowEglPresentationTime {
    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nsecs) {
        // Always true, even for a display or surface that the real call would reject.
        ShadowEglWindowSurfaces.PRESENTATION_NS.put(surface, nsecs);
        return true;
    }
}
