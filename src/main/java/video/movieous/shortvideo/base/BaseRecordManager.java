/*
 * Drives a recording and preview session on top of an engine render chain: sources, filters,
 * stickers and a recorder are added to or removed from a RenderManager, and settings made before
 * that manager exists are kept in fields and replayed by initRenderManager. The recorder reports
 * back through this object, which adds finished clips to a list and forwards events to the app's
 * listeners. Surface callbacks rescale output, reapply edge blur and pass each frame through the
 * frame listener and then the VideoProcessManager. Background music goes through a mixer that
 * blends it into recorded audio frames and a looping player that makes it audible. Clip paths can
 * be joined into one output file by saveVideo.
 */
package video.movieous.shortvideo.base;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import video.movieous.engine.UAVOptions;
import video.movieous.media.listener.UAudioFrameListener;
import video.movieous.engine.UBitmapOutputCallback;
import video.movieous.media.UConstants;
import video.movieous.engine.core.OffscreenRender;
import video.movieous.engine.core.RenderManager;
import video.movieous.engine.core.RenderTarget;
import video.movieous.engine.core.util.BitmapDecoder;
import video.movieous.media.UScaleMode;
import video.movieous.engine.extra.VideoProcessManager;
import video.movieous.engine.extra.blur.CenterFocusFilter;
import video.movieous.engine.extra.effect.EffectFilter;
import video.movieous.engine.media.VideoCombiner;
import video.movieous.engine.media.audio.AudioConvertManager;
import video.movieous.engine.media.audio.player.AudioPlayer;
import video.movieous.engine.media.recorder.Recorder;
import video.movieous.engine.split.VideoSource;
import video.movieous.engine.view.UPaintView;
import video.movieous.engine.view.UTextView;
import video.movieous.engine.view.UTextureView;
import video.movieous.media.UFilePath;
import video.movieous.media.ULog;
import video.movieous.media.base.auth.AuthManager;
import video.movieous.media.base.auth.LicenseGrade;
import video.movieous.media.base.util.ContextHolder;
import video.movieous.media.base.util.FileUtils;
import video.movieous.media.core.LicensedComponent;
import video.movieous.media.listener.URecordListener;
import video.movieous.media.listener.UVideoFrameListener;
import video.movieous.media.listener.UVideoSaveListener;
import video.movieous.shortvideo.USticker;
import video.movieous.shortvideo.record.RecordItem;
import video.movieous.shortvideo.record.preview.StickerItem;
import video.movieous.shortvideo.util.OutputDirs;

public abstract class BaseRecordManager extends LicensedComponent implements UAudioFrameListener, URecordListener, UVideoFrameListener {
    protected static String TAG = "BaseRecordManager";

    /**
     * Null until a subclass supplies it; most setters check for null and only store their value,
     * which initRenderManager then applies.
     */
    protected RenderManager renderManager;
    protected UTextureView textureView;
    /**
     * Kept so that it can be handed to the output render as its output buffer; setFrameBuffer
     * passes it on at once if the manager already exists.
     */
    protected ByteBuffer frameBuffer;
    protected Recorder recorder;
    protected AudioConvertManager musicMixer;
    /**
     * When true, music set by setMusicFile goes through both the mixer and the player; when false,
     * only the player gets the file.
     */
    protected boolean musicMixEnabled = true;
    private AudioPlayer audioPlayer;
    protected VideoSource videoSource;
    protected CenterFocusFilter edgeBlurFilter;
    protected int blurLevel = 100;
    /**
     * Holding NO_CUSTOM_EDGE_BLUR_OFFSET on both axes selects the computed circle mode in
     * setEdgeBlur, so the offsets are recomputed whenever the surface size changes.
     */
    protected float edgeBlurOffsetX = UConstants.NO_CUSTOM_EDGE_BLUR_OFFSET;
    protected float edgeBlurOffsetY = UConstants.NO_CUSTOM_EDGE_BLUR_OFFSET;
    protected boolean edgeBlurEnabled;
    /**
     * Finished clips in recording order; created on the first onRecordFinish and read by
     * getClipPaths, getClipCount and getTotalDuration.
     */
    private LinkedList<RecordItem> clips;
    protected VideoProcessManager filter;
    private UVideoFrameListener videoFrameListener;
    private UAudioFrameListener audioFrameListener;
    private URecordListener recordListener;
    protected EffectFilter effectFilter;
    protected String outputPath;

