/*
 * Lets an input reach an Android Context and ask its host to draw again.
 */
package video.movieous.engine.core.env;

import android.content.Context;

/**
 * What an input needs from the place it is drawn in: a context and a way to ask for a new frame.
 */
public interface GLEnvironment {
    Context getContext();

    void requestRender();
}
