/*
 * Sets up a GLSurfaceView that asks for an OpenGL ES 2.0 context; this must happen before a
 * renderer is set.
 */
package video.movieous.engine.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The GLSurfaceView a photo movie is previewed on; its renderer is set by the movie's renderer.
 */
public class UImageRenderView extends GLSurfaceView {

    public UImageRenderView(Context context) {
        this(context, null);
    }

    public UImageRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
    }
}
