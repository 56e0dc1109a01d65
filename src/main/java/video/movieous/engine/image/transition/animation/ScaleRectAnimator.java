package video.movieous.engine.image.transition.animation;

import android.graphics.Rect;
import android.graphics.RectF;

import video.movieous.engine.image.util.BitmapUtils;

/**
 * Keeps a centered rect and scales it from its start size to its end size. The two are in the
 * ratio endShrink : startShrink, and the larger one is the fitted size.
 */
public class ScaleRectAnimator extends RectAnimator {
    private float startWidth, startHeight, endWidth, endHeight, centerX, centerY;
    private float startShrink, endShrink;
    private RectF fitRect = new RectF();

    public ScaleRectAnimator(Rect bounds, RectF current, RectF target, float startShrink, float endShrink) {
        super(bounds, current, target);

        this.startShrink = startShrink;
        this.endShrink = endShrink;

        setRect(target);
    }

    @Override
    public RectF rectAt(float progress) {
        this.progress = interpolator.getInterpolation(progress);

        float width = startWidth + (endWidth - startWidth) * this.progress;
        float height = startHeight + (endHeight - startHeight) * this.progress;

        current.set(centerX - width / 2.0f, centerY - height / 2.0f,
                centerX + width / 2.0f, centerY + height / 2.0f);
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

        // With startShrink 2 and endShrink 1, it grows from half the fitted size to the full
        // fitted size. When startShrink is smaller, it instead shrinks from the fitted size
        // to the fitted size times startShrink / endShrink.
        if (startShrink >= endShrink) {
            endWidth = fitRect.width();
            endHeight = fitRect.height();
            startHeight = endHeight * (endShrink / startShrink);
            startWidth = endWidth * (endShrink / startShrink);
        } else {
            startWidth = fitRect.width();
            startHeight = fitRect.height();
            endHeight = startHeight * (startShrink / endShrink);
            endWidth = startWidth * (startShrink / endShrink);
        }

        rectAt(this.progress);
    }

    @Override
    public Object valueAt(float progress) {
        return rectAt(progress);
    }
}
