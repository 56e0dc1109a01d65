/*
 * Records the contents of an attached layout view into video clips by forwarding each call to one
 * PreviewRecorder. init runs the environment check and then binds the texture view. setRecordView
 * attaches either a linear or a relative layout, and setRecordFile sets the output path. Unlike
 * UVideoRecordManager, it has no camera or torch handling, and combineClip runs on the calling
 * thread.
 */
package video.movieous.shortvideo;

import video.movieous.engine.UAVOptions;
import video.movieous.media.listener.UAudioFrameListener;
import video.movieous.engine.UBitmapOutputCallback;
import video.movieous.engine.view.ULinearLayout;
import video.movieous.engine.view.URelativeLayout;
import video.movieous.engine.view.UTextureView;
import video.movieous.media.listener.URecordListener;
import video.movieous.media.listener.UVideoFrameListener;
import video.movieous.media.listener.UVideoSaveListener;
import video.movieous.shortvideo.record.preview.PreviewRecorder;

public class UViewRecordManager {
    /**
     * This single recorder holds all the clip, music and listener state, and every public method
     * forwards to it.
     */
    private PreviewRecorder mViewRecordManager = new PreviewRecorder();

    public UViewRecordManager init(UTextureView textureView) {
        // The environment check runs before the recorder is given the texture view, matching the
        // order in the camera manager.
        UShortVideoEnv.checkInitialized();
        mViewRecordManager.initialize(textureView);
        return this;
    }

    /**
     * output video file
     */
    public void setRecordFile(String path) {
        mViewRecordManager.setOutputPath(path);
    }

    public void setRecordView(ULinearLayout contentView) {
        // Two overloads exist so both layout types can be attached; each goes to the recorder's
        // matching attachView.
        mViewRecordManager.attachView(contentView);
    }

    public void setRecordView(URelativeLayout contentView) {
        mViewRecordManager.attachView(contentView);
    }

    public UViewRecordManager setAVOptions(UAVOptions options) {
        mViewRecordManager.setOptions(options);
        return this;
    }

    public UViewRecordManager setVideoFrameListener(UVideoFrameListener listener) {
        // The second argument is fixed at false, as in the camera manager, so callers cannot
        // change it through this class.
        mViewRecordManager.setVideoFrameListener(listener, false);
        return this;
    }

    public UViewRecordManager setAudioFrameListener(UAudioFrameListener listener) {
        mViewRecordManager.setAudioFrameListener(listener);
        return this;
    }

    public UViewRecordManager setRecordListener(URecordListener listener) {
        mViewRecordManager.setRecordListener(listener);
        return this;
    }

    public void release() {
        mViewRecordManager.release();
    }

    public boolean isRecording() {
        return mViewRecordManager.isRecording();
    }

    public boolean startRecord() {
        // No light switching or delay here, so recording starts as soon as the recorder accepts
        // it.
        return mViewRecordManager.startRecording();
    }

    public void stopRecord() {
        mViewRecordManager.stopRecording();
    }

    /**
     * combine all the cache clips into a whole video
     */
    public void combineClip(String outputPath, UVideoSaveListener listener) {
        // Runs synchronously: the clip list is read now and saveVideo runs on the caller's thread,
        // so calling from the UI thread blocks it for the whole save.
        mViewRecordManager.saveVideo(mViewRecordManager.getClipPaths(), outputPath, listener);
    }

    /**
     * delete the latest recorded clip
     */
    public void removeLastClip() {
        mViewRecordManager.removeLastClip();
    }

    /**
     * delete all the cache clips
     */
    public void removeAllClips() {
        mViewRecordManager.removeAllClips();
    }

    public void captureVideoFrame(UBitmapOutputCallback callback) {
        // The single-argument form always requests the filtered frame by passing true.
        captureVideoFrame(callback, true);
    }

    public void captureVideoFrame(UBitmapOutputCallback callback, boolean withFilter) {
        // The callback is passed straight through with no null check, unlike the camera manager,
        // which wraps it.
        mViewRecordManager.captureFrame(callback, withFilter);
    }

    public void setMusicFile(String file) {
        mViewRecordManager.setMusicFile(file);
    }

    public void setOriginVolume(float volume) {
        mViewRecordManager.setOriginVolume(volume);
    }

    public void setMusicVolume(float volume) {
        mViewRecordManager.setMusicVolume(volume);
    }

    public void setMusicPositionMs(int positionMs) {
        mViewRecordManager.setMusicOffset(positionMs);
    }

    /**
     * How many clips are recorded
     */
    public int getClipCount() {
        return mViewRecordManager.getClipCount();
    }

    /**
     * The total duration of the current clips
     */
    public int getClipsDurationMs() {
        return mViewRecordManager.getTotalDuration();
    }
}
