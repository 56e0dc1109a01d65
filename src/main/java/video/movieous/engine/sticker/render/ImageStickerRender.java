package video.movieous.engine.sticker.render;

import android.content.Context;
import android.graphics.Bitmap;

import video.movieous.engine.extra.sticker.model.StickerComponent;

/**
 * Shows a bitmap as the sticker, at a size given with it.
 */
public class ImageStickerRender extends BaseStickerRender {

    public ImageStickerRender(Context context) {
        super(context, StickerComponent.Type.IMAGE);
    }

    /**
     * The bitmap is drawn stretched to width x height.
     */
    public void setImage(Bitmap bitmap, int width, int height) {
        component.bitmap = bitmap;
        component.width = width;
        component.height = height;
        // The content is keyed by the bitmap's identity hash, so each new bitmap gives new
        // content; setContent flags the change either way.
        setContent("sticker-image@" + System.identityHashCode(bitmap));
    }
}
