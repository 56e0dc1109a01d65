/*
 * Draws a texture onto a full quad with a small GLES program. setup compiles the program, looks up
 * its attribute and uniform locations, and uploads vertex and texture-coordinate buffers,
 * recording the attribute layout in a vertex array object when GLES 3 is available. draw then
 * binds the texture and that state and draws a four-vertex triangle strip over the viewport.
 * configure first crops the texture coordinates to the view's aspect ratio using the size from
 * setSize, then runs setup, so setSize has to come earlier. Subclasses can swap the shaders, the
 * texture target and the hooks around the draw.
 */
package video.movieous.engine.core.render;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import video.movieous.engine.core.util.GlUtils;
import video.movieous.media.ULog;

public class TextureRender {
    protected int program;
    private int vertexBuffer;
    private int texCoordBuffer;
    private int vao;

    private int positionLocation;
    private int texCoordLocation;
    private int mvpLocation;
    private int texTransLocation;

    private float[] vertexCoords = GlUtils.VERTEX_COORDS;
    private float[] texCoords = GlUtils.TEX_COORDS;
    protected int width;
    protected int height;
    protected int viewX;
    protected int viewY;

    /**
     * When this is null, draw uses the identity matrix.
     */
    protected float[] mvpMatrix; // Model View Projection matrix

    private boolean initialized;

    public boolean setup() {
        if (!createProgram()) {
            return false;
        }
        if (!bindLocations()) {
            return false;
        }
        if (!createBuffers()) {
            return false;
        }
        initialized = true;
        ULog.i("TextureRender", "setup: " + initialized);
        return true;
    }

    public boolean configure(int vw, int vh) {
        computeCropTexCoords(vw, vh);
        return setup();
    }

    // Crops the texture coordinates so the surface's aspect ratio fills the view
    private void computeCropTexCoords(int vw, int vh) {
        vertexCoords = GlUtils.VERTEX_COORDS;
        // Uses the width and height from setSize, so those must be set first.
        float surfaceAspectRatio = 1.f * width / height;
        float viewAspectRatio = 1.f * vw / vh;
        float x = 0.f, y = 0.f;
        // Example: a 1920×1080 surface (ratio about 1.778) in a 1080×1080 view takes this branch.
        // Here y = (1080 − 1080 / 1.778) / 2 / 1080 = (1080 − 607.5) / 2 / 1080 = 0.21875, so the
        // second texture coordinate runs from 0.21875 to 0.78125.
        if (viewAspectRatio < surfaceAspectRatio) {
            y = (vh - (vw / surfaceAspectRatio)) / 2.f / vh;
            texCoords = new float[]{
                    0.0f, y,
                    0.0f, 1.0f - y,
                    1.0f, y,
                    1.0f, 1.0f - y,
            };
        } else {
            // Example: a 1080×1920 surface (ratio 0.5625) in a 1080×1080 view gives x = (1080 −
            // 607.5) / 2 / 1080 = 0.21875, which narrows the first coordinate to 0.21875 through
            // 0.78125.
            x = (vw - vh * surfaceAspectRatio) / 2.f / vw;
            texCoords = new float[]{
                    x, 0.0f,
                    x, 1.0f,
                    1.0f - x, 0.0f,
                    1.0f - x, 1.0f,
            };
        }
    }

