package video.movieous.engine.base.callback;

/**
 * 简单回调
 */
public interface SingleCallback<ERROR, RET> {

    /**
     * 回调方法
     *
     * @param e 异常
     * @param obj 返回对象
     */
    void onSingleCallback(ERROR e, RET obj);
}
