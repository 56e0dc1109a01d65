package video.movieous.media.listener;

/**
 * All callbacks have defaults. The draw callbacks pass a texture through, so an empty
 * implementation leaves output unchanged.
 */
public interface UVideoFrameListener {
    /**
     * 摄像头SurfaceTexture被创建后的回调
     */
    default void onSurfaceCreated() {
    }

    /**
     * 摄像头SurfaceTexture发生改变后的回调
     *
     * @param width  surfaceTexture 宽
     * @param height surfaceTexture 高
     */
    default void onSurfaceChanged(int width, int height) {
    }

    /**
     * 摄像头SurfaceTexture被销毁后的回调
     */
    default void onSurfaceDestroyed() {
    }

    /**
     * FBO渲染绘制回调
     *
     * @param srcTexture 摄像头输入 textureId
     * @param width      摄像头数据宽
     * @param height     摄像头数据高
     * @return 返回渲染svc编码的 textureId
     */
    default int onDrawFrame(int srcTexture, int width, int height) {
        // Returning the input texture unchanged means no processing is applied.
        return srcTexture;
    }

    /**
     * 转场效果FBO渲染绘制回调
     *
     * @param fromTextureId 转场 from texture
     * @param toTextureId   转场 to texture
     * @param width         摄像头数据宽
     * @param height        摄像头数据高
     * @param frameIndex    实时渲染帧序号
     * @param frameCount    转场总帧数
     * @return 返回转场渲染的 textureId
     */
    default int onTransitionDrawFrame(int fromTextureId, int toTextureId, int width, int height, int frameIndex, int frameCount) {
        // The default returns the destination texture, so the transition jumps straight to it
        // without blending.
        return toTextureId;
    }
}