    public boolean setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return true;
    }

    public void draw(int texture) {
        draw(texture, null);
    }

    public void draw(int texture, float[] texTransform) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(getTextureTarget(), texture);

        // With a VAO, the attribute layout recorded in createBuffers comes back in one bind.
        // Without one, the attributes are set up again on every draw.
        if (GlUtils.isGles3Supported()) {
            GLES30.glBindVertexArray(vao);
        } else {
            bindAttributes();
        }

        GLES20.glUniformMatrix4fv(mvpLocation, 1, false,
                mvpMatrix != null ? mvpMatrix : GlUtils.IDENTITY_MATRIX, 0);
        GLES20.glUniformMatrix4fv(texTransLocation, 1, false,
                texTransform != null ? texTransform : GlUtils.IDENTITY_MATRIX, 0);

        // The viewport is this renderer's own size at its offset, not the size of whatever target
        // is bound.
        GLES20.glViewport(viewX, viewY, width, height);

        onPreDraw();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        onPostDraw();

        if (GlUtils.isGles3Supported()) {
            GLES30.glBindVertexArray(0);
        }
        // Leaves no array buffer or texture bound for the next caller.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindTexture(getTextureTarget(), 0);
    }

    public void release() {
        // Each handle is reset to 0, so a second release does nothing.
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        if (vertexBuffer != 0) {
            GLES20.glDeleteBuffers(1, new int[]{vertexBuffer}, 0);
            vertexBuffer = 0;
        }
        if (texCoordBuffer != 0) {
            GLES20.glDeleteBuffers(1, new int[]{texCoordBuffer}, 0);
            texCoordBuffer = 0;
        }
        if (vao != 0) {
            GLES30.glDeleteVertexArrays(1, new int[]{vao}, 0);
            vao = 0;
        }
    }

    private boolean createBuffers() {
        // Create vertex buffer.
        float[] vertexCoords = getVertexCoords();
        ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(Float.BYTES * vertexCoords.length);
        vertexByteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer vertexBuffer = vertexByteBuffer.asFloatBuffer();
        vertexBuffer.put(vertexCoords);
        vertexBuffer.rewind();

        // Create texture coordinates buffer.
        float[] texCoords = getTexCoords();
        ByteBuffer texCoordByteBuffer = ByteBuffer.allocateDirect(Float.BYTES * texCoords.length);
        texCoordByteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer texCoordBuffer = texCoordByteBuffer.asFloatBuffer();
        texCoordBuffer.put(texCoords);
        texCoordBuffer.rewind();

        int[] buffers = new int[2];
        GLES20.glGenBuffers(2, buffers, 0);
        this.vertexBuffer = buffers[0];
        this.texCoordBuffer = buffers[1];

        // Upload vertex buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vertexBuffer);
        // 32 bytes is four vertices of two floats at four bytes each, the strip drawn in draw.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 32, vertexBuffer, GLES20.GL_STATIC_DRAW);

        // Upload texCoord buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.texCoordBuffer);
        // Same 32-byte size: two texture coordinates for each of the four vertices.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 32, texCoordBuffer, GLES20.GL_STATIC_DRAW);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        if (GlUtils.isGles3Supported()) {
            // Create VAO
            vao = GlUtils.createVertexArray();
            // Bind VAO for executing operations
            GLES30.glBindVertexArray(vao);
        }

        // Runs while the VAO is bound, so the attribute pointers are stored in it.
        bindAttributes();

        if (GlUtils.isGles3Supported()) {
            // unbind VAO
            GLES30.glBindVertexArray(0);
        }
        // unbind VBO
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        return GlUtils.checkGlError("TextureRender setup VAO, VBOs.");
    }

    private void bindAttributes() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
    }

    private boolean createProgram() {
        String[] shaderSources = getShaderSources();
        program = GlUtils.createProgram(shaderSources[0], shaderSources[1]);
        return program != 0;
    }

    protected boolean bindLocations() {
        // These names must match the shader sources. Subclasses that override getShaderSources
        // must declare the same attributes and uniforms, or the locations come back invalid.
        positionLocation = GLES20.glGetAttribLocation(program, "a_pos");
        texCoordLocation = GLES20.glGetAttribLocation(program, "a_tex");
        mvpLocation = GLES20.glGetUniformLocation(program, "u_mvp");
        texTransLocation = GLES20.glGetUniformLocation(program, "u_tex_trans");
        return GlUtils.checkGlError("TextureRender glBindAttribLocation");
    }

    protected void onPreDraw() {
    }

    protected void onPostDraw() {
    }

    protected float[] getVertexCoords() {
        return vertexCoords;
    }

    protected float[] getTexCoords() {
        return texCoords;
    }

    protected int getTextureTarget() {
        // draw binds and unbinds the texture on this target, so subclasses that override it change
        // both.
        return GLES20.GL_TEXTURE_2D;
    }

    protected String[] getShaderSources() {
        // @formatter:off
        return new String[]{
                // Vertex shader source.
                "attribute vec2 a_pos;\n" +
                        "attribute vec2 a_tex;\n" +
                        "varying vec2 v_tex_coord;\n" +
                        "uniform mat4 u_mvp;\n" +
                        "uniform mat4 u_tex_trans;\n" +
                        "void main() {\n" +
                        "   gl_Position = u_mvp * vec4(a_pos, 0.0, 1.0);\n" +
                        "   v_tex_coord = (u_tex_trans * vec4(a_tex, 0.0, 1.0)).st;\n" +
                        "}\n",
                // Fragment shader source.
                "precision mediump float;\n" +
                        "uniform sampler2D u_tex;\n" +
                        "varying vec2 v_tex_coord;\n" +
                        "void main() {\n" +
                        "  gl_FragColor = texture2D(u_tex, v_tex_coord);\n" +
                        "}\n",
        };
        // @formatter:on
    }
}
