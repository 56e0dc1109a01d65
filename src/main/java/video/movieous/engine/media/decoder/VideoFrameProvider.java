/*
 * Decodes the video track of a file on a worker thread, rendering frames to a Surface when one is
 * set and passing output buffers with timing to a FrameCallback. The setters and init run first,
 * on the caller's thread; playRange then records the range and starts the thread. run seeks,
 * starts the codec, alternates feeding one sample and draining output until stopped, and finally
 * releases the codec and extractor. Frames before the range start are dropped; past its end the
 * stream either rewinds, when looping, or ends. lastPts, basePts, loopDurationUs, frameDurationUs
 * and loopCount together turn repeating pts values into a dts that keeps growing across loops.
 */
package video.movieous.engine.media.decoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import video.movieous.engine.media.util.MediaUtil;
import video.movieous.media.UErrorCode;
import video.movieous.media.ULog;
import video.movieous.media.base.thread.WorkerThread;

public final class VideoFrameProvider extends WorkerThread {
  private static final String TAG = "VideoFrameProvider";

  private MediaExtractor extractor;
  /**
   * Codec buffer arrays fetched after codec.start; outputBuffers is refreshed when the codec
   * reports a change.
   */
  private ByteBuffer[] inputBuffers;
  private ByteBuffer[] outputBuffers;
  private MediaCodec codec;
  private MediaFormat format;
  private Surface surface;
  private FrameCallback frameCallback;
  private boolean loop;
  /**
   * Range in microseconds; both values zero means the whole file.
   */
  private long startTimeUs;
  private long endTimeUs;
  private ErrorListener errorListener;
  private FormatListener formatListener;

  /**
   * A value of -1 means not yet seen; these fields are updated in renderOutput.
   */
  private long lastPts = -1;
  private long basePts = -1;
  private long loopDurationUs = -1;
  private long frameDurationUs = 0;
  private int loopCount = 0;

  @Override
  public void run() {
    seekToStart();
    boolean started = startDecoder();
    // Runs until stop() is requested, including by renderOutput at end of stream and here on a
    // codec error. If the decoder fails to start the loop is skipped, but the codec and extractor
    // are still released.
    while (!isStopping() && started) {
      feedInputBuffer();
      if (!drainOutputBuffers()) {
        stop();
      }
    }

    stopDecoder();
  }

  public VideoFrameProvider setSurface(Surface surface) {
    this.surface = surface;
    return this;
  }

  public VideoFrameProvider setFrameCallback(FrameCallback callback) {
    frameCallback = callback;
    return this;
  }

  public VideoFrameProvider setLoop(boolean loop) {
    this.loop = loop;
    return this;
  }

  /**
   * Selects the video track found by MediaUtil and keeps the extractor and its format for run; on
   * failure the extractor is released and nothing is kept.
   */
  public boolean init(String videoFile) {
    ULog.i(TAG, "init: video file: " + videoFile);

    MediaExtractor extractor = new MediaExtractor();

    try {
      extractor.setDataSource(videoFile);
    } catch (IOException e) {
      e.printStackTrace();
      extractor.release();
      return false;
    }

    int videoTrack = MediaUtil.findTracks(extractor).videoTrackIndex;
    if (videoTrack < 0) {
      ULog.e(TAG, "VideoFrameProvider error: can not find video track");
      extractor.release();
      return false;
    }
    extractor.selectTrack(videoTrack);
    this.extractor = extractor;
    this.format = extractor.getTrackFormat(videoTrack);
    return true;
  }

  @Override
  public boolean start() {
    // A range of 0 to 0 turns off the range check in renderOutput, so the whole file plays.
    return playRange(0, 0);
  }

  public boolean playRange(long startTimeUs, long endTimeUs) {
    this.startTimeUs = startTimeUs;
    this.endTimeUs = endTimeUs;
    return super.start();
  }

  private void seekToStart() {
    // Lands on the sync frame at or before the start so decoding can begin there; frames before
    // the start are then dropped in renderOutput.
    extractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
  }

