/*
 * Offers a chainable front for editing one still image. A bitmap is given directly or loaded from
 * a path, then background color, edge blur, stickers, paint layers and text layers are applied,
 * and the result is saved to a file through a callback. Every call goes to one edit manager
 * created with this object, so all settings land on the same state. init() supplies the texture
 * view that the manager draws into, and release() ends its use. Most setters return this for
 * chaining.
 */
package video.movieous.shortvideo;

import android.graphics.Bitmap;

import video.movieous.engine.UBitmapOutputCallback;
import video.movieous.media.UConstants;
import video.movieous.engine.view.UPaintView;
import video.movieous.engine.view.UTextView;
import video.movieous.engine.view.UTextureView;
import video.movieous.media.listener.UVideoFrameListener;
import video.movieous.shortvideo.editor.ImageEditManager;

public class UImageEditManager {
    private ImageEditManager mImageEditManager = new ImageEditManager();

    public UImageEditManager init(UTextureView textureView) {
        mImageEditManager.initialize(textureView);
        return this;
    }

    public UImageEditManager setBitmap(Bitmap bitmap) {
        mImageEditManager.setBitmap(bitmap);
        return this;
    }

    public UImageEditManager setFilePath(String srcPath) {
        // Loads the file without a target size. The three-argument overload uses a separate
        // scaled-load call.
        mImageEditManager.loadBitmap(srcPath);
        return this;
    }

    /**
     * Loads the file scaled to the given width and height, for example 720 by 1280, instead of
     * using the unsized load.
     */
    public UImageEditManager setFilePath(String srcPath, int width, int height) {
        mImageEditManager.loadScaledBitmap(srcPath, width, height);
        return this;
    }

    public Bitmap getBitmap() {
        return mImageEditManager.getBitmap();
    }

    public UImageEditManager setBackgroundColor(int color) {
        mImageEditManager.setBackgroundColor(color);
        return this;
    }


    /**
     * Passes the no-custom-offset constant on both axes, so no explicit blur offset is given.
     */
    public UImageEditManager setEdgeBlurEnabled(boolean enabled, int level) {
        mImageEditManager.setEdgeBlur(enabled, level, UConstants.NO_CUSTOM_EDGE_BLUR_OFFSET, UConstants.NO_CUSTOM_EDGE_BLUR_OFFSET);
        return this;
    }

    /**
     * Same as the two-argument form, but with explicit X and Y offsets for the blur.
     */
    public UImageEditManager setEdgeBlurEnabled(boolean enabled, int level, float offsetX, float offsetY) {
        mImageEditManager.setEdgeBlur(enabled, level, offsetX, offsetY);
        return this;
    }

    /**
     * Sends level 0 and the no-offset constants, whatever level was set before. For example,
     * calling it after setEdgeBlurEnabled(true, 5) forwards level 0.
     */
    public UImageEditManager setEdgeBlurEnabled(boolean enabled) {
        setEdgeBlurEnabled(enabled, 0);
        return this;
    }

    public UImageEditManager setVideoFrameListener(UVideoFrameListener videoFrameListener) {
        // The second argument of the inner call is fixed to false, and this wrapper offers no way
        // to set it.
        mImageEditManager.setVideoFrameListener(videoFrameListener, false);
        return this;
    }

    /**
     * Returns nothing, so the result of the save arrives only through the callback.
     */
    public void save(String dstPath, UBitmapOutputCallback bitmapOutputCallback) {
        mImageEditManager.saveToFile(dstPath, bitmapOutputCallback);
    }

    public void release() {
        mImageEditManager.release();
    }

    public UImageEditManager addSticker(USticker sticker) {
        mImageEditManager.addSticker(sticker);
        return this;
    }

    public void removeSticker(USticker sticker) {
        mImageEditManager.removeSticker(sticker);
    }

    public void addPaintView(UPaintView paintView) {
        mImageEditManager.addPaintView(paintView);
    }

    public void removePaintView(UPaintView paintView) {
        mImageEditManager.removePaintView(paintView);
    }

    public void addTextView(UTextView textView) {
        mImageEditManager.addTextView(textView);
    }

    public void removeTextView(UTextView textView) {
        mImageEditManager.removeTextView(textView);
    }
}
