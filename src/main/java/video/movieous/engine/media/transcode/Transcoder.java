package video.movieous.engine.media.transcode;

import java.io.IOException;

import video.movieous.media.model.UMediaTime;

/**
 * 音视频track转码接口
 *
 */
public interface Transcoder {
  /**
   * Called before the transcoder starts.
   */
  default void prepare() throws IOException {
  }

  /**
   * Sets the {@link UMediaTime} range of the source to transcode.
   */
  default void setTimeRange(final UMediaTime timeRange) {
  }

  /**
   * Return the output presentation time.
   */
  long getPresentationTimeUs();

  /**
   * Advance synchronously the transcoder.
   *
   * @return True if the transcoder advanced.
   */
  boolean advance();

  /**
   * Return true if the transcoding is completed.
   */
  boolean isFinished();

  /**
   * Releases the transcoder.
   */
  default void release() {
  }
}
