/*
 * Plays a frame sequence as a looping sticker. The first call fixes startTime. Each call then maps
 * the time elapsed within a model.duration cycle to a frame index, decodes that frame's path on a
 * bitmapCache miss and caches it. A new GL texture replaces the old one only when the index
 * changes.
 */
package video.movieous.engine.extra.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import video.movieous.engine.core.util.BitmapDecoder;
import video.movieous.engine.extra.sticker.model.StickerComponent;

public class AnimatedStickerElement extends StickerElement {
    private int lastFrameIndex = -1;
    private long startTime = -1;

    public AnimatedStickerElement(Context context, StickerComponent model) {
        super(context, model);
    }

    @Override
    protected void updateTexture() {
        if (startTime == -1) {
            startTime = System.currentTimeMillis();
        }
        // Example: duration 1000, frameCount 11, elapsed 2350 ms. Then cycleTime = 350 and index =
        // round(0.01 * 350) = round(3.5) = 4. The index stays within 0..frameCount-1 and reaches
        // 10 at cycleTime 950 or more.
        long cycleTime = (System.currentTimeMillis() - startTime) % model.duration;
        int index = Math.round(1.0f * (model.frameCount - 1) / model.duration * cycleTime);
        String key = model.framePaths.get(index);
        Bitmap bitmap = bitmapCache.get(key);
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = BitmapDecoder.decodeBitmap(context, key, model.width, model.height);
            // On a decode failure it returns before lastFrameIndex is updated, so the same frame
            // is tried again on the next draw and the old texture stays bound.
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
            bitmapCache.put(key, bitmap);
        }
        // Uploads only on a frame change. The previous texture is deleted first so each element
        // owns at most one texture.
        if (lastFrameIndex != index) {
            if (textureId != 0) {
                int[] textures = new int[1];
                textures[0] = textureId;
                GLES20.glDeleteTextures(1, textures, 0);
                textureId = 0;
            }
            textureId = BitmapDecoder.createTexture(bitmap);
        }
        lastFrameIndex = index;
    }
}
