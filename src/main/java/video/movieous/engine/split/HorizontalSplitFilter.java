/*
 * Puts the first input on the part of the texture x range below splitRatio and the second on the
 * rest, each stretched to fill its share.
 */
package video.movieous.engine.split;

public class HorizontalSplitFilter extends SplitFilter {
    @Override
    protected String getFragmentShader() {
        // The ratios are written into the source text as literals when this method runs; at 0.5, x
        // 0.25 reads the first input at 0.5 and x 0.75 reads the second at 0.5.
        return "precision highp float;\n"
                + "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform sampler2D inputImageTexture2;\n"
                + "void main()\n"
                + "{\n"
                + "     lowp vec2 newCoord = textureCoordinate;\n"
                + "     lowp vec4 outputColor;\n"
                + "     if (newCoord.x < " + splitRatio + ") {\n"
                + "         newCoord.x = newCoord.x * " + (1.0f / splitRatio) + ";\n"
                + "         outputColor = texture2D(inputImageTexture, newCoord);\n"
                + "     } else {\n"
                + "         newCoord.x = (newCoord.x - " + splitRatio + ") * " + (1.0f / complementRatio) + ";\n"
                + "         outputColor = texture2D(inputImageTexture2, newCoord);\n"
                + "     }\n"
                + "     gl_FragColor = outputColor;"
                + "}";
    }
}
