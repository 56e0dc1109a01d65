package video.movieous.shortvideo;

/**
 * 播放时进度的回调
 */
public interface UVideoPlayListener {
    /**
     * 播放准备完成时的回调
     */
    default void onPrepared() {
    }

    /**
     * 播放完成的回调
     */
    default void onCompletion() {
    }

    /**
     * 播放位置发生改变时的回调
     * @param currentPos 当前播放的位置
     */
    default void onPositionChanged(int currentPos) {
    }
}
