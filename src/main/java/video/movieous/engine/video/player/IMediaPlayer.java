package video.movieous.engine.video.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;

/**
 * 播放器接口
 */
public interface IMediaPlayer {
    /**
     * Fires once preparation completes. Start is only valid after preparing, and reset requires
     * preparing again, so this callback marks when start may be called, especially after the
     * non-blocking prepareAsync.
     */
    interface OnPreparedListener {
        /**
         * 准备播放的回调
         * @param mp {@link IMediaPlayer}
         */
        void onPrepared(IMediaPlayer mp);
    }

    /**
     * Fires both when playback reaches its end and when it is stopped, so this call alone does not
     * tell the two apart. The player is passed in so one listener can serve several players.
     */
    interface OnCompletionListener {
        /**
         * 播放结束或者播放停止时的回调
         * @param mp {@link IMediaPlayer}
         */
        void onCompletion(IMediaPlayer mp);
    }

    /**
     * Fires on a playback error, with the main code in what and a detail code in extra. Returning
     * true marks the error as handled by the listener; returning false leaves it unhandled.
     */
    interface OnErrorListener {
        /**
         * 当播放发生错误时的回调
         * @param mp {@link IMediaPlayer}
         * @param what 具体错误码
         * @param extra 扩展错误码
         * @return 如果自己处理了错误，返回 true
         */
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    /**
     * 设置数据源
     * @param path 视频路径
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     */
    void setDataSource(String path)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    /**
     * 设置数据源
     * @param context {@link Context}
     * @param uri 视频 uri
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     */
    void setDataSource(Context context, Uri uri)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    /**
     * 准备
     * @throws IOException
     * @throws IllegalStateException
     */
    void prepare() throws IOException, IllegalStateException;

    /**
     * 异步准备
     * @throws IllegalStateException
     */
    void prepareAsync() throws IllegalStateException;

    /**
     * 开始（准备之后的调用）
     * @throws IllegalStateException
     */
    void start() throws IllegalStateException;

    /**
     * 停止
     * @throws IllegalStateException
     */
    void stop() throws IllegalStateException;

    /**
     * 暂停
     * @throws IllegalStateException
     */
    void pause() throws IllegalStateException;

    /**
     * 重置播放器
     * （注意：如果使用这个方法，需要调用 {@link #prepare()} 或者 {@link #prepareAsync()} 重新准备播放器才可以播放）
     */
    void reset();

    /**
     * 获取视频宽度
     * @return 视频宽度
     */
    int getVideoWidth();

    /**
     * 获取视频高度
     * @return 视频高度
     */
    int getVideoHeight();

    /**
     * 判断当前播放状态
     * @return true 为播放中，其他状态为 false
     */
    boolean isPlaying();

    /**
     * 跳转到当前视频某一个位置
     * @param msec 跳转时间
     */
    void seekTo(int msec);

    /**
     * 获取当前播放位置
     * @return 返回当前播放位置
     */
    int getCurrentPosition();

    /**
     * 获取总时长
     * @return 返回视频总时长
     */
    int getDuration();

    /**
     * 释放资源
     */
    void release();

    /**
     * 设置音量
     * @param left 左声道音量
     * @param right 右声道音量
     */
    void setVolume(float left, float right);

    /**
     * 设置准备好播放的监听
     * @param listener 监听 {@link IMediaPlayer.OnPreparedListener}
     */
    void setOnPreparedListener(OnPreparedListener listener);

    /**
     * 设置播放完成或者停止的监听
     * @param listener 监听 {@link IMediaPlayer.OnCompletionListener}
     */
    void setOnCompletionListener(OnCompletionListener listener);

    /**
     * 设置错误的监听
     * @param listener 监听 {@link IMediaPlayer.OnErrorListener}
     */
    void setOnErrorListener(OnErrorListener listener);

    /**
     * 设置是否单曲循环
     * @param isloop true 为循环
     */
    void setLooping(boolean isloop);

    /**
     * 是否单曲循环
     * @return true 为循环
     */
    boolean isLooping();

    /**
     * 设置播放速度
     * @param speed 1.0f 正常播放速度，0.5f 以一半速度播放，2.0f 以2倍速度播放
     */
    void setPlaySpeed(float speed);

    /**
     * 设置播放 {@link Surface}
     * @param surface 播放视频表面
     * @param surfaceTexture {@link SurfaceTexture}
     */
    void setSurface(Surface surface, SurfaceTexture surfaceTexture);
}
