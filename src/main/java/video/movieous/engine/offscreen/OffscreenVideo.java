/*
 * Re-encodes a video file offscreen. Frames are decoded onto a surface texture, drawn through a
 * render engine with optional filters, encoded as AVC and muxed into an MP4, with AAC audio when
 * the source has an audio track. The constructor probes duration, size and rotation; fluent
 * setters gather listeners, options, a time range and aspect settings, and addFilter creates the
 * renderer lazily. saveAt starts doSave on a background task, which builds formats from source
 * values overridden by options. It then steps the transcoders until they finish or cancelSave sets
 * the volatile flag, releases everything, and reports success or cancellation.
 */
package video.movieous.engine.offscreen;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;

import video.movieous.engine.UAVOptions;
import video.movieous.media.listener.UAudioFrameListener;
import video.movieous.engine.core.BaseRender;
import video.movieous.engine.core.OffscreenRender;
import video.movieous.engine.core.RenderEngine;
import video.movieous.engine.extra.blur.CenterFocusFilter;
import video.movieous.engine.media.transcode.AudioTrackTranscoder;
import video.movieous.engine.media.transcode.FrameSource;
import video.movieous.engine.media.transcode.MediaSink;
import video.movieous.engine.media.transcode.SurfaceInput;
import video.movieous.engine.media.transcode.Transcoder;
import video.movieous.engine.media.transcode.VideoTrackTranscoder;
import video.movieous.engine.media.util.MediaUtil;
import video.movieous.media.UConstants;
import video.movieous.media.UErrorCode;
import video.movieous.media.ULog;
import video.movieous.media.base.thread.TaskScheduler;
import video.movieous.media.listener.UVideoFrameListener;
import video.movieous.media.listener.UVideoSaveListener;
import video.movieous.media.model.UMediaTime;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class OffscreenVideo {

    /**
     * Opened by the constructor and shared by probing, seeking and both transcoders.
     */
    private MediaExtractor extractor;
    private String path;
    private MediaUtil.TrackInfo trackInfo;
    private int videoWidth;
    private int videoHeight;
    /**
     * Given to the renderer's output stage when the renderer is created.
     */
    private ByteBuffer buffer;
    private boolean keepAspect;
    /**
     * Passed to the CenterFocusFilter when keepAspect is set.
     */
    protected int blurLevel = 100;
    private FrameDrawListener drawListener;
    private UAVOptions options;
    private SurfaceInput surfaceInput;
    private RenderEngine renderer;
    private int clearColor = Color.BLACK;
    /**
     * Null means the whole file; it is set only when setTimeRange's checks pass.
     */
    private UMediaTime timeRange;
    private long durationUs;
    private UVideoSaveListener saveListener;
    private UVideoFrameListener videoFrameListener;
    private UAudioFrameListener audioFrameListener;
    /**
     * Last reported progress in thousandths, used to throttle listener callbacks.
     */
    private long lastProgressPermille;
    /**
     * Volatile because cancelSave runs on the caller's thread while the save loop reads it on the
     * background task.
     */
    private volatile boolean cancelled;

    public OffscreenVideo(String path) {
        this.path = path;
        // The probed duration is multiplied by 1000 to get microseconds, the unit used for
        // comparisons with start times and presentation times.
        this.durationUs = MediaUtil.probeMetadata(path).duration * 1000L;
        readVideoInfo();
    }

    public interface FrameDrawListener {
        void onFrameDraw(long presentationTimeUs);
    }

    public OffscreenVideo setDrawListener(FrameDrawListener listener) {
        this.drawListener = listener;
        return this;
    }

    public OffscreenVideo setOptions(UAVOptions options) {
        this.options = options;
        return this;
    }

    public OffscreenVideo setClearColor(int clearColor) {
        this.clearColor = clearColor;
        return this;
    }

    public OffscreenVideo setTimeRange(UMediaTime timeRange) {
        // A null range, or one that fails the checks, leaves any earlier range in place.
        if (null == timeRange) return this;
        long startTimeUs = timeRange.startTimeMs * 1000;
        long endTimeUs = timeRange.endTimeMs * 1000;
        // Example: with a 10 s source, 2000 to 5000 ms is kept; a start of 12000 ms, or an end at
        // or before the start, is ignored.
        if (endTimeUs > 0 && endTimeUs > startTimeUs &&
                startTimeUs >= 0 && startTimeUs < durationUs) {
            this.timeRange = timeRange;
        }
        return this;
    }

    public OffscreenVideo setSaveListener(UVideoSaveListener saveListener) {
        this.saveListener = saveListener;
        return this;
    }

    public OffscreenVideo setVideoFrameListener(UVideoFrameListener videoFrameListener) {
        this.videoFrameListener = videoFrameListener;
        return this;
    }

    public OffscreenVideo setAudioFrameListener(UAudioFrameListener audioFrameListener) {
        this.audioFrameListener = audioFrameListener;
        return this;
    }

    public OffscreenVideo setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
        return this;
    }

    public OffscreenVideo setAspectAndBlur(boolean keepAspect, int blurLevel) {
        this.keepAspect = keepAspect;
        this.blurLevel = blurLevel;
        return this;
    }

    public OffscreenVideo addFilter(OffscreenRender offscreenRender) {
        // Creating the renderer here fixes its input size, frame listener and output buffer to the
        // values set so far, so those setters belong before the first addFilter.
        prepareRenderer();
        renderer.addFilter(offscreenRender);
        return this;
    }

    private void readVideoInfo() {
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            trackInfo = MediaUtil.findTracks(extractor);
            // Without a video track the size stays zero, and doSave later throws for the missing
            // track.
            if (null == trackInfo || null == trackInfo.videoFormat) return;
            int w = trackInfo.videoFormat.getInteger(MediaFormat.KEY_WIDTH);
            int h = trackInfo.videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
            int rotation = 0;
            // Rotation comes from the track format when present, otherwise from the container
            // metadata; any failure there leaves it at 0.
            if (trackInfo.videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                rotation = trackInfo.videoFormat.getInteger(MediaFormat.KEY_ROTATION);
            } else {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                } finally {
                    retriever.release();
                }
            }
            // A quarter turn swaps width and height by XOR, so a 1920x1080 track rotated by 90 is
            // reported as 1080x1920.
            if (rotation == 90 || rotation == 270) {
                w ^= h;
                h ^= w;
                w ^= h;
            }
            videoWidth = w;
            videoHeight = h;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void prepareRenderer() {
        if (renderer != null)
            return;
        surfaceInput = new SurfaceInput();
        surfaceInput.setSize(getVideoWidth(), getVideoHeight());
        renderer = new RenderEngine();
        renderer.setVideoFrameListener(videoFrameListener);
        // The renderer's surface callbacks are called by hand here and in doSave, with null GL
        // arguments.
        renderer.onSurfaceCreated(null, null);
        renderer.setInput(surfaceInput);
        // A plain BaseRender goes first in the chain, ahead of any filter added later.
        renderer.addFilter(new BaseRender());
        renderer.getOutputRender().setOutputBuffer(buffer);
    }

    private int getFormatInt(String key, int fallbackValue, boolean isAudio) {
        try {
            // Any failure, such as a missing key or an absent track format, yields the fallback.
            return isAudio ? trackInfo.audioFormat.getInteger(key) : trackInfo.videoFormat.getInteger(key);
        } catch (Exception e) {
            return fallbackValue;
        }
    }

    /**
     * The transcoder gets the surface input's texture through getSurfaceTexture and reports each
     * frame time, in nanoseconds, through drawFrame.
     */
    private Transcoder createVideoTrack(final MediaFormat outFmt, final MediaSink sink) {
        return new VideoTrackTranscoder(extractor, trackInfo.videoTrackIndex, outFmt, sink,
                new FrameSource() {
                    @Override
                    public void drawFrame(long timeNs) {
                        // The listener receives microseconds, converted from the nanosecond frame
                        // time, before the surface input is updated.
                        if (drawListener != null) {
                            drawListener.onFrameDraw(timeNs / 1000);
                        }
                        surfaceInput.updateFrame(timeNs);
                    }

                    @Override
                    public SurfaceTexture getSurfaceTexture() {
                        return surfaceInput.getSurfaceTexture();
                    }
                });
    }

    private Transcoder createAudioTrack(MediaFormat outFmt, MediaSink sink) {
        return new AudioTrackTranscoder(extractor, trackInfo.audioTrackIndex, outFmt, sink);
    }

    private int getAudioBitrate() {
        int optVal = UConstants.AUDIO_BITRATE;
        // Here and in the other getters, an option key overrides the derived value, and the
        // derived value is used when options is null.
        return options != null ? options.optInt("audio-bitrate", optVal) : optVal;
    }

    private int getAudioSampleRate() {
        int val = getFormatInt(MediaFormat.KEY_SAMPLE_RATE, UConstants.AUDIO_SAMPLE_RATE, true);
        return options != null ? options.optInt("audio-sample-rate", val) : val;
    }

    private int getAudioChannelConfig() {
        int config;
        // A source channel mask is used as is, falling back to stereo if it cannot be read.
        if (trackInfo.audioFormat.containsKey(MediaFormat.KEY_CHANNEL_MASK)) {
            config = getFormatInt(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO, true);
        } else {
            int channels = getFormatInt(MediaFormat.KEY_CHANNEL_COUNT, 1, true);
            // Two channels are stereo. Every other count is mono.
            config = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        }
        // An audio-channel-config option replaces the derived config, and getAudioChannels then
        // follows that option.
        return options != null ? options.optInt("audio-channel-config", config) : config;
    }

    private int getAudioChannels(int channelConfig) {
        int channels = getFormatInt(MediaFormat.KEY_CHANNEL_COUNT, 1, true);
        // When the option overrides the config, the channel count is derived from it (stereo gives
        // 2, anything else gives 1) so the AAC format stays consistent. Otherwise the source count is
        // used.
        return options != null && options.containsKey("audio-channel-config") ? (channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1) : channels;
    }

    private int getVideoWidth() {
        int width = videoWidth;
        if (options != null)
            width = options.optInt("video-width", width);
        return width;
    }

    private int getVideoHeight() {
        int height = videoHeight;
        if (options != null)
            height = options.optInt("video-height", height);
        return height;
    }

    private int getVideoBitrate() {
        int optVal = getFormatInt(MediaFormat.KEY_BIT_RATE, UConstants.VIDEO_BITRATE, false);
        // A zero bitrate is replaced by fps × width × height × 0.2, e.g. 30 × 1280 × 720 × 0.2 =
        // 5,529,600 bits per second; the size used is the source or option size, not the size
        // passed to saveAt.
        if (optVal == 0) {
            optVal = (int) (getVideoFps() * getVideoWidth() * getVideoHeight() * 0.2);
        }
        return options != null ? options.optInt("video-bitrate", optVal) : optVal;
    }

    private int getVideoFps() {
        int optVal = getFormatInt(MediaFormat.KEY_FRAME_RATE, UConstants.VIDEO_FPS, false);
        // A zero frame rate from the source falls back to the default.
        if (optVal == 0) {
            optVal = UConstants.VIDEO_FPS;
        }
        return options != null ? options.optInt("video-fps", optVal) : optVal;
    }

    private int getVideoProfile() {
        int optVal = getFormatInt(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, false);
        optVal = options != null ? options.optInt("video-profile", optVal) : optVal;
        // Profiles other than Baseline, Main or High, whether from the source or the option,
        // become Baseline.
        if (!isValidProfile(optVal)) {
            optVal = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        }
        return optVal;
    }

    private boolean isValidProfile(int videoProfile) {
        return videoProfile == MediaCodecInfo.CodecProfileLevel.AVCProfileMain
                || videoProfile == MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
                || videoProfile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
    }

    private int getKeyframeInterval() {
        // Defaults to 1; a value of 0 or below leaves the key unset in the format.
        return options != null ? options.optInt("video-keyframe-interval", 1) : 1;
    }

    private void updateProgress(Transcoder videoTranscoder, Transcoder audioTranscoder) {
        // Each track's progress is its presentation time over durationUs, capped at 1; after
        // seekToTimeRange, durationUs is the length of the range.
        float videoProgress = videoTranscoder == null ? 0 : Math.min(1, (float) videoTranscoder.getPresentationTimeUs() / durationUs);
        float audioProgress = audioTranscoder == null ? 0 : Math.min(1, (float) audioTranscoder.getPresentationTimeUs() / durationUs);

        if (saveListener != null) {
            float progress;
            if (null == videoTranscoder || null == audioTranscoder) {
                progress = audioTranscoder == null ? videoProgress : audioProgress;
            } else {
                // With both tracks present, the two fractions are averaged.
                progress = ((videoProgress + audioProgress) / 2);
            }
            // Reports only when progress has grown by more than 10 thousandths: after 0.30 is
            // sent, 0.305 is skipped and 0.311 is sent.
            if (progress * 1000 - lastProgressPermille > 10) {
                saveListener.onVideoSaveProgress(progress);
                lastProgressPermille = (long) (progress * 1000);
            }
        }
    }

    public synchronized void cancelSave() {
        ULog.i("OffscreenVideo", "cancelSave");
        // Only sets the flag; the save loop sees it between steps and ends with onVideoSaveCancel
        // unless an exception occurs first.
        cancelled = true;
    }

    public void save(final String dstPath) {
        // The output size is the source size with any video-width and video-height options
        // applied.
        saveAt(dstPath, getVideoWidth(), getVideoHeight());
    }

    /**
     * Returns at once and doSave runs on a background task. Any exception from it reaches the
     * listener as onVideoSaveFail(20101). A cancel from here on cancels this save.
     */
    public synchronized void saveAt(final String dstPath, final int width, final int height) {
        // The flag is cleared before the task is queued, so a cancel from an earlier save does not
        // stop this one.
        cancelled = false;
        TaskScheduler.execute(new TaskScheduler.BackgroundTask("", 0L, "") {
            @Override
            public void doWork() {
                try {
                    doSave(dstPath, width, height);
                } catch (Exception e) {
                    ULog.i("OffscreenVideo", "onVideoSaveFail");
                    e.printStackTrace();
                    if (saveListener != null) {
                        saveListener.onVideoSaveFail(UErrorCode.ERROR_IO_EXCEPTION);
                    }
                }
            }
        });
    }

    private void seekToTimeRange(Transcoder videoTranscoder, Transcoder audioTranscoder) {
        if (timeRange != null && timeRange.endTimeMs > 0) {
            // From here on, progress is measured against the length of the range, not the whole
            // file.
            durationUs = timeRange.getDuration() * 1000;
            ULog.i("OffscreenVideo", "mExtractor seekTo: " + timeRange.startTimeMs + ", duration = " + timeRange.getDuration());
            if (timeRange.startTimeMs > 0) {
                // SEEK_TO_PREVIOUS_SYNC lands on the last sync sample at or before the start time,
                // given here in microseconds.
                extractor.seekTo(timeRange.startTimeMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                extractor.advance();
                extractor.seekTo(timeRange.startTimeMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            if (videoTranscoder != null) {
                videoTranscoder.setTimeRange(timeRange);
            }
            if (audioTranscoder != null) {
                audioTranscoder.setTimeRange(timeRange);
            }
        }
    }

    private void doSave(String dstPath, int width, int height) throws IOException {
        // With no video track (or an unreadable source) the listener hears onVideoSaveFail.
        if (null == trackInfo || null == trackInfo.videoFormat) throw new IOException("no video track: " + path);
        ULog.i("OffscreenVideo", "save video, width = " + width + ", height = " + height +
                ", output = " + dstPath
        );
        // A zero width or height from the caller falls back to the probed source size, without the
        // size options.
        if(width == 0 || height == 0){
            width = videoWidth;
            height = videoHeight;
        }
        prepareRenderer();
        // The output surface takes the requested size before the aspect branch chooses the render
        // area.
        renderer.onSurfaceChanged(null, width, height);
        if (keepAspect) {
            float finalW = width;
            // Example: a 1920x1080 source saved at 720x1280 gives finalH = 720 × 1080 / 1920 =
            // 405, a horizontal blur offset of 0 and a vertical one of (1280 − 405) / 2 / 1280 ≈
            // 0.342.
            float finalH = finalW * videoHeight * 1f / videoWidth;
            CenterFocusFilter centerFocusFilter = new CenterFocusFilter()
                    .setInputSize(videoWidth, videoHeight)
                    .setBlurOffset(1f * (width - finalW) / 2 / width, 1f * (height - finalH) / 2 / height)
                    .setBlurLevel(blurLevel);
            renderer.addFilter(centerFocusFilter);
            // The render height is the aspect-kept height, while the encoder format below still
            // uses the full requested height.
            renderer.setRenderSize(videoWidth, videoHeight, width, finalH, 1003);
        } else {
            renderer.setRenderSize(videoWidth, videoHeight, width, height, 1003);
        }
        renderer.setClearColor(clearColor);
        renderer.prepare();

        // Size comes from the save call, while bitrate, fps and profile come from source values
        // and options; the surface color format has frames arrive through an input surface.
        MediaFormat videoFormat = MediaUtil.createAvcFormatWithProfile(width, height, getVideoBitrate(), getVideoFps(), getVideoProfile(), MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        if (getKeyframeInterval() > 0) {
            int keyframeInterval = getKeyframeInterval();
            ULog.i("OffscreenVideo", "set gop size: " + keyframeInterval);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyframeInterval);
        }
        ULog.i("OffscreenVideo", " format: " + videoFormat);
        MediaMuxer muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaSink muxerSink = new MediaSink(muxer);
        Transcoder videoTranscoder, audioTranscoder;

        // The audio-disable option writes a video-only file even when the source has audio.
        boolean isAudioDisabled = options != null && options.optBoolean("audio-disable", false);

        if (null != trackInfo.audioFormat && !isAudioDisabled) {
            int sampleRate = getAudioSampleRate();
            int channelConfig = getAudioChannelConfig();
            int audioBitrate = getAudioBitrate();
            MediaFormat audioFormat = MediaUtil.createAacFormat(
                    sampleRate, channelConfig, getAudioChannels(channelConfig), audioBitrate);

            muxerSink.setTrackMode(0);
            videoTranscoder = createVideoTrack(videoFormat, muxerSink);
            audioTranscoder = createAudioTrack(audioFormat, muxerSink);

            videoTranscoder.prepare();
            audioTranscoder.prepare();
            ((AudioTrackTranscoder) audioTranscoder).setAudioFrameListener(audioFrameListener);

            // Both transcoders read the same extractor, so this one seek positions both tracks.
            seekToTimeRange(videoTranscoder, audioTranscoder);
            while ((!videoTranscoder.isFinished() || !audioTranscoder.isFinished()) && !cancelled) {
                boolean stepped = false;
                // Video is tried first and audio only when video made no step, so each pass moves
                // at most one track.
                if (!stepped) stepped = videoTranscoder.advance();
                if (!stepped) stepped = audioTranscoder.advance();
                if (cancelled) {
                    break;
                }
                updateProgress(videoTranscoder, audioTranscoder);

                // When neither track could step, the loop sleeps 10 ms instead of spinning.
                if (!stepped) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            renderer.release();
            ULog.i("OffscreenVideo", "videoTrack release");
            videoTranscoder.release();
            ULog.i("OffscreenVideo", "audioTrack release");
            audioTranscoder.release();
        } else {
            muxerSink.setTrackMode(1);
            videoTranscoder = createVideoTrack(videoFormat, muxerSink);
            audioTranscoder = null;

            videoTranscoder.prepare();
            seekToTimeRange(videoTranscoder, null);
            // The same stepping loop as above, with only the video track.
            while (!videoTranscoder.isFinished() && !cancelled) {
                boolean stepped = videoTranscoder.advance();
                if (cancelled) {
                    break;
                }
                updateProgress(videoTranscoder, null);

                if (!stepped) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            renderer.release();
            ULog.i("OffscreenVideo", "videoTrack release");
            videoTranscoder.release();
        }
        ULog.i("OffscreenVideo", "muxer stop");
        try {
            muxer.stop();
        } catch (IllegalStateException e) {
            // A cancel before every track had its format leaves the muxer unstarted: still a cancel.
            if (!cancelled) {
                throw e;
            }
        }
        ULog.i("OffscreenVideo", "muxer release");
        muxer.release();
        ULog.i("OffscreenVideo", "extractor release");
        // The extractor opened by the constructor is released here, at the end of the save.
        extractor.release();
        ULog.i("OffscreenVideo", "stop save task");

        // A cancel takes precedence over success when the flag is set, even if every track
        // finished.
        if (saveListener != null) {
            if (cancelled) saveListener.onVideoSaveCancel();
            else saveListener.onVideoSaveSuccess(dstPath);
        }
    }
}