    protected ViewGroup viewContainer;
    protected List<USticker> stickers;
    /**
     * Overlay views with their start time and duration; convertViewsToStickers turns each entry
     * into an image sticker.
     */
    protected List<StickerItem> viewStickers;
    protected int backgroundColor = Color.BLACK;
    protected int videoDurationMs;

    /**
     * Size of the source video; while either is 0, setEdgeBlur and setEdgeBlurFilter do nothing
     * beyond storing settings.
     */
    protected int videoWidth, videoHeight;
    /**
     * Set by startPreview and cleared by the next onDrawFrame, which then rescales once to the
     * preview size.
     */
    private boolean previewStarted;

    protected RecordConfig config;

    public BaseRecordManager() {
        this.config = new RecordConfig();
    }

    /**
     * Must run before the surface callbacks, because onDrawFrame and onSurfaceDestroyed use filter
     * and textureView without null checks.
     */
    public void initialize(UTextureView textureView) {
        ULog.i(TAG, "init");
        this.textureView = textureView;
        filter = new VideoProcessManager();
    }

    /**
     * The filter is created once and kept, so its level survives until a render manager exists;
     * addEffect adds it then.
     */
    public void setEffectLevel(float level) {
        checkLicense(LicenseGrade.basic);
        if (effectFilter == null) {
            effectFilter = new EffectFilter();
        }
        effectFilter.setLevel(level);
        if (renderManager != null) {
            renderManager.addRender(effectFilter);
        }
    }

    public void removeEffect() {
        if (effectFilter != null && renderManager != null) {
            renderManager.removeRender(effectFilter);
        }
    }

    /**
     * Each of these three setters drops the current source from the chain before building the new
     * one. With no render manager yet, the source is only stored, and initRenderManager adds it
     * later.
     */
    public void setVideoSource(String srcPath) {
        checkLicense(LicenseGrade.basic);
        releaseVideoSource();
        videoSource = new VideoSource(ContextHolder.getContext(), srcPath);
        addRenderItem(videoSource);
    }

    public void setVideoResource(int resId) {
        checkLicense(LicenseGrade.basic);
        releaseVideoSource();
        videoSource = new VideoSource(ContextHolder.getContext(), resId);
        addRenderItem(videoSource);
    }

    public void setAssetSource(String filename) {
        checkLicense(LicenseGrade.basic);
        releaseVideoSource();
        videoSource = new VideoSource(ContextHolder.getContext(), UFilePath.ASSET.wrap(filename));
        addRenderItem(videoSource);
    }

    public void releaseVideoSource() {
        if (videoSource != null) {
            removeRenderItem(videoSource);
            videoSource = null;
        }
    }

