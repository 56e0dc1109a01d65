/*
 * Drives a RenderEngine on a private thread that owns an EGL window surface on the view's
 * SurfaceTexture. The UI side and that thread share one lock, which guards the renderer, the event
 * queue and the thread's flags; every change notifies the thread. On each wake-up the thread
 * snapshots the state and runs the queued tasks. If a frame was requested, a new engine gets
 * onSurfaceCreated, a new engine or size gets onSurfaceChanged, and the frame is drawn and
 * swapped. Separately, onMeasure trims the view to a requested aspect ratio and records the
 * resulting preview size.
 */
package video.movieous.engine.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.core.RenderEngine;
import video.movieous.engine.core.env.EglCore;
import video.movieous.engine.core.env.GLEnvironment;
import video.movieous.media.ULog;
import video.movieous.media.UScaleMode;

/**
 * A TextureView that draws its RenderEngine on its own EGL thread. The thread starts when the
 * system hands the view its SurfaceTexture and ends when that texture is destroyed; each
 * requestRender() draws one frame.
 */
public class UTextureView extends TextureView implements GLEnvironment, TextureView.SurfaceTextureListener {
    private static final String TAG = "UTextureView";

    /**
     * Guards renderer, events, glThread and every GLThread flag; all waits and notifies go through
     * it.
     */
    private final Object lock = new Object();
    /**
     * Tasks wait here while no GL thread exists and run once one starts, or when it exits.
     */
    private final List<Runnable> events = new ArrayList<>();
    private RenderEngine renderer;
    private GLThread glThread;
    private float aspectRatio;
    private int rotate90;
    private int previewWidth;
    private int previewHeight;
    private UScaleMode scaleType = UScaleMode.CENTER_INSIDE;

    public UTextureView(Context context) {
        this(context, null);
    }

    public UTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    /**
     * The engine is drawn from the next frame on; it is told of the surface on that frame.
     */
    public void setRenderer(RenderEngine renderer) {
        synchronized (lock) {
            this.renderer = renderer;
        }
        requestRender();
    }

    /**
     * Runs the task on the GL thread before the next frame.
     */
    public void queueEvent(Runnable event) {
        synchronized (lock) {
            events.add(event);
            // Wakes the GL thread even when no frame is requested, so the task runs without a
            // draw.
            lock.notifyAll();
        }
    }

    @Override
    public void requestRender() {
        synchronized (lock) {
            // With no thread yet nothing is lost: a new GLThread starts with a frame requested.
            if (glThread != null) {
                glThread.renderRequested = true;
            }
            lock.notifyAll();
        }
    }

    /**
     * The view keeps width / height at ratio inside the space its parent offers; w and h are the
     * preview size until the next measure. A ratio of 0 leaves the measure as it is.
     */
    public void setAspectRatio(float ratio, int w, int h) {
        aspectRatio = ratio;
        if (w > 0 && h > 0) {
            previewWidth = w;
            previewHeight = h;
        }
        requestLayout();
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    /**
     * An odd count turns the ratio a quarter, e.g. a camera frame shown in landscape. Any thread
     * may call it: the layout is requested on the view's own thread.
     */
    public void setRotate90Degrees(int count) {
        rotate90 = count;
        post(this::requestLayout);
    }

    public UScaleMode getScaleType() {
        return scaleType;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // E.g. ratio 0.75 with one quarter turn becomes 1.333 before fitting.
        float ratio = rotate90 % 2 == 1 && aspectRatio > 0 ? 1 / aspectRatio : aspectRatio;
        if (ratio > 0 && width > 0 && height > 0) {
            // e.g. ratio 0.5625 in 1080x1080 gives 607x1080, ratio 2 gives 1080x540
            if (width > height * ratio) {
                width = (int) (height * ratio);
            } else {
                height = (int) (width / ratio);
            }
            setMeasuredDimension(width, height);
        }
        // After a measure the preview size is the measured size, whether a ratio applied or not.
        previewWidth = width;
        previewHeight = height;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        ULog.i(TAG, "onSurfaceTextureAvailable: " + width + "x" + height);
        synchronized (lock) {
            // Created under the lock so requestRender and the size callback see it; started
            // outside the lock.
            glThread = new GLThread(surface, width, height);
        }
        glThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        synchronized (lock) {
            if (glThread != null) {
                glThread.width = width;
                glThread.height = height;
                // Both flags are set so the next wake-up calls onSurfaceChanged and draws.
                glThread.sizeChanged = true;
                glThread.renderRequested = true;
            }
            lock.notifyAll();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        ULog.i(TAG, "onSurfaceTextureDestroyed");
        GLThread thread;
        synchronized (lock) {
            thread = glThread;
            // Cleared before joining, so later requestRender calls stop touching the old thread.
            glThread = null;
            if (thread != null) {
                thread.exit = true;
            }
            lock.notifyAll();
        }
        if (thread != null) {
            // Joined outside the lock, since the exiting thread must take the lock to run leftover
            // tasks.
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Returning true lets TextureView release the SurfaceTexture; by this point the GL thread
        // has released its EGL surface.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private class GLThread extends Thread {
        private final SurfaceTexture surface;
        private int width;
        private int height;
        /**
         * Both start true, so the first loop sizes and draws the current engine.
         */
        private boolean sizeChanged = true;
        private boolean renderRequested = true;
        private boolean exit;

        GLThread(SurfaceTexture surface, int width, int height) {
            super("UTextureView-GL");
            this.surface = surface;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            EglCore eglCore = new EglCore(null, false);
            EglCore.EglSurface eglSurface = eglCore.createWindowSurface(surface);
            eglSurface.makeCurrent();
            RenderEngine current = null;
            while (true) {
                RenderEngine engine;
                boolean resized;
                List<Runnable> pending;
                int w, h;
                synchronized (lock) {
                    // Wakes for an exit, a frame request or queued tasks; an interrupt is treated
                    // as an exit.
                    while (!exit && !renderRequested && events.isEmpty()) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            exit = true;
                        }
                    }
                    if (exit) {
                        break;
                    }
                    // Tasks and the engine are taken under the lock, then run and drawn outside
                    // it, so callers are not blocked by a frame.
                    pending = new ArrayList<>(events);
                    events.clear();
                    engine = renderer;
                    // A swapped engine also needs the size, even if the surface did not change.
                    resized = sizeChanged || engine != current;
                    boolean draw = renderRequested;
                    sizeChanged = false;
                    renderRequested = false;
                    w = width;
                    h = height;
                    // Tasks alone run without drawing.
                    if (!draw) {
                        engine = null;
                    }
                }
                for (Runnable event : pending) {
                    event.run();
                }
                if (engine == null) {
                    continue;
                }
                if (engine != current) {
                    // A newly seen engine sets up its GL state on this context first.
                    engine.onSurfaceCreated(null, null);
                    current = engine;
                }
                if (resized) {
                    engine.onSurfaceChanged(null, w, h);
                }
                engine.onDrawFrame(null);
                eglSurface.swapBuffers();
            }
            // Leftover tasks run while the context is still current; then the last engine frees
            // its resources before the EGL surface and context go.
            synchronized (lock) {
                for (Runnable event : events) {
                    event.run();
                }
                events.clear();
            }
            if (current != null) {
                current.onSurfaceDestroyed();
            }
            eglSurface.release();
            eglCore.release();
        }
    }
}
