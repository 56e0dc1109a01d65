/*
 * Moves the held rect by fractions of its own size. At eased progress p, the offset is p * width *
 * fractionX and p * height * fractionY.
 */
package video.movieous.engine.image.transition.animation;

import android.graphics.RectF;

public class OffsetRectAnimator extends FixedRectAnimator {
    private RectF currentRect = new RectF();
    private float fractionX, fractionY;
    /**
     * Kept so setRect can recompute at the current progress.
     */
    private float progress;

    public OffsetRectAnimator(RectF rect, float fractionX, float fractionY) {
        super(rect);
        this.fractionX = fractionX;
        this.fractionY = fractionY;
    }

    @Override
    public RectF rectAt(float progress) {
        this.progress = interpolator.getInterpolation(progress);
        currentRect.set(rect);
        // With fractionX 0.5 on a rect 200 wide, the rect ends up moved 100 to the right at full
        // progress.
        currentRect.offset(this.progress * rect.width() * fractionX, this.progress * rect.height() * fractionY);
        return currentRect;
    }

    @Override
    public void setRect(RectF rect) {
        super.setRect(rect);
        rectAt(progress);
    }

    @Override
    public Object valueAt(float progress) {
        return rectAt(progress);
    }
}
