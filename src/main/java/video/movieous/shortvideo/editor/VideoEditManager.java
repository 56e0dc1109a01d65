/*
 * Runs a single-video edit session that covers preview playback, edited export and the joining of
 * several files. setVideoFile probes the source, and startPlayback builds the player and render
 * manager from that source. Pause, resume and stop act on the player, the base audio path and an
 * optional AudioMixer of added clips together. On each drawn frame, onDrawFrame keeps playback
 * inside the trim range and shows or hides text-view stickers. transcode assembles a separate
 * VideoBuilder that applies stickers, overlay, crop and video-source filters, and reports through
 * a save listener. mergeVideos runs one transcode per input and then joins the results.
 */
package video.movieous.shortvideo.editor;

import android.graphics.RectF;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.EngineFactory;
import video.movieous.engine.UAVOptions;
import video.movieous.media.model.UMixAudioFile;
import video.movieous.media.UConstants;
import video.movieous.media.UScaleMode;
import video.movieous.engine.extra.CropFilter;
import video.movieous.engine.extra.VideoProcessManager;
import video.movieous.engine.video.VideoBuilder;
import video.movieous.engine.video.VideoInput;
import video.movieous.engine.media.VideoCombiner;
import video.movieous.engine.media.audio.AudioConvertManager;
import video.movieous.engine.media.util.MediaUtil;
import video.movieous.engine.view.UTextView;
import video.movieous.engine.view.UTextureView;
import video.movieous.media.ULog;
import video.movieous.media.UErrorCode;
import video.movieous.media.base.auth.AuthManager;
import video.movieous.media.base.auth.LicenseGrade;
import video.movieous.media.base.thread.DelayedPoster;
import video.movieous.media.base.util.FileUtils;
import video.movieous.media.base.util.StoragePaths;
import video.movieous.media.listener.UMediaPlayListener;
import video.movieous.media.listener.UVideoFrameListener;
import video.movieous.media.listener.UVideoSaveListener;
import video.movieous.media.model.UMediaTime;
import video.movieous.media.player.video.IMediaPlayer;
import video.movieous.shortvideo.USticker;
import video.movieous.shortvideo.base.BaseRecordManager;
import video.movieous.shortvideo.editor.audio.AudioMixer;
import video.movieous.shortvideo.record.preview.StickerItem;
import video.movieous.shortvideo.util.OutputDirs;

/**
 * Implements the save, prepared, completion and size listeners itself, so the export and player
 * callbacks land here before they reach the caller's listeners.
 */
public class VideoEditManager extends BaseRecordManager implements UVideoSaveListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnPreparedListener, IMediaPlayer.VideoSizeChangedListener {

    /**
     * Monitor for seekTo and getCurrentTime; separate from the instance monitor used by the
     * synchronized methods.
     */
    private Object lock = new Object();
    /**
     * Degrees from the probed metadata; it decides whether width and height are swapped.
     */
    protected int rotation;
    /**
     * Set by start and resume, cleared by pause and stop; onCompletion restarts playback only
     * while this is true.
     */
    private volatile boolean playing; // 记录播放状态
    /**
     * Set by onPrepared or the first drawn frame; seekTo ignores calls until then.
     */
    private boolean prepared; // 记录prepare状态

    private UMediaPlayListener playListener;
    private UVideoSaveListener saveListener;

    /**
     * Created in initRenderManager and nulled by stopPlayback, so it exists only between
     * startPlayback and stopPlayback.
     */
    private VideoInput player;
    /**
     * Started, paused and stopped together with player whenever it is non-null.
     */
    private VideoInput secondPlayer;

    private VideoBuilder transcodeBuilder; // 用于合成视频保存的VideoBuilder
    /**
     * Builder that produced both player and renderManager; dropped in stopPlayback.
     */
    private VideoBuilder playerBuilder;

    private String videoPath;
    private Handler positionHandler;
    /**
     * Created by transcode when the filter has an overlay, and destroyed when the export surface
     * goes away.
     */
    private VideoProcessManager overlayFilter;
    /**
     * Crop rectangle in normalized 0..1 coordinates; the preview renders this instance and
     * transcode copies its rect.
     */
    private CropFilter cropRegion;
    private UMediaTime trimTime; // 裁剪时间段
    private boolean looping = true; // 是否需要循环播放

    /**
     * Read only when initRenderManager builds the record output, so it must be set before
     * startPlayback.
     */
    private boolean recordVideo;
    private boolean recordAudio;

    /**
     * Export position in ms, taken from the output timestamps; the cloned stickers read it through
     * their time controller.
     */
    private long currentTimeMs;
    /**
     * Probed audio format; a value of zero or less makes initMusicMixer fall back to the
     * extractor.
     */
    private int sampleRate;
    private int channelCount;
    /**
     * Kept so that exportVideo can hand the latest volume to the mixer.
     */
    private float originVolume = 1f;
    /**
     * Created lazily by the first accepted addAudioClip call.
     */
    private AudioMixer audioMixer;

