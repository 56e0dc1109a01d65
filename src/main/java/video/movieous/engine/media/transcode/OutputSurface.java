/*
 * Gives a decoder a Surface backed by the frame source's SurfaceTexture, then hands each decoded
 * frame back to that source for drawing. onFrameAvailable, run by the SurfaceTexture callback,
 * sets frameAvailable under frameLock and wakes awaitFrame, which clears it and latches the image
 * with updateTexImage. For each frame, awaitFrame must come before drawFrame, and release must
 * come last, since it nulls every field.
 */
package video.movieous.engine.media.transcode;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import video.movieous.media.ULog;

public class OutputSurface implements SurfaceTexture.OnFrameAvailableListener {

  private final Object frameLock = new Object();

  /**
   * Guarded by frameLock; holds at most one pending frame between the callback and awaitFrame.
   */
  private boolean frameAvailable;
  private FrameSource textureProvider;
  private SurfaceTexture surfaceTexture;
  private Surface surface;

  public OutputSurface(FrameSource textureProvider) {
    this.textureProvider = textureProvider;
    setup();
  }

  private void setup() {
    ULog.i("OutputSurface", "OutputSurface: setup + ");
    surfaceTexture = textureProvider.getSurfaceTexture();
    surfaceTexture.setOnFrameAvailableListener(this);
    surface = new Surface(surfaceTexture);
    ULog.i("OutputSurface", "OutputSurface: setup - ");
  }

  public void release() {
    surface.release();
    textureProvider = null;
    surface = null;
    surfaceTexture = null;
  }

  public Surface getSurface() {
    ULog.i("OutputSurface", "OutputSurface: getSurface: " + surface);
    return surface;
  }

  public void awaitFrame() {
    synchronized (frameLock) {
      while (!frameAvailable) {
        try {
          // Wait for onFrameAvailable() to signal us.  Use a timeout to avoid
          // stalling if it doesn't arrive.
          frameLock.wait(1000);
          // On timeout or interrupt the method returns without calling updateTexImage, so the
          // texture keeps its previous image.
          if (!frameAvailable) {
            ULog.e("OutputSurface", "Surface frame wait timed out");
            return;
          }
        } catch (InterruptedException ie) {
          ULog.e(Log.getStackTraceString(ie));
          return;
        }
      }
      // Cleared before latching, so a frame that arrives during updateTexImage is seen by the next
      // call.
      frameAvailable = false;
    }
    // Latch the data.
    surfaceTexture.updateTexImage();
  }

  public void drawFrame(final long timeNs) {
    textureProvider.drawFrame(timeNs);
  }

  @Override
  public void onFrameAvailable(SurfaceTexture st) {
    synchronized (frameLock) {
      if (frameAvailable) {
        ULog.e("OutputSurface", "mFrameAvailable already set, frame could be dropped");
      }
      frameAvailable = true;
      frameLock.notifyAll();
    }
  }

}
