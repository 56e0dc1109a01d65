/*
 * Wraps MediaExtractor and MediaCodec to decode the first audio track of a file into PCM, one
 * codec output buffer at a time. open selects the track and starts the codec. The getters then
 * report the decoded format from the track's MediaFormat, falling back to defaults for missing
 * keys and returning -1 once format is null. Each dequeueDecodedBuffer call must be followed by
 * releaseOutputBuffer, because the two share outputBuffer and outputIndex. At end of input the
 * codec is flushed and null is returned; with looping on, the extractor first restarts from the
 * last seekTo position.
 */
package video.movieous.engine.media.audio.decoder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

import video.movieous.engine.media.util.CodecBuffers;
import video.movieous.engine.media.util.MediaUtil;
import video.movieous.media.UConstants;
import video.movieous.media.ULog;

public class AudioDecoder {
  private static final String TAG = "AudioDecoder";

  private MediaFormat format;
  private MediaExtractor extractor;
  private MediaCodec codec;
  private ByteBuffer outputBuffer;
  private int outputIndex;
  /**
   * Set by seekTo and reused as the restart point when looping; it stays 0 until seekTo runs.
   */
  private long startPositionUs;
  private boolean looping = false;
  /**
   * Read from file metadata; seekTo uses it to reject positions past the end.
   */
  private long durationMs;

  public boolean open(String filePath, boolean loop) {
    looping = loop;
    extractor = new MediaExtractor();
    try {
      extractor.setDataSource(filePath);
    } catch (IOException e) {
      ULog.e(TAG, Log.getStackTraceString(e));
      return false;
    }
    format = selectAudioTrack();
    if (format == null) {
      ULog.e(TAG, "cannot find audio track in " + filePath);
      return false;
    }
    codec = createDecoder();
    if (codec == null) {
      ULog.e(TAG, "init decoder failed!!!");
      return false;
    }
    // The duration comes from a separate metadata probe of the same file, not from the track
    // format.
    durationMs = MediaUtil.probeMetadata(filePath).duration;
    ULog.i(TAG, "music duration = " + durationMs);
    return true;
  }

  public int getMaxOutputBufferSize() {
    // Returns 0 when no codec is open. Otherwise it reads the codec's output buffer array and
    // keeps the largest capacity.
    int max = 0;
    if (codec != null) {
      ByteBuffer[] buffers = codec.getOutputBuffers();
      for (int i = 0; i < buffers.length; ++i) {
        int capacity = buffers[i].capacity();

        ULog.d(TAG, "output buffer " + i
            + " position:" + buffers[i].position()
            + " limit:" + buffers[i].limit()
            + " capacity:" + capacity);

        max = capacity > max ? capacity : max;
      }
    }

    ULog.i(TAG, "max output buffer size " + max);
    return max;
  }

