package video.movieous.media.listener;

/**
 * Unlike the other listeners, both methods here have no default and must be implemented.
 */
public interface UManualFocusListener {
    /**
     * 开始手动聚焦回调
     *
     * @param handled 是否支持手动聚焦
     */
    void onManualFocusStart(boolean handled);

    /**
     * 手动聚焦结束回调
     *
     * @param success 手动聚焦是否成功
     */
    void onManualFocusStop(boolean success);
}
