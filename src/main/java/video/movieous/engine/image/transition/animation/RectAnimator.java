/*
 * Base for animators that write their result into a caller-supplied current rect within a bounds
 * rect. Subclasses compute current in rectAt and rebuild their cached geometry in setRect. The
 * base rectAt only records progress and returns current unchanged.
 */
package video.movieous.engine.image.transition.animation;

import android.graphics.Rect;
import android.graphics.RectF;

public abstract class RectAnimator extends TimedAnimator {
    protected RectF target, current;
    protected Rect bounds;
    protected float progress;

    public RectAnimator(Rect bounds, RectF current, RectF target) {
        this.current = current;
        this.bounds = bounds;
        this.target = target;
    }

    public RectF rectAt(float progress) {
        this.progress = progress;
        return current;
    }

    public abstract void setRect(RectF rect);

    @Override
    public Object valueAt(float progress) {
        return rectAt(progress);
    }
}
