/*
 * Splits the output along the texture y axis instead: the first input fills the part below
 * complementRatio and the second the rest, and sizes and targets follow heights rather than
 * widths. With splitRatio 0.3 the first input takes 0.7 of the height and the second 0.3.
 */
package video.movieous.engine.split;

import video.movieous.engine.core.OffscreenRender;

public class VerticalSplitFilter extends SplitFilter {
    /**
     * Keeps the input's own width and gives it the first share of this filter's height, the same
     * share the shader gives the first input.
     */
    @Override
    public void layoutFirstInput() {
        OffscreenRender offscreenRender = inputFilters.get(0);
        int width = offscreenRender.getWidth();
        int height = getHeight();
        // 1 - splitRatio equals complementRatio, so at 0.3 a 1280 high split targets 896.
        offscreenRender.setTargetSize(width, height, width, (int) (height * (1.0f - splitRatio)), textureMode);
    }

    @Override
    public void layoutSecondInput() {
        OffscreenRender offscreenRender = inputFilters.get(1);
        int width = offscreenRender.getWidth();
        int height = getHeight();
        // 1 - complementRatio equals splitRatio, so at 0.3 a 1280 high split targets 384.
        offscreenRender.setTargetSize(width, height, width, (int) (height * (1.0f - complementRatio)), textureMode);
    }

    @Override
    protected void sizeInput(OffscreenRender inputFilter) {
        // Every added input gets the full width and complementRatio of the height, e.g. 720x1280
        // at 0.3 gives 720x896.
        inputFilter.setRenderSize(getWidth(), (int) (getHeight() * complementRatio));
    }

    @Override
    protected String getFragmentShader() {
        // y below complementRatio reads the first input with y stretched by its inverse; at 0.3, y
        // 0.35 reads the first input at 0.5 and y 0.85 reads the second at 0.5.
        return "precision highp float;\n"
                + "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform sampler2D inputImageTexture2;\n"
                + "void main()\n"
                + "{\n"
                + "     lowp vec2 newCoord = textureCoordinate;\n"
                + "     lowp vec4 outputColor;\n"
                + "     if (newCoord.y < " + complementRatio + ") {\n"
                + "         newCoord.y = newCoord.y * " + (1.0f / complementRatio) + ";\n"
                + "         outputColor = texture2D(inputImageTexture, newCoord);\n"
                + "     } else {\n"
                + "         newCoord.y = (newCoord.y - " + complementRatio + ") * " + (1.0f / splitRatio) + ";\n"
                + "         outputColor = texture2D(inputImageTexture2, newCoord);\n"
                + "     }\n"
                + "     gl_FragColor = outputColor;"
                + "}";
    }
}
