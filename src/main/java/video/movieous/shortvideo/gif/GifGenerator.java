/*
 * Encodes a list of bitmaps into an animated gif and writes it to a file, reporting progress,
 * failure, success or cancellation to a UVideoSaveListener. saveGif checks authorization and a
 * non-empty list, then hands the work to a GifThread held in encodeThread. cancel sets that
 * thread's volatile flag, which the encode loop and the file write poll between steps. Frames are
 * encoded into an in-memory buffer, and the file is written only after every frame has been added.
 * Progress is reported on the running thread, while fail, success and cancel are posted to the
 * main looper.
 */
package video.movieous.shortvideo.gif;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import video.movieous.media.ULog;
import video.movieous.media.UErrorCode;
import video.movieous.media.base.auth.AuthManager;
import video.movieous.media.listener.UVideoSaveListener;

public class GifGenerator {
  private volatile GifThread encodeThread;

  /**
   * Encode a list of bitmaps to gif.
   */
  public void saveGif(List<Bitmap> bitmaps, int frameDelay, boolean loop, String outputPath, UVideoSaveListener listener) {
    if (!AuthManager.getInstance().isAuthorized()) {
      ULog.e("unauthorized !");
      if (listener != null) {
        listener.onVideoSaveFail(20008);
      }
      return;
    }

    // A null or empty list is only logged; the listener is not called.
    if (bitmaps == null || bitmaps.size() == 0) {
      ULog.e("GifGenerator", "Error, bitmap list is empty");
      return;
    }
    encodeThread = new GifThread(bitmaps, frameDelay, loop, outputPath, listener);
    encodeThread.run();
  }

  /**
   * Cancel saving gif.
   */
  public void cancel() {
    if (encodeThread != null) {
      encodeThread.cancel();
      // Clearing the field means a second cancel only logs a warning.
      encodeThread = null;
    } else {
      ULog.w("GifGenerator", "gif thread is null");
    }
  }

  private class GifThread extends Thread {
    private List<Bitmap> bitmaps;
    private int frameDelay;
    private boolean loop;
    private String outputPath;
    private UVideoSaveListener listener;
    private volatile boolean cancelled = false;

    public GifThread(List<Bitmap> bitmaps, int frameDelay, boolean loop, String outputPath, UVideoSaveListener listener) {
      this.bitmaps = bitmaps;
      this.frameDelay = frameDelay;
      this.loop = loop;
      this.outputPath = outputPath;
      this.listener = listener;
    }

    @Override
    public void run() {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      GifEncoder encoder = new GifEncoder();
      encoder.setFrameDelay(frameDelay);
      encoder.setLoop(loop);
      encoder.start(bos);

      Handler handler = new Handler(Looper.getMainLooper());
      for (int i = 0; i < bitmaps.size(); i++) {
        if (checkCancelled()) {
          return;
        }
        if (listener != null) {
          // Progress is the share of frames already encoded, with 0.01 for the first frame: 4
          // frames report 0.01, 0.25, 0.5 and 0.75, so it never reaches 1 here, and success is the
          // completion signal.
          float progress = i == 0 ? 0.01f : i * 1.0f / bitmaps.size();
          listener.onVideoSaveProgress(progress);
        }
        encoder.addFrame(bitmaps.get(i));
      }
      encoder.finish();
      try {
        // Checked again after finish, so a cancel during the last frame stops before any file is
        // written.
        if (checkCancelled()) {
          return;
        }
        try (FileOutputStream fos = new FileOutputStream(new File(outputPath))) {
          fos.write(bos.toByteArray());
        }
      } catch (IOException e) {
        ULog.e("GifGenerator", Log.getStackTraceString(e));
        if (listener != null) {
          handler.post(() -> listener.onVideoSaveFail(UErrorCode.ERROR_IO_EXCEPTION));
        }
        return;
      }
      if (listener != null) {
        if (!checkCancelled()) {
          handler.post(() -> listener.onVideoSaveSuccess(outputPath));
        } else {
          // Cancelled after the write: the written file is removed instead of reporting success.
          new File(outputPath).delete();
        }
      }
    }

    void cancel() {
      cancelled = true;
    }

    boolean checkCancelled() {
      // Each call that sees the flag posts onVideoSaveCancel, so callers stop right after it to
      // report the cancel once.
      if (cancelled) {
        if (listener != null) {
          new Handler(Looper.getMainLooper()).post(() -> listener.onVideoSaveCancel());
        }
      }
      return cancelled;
    }
  }
}
