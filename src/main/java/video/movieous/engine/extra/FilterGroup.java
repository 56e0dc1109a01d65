/*
 * Chains offscreen filters so each one's output texture becomes the next one's input, then hands
 * the last texture to the group's own targets. Every method that walks or changes the filter list
 * holds the list's lock, so filters can be added from another thread while frames flow. destroy,
 * reset and setRenderSize pass the call on to each member.
 */
package video.movieous.engine.extra;

import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.core.BaseRender;
import video.movieous.engine.core.OffscreenRender;
import video.movieous.engine.core.OffscreenRenderPipeline;
import video.movieous.engine.core.RenderTarget;

public class FilterGroup extends OffscreenRenderPipeline {

    /**
     * Insertion order is draw order; addFilter ignores an instance that is already in the list.
     */
    protected final List<OffscreenRender> filters = new ArrayList<>();

    @Override
    public void destroy() {
        super.destroy();
        synchronized (filters) {
            for (BaseRender filter : filters) {
                filter.destroy();
            }
        }
    }

    @Override
    public void reset() {
        synchronized (filters) {
            for (BaseRender filter : filters) {
                filter.reset();
            }
        }
    }

    @Override
    public void setRenderSize(int width, int height) {
        synchronized (filters) {
            for (BaseRender filter : filters) {
                filter.setRenderSize(width, height);
            }
        }
    }

    @Override
    public void onTextureReady(int textureId, BaseRender renderer) {
        // Pre-draw tasks run before the lock is taken, and post-draw tasks after it is released.
        runPendingTasks(preDrawTasks);
        synchronized (filters) {
            // Each filter gets the previous stage as its parent, so size-dependent filters such as
            // a crop read the dimensions of the stage before them rather than those of the source.
            BaseRender parent = renderer;
            for (OffscreenRender filter : filters) {
                filter.onTextureReady(textureId, parent);
                textureId = filter.getOutputTexture();
                parent = filter;
            }
            // With an empty list the input texture passes straight through to the targets, with
            // the original renderer as parent.
            outputTexture = textureId;
            for (RenderTarget target : targets) {
                target.onTextureReady(textureId, parent);
            }
        }
        runPendingTasks(postDrawTasks);
        onDrawFinished();
    }

    public void addFilter(OffscreenRender filter) {
        synchronized (filters) {
            if (!filters.contains(filter)) {
                filters.add(filter);
            }
        }
    }

}
