package video.movieous.media.base.util;

import android.media.AudioFormat;

import video.movieous.media.core.BaseUtil;

public class FormatUtil extends BaseUtil {
    /**
     * The channel count of an input channel configuration: 2 for stereo, 1 for any other value.
     */
    public static int channelCount(int channelConfig) {
        if (channelConfig == AudioFormat.CHANNEL_IN_STEREO) {
            return 2;
        } else {
            return 1;
        }
    }
}