  /** return the pcm bit depth.  */
  public int getPcmBitDepth() {
    if (format == null) {
      return -1;
    }
    // Defaults to 16 when the key is absent or the encoding is none of the three listed; float PCM
    // counts as 32 bits.
    int bitDepth = 16;
    if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
      int encoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING);
      switch (encoding) {
        case AudioFormat.ENCODING_PCM_8BIT:
          bitDepth = 8;
          break;
        case AudioFormat.ENCODING_PCM_16BIT:
          bitDepth = 16;
          break;
        case AudioFormat.ENCODING_PCM_FLOAT:
          bitDepth = 32;
          break;
      }
    }
    return bitDepth;
  }

  /**
   * return the sample rate of decoded audio.
   */
  public int getSampleRate() {
    if (format == null) {
      return -1;
    }
    // Uses the track's own rate if present, else the library default.
    int sampleRate = UConstants.AUDIO_SAMPLE_RATE;
    if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
      sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }
    return sampleRate;
  }

  /**
   * return the number of channels of decoded audio.
   */
  public int getChannelCount() {
    if (format == null) {
      return -1;
    }
    int channels = 1;
    if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
      channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }
    return channels;
  }

  public void seekTo(long timeUs) {
    // durationMs is in milliseconds, so it is scaled to microseconds before comparing. Times at or
    // past the end leave both the extractor and startPositionUs unchanged.
    if (timeUs >= durationMs * 1000L) {
      return;
    }

    ULog.i(TAG, "music start: " + timeUs);
    startPositionUs = timeUs;
    extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
  }

  /**
   * MUST call {@link AudioDecoder#releaseOutputBuffer} after this called.
   */
  public ByteBuffer dequeueDecodedBuffer() {
    // repeat until success
    do {
      // Each pass queues at most one encoded sample and then polls for output once, so several
      // passes may be needed before a decoded buffer appears. The loop only ends by returning.
      int timeoutUs = 1000; // 1ms
      int inIndex = codec.dequeueInputBuffer(timeoutUs);
      if (inIndex >= 0) {
        ByteBuffer buffer = CodecBuffers.getInputBuffer(codec, inIndex);

        int count = extractor.readSampleData(buffer, 0);
        // A negative count means the extractor has no more samples.
        if (count < 0 && looping) {
          ULog.d(TAG, "is loop, seekto 0");
          extractor.seekTo(startPositionUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
          // Reads again into the same input buffer; if the file still yields nothing, the null
          // path below is taken.
          count = extractor.readSampleData(CodecBuffers.getInputBuffer(codec, inIndex), 0);
        }
        if (count < 0) {
          ULog.i(TAG, "EOF, no more encoded samples.");
          // Flushing gives the taken input buffer and any undrained output back, so the codec keeps
          // its buffers when a later pass starts over.
          codec.flush();
          return null;
        }

        long pts = extractor.getSampleTime();
        // No end-of-stream flag is ever queued here; end of input is handled by the flush above
        // instead.
        codec.queueInputBuffer(inIndex, 0, count, pts, 0);
        extractor.advance();
        ULog.d(TAG, "input: index = " + inIndex + ", sample size = " + count + ", " +
            "pts = " + pts);

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int outIndex = codec.dequeueOutputBuffer(info, timeoutUs);
        switch (outIndex) {
          // Status codes are only logged; the loop then queues another sample and polls again.
          case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
            ULog.i(TAG, "output buffers changed");
            break;
          case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
            ULog.i(TAG, "new format");
            break;
          case MediaCodec.INFO_TRY_AGAIN_LATER:
            ULog.i(TAG, "wait for available output buffer timed out!!!");
            break;
          default:
            outputBuffer = CodecBuffers.getOutputBuffer(codec, outIndex);
            // Limits the buffer to the valid PCM range reported in info.
            outputBuffer.position(info.offset);
            outputBuffer.limit(info.offset + info.size);
            outputIndex = outIndex;
            return outputBuffer;
        }
      } else {
        ULog.i(TAG, "wait for available input buffer timeout!!!");
      }
    } while (true);
  }

  public void releaseOutputBuffer() {
    // Resets position and limit before the codec reuses the buffer.
    outputBuffer.clear();
    codec.releaseOutputBuffer(outputIndex, false);
  }

  /**
   * Null checks let this run before open or more than once. Nulling format makes the getters
   * return -1 afterwards.
   */
  public void close() {
    ULog.i(TAG, "destroy +");
    if (codec != null) {
      codec.stop();
      codec.release();
      codec = null;
    }

    format = null;

    if (extractor != null) {
      extractor.release();
      extractor = null;
    }
    ULog.i(TAG, "destroy -");
  }

  private MediaFormat selectAudioTrack() {
    int count = extractor.getTrackCount();
    ULog.i(TAG, "tracks count :" + count);
    for (int i = 0; i < count; i++) {
      MediaFormat format = extractor.getTrackFormat(i);

      String mime = format.getString(MediaFormat.KEY_MIME);
      // The first track whose MIME type starts with audio wins; later audio tracks are ignored.
      if (mime.startsWith("audio")) {
        ULog.i(TAG, "selected track:" + i);
        extractor.selectTrack(i);
        return format;
      }
    }
    return null;
  }

  private MediaCodec createDecoder() {
    String mime = format.getString(MediaFormat.KEY_MIME);
    int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    ULog.i(TAG, "mime:" + mime
        + " sampleRate:" + sampleRate
        + " channels:" + channels);

    MediaCodec codec = null;
    try {
      codec = MediaCodec.createDecoderByType(mime);
      // With no surface, decoded PCM comes back in output buffers. Any failure releases the codec
      // and returns null.
      codec.configure(format, null, null, 0);
      codec.start();
      return codec;
    } catch (Exception e) {
      e.printStackTrace();
      if (codec != null) {
        codec.release();
      }
    }
    return null;
  }
}
