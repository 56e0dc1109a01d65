package video.movieous.engine.image.transition.animation;

import android.graphics.Rect;
import android.graphics.RectF;

import video.movieous.engine.image.util.BitmapUtils;

/**
 * Keeps a centered rect and scales it between the fitted size and that size times the aspect
 * ratio.
 */
public class ScaleRectAnimator extends RectAnimator {
    private float startWidth, startHeight, endWidth, endHeight, centerX, centerY;
    private float sourceAspect, targetAspect;
    private RectF fitRect = new RectF();

    public ScaleRectAnimator(Rect bounds, RectF current, RectF target, float sourceAspect, float targetAspect) {
        super(bounds, current, target);

        this.sourceAspect = sourceAspect;
        this.targetAspect = targetAspect;

        setRect(target);
    }

    @Override
    public RectF rectAt(float progress) {
        this.progress = interpolator.getInterpolation(progress);

        float dw = startWidth + (endWidth - startWidth) * this.progress;
        float dh = startHeight + (endHeight - startHeight) * this.progress;

        current.set(centerX - dw / 2.0f, centerY - dh / 2.0f,
                centerX + dw / 2.0f, centerY + dh / 2.0f);
        return current;
    }

    @Override
    public void setRect(RectF rect) {
        this.target = rect;

        fitRect.set(BitmapUtils.calculateFitRectF(null,
                bounds.width(), bounds.height(),
                rect.width(), rect.height()));

        centerX = bounds.centerX();
        centerY = bounds.centerY();

        // With source aspect 2 and target aspect 1, it grows from half the fitted size to the full
        // fitted size. When the source aspect is smaller, it instead shrinks from the fitted size
        // to the fitted size times sourceAspect / targetAspect.
        if (sourceAspect >= targetAspect) {
            endWidth = fitRect.width();
            endHeight = fitRect.height();
            startHeight = endHeight * (targetAspect / sourceAspect);
            startWidth = endWidth * (targetAspect / sourceAspect);
        } else {
            startWidth = fitRect.width();
            startHeight = fitRect.height();
            endHeight = startHeight * (sourceAspect / targetAspect);
            endWidth = startWidth * (sourceAspect / targetAspect);
        }

        rectAt(this.progress);
    }

    @Override
    public Object valueAt(float progress) {
        return rectAt(progress);
    }
}
