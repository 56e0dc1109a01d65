/*
 * Callback that receives one Bitmap produced by a render.
 */
package video.movieous.engine;

import android.graphics.Bitmap;

public interface UBitmapOutputCallback {
    void bitmapOutput(Bitmap bitmap);
}
