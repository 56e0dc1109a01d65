/*
 * Turns one sticker component into a textured quad. updateVertices fits the model's anchor segment
 * onto the target anchor segment: it scales by their length ratio, places the start anchors
 * together, rotates about the target start, and maps pixels to -1..1 into vertexBuffer. draw first
 * lets the subclass refresh textureId through updateTexture, then draws the quad as a 4-vertex
 * triangle strip on texture unit 2. setPosition and setBitmapCache have to be called before
 * updateVertices and draw, which read position and, through the subclasses, bitmapCache.
 */
package video.movieous.engine.extra.sticker;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import video.movieous.engine.core.processor.BitmapCache;
import video.movieous.engine.extra.sticker.model.StickerAnchors;
import video.movieous.engine.extra.sticker.model.StickerComponent;

public abstract class StickerElement {

    protected Context context;
    protected StickerComponent model;
    private StickerAnchors position;
    protected BitmapCache bitmapCache;
    /**
     * 0 means no texture. Subclasses replace it in updateTexture, and releaseTexture deletes it.
     */
    protected int textureId;

    private FloatBuffer vertexBuffer;

    public StickerElement(Context context, StickerComponent model) {
        this.context = context;
        this.model = model;
        // 4 vertices * 2 coordinates * 4 bytes
        vertexBuffer = ByteBuffer.allocateDirect(32)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
    }

    public void setBitmapCache(BitmapCache bitmapCache) {
        this.bitmapCache = bitmapCache;
    }

    public void setPosition(StickerAnchors position) {
        this.position = position;
    }

    public void updateVertices(int renderWidth, int renderHeight) {
        PointF targetStart = position.getStartPoint();
        PointF targetEnd = position.getEndPoint();
        PointF modelStart = model.anchor.getStartPoint();
        PointF modelEnd = model.anchor.getEndPoint();
        float width = model.width;
        float height = model.height;
        // Example: target anchors 200 px apart and model anchors 100 px apart give scale 2, so a
        // 50x30 model becomes 100x60.
        float scale = distance(targetStart, targetEnd) / distance(modelStart, modelEnd);
        // 始终保持相对距离的缩放
        modelStart.x *= scale;
        modelStart.y *= scale;
        modelEnd.x *= scale;
        modelEnd.y *= scale;
        width *= scale;
        height *= scale;
        // Puts the scaled start anchor on targetStart. Y grows upward here, so the bottom edge is
        // leftTop.y - height.
        PointF leftTop = new PointF(targetStart.x - modelStart.x, targetStart.y + modelStart.y);
        PointF leftBottom = new PointF(leftTop.x, leftTop.y - height);
        PointF rightTop = new PointF(leftTop.x + width, leftTop.y);
        PointF rightBottom = new PointF(rightTop.x, leftBottom.y);
        double angle;
        // no fixed rotation: derive the angle from the anchor points
        if (position.rotation == Integer.MAX_VALUE) {
            PointF rotatePoint = new PointF(leftTop.x + modelEnd.x, leftTop.y - modelEnd.y);
            float landedSide = distance(targetStart, rotatePoint);
            float targetSide = distance(targetStart, targetEnd);
            float gapSide = distance(rotatePoint, targetEnd);
            // Law of cosines gives the angle at targetStart between where the model's end anchor lands
            // and targetEnd. acos only returns 0..π, so the sign is set by the test below.
            angle = Math.acos((landedSide * landedSide + targetSide * targetSide - gapSide * gapSide) / (2 * landedSide * targetSide));
            // 2 * targetStart.y - rotatePoint.y is rotatePoint.y mirrored about targetStart.y. The
            // angle is negated only when targetEnd lies left of the landed point and below that
            // mirrored height.
            if (targetEnd.x < rotatePoint.x && targetEnd.y < 2 * targetStart.y - rotatePoint.y) {
                angle = -angle;
            }
        } else {
            // Converts degrees to radians with 3.14 for π. For example, rotation 90 gives 0.5 *
            // 3.14 = 1.57, and rotation 180 gives 0.
            angle = (180.0 - position.rotation) / 180.0 * 3.14;
        }

        // Each corner turns about targetStart, so the start anchor stays on its target.
        leftTop = rotatePoint(leftTop, targetStart, angle);
        leftBottom = rotatePoint(leftBottom, targetStart, angle);
        rightTop = rotatePoint(rightTop, targetStart, angle);
        rightBottom = rotatePoint(rightBottom, targetStart, angle);
        // Maps pixels to -1..1: x = 0 gives -1, renderWidth / 2 gives 0 and renderWidth gives 1,
        // and the same holds for y.
        leftTop = normalizePoint(leftTop, renderWidth, renderHeight);
        leftBottom = normalizePoint(leftBottom, renderWidth, renderHeight);
        rightTop = normalizePoint(rightTop, renderWidth, renderHeight);
        rightBottom = normalizePoint(rightBottom, renderWidth, renderHeight);
        // This corner order forms the two strip triangles. The textureBuffer given to draw must
        // list its coordinates in the same order for the image to land upright.
        float[] vertexData = {
                rightBottom.x, rightBottom.y,
                leftBottom.x, leftBottom.y,
                rightTop.x, rightTop.y,
                leftTop.x, leftTop.y,
        };
        // clear resets the position and limit, so put writes all 8 floats from index 0. draw
        // rewinds to 0 again before reading.
        vertexBuffer.clear();
        vertexBuffer.put(vertexData);
    }

    protected abstract void updateTexture();

    public void draw(int textureUniformLocation, int vertexCoordsInputLocation, int textureCoordsInputLocation, FloatBuffer textureBuffer) {
        // Refreshes the texture before binding. If the subclass cannot get a bitmap, the previous
        // texture, or 0, is drawn.
        updateTexture();
        vertexBuffer.position(0);
        textureBuffer.position(0);
        // Unit 2 and the sampler value 2 must match.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureUniformLocation, 2);
        GLES20.glVertexAttribPointer(vertexCoordsInputLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glVertexAttribPointer(textureCoordsInputLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void releaseTexture() {
        if (textureId != 0) {
            int[] textures = new int[1];
            textures[0] = textureId;
            GLES20.glDeleteTextures(1, textures, 0);
            textureId = 0;
        }
    }

    /**
     * Rotates counterclockwise by angle radians in this y-up frame: the offset from centerPoint is
     * rotated and then added back.
     */
    private PointF rotatePoint(PointF point, PointF centerPoint, double angle) {
        return new PointF((float) ((point.x - centerPoint.x) * Math.cos(angle) - (point.y - centerPoint.y) * Math.sin(angle) + centerPoint.x), (float) ((point.x - centerPoint.x) * Math.sin(angle) + (point.y - centerPoint.y) * Math.cos(angle) + centerPoint.y));
    }

    private PointF normalizePoint(PointF point, float renderWidth, float renderHeight) {
        return new PointF((point.x - renderWidth / 2f) / (renderWidth / 2f), (point.y - renderHeight / 2f) / (renderHeight / 2f));
    }

    private float distance(PointF a, PointF b) {
        return (float) (Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y)));
    }
}
