/*
 * Crops the incoming texture to a normalized rectangle by swapping in texture coordinates that
 * sample only that rectangle. It sizes its output to the cropped share of the upstream renderer's
 * size. setCropRect builds the per-rotation coordinate buffers that the rendering base class
 * reads, and onTextureReady records the input, resizes and draws.
 */
package video.movieous.engine.extra;

import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import video.movieous.engine.core.BaseRender;
import video.movieous.engine.core.OffscreenRender;

public class CropFilter extends OffscreenRender {
    /**
     * 0.0 - 1.0
     */
    private RectF cropRect = new RectF(0, 0, 1, 1);

    /**
     * Coordinates are normalized to 0–1. The four buffers follow rotations 0, 90, 180 and 270 in
     * that order.
     */
    public void setCropRect(RectF rectF) {
        // The rect is kept by reference, so later edits to the caller's RectF change the output
        // size at the next frame but not the buffers until this is called again.
        cropRect = rectF;
        FloatBuffer[] buffers = new FloatBuffer[4];
        float left = cropRect.left;
        float top = cropRect.top;
        float right = cropRect.right;
        float bottom = cropRect.bottom;
        // 三角形带顶点坐标数组
        float[] p0 = {left, top, right, top, left, bottom, right, bottom};
        // Direct, native-order buffers are what GL attribute pointers read; resetting the position
        // to 0 after put makes the draw start at the first coordinate pair.
        buffers[0] = ByteBuffer.allocateDirect(p0.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffers[0].put(p0).position(0);

        // The same four corners, rotated: for the rect (0.25, 0, 0.75, 1) this list starts at
        // (0.75, 0), the top-right corner.
        float[] p90 = {right, top, right, bottom, left, top, left, bottom};
        buffers[1] = ByteBuffer.allocateDirect(p90.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffers[1].put(p90).position(0);

        float[] p180 = {right, bottom, left, bottom, right, top, left, top};
        buffers[2] = ByteBuffer.allocateDirect(p180.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffers[2].put(p180).position(0);

        float[] p270 = {left, bottom, left, top, right, bottom, right, top};
        buffers[3] = ByteBuffer.allocateDirect(p270.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffers[3].put(p270).position(0);
        // All four buffers are built before the whole array is swapped in with one assignment.
        texCoordBuffers = buffers;
    }

    public RectF getCropRect() {
        return cropRect;
    }

    @Override
    public void onTextureReady(int textureId, BaseRender renderer) {
        inputTexture = textureId;
        // Example: a 1280x720 upstream with crop width 0.5 and height 1 gives 640x720; Math.round
        // takes fractional sizes to the nearest pixel.
        setWidth(Math.round(renderer.getWidth() * cropRect.width()));
        setHeight(Math.round(renderer.getHeight() * cropRect.height()));
        render();
    }
}
