/*
 * Collects playback and save settings for one video URI and turns them into either a live
 * VideoInput through createInput or an offscreen save through output. The player is created once
 * in the constructor and handed to the input, which is built on the first createInput call and
 * reused after, so setters called later do not reach it. output instead builds a fresh
 * OffscreenVideo from the current settings and filters on every call. addFilter and
 * setRecordConfig are routed through addPipeline and setRecordOutput, which return this type for
 * chaining.
 */
package video.movieous.engine.video;

import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import java.nio.ByteBuffer;

import video.movieous.engine.EngineFactory;
import video.movieous.engine.UAVOptions;
import video.movieous.media.listener.UAudioFrameListener;
import video.movieous.engine.core.OffscreenRender;
import video.movieous.engine.core.OffscreenRenderPipeline;
import video.movieous.engine.core.env.GLEnvironment;
import video.movieous.engine.extra.CropFilter;
import video.movieous.engine.offscreen.OffscreenVideo;
import video.movieous.media.ULog;
import video.movieous.media.core.StreamSdkCore;
import video.movieous.media.base.util.StoragePaths;
import video.movieous.media.listener.UVideoFrameListener;
import video.movieous.media.listener.UVideoSaveListener;
import video.movieous.media.model.UMediaTime;
import video.movieous.media.player.video.IMediaPlayer;

public class VideoBuilder extends EngineFactory.Builder {
    private IMediaPlayer mediaPlayer;
    private Uri uri;
    private boolean looping = true;
    private float volume = 1.0f;
    private boolean startWhenReady = true;
    private boolean keepAspect = false;
    /**
     * Passed with keepAspect to the save task by setAspectAndBlur; both affect only output, not
     * the live input.
     */
    protected int blurLevel = 100;

    /**
     * Used as the clear color of the save task.
     */
    private int backgroundColor = Color.BLACK;

    private VideoInput videoInput;
    private IMediaPlayer.OnPreparedListener preparedListener;
    private IMediaPlayer.OnCompletionListener completionListener;
    private IMediaPlayer.OnErrorListener errorListener;
    private UVideoSaveListener saveListener;

    private UVideoFrameListener frameListener;
    private UAudioFrameListener audioFrameListener;

    /**
     * Null until output is first called, which is the case cancelOutput reports and ignores.
     */
    private OffscreenVideo transcodeTask;

    private OffscreenVideo.FrameDrawListener outputListener;
    private UMediaTime mediaTime;
    private UAVOptions options;
    private CropFilter cropFilter;

    /**
     * Only the URI is kept here; nothing is read from it until createInput or output.
     */
    public VideoBuilder(Uri uri) {
        this.uri = uri;
        this.mediaPlayer = StreamSdkCore.createPlayer();
    }

    public VideoBuilder setLooping(boolean looping) {
        this.looping = looping;
        return this;
    }

    public VideoBuilder setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public VideoBuilder setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        this.preparedListener = l;
        return this;
    }

    public VideoBuilder setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        this.completionListener = l;
        return this;
    }

    public VideoBuilder setSaveListener(UVideoSaveListener l) {
        this.saveListener = l;
        return this;
    }

    public VideoBuilder setOutputListener(OffscreenVideo.FrameDrawListener l) {
        this.outputListener = l;
        return this;
    }

    public VideoBuilder setFrameListener(UVideoFrameListener frameListener) {
        this.frameListener = frameListener;
        return this;
    }

    public VideoBuilder setAudioFrameListener(UAudioFrameListener audioFrameListener) {
        this.audioFrameListener = audioFrameListener;
        return this;
    }

    public VideoBuilder setMediaTime(UMediaTime mediaTime) {
        this.mediaTime = mediaTime;
        return this;
    }

    public VideoBuilder setOptions(UAVOptions options) {
        this.options = options;
        return this;
    }

    public VideoBuilder setTranscodeOptions(boolean keepAspect, int blurLevel) {
        this.keepAspect = keepAspect;
        this.blurLevel = blurLevel;
        return this;
    }

    public void output(String filepath, ByteBuffer byteBuffer) {
        if (TextUtils.isEmpty(filepath)) {
            // Covers both null and empty paths, since TextUtils.isEmpty accepts null.
            filepath = StoragePaths.createRecordPath();
        }
        // Each call creates a new task and replaces transcodeTask, so cancelOutput cancels only
        // the latest save. Only the path part of the URI is passed.
        transcodeTask = new OffscreenVideo(uri.getPath());
        transcodeTask.setSaveListener(saveListener)
                .setVideoFrameListener(frameListener)
                .setAudioFrameListener(audioFrameListener)
                .setDrawListener(outputListener)
                .setOptions(options)
                .setAspectAndBlur(keepAspect, blurLevel)
                .setClearColor(backgroundColor)
                .setTimeRange(mediaTime)
                .setBuffer(byteBuffer);
        // Filters are added in the order they were registered, and cropFilter is always added after
        // all of them.
        for (OffscreenRenderPipeline pipeline : filters) {
            transcodeTask.addFilter(pipeline);
        }

        if (null != cropFilter) {
            transcodeTask.addFilter(cropFilter);
        }

        transcodeTask.save(filepath);
    }

    public void cancelOutput() {
        ULog.i("VideoBuilder", "cancelOutput");
        if (null == transcodeTask) {
            ULog.w("VideoBuilder", "cancelTranscode: fail, because no transcode task");
            return;
        }
        transcodeTask.cancelSave();
    }

    @Override
    public OffscreenRender createInput(GLEnvironment env) {
        // Built once per builder: the environment passed on the first call supplies the context,
        // and later calls return the same input whatever environment they pass.
        if (null == videoInput) {
            videoInput = new VideoInput(env.getContext(), env, uri, mediaPlayer)
                    .setStartWhenReady(startWhenReady)
                    .setLooping(looping)
                    .setVolume(volume, volume)
                    .setOnPreparedListener(preparedListener)
                    .setOnCompletionListener(completionListener)
                    .setOnErrorListener(errorListener);
        }

        return videoInput;
    }

    /**
     * Must call super.addFilter, because the addFilter override below forwards here and calling it
     * would loop without end.
     */
    public VideoBuilder addPipeline(OffscreenRenderPipeline pipeline) {
        return (VideoBuilder) super.addFilter(pipeline);
    }

    /**
     * Holds a single crop filter that a later call replaces; it is applied by output only, never
     * to the live input from createInput.
     */
    public VideoBuilder setExtra(CropFilter cropFilter) {
        this.cropFilter = cropFilter;
        return this;
    }

    /**
     * The same rule as addPipeline applies: call super.setRecordConfig, because the override calls
     * back here.
     */
    public VideoBuilder setRecordOutput(String recordPath, boolean video, boolean audio) {
        return (VideoBuilder) super.setRecordConfig(recordPath, video, audio);
    }

    @Override
    public EngineFactory.Builder setRecordConfig(String recordPath, boolean video, boolean audio) {
        return setRecordOutput(recordPath, video, audio);
    }

    @Override
    public EngineFactory.Builder addFilter(OffscreenRenderPipeline pipeline) {
        return addPipeline(pipeline);
    }

}
