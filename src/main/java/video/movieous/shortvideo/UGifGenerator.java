/*
 * Turns a list of bitmaps into a GIF file by handing the frames, frame interval, destination and
 * listener to one held generator, which cancel() also stops.
 */
package video.movieous.shortvideo;

import android.graphics.Bitmap;

import java.util.List;

import video.movieous.media.listener.UVideoSaveListener;
import video.movieous.shortvideo.gif.GifGenerator;

public class UGifGenerator {
    GifGenerator mGifGenerator = new GifGenerator();

    public void start(List<Bitmap> bitmapList, int frameIntervalMs, String dstFile, UVideoSaveListener saveStateListener) {
        // The third argument is fixed to true, so callers of this class cannot change it.
        mGifGenerator.saveGif(bitmapList, frameIntervalMs, true, dstFile, saveStateListener);
    }

    public void cancel() {
        mGifGenerator.cancel();
    }
}
