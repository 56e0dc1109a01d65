/*
 * Edits one still image on a texture view, using the shared record-manager base for overlays and
 * rendering. A bitmap that is set directly or decoded from a path becomes an image engine, and its
 * render manager is attached to the texture view. saveToFile turns the overlay views into stickers
 * at the target size, captures one rendered frame, writes it to a file and then removes those
 * temporary stickers. Each new bitmap builds a new engine and render manager.
 */
package video.movieous.shortvideo.editor;

import android.graphics.Bitmap;
import android.view.View;

import video.movieous.engine.EngineFactory;
import video.movieous.engine.UBitmapOutputCallback;
import video.movieous.engine.core.util.BitmapDecoder;
import video.movieous.media.UScaleMode;
import video.movieous.engine.image.ImageEngine;
import video.movieous.engine.view.UPaintView;
import video.movieous.engine.view.UTextView;
import video.movieous.engine.view.UTextureView;
import video.movieous.media.ULog;
import video.movieous.media.base.util.BitmapFiles;
import video.movieous.media.base.util.ContextHolder;
import video.movieous.shortvideo.base.BaseRecordManager;
import video.movieous.shortvideo.record.preview.StickerItem;

public class ImageEditManager extends BaseRecordManager {
    private Bitmap bitmap;
    private int targetWidth;
    private int targetHeight;

    private ImageEngine imageEngine;

    @Override
    public void initialize(UTextureView textureView) {
        // The tag is set before super.initialize so that the base class logs under this name.
        TAG = "ImageEditManager";
        super.initialize(textureView);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        initRenderManager();
    }

    public void loadBitmap(String path) {
        bitmap = BitmapDecoder.decodeBitmap(ContextHolder.getContext(), path);
        initRenderManager();
    }

    public void loadScaledBitmap(String path, int width, int height) {
        // The bitmap is decoded at a scaled size from the given width and height, then the
        // rendering is rebuilt for it.
        bitmap = BitmapDecoder.decodeBitmap(ContextHolder.getContext(), path, width, height);
        initRenderManager();
    }


    public Bitmap getBitmap() {
        return bitmap;
    }

    public void saveToFile(String outFile, final UBitmapOutputCallback callback) {
        if (renderManager == null || textureView == null) {
            ULog.e(TAG, "save error");
            return;
        }

        // A fixed duration of 100 ms is set before the views are turned into stickers.
        videoDurationMs = 100;
        // Overlay views are turned into stickers at the target size, so the saved image keeps the
        // size of the first bitmap.
        convertViewsToStickers(targetWidth, targetHeight, true);
        renderManager.captureFrame(new UBitmapOutputCallback() {
            @Override
            public void bitmapOutput(Bitmap bitmap) {
                // The file is written before the caller is notified. The caller receives the
                // same bitmap, or null when the file could not be written.
                boolean written = writeBitmapFile(bitmap, outFile);
                if (callback != null) {
                    callback.bitmapOutput(written ? bitmap : null);
                }
                removeViewStickers();
            }
        }, true);
        // Asking for a render draws a frame, and the capture callback above receives that frame.
        textureView.requestRender();
    }

    //写入文件
    private boolean writeBitmapFile(Bitmap bitmap, String file) {
        boolean ret = BitmapFiles.saveBitmap(bitmap, file);
        ULog.i(TAG, "writeFile, outfile = " + file + ", ret = " + ret);
        return ret;
    }


    @Override
    protected void initRenderManager() {
        // A missing or recycled bitmap only logs an error, so the previous engine and render
        // manager stay in use.
        if (bitmap == null || bitmap.isRecycled()) {
            ULog.e(TAG, "createRenderManager error, mBitmap is null or is recycled");
            return;
        }

        videoWidth = bitmap.getWidth();
        videoHeight = bitmap.getHeight();
        // The target size is only taken from the first loaded bitmap; later bitmaps keep that size
        // while the video size follows each bitmap.
        if (targetWidth == 0 || targetHeight == 0) {
            targetWidth = videoWidth;
            targetHeight = videoHeight;
        }
        ULog.i(TAG, "input: w =" + videoWidth + ", h = " + videoHeight);
        imageEngine = EngineFactory.fromBitmap(bitmap);
        // The render manager is assigned here, before super.initRenderManager runs, so the base
        // class works with the new engine.
        renderManager = imageEngine.attach(textureView).setBackgroundColor(backgroundColor).setRenderListener(this);
        if (textureView.getScaleType() == UScaleMode.CENTER_INSIDE) {
            resolveScale(textureView.getPreviewWidth(), textureView.getPreviewHeight(), 1003);
        }
        super.initRenderManager();
    }


    private void removeViewStickers() {
        // This undoes the stickers that were added for one save, so the overlay views are not
        // drawn twice after saving.
        if (viewStickers == null || viewStickers.isEmpty()) return;
        for (StickerItem entry : viewStickers) {
            removeSticker(entry.sticker);
        }
    }

    @Override
    public int getCurrentTime() {
        // A still image has no timeline, so the position is always 0.
        return 0;
    }

    @Override
    public boolean isPlaying() {
        // Always reports true, because the single image is rendered continuously and is never
        // paused.
        return true;
    }


    @Override
    public void removePaintView(UPaintView paintView) {
        // The view's sticker is removed before the base class drops the view, so no copy of it
        // stays in the render.
        removeView(paintView);
        super.removePaintView(paintView);
    }

    @Override
    public void removeTextView(UTextView textView) {
        removeView(textView);
        super.removeTextView(textView);
    }

    private void removeView(View view) {
        // The loop does not stop at the first match, so every sticker linked to the view is
        // removed.
        for (StickerItem entry : viewStickers) {
            if (entry.view.equals(view)) {
                ULog.i(TAG, "remove paint view sticker");
                removeSticker(entry.sticker);
            }
        }
    }

}
