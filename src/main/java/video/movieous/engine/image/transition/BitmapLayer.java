/*
 * Draws one bitmap as a layer. setBitmap stores the bitmap, target rect and opacity and clears any
 * cached content. The next onDraw then builds a texture-backed LayerContent that covers the whole
 * bitmap, and draws it into the target rect at that opacity. The content field is read and written
 * under the object's lock, and drawing works from a reference taken inside that lock.
 */
package video.movieous.engine.image.transition;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import video.movieous.engine.image.render.BitmapTexture;
import video.movieous.engine.image.render.RenderCanvas;
import video.movieous.engine.image.util.ScaleType;

public class BitmapLayer extends Layer implements Cloneable {

    private Bitmap bitmap;
    private RectF targetRect;
    private float opacity;

    public void setBitmap(Bitmap bitmap, RectF currentRect, float opacity) {
        this.bitmap = bitmap;
        // The rect is copied, so later changes to the caller's rect do not move this layer.
        targetRect = new RectF(currentRect);
        this.opacity = opacity;
        synchronized (this) {
            // Clearing content makes the next onDraw rebuild the texture from the new bitmap.
            content = null;
        }
    }

    @Override
    public void onAttach() {
        invalidate();
    }

    @Override
    public void onDraw(RenderCanvas canvas, float totalProgress) {
        LayerContent drawn;
        synchronized (this) {
            if (content == null && bitmap != null && targetRect != null) {
                BitmapTexture texture = new BitmapTexture(bitmap);
                texture.setAutoRecycle(false);
                content = new LayerContent();
                // The source rect spans the whole bitmap, for example 0,0 to 640,480 for a 640×480
                // bitmap, and current starts out equal to it.
                content.rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                content.current.set(content.rect);
                content.scaleType = ScaleType.FIT_XY;
                content.texture = texture;
                invalidate();
            }
            // Drawn from this copy, which a setBitmap on another thread cannot clear midway.
            drawn = content;
        }

        // The texture is built before the visibility check, so a hidden layer still has it ready
        // when it is shown.
        if (!visible) {
            return;
        }

        // Nothing is drawn this frame unless prepare succeeds.
        if (drawn != null && drawn.prepare(canvas)) {
            canvas.save();
            // The alpha is set between a save and a restore, which bounds the state change to this
            // one draw.
            canvas.setAlpha(opacity);
            canvas.drawTexture(drawn.texture, drawn.current, targetRect);
            canvas.restore();
        }
    }

    /**
     * The copy shares the same bitmap object but gets its own copy of the target rect and fresh,
     * unbuilt content.
     */
    public BitmapLayer copy() {
        BitmapLayer copy = new BitmapLayer();
        copy.setBitmap(bitmap, targetRect, opacity);
        return copy;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
