package video.movieous.media.listener;

/**
 * Every callback is an empty default, so a listener may override any subset.
 */
public interface URecordListener {
    /**
     * 录制开始回调
     */
    default void onRecordStart() {
    }

    /**
     * 录制停止回调
     */
    default void onRecordStop() {
    }

    /**
     * 录制完成回调
     *
     * @param filePath   录制的文件地址
     * @param durationMs 录制的持续时间
     */
    default void onRecordFinish(String filePath, long durationMs) {
    }

    /**
     * 录制片段发生增删回调
     *
     * @param recordDurationMs 当前总的录制时长
     * @param clipCount        当前录制的片段数量
     */
    default void onClipChanged(long recordDurationMs, int clipCount) {
    }
}
