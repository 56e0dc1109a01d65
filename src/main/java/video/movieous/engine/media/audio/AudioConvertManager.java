/*
 * Pulls decoded music from AudioDecoder into a direct buffer, converts it with AudioConverter to
 * the caller's sample rate, channel count and sample size, and mixes it into source PCM in chunks
 * of the size the caller asks for. resampleBuffer carries converted bytes that one mixInto call
 * did not use over to the next call, so a call decodes only when those leftovers fall short.
 * resamplerReady is shared state written by both setSourceFormat and setup, and mute, unmute and
 * seekTo refuse to act while it is false. destroy closes the decoder and releases both converter
 * stages.
 */
package video.movieous.engine.media.audio;

import java.nio.ByteBuffer;

import video.movieous.engine.media.audio.converter.AudioConverter;
import video.movieous.engine.media.audio.decoder.AudioDecoder;
import video.movieous.media.ULog;

/**
 * Decodes a music file, resamples it to the format given to setSourceFormat and mixes it into
 * source PCM. Call setSourceFormat before setup, because setup sizes its buffers from
 * inputBufferSize and sourceBytesPerSec.
 */
public class AudioConvertManager {
  private static final String TAG = "AudioConvertManager";

  private AudioDecoder decoder = new AudioDecoder();
  /**
   * Scratch area cleared and refilled on each shortfall in mixInto; it holds the raw decoded bytes
   * of one refill.
   */
  private ByteBuffer decodedBuffer;
  /**
   * Heap buffer whose position-to-limit range is converted music not yet mixed; its backing array
   * is used directly when compacting.
   */
  private ByteBuffer resampleBuffer;
  private AudioConverter converter = new AudioConverter();
  /**
   * Holds the result of whichever of initMixer or initResampler ran last.
   */
  private boolean resamplerReady;

  /**
   * Microseconds; this is where a rewind after end of file resumes.
   */
  private long positionUs;
  private boolean muted;
  private float sourceVolume = 1.f;
  private float musicVolume = 1.f;

  private int sampleRate;
  private int channels;
  private int sampleSize;

  private int inputBufferSize;
  private int sourceBytesPerSec;
  private int decodedBytesPerSec;

  /**
   * @param filePath music file to mix
   */
  public synchronized boolean setup(String filePath, boolean isLoop) {
    // Closing first lets setup be called again to switch to another file.
    decoder.close();
    if (!decoder.open(filePath, isLoop)) {
      ULog.e(TAG, "setup decoder failed, file: " + filePath);
      return false;
    }
    int decodeSampleRate = decoder.getSampleRate();
    int decodeChannels = decoder.getChannelCount();
    int decodeSampleSize = decoder.getPcmBitDepth();
    // Example: 48000 Hz, 2 channels and 16 bits give 48000 * 2 * 2 = 192000 bytes per second.
    decodedBytesPerSec = decodeSampleRate * decodeChannels * (decodeSampleSize / 8);

    ULog.i(TAG, "music file: "
        + "sampleRate:" + decodeSampleRate
        + " channels:" + decodeChannels
        + " sampleSize:" + decodeSampleSize
        + " bps:" + decodedBytesPerSec);

    int decodeBytes = decoder.getMaxOutputBufferSize();
    int resampleBytes = toResampleBytes(decodeBytes);
    // Sizing example: take 8192 decoded bytes per codec buffer and a source at 176400 bytes per
    // second. That gives 8192 / 192000 * 176400 = 7526 converted bytes. With inputBufferSize 4096,
    // inputCount is 1, and two buffers' worth is allocated: 16384 and 15052 bytes.
    int inputCount = (int) Math.ceil(1.0 * inputBufferSize / resampleBytes);
    int decodeOutputCount = inputCount * 2;
    decodedBuffer = ByteBuffer.allocateDirect(decodeBytes * decodeOutputCount);
    resampleBuffer = ByteBuffer.allocate(resampleBytes * decodeOutputCount);
    // Starts empty, so the first mixInto sees a shortfall of the full byteCount and decodes.
    resampleBuffer.limit(0);
    resamplerReady = converter.initResampler(decodeSampleRate, decodeChannels, decodeSampleSize,
        sampleRate, channels, sampleSize);
    ULog.i(TAG, "mDecodedBuffer:" + decodedBuffer.capacity()
        + " mResampleBuffer:" + resampleBuffer.capacity()
        + ", initResampler = " + resamplerReady);
    return resamplerReady;
  }

  public boolean mute() {
    if (!checkReady()) {
      return false;
    }
    // Only the music volume passed to mix changes; mixInto still decodes, so the music keeps
    // advancing while muted.
    muted = true;
    return true;
  }

  public boolean unmute() {
    if (!checkReady()) {
      return false;
    }
    muted = false;
    return true;
  }

  public boolean unmuteAndRewind() {
    if (unmute()) {
      // decoder.seekTo ignores a position at or past the music's duration.
      decoder.seekTo(positionUs);
      return true;
    }
    return false;
  }

