/*
 * Tests UGifGenerator, which turns a list of Bitmaps into a GIF file and reports to a
 * UVideoSaveListener, and tests GifEncoder directly. The listener turns each callback into a
 * string in events, so a whole sequence can be compared at once. Progress is checked right after
 * start returns, but success only after the Robolectric main looper is idled, because that is
 * where it is delivered. The written file is read back with ImageIO, and single frames are
 * round-tripped in memory through BitmapFactory.
 */
package video.movieous.shortvideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import video.movieous.media.listener.UVideoSaveListener;
import video.movieous.shortvideo.gif.GifEncoder;

@RunWith(RobolectricTestRunner.class)
public class UGifGeneratorTest {
    /**
     * A plain list is enough: the checks made right after start show that progress arrives on the
     * calling thread.
     */
    private final List<String> events = new ArrayList<>();
    private final File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.gif");
    private final UGifGenerator generator = new UGifGenerator();
    private final UVideoSaveListener listener = new UVideoSaveListener() {
        public void onVideoSaveProgress(float p) {
            events.add("progress " + p);
        }

        public void onVideoSaveSuccess(String path) {
            events.add("success " + path);
        }

        public void onVideoSaveCancel() {
            events.add("cancel");
        }

        public void onVideoSaveFail(int code) {
            events.add("fail " + code);
        }
    };

    /**
     * Makes one opaque frame of a single colour. Solid frames let one pixel stand for the whole
     * frame.
     */
    private static Bitmap solid(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void startWritesEveryFrameWithTheDelayAndReportsSuccessOnTheMainLooper() throws Exception {
        generator.start(Arrays.asList(solid(40, 30, Color.RED), solid(40, 30, Color.GREEN), solid(40, 30, Color.BLUE)),
                120, out.getPath(), listener);
        // Progress starts at 0.01, then 1/3 and 2/3 after the first two of three frames; no 1.0 is
        // sent. Both sides build the text with the same float-to-string conversion, so the strings
        // match exactly.
        assertEquals(Arrays.asList("progress 0.01", "progress " + 1 / 3f, "progress " + 2 / 3f), events);
        // Runs the success callback that was posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("success " + out.getPath(), events.get(3));

        // Reads the bytes as ISO-8859-1 so each byte maps to one char. The NETSCAPE2.0 application
        // extension is the GIF looping block.
        assertTrue(new String(Files.readAllBytes(out.toPath()), "ISO-8859-1").contains("NETSCAPE2.0"));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(out)) {
            reader.setInput(in);
            // Passing true makes the reader scan the whole stream to count frames.
            assertEquals(3, reader.getNumImages(true));
            for (int i = 0; i < 3; i++) {
                assertEquals(40, reader.read(i).getWidth());
                assertEquals(30, reader.read(i).getHeight());
                IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode gce = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                // GIF delays are in hundredths of a second, so the 120 ms given to start becomes
                // 12.
                assertEquals("12", gce.getAttribute("delayTime"));
            }
            // The third frame decodes as opaque pure blue, so the frames were written in list
            // order.
            assertEquals(0xFF0000FF, reader.read(2).getRGB(5, 5));
        }
    }

    @Test
    public void anEmptyListWritesNothingAndCallsNothing() {
        // An empty list produces neither the 0.01 progress nor a fail callback.
        generator.start(Collections.emptyList(), 100, out.getPath(), listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(out.exists());
        assertTrue(events.isEmpty());
    }

    @Test
    public void aCancelDuringEncodingReportsCancelAndWritesNothing() {
        // Forwards to the shared listener and cancels at the first progress report.
        UVideoSaveListener cancelling = new UVideoSaveListener() {
            public void onVideoSaveProgress(float p) {
                listener.onVideoSaveProgress(p);
                generator.cancel();
            }

            public void onVideoSaveSuccess(String path) {
                listener.onVideoSaveSuccess(path);
            }

            public void onVideoSaveCancel() {
                listener.onVideoSaveCancel();
            }
        };
        generator.start(Arrays.asList(solid(8, 8, Color.RED), solid(8, 8, Color.BLUE)), 100, out.getPath(), cancelling);
        shadowOf(Looper.getMainLooper()).idle();
        // The 1/2 progress after the first frame never comes, and cancel takes the place of
        // success.
        assertEquals(Arrays.asList("progress 0.01", "cancel"), events);
        assertFalse(out.exists());
    }

    @Test
    public void encodedColoursComeBackThroughADecode() throws Exception {
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, 0xFF123456};
        Bitmap few = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 400; i++) {
            // The colour index is x/10 + 2*(y/10), which gives four 10-by-10 quadrants. For
            // example, pixel (15,3) gives 1 + 0, so GREEN, and (15,15) gives 3, so 0xFF123456.
            few.setPixel(i % 20, i / 20, colours[(i % 20) / 10 + (i / 200) * 2]);
        }
        Bitmap decoded = encodeAndDecode(few);
        // Four colours fit in the palette without loss, so the sampled pixels must match exactly.
        for (int i = 0; i < 400; i += 7) {
            assertEquals(few.getPixel(i % 20, i / 20), decoded.getPixel(i % 20, i / 20));
        }

        // 16384 colours: cut down to a palette of 256, every pixel stays close; the LZW table fills
        Bitmap many = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 128 * 128; i++) {
            // Red is 2x, green is 2y and blue is (i*37)&0xFF. For example, i = 130 is x = 2, y =
            // 1, giving rgb(4, 2, 202), since 4810 mod 256 is 202.
            many.setPixel(i % 128, i / 128, Color.rgb(i % 128 * 2, i / 128 * 2, (i * 37) & 0xFF));
        }
        decoded = encodeAndDecode(many);
        for (int i = 0; i < 128 * 128; i++) {
            int a = many.getPixel(i % 128, i / 128), b = decoded.getPixel(i % 128, i / 128);
            // Shifts 0, 8 and 16 pick blue, green and red; alpha is not compared.
            for (int shift = 0; shift <= 16; shift += 8) {
                int d = Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF));
                assertTrue("pixel " + i + " off by " + d, d <= 32);
            }
        }
    }

    /**
     * Encodes one frame into memory, checks the GIF89a header and decodes the result. finish is
     * called before toByteArray so the bytes taken are the whole stream.
     */
    private Bitmap encodeAndDecode(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GifEncoder encoder = new GifEncoder();
        encoder.start(bos);
        encoder.addFrame(bitmap);
        encoder.finish();
        byte[] gif = bos.toByteArray();
        assertArrayEquals("GIF89a".getBytes(), Arrays.copyOf(gif, 6));
        return BitmapFactory.decodeByteArray(gif, 0, gif.length);
    }
}
