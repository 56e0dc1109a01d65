/*
 * Concatenates MP4 files on a background task by copying compressed samples from MediaExtractor
 * straight into MediaMuxer. The output tracks and the rotation come from the first file, and the
 * muxer is started before any sample is written. Each file's video and then audio track is read in
 * turn, its times moved by the running offset and by the trimmed start. The listener hears
 * progress before each file and the result once at the end.
 */
package video.movieous.engine.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;
import java.util.List;

import video.movieous.engine.media.util.MediaUtil;
import video.movieous.media.ULog;
import video.movieous.media.base.thread.TaskScheduler;

/**
 * Joins MP4 files track by track without re-encoding: the samples of each file are copied into one
 * MediaMuxer, their times continued after the previous files, and cut to [start, end) of the
 * joined time line (end 0 or less: to the last sample), start moved back to the video's key frame
 * at or before it. The tracks are those of the first file.
 */
public class VideoCombiner {
    private static final String TAG = "VideoCombiner";

    public interface CombineListener {
        /**
         * index counts from 1.
         */
        void onCombineProcessing(int index, int count);

        void onCombineFinished(boolean success, String outFile);
    }

    private final List<String> inputs;
    private final String output;
    private final CombineListener listener;
    /**
     * Start of the cut on the joined time line, in microseconds; combine moves it back to a key
     * frame.
     */
    private long startUs;
    /**
     * End of the cut in microseconds; 0 or less copies up to the last sample.
     */
    private long endUs;

    public VideoCombiner(List<String> inputs, String output, CombineListener listener) {
        this.inputs = inputs;
        this.output = output;
        this.listener = listener;
    }

    public VideoCombiner setStartTimeMs(int startTimeMs) {
        startUs = Math.max(0, startTimeMs) * 1000L;
        return this;
    }

    public VideoCombiner setEndTimeMs(int endTimeMs) {
        endUs = endTimeMs * 1000L;
        return this;
    }

    /**
     * Runs on a background task; the listener hears from that thread.
     */
    public void start() {
        TaskScheduler.execute(new TaskScheduler.BackgroundTask("", 0L, "") {
            @Override
            public void doWork() {
                boolean ok = combine();
                ULog.i(TAG, "combine finished: " + ok + ", " + output);
                if (listener != null) {
                    listener.onCombineFinished(ok, output);
                }
            }
        });
    }

    private boolean combine() {
        MediaMuxer muxer = null;
        boolean started = false;
        try {
            muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // -1 marks an output track the first file did not have; samples meant for it are
            // skipped.
            int videoTrack = -1, audioTrack = -1;
            // Start of the current file on the joined time line: the sum of the earlier files'
            // lengths.
            long offsetUs = 0;
            // One reused sample buffer; each sample is read into it and written before the next
            // one is read.
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (int i = 0; i < inputs.size(); i++) {
                if (listener != null) {
                    listener.onCombineProcessing(i + 1, inputs.size());
                }
                MediaExtractor extractor = new MediaExtractor();
                extractor.setDataSource(inputs.get(i));
                MediaUtil.TrackInfo tracks = MediaUtil.findTracks(extractor);
                if (tracks == null) {
                    extractor.release();
                    return false;
                }
                // MediaMuxer takes tracks only before start, so only the first file sets them up.
                if (!started) {
                    if (tracks.videoFormat != null) {
                        videoTrack = muxer.addTrack(tracks.videoFormat);
                        if (tracks.videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                            muxer.setOrientationHint(tracks.videoFormat.getInteger(MediaFormat.KEY_ROTATION));
                        }
                    }
                    if (tracks.audioFormat != null) {
                        audioTrack = muxer.addTrack(tracks.audioFormat);
                    }
                    muxer.start();
                    started = true;
                }
                int[] srcTracks = {tracks.videoTrackIndex, tracks.audioTrackIndex};
                int[] dstTracks = {videoTrack, audioTrack};
                // The file's length: the greatest track duration or last sample time seen.
                long fileEndUs = 0;
                for (int t = 0; t < 2; t++) {
                    if (srcTracks[t] < 0 || dstTracks[t] < 0) {
                        continue;
                    }
                    MediaFormat format = extractor.getTrackFormat(srcTracks[t]);
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        fileEndUs = Math.max(fileEndUs, format.getLong(MediaFormat.KEY_DURATION));
                    }
                    extractor.selectTrack(srcTracks[t]);
                    // Seeks only when the cut begins after this file's start.
                    if (startUs > offsetUs) {
                        extractor.seekTo(startUs - offsetUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        if (t == 0) {
                            // a copy can only begin on a key frame: the video and audio start there
                            startUs = offsetUs + extractor.getSampleTime();
                        }
                    }
                    long lastUs = 0;
                    int size;
                    while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
                        // A sample at 1 s in the second file, after a 10 s first file, lands at 11
                        // s.
                        long timeUs = offsetUs + extractor.getSampleTime();
                        lastUs = Math.max(lastUs, extractor.getSampleTime());
                        // Keeps samples in [startUs, endUs) and rebases them so the cut begins at
                        // 0.
                        if (timeUs >= startUs && (endUs <= 0 || timeUs < endUs)) {
                            info.set(0, size, timeUs - startUs, extractor.getSampleFlags());
                            muxer.writeSampleData(dstTracks[t], buffer, info);
                        }
                        extractor.advance();
                    }
                    // Covers tracks whose format has no duration key.
                    fileEndUs = Math.max(fileEndUs, lastUs);
                    extractor.unselectTrack(srcTracks[t]);
                    // The extractor has read this track to its end; rewinding lets the next track
                    // be read from the file's start.
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                }
                extractor.release();
                // The next file's samples follow this file's longest track.
                offsetUs += fileEndUs;
            }
            muxer.stop();
            return true;
        } catch (Exception e) {
            ULog.e(TAG, "combine failed: " + e);
            return false;
        } finally {
            // Release runs on every path, and its own exceptions are dropped so the result stands.
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
