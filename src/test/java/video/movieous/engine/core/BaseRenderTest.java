/*
 * Robolectric tests of the render chain. They cover how setTargetSize sizes the render and scales
 * its quad per fit mode, and that BitmapReader returns a bitmap of its render size. They also
 * check that FilterGroup passes each filter's output texture, with that filter as the source, to
 * the next filter and finally to the added target.
 */
package video.movieous.engine.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.core.reader.BitmapReader;
import video.movieous.engine.extra.FilterGroup;

@RunWith(RobolectricTestRunner.class)
public class BaseRenderTest {

    /**
     * Rewinds vertexBuffer, reads the first four x,y pairs and returns the last one, whose values
     * show how far the quad reaches on each axis.
     */
    private static float[] quad(BaseRender render) {
        float[] coords = new float[8];
        render.vertexBuffer.position(0);
        render.vertexBuffer.get(coords);
        return new float[]{coords[6], coords[7]};
    }

    @Test
    public void targetSizeRendersAtTheDestinationAndFitsTheSourceByMode() {
        BaseRender render = new BaseRender();
        // With mode 1001 the render takes the 720x720 destination size and the quad fills it
        // exactly, whatever the 16:9 source.
        render.setTargetSize(1280, 720, 720, 720, 1001);
        assertEquals(720, render.getWidth());
        assertEquals(720, render.getHeight());
        assertArrayEquals(new float[]{1f, 1f}, quad(render), 1e-4f);
        // Centre inside: full width, 405 of 720 rows.
        render.setTargetSize(1280, 720, 720, 720, 1003);
        assertArrayEquals(new float[]{1f, 0.5625f}, quad(render), 1e-4f);
        // Centre crop: full height, the width overflows by 1280/720.
        render.setTargetSize(1280, 720, 720, 720, 1002);
        assertArrayEquals(new float[]{1.7778f, 1f}, quad(render), 1e-4f);
    }

    @Test
    public void bitmapReaderGivesABitmapOfTheRenderSize() {
        BitmapReader reader = new BitmapReader();
        Bitmap[] out = new Bitmap[1];
        reader.setCallback(bitmap -> out[0] = bitmap);
        reader.setRenderSize(64, 32);
        // The callback runs inside onTextureReady, so out[0] is already set when this call
        // returns.
        reader.onTextureReady(5, new BaseRender());
        assertEquals(64, out[0].getWidth());
        assertEquals(32, out[0].getHeight());
    }

    /**
     * Records each texture and source it receives, in call order, then lets normal offscreen
     * rendering proceed.
     */
    private static class Recording extends OffscreenRender {
        final List<Object> seen;

        Recording(List<Object> seen) {
            this.seen = seen;
            // A 16x16 size gives each filter an output texture, which the test expects to be
            // non-zero.
            setRenderSize(16, 16);
        }

        @Override
        public void onTextureReady(int texture, BaseRender source) {
            seen.add(texture);
            seen.add(source);
            super.onTextureReady(texture, source);
        }
    }

    @Test
    public void filterGroupFeedsEachFilterThePreviousOutput() {
        List<Object> seen = new ArrayList<>();
        FilterGroup group = new FilterGroup();
        Recording first = new Recording(seen);
        Recording second = new Recording(seen);
        Recording target = new Recording(seen);
        group.addFilter(first);
        group.addFilter(second);
        group.addTarget(target);
        BaseRender input = new BaseRender();
        // Expected record: 7 with the input, then first's output with first, then second's output
        // with second. The group's output is the last filter's.
        group.onTextureReady(7, input);

        assertEquals(7, seen.get(0));
        assertSame(input, seen.get(1));
        assertNotEquals(0, first.getOutputTexture());
        assertEquals(first.getOutputTexture(), seen.get(2));
        assertSame(first, seen.get(3));
        assertEquals(second.getOutputTexture(), seen.get(4));
        assertSame(second, seen.get(5));
        assertEquals(second.getOutputTexture(), group.getOutputTexture());
    }
}