  private boolean startDecoder() {
    ULog.i(TAG, "startDecoder +");
    if (format == null) {
      ULog.e(TAG, "startDecoder failed: mMediaFormat is null.");
      return false;
    }

    String mime = format.getString(MediaFormat.KEY_MIME);
    try {
      codec = MediaCodec.createDecoderByType(mime);
      try {
        // A null surface makes the codec return frames in output buffers instead of rendering
        // them.
        codec.configure(format, surface, null, 0);
      } catch (RuntimeException e) {
        ULog.w(TAG, "startDecoder failed: error message: " + e.getMessage());
        // Default code for a configure failure. A message containing the given marker is reported
        // as ERROR_MULTIPLE_CODEC_WRONG instead.
        int errorCode = UErrorCode.ERROR_SETUP_CODEC_FAILED;
        if (e.getMessage() != null && e.getMessage().contains("0xfffffc03")) {
          errorCode = UErrorCode.ERROR_MULTIPLE_CODEC_WRONG;
        }
        if (errorListener != null) {
          errorListener.onError(errorCode);
        }
        return false;
      }

      codec.start();
      // Cached once; feedInputBuffer indexes inputBuffers directly.
      inputBuffers = codec.getInputBuffers();
      outputBuffers = codec.getOutputBuffers();
      ULog.i(TAG, "startDecoder success !");
    } catch (Exception e) {
      // Catches failures from creating or starting the codec or fetching its buffers; each is
      // reported as ERROR_SETUP_CODEC_FAILED.
      ULog.e(TAG, "startDecoder failed: " + e.getMessage());
      if (errorListener != null) {
        errorListener.onError(UErrorCode.ERROR_SETUP_CODEC_FAILED);
      }
      return false;
    }
    return true;
  }

  private void stopDecoder() {
    ULog.i(TAG, "stopDecoder +");
    if (codec != null) {
      codec.stop();
      codec.release();
      codec = null;
    }
    if (extractor != null) {
      extractor.release();
      extractor = null;
    }
    ULog.i(TAG, "stopDecoder -");
  }

