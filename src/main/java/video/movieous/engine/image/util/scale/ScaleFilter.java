/*
 * The contract BitmapScaler uses to produce a scaled bitmap from a source and a factor.
 */
package video.movieous.engine.image.util.scale;

import android.graphics.Bitmap;

interface ScaleFilter {
    Bitmap scale(Bitmap bitmap, float scale);
}
