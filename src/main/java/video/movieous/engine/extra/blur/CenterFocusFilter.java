/*
 * Builds each output frame from two sources: the input, shrunk into a central rectangle inset by
 * blurOffsetX and blurOffsetY on each side, and a gaussian-blurred copy of the input that fills
 * the border around it. onTextureReady sends each incoming texture through the blur filter before
 * the base pipeline draws it. The first frame sizes the blur and keeps the id of its output
 * texture. Later frames run the blur again only once refreshInterval has passed. onInit looks up
 * the shader uniforms, onPreDraw uploads the blur texture and offsets, and destroy frees the blur
 * so the next frame builds it again.
 */
package video.movieous.engine.extra.blur;

import android.opengl.GLES20;

import video.movieous.engine.core.BaseRender;
import video.movieous.engine.core.OffscreenRenderPipeline;
import video.movieous.engine.core.util.GlUtils;

/**
 * Shows the input scaled into the center and a gaussian-blurred copy of it around the border.
 */
public class CenterFocusFilter extends OffscreenRenderPipeline {
    /**
     * Gets the same input texture as this filter, and its output becomes the blurTexture sampler
     * in the shader.
     */
    private GaussBlurFilter blurFilter = new GaussBlurFilter();
    private long lastUpdateTime;
    /**
     * Static, so one value is shared by every instance. It is the minimum number of milliseconds
     * between blur refreshes, and with 0 a frame refreshes once at least 1 ms has passed since the
     * last refresh.
     */
    public static int refreshInterval = 0;
    /**
     * -1 means the blur has not been set up yet. Otherwise this holds blurFilter's output texture,
     * which is read on every draw.
     */
    private int blurTextureId = -1;

    private int blurTextureLocation;
    private int blurOffsetXLocation;
    private int blurOffsetYLocation;

    /**
     * The central rectangle spans blurOffsetX to 1 - blurOffsetX across and blurOffsetY to 1 -
     * blurOffsetY down, in texture coordinates.
     */
    private float blurOffsetX;//0.0f - 1.0f
    private float blurOffsetY;//0.0f - 1.0f

    private int inputWidth;
    private int inputHeight;

    public CenterFocusFilter() {
        // Leaves no side border and a 35% band at top and bottom, so the whole input is squeezed
        // into the y range 0.35..0.65.
        setBlurOffset(0f, 0.35f);
    }

    /**
     * Clamps each offset to 0..1 on its own. For example, (-0.2, 1.5) stores (0, 1). Returns this
     * for chaining.
     */
    public CenterFocusFilter setBlurOffset(float blurOffsetX, float blurOffsetY) {
        if (blurOffsetX < 0f) {
            blurOffsetX = 0f;
        } else if (blurOffsetX > 1f) {
            blurOffsetX = 1f;
        }
        this.blurOffsetX = blurOffsetX;

        if (blurOffsetY < 0) {
            blurOffsetY = 0f;
        } else if (blurOffsetY > 1f) {
            blurOffsetY = 1f;
        }
        this.blurOffsetY = blurOffsetY;
        return this;
    }

    public CenterFocusFilter setBlurLevel(float blurLevel) {
        blurFilter.setBlurLevel(blurLevel);
        return this;
    }

    /**
     * Read only on the first draw, when the blur is sized. Later calls have no effect until
     * destroy resets the blur texture.
     */
    public CenterFocusFilter setInputSize(int inputWidth, int inputHeight) {
        this.inputWidth = inputWidth;
        this.inputHeight = inputHeight;
        return this;
    }

    /**
     * Worked example with offsets (0, 0.35): scaleY = 1 / 0.3 ≈ 3.33. Then uv.y = 0.35 maps to 0,
     * 0.5 maps to 0.5 and 0.65 maps to 1.0 of the input. Pixels outside the band sample the blur
     * texture at their own uv.
     */
    @Override
    protected String getFragmentShader() {
        return "" +
                "precision mediump float;\n" +
                "uniform sampler2D inputTexture;\n" +
                "uniform sampler2D blurTexture;\n" +//模糊后的图像纹理
                "varying vec2 textureCoordinate;\n" +
                "\n" +
                "uniform float blurOffsetX;\n" +
                "uniform float blurOffsetY;\n" +
                "\n" +
                "void main() {\n" +
                "    // uv坐标\n" +
                "    vec2 uv = textureCoordinate.xy;\n" +
                "    vec4 color;\n" +
                "    // 中间为原图，需要缩小\n" +
                "    if (uv.x >= blurOffsetX && uv.x <= 1.0 - blurOffsetX\n" +
                "        && uv.y >= blurOffsetY && uv.y <= 1.0 - blurOffsetY) {\n" +
                "        // 内部UV缩放值\n" +
                "        float scaleX = 1.0 / (1.0 - 2.0 * blurOffsetX);\n" +
                "        float scaleY = 1.0 / (1.0 - 2.0 * blurOffsetY);\n" +
                "        // 计算出内部新的UV坐标\n" +
                "        vec2 newUV = vec2((uv.x - blurOffsetX) * scaleX, (uv.y - blurOffsetY) * scaleY);\n" +
                "        color = texture2D(inputTexture, newUV);\n" +
                "    } else { // 边框部分使用高斯模糊的图像\n" +
                "        color = texture2D(blurTexture, uv);\n" +
                "    }\n" +
                "    gl_FragColor = color;\n" +
                "}\n";
    }

    @Override
    protected void onInit() {
        super.onInit();

        // Runs after super.onInit so programHandle refers to the linked program.
        blurTextureLocation = GLES20.glGetUniformLocation(programHandle, "blurTexture");
        blurOffsetXLocation = GLES20.glGetUniformLocation(programHandle, "blurOffsetX");
        blurOffsetYLocation = GLES20.glGetUniformLocation(programHandle, "blurOffsetY");
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();

        // Before the first onTextureReady, blurTextureId is still -1 at this point.
        GlUtils.bindTexture(blurTextureLocation, blurTextureId, 1);
        GLES20.glUniform1f(blurOffsetXLocation, blurOffsetX);
        GLES20.glUniform1f(blurOffsetYLocation, blurOffsetY);
    }

    @Override
    public void onTextureReady(int textureId, BaseRender source) {
        // On the first frame, the blur is sized from setInputSize. If that was never called, both
        // sizes are 0, and GaussBlurFilter.updatePassSizes returns early without setting the pass
        // sizes.
        if (blurTextureId == -1) {
            blurFilter.setRenderSize(inputWidth, inputHeight);
            blurFilter.onTextureReady(textureId, source);
            blurTextureId = blurFilter.getOutputTexture();
        } else if (System.currentTimeMillis() - lastUpdateTime > refreshInterval) {
            lastUpdateTime = System.currentTimeMillis();
            blurFilter.onTextureReady(textureId, source);
        }
        // Comes after the blur so the base draw samples this frame's blur output whenever a
        // refresh happened.
        super.onTextureReady(textureId, source);
    }

    @Override
    public void destroy() {
        // Resetting to -1 makes the next onTextureReady size the blur again and fetch its output texture
        // again.
        if (blurTextureId != -1) {
            blurFilter.destroy();
            blurTextureId = -1;
        }
        super.destroy();
    }
}
