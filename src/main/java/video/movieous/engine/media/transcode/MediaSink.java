/*
 * Sits between the encoders and a MediaMuxer, whose tracks must all be added before start and
 * which takes samples only after start. setOutputFormat collects one format per track type and,
 * once trackCount is reached, adds the tracks, starts the muxer and flushes the pending samples.
 * writeSampleData writes directly after that point and copies samples before it. Both methods are
 * synchronized, because encoders on different threads call them.
 */
package video.movieous.engine.media.transcode;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import video.movieous.media.ULog;

/**
 * Feeds a MediaMuxer from several encoders. The muxer is started once every track has its format;
 * samples that arrive before are copied and written then, in arrival order.
 */
public class MediaSink {
    private static final String TAG = "MediaSink";

    public enum TrackType {VIDEO, AUDIO}

    private final MediaMuxer muxer;
    /**
     * Keyed by track type, so a second format for the same type replaces the first instead of
     * counting as a new track.
     */
    private final Map<TrackType, MediaFormat> formats = new EnumMap<>(TrackType.class);
    private final Map<TrackType, Integer> trackIndices = new EnumMap<>(TrackType.class);
    private final List<Object[]> pending = new ArrayList<>();
    /**
     * Defaults to video plus audio. Muxer sets it to the number of its components.
     */
    private int trackCount = 2;
    private boolean started;

    public MediaSink(MediaMuxer muxer) {
        this.muxer = muxer;
    }

    public void setTrackCount(int count) {
        trackCount = count;
    }

    /**
     * 0: video and audio, 1: video only.
     */
    public void setTrackMode(int mode) {
        setTrackCount(mode == 1 ? 1 : 2);
    }

    public synchronized void setOutputFormat(TrackType type, MediaFormat format) {
        formats.put(type, format);
        // Once started, later formats are stored but no track is added for them.
        if (started || formats.size() < trackCount) {
            return;
        }
        for (Map.Entry<TrackType, MediaFormat> entry : formats.entrySet()) {
            // EnumMap iterates in declaration order, so VIDEO always gets its track index before
            // AUDIO.
            trackIndices.put(entry.getKey(), muxer.addTrack(entry.getValue()));
        }
        muxer.start();
        started = true;
        ULog.i(TAG, "muxer started, tracks: " + trackIndices + ", pending samples: " + pending.size());
        for (Object[] sample : pending) {
            write((TrackType) sample[0], (ByteBuffer) sample[1], (MediaCodec.BufferInfo) sample[2]);
        }
        pending.clear();
    }

    public synchronized void writeSampleData(TrackType type, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // Empty buffers, such as a bare end-of-stream, are dropped.
        if (info.size <= 0) {
            return;
        }
        if (started) {
            write(type, buffer, info);
            return;
        }
        // The sample is copied, because the codec buffer is released right after this call
        // returns. The caller's buffer limit and position are moved to the sample's range to do
        // so.
        ByteBuffer copy = ByteBuffer.allocate(info.size);
        buffer.limit(info.offset + info.size);
        buffer.position(info.offset);
        copy.put(buffer).flip();
        MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
        // The copy starts at offset 0, so the stored info uses offset 0 with the original size,
        // time and flags.
        copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
        pending.add(new Object[]{type, copy, copyInfo});
    }

    private void write(TrackType type, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        muxer.writeSampleData(trackIndices.get(type), buffer, info);
    }
}
