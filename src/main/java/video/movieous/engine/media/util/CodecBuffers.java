/*
 * Returns a MediaCodec input or output buffer by index, using the per-index getters on API 21
 * (Lollipop) and later and the older buffer arrays on earlier releases.
 */
package video.movieous.engine.media.util;

import android.media.MediaCodec;
import android.os.Build;

import java.nio.ByteBuffer;

public class CodecBuffers {
  public static ByteBuffer getInputBuffer(final MediaCodec codec, final int index) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return codec.getInputBuffer(index);
    } else {
      return codec.getInputBuffers()[index];
    }
  }

  public static ByteBuffer getOutputBuffer(final MediaCodec codec, final int index) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return codec.getOutputBuffer(index);
    } else {
      return codec.getOutputBuffers()[index];
    }
  }
}
