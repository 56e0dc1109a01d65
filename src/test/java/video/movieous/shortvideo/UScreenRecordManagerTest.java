/*
 * Checks that screen recording will not start here: init on a new UScreenRecordManager, given a
 * cache-dir output path and default options, throws IllegalStateException.
 */
package video.movieous.shortvideo;

import static org.junit.Assert.assertThrows;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import video.movieous.engine.UAVOptions;

@RunWith(RobolectricTestRunner.class)
public class UScreenRecordManagerTest {
    /** prepare needs the top licence grade; every later step needs what prepare sets. */
    @Test
    public void initRefusesWithoutLicence() {
        // A fully set-up activity supplies both the context for init and the cache directory for
        // the output path.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertThrows(IllegalStateException.class, () -> new UScreenRecordManager()
                .init(activity, activity.getCacheDir() + "/screen.mp4", new UAVOptions()));
    }
}
