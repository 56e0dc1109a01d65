/*
 * Smooths an image with a colour-weighted blur in a fragment shader, fed by two uniforms from
 * Java. The level is clamped on the Java side. The uniform locations are looked up once the base
 * init has run. Every draw then uploads the texel size, taken from the current output size,
 * together with the level.
 */
package video.movieous.engine.extra.effect;

import android.opengl.GLES20;

import video.movieous.engine.core.OffscreenRenderPipeline;

/**
 * The beauty filter: smooths skin with an edge-preserving blur (neighbours weighted by how close
 * their colour is) and mixes the result over the input by the level.
 */
public class EffectFilter extends OffscreenRenderPipeline {
    /**
     * The shader samples a 5×5 grid two texels apart, so it reaches ±4 texels, and the centre
     * counts twice: once up front and once at x = y = 0. A neighbour 0.1 off in each channel lies
     * 0.173 away and weighs 1 − 0.69 = 0.31; at a distance of 0.25 or more it weighs 0. The last
     * step brightens slightly: at level 1 a channel of 0.5 gains 0.0375, while 0 and 1 stay put.
     */
    private static final String FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 texelSize;\n" +
            "uniform float level;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    vec4 center = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 sum = center.rgb;\n" +
            "    float weights = 1.0;\n" +
            "    for (int x = -2; x <= 2; x++) {\n" +
            "        for (int y = -2; y <= 2; y++) {\n" +
            "            vec2 offset = vec2(float(x), float(y)) * texelSize * 2.0;\n" +
            "            vec3 color = texture2D(inputImageTexture, textureCoordinate + offset).rgb;\n" +
            "            float w = max(0.0, 1.0 - distance(color, center.rgb) * 4.0);\n" +
            "            sum += color * w;\n" +
            "            weights += w;\n" +
            "        }\n" +
            "    }\n" +
            "    vec3 smoothColor = sum / weights;\n" +
            // skin tones have red above green above blue; other areas keep more of their detail
            "    float skin = step(center.b, center.g) * step(center.g, center.r) * 0.6 + 0.4;\n" +
            "    vec3 color = mix(center.rgb, smoothColor, level * skin);\n" +
            "    color += (1.0 - color) * color * level * 0.15;\n" +
            "    gl_FragColor = vec4(color, center.a);\n" +
            "}\n";

    private float level = 0.5f;
    private int texelSizeLocation;
    private int levelLocation;

    public EffectFilter() {
        setFragmentShader(FRAGMENT_SHADER);
    }

    /**
     * 0 leaves the input as it is, 1 smooths the most; values outside are clamped.
     */
    public void setLevel(float level) {
        this.level = Math.max(0f, Math.min(1f, level));
    }

    @Override
    protected void onInit() {
        super.onInit();
        // This runs after super.onInit. A name missing from the program gives -1, which the GL
        // uniform calls silently ignore.
        texelSizeLocation = GLES20.glGetUniformLocation(programHandle, "texelSize");
        levelLocation = GLES20.glGetUniformLocation(programHandle, "level");
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        // Math.max(…, 1) keeps the step finite before a size is known. With a 720-pixel width, the
        // shader steps 1/720 across per texel.
        GLES20.glUniform2f(texelSizeLocation, 1f / Math.max(width, 1), 1f / Math.max(height, 1));
        GLES20.glUniform1f(levelLocation, level);
    }
}
