/*
 * Adds two task queues around each frame: work queued from any thread runs on the GL thread just
 * before drawing or just after the targets got the frame, and onDrawFinished follows last. Images
 * decoded by subclasses go through a shared bitmap cache by default, replaceable per instance.
 */
package video.movieous.engine.core;

import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.core.processor.BitmapCache;
import video.movieous.engine.core.processor.LruBitmapCache;

/**
 * An offscreen render that also runs GL work queued from other threads around its frames, and
 * shares decoded images through a bitmap cache.
 */
public class OffscreenRenderPipeline extends OffscreenRender {
    protected final List<Runnable> preDrawTasks = new ArrayList<>();
    protected final List<Runnable> postDrawTasks = new ArrayList<>();
    /**
     * The shared instance by default, so pipelines share decoded images unless given their own
     * cache.
     */
    protected BitmapCache bitmapCache = LruBitmapCache.getInstance();

    public void setBitmapCache(BitmapCache bitmapCache) {
        this.bitmapCache = bitmapCache;
    }

    /**
     * Runs and removes the queued tasks in order; callers queue with the list locked.
     */
    protected void runPendingTasks(List<Runnable> tasks) {
        List<Runnable> pending;
        // Copying and clearing under the lock lets a task queue more tasks without a concurrent
        // modification; those run on the next frame, not this one.
        synchronized (tasks) {
            pending = new ArrayList<>(tasks);
            tasks.clear();
        }
        for (Runnable task : pending) {
            task.run();
        }
    }

    @Override
    public void render() {
        // Pre-draw tasks run with the GL context current before this frame is drawn; post-draw
        // tasks run after the targets have it.
        runPendingTasks(preDrawTasks);
        super.render();
        runPendingTasks(postDrawTasks);
        onDrawFinished();
    }

    /**
     * Called after each frame, once the targets have it.
     */
    protected void onDrawFinished() {
    }
}
