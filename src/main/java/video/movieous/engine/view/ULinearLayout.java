/*
 * Draws its children twice on each pass, once on screen and once into an optional Surface handed
 * in through setSurface.
 */
package video.movieous.engine.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Surface;
import android.widget.LinearLayout;

import video.movieous.engine.view.glview.GLSurfaceHost;

/**
 * A LinearLayout whose children are drawn on screen and into the recording surface.
 */
public class ULinearLayout extends LinearLayout implements GLSurfaceHost {
    private volatile Surface surface;

    public ULinearLayout(Context context) {
        super(context);
    }

    public ULinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSurface(Surface surface) {
        // The field is volatile and followed by postInvalidate, so any thread may set it and a
        // redraw pushes the first frame.
        this.surface = surface;
        postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // super::dispatchDraw skips this override, so the second pass does not recurse.
        GLSurfaceHost.drawInto(surface, super::dispatchDraw);
    }
}