    /**
     * Must run before startPlayback or exportVideo, because it sets videoPath. A missing file
     * returns after base initialization and leaves videoPath unchanged.
     */
    public void setVideoFile(UTextureView textureView, String inFile) {
        TAG = "VideoEditManager";
        super.initialize(textureView);
        musicMixEnabled = true;
        if (!FileUtils.exists(inFile)) {
            ULog.e(TAG, "error: video file is not exist!");
            return;
        }
        videoPath = inFile;
        MediaUtil.Metadata metadata = MediaUtil.probeMetadata(inFile);
        rotation = metadata.rotation;
        // Truncates the metadata duration to an int number of ms.
        videoDurationMs = (int) metadata.duration;
        sampleRate = metadata.sampleRate;
        channelCount = metadata.channelCount;

        // Rotation 90 or 270 gives an odd quotient and swaps the sizes, so 1920x1080 at 90 degrees
        // becomes 1080 wide by 1920 high; rotation 180 gives 2 and keeps the sizes.
        boolean swapSize = (rotation / 90) % 2 != 0;
        videoWidth = swapSize ? metadata.height : metadata.width;
        videoHeight = swapSize ? metadata.width : metadata.height;
        ULog.i(TAG, "init: inFile = " + inFile + ", w = " + videoWidth + ", h = " + videoHeight + ", duration = " + videoDurationMs);
    }

    public void setRecordEnabled(boolean recordVideo, boolean recordAudio) {
        checkLicense(LicenseGrade.basic);
        this.recordVideo = recordVideo;
        this.recordAudio = recordAudio;
    }

    public void setSaveListener(UVideoSaveListener listener) {
        saveListener = listener;
    }

