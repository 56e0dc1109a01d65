/*
 * Holds a sticker's two anchor points, fixed at construction, next to public size and rotation
 * fields that callers change directly.
 */
package video.movieous.engine.extra.sticker.model;

import android.graphics.PointF;

/**
 * Two anchor points and the size of the space they lie in. A rotation of Integer.MAX_VALUE means
 * the angle is derived from the points.
 */
public class StickerAnchors {
    public int width;
    public int height;
    /**
     * The int marker is widened to float here, and a later == Integer.MAX_VALUE test widens it the
     * same way, so the marker still matches.
     */
    public float rotation = Integer.MAX_VALUE;
    private final float startX, startY, endX, endY;

    public StickerAnchors(float startX, float startY, float endX, float endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    /**
     * A new point on each call: StickerElement.updateVertices scales the points it gets in place.
     */
    public PointF getStartPoint() {
        return new PointF(startX, startY);
    }

    public PointF getEndPoint() {
        return new PointF(endX, endY);
    }
}
