/*
 * Drives one render chain as a GLSurfaceView renderer. onDrawFrame renders the input, feeds each
 * filter the previous stage's texture after sizing it to that stage, lets the frame listener swap
 * the texture, then serves the extra output, pending captures and the OutputRender in that order.
 * Filters and capture requests may come from other threads; captures wait in two parallel lists
 * under one lock and are drained once per frame. Surface callbacks forward sizes to the output
 * render and the listener, and a destroyed surface resets every stage so the next context rebuilds
 * them.
 */
package video.movieous.engine.core;

import android.graphics.Color;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import video.movieous.engine.core.reader.BitmapReader;
import video.movieous.engine.media.transcode.SurfaceInput;
import video.movieous.media.listener.UVideoFrameListener;

/**
 * One render chain on one GL thread: the input draws at its own size, each filter draws the
 * previous stage's texture at that size, the frame listener may replace the result, the extra
 * output gets it, and the output render draws it onto the current surface.
 */
public class RenderEngine implements GLSurfaceView.Renderer {
    /**
     * Copy-on-write, so addFilter from another thread doesn't disturb a frame iterating the list;
     * a filter added mid-frame draws from the next frame on.
     */
    final List<BaseRender> filters = new CopyOnWriteArrayList<>();
    private final OutputRender outputRender = new OutputRender();
    /**
     * Parallel to captureFiltered: entry i of each belongs to the same request, and both change
     * only together under the captures lock.
     */
    private final List<BitmapReader> captures = new ArrayList<>();
    private final List<Boolean> captureFiltered = new ArrayList<>();
    private OffscreenRender input;
    private OffscreenRender output;
    private UVideoFrameListener frameListener;
    /**
     * Read on the GL thread without locking; volatile lets the next frame see a pause set from
     * another thread.
     */
    volatile boolean paused;

    public RenderEngine() {
        outputRender.setClearColor(Color.BLACK);
    }

    public void setInput(OffscreenRender input) {
        this.input = input;
        // A surface input is handed this engine; other inputs are only stored.
        if (input instanceof SurfaceInput) {
            ((SurfaceInput) input).setRenderer(this);
        }
    }

    public OffscreenRender getInput() {
        return input;
    }

    /**
     * An extra stage that gets each finished frame, e.g. a recorder.
     */
    public void setOutput(OffscreenRender output) {
        this.output = output;
    }

    /**
     * A filter already in the chain is not added again.
     */
    public void addFilter(BaseRender filter) {
        if (filter != null && !filters.contains(filter)) {
            filters.add(filter);
        }
    }

    /**
     * Its onDrawFrame gets the filtered frame; the texture it returns is the one passed on.
     */
    public void setVideoFrameListener(UVideoFrameListener listener) {
        frameListener = listener;
    }

    public OutputRender getOutputRender() {
        return outputRender;
    }

    /**
     * The frame, srcW x srcH, is shown in a dstW x dstH area centred on the surface, fitted by
     * mode (1001 stretch, 1002 centre crop, 1003 centre inside).
     */
    public void setRenderSize(int srcW, int srcH, float dstW, float dstH, int mode) {
        // The target size is rounded to whole pixels, so 719.6 becomes 720.
        outputRender.setTargetSize(srcW, srcH, Math.round(dstW), Math.round(dstH), mode);
    }

    public void setClearColor(int color) {
        outputRender.setClearColor(color);
    }

    void setSurfaceSize(int width, int height) {
        outputRender.setSurfaceSize(width, height);
    }

    /**
     * The next frame is read into the reader: the finished frame, or with filtered false the
     * input's.
     */
    void capture(BitmapReader reader, boolean filtered) {
        synchronized (captures) {
            captures.add(reader);
            captureFiltered.add(filtered);
        }
    }

    /**
     * Frees the GL objects of the whole chain, so the next frame builds them for the context
     * that is current then.
     */
    public void prepare() {
        for (BaseRender stage : stages()) {
            stage.reset();
        }
    }

    /**
     * Frees the chain; needs its GL context current.
     */
    public void release() {
        for (BaseRender stage : stages()) {
            stage.destroy();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (frameListener != null) {
            frameListener.onSurfaceCreated();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        setSurfaceSize(width, height);
        if (frameListener != null) {
            frameListener.onSurfaceChanged(width, height);
        }
    }

    /**
     * The surface and its context are going away: the chain's GL objects are freed and are built
     * again on the next surface.
     */
    public void onSurfaceDestroyed() {
        if (frameListener != null) {
            frameListener.onSurfaceDestroyed();
        }
        // Resetting deletes the GL objects while this context still exists; the first frame on a
        // new surface builds them afresh.
        prepare();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // A paused engine or one without input returns without drawing anything.
        if (paused || input == null) {
            return;
        }
        input.render();
        BaseRender last = input;
        int texture = input.getOutputTexture();
        for (BaseRender filter : filters) {
            // Every filter gets the previous stage's size, so the whole chain runs at the input's
            // size.
            filter.setRenderSize(last.getWidth(), last.getHeight());
            filter.onTextureReady(texture, last);
            texture = filter.getOutputTexture();
            last = filter;
        }
        if (frameListener != null) {
            // The texture returned is taken to have the last stage's size for everything after it.
            texture = frameListener.onDrawFrame(texture, last.getWidth(), last.getHeight());
        }
        if (output != null) {
            // The extra output gets the listener's texture, so it sees the same frame as the
            // screen.
            output.onTextureReady(texture, last);
        }
        // Captures run before the screen draw and read through their own render rather than from
        // the surface.
        readCaptures(texture, last);
        outputRender.onTextureReady(texture, last);
    }

    private void readCaptures(int texture, BaseRender last) {
        List<BitmapReader> readers;
        List<Boolean> filtered;
        synchronized (captures) {
            readers = new ArrayList<>(captures);
            filtered = new ArrayList<>(captureFiltered);
            captures.clear();
            captureFiltered.clear();
        }
        for (int i = 0; i < readers.size(); i++) {
            // An unfiltered capture reads the input's texture at the input's size, before any
            // filter.
            BaseRender source = filtered.get(i) ? last : input;
            BitmapReader reader = readers.get(i);
            reader.setRenderSize(source.getWidth(), source.getHeight());
            reader.onTextureReady(filtered.get(i) ? texture : input.getOutputTexture(), source);
            // Each reader serves one frame and is destroyed once it has read it.
            reader.destroy();
        }
    }

    /**
     * Order: input, filters, extra output, then the output render, which is always present.
     */
    private List<BaseRender> stages() {
        List<BaseRender> stages = new ArrayList<>();
        if (input != null) {
            stages.add(input);
        }
        stages.addAll(filters);
        if (output != null) {
            stages.add(output);
        }
        stages.add(outputRender);
        return stages;
    }
}
