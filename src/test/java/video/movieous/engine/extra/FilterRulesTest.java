/*
 * Checks the size and uniform rules of several filters by running their onTextureReady against a
 * 1280x720 source. UniformShadow records each uniform by name, so the tests assert on what reached
 * GL: crop output size, Gauss pass sizes and texel step, split layouts that do not drift when run
 * again, and clamped focus and effect values. The last two tests check that colour tables and
 * extra images are decoded once into LruBitmapCache and shared.
 */
package video.movieous.engine.extra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import video.movieous.engine.core.BaseRender;
import video.movieous.engine.core.OffscreenRender;
import video.movieous.engine.core.UniformShadow;
import video.movieous.engine.core.processor.LruBitmapCache;
import video.movieous.engine.extra.blur.CenterFocusFilter;
import video.movieous.engine.extra.blur.GaussBlurFilter;
import video.movieous.engine.extra.effect.EffectFilter;
import video.movieous.engine.split.HorizontalSplitFilter;
import video.movieous.engine.split.SplitFilter;
import video.movieous.engine.split.VerticalSplitFilter;
import video.movieous.engine.split.VideoSource;

/**
 * The shadow makes glGetUniformLocation and glUniform calls land in UniformShadow.VALUES.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UniformShadow.class)
public class FilterRulesTest {
    private final BaseRender source = new BaseRender();

    @Before
    public void setUp() {
        // VALUES is static, so values from an earlier test would otherwise still be found.
        UniformShadow.VALUES.clear();
        // Every filter under test takes this render as its input, so 1280x720 is the input size.
        source.setRenderSize(1280, 720);
    }

    private static void assertSize(int width, int height, BaseRender render) {
        assertEquals(width, render.getWidth());
        assertEquals(height, render.getHeight());
    }

    /** A size x size PNG in the cache folder. */
    private static File png(Context context, String name, int size) throws IOException {
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void cropOutputSizeScalesByTheRectangle() {
        CropFilter crop = new CropFilter();
        // The rectangle spans half the width (0.25 to 0.75) and half the height (0 to 0.5), so the
        // output is 1280*0.5 by 720*0.5 = 640x360.
        crop.setCropRect(new RectF(0.25f, 0f, 0.75f, 0.5f));
        crop.onTextureReady(3, source);
        assertSize(640, 360, crop);
    }

    @Test
    public void gaussPassSizesFollowTheInvertedLevel() {
        GaussBlurFilter blur = new GaussBlurFilter();
        blur.setRenderSize(1280, 720);
        // At level 90 both passes are expected at 19x11: 11 rows and 11 * 1280 / 720 = 19.6
        // columns, truncated to 19.
        blur.setBlurLevel(90);
        OffscreenRender vertical = blur.filters.get(0);
        assertSize(19, 11, vertical);
        assertSize(19, 11, blur.filters.get(1));
        blur.onTextureReady(3, source);
        // The horizontal pass draws last; its step uses the unclamped 11 * 1280 / 720.
        assertArrayEquals(new float[]{720f / 11 / 1280, 0f}, UniformShadow.VALUES.get("texelOffset"), 1e-6f);
        // The ends of the range: level 0 tops out at 100x100, and 150 bottoms out at 1x1.
        blur.setBlurLevel(0);
        assertSize(100, 100, vertical);
        blur.setBlurLevel(150);
        assertSize(1, 1, vertical);
    }

    @Test
    public void splitLayoutLeavesTheSameSizesWhenRunAgain() {
        // Both orientations must obey the same rule, so the same steps run for each.
        for (SplitFilter split : new SplitFilter[]{new HorizontalSplitFilter(), new VerticalSplitFilter()}) {
            // as MultiVideoRecordManager.createRenderGroup builds it, laid out as when the camera opens
            split.setSplitRatio(0.3f);
            split.setRenderSize(720, 1280);
            split.addInputFilter(new OffscreenRender());
            split.addInputFilter(new OffscreenRender());
            // First layout, as when the camera opens, at a 0.3 ratio in a 720x1280 frame.
            split.layoutFirstInput();
            split.layoutSecondInput();
            OffscreenRender first = split.getInputFilters().get(0);
            OffscreenRender second = split.getInputFilters().get(1);
            int[] once = {first.getWidth(), first.getHeight(), second.getWidth(), second.getHeight()};
            // and again when the video is prepared
            split.layoutFirstInput();
            split.layoutSecondInput();
            assertArrayEquals(once, new int[]{first.getWidth(), first.getHeight(), second.getWidth(), second.getHeight()});
        }
    }

    @Test
    public void centerFocusClampsOffsetsIntoZeroToOne() {
        // Offsets of -0.5 and 1.5 must reach the shader as 0 and 1.
        CenterFocusFilter focus = new CenterFocusFilter().setBlurOffset(-0.5f, 1.5f).setInputSize(1280, 720);
        focus.setRenderSize(720, 720);
        focus.onTextureReady(3, source);
        assertArrayEquals(new float[]{0f}, UniformShadow.VALUES.get("blurOffsetX"), 0f);
        assertArrayEquals(new float[]{1f}, UniformShadow.VALUES.get("blurOffsetY"), 0f);
    }

    @Test
    public void effectLevelIsClampedToOne() {
        EffectFilter effect = new EffectFilter();
        // A level of 3 must reach the shader as 1.
        effect.setLevel(3f);
        effect.onTextureReady(3, source);
        assertArrayEquals(new float[]{1f}, UniformShadow.VALUES.get("level"), 0f);
    }

    @Test
    public void colourTableIsDecodedOnceAndSharedWithTheExportCopy() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = png(context, "table.png", 512);
        VideoSource table = new VideoSource(context, file.getPath());
        // Drawing decodes the 512x512 table; the output still takes the 1280x720 input size, not
        // the table's.
        table.onTextureReady(3, source);
        assertSize(1280, 720, table);
        Bitmap decoded = LruBitmapCache.getInstance().get(file.getPath());
        assertNotNull(decoded);
        assertEquals(512, decoded.getWidth());
        // The copy from getFilter must reuse the cached bitmap instead of decoding again, so the
        // same object is still in the cache.
        VideoSource copy = table.getFilter();
        copy.onTextureReady(3, source);
        assertSame(decoded, LruBitmapCache.getInstance().get(file.getPath()));
    }

    @Test
    public void extraImagesFollowFilePathsSetAfterResourceIds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = png(context, "extra.png", 8);
        // Built with one resource id, and drawn once before file paths replace it with two images.
        MultiTextureFilter filter = new MultiTextureFilter(context, new int[]{1});
        filter.onTextureReady(3, source);
        filter.setFilePaths(context, new String[]{file.getPath(), file.getPath()});
        filter.onTextureReady(3, source);
        assertNotNull(filter.bitmaps[1]);
        // The second image must be the very bitmap held in LruBitmapCache under its path.
        assertSame(LruBitmapCache.getInstance().get(file.getPath()), filter.bitmaps[1]);
        // the program is built again, so the added image's sampler is looked up
        assertNotEquals(0, filter.textureLocations[1]);
    }
}