    /**
     * A positive interval starts polling on the position thread; zero or less only stores the
     * listener.
     */
    public void setPlayListener(UMediaPlayListener listener, int reportInterval) {
        playListener = listener;
        reportPosition(reportInterval);
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * Null clips and missing files are logged and skipped. The first clip creates the mixer and,
     * when no play listener is set, starts 100 ms polling so the mixer still receives positions.
     */
    public void addAudioClip(UMixAudioFile audioClip) {
        checkLicense(LicenseGrade.pro);
        if (audioClip == null) {
            ULog.w(TAG, "UMixAudioFile is null, ignore");
            return;
        }
        if (!FileUtils.exists(audioClip.path)){
            ULog.w(TAG, "audio file is not exist, ignore");
            return;
        }
        if (audioMixer == null) {
            audioMixer = new AudioMixer();
            if (playListener == null) {
                reportPosition(100);
            }
        }
        audioMixer.addClip(audioClip);
    }

    /**
     * Without a mixer this does nothing.
     */
    public void removeAudioClip(UMixAudioFile audioClip) {
        if (audioMixer != null) {
            audioMixer.removeClip(audioClip);
        }
    }

    public void clearAudioClips() {
        if (audioMixer != null) {
            audioMixer.clearClips();
        }
    }

    /**
     * When no render manager exists, either at first start or after stopPlayback,
     * initRenderManager creates the player and the renderer. Calls while the player is already
     * running leave it alone.
     */
    public void startPlayback() {
        ULog.i(TAG, "start + ");
        if (!FileUtils.exists(videoPath)) {
            ULog.e(TAG, "error: video file is not exist!");
            return;
        }
        if (renderManager == null) {
            initRenderManager();
            renderManager.setBackgroundColor(backgroundColor);
        }
        if (!player.isPlaying()) {
            player.start();
        }
        startAudioPlay();
        if (secondPlayer != null && !secondPlayer.isPlaying()) {
            secondPlayer.start();
        }
        playing = true;
        ULog.i(TAG, "start - ");
    }

    /**
     * Tears down the renderer, player and audio completely, so the next startPlayback rebuilds
     * everything. Position polling stops here and resumes only through a new reportPosition call.
     */
    public synchronized void stopPlayback() {
        ULog.i(TAG, "stop +");
        if (positionHandler != null) {
            positionHandler.removeCallbacksAndMessages(null);
        }
        if (renderManager != null) {
            renderManager.stop();
            renderManager.release();
            renderManager = null;
        }
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        playerBuilder = null;
        stopAudioPlay();
        if (secondPlayer != null) {
            secondPlayer.stop();
            secondPlayer.release();
            secondPlayer = null;
        }
        playing = false;
        ULog.i(TAG, "stop -");
    }

    /**
     * Unlike startPlayback, this creates nothing and returns when no player exists.
     */
    public synchronized void resumePlayback() {
        if (player == null) {
            return;
        }
        ULog.i(TAG, "resume");
        player.start();
        startAudioPlay();
        if (secondPlayer != null) {
            secondPlayer.start();
        }
        playing = true;
    }

    /**
     * Stops audio through the stopAudioPlay override, which also halts the clip mixer.
     */
    public synchronized void pausePlayback() {
        if (player == null) {
            return;
        }
        ULog.i(TAG, "pause +");
        player.pause();
        stopAudioPlay();
        if (secondPlayer != null) {
            secondPlayer.pause();
        }
        playing = false;
        ULog.i(TAG, " pause -");
    }

    /**
     * Extends the base audio stop so that the clip mixer stops as well.
     */
    @Override
    protected void stopAudioPlay() {
        super.stopAudioPlay();
        if (audioMixer != null) {
            audioMixer.stop();
        }
    }

    /**
     * Base release runs first. Quitting the position looper ends polling, and a later
     * reportPosition starts a new thread.
     */
    @Override
    public void release() {
        super.release();
        if (player != null) {
            stopPlayback();
            prepared = false;
        }
        if (audioMixer != null) {
            audioMixer.release();
        }
        if (positionHandler != null) {
            positionHandler.getLooper().quit();
            positionHandler = null;
        }
    }

    /**
     * Time is in ms, the same unit as the trim range.
     */
    public void seekTo(int time) {
        synchronized (lock) {
            if (!prepared || player == null) {
                ULog.w(TAG, "seekTo: is not playing!");
                return;
            }
            ULog.d(TAG, "seekTo: " + time);
            player.seekTo(time);
        }
    }

    /**
     * Returns 0 when there is no player.
     */
    @Override
    public int getCurrentTime() {
        int currentPosition = 0;
        synchronized (lock) {
            if (player != null) {
                currentPosition = player.getCurrentPosition();
            }
        }
        return currentPosition;
    }

    /**
     * Cancels only the builder held at this moment. Each transcode call replaces it, so after
     * mergeVideos only the last task started can be cancelled.
     */
    public synchronized void cancelTranscode() {
        if (transcodeBuilder == null) {
            ULog.w(TAG, "cancelTranscode: fail, because no transcode task");
            return;
        }
        transcodeBuilder.cancelOutput();
    }

    /**
     * Each early failure reports a code to videoSaveListener, when one is given, and returns
     * before any builder is made. An empty input path falls back to videoPath.
     */
    public synchronized void transcode(String file, String outFile, UMediaTime trimTime, final UVideoFrameListener videoFrameListener, UVideoSaveListener videoSaveListener) {
        ULog.i(TAG, "transcode +");
        if (!AuthManager.getInstance().isAuthorized()) {
            ULog.e("unauthorized !");
            if (videoSaveListener != null) {
                videoSaveListener.onVideoSaveFail(20008);
            }
            return;
        }
        if (TextUtils.isEmpty(outFile)) {
            ULog.e(TAG, "Error: outFile is emplty");
            if (videoSaveListener != null) {
                videoSaveListener.onVideoSaveFail(20101);
            }
            return;
        }
        if (TextUtils.isEmpty(file)) {
            file = videoPath;
        }
        if (!FileUtils.exists(file)) {
            ULog.e(TAG, "transcode error: no video file. file = " + file);
            if (videoSaveListener != null) {
                videoSaveListener.onVideoSaveFail(UErrorCode.ERROR_NO_FILE_EXCEPTION);
            }
            return;
        }
        OutputDirs.makeParentDirs(outFile);
        // Overlay settings come from filter, which setOverlayVideo fills.
        if (filter.hasOverlay()) {
            overlayFilter = new VideoProcessManager();
            overlayFilter.setOverlay(filter.getOverlayPath(), filter.getMaskPath(), videoWidth, videoHeight);
        }
        // Converts the view items at the configured output size; exportVideo's save callbacks
        // remove the view stickers afterward.
        convertViewsToStickers(config.getVideoWidth(), config.getVideoHeight(), false);
        // Replaces the manager's stored trim range, which onDrawFrame, onCompletion and
        // exportVideo also read.
        this.trimTime = trimTime;
        // Resets the time source of the cloned stickers to the start of this export.
        currentTimeMs = 0;
        // The output listener turns µs into ms for the stickers, this object receives the audio
        // frames, and the frame listener wraps the caller's listener.
        transcodeBuilder = EngineFactory.fromUri(Uri.parse(file))
                .setMediaTime(trimTime)
                .setBackgroundColor(backgroundColor)
                .setTranscodeOptions(edgeBlurEnabled, blurLevel)
                .setOptions(config.getOptions())
                .setSaveListener(videoSaveListener)
                .setOutputListener(presentationTimeUs -> currentTimeMs = presentationTimeUs / 1000)
                .setAudioFrameListener(this)
                .setFrameListener(new UVideoFrameListener() {
                    @Override
                    public void onSurfaceCreated() {
                        if (videoFrameListener != null) {
                            videoFrameListener.onSurfaceCreated();
                        }
                    }

                    @Override
                    public void onSurfaceChanged(int width, int height) {
                        if (videoFrameListener != null) {
                            videoFrameListener.onSurfaceChanged(width, height);
                        }
                    }

                    @Override
                    public void onSurfaceDestroyed() {
                        if (overlayFilter != null) {
                            overlayFilter.destroy();
                        }
                        if (videoFrameListener != null) {
                            videoFrameListener.onSurfaceDestroyed();
                        }
                    }

                    // The caller's listener draws first, and the overlay is then applied to
                    // whatever texture it returned.
                    @Override
                    public int onDrawFrame(int texId, int texWidth, int texHeight) {
                        int newTexId = texId;
                        if (videoFrameListener != null) {
                            newTexId = videoFrameListener.onDrawFrame(texId, texWidth, texHeight);
                        }
                        if (overlayFilter != null) {
                            // While the overlay is not yet enabled, each frame sets its size from
                            // the current texture.
                            if (!overlayFilter.isEnabled()) {
                                overlayFilter.setSize(texWidth, texHeight);
                            }
                            newTexId = overlayFilter.process(newTexId);
                        }
                        return newTexId;
                    }
                });
        if (stickers != null && !stickers.isEmpty()) {
            for (USticker sticker : stickers) {
                ULog.i(TAG, "add sticker");
                // Each sticker is cloned so the export gets its own render, timed by
                // currentTimeMs and duration (both ms). The preview stickers keep their own timing.
                USticker copySticker = sticker.cloneSticker(sticker.getStickerType());
                copySticker.setTimeController(() -> currentTimeMs, videoDurationMs);
                transcodeBuilder.addFilter(copySticker.getStickerRender());
            }
        }
        if (cropRegion != null) {
            // A fresh CropFilter copies the preview rect, so the export does not share the
            // preview's render instance.
            CropFilter cropFilter = new CropFilter();
            cropFilter.setCropRect(cropRegion.getCropRect());
            transcodeBuilder.setExtra(cropFilter);
        }
        if (videoSource != null) {
            transcodeBuilder.addFilter(videoSource.getFilter());
        }
        transcodeBuilder.output(outFile, frameBuffer);
        ULog.i(TAG, "start transcode");
    }

    /**
     * Exports videoPath using the stored trim range.
     */
    public void exportVideo(final String outFile, final UVideoFrameListener videoFrameListener) {
        // Mixer volume and source format must be set before transcoding starts feeding audio
        // frames.
        if (audioMixer != null) {
            audioMixer.setOriginVolume(originVolume);
            audioMixer.setSourceFormat(sampleRate, channelCount);
        }
        // This manager is the save listener, so removeViewStickers runs before the result reaches
        // saveListener.
        transcode(videoPath, outFile, trimTime, videoFrameListener, this);
    }

    /**
     * 设置裁剪视频的起点和终点
     * @param mediaTime 裁剪时间段, 单位毫秒
     */
    public void setTrimTime(UMediaTime mediaTime) {
        trimTime = mediaTime;
        ULog.i(TAG, trimTime == null ? "setTrimTime: trimTime is null!" : "setTrimTime: " + trimTime.startTimeMs + " - " + trimTime.endTimeMs);
        if (trimTime != null && trimTime.startTimeMs >= 0 && trimTime.startTimeMs < videoDurationMs) {
            seekTo(trimTime.startTimeMs);
        }
    }

    /**
     * Only stores the overlay in filter; transcode turns it into an overlay filter when the export
     * runs.
     */
    public void setOverlayVideo(String overlayFile, String maskFile) {
        checkLicense(LicenseGrade.proplus);
        ULog.i(TAG, "setOverlayVideoFile mv file: " + overlayFile + ", mask file: " + maskFile);
        filter.setOverlay(overlayFile, maskFile, videoWidth, videoHeight);
        ULog.i(TAG, "setOverlayVideoFile -");
    }

    /**
     * Restores the full-video aspect on screen and clears the crop for later exports.
     */
    public void undoCropRegion() {
        if (cropRegion != null) {
            ULog.i(TAG, "undoCropRegion");
            if (renderManager != null) {
                renderManager.removeRender(cropRegion);
            }
            updateViewAspect(videoWidth * 1.0f / videoHeight);
            cropRegion = null;
        }
    }

    /**
     * 设置视频裁剪区域
     * @param x 裁剪左上方的坐标
     * @param y 裁剪左上方的坐标
     * @param w 裁剪区域宽
     * @param h 裁剪区域高
     */
    public void setCropRegion(int x, int y, int w, int h) {
        checkLicense(LicenseGrade.pro);
        ULog.i(TAG, "setCropRegion\uff1a x = " + x + ", y = " + y + ", w = " + w + ", h = " + h + ", " + videoWidth + "*" + videoHeight);
        // Reuses the same instance, so it is taken out of the renderer before being added again.
        if (cropRegion == null) {
            cropRegion = new CropFilter();
        } else if (renderManager != null) {
            renderManager.removeRender(cropRegion);
        }
        float newLeft = x * 1.0f / videoWidth;
        float newTop = y * 1.0f / videoHeight;
        float newRight = newLeft + w * 1.0f / videoWidth;
        float newBottom = newTop + h * 1.0f / videoHeight;
        float newAspect = w * 1.0f / h;
        // A rect outside 0..1, or a w or h of zero or less, leaves an empty or out-of-range rect
        // and returns before the new rect is stored.
        if (newLeft < 0 || newTop < 0 || newRight > 1 || newBottom > 1 || newLeft >= newRight || newTop >= newBottom) {
            ULog.e(TAG, "setCropRegion error: crop region beyond video range");
            return;
        }
        cropRegion.setCropRect(new RectF(newLeft, newTop, newRight, newBottom));
        // Appended at the end of the filter chain so the crop runs after every filter already
        // added. Before playback starts, initRenderManager appends it.
        if (renderManager != null) {
            renderManager.addRender(cropRegion);
        }
        updateViewAspect(newAspect);
        // Sets the export size to the crop size in pixels through the video-width and video-height
        // option keys.
        UAVOptions options = config.getOptions();
        if (options == null) {
            options = new UAVOptions();
        }
        options.setInteger("video-width", w);
        options.setInteger("video-height", h);
        config.setOptions(options);
    }

    /**
     * Visibility is applied at once from the current position; after that, onDrawFrame updates it
     * on every frame.
     */
    public void addTextView(UTextView view, int startTimeMs, int durationMs) {
        ULog.i(TAG, "addTextView, start = " + startTimeMs + ", duration = " + durationMs);
        addView(view, startTimeMs, durationMs);
        updateStickerVisibility();
    }

    /**
     * Requires a player, which exists only between startPlayback and stopPlayback.
     */
    @Override
    public void setAudioMix(float originVolume, float musicVolume) {
        super.setAudioMix(originVolume, musicVolume);
        player.setVolume(originVolume, originVolume);
    }

    /**
     * Like setAudioMix, this needs an existing player.
     */
    public void setPlaySpeed(float speed) {
        checkLicense(LicenseGrade.pro);
        player.setSpeed(speed);
    }

    /**
     * Needs an existing player.
     */
    public void setAlpha(float alpha) {
        player.setAlpha(alpha);
    }

    @Override
    protected void initMusicMixer() {
        UAVOptions options = config.getOptions();
        // Source format comes from explicit options first, then probed metadata, then the
        // extractor with defaults of 44100 Hz and 2 channels. The base mixer setup is used when
        // no audio track is found.
        if (options != null && options.containsKey("audio-sample-rate") &&
                options.containsKey("audio-channel-config")) {
            super.initMusicMixer();
        } else if (channelCount > 0 && sampleRate > 0) {
            musicMixer = new AudioConvertManager();
            // Same sample size and buffer arguments as the extractor branch below.
            musicMixer.setSourceFormat(sampleRate, channelCount, 16, 8192);
        } else if (!FileUtils.exists(videoPath)) {
            ULog.e(TAG, "error: video file is not exist!");
        } else {
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(videoPath);
            } catch (IOException e) {
                e.printStackTrace();
                extractor.release();
                // When the source cannot be opened, no music mixer is created.
                return;
            }
            MediaUtil.TrackInfo trackInfo = MediaUtil.findTracks(extractor);
            extractor.release();
            if (trackInfo == null || trackInfo.audioFormat == null) {
                super.initMusicMixer();
                return;
            }
            int sampleRate = getAudioParam(trackInfo, MediaFormat.KEY_SAMPLE_RATE, UConstants.AUDIO_SAMPLE_RATE);
            int channelCount = getAudioParam(trackInfo, MediaFormat.KEY_CHANNEL_COUNT, 2);
            musicMixer = new AudioConvertManager();
            musicMixer.setSourceFormat(sampleRate, channelCount, 16, 8192);
        }
    }

