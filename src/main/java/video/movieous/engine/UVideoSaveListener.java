package video.movieous.engine;

/**
 * 处理视频保存的监听
 */
public interface UVideoSaveListener {
    /**
     * 生成视频过程中会不停收到进度的回调
     * @param percentage 当前处理的进度
     */
    default void onVideoSaveProgress(float percentage) {
    }

    /**
     * 保存视频成功的回调
     * @param dstPath 保存路径
     */
    default void onVideoSaveSuccess(String dstPath) {
    }

    /**
     * 取消保存视频
     */
    default void onVideoSaveCancel() {
    }

    /**
     * 保存视频失败
     */
    default void onVideoSaveFail(int ret) {
    }
}
