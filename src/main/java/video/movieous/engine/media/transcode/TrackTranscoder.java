/*
 * Holds the state and steps shared by every single-track transcoder. prepare selects the track and
 * configures an encoder from outputFormat; subclasses start the encoder and a decoder.
 * drainExtractor feeds this track's samples to the decoder until the track or the trim end runs
 * out. Subclasses write output through shouldWriteSample and record progress in lastPtsUs. The
 * track counts as finished once the encoder reaches end of stream or trimming has cut it off.
 * release stops only the codecs flagged as started.
 */
package video.movieous.engine.media.transcode;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;

import video.movieous.engine.media.util.CodecBuffers;
import video.movieous.media.ULog;
import video.movieous.media.model.UMediaTime;

/**
 * Performs transcoding for a single track in the source file.
 */
public abstract class TrackTranscoder implements Transcoder {
    protected String tag = "TrackTranscoder";

    protected final MediaExtractor extractor;
    protected final MediaFormat outputFormat;
    protected final MediaSink sink;
    protected UMediaTime timeRange;
    protected final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    protected final int trackIndex;

    protected MediaCodec decoder;
    protected MediaCodec encoder;
    protected MediaFormat actualOutputFormat;
    /**
     * This is set once a sample lies past the trim end. From then on, this track's remaining
     * samples are skipped without decoding.
     */
    protected boolean trimEos;
    protected boolean decoderStarted;
    protected boolean encoderStarted;
    protected boolean extractorEos;
    protected long lastPtsUs;
    protected boolean decoderEos;
    protected boolean encoderEos;
    /**
     * This is the baseline for getPresentationTimeUs. A value of 0 means it is not yet set.
     */
    protected long startPtsUs;

    public TrackTranscoder(MediaExtractor extractor, int trackIndex,
                           MediaFormat outputFormat, MediaSink sink) {
        this.extractor = extractor;
        this.trackIndex = trackIndex;
        this.outputFormat = outputFormat;
        this.sink = sink;
    }

    @Override
    public void setTimeRange(UMediaTime timeRange) {
        // A null range, or zero start and end times, means no trimming.
        this.timeRange = timeRange;
    }

    @Override
    public void prepare() throws IOException {
        extractor.selectTrack(trackIndex);
        encoder = MediaCodec.createEncoderByType(outputFormat.getString(MediaFormat.KEY_MIME));
        // The encoder is configured but not started here, so subclasses must start it and set
        // encoderStarted.
        encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    @Override
    public boolean isFinished() {
        // trimEos alone ends the track, even if the encoder has not yet emitted end of stream.
        return encoderEos || trimEos;
    }

    @Override
    public void release() {
        if (decoder != null) {
            // stop is called only for codecs whose started flag was set. release is called for any
            // codec that was created.
            if (decoderStarted) {
                decoder.stop();
            }
            decoder.release();
            decoder = null;
        }
        if (encoder != null) {
            if (encoderStarted) {
                encoder.stop();
            }
            encoder.release();
            encoder = null;
        }
    }

    @Override
    public long getPresentationTimeUs() {
        // The baseline is taken on the first call, or on a later one if lastPtsUs was still 0.
        // Example: with lastPtsUs at 500000 and no baseline, the baseline becomes 500000 and this
        // returns 0. At 800000 it then returns 300000.
        if (startPtsUs == 0) {
            startPtsUs = lastPtsUs;
        }
        return lastPtsUs - startPtsUs;
    }

    /**
     * Feeds one sample of this track from the extractor into the decoder.
     *
     * @return 0 if nothing was fed, 2 if a sample was queued.
     */
    protected int drainExtractor(long timeoutUs) {
        if (extractorEos) {
            return 0;
        }
        int sampleTrack = extractor.getSampleTrackIndex();
        // A sample from another selected track is left in place without advancing, so the
        // transcoder that owns it can take it.
        if (sampleTrack >= 0 && sampleTrack != trackIndex) {
            return 0;
        }
        if (trimEos) {
            extractor.advance();
            return 0;
        }

        int inputIndex = decoder.dequeueInputBuffer(timeoutUs);
        // No free input buffer means the call returns 0 and is retried on a later call.
        if (inputIndex < 0) return 0;
        // A negative sample track index means the extractor has no more samples. End of stream is
        // queued once, and extractorEos stops further feeding.
        if (sampleTrack < 0) {
            ULog.i(tag, "drainExtractor eos, track = " + this.trackIndex);
            extractorEos = true;
            decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return 0;
        }

        // The sample is read before the trim check. If it lies past the trim end, its data is
        // discarded and an empty end-of-stream buffer is queued instead.
        int sampleSize = extractor.readSampleData(CodecBuffers.getInputBuffer(decoder, inputIndex), 0);
        if (isPastTrimEnd(extractor.getSampleTime())) {
            ULog.i(tag, "trim eos, track = " + this.trackIndex);
            trimEos = true;
            decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            extractor.advance();
            return 0;
        }

        boolean isKeyFrame = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
        ULog.v(tag, "drainExtractor: pts = " + bufferInfo.presentationTimeUs / 1000
                + ", keyFrame: " + isKeyFrame + ", track: " + this.trackIndex);
        decoder.queueInputBuffer(inputIndex, 0, sampleSize, extractor.getSampleTime(), isKeyFrame
                ? MediaCodec.BUFFER_FLAG_KEY_FRAME
                : 0);
        extractor.advance();
        return 2;
    }

    private boolean isPastTrimEnd(long sampleTime) {
        // Trimming at the end allows 300 ms of slack. With endTimeMs 2000, a sample at 2300000 µs
        // is still decoded, while one at 2300001 µs triggers the trim.
        return timeRange != null && timeRange.endTimeMs > 0 && sampleTime > (timeRange.endTimeMs * 1000 + 300 * 1000);
    }

    protected boolean shouldWriteSample(long ptsUs) {
        // Trimming at the start keeps 50 ms before the start. With startTimeMs 1000, samples write
        // only when ptsUs exceeds 950000.
        return timeRange == null || timeRange.startTimeMs == 0 || ptsUs > (timeRange.startTimeMs * 1000 - 50 * 1000);
    }
}
