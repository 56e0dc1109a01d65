/*
 * Pans a rect across an enlarged fitted area. The target size is enlarged by 1 + |pan| on each
 * axis and fitted into bounds. current is then cut back to the unenlarged size, placed at the edge
 * the pan starts from, and moved by pan times its own size as progress runs.
 */
package video.movieous.engine.image.transition.animation;

import android.graphics.Rect;
import android.graphics.RectF;

import video.movieous.engine.image.util.BitmapUtils;

public class PanRectAnimator extends RectAnimator {

    private float dx, dy;
    private float panX, panY;
    private RectF scaledRect = new RectF();
    private RectF startRect = new RectF();

    public PanRectAnimator(Rect bounds, RectF current, RectF target, float panX, float panY) {
        super(bounds, current, target);
        this.panX = panX;
        this.panY = panY;
        setRect(target);
    }

    @Override
    public RectF rectAt(float progress) {
        this.progress = interpolator.getInterpolation(progress);
        current.set(startRect);
        current.offset(dx * this.progress, dy * this.progress);
        return current;
    }

    @Override
    public void setRect(RectF rect) {
        this.target = rect;

        this.scaledRect.set(BitmapUtils.calculateFitRectF(null,
                bounds.width(), bounds.height(),
                rect.width() * (1.0f + Math.abs(this.panX)),
                rect.height() * (1.0f + Math.abs(this.panY))
        ));

        // Dividing by the same factor gives the visible size. With panX 0.5 and a fitted width of
        // 600, current is 400 wide.
        float currentWidth = scaledRect.width() / (1.0f + Math.abs(this.panX));
        float currentHeight = scaledRect.height() / (1.0f + Math.abs(this.panY));

        current.set(0, 0, currentWidth, currentHeight);

        // A positive pan starts at the left (or top) edge and moves right (or down). A negative
        // pan starts at the opposite edge, and zero centers the rect on that axis.
        if (panX > 0f) {
            current.offsetTo(scaledRect.left, current.top);
        } else if (panX < 0f) {
            current.offsetTo(scaledRect.right - current.width(), current.top);
        } else {
            current.offsetTo(scaledRect.centerX() - currentWidth / 2.0f, current.top);
        }

        if (panY > 0f) {
            current.offsetTo(current.left, scaledRect.top);
        } else if (panY < 0f) {
            current.offsetTo(current.left, scaledRect.bottom - current.height());
        } else {
            current.offsetTo(current.left, scaledRect.centerY() - currentHeight / 2.0f);
        }

        startRect.set(current);

        // dx equals the enlarged area's extra width. With width 400 and panX 0.5, dx is 200, which
        // is exactly 600 - 400, so the pan ends at the far edge.
        dx = current.width() * this.panX;
        dy = current.height() * this.panY;

        // Recomputing at the stored progress updates current at once when the target changes.
        rectAt(this.progress);
    }

    @Override
    public Object valueAt(float progress) {
        return rectAt(progress);
    }
}
