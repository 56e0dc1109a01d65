/*
 * Applies an optional overlay-with-mask effect to video textures, and defers overlay changes to
 * the thread that calls process. setOverlay queues a named task under the map's lock; process runs
 * and clears the queued tasks, then draws through the overlay filter if one exists. process
 * returns the resulting texture id, or the input id unchanged. setSize supplies the size and also
 * marks the manager enabled.
 */
package video.movieous.engine.extra;

import java.util.HashMap;
import java.util.Map;

import video.movieous.engine.core.overlay.OverlayFilter;
import video.movieous.media.ULog;

public class VideoProcessManager {
    /**
     * Set by setSize and cleared by destroy; within this class only isEnabled reads it.
     */
    private boolean enabled = false;
    private String maskPath;
    private String overlayPath;

    private int width;
    private int height;
    private OverlayFilter overlayFilter;
    /**
     * Keyed by task name; overlay-task is the only key used here.
     */
    private Map<String, Runnable> pendingTasks = new HashMap<>();

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        enabled = true;
    }

    public void destroy() {
        ULog.i("VideoProcessManager", "destroy");
        // destroy releases the overlay directly on the calling thread rather than through the task
        // queue, and any queued task stays in the map.
        releaseOverlay();
        width = 0;
        height = 0;
        enabled = false;
    }

    public void setOverlay(final String overlayPath, final String maskPath, int overlayWidth, int overlayHeight) {
        // Tasks are keyed by name, so repeated calls before the next process keep only the latest.
        // If either path is null, the task only removes the current overlay. The size used is the
        // one current when the task runs. The map is locked, since process runs on another thread.
        synchronized (pendingTasks) {
            pendingTasks.put("overlay-task", () -> {
                releaseOverlay();
                if (overlayPath != null && maskPath != null) {
                    VideoProcessManager.this.overlayPath = overlayPath;
                    VideoProcessManager.this.maskPath = maskPath;
                    overlayFilter = new OverlayFilter(VideoProcessManager.this.overlayPath, VideoProcessManager.this.maskPath);
                    overlayFilter.init(width, height);
                    overlayFilter.setSize(width, height);
                }
            });
        }
    }

    public int process(int textureId) {
        synchronized (pendingTasks) {
            if(!pendingTasks.isEmpty()){
                for (Map.Entry<String, Runnable> entry : pendingTasks.entrySet()) {
                    if(entry.getValue() != null){
                        entry.getValue().run();
                    }
                }
                pendingTasks.clear();
            }
        }

        // Without an overlay the input texture id is returned as is.
        if(overlayFilter != null){
            textureId = overlayFilter.draw(textureId);
        }

        return textureId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean hasOverlay() {
        // Reflects only the applied state: a queued overlay counts once the next process has run
        // it.
        return overlayPath != null;
    }

    public String getOverlayPath() {
        return overlayPath;
    }

    public String getMaskPath() {
        return maskPath;
    }

    private void releaseOverlay(){
        if(overlayFilter != null){
            overlayFilter.destroy();
            overlayFilter = null;
        }
        // The paths are cleared along with the filter, so the getters return null until a new
        // overlay is applied.
        overlayPath = null;
        maskPath = null;
    }
}
