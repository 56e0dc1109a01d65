/*
 * Renders a movie to a file without a screen. record first loads the images and turns the music
 * into a list of AAC samples held in memory. It then sets up an AVC encoder and an EGL context
 * whose window surface is the encoder's input. Each frame time is drawn, stamped and swapped into
 * the encoder, whose output is drained straight into the muxer. The muxer can start only once the
 * encoder reports its output format, so the audio track is added and all buffered audio written at
 * that moment. The finally block tears down EGL, the encoder and the muxer whatever happened.
 */
package video.movieous.engine.image.record;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.image.ImageMovie;
import video.movieous.engine.image.render.Renderer;
import video.movieous.media.ULog;
import video.movieous.media.base.util.ThreadNameUtil;

/**
 * Records a renderer's movie into an MP4 on its own thread: the frames are drawn offscreen, at the
 * video size and frame rate, into an AVC encoder's input surface; the music, cut to the movie's
 * length, is re-encoded to AAC first and muxed with them. The callback is called on that thread.
 */
public class MovieRecorder {
    private static final String TAG = "MovieRecorder";
    private static final String VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final String AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int AUDIO_BITRATE = 128000;
    /**
     * Each dequeue call waits at most this long, 10 ms.
     */
    private static final long TIMEOUT_US = 10000;
    /** How many empty polls the encoder may take to finish after the end of input. */
    private static final int EOS_POLLS = 100;
    /**
     * The extension attribute that asks EGL for a config whose surfaces can feed a video encoder;
     * EGL14 has no constant for it.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    public interface RecordCallback {
        void onRecordComplete(boolean success);

        void onRecordProgress(int progress, int totalDuration);
    }

    private int width, height, bitrate, fps, iFrameInterval;
    private String outputPath, audioFile;
    private Renderer renderer;
    private RecordCallback callback;
    /**
     * volatile because it is written on the recording thread and read by callers on other threads.
     */
    private volatile Exception audioError;

    private MediaCodec encoder;
    private MediaMuxer muxer;
    private int videoTrack = -1;
    private MediaFormat audioFormat;
    /**
     * Encoded audio is kept here until the muxer starts; the two lists stay index-aligned, one
     * info per sample.
     */
    private final List<ByteBuffer> audioSamples = new ArrayList<>();
    private final List<MediaCodec.BufferInfo> audioInfos = new ArrayList<>();

    /**
     * The context is not needed: the recorder works on files and its own GL context.
     */
    public MovieRecorder(Context context) {
    }

