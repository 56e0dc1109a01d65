/*
 * Lays children out as a RelativeLayout and mirrors every drawing pass of them into the Surface
 * set through setSurface.
 */
package video.movieous.engine.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Surface;
import android.widget.RelativeLayout;

import video.movieous.engine.view.glview.GLSurfaceHost;

/**
 * A RelativeLayout whose children are drawn on screen and into the recording surface.
 */
public class URelativeLayout extends RelativeLayout implements GLSurfaceHost {
    private volatile Surface surface;

    public URelativeLayout(Context context) {
        super(context);
    }

    public URelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSurface(Surface surface) {
        // Stored volatile and followed by postInvalidate, so the first frame reaches a new surface
        // without waiting for other changes, whatever thread sets it.
        this.surface = surface;
        postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        GLSurfaceHost.drawInto(surface, super::dispatchDraw);
    }
}
