package video.movieous.media.player.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;

/**
 * 媒体播放器接口
 */
public interface IMediaPlayer {

    /**
     * 设置数据源
     *
     * @param path 资源路径
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws SecurityException
     * @throws IllegalStateException
     */
    void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;


    /**
     * 设置数据源
     *
     * @param context
     * @param uri     资源路由
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws SecurityException
     * @throws IllegalStateException
     */
    void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    /**
     * 准备播放
     *
     * @throws IOException
     * @throws IllegalStateException
     */
    void prepare() throws IOException, IllegalStateException;

    /**
     * 异步准备
     *
     * @throws IllegalStateException
     */
    void prepareAsync() throws IllegalStateException;

    /**
     * 开始播放
     *
     * @throws IllegalStateException
     */
    void start() throws IllegalStateException;

    /**
     * 停止播放
     *
     * @throws IllegalStateException
     */
    void stop() throws IllegalStateException;

    /**
     * 暂停播放
     *
     * @throws IllegalStateException
     */
    void pause() throws IllegalStateException;

    /**
     * 重置播放器
     */
    void reset();

    /**
     * 获取视频宽度
     *
     * @return 视频宽度
     */
    int getVideoWidth();

    /**
     * 获取视频高度
     *
     * @return 视频高度
     */
    int getVideoHeight();

    /**
     * 是否正在播放
     *
     * @return 正在播放为 <code>true</code>，否则为 <code>false</code>
     */
    boolean isPlaying();

    /**
     * 跳转到
     *
     * @param msec 毫秒
     */
    void seekTo(int msec);

    /**
     * 获取当前进度
     *
     * @return 当前进度毫秒数
     */
    int getCurrentPosition();

    /**
     * 获取视频时长
     *
     * @return 视频时长毫秒数
     */
    int getDuration();

    /**
     * 释放资源
     */
    void release();

    /**
     * 设置音量
     *
     * @param leftVolume  左音量
     * @param rightVolume 右音量
     */
    void setVolume(float leftVolume, float rightVolume);

    /**
     * 设置准备监听器
     *
     * @param listener 监听器
     */
    void setOnPreparedListener(OnPreparedListener listener);

    /**
     * 设置完成监听器
     *
     * @param listener 监听器
     */
    void setOnCompletionListener(OnCompletionListener listener);

    /**
     * 设置错误监听器
     *
     * @param listener 监听器
     */
    void setOnErrorListener(OnErrorListener listener);

    /**
     * 设置视频大小改变监听器
     *
     * @param listener 监听器
     */
    void setOnVideoSizeChangedListener(VideoSizeChangedListener listener);

    /**
     * 设置播放分析监听器
     *
     * @param listener 监听器
     */
    void setAnalyticsListener(AnalyticsListener listener);

    /**
     * 设置是否循环
     *
     * @param looping 循环为 <code>true</code>，否则为 <code>false</code>
     */
    void setLooping(boolean looping);

    /**
     * 是否循环
     *
     * @return 循环为 <code>true</code>，否则为 <code>false</code>
     */
    boolean isLooping();

    /**
     * 设置播放速率
     *
     * @param speed 速率，1 为正常速度
     */
    void setPlaySpeed(float speed);

    /**
     * 设置 Surface，后续则可以使用 Surface 渲染
     *
     * @param surface Surface
     * @param texture SurfaceTexture
     */
    void setSurface(Surface surface, SurfaceTexture texture);

    /**
     * 准备监听器
     */
    interface OnPreparedListener {
        /**
         * 准备完成回调
         *
         * @param player mediaPlayer
         */
        void onPrepared(IMediaPlayer player);
    }

    /**
     * 完成监听器
     */
    interface OnCompletionListener {
        /**
         * 完成回调
         *
         * @param player mediaPlayer
         */
        void onCompletion(IMediaPlayer player);
    }

    /**
     * 错误监听器
     */
    interface OnErrorListener {
        /**
         * 错误回调
         *
         * @param player mediaPlayer
         * @param what   错误类型
         * @param extra  错误值
         * @return 是否处理了该错误
         */
        boolean onError(IMediaPlayer player, int what, int extra);
    }

    /**
     * 视频大小改变监听器
     */
    interface VideoSizeChangedListener {
        /**
         * 视频大小改变回调
         *
         * @param width  宽度
         * @param height 高度
         */
        void onVideoSizeChanged(int width, int height);
    }

    /**
     * Both callbacks default to no-ops, so implementers override only the events they need.
     * DefaultMediaPlayer calls onPlayEvent once per prepared callback, right after the caller's
     * OnPreparedListener. It never calls onPlayEventCode.
     */
    interface AnalyticsListener {
        /**
         * 播放事件回调
         */
        default void onPlayEvent() {
        }

        /**
         * 带参数的播放事件回调
         */
        default void onPlayEventCode(int code) {
        }
    }
}
