/*
 * Offers a chainable front for editing one video file. init() checks SDK setup and binds the main
 * video to a texture view. Callers then set filters, blur, stickers, text, paint, music and audio
 * clips, control playback, record clips, and export, transcode, merge or trim. Every method goes
 * to one edit manager created with this object, so all settings act on the same state. Recorded
 * clips collect as clip paths, which combineClip() later joins on a background task. Save results
 * arrive through listeners, not return values.
 */
package video.movieous.shortvideo;

import android.view.View;

import java.nio.ByteBuffer;
import java.util.List;

import video.movieous.engine.UAVOptions;
import video.movieous.media.listener.UAudioFrameListener;
import video.movieous.media.model.UMixAudioFile;
import video.movieous.engine.UBitmapOutputCallback;
import video.movieous.media.UConstants;
import video.movieous.engine.extra.blur.CenterFocusFilter;
import video.movieous.engine.view.UPaintView;
import video.movieous.engine.view.UTextView;
import video.movieous.engine.view.UTextureView;
import video.movieous.media.base.thread.TaskScheduler;
import video.movieous.media.listener.UMediaPlayListener;
import video.movieous.media.listener.UVideoFrameListener;
import video.movieous.media.listener.UVideoSaveListener;
import video.movieous.media.model.UMediaTime;
import video.movieous.shortvideo.editor.VideoEditManager;

public class UVideoEditManager {
    private VideoEditManager mVideoEditManager = new VideoEditManager();

    /**
     * Must run first: it throws IllegalStateException before any video is set when
     * UShortVideoEnv.init() has not run.
     */
    public UVideoEditManager init(UTextureView textureView, String mainVideoPath) {
        UShortVideoEnv.checkInitialized();
        mVideoEditManager.setVideoFile(textureView, mainVideoPath);
        return this;
    }

    public UVideoEditManager setRecordEnabled(boolean recordVideo, boolean recordAudio) {
        mVideoEditManager.setRecordEnabled(recordVideo, recordAudio);
        return this;
    }

    public UVideoEditManager setAVOptions(UAVOptions options) {
        mVideoEditManager.setOptions(options);
        return this;
    }

    /**
     * Applies the built-in beauty effect at the given level, and removeBuiltinBeautyFilter() takes
     * it off again.
     */
    public void setBuiltinBeautyFilter(float beautyLevel) {
        mVideoEditManager.setEffectLevel(beautyLevel);
    }

    public void removeBuiltinBeautyFilter() {
        mVideoEditManager.removeEffect();
    }

    /**
     * setFilterFile, setFilterResource and setFilterAsset each supply the filter from a different
     * source: a file path, a resource id, or an asset path. removeFilter() releases whichever
     * source was set.
     */
    public void setFilterFile(String filterPath) {
        mVideoEditManager.setVideoSource(filterPath);
    }

    public void setFilterResource(int filterResId) {
        mVideoEditManager.setVideoResource(filterResId);
    }

    public void setFilterAsset(String assetFilterPath) {
        mVideoEditManager.setAssetSource(assetFilterPath);
    }

    public void removeFilter() {
        mVideoEditManager.releaseVideoSource();
    }

    /**
     * Passes the no-custom-offset constant on both axes.
     */
    public UVideoEditManager setEdgeBlurEnabled(boolean enabled, int level) {
        mVideoEditManager.setEdgeBlur(enabled, level, UConstants.NO_CUSTOM_EDGE_BLUR_OFFSET, UConstants.NO_CUSTOM_EDGE_BLUR_OFFSET);
        return this;
    }

    public UVideoEditManager setEdgeBlurEnabled(boolean enabled, int level, float offsetX, float offsetY) {
        mVideoEditManager.setEdgeBlur(enabled, level, offsetX, offsetY);
        return this;
    }

    /**
     * Sends level 0 with the default offsets, whatever level was set before.
     */
    public UVideoEditManager setEdgeBlurEnabled(boolean enabled) {
        setEdgeBlurEnabled(enabled, 0);
        return this;
    }

    /**
     * Writes a static field on the filter class, so the interval applies across the whole process
     * and not only to this manager.
     */
    public UVideoEditManager setEdgeBlurInterval(int intervalMs) {
        CenterFocusFilter.refreshInterval = intervalMs;
        return this;
    }

