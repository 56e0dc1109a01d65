/*
 * Bridges a decoder and an encoder during transcoding: the caller queues decoded output indices in
 * decode order, and each drain call moves data from the oldest entry into one encoder input
 * buffer. The decoder's buffer is held until it has been fully consumed, possibly across several
 * drains. setOutputFormat should be given the decoder's format before data flows, so that the
 * channel count, sample rate and remixer match the decoded PCM.
 */
package video.movieous.engine.media.transcode;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;

import video.movieous.engine.media.util.CodecBuffers;
import video.movieous.media.listener.UAudioFrameListener;

/**
 * Moves decoded PCM from the decoder's output buffers into the encoder's input buffers, remixing
 * the channels to the output format's count. Each decoded buffer is shown to the listener first,
 * which may change it in place. A decoded buffer may fill several encoder buffers; their times
 * follow from the samples already used.
 */
public class AudioDecoderOutput {
    private final MediaCodec decoder;
    private final MediaCodec encoder;
    private final MediaFormat outputFormat;
    /**
     * Pairs of {decoder output index, presentation time in µs}, taken in FIFO order.
     */
    private final ArrayDeque<long[]> queued = new ArrayDeque<>();
    private UAudioFrameListener listener;
    private AudioRemixer remixer = AudioRemixer.COPY_MIXER;
    /**
     * Start from the target format until setOutputFormat supplies the decoder's real values.
     */
    private int inputChannels;
    private int sampleRate;
    private ShortBuffer current;
    private int currentIndex;
    private long currentPtsUs;
    /**
     * Short position where the held buffer began. Timestamp offsets inside the buffer are measured
     * from it.
     */
    private int currentStart;

    public AudioDecoderOutput(MediaCodec decoder, MediaCodec encoder, MediaFormat outputFormat) {
        this.decoder = decoder;
        this.encoder = encoder;
        this.outputFormat = outputFormat;
        inputChannels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    public void setListener(UAudioFrameListener listener) {
        this.listener = listener;
    }

    /**
     * The decoder's output format: picks the remixer from its channel count.
     */
    public void setOutputFormat(MediaFormat format) {
        int outputChannels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        inputChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }
        // Only mono-to-stereo and stereo-to-mono are converted. Any other pair, including equal
        // counts, is copied unchanged.
        if (inputChannels == 1 && outputChannels == 2) {
            remixer = AudioRemixer.DUPLICATE_MONO;
        } else if (inputChannels == 2 && outputChannels == 1) {
            remixer = AudioRemixer.SUM_MIXER;
        } else {
            remixer = AudioRemixer.COPY_MIXER;
        }
    }

    /**
     * A decoded output buffer to pass on; index -1 is the end of stream.
     */
    public void queue(int index, long ptsUs) {
        queued.add(new long[]{index, ptsUs});
    }

    /**
     * Fills at most one encoder input buffer. Returns true if it did.
     */
    public boolean drain(long timeoutUs) {
        if (current == null) {
            long[] next = queued.peek();
            if (next == null) {
                return false;
            }
            // The end-of-stream entry stays queued until an encoder input buffer is free, so the
            // next drain retries it. Even when it succeeds, the return value is false.
            if (next[0] < 0) {
                int in = encoder.dequeueInputBuffer(timeoutUs);
                if (in >= 0) {
                    encoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    queued.poll();
                }
                return false;
            }
            queued.poll();
            currentIndex = (int) next[0];
            currentPtsUs = next[1];
            ByteBuffer data = CodecBuffers.getOutputBuffer(decoder, currentIndex);
            if (listener != null) {
                // The listener sees the decoded bytes, and may change them, before the short view
                // is taken over them.
                listener.onAudioFrameAvailable(data, data.remaining(), currentPtsUs);
            }
            current = data.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer();
            currentStart = current.position();
        }
        // If no input buffer is free, current is kept, so the next call resumes the same decoded
        // buffer where it stopped.
        int in = encoder.dequeueInputBuffer(timeoutUs);
        if (in < 0) {
            return false;
        }
        ByteBuffer input = CodecBuffers.getInputBuffer(encoder, in);
        input.clear();
        ShortBuffer out = input.order(ByteOrder.nativeOrder()).asShortBuffer();
        // current counts input shorts, so inputChannels turns them into frames. Example: stereo at
        // short 4096 from the start is 2048 frames, which adds 42666 µs at 48000 Hz.
        long ptsUs = currentPtsUs + (current.position() - currentStart) / inputChannels * 1000000L / sampleRate;
        remixer.remix(current, out);
        encoder.queueInputBuffer(in, 0, out.position() * 2, ptsUs, 0);
        if (!current.hasRemaining()) {
            // The decoder buffer is returned only once all its samples are used, because current
            // reads straight from its memory.
            decoder.releaseOutputBuffer(currentIndex, false);
            current = null;
        }
        return true;
    }
}
