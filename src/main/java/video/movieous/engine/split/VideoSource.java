/*
 * Colour-grades each pixel through a lookup image. The input's blue picks two neighbouring cells
 * of the table in the second texture, and its red and green pick the spot inside each cell. The
 * two looked-up colours are blended by blue's fraction, and the input's alpha is kept. The
 * constructors only load the table and swap in this shader; getFilter rebuilds the same filter
 * from whichever source this one had.
 */
package video.movieous.engine.split;

import android.content.Context;

import video.movieous.engine.extra.MultiTextureFilter;

/**
 * A colour lookup-table filter. The table is a 512x512 image of 8x8 cells, one cell per blue
 * level (64 levels), each cell mapping red across and green down; neighbouring blue cells are
 * mixed.
 */
public class VideoSource extends MultiTextureFilter {
    /**
     * E.g. blue 0.5 gives 31.5: cell1 is 31 (row 3, column 7) and cell2 is 32 (row 4, column 0),
     * mixed half and half. Each cell spans 0.125 of the table, and inner runs from the first to
     * the last texel centre of a cell.
     */
    private static final String FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    float blue = color.b * 63.0;\n" +
            "    vec2 cell1;\n" +
            "    cell1.y = floor(floor(blue) / 8.0);\n" +
            "    cell1.x = floor(blue) - cell1.y * 8.0;\n" +
            "    vec2 cell2;\n" +
            "    cell2.y = floor(ceil(blue) / 8.0);\n" +
            "    cell2.x = ceil(blue) - cell2.y * 8.0;\n" +
            "    vec2 inner = 0.5 / 512.0 + (63.0 / 512.0) * color.rg;\n" +
            "    vec4 color1 = texture2D(inputImageTexture2, cell1 * 0.125 + inner);\n" +
            "    vec4 color2 = texture2D(inputImageTexture2, cell2 * 0.125 + inner);\n" +
            "    gl_FragColor = vec4(mix(color1.rgb, color2.rgb, fract(blue)), color.a);\n" +
            "}\n";

    /**
     * path is a file path or carries a UFilePath scheme (file://, asset://, resource://id).
     */
    public VideoSource(Context context, String path) {
        super(context, new String[]{path});
        setFragmentShader(FRAGMENT_SHADER);
    }

    public VideoSource(Context context, int resourceId) {
        super(context, new int[]{resourceId});
        setFragmentShader(FRAGMENT_SHADER);
    }

    /**
     * A new filter with the same table, for another GL chain such as the export.
     */
    public VideoSource getFilter() {
        return resourceIds != null ? new VideoSource(context, resourceIds[0]) : new VideoSource(context, filePaths[0]);
    }
}
