// Stand-in for the camera sensor, which Robolectric's ShadowCamera (parameters, preview state)
// does not model: after startPreview() on a camera with a preview SurfaceTexture, that texture
// gets a frame every 1/fps seconds (fps = the parameters' preview frame rate), timed on the main
// looper's clock, until stopPreview() or release(). Register with
// @Config(shadows = ShadowCameraSensor.class). No project logic here.
package standin;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowCameraSensor extends ShadowCamera {
    @RealObject private Camera camera;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SurfaceTexture previewTexture;
    private Runnable frames;

    @Implementation
    protected void setPreviewTexture(SurfaceTexture texture) {
        previewTexture = texture;
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        if (previewTexture == null || frames != null) {
            return;
        }
        // Whole milliseconds: 30 fps gives a 33 ms period, about 30.3 frames a second rather than
        // the 30 set.
        long periodMs = 1000L / camera.getParameters().getPreviewFrameRate();
        SurfaceTexture texture = previewTexture;
        frames = new Runnable() {
            @Override
            public void run() {
                ShadowFrameSurfaceTexture.report(texture, SystemClock.uptimeMillis() * 1_000_000L);
                handler.postDelayed(this, periodMs);
            }
        };
        handler.postDelayed(frames, periodMs);
    }

    @Override
    @Implementation
    protected void stopPreview() {
        stopFrames();
        super.stopPreview();
    }

    @Override
    @Implementation
    protected void release() {
        stopFrames();
        super.release();
    }

    private void stopFrames() {
        if (frames != null) {
            handler.removeCallbacks(frames);
            frames = null;
        }
    }
}
