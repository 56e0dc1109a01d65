/*
 * Abstract GL-backed texture view that acts as its own renderer and hands produced textures to
 * surfaceListener. When the GL surface is created it makes a render frame. On each size change it
 * creates textureCount textures at that size, or resizes the existing ones. Each draw first
 * latches the newest frame into every external texture, then drops recycled entries from
 * pendingFrames and passes the frame, the produced textures and pendingFrames to the listener. On
 * destroy it notifies the listener, releases the surface and frees all textures, so the next size
 * change builds them again.
 */
package video.movieous.media.view.preview;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import video.movieous.media.UConstants;
import video.movieous.media.ULog;
import video.movieous.media.gl.DefaultRenderFrame;
import video.movieous.media.gl.RenderFrame;
import video.movieous.media.gl.render.GLRenderer;
import video.movieous.media.gl.render.ProducedTexture;
import video.movieous.media.gl.render.egl.EglContextWrapper;

public abstract class TextureFitView extends GLTextureView implements GLRenderer {

    private static final String TAG = "GLTextureView";

    /**
     * Number of textures created on the first onSurfaceChanged. It is fixed at 1 in this class.
     */
    private int textureCount = 1;
    /**
     * An external OES target means frames arrive through each texture's SurfaceTexture and must be
     * latched in onDrawFrame. A GL_TEXTURE_2D target skips that step.
     */
    private int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

    /**
     * Owned by this view: filled on the GL thread in onSurfaceChanged and emptied only by
     * releaseTextures.
     */
    private List<ProducedTexture> producedTextures = new ArrayList<>();

    /**
     * Visible to subclasses. Recycled entries are pruned before every dispatch, and the list is
     * cleared when the surface is destroyed.
     */
    protected List<ProducedTexture> pendingFrames = new ArrayList<>();

    public TextureFitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextureFitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSharedEglContext(EglContextWrapper eglContext) {
        ULog.i(TAG, "setSharedEglContext: " + eglContext);
        // The context is stored before restart() so the restarted rendering sees the new shared
        // context.
        EglContextHolder.setSharedContext(eglContext);
        restart();
    }

    @Override
    protected void onStartRendering() {
        setRenderMode(UConstants.RENDERMODE_WHEN_DIRTY);
        super.onStartRendering();
        // Registers this view as its own renderer, so the GLRenderer callbacks below drive the
        // surface lifecycle.
        setRenderer(this);
    }

    @Override
    public void onSurfaceCreated() {
        ULog.i(TAG, "onSurfaceCreated ");
        // A fresh frame for each new surface. It gets its size in onSurfaceChanged.
        renderFrame = new DefaultRenderFrame();
        surfaceListener.onSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        ULog.i(TAG, "onSurfaceChanged: width = " + width + ", height = " + height);
        // Sized before textures are created, because ProducedTexture.create receives this frame.
        renderFrame.setSize(width, height);
        surfaceListener.onSurfaceChanged(width, height);
        // Textures are created only when the list is empty, at the surface size. Later size
        // changes resize the existing textures to the new width and height.
        if (producedTextures.isEmpty()) {
            ULog.i(TAG, "create produce texture count = " + textureCount);
            for (int i = 0; i < textureCount; i++) {
                ULog.i(TAG, "create texture: " + i);
                producedTextures.add(ProducedTexture.create(
                        width,
                        height,
                        false,
                        textureTarget,
                        renderFrame
                ));
            }
        } else {
            for (ProducedTexture texture : producedTextures) {
                texture.getTexture().setSize(width, height);
            }
        }
    }

    @Override
    public void onSurfaceDestroyed() {
        ULog.i(TAG, "onSurfaceDestroyed");
        // The listener is told first, while the textures still exist. The surface and textures are
        // released only after that.
        surfaceListener.onSurfaceDestroyed();
        super.releaseSurface();
        pendingFrames.clear();
        releaseTextures();
    }

    @Override
    public void onDrawFrame() {
        ULog.v(TAG, "onDrawFrame");
        // updateTexImage latches the newest producer frame and must run on the GL thread with the
        // context current, which holds inside onDrawFrame.
        if (textureTarget != GLES20.GL_TEXTURE_2D) {
            // Update the latest frame from the Surface Producer
            for (ProducedTexture texture : producedTextures) {
                texture.getSurfaceTexture().updateTexImage();
                texture.getTexture().setUpdated(true);
            }
        }

        // Dispatch the current frame
        dispatchFrame(renderFrame);
    }

    @Override
    final protected void dispatchFrame(RenderFrame frame) {
        // Recycled textures are removed through the iterator, which avoids a
        // ConcurrentModificationException, so the listener never receives a recycled pending
        // frame.
        Iterator<ProducedTexture> iterator = pendingFrames.iterator();
        while (iterator.hasNext()) {
            ProducedTexture texture = iterator.next();
            if (texture.getTexture().isRecycled()) {
                iterator.remove();
            }
        }

        if (surfaceListener != null) {
            surfaceListener.onDrawFrame(
                    frame,
                    producedTextures,
                    pendingFrames
            );
        }
    }

    private void releaseTextures() {
        for (ProducedTexture texture : producedTextures) {
            if (!texture.getTexture().isRecycled()) {
                texture.getTexture().recycle();
            }
            // SurfaceTexture.isReleased exists only from API 26 (O). Below that, release is called
            // without the check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!texture.getSurfaceTexture().isReleased()) {
                    texture.getSurfaceTexture().release();
                }
            } else {
                texture.getSurfaceTexture().release();
            }
        }
        // Emptying the list makes the next onSurfaceChanged create new textures instead of
        // resizing released ones.
        producedTextures.clear();
    }

}
