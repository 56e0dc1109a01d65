/*
 * Wraps one VideoRecordManager engine and exposes camera preview, clip recording, filters,
 * stickers, music mixing and camera controls as a single recording API, mostly by forwarding each
 * call unchanged. init runs the environment check and then binds the texture view. Most
 * configuration setters return this, so they can be chained. The only state kept here is
 * mLightOnEnabled; when it is true, startRecord, stopRecord and captureVideoFrame switch the
 * camera torch around those actions through switchLight. combineClip hands the engine's clip paths
 * to saveVideo on a background task.
 */
package video.movieous.shortvideo;

import java.nio.ByteBuffer;

import video.movieous.engine.UAVOptions;
import video.movieous.media.listener.UAudioFrameListener;
import video.movieous.engine.UBitmapOutputCallback;
import video.movieous.media.listener.UManualFocusListener;
import video.movieous.media.UConstants;
import video.movieous.engine.view.UTextureView;
import video.movieous.media.base.thread.TaskScheduler;
import video.movieous.media.listener.URecordListener;
import video.movieous.media.listener.UVideoFrameListener;
import video.movieous.media.listener.UVideoSaveListener;
import video.movieous.shortvideo.record.VideoRecordManager;

public class UVideoRecordManager {
    /**
     * Protected, so subclasses can call the engine directly and bypass the torch handling done
     * here.
     */
    protected VideoRecordManager mVideoRecordManager = new VideoRecordManager();
    /**
     * Defaults to false, so the torch is left alone until setLightOnEnalbed(true) is called.
     */
    private boolean mLightOnEnabled;

    public UVideoRecordManager init(UTextureView textureView) {
        // The environment check runs before the texture view is handed to the engine, so if the
        // check throws, the view is never bound.
        UShortVideoEnv.checkInitialized();
        mVideoRecordManager.initialize(textureView);
        return this;
    }

    public UVideoRecordManager setAVOptions(UAVOptions options) {
        mVideoRecordManager.setOptions(options);
        return this;
    }

    /**
     * Set builtin beauty filter
     *
     * @param level level of beauty
     */
    public void setBuiltinBeautyFilter(float level) {
        mVideoRecordManager.setEffectLevel(level);
    }

    public void removeBuiltinBeautyFilter() {
        mVideoRecordManager.removeEffect();
    }

    public void setFilterFile(String path) {
        mVideoRecordManager.setVideoSource(path);
    }

    public void setFilterResource(int resId) {
        mVideoRecordManager.setVideoResource(resId);
    }

    public void removeFilter() {
        mVideoRecordManager.releaseVideoSource();
    }

    public UVideoRecordManager setEdgeBlurEnabled(boolean isEnable, int level) {
        // With no offsets given, both axes receive UConstants.NO_CUSTOM_EDGE_BLUR_OFFSET instead
        // of caller values.
        mVideoRecordManager.setEdgeBlur(isEnable, level, UConstants.NO_CUSTOM_EDGE_BLUR_OFFSET, UConstants.NO_CUSTOM_EDGE_BLUR_OFFSET);
        return this;
    }

    public UVideoRecordManager setEdgeBlurEnabled(boolean isEnable, int level, float offsetX, float offsetY) {
        mVideoRecordManager.setEdgeBlur(isEnable, level, offsetX, offsetY);
        return this;
    }

    public UVideoRecordManager setEdgeBlurEnabled(boolean isEnable) {
        // Enabling or disabling through this overload always passes level 0 and the
        // no-custom-offset values.
        setEdgeBlurEnabled(isEnable, 0);
        return this;
    }

    public void setOutputBuffer(ByteBuffer byteBuffer) {
        mVideoRecordManager.setFrameBuffer(byteBuffer);
    }

    public UVideoRecordManager setVideoFrameListener(UVideoFrameListener listener) {
        mVideoRecordManager.setVideoFrameListener(listener, false);
        return this;
    }

    public UVideoRecordManager setAudioFrameListener(UAudioFrameListener listener) {
        mVideoRecordManager.setAudioFrameListener(listener);
        return this;
    }

    public UVideoRecordManager setRecordListener(URecordListener listener) {
        mVideoRecordManager.setRecordListener(listener);
        return this;
    }

    public UVideoRecordManager addSticker(USticker sticker) {
        mVideoRecordManager.addSticker(sticker);
        return this;
    }

    public void removeSticker(USticker sticker) {
        mVideoRecordManager.removeSticker(sticker);
    }

    public void startPreview() {
        mVideoRecordManager.startPreview();
    }