    /**
     * 设置边缘模糊,如果enabled 为false, offsetX, offsetY参数将不生效
     *
     * @param enabled      是否开启边缘模糊, 为true offsetX offsetY 生效
     * @param offsetX      中心清晰区域在整个画面中的相对x偏移
     * @param offsetY      中心清晰区域在整个画面中的相对y偏移
     */
    public void setEdgeBlur(boolean enabled, int level, float offsetX, float offsetY) {
        // These values are stored before any checks, so a call made too early still takes effect
        // when initRenderManager or onSurfaceChanged calls this method again with the stored
        // values.
        edgeBlurEnabled = enabled;
        edgeBlurOffsetX = offsetX;
        edgeBlurOffsetY = offsetY;
        //支持外部调节模糊程度
        if(level > 0 && level < 101){
            blurLevel = level; //有效范围是模糊程度1~100
        }
        // The sizes of the source video and the view must be known for the offsets and the filter
        // input size, so an early call stops here.
        if (textureView == null || renderManager == null ||
                videoWidth == 0 || videoHeight == 0 ||
                textureView.getWidth() == 0 || textureView.getHeight() == 0) {
            return;
        }
        if (edgeBlurEnabled) {
            if ((offsetX == UConstants.NO_CUSTOM_EDGE_BLUR_OFFSET) &&
                    (offsetY == UConstants.NO_CUSTOM_EDGE_BLUR_OFFSET)) { // 如果此时offsetX, offsetY都是 NO_CUSTOM_EDGE_BLUR_OFFSET，说明是默认的外切圆模式
                // Example: a 1280x720 video in a 1080x1920 view gives videoRatio 1.78 > 0.5625, so
                // previewWidth = 1080 and previewHeight = 1080 * 720 / 1280 = 607.5. Then offsetX
                // = 0 and offsetY = (1920 - 607.5) / 2 / 1920 ≈ 0.342.
                float videoRatio = (float) videoWidth / videoHeight;
                float textureViewRatio = (float) textureView.getWidth() / textureView.getHeight();
                float previewWidth, previewHeight;
                if (videoRatio < textureViewRatio) { //视频宽高比小于父view宽高比
                    previewHeight = textureView.getHeight(); //预览高度为父view高度
                    previewWidth = previewHeight * videoRatio; //预览宽度 = 预览高度 * 视频宽高比
                } else {
                    previewWidth = textureView.getWidth(); //预览宽度为父view宽度
                    previewHeight = previewWidth * videoHeight / videoWidth; //预览高度 = 预览宽度 * 原视频高宽比
                }
                // Only the local parameters are overwritten; the fields keep the no-custom value,
                // so the next resize recomputes the offsets.
                offsetX = (textureView.getWidth() - previewWidth) / 2.0F / textureView.getWidth(); // 外切圆x偏移 （父view宽度 - 预览宽度）/ 2.0  / 父view宽度，得到偏移量百分比
                offsetY = (textureView.getHeight() - previewHeight) / 2.0F / textureView.getHeight(); // 外切圆y偏移 （父view高度 - 预览高度）/ 2.0  / 父view高度，得到偏移量百分比
            }
            setEdgeBlurFilter(offsetX, offsetY);

            // The raw level argument is checked here, not blurLevel, so an out-of-range level
            // leaves the new filter at its own default.
            if(edgeBlurFilter != null &&
                level > 0 && level < 101){
                edgeBlurFilter.setBlurLevel(level);
            }

        } else {
            // With edge blur off the filter is taken out and scaling goes back to center inside
            // (1003).
            removeRenderItem(edgeBlurFilter);
            resolveScale(textureView.getWidth(), textureView.getHeight(), 1003);
        }
    }

    public void setOptions(UAVOptions options) {
        // Setting options also reloads the record size level in config, which changes
        // getEncodeWidth and getEncodeHeight.
        config.setOptions(options);
        if (recorder != null) {
            recorder.setOptions(options);
        }
    }

    public void setFrameBuffer(ByteBuffer byteBuffer) {
        frameBuffer = byteBuffer;
        if (renderManager != null) {
            renderManager.getOutputRender().setOutputBuffer(frameBuffer);
        }
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
        if (renderManager != null) {
            renderManager.setBackgroundColor(backgroundColor);
        }
    }

    public void setVideoFrameListener(UVideoFrameListener listener, boolean isGPUThread) {
        videoFrameListener = listener;
    }

    public void setAudioFrameListener(UAudioFrameListener listener) {
        audioFrameListener = listener;
    }

    public void setRecordListener(URecordListener listener) {
        recordListener = listener;
    }

    public abstract int getCurrentTime();

    /**
     * Without a render manager the sticker is only listed. Its time source reads getCurrentTime
     * from the subclass, and its total span is videoDurationMs.
     */
    public void addSticker(final USticker sticker) {
        checkLicense(LicenseGrade.pro);
        if (renderManager != null) {
            renderManager.addRender(sticker.getStickerRender());
        }
        sticker.setTimeController(() -> getCurrentTime(), videoDurationMs);
        appendSticker(sticker);
    }

    /**
     * Lists the sticker without touching the render chain; convertViewsToStickers uses it when
     * addRender is false.
     */
    protected void appendSticker(USticker sticker) {
        checkLicense(LicenseGrade.pro);
        if (stickers == null) {
            stickers = new ArrayList<>();
        }
        stickers.add(sticker);
    }

    /**
     * All three must be present; with no render manager the sticker is neither unrendered nor
     * delisted.
     */
    public void removeSticker(final USticker sticker) {
        if (renderManager == null || stickers == null || sticker == null) {
            return;
        }
        renderManager.removeRender(sticker.getStickerRender());
        stickers.remove(sticker);
    }

