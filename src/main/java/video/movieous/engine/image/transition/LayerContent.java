/*
 * Bundles a layer's texture with its full rect, the drawn part current and a scale type; prepare
 * hands off to BitmapTexture.prepare.
 */
package video.movieous.engine.image.transition;

import android.graphics.Rect;

import video.movieous.engine.image.render.BitmapTexture;
import video.movieous.engine.image.render.RenderCanvas;
import video.movieous.engine.image.util.ScaleType;

/**
 * What a layer draws: a texture, its full rect and the part of it (current) that is drawn.
 */
public class LayerContent {
    public Rect rect;
    public final Rect current = new Rect();
    public ScaleType scaleType;
    public BitmapTexture texture;

    /**
     * Uploads the texture into the canvas's GL context when needed; false when there is nothing to
     * draw.
     */
    public boolean prepare(RenderCanvas canvas) {
        // False when there is no texture, or when its bitmap was recycled before it reached this
        // canvas.
        return texture != null && texture.prepare(canvas);
    }
}