    public void stopPreview() {
        // The no-argument form passes true, so the render view is cleared when the preview stops.
        stopPreview(true);
    }

    public void stopPreview(boolean clearRenderView) {
        mVideoRecordManager.stopPreview(clearRenderView);
    }

    public void release() {
        mVideoRecordManager.release();
    }

    public boolean isRecording() {
        return mVideoRecordManager.isRecording();
    }

    public boolean startRecord() {
        // The torch is switched before recording starts; when the light option is on, switchLight
        // sleeps 100 ms first, so this call returns at least that much later.
        switchLight(true);
        return mVideoRecordManager.startRecording();
    }

    public void stopRecord() {
        // The torch is turned off before the engine stops, so the light goes out even if stopping
        // takes a while.
        switchLight(false);
        mVideoRecordManager.stopRecording();
    }

    public void combineClip(final String outputPath, final UVideoSaveListener listener) {
        // saveVideo runs inside a scheduled background task, so this method returns at once;
        // getClipPaths is read when the task runs, not when combineClip is called.
        TaskScheduler.execute(new TaskScheduler.BackgroundTask("", 0L, "") {
            @Override
            public void doWork() {
                mVideoRecordManager.saveVideo(mVideoRecordManager.getClipPaths(), outputPath, listener);
            }
        });
    }

    public void removeLastClip() {
        mVideoRecordManager.removeLastClip();
    }

    public void removeAllClips() {
        mVideoRecordManager.removeAllClips();
    }

    public void switchCamera() {
        mVideoRecordManager.switchCamera();
    }

    public void captureVideoFrame(UBitmapOutputCallback callback) {
        captureVideoFrame(callback, true);
    }

    public void captureVideoFrame(final UBitmapOutputCallback callback, boolean withFilter) {
        // The light comes on before the capture request, so the frame is taken with the torch
        // already lit.
        switchLight(true);
        mVideoRecordManager.captureFrame(bitmap -> {
            // The torch is switched off inside the capture callback before the bitmap is
            // forwarded, and this happens even when the caller passed a null callback.
            switchLight(false);
            if (callback != null) {
                callback.bitmapOutput(bitmap);
            }
        }, withFilter);
    }

    public void setMusicFile(String file) {
        mVideoRecordManager.setMusicFile(file);
    }

    public void setOriginVolume(float volume) {
        mVideoRecordManager.setOriginVolume(volume);
    }

    public void setMusicVolume(float volume) {
        mVideoRecordManager.setMusicVolume(volume);
    }

    public void setMusicPositionMs(int positionMs) {
        mVideoRecordManager.setMusicOffset(positionMs);
    }

    public int getClipCount() {
        return mVideoRecordManager.getClipCount();
    }

    public int getClipsDurationMs() {
        return mVideoRecordManager.getTotalDuration();
    }

    /**
     * Camera related
     */
    public UVideoRecordManager setFocusListener(UManualFocusListener listener) {
        mVideoRecordManager.setFocusListener(listener);
        return this;
    }

    /**
     * x and y are in pixels of the preview view.
     */
    public void focus(float x, float y) {
        mVideoRecordManager.focusAt(x, y);
    }

    public boolean isCameraZoomSupported() {
        return mVideoRecordManager.isZoomSupported();
    }

    public void setCameraZoom(int value) {
        mVideoRecordManager.setZoom(value);
    }

    public boolean isCameraFlashSupported() {
        return mVideoRecordManager.isFlashSupported();
    }

    public UVideoRecordManager setLightOnEnalbed(boolean isEnabled) {
        mLightOnEnabled = isEnabled;
        return this;
    }

    public boolean turnCameraLight(boolean on) {
        // Any false value maps to "off", which also cancels a flash mode set earlier through
        // setCameraFlashMode.
        String flashMode = on ? "torch" : "off";
        return mVideoRecordManager.setFlashMode(flashMode);
    }

    public boolean setCameraFlashMode(String mode) {
        return mVideoRecordManager.setFlashMode(mode);
    }

    // turns the torch on/off around capture when enabled, giving it time to light up
    private void switchLight(boolean lightOn) {
        // With the option off, this returns before touching the camera, so recording and capture
        // never change the flash state.
        if (!mLightOnEnabled) {
            return;
        }
        turnCameraLight(lightOn);
        if (lightOn) {
            try {
                // The 100 ms sleep blocks whichever thread called startRecord or
                // captureVideoFrame; if it is interrupted, the stack trace is printed and the call
                // goes on normally.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
