/*
 * Slides a rect, fitted into bounds with the target's proportions, from x 0 to the right edge of
 * bounds, centered vertically. setRect recomputes the start rect and slide distance; rectAt writes
 * into the shared current rect.
 */
package video.movieous.engine.image.transition.animation;

import android.graphics.Rect;
import android.graphics.RectF;

import video.movieous.engine.image.util.BitmapUtils;

public class HorizontalSlideAnimator extends RectAnimator {

    private RectF fitRect = new RectF();
    private RectF startRect = new RectF();
    private float slideDistance;

    public HorizontalSlideAnimator(Rect bounds, RectF current, RectF target) {
        super(bounds, current, target);
        setRect(target);
    }

    @Override
    public RectF rectAt(float progress) {
        this.progress = interpolator.getInterpolation(progress);
        current.set(startRect);
        current.offset(slideDistance * this.progress, 0);
        return current;
    }

    @Override
    public void setRect(RectF rect) {
        this.target = rect;

        fitRect.set(BitmapUtils.calculateFitRectF(null,
                bounds.width(), bounds.height(),
                rect.width(), rect.height()));

        float centerY = bounds.centerY();
        float height = fitRect.height();

        startRect.set(0, centerY - height / 2.0f, fitRect.width(), centerY + height / 2.0f);

        // With bounds 1000 wide and a fitted width of 600, the rect slides 400 and ends with its
        // right edge at 1000.
        slideDistance = bounds.width() - fitRect.width();

        // Recomputing at the stored progress updates current at once when the target changes.
        rectAt(this.progress);
    }

    @Override
    public Object valueAt(float progress) {
        return rectAt(progress);
    }
}
