/*
 * Runs the microphone capture and AAC encoding on the component's thread: prepare opens
 * AudioRecord and configures the encoder, encode loops reading 4096-byte blocks, and endOfStream
 * stops capture and queues the final empty buffer. Timestamps are stamped once per block from the
 * running frame count, then offset inside a block by the samples already queued. Between blocks
 * and whenever no input buffer is free, encoded output is drained to the Muxer through the base
 * class.
 */
package video.movieous.engine.media.recorder;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import video.movieous.engine.media.transcode.AudioRemixer;
import video.movieous.engine.media.transcode.MediaSink;
import video.movieous.engine.media.util.CodecBuffers;
import video.movieous.engine.media.util.MediaUtil;
import video.movieous.media.UConstants;
import video.movieous.media.listener.UAudioFrameListener;

/**
 * Records the microphone with AudioRecord and encodes it to AAC. Each PCM block is shown to the
 * listener first (which may mix into it in place), then remixed when a remixer is set, split
 * over as many encoder input buffers as it fills, and stamped by the samples read so far.
 */
public class AudioEncoder extends RecordComponent {
    /** Bytes read per block: 1024 stereo frames of 16-bit PCM. */
    private static final int BLOCK_BYTES = 4096;

    /** Copies as much as the output holds (AudioRemixer.COPY_MIXER needs room for all). */
    private static final AudioRemixer COPY = (in, out) -> {
        // Example: with 2048 shorts left in `in` and room for 1024 in `out`, the duplicate's limit
        // is set 1024 shorts ahead, those shorts are copied, and `in` advances by 1024 so the rest
        // goes into the next encoder buffer.
        ShortBuffer part = in.duplicate();
        part.limit(in.position() + Math.min(in.remaining(), out.remaining()));
        out.put(part);
        in.position(part.position());
    };

    private int sampleRate = UConstants.AUDIO_SAMPLE_RATE;
    private int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
    private int bitrate = UConstants.AUDIO_BITRATE;
    private int audioSource = MediaRecorder.AudioSource.MIC;
    private AudioRemixer remixer;
    private UAudioFrameListener listener;
    private AudioRecord record;
    /**
     * Input channel count: 2 for CHANNEL_IN_STEREO and 1 for any other config. It turns byte and
     * short counts into frames.
     */
    private int channels;
    /**
     * Frames captured since recording began. Both the block timestamps and the end-of-stream time
     * are derived from it.
     */
    private long framesRead;

    public AudioEncoder(Muxer muxer, Callback callback) {
        super(muxer, callback, MediaSink.TrackType.AUDIO);
    }

    public void setRemixer(AudioRemixer remixer) {
        this.remixer = remixer;
    }

    public void setAudioFrameListener(UAudioFrameListener listener) {
        this.listener = listener;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setChannelConfig(int channelConfig) {
        this.channelConfig = channelConfig;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void prepare() throws IOException {
        channels = channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        // The capture buffer is at least one block and is then doubled, so AudioRecord can hold a
        // block while the previous one is being encoded.
        int size = Math.max(AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT), BLOCK_BYTES);
        record = new AudioRecord(audioSource, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, 2 * size);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            if (listener != null) {
                listener.onAudioRecordFailed(record.getState());
            }
            throw new IOException("AudioRecord not initialized");
        }
        // The encoder's channel count follows the remixer: DUPLICATE_MONO produces stereo,
        // SUM_MIXER produces mono, and any other remixer keeps the input count.
        int outChannels = remixer == AudioRemixer.DUPLICATE_MONO ? 2 : remixer == AudioRemixer.SUM_MIXER ? 1 : channels;
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        encoder.configure(MediaUtil.createAacFormat(sampleRate, outChannels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO, outChannels, bitrate),
                null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    @Override
    protected void encode() {
        record.startRecording();
        // on the monotonic clock that stamps the video frames drawn into the encoder's surface
        long startUs = SystemClock.uptimeMillis() * 1000;
        ByteBuffer pcm = ByteBuffer.allocateDirect(BLOCK_BYTES).order(ByteOrder.nativeOrder());
        while (!stopRequested) {
            pcm.clear();
            // read is a byte count. A negative value is an AudioRecord error code, which is passed
            // to the listener before the loop ends.
            int read = record.read(pcm, BLOCK_BYTES);
            if (read < 0) {
                if (listener != null) {
                    listener.onAudioRecordFailed(read);
                }
                break;
            }
            // The block's time is taken before framesRead is advanced. Example: stereo 4096 bytes
            // is 1024 frames, so at 48000 Hz each block starts about 21333 µs after the previous
            // one.
            long ptsUs = startUs + framesRead * 1000000L / sampleRate;
            framesRead += read / (2 * channels);
            if (listener != null) {
                listener.onAudioFrameAvailable(pcm, read, ptsUs);
            }
            // Limiting to the bytes actually read makes the short view cover read/2 samples, after
            // the listener may have changed them in place.
            pcm.limit(read);
            ShortBuffer in = pcm.asShortBuffer();
            while (in.hasRemaining() && !stopRequested) {
                // Waits up to 10 ms. If no buffer is free, one output is drained so the encoder
                // can release input, and the same block is retried.
                int index = encoder.dequeueInputBuffer(10000);
                if (index < 0) {
                    drain(0);
                    continue;
                }
                ByteBuffer input = CodecBuffers.getInputBuffer(encoder, index);
                input.clear();
                ShortBuffer out = input.order(ByteOrder.nativeOrder()).asShortBuffer();
                // in.position counts input shorts, so dividing by channels gives frames. Example:
                // stereo at position 2048 is 1024 frames, which adds 21333 µs at 48000 Hz.
                long timeUs = ptsUs + in.position() / channels * 1000000L / sampleRate;
                (remixer != null ? remixer : COPY).remix(in, out);
                // The size comes from the output view, because the remixer may write fewer or more
                // shorts than it consumed.
                encoder.queueInputBuffer(index, 0, out.position() * 2, timeUs, 0);
            }
            while (drain(0) == 1) {
                // passes on every output ready
            }
        }
    }

    @Override
    protected void endOfStream() {
        record.stop();
        // Up to 100 tries of 10 ms each, draining between them, so the end-of-stream buffer waits
        // about one second at most for a free input slot.
        int index = -1;
        for (int i = 0; i < 100 && index < 0; i++) {
            drain(0);
            index = encoder.dequeueInputBuffer(10000);
        }
        if (index >= 0) {
            // The end-of-stream buffer carries no data, so MediaSink and Muxer skip it and only
            // its flag matters.
            encoder.queueInputBuffer(index, 0, 0, framesRead * 1000000L / sampleRate, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    @Override
    protected void release() {
        // The encoder is released through the base class first, then the AudioRecord this class
        // opened.
        super.release();
        if (record != null) {
            record.release();
            record = null;
        }
    }
}