    public UVideoEditManager setBackgroundColor(int color) {
        mVideoEditManager.setBackgroundColor(color);
        return this;
    }

    public UVideoEditManager setVideoSaveListener(UVideoSaveListener videoSaveListener) {
        mVideoEditManager.setSaveListener(videoSaveListener);
        return this;
    }

    public UVideoEditManager setVideoFrameListener(UVideoFrameListener videoFrameListener) {
        // The second flag of the inner call is fixed to false here.
        mVideoEditManager.setVideoFrameListener(videoFrameListener, false);
        return this;
    }

    public UVideoEditManager setAudioFrameListener(UAudioFrameListener audioFrameListener) {
        mVideoEditManager.setAudioFrameListener(audioFrameListener);
        return this;
    }

    public UVideoEditManager addSticker(USticker sticker) {
        mVideoEditManager.addSticker(sticker);
        return this;
    }

    public void removeSticker(USticker sticker) {
        mVideoEditManager.removeSticker(sticker);
    }

    public UVideoEditManager setLoop(boolean looping) {
        mVideoEditManager.setLooping(looping);
        return this;
    }

    /**
     * start, stop, resume and pause each map to their own playback call on the inner manager.
     */
    public void start() {
        mVideoEditManager.startPlayback();
    }

    public void stop() {
        mVideoEditManager.stopPlayback();
    }

    public void resume() {
        mVideoEditManager.resumePlayback();
    }

    public void pause() {
        mVideoEditManager.pausePlayback();
    }


    public void release() {
        mVideoEditManager.release();
    }

    public void seekTo(int seekTimeMs) {
        mVideoEditManager.seekTo(seekTimeMs);
    }

    public boolean isPlaying() {
        return mVideoEditManager.isPlaying();
    }

    public boolean isRecording() {
        return mVideoEditManager.isRecording();
    }

    /**
     * Returns the inner manager's boolean, and stopRecord() ends the clip it began.
     */
    public boolean startRecord() {
        return mVideoEditManager.startRecording();
    }


    public void stopRecord() {
        mVideoEditManager.stopRecording();
    }

    public void combineClip(final String outputFilePath, final UVideoSaveListener listener) {
        // Combines the recorded clips on a background task
        TaskScheduler.execute(new TaskScheduler.BackgroundTask("", 0L, "") {
            @Override
            public void doWork() {
                // The clip list is read when the task runs, not when combineClip() is called, so
                // clips recorded in between are included. The method returns at once, and the
                // listener reports the result.
                mVideoEditManager.saveVideo(mVideoEditManager.getClipPaths(), outputFilePath, listener);
            }
        });

    }


    /**
     * Unlike combineClip(), nothing here moves the work to a background task.
     */
    public void mergeVideo(List<String> videoList, String dstFile, boolean transcodeEnabled, UVideoSaveListener listener) {
        mVideoEditManager.mergeVideos(videoList, dstFile, transcodeEnabled, listener);
    }

    public int getCurrentPosition() {
        return mVideoEditManager.getCurrentTime();
    }

    /**
     * Passes null as the fourth argument of the inner transcode call. It returns this for
     * chaining, while the result arrives only through the listener.
     */
    public UVideoEditManager transcode(String srcVideoPath, String dstVideoPath, UMediaTime trimTimeRange, UVideoSaveListener listener) {
        mVideoEditManager.transcode(srcVideoPath, dstVideoPath, trimTimeRange, null, listener);
        return this;
    }

    /**
     * Exports with no frame listener. The two-argument form passes one through.
     */
    public void save(String dstPath) {
        mVideoEditManager.exportVideo(dstPath, null);
    }

    public void save(String dstPath, UVideoFrameListener frameListener) {
        mVideoEditManager.exportVideo(dstPath, frameListener);
    }

    /**
     * Calls the inner cancelTranscode(); this class has no separate cancel for merge or fast trim.
     */
    public void cancelSave() {
        mVideoEditManager.cancelTranscode();
    }

    /**
     * Captures with filters applied, the same as passing withFilter true.
     */
    public void captureVideoFrame(UBitmapOutputCallback bitmapOutputCallback) {
        captureVideoFrame(bitmapOutputCallback, true);
    }

