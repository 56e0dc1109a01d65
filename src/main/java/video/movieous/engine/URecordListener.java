package video.movieous.engine;

/**
 * 录视频监听
 */
public interface URecordListener {
    /**
     * 录制开始时会收到这个回调
     */
    default void onRecordStart() {
    }

    /**
     * 录制结束时会收到这个回调
     */
    default void onRecordStop() {
    }

    /**
     * 录制完成的回调
     *
     * @param filePath       保存的视频所在的文件路径
     * @param durationMs     视频的时长，单位是毫秒
     */
    default void onRecordFinish(String filePath, long durationMs) {
    }

    /**
     * 当视频录制的片段个数或者总录制时间发生改变时会收到这个回调
     *
     * @param totalDurationMs 当前已录制的片段加起来的总时长，单位毫秒
     * @param clipCount 当前已录制的视频片段总数
     */
    default void onClipChanged(long totalDurationMs, int clipCount) {
    }
}
