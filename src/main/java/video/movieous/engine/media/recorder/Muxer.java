/*
 * Coordinates one recording: components register themselves on construction, start prepares them
 * all before any starts, and each component's thread reports back through writeSampleData and
 * onComponentFinished. A MediaSink holds early samples until every component has given its format,
 * since the track count is set to the number of components. The running counter and the started
 * and stopping flags ensure the file is stopped and released exactly once, by whichever component
 * finishes last.
 */
package video.movieous.engine.media.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.media.transcode.MediaSink;
import video.movieous.media.ULog;
import video.movieous.media.listener.URecordListener;

/**
 * One recording into an MP4 file: the components (video and audio encoders) made on it are
 * prepared and started together, and the file is closed when the last of them has finished. The
 * listener hears start, stop and the finish with the path and the recorded duration.
 */
public class Muxer {
    private static final String TAG = "Muxer";

    private final String path;
    private final MediaMuxer muxer;
    private final MediaSink sink;
    private final List<RecordComponent> components = new ArrayList<>();
    private URecordListener listener;
    private volatile boolean ready;
    private volatile boolean started;
    private boolean stopping;
    /**
     * Components whose threads have not yet called onComponentFinished. It is set at start and
     * counted down by each thread.
     */
    private int running;
    /**
     * Earliest and latest non-empty sample times across all tracks. -1 means no sample has been
     * written yet.
     */
    private long firstPtsUs = -1;
    private long lastPtsUs;

    public Muxer(String path) throws IOException {
        this.path = path;
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        sink = new MediaSink(muxer);
    }

    void addComponent(RecordComponent component) {
        components.add(component);
    }

    public void setRecordListener(URecordListener listener) {
        this.listener = listener;
    }

    /**
     * Prepares every component, then starts them. If one cannot be prepared, nothing starts and
     * isReady stays false.
     */
    public synchronized void start() {
        try {
            for (RecordComponent component : components) {
                component.prepare();
            }
        } catch (Exception e) {
            ULog.e(TAG, "prepare failed: " + e);
            for (RecordComponent component : components) {
                // Every component is released, including those prepared before the failure;
                // release skips an encoder that was never made.
                component.release();
            }
            muxer.release();
            return;
        }
        ready = true;
        // The sink then waits for a format from each component before starting the MediaMuxer.
        sink.setTrackCount(components.size());
        running = components.size();
        // Set before the threads start, so stop already works once any component is running.
        started = true;
        for (RecordComponent component : components) {
            component.start();
        }
        if (listener != null) {
            listener.onRecordStart();
        }
    }

    /**
     * Asks every component to end; the file is finished when they have. Later calls do nothing.
     */
    public synchronized void stop() {
        if (!started || stopping) {
            return;
        }
        stopping = true;
        for (RecordComponent component : components) {
            component.stop();
        }
        if (listener != null) {
            listener.onRecordStop();
        }
    }

    public boolean isReady() {
        return ready;
    }

    /** True from start until the file is finished. */
    public boolean isStarted() {
        return started;
    }

    void setOutputFormat(MediaSink.TrackType type, MediaFormat format) {
        sink.setOutputFormat(type, format);
    }

    synchronized void writeSampleData(MediaSink.TrackType type, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (info.size > 0) {
            // Taking the minimum rather than the first arrival covers a track whose first sample
            // is earlier than one already written by the other track.
            if (firstPtsUs < 0 || info.presentationTimeUs < firstPtsUs) {
                firstPtsUs = info.presentationTimeUs;
            }
            lastPtsUs = Math.max(lastPtsUs, info.presentationTimeUs);
        }
        sink.writeSampleData(type, buffer, info);
    }

    synchronized void onComponentFinished(RecordComponent component) {
        // Only the last component to finish closes the file. Earlier calls just count down.
        if (--running > 0) {
            return;
        }
        // Setting stopping here makes a later stop call a no-op once the file is done.
        stopping = true;
        try {
            // If stop fails, the failure is logged, and the muxer is still released and the
            // listener still told.
            muxer.stop();
        } catch (Exception e) {
            ULog.e(TAG, "muxer stop failed: " + e);
        }
        muxer.release();
        started = false;
        // Example: samples from 1000000 µs to 6000000 µs give 5000 ms. With no samples the
        // duration is 0.
        long durationMs = firstPtsUs < 0 ? 0 : (lastPtsUs - firstPtsUs) / 1000;
        ULog.i(TAG, "record finished: " + path + ", " + durationMs + " ms");
        if (listener != null) {
            listener.onRecordFinish(path, durationMs);
        }
    }
}
