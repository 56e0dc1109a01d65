/*
 * Checks how RecordConfig reads UAVOptions: keys that are not set fall back to defaults, keys that
 * are set override them, and a change made to the same options object after setOptions still shows
 * in the getters.
 */
package video.movieous.shortvideo.base;

import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import video.movieous.engine.UAVOptions;
import video.movieous.media.base.util.ContextHolder;

@RunWith(RobolectricTestRunner.class)
public class RecordConfigTest {
    @Test
    public void optionsFallBackToDefaults() {
        ContextHolder.init(RuntimeEnvironment.getApplication());
        RecordConfig config = new RecordConfig();
        assertEquals(30, config.getVideoFps());
        assertEquals(2, config.getAudioChannelCount());
        UAVOptions options = new UAVOptions().setInteger("record-size-level", 6).setInteger("video-fps", 24);
        config.setOptions(options);
        assertEquals(24, config.getVideoFps());
        // The sample rate was never set, so the default of 44100 stays.
        assertEquals(44100, config.getAudioSampleRate());
        // Level 6 is 640x360; in portrait the width is 360, aligned up to 368.
        assertEquals(368, config.getVideoWidth());
        // Set after setOptions and still read, so the config reads the options object it was given
        // rather than a copy.
        options.setInteger("video-width", 1000);
        assertEquals(1000, config.getVideoWidth());
        // Mono and front-only input count as one channel, stereo as two.
        int[][] channels = {{AudioFormat.CHANNEL_IN_MONO, 1}, {AudioFormat.CHANNEL_IN_STEREO, 2},
                {AudioFormat.CHANNEL_IN_FRONT, 1}};
        for (int[] c : channels) {
            options.setInteger("audio-channel-config", c[0]);
            assertEquals(c[1], config.getAudioChannelCount());
        }
    }
}
