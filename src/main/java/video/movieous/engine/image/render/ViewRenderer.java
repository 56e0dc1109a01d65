/*
 * Adapts Renderer to GLSurfaceView: the caller's drawFrame stores the time and asks for a redraw,
 * and the view's GL thread then calls onDrawFrame, which draws at that time through the base
 * class.
 */
package video.movieous.engine.image.render;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import video.movieous.engine.view.UImageRenderView;

/**
 * Shows a movie in a UImageRenderView: drawFrame only records the time and asks the view's GL
 * thread for a frame, which draws it.
 */
public class ViewRenderer extends Renderer implements GLSurfaceView.Renderer {
    private final UImageRenderView view;
    /**
     * Written on the caller's thread and read on the GL thread in onDrawFrame.
     */
    private volatile int timeMs;

    public ViewRenderer(UImageRenderView view) {
        this.view = view;
        view.setRenderer(this);
        // Frames are drawn only when requested, not continuously.
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void drawFrame(int timeMs) {
        this.timeMs = timeMs;
        view.requestRender();
    }

    @Override
    public void requestRender() {
        view.requestRender();
    }

    /**
     * Runs on the GL thread; the new canvas gets its size from onSurfaceChanged, which follows.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new GL context: the old program and textures are gone with the old one.
        canvas = new RenderCanvas();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        setSize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        super.drawFrame(timeMs);
    }
}
