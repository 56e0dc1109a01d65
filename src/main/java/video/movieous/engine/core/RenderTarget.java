/*
 * Declares the callback through which one stage hands its texture onward.
 */
package video.movieous.engine.core;

/**
 * A stage that takes the texture drawn by the previous stage.
 */
public interface RenderTarget {
    void onTextureReady(int texture, BaseRender source);
}
