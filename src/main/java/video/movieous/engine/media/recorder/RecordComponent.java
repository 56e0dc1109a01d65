/*
 * Holds the encoder lifecycle shared by the audio and video components: the constructor registers
 * with the Muxer, prepare and start are driven by Muxer.start, and run executes the subclass's
 * encode and endOfStream on a dedicated thread. After that, run drains until the end-of-stream
 * flag or a deadline, then always detaches, releases and reports to the Muxer. drain is the one
 * path by which encoded samples and the output format reach the Muxer.
 */
package video.movieous.engine.media.recorder;

import android.media.MediaCodec;

import java.io.IOException;

import video.movieous.engine.media.transcode.MediaSink;
import video.movieous.engine.media.util.CodecBuffers;
import video.movieous.media.ULog;

/**
 * One encoder of a recording, run on its own thread: the Muxer prepares and starts it, and stop
 * makes it end its stream, drain its last samples and report itself finished.
 */
public abstract class RecordComponent implements Runnable {
    /** Longest wait for the encoder's end of stream after stop. */
    private static final long EOS_WAIT_MS = 1000;

    public interface Callback {
        void onAttached(RecordComponent component);

        void onDetached(RecordComponent component);

        void onFinished(RecordComponent component);
    }

    protected final Muxer muxer;
    protected final Callback callback;
    protected final String tag;
    private final MediaSink.TrackType type;
    /**
     * Reused for every dequeue. This is safe here because drain is called only from the
     * component's own thread.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    protected MediaCodec encoder;
    protected volatile boolean stopRequested;

    protected RecordComponent(Muxer muxer, Callback callback, MediaSink.TrackType type) {
        this.muxer = muxer;
        this.callback = callback;
        this.type = type;
        tag = getClass().getSimpleName();
        // Registration order is the order in which the Muxer prepares and starts components.
        muxer.addComponent(this);
    }

    /** Configures the encoder; called by Muxer.start before any component starts. */
    protected abstract void prepare() throws IOException;

    /** The encoding loop until stopRequested, on the component's thread. */
    protected abstract void encode();

    /** Ends the encoder's input stream once the loop is left. */
    protected abstract void endOfStream();

    void start() {
        // The encoder is started before the thread, so encode can dequeue buffers immediately.
        encoder.start();
        new Thread(this, tag).start();
        callback.onAttached(this);
    }

    void stop() {
        stopRequested = true;
    }

    /**
     * Frees what prepare made; also called when preparing any component failed.
     */
    protected void release() {
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
    }

    @Override
    public void run() {
        try {
            encode();
            endOfStream();
            long deadline = System.currentTimeMillis() + EOS_WAIT_MS;
            // Each drain waits up to 10 ms. The loop ends at the end-of-stream output, or after
            // one second if the encoder never delivers it.
            while (drain(10000) != 2 && System.currentTimeMillis() < deadline) {
                // waits for the last samples
            }
            encoder.stop();
        } catch (Exception e) {
            ULog.e(tag, "encoding failed: " + e);
        }
        // These steps run even when encoding threw, so the Muxer's count of running components
        // still reaches zero and the file is closed.
        callback.onDetached(this);
        release();
        muxer.onComponentFinished(this);
        callback.onFinished(this);
    }

    /**
     * Passes at most one encoder output to the muxer. Returns 0 when none was ready, 1 when one
     * was passed, 2 at the end of stream.
     */
    protected int drain(long timeoutUs) {
        int index = encoder.dequeueOutputBuffer(info, timeoutUs);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // Counted as progress (1) so drain loops keep going. The sink records the format and
            // may start the muxer.
            muxer.setOutputFormat(type, encoder.getOutputFormat());
            return 1;
        } else if (index >= 0) {
            // Codec-config buffers are not written as samples, because their data travels in the
            // output format.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                muxer.writeSampleData(type, CodecBuffers.getOutputBuffer(encoder, index), info);
            }
            encoder.releaseOutputBuffer(index, false);
            // An end-of-stream buffer that carries data has already been written above before 2 is
            // returned.
            return (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 ? 2 : 1;
        }
        return 0;
    }
}
