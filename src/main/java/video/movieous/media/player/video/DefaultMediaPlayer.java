/*
 * Adapts the platform MediaPlayer to IMediaPlayer. Each listener setter wraps the given
 * IMediaPlayer callback in a framework listener that passes this player in place of the framework
 * argument. The analytics listener is only stored here and is fired after each prepare callback.
 * Playback speed goes through PlaybackParams where the platform supports it.
 */
package video.movieous.media.player.video;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.view.Surface;

import video.movieous.media.ULog;

/**
 * 本地 {@link MediaPlayer} 封装类
 * <p>
 * 一般用于多媒体文件
 */
public class DefaultMediaPlayer extends MediaPlayer implements IMediaPlayer {

    private AnalyticsListener analyticsListener;

    /**
     * 设置准备监听器
     *
     * @param listener 监听器
     */
    @Override
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        // analyticsListener is read when preparation finishes, not when this setter runs, so a
        // listener set later still gets onPlayEvent. It runs after the caller's onPrepared.
        super.setOnPreparedListener((mediaPlayer) -> {
            listener.onPrepared(DefaultMediaPlayer.this);
            if (analyticsListener != null) analyticsListener.onPlayEvent();
        });
    }

    /**
     * 设置完成监听器
     *
     * @param listener 监听器
     */
    @Override
    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        super.setOnCompletionListener((mediaPlayer) -> listener.onCompletion(DefaultMediaPlayer.this));
    }

    /**
     * 设置错误监听器
     *
     * @param listener 监听器
     */
    @Override
    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        super.setOnErrorListener((mediaPlayer, what, extra) -> listener.onError(DefaultMediaPlayer.this, what, extra));
    }

    /**
     * 设置视频大小改变监听器
     *
     * @param listener 监听器
     */
    @Override
    public void setOnVideoSizeChangedListener(VideoSizeChangedListener listener) {
        super.setOnVideoSizeChangedListener((mediaPlayer, width, height) -> listener.onVideoSizeChanged(width, height));
    }

    /**
     * 设置播放分析监听器
     *
     * @param listener 监听器
     */
    @Override
    public void setAnalyticsListener(AnalyticsListener listener) {
        this.analyticsListener = listener;
    }

    /**
     * 设置播放速率
     *
     * @param speed 速率，1 为正常速度
     */
    @Override
    public void setPlaySpeed(float speed) {
        // PlaybackParams needs API 23 (M); on older systems the call only logs a warning and speed
        // stays unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ULog.w("Current system does not support variable speed playback.");
            return;
        }
        // Starts from the current params so that only the speed changes and the other settings
        // carry over.
        PlaybackParams playbackParams = getPlaybackParams();
        playbackParams.setSpeed(speed);
        setPlaybackParams(playbackParams);
    }

    @Override
    public void setSurface(Surface surface, SurfaceTexture surfaceTexture) {
        // The SurfaceTexture argument is ignored; only the Surface reaches MediaPlayer.
        setSurface(surface);
    }
}