    /**
     * Applies to the running player and the clip mixer at once, when they exist.
     */
    @Override
    public void setOriginVolume(float volume) {
        // The value is kept in originVolume so exportVideo applies it to the mixer.
        originVolume = volume;
        super.setOriginVolume(volume);
        if (player != null) {
            player.setVolume(volume, volume);
        }
        if (audioMixer != null) {
            audioMixer.setOriginVolume(volume);
        }
    }

    // 保存结果

    @Override
    public void onVideoSaveSuccess(String file) {
        ULog.i(TAG, "save success, file: " + file);
        removeViewStickers();
        if (saveListener != null) {
            saveListener.onVideoSaveSuccess(file);
        }
    }

    @Override
    public void onVideoSaveProgress(float progress) {
        if (saveListener != null) {
            saveListener.onVideoSaveProgress(progress);
        }
    }

    @Override
    public void onVideoSaveFail(int errorCode) {
        removeViewStickers();
        if (saveListener != null) {
            saveListener.onVideoSaveFail(errorCode);
        }
    }

    @Override
    public void onVideoSaveCancel() {
        removeViewStickers();
        if (saveListener != null) {
            saveListener.onVideoSaveCancel();
        }
    }


    // 播放监听
    @Override
    public void onPrepared(IMediaPlayer mp) {
        ULog.i(TAG, "onPrepared");
        prepared = true;
        if (playListener != null) {
            playListener.onPrepared();
        }
    }

