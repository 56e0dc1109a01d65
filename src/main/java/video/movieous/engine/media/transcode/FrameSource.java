package video.movieous.engine.media.transcode;

import android.graphics.SurfaceTexture;

/**
 * 帧数据源接口定义
 */
public interface FrameSource {

    /**
     * 获取 SurfaceTexture
     *
     * @return SurfaceTexture
     */
    SurfaceTexture getSurfaceTexture();

    /**
     * 绘制当前帧并打上时间戳
     *
     * @param timestampNs 时间戳
     */
    void drawFrame(long timestampNs);
}
