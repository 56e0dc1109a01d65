/*
 * Checks that images decode from plain and scheme-wrapped file paths, at full size or at an asked
 * size, and that a missing asset gives null. It also checks that text bitmaps grow one row per
 * line.
 */
package video.movieous.engine.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import video.movieous.media.UFilePath;

@RunWith(RobolectricTestRunner.class)
public class BitmapDecoderTest {

    @Test
    public void decodesSchemedPathsToTheAskedSize() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 400x300 PNG on disk, so decoding goes through the file rather than an
            // in-memory bitmap.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // 100x50 does not keep the 400:300 aspect, so the asserts require exactly the asked size,
        // not a fit inside it.
        Bitmap scaled = BitmapDecoder.decodeBitmap(context, UFilePath.FILE.wrap(file.getPath()), 100, 50);
        assertEquals(100, scaled.getWidth());
        assertEquals(50, scaled.getHeight());
        // An unwrapped path with no size asked decodes at the file's own 400 px width.
        assertEquals(400, BitmapDecoder.decodeBitmap(context, file.getPath()).getWidth());
        // A missing asset must yield null rather than throw.
        assertNull(BitmapDecoder.decodeBitmap(context, UFilePath.ASSET.wrap("missing.png")));
    }

    @Test
    public void textBitmapHasOneRowPerLine() {
        Bitmap one = BitmapDecoder.createTextBitmap("ab", 40, Color.RED);
        Bitmap two = BitmapDecoder.createTextBitmap("ab\nab", 40, Color.RED);
        assertTrue(one.getWidth() > 0);
        // Both texts have the same longest line, so the widths must match.
        assertEquals(one.getWidth(), two.getWidth());
        // Two lines must be about twice one line's height; the minus one allows a pixel lost to
        // rounding.
        assertTrue(two.getHeight() >= 2 * one.getHeight() - 1);
    }
}