    @Override
    public synchronized void onCompletion(IMediaPlayer mp) {
        ULog.i(TAG, "onCompletion");
        if (audioMixer != null) {
            audioMixer.onCompletion();
        }
        if (playListener != null) {
            playListener.onCompletion();
        }
        if (looping && playing) {
            if (trimTime != null) {
                seekTo(trimTime.startTimeMs);
            }
            resumePlayback();
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        if (playListener != null) {
            playListener.onVideoSizeChanged(width, height);
        }
    }

    @Override
    public void onAudioFrameAvailable(ByteBuffer bb, int size, long presentationTimeUs) {
        super.onAudioFrameAvailable(bb, size, presentationTimeUs);
        if (audioMixer != null) {
            audioMixer.writeAudioFrame(bb, size, presentationTimeUs);
        }
    }

    @Override
    public int onDrawFrame(int texId, int texWidth, int texHeight) {
        if (!prepared) {
            prepared = true;
        }
        if (trimTime != null && player.getCurrentPosition() >= trimTime.endTimeMs) {
            seekTo(trimTime.startTimeMs);
        }
        updateStickerVisibility();
        return super.onDrawFrame(texId, texWidth, texHeight);
    }

    @Override
    public synchronized boolean isPlaying() {
        // True only while a player exists and plays.
        return player != null && player.isPlaying();
    }

    /**
     * Uses the combiner's start and end cut on a single input. A null saveListener passes no
     * combine listener.
     */
    public void fastTrim(String inFile, final String outFile, int startTimeMs, int endTimeMs, final UVideoSaveListener saveListener) {
        List<String> inputFiles = new ArrayList<>();
        inputFiles.add(inFile);
        VideoCombiner.CombineListener combineListener = new VideoCombiner.CombineListener() {
            @Override
            public void onCombineProcessing(int current, int sum) {
                // Progress is current / sum. For example, 3 of 6 gives 0.5.
                saveListener.onVideoSaveProgress(current * 1F / sum);
            }

            @Override
            public void onCombineFinished(boolean success, String file) {
                ULog.i(TAG, "fast trim: success = " + success + ", file = " + outFile);
                if (success) {
                    saveListener.onVideoSaveSuccess(file);
                } else {
                    // Failure is reported as code 20101.
                    saveListener.onVideoSaveFail(20101);
                }
            }
        };
        new VideoCombiner(inputFiles, outFile, saveListener != null ? combineListener : null).setStartTimeMs(startTimeMs).setEndTimeMs(endTimeMs).start();
    }
    /**
     * Durations are probed first. Progress is forwarded only from the longest task, and with equal
     * lengths the later task wins because the check uses >=. Each output is a numbered file in the
     * cache directory.
     */
    public void mergeVideos(List<String> inputFiles, final String outFile, final boolean transcodeWhenMerge, final UVideoSaveListener saveListener) {
        checkLicense(LicenseGrade.pro);

        final List<TranscodeTask> transcodeTasks = new ArrayList<>();
        TranscodeTask longestTranscodeTask = null;
        long longestDuration = 0;

        for (int i = 0; i < inputFiles.size(); i++) {
            TranscodeTask transcodeTask = new TranscodeTask();
            transcodeTask.sourcePath = inputFiles.get(i);
            transcodeTask.outputPath = "/sdcard/movieous/shortvideo/cache/" + i + ".mp4";
            MediaUtil.Metadata metadata = MediaUtil.probeMetadata(transcodeTask.sourcePath);
            transcodeTask.duration = metadata.duration;
            if (transcodeTask.duration >= longestDuration) {
                longestDuration = transcodeTask.duration;
                longestTranscodeTask = transcodeTask;
            }
            transcodeTasks.add(transcodeTask);
        }

        // Without transcoding, no task is marked done, so the sources are joined directly.
        if (!transcodeWhenMerge) {
            combineVideos(transcodeTasks, outFile, saveListener);
            return;
        }

        final TranscodeTask finalLongestTranscodeTask = longestTranscodeTask;
        for (final TranscodeTask task : transcodeTasks) {

            UVideoSaveListener detailListener = new UVideoSaveListener() {
                @Override
                public void onVideoSaveProgress(float percentage) {
                    ULog.d(TAG, "transcode: onVideoSaveProgress: " + percentage);
                    if (saveListener != null) {
                        if (finalLongestTranscodeTask.equals(task)) {
                            saveListener.onVideoSaveProgress(percentage);
                        }
                    }
                }

                @Override
                public void onVideoSaveSuccess(String filePath) {
                    ULog.i(TAG, "transcode success, file = " + filePath);
                    // Finds the task by comparing the reported path with outputPath; an unmatched
                    // path is ignored.
                    TranscodeTask transcodeTask = findTask(filePath, transcodeTasks);
                    if (transcodeTask == null) {
                        return;
                    }
                    // Combining starts only after every task is marked done. A failure is
                    // forwarded, and its task stays not done. Marking and checking hold one lock,
                    // so only the last task to finish combines.
                    synchronized (transcodeTasks) {
                        transcodeTask.done = true;
                        if (allTranscodeDone(transcodeTasks)) {
                            combineVideos(transcodeTasks, outFile, saveListener);
                        }
                    }
                }

                @Override
                public void onVideoSaveFail(int errorCode) {
                    ULog.e(TAG, "transcode onVideoSaveFail");
                    if (saveListener != null) {
                        saveListener.onVideoSaveFail(errorCode);
                    }
                }
            };
            // Each call goes through transcode, which resets the manager's trimTime to null and
            // replaces the held builder and export clock.
            transcode(task.sourcePath, task.outputPath, null, null, detailListener);
        }
    }

    /**
     * Differences under 0.1 are ignored. Otherwise the view is fitted inside its parent: in a
     * 1080x1920 parent, aspect 1.125 gives 1080x960, and aspect 0.5 gives 960x1920.
     */
    private void updateViewAspect(float newAspect) {
        if (Math.abs(newAspect - textureView.getAspectRatio()) < 0.1) {
            return;
        }
        ViewGroup parentView = (ViewGroup) textureView.getParent();
        int newHeight, newWidth;
        if (newAspect < parentView.getWidth() * 1F / parentView.getHeight()) {
            newHeight = parentView.getHeight();
            newWidth = (int) (newHeight * newAspect);
        } else {
            newWidth = parentView.getWidth();
            newHeight = (int) (newWidth * 1F / newAspect);
        }
        ViewGroup.LayoutParams layoutParams = textureView.getLayoutParams();
        layoutParams.height = newHeight;
        layoutParams.width = newWidth;
        textureView.setLayoutParams(layoutParams);
        textureView.setAspectRatio(newAspect, newWidth, newHeight);
    }

    /**
     * Per-input state for mergeVideos; done is set only by a successful transcode.
     */
    private class TranscodeTask {
        public String sourcePath;
        public String outputPath;
        public boolean done;
        public long duration;
    }

    /**
     * Any exception from reading the key, such as a missing key, yields the default.
     */
    private int getAudioParam(MediaUtil.TrackInfo trackInfo, String key, int defaultValue) {
        try {
            return trackInfo.audioFormat.getInteger(key);
        } catch (Exception e) {
            ULog.w(TAG, "can not get value, use default: " + key + " = " + defaultValue);
            return defaultValue;
        }
    }

    /**
     * Looping is off here because onCompletion handles restarts.
     */
    private void createPlayer() {
        ULog.i(TAG, "createVideoBuilder");
        playerBuilder = EngineFactory
                .fromUri(Uri.parse(videoPath))
                .setOnPreparedListener(this)
                .setOnCompletionListener(this)
                .setBackgroundColor(backgroundColor)
                .setLooping(false);
        player = (VideoInput) playerBuilder.createInput(textureView);
    }

    @Override
    protected void initRenderManager() {
        createPlayer();
        renderManager = playerBuilder
                .setRecordOutput(StoragePaths.createRecordPath(), recordVideo, recordAudio)
                .attach(textureView)
                .setRenderListener(this);
        renderManager.getOutputRender().setOutputBuffer(frameBuffer);
        int scaleW = textureView.getPreviewWidth();
        int scaleH = textureView.getPreviewHeight();
        if (textureView.getScaleType() == UScaleMode.CENTER_INSIDE && scaleW != 0 && scaleH != 0) {
            // Scaling is resolved only for CENTER_INSIDE and only once the preview size is known
            // and non-zero.
            resolveScale(scaleW, scaleH, 1003);
        }
        super.initRenderManager();
        if (cropRegion != null) {
            renderManager.addRender(cropRegion);
        }
    }

    /**
     * Starts a handler thread named "position"; reportPosition calls this only while
     * positionHandler is null.
     */
    private synchronized void startPositionThread() {
        HandlerThread handlerThread = new HandlerThread("position");
        handlerThread.start();
        positionHandler = new Handler(handlerThread.getLooper());
    }

    // 按间隔定时回调当前播放位置
    private void reportPosition(final int reportInterval) {
        // A non-positive interval ends polling and starts no thread.
        if (reportInterval <= 0) {
            return;
        }
        if (positionHandler == null) {
            startPositionThread();
        }
        // A position is reported only while isPlaying() holds, meaning a player exists and
        // plays.
        if (isPlaying()) {
            int currentPosition = player.getCurrentPosition();
            if (audioMixer != null) {
                audioMixer.onPositionChanged(currentPosition);
            }
            if (playListener != null) {
                playListener.onPositionChanged(currentPosition);
            }
        }
        // Reschedules itself. Each call starts its own repeating chain, and stopPlayback removes all
        // of them.
        positionHandler.postDelayed(() -> reportPosition(reportInterval), reportInterval);
    }

    /**
     * Returns null when no task has that output path.
     */
    private TranscodeTask findTask(String filePath, List<TranscodeTask> tasks) {
        for (TranscodeTask task : tasks) {
            if (filePath.equals(task.outputPath)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Also true for an empty list. The caller holds the list's lock around this call.
     */
    private synchronized boolean allTranscodeDone(List<TranscodeTask> tasks) {
        for (TranscodeTask task : tasks) {
            if (!task.done) {
                return false;
            }
        }
        ULog.i(TAG, "transcode ok, start combine video");
        return true;
    }

    /**
     * saveVideo joins the files. Merge progress is only logged, not forwarded, and temporary
     * outputs are deleted only after success.
     */
    private void combineVideos(final List<TranscodeTask> transcodeTasks, String outFile, final UVideoSaveListener saveListener) {
        ULog.i(TAG, "start merge video...");
        List<String> inVideos = new ArrayList<>();
        for (TranscodeTask task : transcodeTasks) {
            // Only a transcoded task has written its output; otherwise its source is combined.
            inVideos.add(task.done ? task.outputPath : task.sourcePath);
        }
        saveVideo(inVideos, outFile, new UVideoSaveListener() {
            @Override
            public void onVideoSaveProgress(float progress) {
                ULog.d(TAG, "merge video: progress = " + progress);
            }

            @Override
            public void onVideoSaveSuccess(String filePath) {
                ULog.i(TAG, "doMergeVideo success, file = " + filePath);
                deleteTempFiles(transcodeTasks);
                if (saveListener != null) {
                    saveListener.onVideoSaveSuccess(filePath);
                }
            }

            @Override
            public void onVideoSaveFail(int errorCode) {
                ULog.e(TAG, "merge video failed! error code = " + errorCode);
                if (saveListener != null) {
                    saveListener.onVideoSaveFail(errorCode);
                }
            }
        });
    }

    /**
     * Only outputs that were actually written, from done tasks, are deleted.
     */
    private void deleteTempFiles(List<TranscodeTask> tasks) {
        for (TranscodeTask task : tasks) {
            if (task.done && !TextUtils.isEmpty(task.outputPath)) {
                new File(task.outputPath).delete();
            }
        }
    }

    /**
     * Removes the sticker of every view item.
     */
    private void removeViewStickers() {
        if (viewStickers == null || viewStickers.isEmpty()) {
            return;
        }
        for (StickerItem item : viewStickers) {
            removeSticker(item.sticker);
        }
    }

    /**
     * Visibility changes are posted with zero delay instead of being set on the calling thread.
     */
    private void updateStickerVisibility() {
        if (viewStickers == null || viewStickers.isEmpty()) {
            return;
        }
        int positionMs = getCurrentTime();
        for (StickerItem item : viewStickers) {
            // Visible in [startTimeMs, startTimeMs + durationMs) ms. For example, 1000 and
            // 3000 show it from 1000 up to 3999.
            final boolean visible = positionMs >= item.startTimeMs && positionMs < item.startTimeMs + item.durationMs;
            DelayedPoster.postDelayed("",
                    () -> item.view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE), 0L);
        }
    }

}
