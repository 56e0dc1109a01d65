/*
 * Turns a camera preview into the first stage of a chain. The constructor sizes the input from the
 * preview size, swapping it and selecting the quarter-turn texture coordinates in portrait;
 * setCamera points the camera at the inherited SurfaceTexture and starts the preview. Each frame
 * is then drawn by the inherited renderContent, after which its pixels can be copied into a buffer
 * given to setFrameBuffer.
 */
package video.movieous.engine.camera;

import android.hardware.Camera;
import android.opengl.GLES20;

import java.io.IOException;
import java.nio.ByteBuffer;

import video.movieous.engine.media.transcode.SurfaceInput;
import video.movieous.media.ULog;

/**
 * The camera's preview as an input: the camera streams into the SurfaceTexture and each frame is
 * drawn upright at the preview size (turned a quarter in portrait).
 */
public class CameraInput extends SurfaceInput {
    private Camera camera;
    private ByteBuffer frameBuffer;

    public CameraInput(Camera.Size previewSize, boolean portrait) {
        // Portrait swaps the sides and rotation 1 picks the 90-degree texture coordinates: a
        // 1280x720 preview gives a 720x1280 input.
        if (portrait) {
            setSize(previewSize.height, previewSize.width);
            rotation = 1;
        } else {
            setSize(previewSize.width, previewSize.height);
        }
    }

    /**
     * Whether a camera is streaming into this input.
     */
    public boolean isPrepared() {
        return camera != null;
    }

    /**
     * Streams the camera's preview into this input and starts it.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
        // On an IOException the error is only logged and the preview is not started.
        try {
            camera.setPreviewTexture(getSurfaceTexture());
            camera.startPreview();
        } catch (IOException e) {
            ULog.e("CameraInput", "setCamera: " + e.getMessage());
        }
    }

    /**
     * From the next frame on, each frame's RGBA pixels are read into the buffer; null stops it.
     */
    public void setFrameBuffer(ByteBuffer buffer) {
        frameBuffer = buffer;
    }

    @Override
    protected void renderContent() {
        super.renderContent();
        // Runs inside render while this input's framebuffer is bound, so it reads the frame just
        // drawn at the input's size; the buffer needs width*height*4 bytes, 3,686,400 for
        // 720x1280, and is rewound so each frame overwrites the last.
        if (frameBuffer != null) {
            frameBuffer.position(0);
            GLES20.glReadPixels(0, 0, getWidth(), getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, frameBuffer);
        }
    }
}
