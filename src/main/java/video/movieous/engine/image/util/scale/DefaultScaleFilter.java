/*
 * Scales a bitmap by a factor with filtering, rounding each side and keeping it at least one pixel
 * wide: 3 × 0.1 gives 1.
 */
package video.movieous.engine.image.util.scale;

import android.graphics.Bitmap;

class DefaultScaleFilter implements ScaleFilter {
    @Override
    public Bitmap scale(Bitmap bitmap, float scale) {
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
