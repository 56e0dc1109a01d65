/*
 * Wraps a RenderEngine as the renderer of a UTextureView and turns each call into an engine state
 * change followed by requestRender, so the change shows on the next GL-thread frame. Work that
 * touches GL objects, such as destroying a removed filter or the engine itself, is queued onto the
 * view's GL thread with queueEvent. The output render is both the engine's output and the first
 * render target.
 */
package video.movieous.engine.core;

import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.UBitmapOutputCallback;
import video.movieous.engine.core.reader.BitmapReader;
import video.movieous.engine.view.UTextureView;
import video.movieous.media.listener.UVideoFrameListener;

/**
 * A RenderEngine drawn on a UTextureView's GL thread; changes made from other threads show from
 * the next frame.
 */
public class RenderManager {
    private final UTextureView view;
    private final RenderEngine engine = new RenderEngine();
    private final List<RenderTarget> renderTargets = new ArrayList<>();

    /**
     * output, e.g. a recorder, gets each finished frame and is listed in getRenderTargets().
     */
    public RenderManager(UTextureView view, OffscreenRender input, OffscreenRender output) {
        this.view = view;
        engine.setInput(input);
        if (output != null) {
            engine.setOutput(output);
            // In this class only the constructor adds to this list.
            renderTargets.add(output);
        }
        view.setRenderer(engine);
    }

    /**
     * Appends the render to the filter chain; one already in it keeps its place.
     */
    public void addRender(OffscreenRender render) {
        engine.addFilter(render);
        view.requestRender();
    }

    /**
     * Takes the render out of the chain; its GL objects are freed on the GL thread.
     */
    public void removeRender(OffscreenRender render) {
        // destroy is queued only when the render was in the list, so removing the same render
        // twice frees it once.
        if (engine.filters.remove(render)) {
            view.queueEvent(render::destroy);
        }
        view.requestRender();
    }

    /**
     * Returns the engine's own list, not a copy, so changes made through it reach the chain
     * directly.
     */
    public List<BaseRender> getFilters() {
        return engine.filters;
    }

    public OffscreenRender getInput() {
        return engine.getInput();
    }

    public OutputRender getOutputRender() {
        return engine.getOutputRender();
    }

    public List<RenderTarget> getRenderTargets() {
        return renderTargets;
    }

    /**
     * The next frame is read into one bitmap at the frame's size: the filtered frame, or with
     * withFilter false the input's.
     */
    public void captureFrame(UBitmapOutputCallback callback, boolean withFilter) {
        // A new reader per call gives each capture its own callback.
        BitmapReader reader = new BitmapReader();
        reader.setCallback(callback);
        engine.capture(reader, withFilter);
        view.requestRender();
    }

    public RenderManager setBackgroundColor(int color) {
        engine.setClearColor(color);
        view.requestRender();
        return this;
    }

    public RenderManager setRenderListener(UVideoFrameListener listener) {
        engine.setVideoFrameListener(listener);
        return this;
    }

    /**
     * See RenderEngine.setRenderSize.
     */
    public void setScale(int srcW, int srcH, float dstW, float dstH, int mode) {
        engine.setRenderSize(srcW, srcH, dstW, dstH, mode);
        view.requestRender();
    }

    public void setSurfaceSize(int width, int height) {
        engine.setSurfaceSize(width, height);
    }

    /**
     * Frames are skipped until resume().
     */
    public void stop() {
        // Only sets the flag and requests no render, so no GL work is done here.
        engine.paused = true;
    }

    public void resume() {
        engine.paused = false;
        view.requestRender();
    }

    /**
     * Stops drawing and frees the chain on the GL thread.
     */
    public void release() {
        // Pausing first means frames drawn before the queued release runs are skipped.
        engine.paused = true;
        view.queueEvent(engine::release);
    }
}
