/*
 * Reuses the recorder API of the parent class but swaps in a multi-video recorder at construction.
 * It adds setters for a second video file, its layout side and share, and a scale type. Each
 * setter casts the inherited recorder field, which the constructor sets to that type.
 */
package video.movieous.shortvideo;

import android.net.Uri;

import video.movieous.shortvideo.record.MultiVideoRecordManager;

public class UMultiVideoRecordManager extends UVideoRecordManager {
    public enum VideoLayout {
        TOP, BOTTOM, LEFT, RIGHT
    }

    public UMultiVideoRecordManager() {
        mVideoRecordManager = new MultiVideoRecordManager();
    }

    /**
     * The string is parsed into a Uri before it is passed on.
     */
    public UMultiVideoRecordManager setVideoFile(String uri) {
        ((MultiVideoRecordManager) mVideoRecordManager).setUri(Uri.parse(uri));
        return this;
    }

    /**
     * The layout side and the percent value are handed over together in one call.
     */
    public UMultiVideoRecordManager setVideoLayout(VideoLayout layout, float percent) {
        ((MultiVideoRecordManager) mVideoRecordManager).setLayout(layout, percent);
        return this;
    }

    /**
     * This forwards to setSplitScaleType, passing the scale type.
     */
    public UMultiVideoRecordManager setScaleType(int scaleType) {
        ((MultiVideoRecordManager) mVideoRecordManager).setSplitScaleType(scaleType);
        return this;
    }
}