    public void setVideoParams(int width, int height, int bitrate, int fps, int iFrameInterval, String path) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.fps = fps;
        this.iFrameInterval = iFrameInterval;
        this.outputPath = path;
    }

    public void setAudioFile(String audioFile) {
        this.audioFile = audioFile;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public void setRecordCallback(RecordCallback callback) {
        this.callback = callback;
    }

    /**
     * The reason the music could not be added, or null; the video is recorded without it then.
     */
    public Exception getAudioError() {
        return audioError;
    }

    public void start() {
        new Thread(this::record, ThreadNameUtil.nextName()).start();
    }

    private void record() {
        boolean success = false;
        EGLDisplay display = EGL14.EGL_NO_DISPLAY;
        EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
        EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
        Surface inputSurface = null;
        try {
            ImageMovie movie = renderer.getMovie();
            // The images are loaded on this thread before any frame is drawn.
            movie.getSequence().load();
            int total = movie.getDuration();
            if (audioFile != null) {
                try {
                    // The movie duration in ms becomes µs: 9000 ms gives 9,000,000.
                    encodeAudio(total * 1000L);
                } catch (Exception e) {
                    // Any failure in the music step is kept for getAudioError and clears
                    // audioFormat, so drainVideo adds no audio track.
                    audioError = e;
                    audioFormat = null;
                }
            }
            MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
            encoder = MediaCodec.createEncoderByType(VIDEO_MIME);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires createInputSurface to come after configure and before start.
            inputSurface = encoder.createInputSurface();
            encoder.start();
            // The muxer is created now but started only in drainVideo, once the encoder's output
            // format is known.
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(display, version, 0, version, 1);
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Asks for one RGB888, GLES 2 config usable for recording; only configs[0] is used.
            EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE}, 0, configs, 0, 1, count, 0);
            eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            // The window surface wraps the encoder's input, so each swap hands a frame to the
            // encoder.
            eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], inputSurface,
                    new int[]{EGL14.EGL_NONE}, 0);
            if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)) {
                throw new IllegalStateException("eglMakeCurrent failed: " + EGL14.eglGetError());
            }

            renderer.setSize(width, height);
            // The frame count uses integer arithmetic and the loop is inclusive: 9000 ms at 25 fps
            // gives frames = 225 and 226 draws, the last at exactly 9000 ms.
            long frames = (long) total * fps / 1000;
            for (long f = 0; f <= frames; f++) {
                // Times come from the frame index, not a clock: frame 7 at 30 fps is 7000 / 30 =
                // 233 ms.
                int timeMs = (int) (f * 1000 / fps);
                renderer.drawFrame(timeMs);
                // The presentation time is in ns and is set before the swap that submits the
                // frame.
                EGLExt.eglPresentationTimeANDROID(display, eglSurface, timeMs * 1000000L);
                EGL14.eglSwapBuffers(display, eglSurface);
                // Drained after every frame without waiting, so encoded output is written as it
                // appears.
                drainVideo(false);
                callback.onRecordProgress(timeMs, total);
            }
            // Tells the encoder that no more frames follow; the final drain then waits for its
            // end-of-stream flag.
            encoder.signalEndOfInputStream();
            drainVideo(true);
            // Success needs at least the format change, that is, a started muxer with a video
            // track.
            success = videoTrack >= 0;
        } catch (Exception e) {
            ULog.e(TAG, "record failed: " + e);
        } finally {
            if (display != EGL14.EGL_NO_DISPLAY) {
                // Released while the recording context is still current, so any GL objects it
                // frees belong to that context.
                renderer.release();
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(display, eglSurface);
                EGL14.eglDestroyContext(display, eglContext);
                EGL14.eglTerminate(display);
            }
            if (inputSurface != null) {
                inputSurface.release();
            }
            if (encoder != null) {
                encoder.release();
            }
            if (muxer != null) {
                try {
                    // stop is valid only on a started muxer, which a video track shows.
                    if (videoTrack >= 0) {
                        muxer.stop();
                    }
                    muxer.release();
                } catch (Exception e) {
                    ULog.e(TAG, "muxer stop failed: " + e);
                    // A failed stop or release turns the result into failure.
                    success = false;
                }
            }
        }
        // Called once, after cleanup, on the recording thread, with false for any thrown
        // exception.
        callback.onRecordComplete(success);
    }

    /**
     * Writes the encoder's output; the first output format starts the muxer, with the audio
     * encoded before. At the end of input it waits for the encoder's end of stream.
     */
    private void drainVideo(boolean end) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int polls = 0;
        while (true) {
            // Each empty poll waits up to TIMEOUT_US, so at the end it waits up to 100 × 10 ms,
            // about 1 s, for the end of stream.
            int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!end || ++polls > EOS_POLLS) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // This happens once, before any real sample. The audio track must be added here,
                // before start, since a started muxer takes no more tracks.
                videoTrack = muxer.addTrack(encoder.getOutputFormat());
                int audioTrack = audioFormat == null ? -1 : muxer.addTrack(audioFormat);
                muxer.start();
                // All buffered audio goes out at once, ahead of any video sample.
                for (int i = 0; audioTrack >= 0 && i < audioSamples.size(); i++) {
                    muxer.writeSampleData(audioTrack, audioSamples.get(i), audioInfos.get(i));
                }
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                // Codec config data is already part of the output format, so it is skipped, as are
                // empty buffers and anything before the track exists.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && videoTrack >= 0) {
                    // The muxer reads from position to limit, so the buffer is narrowed to the
                    // sample.
                    data.position(info.offset).limit(info.offset + info.size);
                    muxer.writeSampleData(videoTrack, data, info);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Decodes the music's first audio track up to endUs and encodes it to AAC in memory.
     */
    private void encodeAudio(long endUs) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null, aacEncoder = null;
        try {
            extractor.setDataSource(audioFile);
            MediaFormat input = null;
            // Stops at the first track whose MIME starts with audio/; only that track is selected.
            for (int i = 0; i < extractor.getTrackCount() && input == null; i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                if (f.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    extractor.selectTrack(i);
                    input = f;
                }
            }
            if (input == null) {
                throw new IOException("no audio track in " + audioFile);
            }
            // The AAC encoder keeps the source's rate and channel count, so the PCM passes through
            // unchanged.
            int rate = input.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = input.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            decoder = MediaCodec.createDecoderByType(input.getString(MediaFormat.KEY_MIME));
            decoder.configure(input, null, null, 0);
            decoder.start();
            MediaFormat output = MediaFormat.createAudioFormat(AUDIO_MIME, rate, channels);
            output.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            output.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE);
            aacEncoder = MediaCodec.createEncoderByType(AUDIO_MIME);
            aacEncoder.configure(output, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            aacEncoder.start();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false, decoded = false;
            while (true) {
                if (!inputDone) {
                    int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        // readSampleData returns a negative size once the extractor runs out.
                        int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                        long pts = extractor.getSampleTime();
                        // Running out and passing endUs both end the decoder's input with an empty
                        // end-of-stream buffer; a sample at exactly endUs still goes in.
                        if (size < 0 || pts > endUs) {
                            decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(in, 0, size, pts, 0);
                            extractor.advance();
                        }
                    }
                }
                if (!decoded) {
                    int out = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    if (out >= 0) {
                        // The decoder's end flag is carried into queuePcm, which puts it on the
                        // encoder's last input buffer.
                        decoded = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        ByteBuffer pcm = decoder.getOutputBuffer(out);
                        pcm.position(info.offset).limit(info.offset + info.size);
                        // bytesPerSecond assumes 16-bit PCM: 44100 Hz stereo gives 176400.
                        queuePcm(aacEncoder, pcm, info.presentationTimeUs, rate * channels * 2, decoded);
                        decoder.releaseOutputBuffer(out, false);
                    }
                }
                // Draining on every pass keeps the encoder's buffers free; the loop ends only at
                // the encoder's end of stream.
                if (drainAudio(aacEncoder, info)) {
                    return;
                }
            }
        } finally {
            extractor.release();
            if (decoder != null) {
                decoder.release();
            }
            if (aacEncoder != null) {
                aacEncoder.release();
            }
        }
    }

    /**
     * Copies PCM into the encoder's input buffers, as many as it takes; the end flag goes with the
     * last one.
     */
    private void queuePcm(MediaCodec codec, ByteBuffer pcm, long ptsUs, int bytesPerSecond, boolean end) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        do {
            int in = codec.dequeueInputBuffer(TIMEOUT_US);
            if (in < 0) {
                // With no free input buffer, draining output can free one; while data remains, the
                // loop tries again.
                drainAudio(codec, info);
                continue;
            }
            ByteBuffer buffer = codec.getInputBuffer(in);
            // Copies no more than fits. The source limit is narrowed for the put, since
            // ByteBuffer.put(ByteBuffer) throws if the source holds more than the target can take,
            // and is restored afterwards.
            int size = Math.min(pcm.remaining(), buffer.remaining());
            int limit = pcm.limit();
            pcm.limit(pcm.position() + size);
            buffer.put(pcm);
            pcm.limit(limit);
            codec.queueInputBuffer(in, 0, size, ptsUs,
                    end && !pcm.hasRemaining() ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            // Each chunk's time follows from its bytes: 4096 bytes at 176400 bytes/s advance 23219
            // µs.
            ptsUs += size * 1000000L / bytesPerSecond;
        } while (pcm.hasRemaining());
    }

    /**
     * Keeps the encoder's output samples; true at its end of stream.
     */
    private boolean drainAudio(MediaCodec codec, MediaCodec.BufferInfo info) {
        while (true) {
            // A timeout of 0 never blocks; it only takes what is ready.
            int out = codec.dequeueOutputBuffer(info, 0);
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                audioFormat = codec.getOutputFormat();
            } else if (out >= 0) {
                ByteBuffer data = codec.getOutputBuffer(out);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    // Copied because the codec reuses its output buffer after release; the kept
                    // info's offset is 0 to match the copy.
                    ByteBuffer copy = ByteBuffer.allocate(info.size);
                    data.position(info.offset).limit(info.offset + info.size);
                    copy.put(data).flip();
                    MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
                    sample.set(0, info.size, info.presentationTimeUs, info.flags);
                    audioSamples.add(copy);
                    audioInfos.add(sample);
                }
                codec.releaseOutputBuffer(out, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return true;
                }
            } else if (out == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Other negative results loop and ask again.
                return false;
            }
        }
    }
}
