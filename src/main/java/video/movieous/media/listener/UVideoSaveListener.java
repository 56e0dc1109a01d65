package video.movieous.media.listener;

/**
 * Every callback defaults to a no-op, including failure, so an unimplemented failure callback is
 * silently ignored.
 */
public interface UVideoSaveListener {
    /**
     * 保存进度回调
     *
     * @param percentage 进度百分比
     */
    default void onVideoSaveProgress(float percentage) {
    }

    /**
     * 保存成功回调
     *
     * @param dstPath 保存的视频路径
     */
    default void onVideoSaveSuccess(String dstPath) {
    }

    /**
     * 保存取消回调
     */
    default void onVideoSaveCancel() {
    }

    /**
     * 保存失败回调
     *
     * @param errorCode 失败错误码
     */

    default void onVideoSaveFail(int errorCode) {
    }
}
