/*
 * Runs a dedicated thread that draws a texture onto a window surface, using an EGL context shared
 * with the thread that supplied the window. create starts the thread and returns once it is
 * running. setWindow hands over a window and texture id and blocks until the thread has built its
 * EGL surface. requestDraw queues one draw per call. release blocks until the thread has torn down
 * its EGL objects and exited. All state is shared through lock, which every handoff between the
 * callers and the render thread uses both to guard and to signal.
 */
package video.movieous.engine.media.recorder;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

import video.movieous.engine.core.RenderFrame;
import video.movieous.engine.core.env.EglCore;

public final class RenderHandler implements Runnable {
    private final Object lock = new Object();
    private EGLContext eglContext;
    private EglCore eglCore;
    private EglCore.EglSurface windowSurface;
    private TextureDrawer textureDrawer;
    /**
     * A negative value means no texture, and draws are skipped while it stays negative.
     */
    private int textureId = -1;
    private Object window;
    private boolean hasPendingWindow;
    /**
     * This is a counter rather than a flag, so three requests made before the thread wakes produce
     * three draws.
     */
    private int pendingDraws;
    private boolean released;

    public static RenderHandler create(String name) {
        RenderHandler renderHandler = new RenderHandler();
        synchronized (renderHandler.lock) {
            // The thread is started while the caller holds the lock. run's first block cannot take
            // the lock until wait releases it, so its notifyAll cannot be missed.
            new Thread(renderHandler, TextUtils.isEmpty(name) ? "RenderHandler" : name).start();
            try {
                renderHandler.lock.wait();
            } catch (InterruptedException e) {
            }
            return renderHandler;
        }
    }

    public final int getTextureId() {
        return this.textureId;
    }

    public final void setWindow(Object window, int textureId) {
        if (!(window instanceof Surface) && !(window instanceof SurfaceTexture) && !(window instanceof SurfaceHolder)) {
            throw new RuntimeException("unsupported window type:" + window);
        } else {
            synchronized (this.lock) {
                if (this.released) {
                    return;
                }

                // The context current on the calling thread is captured, so setWindow must be
                // called on the thread that owns the GL context of textureId.
                this.eglContext = EGL14.eglGetCurrentContext();
                this.textureId = textureId;
                this.window = window;
                this.hasPendingWindow = true;
                this.lock.notifyAll();
                try {
                    // This blocks until initEgl has built the surface and notifies, or until run
                    // exits and notifies. An interrupt ends the wait early.
                    this.lock.wait();
                } catch (InterruptedException e) {
                }

            }
        }
    }

    public final void requestDraw() {
        synchronized (this.lock) {
            if (this.released) {
                return;
            }

            ++this.pendingDraws;
            this.lock.notifyAll();
        }
    }

    public final void release() {
        synchronized (this.lock) {
            if (this.released) {
                return;
            }

            this.released = true;
            this.lock.notifyAll();
            try {
                this.lock.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public final void run() {
        synchronized (this.lock) {
            // These fields are reset before notifyAll releases create.
            this.released = false;
            this.hasPendingWindow = false;
            this.pendingDraws = 0;
            this.lock.notifyAll();
        }

        while (true) {
            boolean shouldDraw;
            synchronized (this.lock) {
                if (this.released) {
                    break;
                }

                if (this.hasPendingWindow) {
                    this.hasPendingWindow = false;
                    // initEgl runs while the lock is held, so setWindow's waiter resumes only
                    // after the new surface exists.
                    this.initEgl();
                }

                shouldDraw = this.pendingDraws > 0;
                if (shouldDraw) {
                    --this.pendingDraws;
                }
            }

            // Drawing happens outside the lock, so requestDraw callers are not blocked during GL
            // calls.
            if (shouldDraw) {
                // Draws requested before any window arrives are consumed without drawing anything.
                if (this.eglCore != null && this.textureId >= 0) {
                    this.windowSurface.makeCurrent();
                    this.textureDrawer.drawTexture(this.textureId);
                    this.windowSurface.swapBuffers();
                }
                // The loop returns to the top without waiting, so a backlog of requested draws is
                // worked off one draw per pass.
                continue;
            }

            synchronized (this.lock) {
                try {
                    // Work that came while the lock was free is taken at once: its notify is gone.
                    if (!this.released && !this.hasPendingWindow && this.pendingDraws == 0) {
                        this.lock.wait();
                    }
                } catch (InterruptedException e) {
                    // An interrupt leaves the loop and goes through the same cleanup as release.
                    break;
                }
            }
        }

        synchronized (this.lock) {
            // Setting released here makes later setWindow, requestDraw and release calls return at
            // once. notifyAll wakes release and any setWindow caller still waiting.
            this.released = true;
            this.releaseEgl();
            this.lock.notifyAll();
        }
    }

    private void initEgl() {
        // Any earlier surface, drawer and core are dropped, so a second setWindow replaces the
        // first.
        this.releaseEgl();
        this.eglCore = new EglCore(this.eglContext, false);
        this.windowSurface = this.eglCore.createWindowSurface(this.window);
        this.windowSurface.makeCurrent();
        // The drawer is created after makeCurrent, so its GL resources belong to this thread's
        // context.
        this.textureDrawer = new RenderHandler.TextureDrawer();
        this.window = null;
        this.lock.notifyAll();
    }

    /**
     * Teardown order is surface, then drawer, then core. The null checks make a second call
     * harmless.
     */
    private void releaseEgl() {
        if (this.windowSurface != null) {
            this.windowSurface.release();
            this.windowSurface = null;
        }

        if (this.textureDrawer != null) {
            this.textureDrawer.release();
            this.textureDrawer = null;
        }

        if (this.eglCore != null) {
            this.eglCore.release();
            this.eglCore = null;
        }

    }

    /**
     * This reuses RenderFrame's drawing, after setting the texture that drawFrame draws.
     */
    class TextureDrawer extends RenderFrame {
        void drawTexture(int textureId) {
            this.textureId = textureId;
            this.drawFrame();
        }
    }
}
