/*
 * Lets a layout mirror its children into a Surface; drawInto does the locking, clearing and
 * posting for one frame.
 */
package video.movieous.engine.view.glview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Surface;

import java.util.function.Consumer;

/**
 * A layout whose children are also drawn into a Surface that feeds a GL texture, so the layout's
 * content can be recorded.
 */
public interface GLSurfaceHost {
    /**
     * From now on the children are drawn into surface as well; null stops it.
     */
    void setSurface(Surface surface);

    /**
     * Draws one frame of the children into the surface; a surface that is gone is skipped.
     */
    static void drawInto(Surface surface, Consumer<Canvas> drawChildren) {
        if (surface == null || !surface.isValid()) {
            return;
        }
        Canvas canvas = surface.lockCanvas(null);
        try {
            // CLEAR wipes the previous frame's pixels, which a transparent fill alone would only
            // blend over.
            canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
            drawChildren.accept(canvas);
        } finally {
            // Posting in finally keeps the surface from staying locked if drawing throws.
            surface.unlockCanvasAndPost(canvas);
        }
    }
}
