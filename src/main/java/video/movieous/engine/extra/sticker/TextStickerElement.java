/*
 * Renders model.content to a text bitmap and uploads it as the sticker texture. The bitmap is
 * styled when textStyle is set and plain otherwise. A new bitmap is fitted to model.width by
 * recomputing model.height, which also resizes model.anchor, and is cached under the text. Work is
 * skipped while the text is unchanged and model.changed is clear.
 */
package video.movieous.engine.extra.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.text.TextUtils;

import video.movieous.engine.core.util.BitmapDecoder;
import video.movieous.engine.extra.sticker.model.StickerComponent;

public class TextStickerElement extends StickerElement {

    private String currentText;

    public TextStickerElement(Context context, StickerComponent model) {
        super(context, model);
    }

    @Override
    protected void updateTexture() {
        if (!TextUtils.isEmpty(currentText)
                && currentText.equals(model.content)
                && !model.changed) {
            return;
        }
        // A cached bitmap for this text is reused unless changed forces a fresh render.
        Bitmap bitmap = bitmapCache.get(model.content);
        if (bitmap == null || bitmap.isRecycled() || model.changed) {
            if (model.textStyle != null) {
                bitmap = BitmapDecoder.createStyledTextBitmap(model.content, model.textStyle);
            } else {
                // Text size is 2 * width / length. For example, a width of 200 and a 4-character
                // text give 100. Empty content counts as one character.
                bitmap = BitmapDecoder.createTextBitmap(model.content, 2 * model.width / Math.max(1, model.content.length()), model.textColor);
            }
            if (bitmap == null || bitmap.isRecycled()) {
                // On failure it returns before currentText is set, so rendering is tried again on
                // the next draw.
                return;
            }
            // Keeps the aspect ratio at model.width. Example: width 200 and a 400x100 bitmap give
            // height 200 * 100 / 400 = 50, and the bitmap is scaled to 200x50.
            if (bitmap.getWidth() != model.width || bitmap.getHeight() != model.height) {
                model.height = (int) (model.width * bitmap.getHeight() * 1.0f / bitmap.getWidth());
                bitmap = BitmapDecoder.scaleBitmap(bitmap, model.width, model.height);
            }
            // The anchor size follows the new height so updateVertices places the quad at the
            // fitted size.
            model.anchor.width = model.width;
            model.anchor.height = model.height;
            bitmapCache.put(model.content, bitmap);
        }
        // Reached for cache hits too, so every text change swaps in a new texture and deletes the
        // old one.
        if (textureId != 0) {
            int[] textures = new int[1];
            textures[0] = textureId;
            GLES20.glDeleteTextures(1, textures, 0);
            textureId = 0;
        }
        textureId = BitmapDecoder.createTexture(bitmap);
        model.changed = false;
        currentText = model.content;
    }
}
