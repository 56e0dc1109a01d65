package video.movieous.engine.image.render;

import android.graphics.Bitmap;

/**
 * A bitmap drawn as a GL texture. With auto-recycle on (the default), the bitmap is recycled once
 * it has been uploaded.
 */
public class BitmapTexture {
    private final Bitmap bitmap;
    private final int width, height;
    private boolean autoRecycle = true;
    private int textureId;

    public BitmapTexture(Bitmap bitmap) {
        this.bitmap = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    public void setAutoRecycle(boolean autoRecycle) {
        this.autoRecycle = autoRecycle;
    }

    public boolean prepare(RenderCanvas canvas) {
        if (textureId == 0) {
            if (bitmap.isRecycled()) {
                return false;
            }
            textureId = canvas.uploadBitmap(bitmap);
            if (autoRecycle) {
                bitmap.recycle();
            }
        }
        return textureId != 0;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
