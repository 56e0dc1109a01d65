/*
 * The building block of every chain stage: a render keeps its program, framebuffer and colour
 * texture, builds them lazily on its first render and again after invalidate, reset or destroy,
 * and rebuilds the texture when its size changes. onTextureReady stores the upstream texture and
 * calls render, which binds the framebuffer, clears it and calls renderContent. Subclasses
 * override renderContent, onInit and onPreDraw to change what is drawn or which uniforms are set,
 * while the vertex quad and rotation choose where and which way the input lands.
 */
package video.movieous.engine.core;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import video.movieous.engine.core.util.GlUtils;

/**
 * One GL pass: draws its input texture through its program into its own framebuffer, whose colour
 * texture is the output. The GL calls (initGLContext, render, destroy) run on the GL thread;
 * sizes and shaders may be set from any thread before that.
 */
public class BaseRender {
    /**
     * Passes the quad's position straight through and hands the texture coordinate on; onInit
     * looks up these attribute names.
     */
    public static final String DEFAULT_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec2 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate;\n" +
            "}\n";
    /**
     * Samples the input at the interpolated coordinate; the sampler name is the one onInit looks
     * up.
     */
    public static final String DEFAULT_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}\n";

    private String vertexShader = DEFAULT_VERTEX_SHADER;
    private String fragmentShader = DEFAULT_FRAGMENT_SHADER;
    private boolean initialized;
    /**
     * The texture this render owns and draws into; outputTexture points at it once render has run,
     * and releaseGL clears both.
     */
    private int frameTexture;

    protected int programHandle;
    protected int positionLocation;
    protected int textureCoordinateLocation;
    protected int textureUniformLocation;
    /**
     * Set by onTextureReady and bound on unit 0 in onPreDraw.
     */
    protected int inputTexture;
    protected int outputTexture;
    /**
     * Created once and kept across resizes; only the texture attached to it is rebuilt.
     */
    protected int frameBuffer;
    /**
     * The quad in clip space; setTargetSize scales it to fit the source into the render size.
     */
    protected FloatBuffer vertexBuffer = GlUtils.createFloatBuffer(GlUtils.VERTEX_COORDS);
    /**
     * Texture coordinates for rotations 0, 90, 180 and 270; rotation picks the one drawn with.
     */
    protected FloatBuffer[] texCoordBuffers;
    protected int rotation;
    protected int width;
    protected int height;
    /**
     * Set when the size changes, cleared after the next frame is drawn at the new size.
     */
    protected boolean dirty;

    public BaseRender() {
        initTexCoords();
    }

    protected void initTexCoords() {
        // Four coordinate pairs per entry, one per quad corner; the array is indexed by rotation,
        // so rotation must stay within 0 to 3.
        texCoordBuffers = new FloatBuffer[]{
                GlUtils.createFloatBuffer(GlUtils.TEX_COORDS),
                GlUtils.createFloatBuffer(new float[]{1f, 0f, 1f, 1f, 0f, 0f, 0f, 1f}),
                GlUtils.createFloatBuffer(new float[]{1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f}),
                GlUtils.createFloatBuffer(new float[]{0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f}),
        };
    }

    protected String getVertexShader() {
        return vertexShader;
    }

    protected String getFragmentShader() {
        return fragmentShader;
    }

    public void setVertexShader(String vertexShader) {
        this.vertexShader = vertexShader;
    }

    public void setFragmentShader(String fragmentShader) {
        this.fragmentShader = fragmentShader;
    }

    /**
     * Builds the program and looks up its locations. Runs on the GL thread before the first frame,
     * and again after invalidate() or reset().
     */
    protected void initGLContext() {
        // Deleting the old program first keeps a rebuild after invalidate from leaking it.
        if (programHandle != 0) {
            GLES20.glDeleteProgram(programHandle);
        }
        programHandle = GlUtils.createProgram(getVertexShader(), getFragmentShader());
        // Locations are looked up only once the program exists; a subclass overriding onInit
        // should call this one so the shared attributes are still found.
        onInit();
        initialized = true;
    }

    protected void onInit() {
        // Custom shaders must keep these names; GL returns -1 for a name the program lacks.
        positionLocation = GLES20.glGetAttribLocation(programHandle, "position");
        textureCoordinateLocation = GLES20.glGetAttribLocation(programHandle, "inputTextureCoordinate");
        textureUniformLocation = GLES20.glGetUniformLocation(programHandle, "inputImageTexture");
    }

    /**
     * Takes the texture as input and draws a frame. An unsized render takes the source's size.
     */
    public void onTextureReady(int texture, BaseRender source) {
        inputTexture = texture;
        // A stage with no size yet takes its source's: an unsized filter after a 720x1280 input
        // becomes 720x1280 and keeps that size afterwards.
        if (width == 0 || height == 0) {
            setRenderSize(source.getWidth(), source.getHeight());
        }
        render();
    }

    /**
     * Draws one frame into the own framebuffer; the result is getOutputTexture().
     */
    public void render() {
        if (!initialized) {
            initGLContext();
        }
        // The texture is made at the current size on the first frame and again after a size
        // change; the framebuffer below survives, only its attachment changes.
        if (frameTexture == 0 || dirty) {
            GlUtils.deleteTexture(frameTexture);
            frameTexture = GlUtils.createTexture(null, width, height, GLES20.GL_RGBA);
        }
        outputTexture = frameTexture;
        if (frameBuffer == 0) {
            frameBuffer = GlUtils.createFramebuffer();
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        // Attached every frame, since the texture may have just been replaced.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, outputTexture, 0);
        GLES20.glViewport(0, 0, width, height);
        // The clear covers the full render size, so any area the scaled quad leaves uncovered
        // stays the clear colour.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        renderContent();
        // Unbinding leaves the default framebuffer current for whatever draws next.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Cleared only after the frame, so the texture is rebuilt once per size change.
        dirty = false;
    }

    /**
     * The drawing itself, into whatever framebuffer is bound.
     */
    protected void renderContent() {
        GLES20.glUseProgram(programHandle);
        bindShaderAttributes();
        onPreDraw();
        // Four vertices drawn as a triangle strip make the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordinateLocation);
    }

    protected void bindShaderAttributes() {
        vertexBuffer.position(0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        // Two floats per vertex, tightly packed; the buffers are rewound because GL reads from
        // their current position.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        FloatBuffer texCoords = texCoordBuffers[rotation];
        texCoords.position(0);
        GLES20.glEnableVertexAttribArray(textureCoordinateLocation);
        GLES20.glVertexAttribPointer(textureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, texCoords);
    }

    /**
     * Sets uniforms and binds textures before the draw call; the input goes on unit 0.
     */
    protected void onPreDraw() {
        GlUtils.bindTexture(textureUniformLocation, inputTexture, 0);
    }

    public int getOutputTexture() {
        return outputTexture;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        setRenderSize(width, height);
    }

    public void setHeight(int height) {
        setRenderSize(width, height);
    }

    public void setRenderSize(int width, int height) {
        // An unchanged size returns early, so the texture is kept and onSizeChanged is not called.
        if (width == this.width && height == this.height) {
            return;
        }
        this.width = width;
        this.height = height;
        dirty = true;
        onSizeChanged();
    }

    protected void onSizeChanged() {
    }

    /**
     * Renders at dstW x dstH and fits the srcW x srcH content into it: 1001 stretches it, 1002
     * fills and crops the centre, 1003 fits it inside with borders of the clear colour. For
     * example 1280x720 into 720x720 by 1003 keeps the full width and 405 rows.
     */
    public void setTargetSize(int srcW, int srcH, int dstW, int dstH, int mode) {
        setRenderSize(dstW, dstH);
        float scaleX = 1f;
        float scaleY = 1f;
        // Mode 1001 or any zero side leaves the quad at full size. Example for 1002: 1280x720 into
        // 720x720 takes scale 1, so the quad spans 1.78 times the width and its sides fall outside
        // the viewport.
        if (mode != 1001 && srcW > 0 && srcH > 0 && dstW > 0 && dstH > 0) {
            float ratioX = (float) dstW / srcW;
            float ratioY = (float) dstH / srcH;
            float scale = mode == 1002 ? Math.max(ratioX, ratioY) : Math.min(ratioX, ratioY);
            scaleX = srcW * scale / dstW;
            scaleY = srcH * scale / dstH;
        }
        // The base coordinates are copied before scaling, so repeated calls don't compound; the
        // new buffer is used from the next draw on.
        float[] coords = GlUtils.VERTEX_COORDS.clone();
        for (int i = 0; i < coords.length; i += 2) {
            coords[i] *= scaleX;
            coords[i + 1] *= scaleY;
        }
        vertexBuffer = GlUtils.createFloatBuffer(coords);
    }

    /**
     * Marks the GL objects for rebuilding on the next frame, e.g. after the context changed.
     */
    public void invalidate() {
        // The GL objects are left in place; the next render runs initGLContext, which rebuilds the
        // program.
        initialized = false;
    }

    /**
     * Frees the program, framebuffer and output texture; the next frame builds them again.
     */
    public void reset() {
        releaseGL();
    }

    /**
     * Frees the GL objects; needs the GL context current.
     */
    public void destroy() {
        releaseGL();
    }

    /**
     * Afterwards every handle is zero, so render recreates the program, texture and framebuffer.
     */
    private void releaseGL() {
        if (programHandle != 0) {
            GLES20.glDeleteProgram(programHandle);
            programHandle = 0;
        }
        if (frameBuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer}, 0);
            frameBuffer = 0;
        }
        GlUtils.deleteTexture(frameTexture);
        frameTexture = 0;
        outputTexture = 0;
        initialized = false;
    }
}
