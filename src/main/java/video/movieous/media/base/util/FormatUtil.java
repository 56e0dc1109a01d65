package video.movieous.media.base.util;

import video.movieous.media.core.BaseUtil;

public class FormatUtil extends BaseUtil {
    /**
     * 12 maps to 2 and every other value maps to 1.
     */
    public static int mapFormat(int format) {
        if (format == 12) {
            return 2;
        } else {
            return 1;
        }
    }
}
