/*
 * Returns the same rect at every progress. The rect is held by reference, so any change to it
 * shows up directly in the value.
 */
package video.movieous.engine.image.transition.animation;

import android.graphics.RectF;

public class FixedRectAnimator extends TimedAnimator {

    public RectF rect;

    public FixedRectAnimator(RectF rect) {
        this.rect = rect;
    }

    public RectF rectAt(float progress) {
        return rect;
    }

    public void setRect(RectF rect) {
        this.rect = rect;
    }

    @Override
    public Object valueAt(float progress) {
        return rectAt(progress);
    }
}
