/*
 * Wraps one bitmap for drawing through RenderCanvas: prepare uploads it into a canvas's GL context
 * and keeps the texture id that drawTexture binds. Width and height are read here, so they stay
 * valid after the bitmap is recycled.
 */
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
    /**
     * The canvas last uploaded to; any other canvas passed to prepare causes a new upload.
     */
    private RenderCanvas uploadedTo;

    public BitmapTexture(Bitmap bitmap) {
        this.bitmap = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    public void setAutoRecycle(boolean autoRecycle) {
        this.autoRecycle = autoRecycle;
    }

    /**
     * Uploads the bitmap into the canvas's GL context, once per canvas; false when it is gone.
     */
    public boolean prepare(RenderCanvas canvas) {
        if (uploadedTo != canvas) {
            if (bitmap.isRecycled()) {
                // Recycled pixels cannot be uploaded, so an auto-recycled texture only reaches the
                // first canvas it is prepared for.
                return false;
            }
            textureId = canvas.uploadBitmap(bitmap);
            uploadedTo = canvas;
            if (autoRecycle) {
                bitmap.recycle();
            }
        }
        return true;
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