    public void captureVideoFrame(UBitmapOutputCallback bitmapOutputCallback, boolean withFilter) {
        mVideoEditManager.captureFrame(bitmapOutputCallback, withFilter);
    }

    public UVideoEditManager setMusicFile(String sourcePath) {
        mVideoEditManager.setMusicFile(sourcePath);
        return this;
    }

    /**
     * Sets both volumes in one call, while setOriginVolume and setMusicVolume set each one alone.
     */
    public void setVolume(float originVolume, float musicVolume) {
        mVideoEditManager.setAudioMix(originVolume, musicVolume);
    }


    public void setPlaySpeed(float speed) {
        mVideoEditManager.setPlaySpeed(speed);
    }

    public void setAlpha(float alpha) {
        mVideoEditManager.setAlpha(alpha);
    }

    public void setOriginVolume(float volume) {
        mVideoEditManager.setOriginVolume(volume);
    }

    public void setMusicVolume(float volume) {
        mVideoEditManager.setMusicVolume(volume);
    }

    /**
     * Forwarded as the music offset, in milliseconds.
     */
    public void setMusicPositionMs(int positionTimeMs) {
        mVideoEditManager.setMusicOffset(positionTimeMs);
    }

    public void addAudioClip(UMixAudioFile audioFile) {
        mVideoEditManager.addAudioClip(audioFile);
    }

    public void removeAudioClip(UMixAudioFile audioFile) {
        mVideoEditManager.removeAudioClip(audioFile);
    }

    public void clearAudioClip() {
        mVideoEditManager.clearAudioClips();
    }

    public UVideoEditManager setVideoPlayerListener(UMediaPlayListener listener) {
        // Uses a callback period of 1000, in the same unit as the two-argument form.
        return setVideoPlayerListener(listener, 1000);
    }

    public UVideoEditManager setVideoPlayerListener(UMediaPlayListener listener, int callbackPeriod) {
        mVideoEditManager.setPlayListener(listener, callbackPeriod);
        return this;
    }

    /**
     * Limits playback to the given time range.
     */
    public UVideoEditManager setTrimTime(UMediaTime playTimeRange) {
        mVideoEditManager.setTrimTime(playTimeRange);
        return this;
    }

    public void setOverlayVideoFile(String mvFile, String maskFile) {
        mVideoEditManager.setOverlayVideo(mvFile, maskFile);
    }

    public void addPaintView(UPaintView paintView) {
        mVideoEditManager.addPaintView(paintView);
    }

    public void removePaintView(UPaintView paintView) {
        mVideoEditManager.removePaintView(paintView);
    }

    public void setOutputBuffer(ByteBuffer byteBuffer) {
        mVideoEditManager.setFrameBuffer(byteBuffer);
    }

    /**
     * undoCropRegion() reverses this crop.
     */
    public void setCropRegion(int x, int y, int width, int height) {
        mVideoEditManager.setCropRegion(x, y, width, height);
    }

    public void undoCropRegion() {
        mVideoEditManager.undoCropRegion();
    }

    public void addTextView(UTextView uTextView) {
        mVideoEditManager.addTextView(uTextView);
    }

    /**
     * Shows the text view only in a window that starts at beginTimeMs and lasts durationMs. The
     * one-argument form gives no window.
     */
    public void addTextView(UTextView uTextView, int beginTimeMs, int durationMs) {
        mVideoEditManager.addTextView(uTextView, beginTimeMs, durationMs);
    }

    public void removeTextView(UTextView uTextView) {
        mVideoEditManager.removeTextView(uTextView);
    }

    /**
     * Any Android view can be placed in a time window this way, with the same timing as the timed
     * addTextView.
     */
    public void addView(View contentView, int beginTimeMs, int durationMs) {
        mVideoEditManager.addView(contentView, beginTimeMs, durationMs);
    }

    /**
     * Trims between startMs and endMs through a separate fast-trim call, unlike transcode(), which
     * takes a UMediaTime range.
     */
    public void fastTrimVideo(String videoPath, String destinationPath, int startMs, int endMs, UVideoSaveListener listener) {
        mVideoEditManager.fastTrim(videoPath, destinationPath, startMs, endMs, listener);
    }
}
