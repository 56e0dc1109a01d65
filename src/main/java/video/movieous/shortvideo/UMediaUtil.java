/*
 * Static helpers for media files. They read metadata, extract video thumbnails over a time span,
 * and rewrite an MP4 for fast start, each by passing straight to a shared utility class.
 */
package video.movieous.shortvideo;

import android.net.Uri;

import video.movieous.engine.media.util.MediaUtil;
import video.movieous.media.base.callback.SingleCallback;

public class UMediaUtil {
    public static MediaUtil.Metadata getMetadata(String file) {
        return MediaUtil.probeMetadata(file);
    }

    /**
     * Single-thumbnail form: it asks for count 1, uses startTime as both start and end, and takes
     * keyframes.
     */
    public static void getVideoThumb(Uri videoPath, long startTime, int width, int height, SingleCallback callback) {
        getVideoThumb(videoPath, 1, startTime, startTime, width, height, true, callback);
    }

    /**
     * Same as the full form, with keyframe extraction set to true.
     */
    public static void getVideoThumb(Uri videoPath, int count, long startTime, long endTime, int width, int height, SingleCallback callback) {
        getVideoThumb(videoPath, count, startTime, endTime, width, height, true, callback);
    }

    public static void getVideoThumb(Uri videoPath, int count, long startTime, long endTime, int width, int height, boolean isKeyframe, SingleCallback callback) {
        MediaUtil.getVideoThumbs(videoPath, count, startTime, endTime, width, height, isKeyframe, callback);
    }

    /**
     * Returns the utility's int result unchanged.
     */
    public static int fastStartMp4(String inputFile, String outputFile) {
        return MediaUtil.makeFastStart(inputFile, outputFile);
    }
}