    /**
     * The paint view spans the whole video, from 0 for videoDurationMs. If addView placed it in
     * the preview's container, it takes the texture view's layout params so that it covers the
     * preview.
     */
    public void addPaintView(final UPaintView paintView) {
        checkLicense(LicenseGrade.basic);
        ULog.i(TAG, "addPaintView");
        addView(paintView, 0, videoDurationMs);
        if (paintView.getParent().equals(viewContainer)) {
            paintView.setLayoutParams(textureView.getLayoutParams());
            paintView.requestLayout();
        }
    }

    public void removePaintView(final UPaintView paintView) {
        ULog.i(TAG, "removePaintView");
        removeView(paintView);
    }

    public void addTextView(final UTextView textView) {
        ULog.i(TAG, "addTextView");
        addView(textView, 0, videoDurationMs);
    }

    public void removeTextView(final UTextView textView) {
        ULog.i(TAG, "removeTextView");
        removeView(textView);
    }

    public void startPreview() {
        ULog.i(TAG, "startPreview");
        previewStarted = true;
    }

    public void stopPreview(boolean clearRenderView) {
        ULog.i(TAG, "stopPreview");
    }

    public void removeLastClip() {
        removeLastClipInternal();
    }

    public void removeAllClips() {
        removeAllClipsInternal();
    }