  public boolean seekTo(long startMs) {
    if (!checkReady()) {
      return false;
    }
    // Milliseconds to microseconds. The value is kept so unmuteAndRewind can seek back here after
    // end of file.
    positionUs = startMs * 1000L;
    decoder.seekTo(positionUs);
    return true;
  }

  public void setSourceVolume(float sourceVolume) {
    this.sourceVolume = sourceVolume;
  }

  public void setMusicVolume(float musicVolume) {
    this.musicVolume = musicVolume;
  }

  private boolean checkReady() {
    if (!resamplerReady) {
      ULog.w(TAG, "file for mixing not setup yet!!!");
    }
    return resamplerReady;
  }

  /**
   * Format of the audio that the music is mixed into.
   */
  public synchronized void setSourceFormat(int sampleRate, int channels, int sampleSize,
                                           int inputBufferSize) {
    this.sampleRate = sampleRate;
    this.channels = channels;
    this.sampleSize = sampleSize;
    this.inputBufferSize = inputBufferSize;
    sourceBytesPerSec = sampleRate * channels * (sampleSize / 8);
    resamplerReady = converter.initMixer(inputBufferSize);
    ULog.i(TAG, "origin audio data: sampleRate:" + sampleRate
        + " channels:" + channels
        + " sampleSize:" + sampleSize
        + ", initResampler = " + resamplerReady);
  }

  public synchronized void destroy() {
    ULog.i(TAG, "destroy +");
    decoder.close();
    converter.releaseResampler();
    converter.releaseMixer();
    ULog.i(TAG, "destroy -");
  }

  private int toDecodeBytes(int resampleBytes) {
    // Scales by the ratio of the two byte rates and truncates. Example: 4096 source bytes at
    // 176400 per second, with music at 192000 per second, need 4096 / 176400 * 192000 = 4458
    // decoded bytes.
    return (int) (1.f * resampleBytes / sourceBytesPerSec * decodedBytesPerSec);
  }

  private int toResampleBytes(int decodeBytes) {
    // Inverse of toDecodeBytes, also truncating.
    return (int) (1.0 * decodeBytes / decodedBytesPerSec * sourceBytesPerSec);
  }

  /**
   * Mixes byteCount bytes. The positions of sourcePcm and outputBuffer are passed as offsets and
   * are not advanced here.
   */
  public synchronized void mixInto(ByteBuffer sourcePcm, ByteBuffer outputBuffer, int byteCount) {
    int remaining = resampleBuffer.remaining();
    // Positive only when the carried-over bytes cannot cover this call.
    int need = byteCount - remaining;
    ULog.d(TAG, "remaining:" + remaining + " in:" + byteCount + " need:" + need);
    if (need > 0) { // ensure resampleBuffer has enough data
      int needToDecode = toDecodeBytes(need);
      ULog.d(TAG, "need decode byte count: " + needToDecode);
      decodedBuffer.clear();
      int decodedBytes = 0;

      // Whole decoder chunks are copied, so decodedBytes may end above needToDecode.
      while (decodedBytes < needToDecode) {
        ByteBuffer buffer = decoder.dequeueDecodedBuffer();
        if (buffer == null) {
          ULog.i(TAG, "returns null means EOF, stop it.");
          // At end of file the decoder has already flushed; rewinding makes the next shortfall
          // read from positionUs again.
          unmuteAndRewind();
          decodedBuffer.put(ByteBuffer.allocateDirect(needToDecode - decodedBytes)); // zero-filled padding
          decodedBytes = needToDecode;
          break;
        }

        int chunkBytes = buffer.remaining();
        ULog.d(TAG, "decoded data size:" + chunkBytes);
        decodedBytes += chunkBytes;
        decodedBuffer.put(buffer);
        // The chunk is given back only after put has copied it, as dequeueDecodedBuffer requires.
        decoder.releaseOutputBuffer();
      }

      // Moves the leftover bytes to the front of the backing array, so new converted data can
      // follow them at offset remaining.
      int pos = resampleBuffer.position();
      resampleBuffer.position(0);
      resampleBuffer.put(resampleBuffer.array(), resampleBuffer.arrayOffset() + pos, remaining);
      int filled = toResampleBytes(decodedBytes);
      // Converts into the space after the leftovers. The returned count may differ from filled, so
      // the limit below uses the returned count.
      int resampleBytes = converter.resample(decodedBuffer, 0, decodedBytes,
          resampleBuffer, remaining, filled);
      ULog.d(TAG, "resample: count = " + resampleBytes + ", expect = " + filled);
      resampleBuffer.position(0);
      resampleBuffer.limit(remaining + resampleBytes);
    }

    converter.mix(sourcePcm, sourcePcm.position(),
        sourceVolume,
        resampleBuffer, resampleBuffer.position(),
        muted ? 0 : musicVolume,
        outputBuffer, outputBuffer.position(),
        sampleSize, byteCount);
    // Marks byteCount bytes as consumed; the rest stays for the next call.
    resampleBuffer.position(resampleBuffer.position() + byteCount);
  }
}
