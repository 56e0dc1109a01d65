/*
 * Runs one single-axis gaussian blur as an OffscreenRender: the vertex shader computes nine sample
 * positions spaced by texelOffset around each coordinate, and the fragment shader sums them with
 * symmetric weights. A full 2-D blur takes two passes, one with only x set and one with only y
 * set. setTexelOffset can be called at any time, since onPreDraw uploads the value on every draw.
 */
package video.movieous.engine.extra.blur;

import android.opengl.GLES20;

import video.movieous.engine.core.OffscreenRender;

/**
 * One 1-D gaussian pass: nine taps along the texel offset, weighted by a gaussian of sigma 2.
 */
public class GaussBlurPass extends OffscreenRender {
    /**
     * Offsets run from -4 to +4 steps and are computed per vertex, so the fragment shader samples
     * at interpolated coordinates without working them out itself.
     */
    private static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec2 inputTextureCoordinate;\n" +
            "uniform vec2 texelOffset;\n" +
            "varying vec2 blurCoordinates[9];\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    for (int i = 0; i < 9; i++) {\n" +
            "        blurCoordinates[i] = inputTextureCoordinate + texelOffset * float(i - 4);\n" +
            "    }\n" +
            "}\n";
    /**
     * The weights sum to 1: 0.2270270 + 2 x (0.1945946 + 0.1216216 + 0.0540541 + 0.0162162) =
     * 1.0000000, so flat areas keep their brightness.
     */
    private static final String FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "varying vec2 blurCoordinates[9];\n" +
            "void main() {\n" +
            "    vec4 sum = texture2D(inputImageTexture, blurCoordinates[4]) * 0.2270270;\n" +
            "    sum += (texture2D(inputImageTexture, blurCoordinates[3]) + texture2D(inputImageTexture, blurCoordinates[5])) * 0.1945946;\n" +
            "    sum += (texture2D(inputImageTexture, blurCoordinates[2]) + texture2D(inputImageTexture, blurCoordinates[6])) * 0.1216216;\n" +
            "    sum += (texture2D(inputImageTexture, blurCoordinates[1]) + texture2D(inputImageTexture, blurCoordinates[7])) * 0.0540541;\n" +
            "    sum += (texture2D(inputImageTexture, blurCoordinates[0]) + texture2D(inputImageTexture, blurCoordinates[8])) * 0.0162162;\n" +
            "    gl_FragColor = sum;\n" +
            "}\n";

    /**
     * Holds reciprocals, x at index 0 and y at index 1.
     */
    private final float[] texelOffset = new float[2];
    private int texelOffsetLocation;

    public GaussBlurPass() {
        setVertexShader(VERTEX_SHADER);
        setFragmentShader(FRAGMENT_SHADER);
    }

    /**
     * The taps step 1 / x across and 1 / y down in texture coordinates, so an offset equal to the
     * pass size steps one output texel; 0 means no step on that axis.
     */
    public void setTexelOffset(float x, float y) {
        // E.g. setTexelOffset(720, 0) steps 1/720, about 0.00139, across and nothing down; a
        // negative value counts as 0.
        texelOffset[0] = x > 0 ? 1f / x : 0f;
        texelOffset[1] = y > 0 ? 1f / y : 0f;
    }

    @Override
    protected void onInit() {
        super.onInit();
        texelOffsetLocation = GLES20.glGetUniformLocation(programHandle, "texelOffset");
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        GLES20.glUniform2f(texelOffsetLocation, texelOffset[0], texelOffset[1]);
    }
}
