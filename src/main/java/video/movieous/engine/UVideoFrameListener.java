package video.movieous.engine;

/**
 * 渲染相关回调
 */
public interface UVideoFrameListener {
    /**
     * 渲染表面已经创建
     */
    default void onSurfaceCreated() {
    }

    /**
     * 渲染表面已经改变
     *
     * @param width  画布宽度
     * @param height 画布高度
     */
    default void onSurfaceChanged(int width, int height) {
    }

    /**
     * 渲染表面已经销毁
     */
    default void onSurfaceDestroyed() {
    }

    /**
     * 绘制一帧的回调方法，如果不需要改变视频内容，取 textureId 直接 return
     *
     * @param textureId     输入的图像纹理 ID
     * @param textureWidth  纹理宽度
     * @param textureHeight 纹理高度
     * @return 返回处理后的图像纹理 ID
     */
    default int onDrawFrame(int textureId, int textureWidth, int textureHeight) {
        // Returning the input texture passes the frame through unchanged; an override returns the
        // ID of the texture it drew into instead.
        return textureId;
    }
}
