/*
 * Uploads the component's bitmap as the sticker texture. The upload happens when model.content
 * differs from the last uploaded content or model.changed is set, and a bitmap cached under the
 * content key is used unless changed forces model.bitmap. After an upload, changed is cleared and
 * currentContent is recorded, so later draws return early.
 */
package video.movieous.engine.extra.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.text.TextUtils;

import video.movieous.engine.core.util.BitmapDecoder;
import video.movieous.engine.extra.sticker.model.StickerComponent;

public class ImageStickerElement extends StickerElement {

    private String currentContent;

    public ImageStickerElement(Context context, StickerComponent model) {
        super(context, model);
    }

    @Override
    protected void updateTexture() {
        // Fast path: the same non-empty content as last time, with no change flag, keeps the
        // existing texture.
        if (!TextUtils.isEmpty(currentContent)
                && currentContent.equals(model.content)
                && !model.changed) {
            return;
        }
        Bitmap bitmap = bitmapCache.get(model.content);
        if (bitmap == null || bitmap.isRecycled() || model.changed) {
            bitmap = model.bitmap;
            // With no usable bitmap it returns before recording currentContent, so the upload is
            // tried again on the next draw.
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
        }
        if (TextUtils.isEmpty(currentContent) || !currentContent.equals(model.content) || model.changed) {
            if (textureId != 0) {
                int[] textures = new int[1];
                textures[0] = textureId;
                GLES20.glDeleteTextures(1, textures, 0);
                textureId = 0;
            }
            textureId = BitmapDecoder.createTexture(bitmap);
            // Clearing the flag here is what lets the check at the top skip later draws.
            model.changed = false;
        }
        currentContent = model.content;
    }
}
