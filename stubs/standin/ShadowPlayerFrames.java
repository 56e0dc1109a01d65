// Stand-in for the video frames a playing MediaPlayer draws into its surface, which Robolectric's
// ShadowMediaPlayer (states, position, completion) does not model: the Surface given with
// setSurface() is remembered and, while the player plays, the SurfaceTexture behind it gets a
// frame every 1/30 s on the main looper's clock, stamped with the player's position (through
// ShadowFrameSurfaceTexture), until pause, stop, release or completion. Register with
// @Config(shadows = {ShadowPlayerFrames.class, ShadowFrameSurfaceTexture.class}). No project logic here.
package standin;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurface;

@Implements(MediaPlayer.class)
public class ShadowPlayerFrames extends ShadowMediaPlayer {
    /**
     * Frames arrive at a fixed 30 per second (33 ms by integer division) whatever the video's own
     * frame rate, unlike a real player, which follows the content.
     */
    private static final long FRAME_MS = 1000 / 30;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            ShadowFrameSurfaceTexture.report(texture, getCurrentPositionRaw() * 1_000_000L);
            handler.postDelayed(this, FRAME_MS);
        }
    };
    private SurfaceTexture texture;

    @Implementation
    protected void setSurface(Surface surface) {
        texture = surface == null ? null : ((ShadowSurface) Shadow.extract(surface)).getSurfaceTexture();
    }

    @Override
    public void doStart() {
        super.doStart();
        handler.removeCallbacks(frame);
        if (texture != null) {
            handler.postDelayed(frame, FRAME_MS);
        }
    }

    @Override
    public void doStop() {
        handler.removeCallbacks(frame);
        super.doStop();
    }
}
