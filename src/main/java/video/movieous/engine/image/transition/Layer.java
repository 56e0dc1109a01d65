/*
 * Base for frame parts that draw themselves through onDraw at a total progress and call invalidate
 * to make their host redraw.
 */
package video.movieous.engine.image.transition;

import video.movieous.engine.image.render.RenderCanvas;

/**
 * One drawable part of a movie frame. The host, set when the layer is attached, is asked for a new
 * frame whenever the layer invalidates itself.
 */
public abstract class Layer {
    protected LayerContent content;
    protected boolean visible = true;
    private Runnable host;

    public void attach(Runnable host) {
        this.host = host;
        onAttach();
    }

    public void onAttach() {
    }

    public void invalidate() {
        // Read once, so the null check and the call see the same host.
        Runnable h = host;
        if (h != null) {
            h.run();
        }
    }

    public abstract void onDraw(RenderCanvas canvas, float totalProgress);
}