    /**
     * The record listener is cleared first, so the onClipChanged fired by removeAllClips during
     * teardown reaches no app listener. removeAllClips also calls delete on each clip item.
     */
    public void release() {
        ULog.i(TAG, "release");
        recordListener = null;
        removeAllClips();
        if (renderManager != null) {
            renderManager.release();
        }
        if (musicMixer != null) {
            musicMixer.destroy();
            musicMixer = null;
        }
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * Whether the media runs now (a player plays or a preview shows), so that music set
     * now starts at once.
     */
    public abstract boolean isPlaying();

    public boolean isRecording() {
        return recorder != null && recorder.isRecording();
    }

    public boolean startRecording() {
        boolean ret = false;
        if (recorder != null) {
            // A set outputPath wins. Otherwise config.createClipPath() gives a path, which may
            // be new on each call.
            recorder.setPath(TextUtils.isEmpty(outputPath) ? config.createClipPath() : outputPath);
            // Options are pushed again on each start, so a change made through setOptions since
            // the last start is applied to this clip.
            recorder.setOptions(config.getOptions());
            ret = recorder.startRecord();
        }
        return ret;
    }

    public void stopRecording() {
        if (recorder != null) {
            recorder.stopRecord();
        }
    }

    public void captureFrame(UBitmapOutputCallback callback, boolean withFilter) {
        checkLicense(LicenseGrade.basic);
        renderManager.captureFrame(callback, withFilter);
    }

    /**
     * An empty or null path tears down the mixer and pauses the player; the player object stays
     * and is reused by the next call.
     */
    public void setMusicFile(String path) {
        checkLicense(LicenseGrade.pro);
        if (TextUtils.isEmpty(path)) {
            if (musicMixer != null) {
                musicMixer.destroy();
                musicMixer = null;
            }
            stopAudioPlay();
            return;
        }
        // With mixing on, the player gets the file only when mixer.setup succeeds, so a file the
        // mixer cannot read is neither mixed nor played.
        if (musicMixEnabled && musicMixer == null) {
            initMusicMixer();
        }
        // the player also plays the file when music mixing is off
        if (!musicMixEnabled || musicMixer.setup(path, true)) {
            initAudioPlayer();
            audioPlayer.setDataSource(path);
        }
        // Playback starts here only while playing; otherwise it starts later through
        // startAudioPlay.
        if (isPlaying()) {
            startAudioPlay();
        }
    }

    /**
     * Guards on isPlaying so that repeated calls, such as from setMusicFile and from a subclass,
     * do not restart playback.
     */
    protected void startAudioPlay() {
        if (audioPlayer != null && !audioPlayer.isPlaying()) {
            ULog.i(TAG, "startAudioPlay +");
            audioPlayer.start();
            ULog.i(TAG, "startAudioPlay -");
        }
    }

    protected void stopAudioPlay() {
        if (audioPlayer != null) {
            ULog.i(TAG, "stopAudioPlay +");
            audioPlayer.pause();
            ULog.i(TAG, "stopAudioPlay -");
        }
    }

    /**
     * With mixing on, both the mixer and the player are required; with mixing off, only the player
     * is. setMusicVolume, setMusicOffset, setOriginVolume and setAudioMix all do nothing when this
     * is false.
     */
    private boolean isAudioReady() {
        boolean ret = true;
        if (musicMixEnabled) {
            ret = (musicMixer != null && audioPlayer != null);
        } else {
            ret = (audioPlayer != null);
        }
        if (!ret) {
            ULog.e(TAG, "Error: something is null");
        }
        return ret;
    }

    public void setMusicVolume(float volume) {
        if (isAudioReady()) {
            if (musicMixer != null) {
                musicMixer.setMusicVolume(volume);
            }
            // The player volume follows the music volume so that what is heard matches what is
            // mixed into the recording.
            audioPlayer.setVolume(volume);
        }
    }

    public void setMusicOffset(int offset) {
        if (isAudioReady()) {
            if (musicMixer != null) {
                // The mixer and the player get the same offset so the mixed and audible tracks stay
                // aligned.
                musicMixer.seekTo(offset);
            }
            audioPlayer.seekTo(offset);
        }
    }

    /**
     * Only the mixer carries the source volume; the player plays music alone, so it has no share
     * here.
     */
    public void setOriginVolume(float volume) {
        if (isAudioReady()) {
            if (musicMixer != null) {
                musicMixer.setSourceVolume(volume);
            }
        }
    }

    public void setAudioMix(float originVolume, float musicVolume) {
        if (isAudioReady()) {
            setOriginVolume(originVolume);
            setMusicVolume(musicVolume);
        }
    }

    /**
     * Checks run in order: authorization, then a non-empty output, then at least one input. An
     * empty input list only logs a warning, and the listener gets no callback.
     */
    public void saveVideo(List<String> input, String output, final UVideoSaveListener listener) {
        if (!AuthManager.getInstance().isAuthorized()) {
            ULog.e(TAG, "unauthorized!");
            listener.onVideoSaveFail(20008);
            return;
        }
        if (TextUtils.isEmpty(output)) {
            ULog.e(TAG, "Error: outFile is emplty");
            listener.onVideoSaveFail(20101);
            return;
        }
        if (input.size() == 0) {
            ULog.w(TAG, "No clip, please record clip first!");
            return;
        }
        OutputDirs.makeParentDirs(output);
        // A single clip is copied rather than combined, so the listener gets success or failure
        // with no progress calls.
        if (input.size() == 1) {
            boolean ret = FileUtils.copyFile(new File(input.get(0)), output);
            if (ret && listener != null) {
                listener.onVideoSaveSuccess(output);
            } else if (listener != null) {
                listener.onVideoSaveFail(20101);
            }
            ULog.i(TAG, "onCombineFinished: success = " + ret + ", file = " + output);
        } else {
            VideoCombiner combiner = new VideoCombiner(input, output, listener == null ? null : new VideoCombiner.CombineListener() {
                @Override
                public void onCombineProcessing(int index, int count) {
                    // Index appears to start at 1: with 3 inputs the reports are 0, 0.33 and 0.67,
                    // and onCombineFinished then reports 1.0.
                    listener.onVideoSaveProgress((float) (index - 1) / count);
                }

                @Override
                public void onCombineFinished(boolean success, String outFile) {
                    ULog.i(TAG, "onCombineFinished: success = " + success + ", file = " + output);
                    if (success) {
                        listener.onVideoSaveProgress(1.0f);
                        listener.onVideoSaveSuccess(outFile);
                    } else {
                        listener.onVideoSaveFail(20101);
                    }
                }
            });
            combiner.start();
        }
    }

    /**
     * Replays stored state onto a newly set renderManager: the effect, the video source, edge
     * blur, and then the recorder binding. addEffect and bindRecorder dereference renderManager,
     * so it must be non-null before this runs.
     */
    protected void initRenderManager() {
        ULog.i(TAG, "createRenderManager");
        addEffect();
        if (videoSource != null) {
            addRenderItem(videoSource);
        }
        if (edgeBlurEnabled) {
            setEdgeBlur(true, blurLevel, edgeBlurOffsetX, edgeBlurOffsetY);
        }
        bindRecorder();
    }

    private void initAudioPlayer() {
        if (audioPlayer != null) {
            return;
        }
        audioPlayer = new AudioPlayer();
        // Looping keeps the music audible for as long as a recording or preview lasts.
        audioPlayer.setLooping(true);
    }

    protected void initMusicMixer() {
        musicMixer = new AudioConvertManager();
        // The mixer's source format follows the recording's sample rate and channel count from
        // config, so it must be built after the options are set; 16 and 8192 are passed as given.
        musicMixer.setSourceFormat(config.getAudioSampleRate(),
                config.getAudioChannelCount(), 16,
                8192);
    }

    protected String createClipPath() {
        return config.createClipPath();
    }

    protected int getEncodeWidth() {
        return config.getVideoWidth();
    }

    protected int getEncodeHeight() {
        return config.getVideoHeight();
    }

    /**
     * Scans every render target; if more than one is a Recorder, the last one wins. This object
     * becomes its audio and record listener, so the recorder's callbacks arrive in the overrides
     * below.
     */
    protected void bindRecorder() {
        for (RenderTarget item : renderManager.getRenderTargets()) {
            if (item instanceof Recorder) {
                recorder = ((Recorder) item);
                recorder.setAudioFrameListener(this);
                recorder.setRecordListener(this);
                recorder.setOptions(config.getOptions());
            }
        }
    }

    protected void addEffect() {
        if (effectFilter != null) {
            renderManager.addRender(effectFilter);
        }
    }

    private void addRenderItem(OffscreenRender item) {
        if (renderManager != null) {
            renderManager.addRender(item);
        }
    }

    private void removeRenderItem(OffscreenRender item) {
        if (renderManager != null && item != null) {
            renderManager.removeRender(item);
        }
    }

    /**
     * Rebuilds image stickers from the overlay views, mapping preview coordinates to output size.
     * Views that are detached or zero-sized are skipped. With addRender the stickers also join the
     * render chain; otherwise they are only listed.
     */
    public void convertViewsToStickers(int width, int height, boolean addRender) {
        if (viewStickers == null || viewStickers.isEmpty()) {
            return;
        }

        for (StickerItem item : viewStickers) {
            // The sticker made for this item on a previous call is dropped first, so repeated
            // conversions replace stickers instead of stacking them.
            removeSticker(item.sticker);
            View view = item.view;
            if (view == null || view.getParent() == null
                    || view.getWidth() == 0 || view.getHeight() == 0) {
                ULog.e(TAG, "view is not added, discard");
                continue;
            }

            float previewX = textureView.getX();
            float previewY = textureView.getY();
            int previewWidth = textureView.getWidth();
            int previewHeight = textureView.getHeight();
            ULog.i(TAG, "preview: x = " + previewX + ", y = " + previewY + ", w = " + previewWidth + ", h = " + previewHeight);

            float rotation = view.getRotation();
            float x = view.getX();
            float y = view.getY();
            int w = view.getWidth();
            int h = view.getHeight();
            ULog.i(TAG, "stickerView: x = " + x + ", y = " + y + ", w = " + w + ", h = " + h);
            float scaleX = view.getScaleX();
            float scaleY = view.getScaleY();

            int posX = (int) ((x - previewX) * width / previewWidth);
            // (1 - scaleY) * h moves y down by the height lost to scaling; at scale 1 the term is
            // 0.
            int posY = (int) ((y - previewY + (1 - scaleY) * h) * height / previewHeight);
            Bitmap bitmap = BitmapDecoder.fromView(view, (int) (w * scaleX * width / previewWidth),
                    (int) (h * scaleY * height / previewHeight));
            USticker sticker = new USticker().init(USticker.StickerType.IMAGE, bitmap.getWidth(), bitmap.getHeight())
                    .setDuration(item.startTimeMs, item.durationMs)
                    .setPosition(posX, posY)
                    .setAngle(-(int) rotation)
                    .setImage(bitmap);
            item.sticker = sticker;
            if (addRender) {
                addSticker(sticker);
            } else {
                appendSticker(sticker);
            }
        }
    }

    private boolean hasClips() {
        return clips != null && !clips.isEmpty();
    }

    /**
     * Each new clip notifies listeners with the new total duration and count through
     * onClipChanged.
     */
    private void addClip(String path, long duration) {
        if (clips == null) {
            clips = new LinkedList<RecordItem>();
        }
        RecordItem item = new RecordItem();
        item.path = path;
        item.durationMs = duration;
        clips.add(item);
        notifyClipChanged();
    }

    private void removeLastClipInternal() {
        if (hasClips()) {
            ULog.i(TAG, "removeLastClipInternal");
            // Deletes the most recent clip only, then reports the reduced total and count.
            RecordItem item = clips.get(clips.size() - 1);
            if (null != item) {
                item.delete();
                clips.remove(item);
            }
            notifyClipChanged();
        }
    }

    private void removeAllClipsInternal() {
        if (hasClips()) {
            ULog.i(TAG, "removeAllClipsInternal");
            for (RecordItem item : clips) {
                item.delete();
            }
            clips.clear();
            notifyClipChanged();
        }
    }

    private void notifyClipChanged() {
        onClipChanged(getTotalDuration(), getClipCount());
    }

    /**
     * Returns a new list in recording order, empty when there are no clips, so callers can change
     * it freely.
     */
    public List<String> getClipPaths() {
        List<String> ret = new ArrayList<>();
        if (hasClips()) {
            for (int index = 0; index < clips.size(); ++index) {
                ret.add(index, clips.get(index).path);
            }
        }
        return ret;
    }

    /**
     * The container is fixed on first use as the texture view's parent. A view that has no parent
     * is attached and measured with unspecified specs. Adding the same view again replaces its
     * entry, which updates its timing and moves it to the end.
     */
    public void addView(View view, int startTimeMs, int durationMs) {
        if (view == null) {
            ULog.e(TAG, "addView error : view is null");
            return;
        }
        if (viewContainer == null) {
            viewContainer = (ViewGroup) textureView.getParent();
        }
        if (view.getParent() == null) {
            viewContainer.addView(view);
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }
        if (viewStickers == null) {
            viewStickers = new LinkedList<>();
        }
        if (!viewStickers.isEmpty()) {
            StickerItem oldItem = findViewSticker(view);
            if (oldItem != null) {
                viewStickers.remove(oldItem);
            }
        }

        StickerItem item = new StickerItem(view, startTimeMs, durationMs);
        viewStickers.add(item);
    }

    /**
     * Reverses addView and also drops any sticker made from the view by convertViewsToStickers,
     * both from the chain and from the sticker list.
     */
    private void removeView(View view) {
        if (viewContainer == null || view == null || viewStickers == null) {
            ULog.w(TAG, "something is null, can not remove this view.");
            return;
        }
        StickerItem item = findViewSticker(view);
        if (item == null) {
            ULog.w(TAG, "removeView failed: this view is not find");
            return;
        }
        viewContainer.removeView(view);
        viewStickers.remove(item);
        removeSticker(item.sticker);
        if (stickers != null) {
            stickers.remove(item.sticker);
            ULog.i(TAG, "mViewList: " + viewStickers.size() + ", mStickerList: " + stickers.size());
        }
    }

    /**
     * Matches by identity (==), not equals, so each View instance has at most one entry.
     */
    private StickerItem findViewSticker(View view) {
        StickerItem ret = null;
        if (viewStickers != null && !viewStickers.isEmpty()) {
            for (StickerItem item : viewStickers) {
                if (item.view == view) {
                    ret = item;
                    ULog.i(TAG, "getViewSticker: find view sticker: " + view.toString());
                    break;
                }
            }
        }
        return ret;
    }

    private void setEdgeBlurFilter(float offsetX, float offsetY) {
        if (textureView == null ||
            textureView.getPreviewWidth() == 0 || textureView.getPreviewHeight() == 0 ||
            videoWidth == 0 || videoHeight == 0) {
            return;
        }
        float textureWidth = textureView.getPreviewWidth();
        // The height follows the video's aspect ratio at the preview width, so the scale is set as
        // if the whole video fit that width in center-inside mode (1003).
        float textureHeight = textureWidth * videoHeight / videoWidth;
        ULog.d(TAG, "setEdgeBlurFilter: x = " + offsetX + ", y = " + offsetY +
                ", out w = " + textureWidth + ", h = " + textureHeight);
        renderManager.setScale(videoWidth, videoHeight, textureWidth, textureHeight, 1003);
        if (edgeBlurFilter != null) {
            removeRenderItem(edgeBlurFilter);
        }
        edgeBlurFilter = new CenterFocusFilter().setInputSize(videoWidth, videoHeight).setBlurOffset(offsetX, offsetY);
        addRenderItem(edgeBlurFilter);
    }

    /**
     * Updates the surface size before the scale so that the scale is worked out against the new
     * size; it does nothing until the render manager and its output render exist.
     */
    public void resolveScale(int width, int height, int scaleType) {
        if (renderManager == null || renderManager.getOutputRender() == null) {
            ULog.w(TAG, "resolveScale: RenderManager is null");
            return;
        }
        ULog.i(TAG, "resolveScale:");
        renderManager.setSurfaceSize(width, height);
        renderManager.setScale(videoWidth, videoHeight, width, height, scaleType);
    }

    public int getClipCount() {
        int ret = 0;
        if (hasClips()) {
            ret = clips.size();
        }
        return ret;
    }

    /**
     * Sums the durations of all clips in milliseconds; 0 when there are none.
     */
    public int getTotalDuration() {
        int ret = 0;
        if (hasClips()) {
            for (RecordItem item : clips) {
                ret += item.durationMs;
            }
        }
        return ret;
    }

    @Override
    public void onRecordStart() {
        ULog.i(TAG, "record start");
        if (recordListener != null) {
            recordListener.onRecordStart();
        }
    }

    @Override
    public void onRecordStop() {
        ULog.i(TAG, "record stop");
        if (recordListener != null) {
            recordListener.onRecordStop();
        }
    }

    /**
     * The clip is listed before the app listener is told, so getClipPaths and getClipCount already
     * include it inside onRecordFinish.
     */
    @Override
    public void onRecordFinish(String path, long duration) {
        addClip(path, duration);
        if (recordListener != null) {
            recordListener.onRecordFinish(path, duration);
        }
        ULog.i(TAG, "record finish: path = " + path + ", duration = " + duration + "ms");
    }

    @Override
    public void onClipChanged(long duration, int count) {
        if (recordListener != null) {
            recordListener.onClipChanged(duration, count);
        }
    }

    @Override
    public void onSurfaceCreated() {
        if (videoFrameListener != null) {
            videoFrameListener.onSurfaceCreated();
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        // Zero sizes happen during layout and would make the scale and blur ratios divide by zero,
        // so they are ignored.
        if (width == 0 || height == 0) return;
        if (renderManager != null) {
            resolveScale(width, height, getScaleType());
        }
        // Runs after resolveScale because setEdgeBlurFilter sets its own center-inside scale,
        // which must win while blur is on.
        if (edgeBlurEnabled) {
            setEdgeBlur(true, blurLevel, edgeBlurOffsetX, edgeBlurOffsetY);
        }
        if (videoFrameListener != null) {
            videoFrameListener.onSurfaceChanged(width, height);
        }
    }

    @Override
    public void onSurfaceDestroyed() {
        ULog.i(TAG, "onSurfaceDestroyed");
        if (videoFrameListener != null) {
            videoFrameListener.onSurfaceDestroyed();
        }
        // The processing manager is destroyed with the surface, so onDrawFrame must not run again
        // until a new surface exists.
        filter.destroy();
    }

    @Override
    public int onDrawFrame(int input, int width, int height) {
        // On the first frame after startPreview, the output is rescaled to the view's preview
        // size, which is known by then.
        if (previewStarted) {
            previewStarted = false;
            resolveScale(textureView.getPreviewWidth(), textureView.getPreviewHeight(), getScaleType());
        }
        if (videoFrameListener != null) {
            // The app's listener may return a different texture id, and that id is what the
            // processing manager receives.
            input = videoFrameListener.onDrawFrame(input, width, height);
        }
        if (!filter.isEnabled()) {
            filter.setSize(width, height);
        }
        return filter.process(input);
    }

    // scale type codes: 1002 crop center, 1003 inside center, 1001 otherwise
    protected int getScaleType() {
        return textureView.getScaleType() == UScaleMode.CENTER_CROP ? 1002 :
                textureView.getScaleType() == UScaleMode.CENTER_INSIDE ? 1003 :
                        1001;
    }

    @Override
    public void onAudioRecordFailed(int error) {
        if (audioFrameListener != null) {
            audioFrameListener.onAudioRecordFailed(error);
        }
    }

    @Override
    public void onAudioFrameAvailable(ByteBuffer byteBuffer, int size, long timestamp) {
        if (audioFrameListener != null) {
            audioFrameListener.onAudioFrameAvailable(byteBuffer, size, timestamp);
        }
        if (musicMixer != null) {
            musicMixer.mixInto(byteBuffer, byteBuffer, size);
        }
    }
}
