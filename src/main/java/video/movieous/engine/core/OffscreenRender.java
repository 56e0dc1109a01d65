/*
 * Adds fan-out to a render: after each frame is drawn, every registered target gets the output
 * texture together with this render as source, so downstream stages can size themselves from it.
 */
package video.movieous.engine.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import video.movieous.media.listener.UVideoFrameListener;

/**
 * A render that hands each drawn frame to its targets.
 */
public class OffscreenRender extends BaseRender implements RenderTarget {
    /**
     * Copy-on-write, so targets can be added or removed from other threads while render iterates;
     * an iteration sees the list as it was when it began.
     */
    protected final List<RenderTarget> targets = new CopyOnWriteArrayList<>();

    /**
     * A target already present is not added again.
     */
    public void addTarget(RenderTarget target) {
        if (!targets.contains(target)) {
            targets.add(target);
        }
    }

    /**
     * The listener sees each output texture with this render's size; its result is not used.
     */
    public void addTarget(UVideoFrameListener listener) {
        // Each call wraps the listener in a new target, so the same listener added twice is called
        // twice per frame.
        addTarget((texture, source) -> listener.onDrawFrame(texture, source.getWidth(), source.getHeight()));
    }

    public void removeTarget(RenderTarget target) {
        targets.remove(target);
    }

    @Override
    public void render() {
        // Targets get the texture only after it is fully drawn and the framebuffer unbound.
        super.render();
        for (RenderTarget target : targets) {
            target.onTextureReady(outputTexture, this);
        }
    }
}
