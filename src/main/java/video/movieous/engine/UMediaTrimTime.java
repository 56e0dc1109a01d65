package video.movieous.engine;

import video.movieous.media.ULog;

/**
 * 裁剪时间参数
 */
public class UMediaTrimTime {
    /**
     * 不裁剪时间
     */
    public static final int DO_NOT_TRIM_TIME = -1;

    /**
     * 视频裁剪的开始点，基于这个视频文件的开始点的时间 ms
     */
    public int startTimeMs;

    /**
     * 视频裁剪的结束点，基于这个视频文件的开始点的时间 ms
     */
    public int endTimeMs;

    /**
     * 开始时间不小于结束时间时，两者都被置为 {@link #DO_NOT_TRIM_TIME}
     *
     * @param startTimeMs 视频裁剪的开始点，基于这个视频文件的开始点的时间，单位是 ms
     * @param endTimeMs 视频裁剪的结束点，基于这个视频文件的开始点的时间，单位是 ms
     */
    public UMediaTrimTime(int startTimeMs, int endTimeMs) {
        // An end of DO_NOT_TRIM_TIME skips the ordering check, so the start is kept exactly as
        // given.
        if (endTimeMs != DO_NOT_TRIM_TIME && startTimeMs >= endTimeMs) {
            ULog.e("Start time is larger than or equal to end time!");
            this.startTimeMs = DO_NOT_TRIM_TIME;
            this.endTimeMs = DO_NOT_TRIM_TIME;
            return;
        }
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
    }

    /**
     * 裁剪后的视频长度
     * @return 返回裁剪后的视频长度，单位是 ms
     */
    public int getDuration() {
        // For a trim from 1000 to 4000 ms this returns 3000; with both fields at DO_NOT_TRIM_TIME
        // it returns 0.
        return endTimeMs - startTimeMs;
    }
}
