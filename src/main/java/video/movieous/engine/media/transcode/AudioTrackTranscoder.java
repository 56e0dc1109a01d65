package video.movieous.engine.media.transcode;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;

import video.movieous.media.listener.UAudioFrameListener;
import video.movieous.engine.media.util.CodecBuffers;
import video.movieous.media.ULog;

/**
 * Transcodes a single audio track.
 */
public class AudioTrackTranscoder extends TrackTranscoder {

    /**
     * Built in prepare(). It moves decoded PCM into the encoder.
     */
    private AudioDecoderOutput decoderOutput;
    /**
     * True once the decoder has produced a buffer with data. If it never does, EOS goes straight
     * to the encoder side.
     */
    private boolean hasAudioData;

    public AudioTrackTranscoder(MediaExtractor extractor, int trackIndex, MediaFormat outputFormat, MediaSink sink) {
        super(extractor, trackIndex, outputFormat, sink);
    }

    @Override
    public void prepare() throws IOException {
        // The base class selects the track and configures the encoder. The started flags let
        // release() stop only the codecs that were started.
        super.prepare();

        encoder.start();
        encoderStarted = true;
        hasAudioData = false;

        // The decoder uses the track's own format, not outputFormat.
        MediaFormat actualInputFormat = extractor.getTrackFormat(trackIndex);
        decoder = MediaCodec.createDecoderByType(actualInputFormat.getString(MediaFormat.KEY_MIME));
        decoder.configure(actualInputFormat, null, null, 0);
        decoder.start();
        decoderStarted = true;
        decoderOutput = new AudioDecoderOutput(decoder, encoder, outputFormat);
        tag = "AudioTrackTranscoder";
    }

    /**
     * Only valid after prepare(); decoderOutput is null before.
     */
    public void setAudioFrameListener(UAudioFrameListener listener) {
        decoderOutput.setListener(listener);
    }

    @Override
    public boolean advance() {
        // Drains the chain from the end backwards, freeing downstream buffers before new input is
        // fed. Every stage uses timeout 0, so this never blocks. Returns true if any stage made
        // progress.
        boolean advanced = false;
        while (drainEncoder(0) != 0) {
            advanced = true;
        }
        int state;
        do {
            state = drainDecoder(0);
            if (state != 0) {
                advanced = true;
            }
        } while (state == 1);

        while (decoderOutput.drain(0)) {
            advanced = true;
        }
        while (drainExtractor(0) != 0) {
            advanced = true;
        }
        return advanced;
    }

    /**
     * Takes a decoded buffer from the decoder and queues it for encoding.
     *
     * @param timeoutUs The timeout for dequeuing, in microseconds.
     * @return 0 if nothing was drained, 1 to retry immediately, 2 if a buffer was consumed.
     */
    private int drainDecoder(long timeoutUs) {
        if (decoderEos) {
            return 0;
        }
        int result = decoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
        // If we reached EOS, sends EOS to the encoder. We will stop observing buffers from the
        // Decoder but continue consuming buffers until EOS is reached on the Encoder's side.
        switch (result) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                break;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return 0;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                decoderOutput.setOutputFormat(decoder.getOutputFormat());
                break;
            default:
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    ULog.i(tag, "audio decoder eos, track index = " + this.trackIndex);
                    decoderEos = true;
                    // queue(-1, 0) passes end of stream on to the encoder. With no decoded audio
                    // the encoder never got input, so it is marked finished directly.
                    if (hasAudioData) {
                        decoderOutput.queue(-1, 0);
                    } else {
                        ULog.i(tag, "no audio frame, exit encoder");
                        encoderEos = true;
                    }
                } else if (bufferInfo.size > 0) {
                    if (!hasAudioData) {
                        hasAudioData = true;
                    }
                    decoderOutput.queue(result, bufferInfo.presentationTimeUs);
                }
                ULog.v(tag, "drainDecoder: pts = " + bufferInfo.presentationTimeUs / 1000
                        + ", track: " + this.trackIndex);
                return 2;
        }
        return 1;
    }

    /**
     * Writes an encoded sample buffer to the muxer, when it is available.
     *
     * @param timeoutUs The timeout for encoding, in microseconds.
     * @return 0 if nothing was drained, 1 to retry immediately, 2 if a sample was consumed.
     */
    private int drainEncoder(long timeoutUs) {
        if (encoderEos) {
            return 0;
        }

        int result = encoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
        switch (result) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return 0;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                // The format may arrive only once, and it is sent to the sink before any sample.
                if (actualOutputFormat != null) {
                    throw new RuntimeException("Audio output format changed twice.");
                }
                actualOutputFormat = encoder.getOutputFormat();
                sink.setOutputFormat(MediaSink.TrackType.AUDIO, actualOutputFormat);
                return 1;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                return 1;
        }

        // A data buffer arriving before INFO_OUTPUT_FORMAT_CHANGED is treated as an error.
        if (actualOutputFormat == null) {
            throw new RuntimeException("Could not determine actual output format.");
        }

        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            ULog.i(tag, "audio encoder eos, track index = " + this.trackIndex);
            encoderEos = true;
            // The EOS buffer is rewritten to carry no data.
            bufferInfo.set(/* newOffset */0, /* newSize */0, /* newTimeUs */0, bufferInfo.flags);
        }

        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // Codec config buffers are not written to the sink.
            encoder.releaseOutputBuffer(result, false);
            return 1;
        }

        // Samples before the trim start are dropped but still released back to the encoder.
        if (shouldWriteSample(bufferInfo.presentationTimeUs)) {
            sink.writeSampleData(MediaSink.TrackType.AUDIO, CodecBuffers.getOutputBuffer(encoder, result), bufferInfo);
            lastPtsUs = bufferInfo.presentationTimeUs;
        }
        encoder.releaseOutputBuffer(result, false);
        ULog.v(tag, "writeSampleData: pts = " + bufferInfo.presentationTimeUs / 1000
                + ", track: " + this.trackIndex);
        return 2;
    }
}