  private void feedInputBuffer() {
    try {
      // Waits up to 10 ms for a free input buffer; only a timeout is treated as no buffer.
      int inputIndex = codec.dequeueInputBuffer(10000);
      if (inputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
        ULog.d(TAG, "dequeueInputBuffer INFO_TRY_AGAIN_LATER");
      } else {
        int readSize = extractor.readSampleData(inputBuffers[inputIndex], 0);
        // A size of zero or less means the extractor has no more samples.
        if (readSize > 0) {
          codec.queueInputBuffer(inputIndex, 0, readSize,
              extractor.getSampleTime(), 0);
          extractor.advance();
        } else {
          ULog.d(TAG, "read size <= 0, need loop: " + loop);
          if (loop) {
            seekToStart();
            // Flushing drops queued input and pending output and returns the dequeued input
            // buffer, so decoding restarts from the seek point.
            codec.flush();
          } else {
            // Without looping, an empty buffer flagged end of stream lets the codec emit its last
            // frames and then an end-of-stream output.
            codec.queueInputBuffer(
                inputIndex,
                0,
                0,
                0,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
          }
        }
      }
    } catch (IllegalStateException e) {
      // An illegal codec state is only logged, and the run loop carries on.
      ULog.e(TAG, e.toString());
    }
  }

  private boolean drainOutputBuffers() {
    try {
      MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
      // Drains every ready output buffer, returning true on the first timeout so that run can feed
      // more input.
      while (!isStopping()) {
        int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);

        if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
          ULog.d(TAG, "dequeueOutputBuffer INFO_TRY_AGAIN_LATER");
          return true;
        } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
          outputBuffers = codec.getOutputBuffers();
          ULog.i(TAG, "processOutputFrame: INFO_OUTPUT_BUFFERS_CHANGED !");
        } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          MediaFormat outFormat = codec.getOutputFormat();
          ULog.i(TAG, "decoder output format changed: " + outFormat);
          if (formatListener != null) {
            formatListener.onFormatChanged(outFormat);
          }
        } else if (outputIndex < 0) {
          // Any other negative status is unexpected. This exception propagates out of the method,
          // because the catch below takes only IllegalStateException.
          throw new RuntimeException(
              "unexpected result from decoder.dequeueOutputBuffer: " + outputIndex);
        } else { // outputIndex >= 0
          if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            ULog.i(TAG, "codec config frame ignore.");
            continue;
          }
          renderOutput(outputIndex, bufferInfo);
        }
      }
      return true;
    } catch (IllegalStateException e) {
      ULog.e(TAG, e.toString());
      // Returning false makes run request a stop.
      return false;
    }
  }

  private void renderOutput(int outputIndex, MediaCodec.BufferInfo bufferInfo) {
    boolean endOfStream = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    long ptsUs = bufferInfo.presentationTimeUs;

    // check if need seek to start
    boolean isInTargetRange = (startTimeUs == 0 && endTimeUs == 0) || (ptsUs >= startTimeUs && ptsUs <= endTimeUs);
    // Example: with a range of 2000000 to 5000000, a frame at 1500000 is dropped. A frame at
    // 6000000 rewinds when looping, or ends the stream when not.
    if (!endOfStream && !isInTargetRange) {
      try {
        ULog.i(TAG, ptsUs < startTimeUs ? "frame is before the range, ignore."
            : loop ? "frame is after the range, but loop is on, so don't callback." : "frame is after the range, make eos.");
        if (ptsUs < startTimeUs) {
          return;
        }
        if (loop) {
          seekToStart();
          return;
        } else {
          endOfStream = true;
        }
      } finally {
        // Runs on every branch above, so the early returns still give the buffer back without
        // rendering. After a rewind the decoder is then flushed, so the frames it still holds past
        // the range are dropped rather than each rewinding again.
        codec.releaseOutputBuffer(outputIndex, false);
        if (loop && ptsUs >= startTimeUs) {
          codec.flush();
        }
      }
    }

    // Releasing with render set to true draws the frame on the surface.
    if (surface != null && !endOfStream) {
      codec.releaseOutputBuffer(outputIndex, true);
    }

    if (frameCallback != null) {
      ByteBuffer buffer = null;
      // An index outside the cached array gives the callback a null buffer, with the size still
      // passed.
      if (outputIndex < outputBuffers.length) {
        buffer = outputBuffers[outputIndex];
      }

      // basePts is the first pts seen, and lastPts follows the latest pts until the decoder wraps
      // back to basePts; the pass ends one frame duration (the last step between pts) after it.
      // Example: base 1000, frames every 1000, last pts before the wrap 5000, so the loop lasts
      // 5000. On the second pass a frame at 2000 gets dts 5000 * 1 + 1000 = 6000.
      if (basePts == -1) {
        basePts = ptsUs;
      } else if (ptsUs == basePts) { // looped back to the first frame
        // Recomputed on each wrap, but lastPts and frameDurationUs stop changing after the first
        // wrap, so the value stays the same.
        loopDurationUs = lastPts - basePts + frameDurationUs;
        loopCount++;
      }

      // remember the latest pts and the step to it until the loop length is known
      if (loopDurationUs == -1) {
        // Frozen once loopDurationUs is known.
        if (lastPts != -1) {
          frameDurationUs = ptsUs - lastPts;
        }
        lastPts = ptsUs;
      }

      // Before the first wrap loopDurationUs is -1 but loopCount is 0, so dts is just ptsUs -
      // basePts. With base 1000, a frame at 3000 gets dts 2000.
      long dts = loopDurationUs * loopCount + (ptsUs - basePts);

      frameCallback.onFrameAvailable(buffer, bufferInfo.size, ptsUs, dts, endOfStream);
      if (buffer != null) {
        buffer.clear();
      }
    }

    // Without a surface, the buffer goes back to the codec only after the callback has read it.
    if (surface == null && !endOfStream) {
      codec.releaseOutputBuffer(outputIndex, false);
    }

    if (endOfStream) {
      // Stops the worker loop; run then releases the codec and extractor.
      stop();
    }
  }

  public interface FrameCallback {
    void onFrameAvailable(ByteBuffer byteBuffer, int size, long pts, long dts, boolean endOfStream);
  }

  public interface ErrorListener {
    void onError(int error);
  }

  public interface FormatListener {
    void onFormatChanged(MediaFormat format);
  }
}
