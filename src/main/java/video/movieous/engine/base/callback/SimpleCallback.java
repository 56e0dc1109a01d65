package video.movieous.engine.base.callback;

/**
 * 简单回调
 */
public class SimpleCallback {
    /**
     * 处理成功的回调，可以从参数获取返回的数据
     *
     * @param result 处理成功返回的数据
     */
    public void success(Object result) {
    }

    /**
     * 处理失败的回调
     *
     * @param o 失败原因
     */
    public void failure(Object o) {
    }
}
