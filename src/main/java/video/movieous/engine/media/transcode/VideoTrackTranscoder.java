/*
 * Moves one video track from decoder to encoder entirely through surfaces. Decoded frames are
 * rendered into OutputSurface, the frame source draws them, and the encoder's output is written to
 * the sink. prepare must run before advance. advance works from the back of the pipeline: it
 * drains the encoder, then the decoder, then feeds the extractor, so output is cleared before new
 * input goes in. Both drain methods share the inherited bufferInfo and report 0, 1 or 2.
 */
package video.movieous.engine.media.transcode;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;

import video.movieous.engine.media.util.CodecBuffers;
import video.movieous.media.ULog;

public class VideoTrackTranscoder extends TrackTranscoder {

  private FrameSource textureProvider;
  private SurfaceRenderer inputSurface;
  private OutputSurface outputSurface;

  public VideoTrackTranscoder(MediaExtractor extractor,
                              int trackIndex,
                              MediaFormat outputFormat,
                              MediaSink sink,
                              FrameSource textureProvider) {
    super(extractor,
        trackIndex,
        outputFormat,
        sink);
    // A null frame source falls back to DefaultTextureProvider.
    this.textureProvider = null != textureProvider ? textureProvider : new DefaultTextureProvider();
    tag = "VideoTrackTranscoder";
  }

  @Override
  public void prepare() throws IOException {
    super.prepare();

    // MediaCodec only accepts createInputSurface between configure and start, so this call has to
    // come before encoder.start.
    inputSurface = new SurfaceRenderer(encoder.createInputSurface());
    encoder.start();
    encoderStarted = true;

    outputSurface = new OutputSurface(textureProvider);

    MediaFormat inputFormat = extractor.getTrackFormat(trackIndex);
    decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
    // The decoder renders into the output surface instead of returning buffers to this class,
    // which is why the output surface must exist before configure.
    decoder.configure(inputFormat, outputSurface.getSurface(), null, 0);
    decoder.start();
    decoderStarted = true;
  }

  @Override
  public boolean advance() {
    // 输出需要encoder可获取
    boolean processed = false;
    while (drainEncoder() != 0) processed = true;
    // 处理中间帧视频数据
    int status;
    // Repeats only on 1, which is a format or buffer change. Stopping on 2 means at most one
    // decoded buffer is handled per advance call.
    do {
      status = drainDecoder();
      if (status != 0) {
        processed = true;
      }
    } while (status == 1);
    while (drainExtractor(0) != 0) processed = true;
    // True when any of the three stages did some work.
    return processed;
  }

  @Override
  public void release() {
    // The null checks let release run when prepare never created the surfaces, and a second call
    // skips them.
    if (outputSurface != null) {
      outputSurface.release();
      outputSurface = null;
    }
    if (inputSurface != null) {
      inputSurface.release();
      inputSurface = null;
    }
    super.release();
  }

  // Drain results: 0 = nothing to drain, 1 = retry immediately, 2 = buffer consumed.
  private int drainDecoder() {
    if (decoderEos) return 0;
    int result;
    // A failing dequeue is logged and thrown on, so the transcode fails instead of waiting for
    // output that never comes.
    try {
      // A timeout of 0 makes the dequeue non-blocking.
      result = decoder.dequeueOutputBuffer(bufferInfo, 0);
    } catch (Exception ex) {
      ULog.i(tag, "drainDecoder:" + Log.getStackTraceString(ex));
      throw ex;
    }
    switch (result) {
      case MediaCodec.INFO_TRY_AGAIN_LATER:
        return 0;
      case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
        // ignore
        return 1;
      case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
        // ignored
        return 1;
      default:
        break;
    }
    // The encoder takes its input from a surface, so end of stream has to be passed on through
    // signalEndOfInputStream. The size is zeroed so that the end-of-stream buffer is never
    // rendered.
    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
      ULog.i(tag, "video decode eos, track index = " + trackIndex);
      encoder.signalEndOfInputStream();
      decoderEos = true;
      bufferInfo.size = 0;
    }
    // Only non-empty buffers that shouldWriteSample accepts are rendered. Every other buffer is
    // still released, with false.
    boolean doRender = (bufferInfo.size > 0 && shouldWriteSample(bufferInfo.presentationTimeUs));
    // 必须要传递true进行释放，否则对应的surface画面无法刷新
    // 释放buffer，surface得到内容
    decoder.releaseOutputBuffer(result, doRender);
    if (doRender) {
      ULog.v(tag, "drainDecoder: pts = " + (bufferInfo.presentationTimeUs / 1000) + ", track: " +
          trackIndex);
      // Waits until the frame reaches the SurfaceTexture and latches it, then draws it. Times are
      // converted from microseconds to nanoseconds, so 33,366 µs becomes 33,366,000 ns.
      outputSurface.awaitFrame();
      outputSurface.drawFrame(bufferInfo.presentationTimeUs * 1000);
      inputSurface.setPresentationTime(bufferInfo.presentationTimeUs * 1000);
      inputSurface.makeCurrent();
    }
    return 2;
  }

  private int drainEncoder() {
    if (encoderEos) return 0;
    int result;
    try {
      result = encoder.dequeueOutputBuffer(bufferInfo, 0);
    } catch (Exception ex) {
      ULog.i(tag, "drainEncoder: printStackTrace: \n" + Log.getStackTraceString(ex));
      throw ex;
    }
    switch (result) {
      case MediaCodec.INFO_TRY_AGAIN_LATER:
        return 0;
      case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
        // The sink must receive the track format exactly once, so a second change throws.
        if (actualOutputFormat != null) {
          throw new RuntimeException("Video output format changed twice.");
        }
        actualOutputFormat = encoder.getOutputFormat();
        sink.setOutputFormat(MediaSink.TrackType.VIDEO, actualOutputFormat);
        return 1;
      case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
        // ignored
        return 1;
      default:
        break;
    }

    // A data buffer that arrives before any format change cannot be written, because the sink has
    // no format for it yet.
    if (actualOutputFormat == null) {
      throw new RuntimeException("Could not determine actual output format.");
    }

    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
      ULog.i(tag, "video encoder eos, track index = " + trackIndex);
      encoderEos = true;
      // Offset, size and time are zeroed but the flags are kept, so the sink still gets an empty
      // buffer that carries the end-of-stream flag.
      bufferInfo.set(0, 0, 0, bufferInfo.flags);
    }
    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
      // SPS or PPS, which should be passed by MediaFormat.
      encoder.releaseOutputBuffer(result, false);
      return 1;
    }
    sink.writeSampleData(MediaSink.TrackType.VIDEO, CodecBuffers.getOutputBuffer(encoder, result), bufferInfo);
    // Records the time of the last sample written.
    lastPtsUs = bufferInfo.presentationTimeUs;
    encoder.releaseOutputBuffer(result, false);

    ULog.v(tag, "writeSampleData: pts = " + (bufferInfo.presentationTimeUs / 1000) + ", track: " +
        trackIndex);
    return 2;
  }
}
