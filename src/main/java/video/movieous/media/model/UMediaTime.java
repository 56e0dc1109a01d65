/*
 * Holds a trim range in milliseconds, where an end of DO_NOT_TRIM_TIME stands for the whole
 * duration.
 */
package video.movieous.media.model;

import java.io.Serializable;

import video.movieous.media.ULog;

public class UMediaTime implements Serializable {

    public static final int DO_NOT_TRIM_TIME = -1;

    public int startTimeMs;
    // -1 represents the entire duration
    public int endTimeMs;

    public UMediaTime(int startTimeMs, int endTimeMs) {
        // An inverted or empty range resets both values to -1, so getDuration() returns 0. With
        // end -1 and start 1000 it returns -1001.
        if (endTimeMs != DO_NOT_TRIM_TIME && startTimeMs >= endTimeMs) {
            ULog.e("Start time is larger than or equal to end time!");
            this.startTimeMs = DO_NOT_TRIM_TIME;
            this.endTimeMs = DO_NOT_TRIM_TIME;
        } else {
            this.startTimeMs = startTimeMs;
            this.endTimeMs = endTimeMs;
        }
    }

    public int getDuration() {
        return endTimeMs - startTimeMs;
    }
}
