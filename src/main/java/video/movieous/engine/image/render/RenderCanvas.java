/*
 * Draws textured rectangles with one GLES 2.0 shader program, built on the first draw, that
 * samples the bound texture and scales its colour by the canvas alpha. Callers set the surface
 * size, clear, push and pop alpha with save and restore, and call drawTexture with pixel rects
 * that it maps to clip space and texture coordinates. Bitmaps reach GL through uploadBitmap, which
 * caches one texture id per bitmap object until release deletes them all together with the
 * program.
 */
package video.movieous.engine.image.render;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;

import video.movieous.engine.core.util.GlUtils;

/**
 * Draws textures into pixel rects of the current GL surface (origin top left), at the canvas
 * alpha. Must be used on the thread that owns the GL context. Textures are uploaded once per bitmap.
 */
public class RenderCanvas {
    private static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec2 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate;\n"
            + "}";
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform float alpha;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate) * alpha;\n"
            + "}";

    /**
     * Direct, native-order buffers of four x,y pairs, the form glVertexAttribPointer reads; they
     * are refilled on every draw.
     */
    private final FloatBuffer vertices = floats();
    private final FloatBuffer texCoords = floats();
    /**
     * Only alpha is saved; restore on an empty stack resets it to 1.
     */
    private final ArrayDeque<Float> savedAlpha = new ArrayDeque<>();
    /**
     * Keyed by object identity, so only the same Bitmap instance reuses a texture.
     */
    private final Map<Bitmap, Integer> textures = new IdentityHashMap<>();
    private int programHandle, positionLocation, textureCoordinateLocation, textureUniformLocation, alphaLocation;
    private int width, height;
    private float alpha = 1f;

    private static FloatBuffer floats() {
        // 8 floats of 4 bytes each: the four corners of one quad.
        return ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Must run on the GL thread; draws made before this use a width and height of 0.
        GLES20.glViewport(0, 0, width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void clear(int color) {
        GLES20.glClearColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f,
                Color.alpha(color) / 255f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    public void save() {
        savedAlpha.push(alpha);
    }

    public void restore() {
        alpha = savedAlpha.isEmpty() ? 1f : savedAlpha.pop();
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /**
     * Returns the texture holding this bitmap, uploading it on first use.
     */
    int uploadBitmap(Bitmap bitmap) {
        Integer id = textures.get(bitmap);
        if (id == null) {
            id = GlUtils.genTexture();
            // texImage2D fills whichever texture is currently bound to GL_TEXTURE_2D.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            textures.put(bitmap, id);
        }
        return id;
    }

    /**
     * Draws the src part of the texture (texture pixels) into dst (surface pixels).
     */
    public void drawTexture(BitmapTexture texture, Rect src, RectF dst) {
        // A failed build draws nothing and is tried again on the next call.
        if (programHandle == 0 && !buildProgram()) {
            return;
        }
        // Pixels to clip space, with y flipped because GL's y grows upwards: on a 1080×1920
        // surface, dst left 270 gives 270/1080*2-1 = -0.5 and top 0 gives t = 1.
        float l = dst.left / width * 2f - 1f, r = dst.right / width * 2f - 1f;
        float t = 1f - dst.top / height * 2f, b = 1f - dst.bottom / height * 2f;
        vertices.clear();
        // Corners in the order top-left, top-right, bottom-left, bottom-right make a triangle
        // strip of two triangles that covers the rect.
        vertices.put(new float[]{l, t, r, t, l, b, r, b}).position(0);
        float tw = texture.getWidth(), th = texture.getHeight();
        // Texture coordinates are not flipped, as the bitmap's top row sits at t = 0; src 0..50 in
        // a 200-pixel-wide texture gives s from 0 to 0.25.
        float sl = src.left / tw, sr = src.right / tw, st = src.top / th, sb = src.bottom / th;
        texCoords.clear();
        texCoords.put(new float[]{sl, st, sr, st, sl, sb, sr, sb}).position(0);

        GLES20.glUseProgram(programHandle);
        GLES20.glEnable(GLES20.GL_BLEND);
        // The source colour is not multiplied by its alpha here, so this blend expects
        // premultiplied colour; the shader scales colour and alpha together, which keeps them
        // premultiplied.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());
        GLES20.glUniform1i(textureUniformLocation, 0);
        GLES20.glUniform1f(alphaLocation, alpha);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(textureCoordinateLocation);
        GLES20.glVertexAttribPointer(textureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordinateLocation);
    }

    private boolean buildProgram() {
        int program = GlUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        if (program == 0) {
            return false;
        }
        programHandle = program;
        positionLocation = GLES20.glGetAttribLocation(program, "position");
        textureCoordinateLocation = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        textureUniformLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
        alphaLocation = GLES20.glGetUniformLocation(program, "alpha");
        return true;
    }

    /**
     * Frees the program and the textures; the canvas can be used again afterwards.
     */
    public void release() {
        for (int id : textures.values()) {
            GLES20.glDeleteTextures(1, new int[]{id}, 0);
        }
        textures.clear();
        if (programHandle != 0) {
            GLES20.glDeleteProgram(programHandle);
            // Zero makes the next drawTexture build the program again.
            programHandle = 0;
        }
    }
}
