/*
 * Builds a three-image sequence from PNGs in the cache folder and renders single frames of each
 * transition type onto a recording canvas. Each draw is kept as its destination rectangle and
 * current alpha, so a frame reduces to a list of strings to compare. The expected values show each
 * image holding a segment, with the transition to the next image in that segment's last 1000 ms.
 */
package video.movieous.engine.image;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import video.movieous.engine.image.loader.ResourceImageRequest;
import video.movieous.engine.image.render.BitmapTexture;
import video.movieous.engine.image.render.RenderCanvas;
import video.movieous.engine.image.source.ImageSequence;
import video.movieous.media.model.UTransitionType;

/**
 * The rules of the movie's frames: what each transition type draws where, at what opacity, on a
 * 400x300 canvas with a 2:1, a 1:2 and a 1:1 image (fitted: (0,50,400,250), (125,0,275,300),
 * (50,0,350,300)).
 */
@RunWith(RobolectricTestRunner.class)
public class ImageMovieTest {
    /** Records the draws instead of making GL calls. */
    static class RecordingCanvas extends RenderCanvas {
        /**
         * One entry per drawTexture call, in draw order.
         */
        final List<String> draws = new ArrayList<>();
        /**
         * The alpha at the moment of each draw; it stays set across later draws until changed.
         */
        float alpha = 1f;

        @Override
        public void setAlpha(float alpha) {
            this.alpha = alpha;
        }

        @Override
        public void drawTexture(BitmapTexture texture, Rect src, RectF dst) {
            draws.add(String.format(Locale.US, "%.1f,%.1f,%.1f,%.1f@%.2f", dst.left, dst.top, dst.right, dst.bottom, alpha));
        }
    }

    static ImageSequence sequence;

    public static ImageSequence makeSequence(Context context, File dir) throws Exception {
        // Width by height: 2:1, 1:2 and 1:1.
        int[][] sizes = {{200, 100}, {100, 200}, {300, 300}};
        List<ResourceImageRequest> requests = new ArrayList<>();
        for (int i = 0; i < sizes.length; i++) {
            File file = new File(dir, "image" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(sizes[i][0], sizes[i][1], Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            requests.add(new ResourceImageRequest(context, file.getPath(), 1));
        }
        return new ImageSequence(requests);
    }

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Rebuilt and loaded before each test into the static field that frame() reads.
        sequence = makeSequence(context, context.getCacheDir());
        sequence.load();
    }

    private static List<String> frame(UTransitionType type, int timeMs) {
        RecordingCanvas canvas = new RecordingCanvas();
        canvas.setSize(400, 300);
        // A fresh canvas each time, so draws from one frame never mix with another's.
        MovieFactory.createMovie(sequence, type).draw(canvas, timeMs);
        return canvas.draws;
    }

    private static List<String> list(String... draws) {
        return java.util.Arrays.asList(draws);
    }

    @Test
    public void durationIsOneSegmentPerImage() {
        // Three images give three segments.
        assertEquals(3 * ImageMovie.SEGMENT_MS, MovieFactory.createMovie(sequence, UTransitionType.SCALE).getDuration());
    }

    @Test
    public void scaleZoomsTheImageAndCutsToTheNext() {
        // At 0 ms the fitted 400x200 rectangle is drawn at 5/6 scale about its centre: 333.3 wide.
        // At 1500 ms it has grown to 366.7, 11/12. At 3000 ms the cut shows the second image at
        // 5/6 of its 150x300.
        assertEquals(list("33.3,66.7,366.7,233.3@1.00"), frame(UTransitionType.SCALE, 0));
        assertEquals(list("16.7,58.3,383.3,241.7@1.00"), frame(UTransitionType.SCALE, 1500));
        assertEquals(list("137.5,25.0,262.5,275.0@1.00"), frame(UTransitionType.SCALE, 3000));
    }

    @Test
    public void scaleTransFadesTheNextImageInAtItsZoomStart() {
        // At 2500 ms the current image is at 0.972 scale while the next starts at its 5/6 zoom, at
        // alpha 0.5, halfway through the fade.
        assertEquals(list("5.6,52.8,394.4,247.2@1.00", "137.5,25.0,262.5,275.0@0.50"),
                frame(UTransitionType.SCALE_TRANS, 2500));
    }

    @Test
    public void thawGrowsTheNextImageOutOfTheCentre() {
        // The next image is drawn at 0.55 of its fitted 150x300 (82.5x165), centred on the canvas
        // at (200, 150).
        assertEquals(list("0.0,50.0,400.0,250.0@1.00", "158.8,67.5,241.3,232.5@1.00"),
                frame(UTransitionType.THAW, 2500));
    }

    @Test
    public void gradientCrossFadesByOpacity() {
        // At 1000 ms no transition is running, so only one draw. At 2250 ms, a quarter of the way
        // through the fade, the alphas are 0.75 and 0.25.
        assertEquals(list("0.0,50.0,400.0,250.0@1.00"), frame(UTransitionType.GRADIENT, 1000));
        assertEquals(list("0.0,50.0,400.0,250.0@0.75", "125.0,0.0,275.0,300.0@0.25"),
                frame(UTransitionType.GRADIENT, 2250));
    }

    @Test
    public void slidesPushTheImageOutByTheCanvasSize() {
        // Halfway, both images move by half the canvas: 200 px across for the horizontal slide,
        // 150 px down the 300 px height for the vertical one.
        assertEquals(list("-200.0,50.0,200.0,250.0@1.00", "325.0,0.0,475.0,300.0@1.00"),
                frame(UTransitionType.HORIZONTAL_TRANS, 2500));
        assertEquals(list("0.0,-100.0,400.0,100.0@1.00", "125.0,150.0,275.0,450.0@1.00"),
                frame(UTransitionType.VERTICAL_TRANS, 2500));
    }

    @Test
    public void windowOpensTheNextImageInBlinds() {
        List<String> draws = frame(UTransitionType.WINDOW, 2500);
        // The current image plus six blinds of the next one. The blinds start 50 px apart (300/6),
        // and each is 25 px tall halfway, so draw 1 covers 0 to 25 and draw 6 covers 250 to 275.
        assertEquals(7, draws.size());
        assertEquals("125.0,0.0,275.0,25.0@1.00", draws.get(1));
        assertEquals("125.0,250.0,275.0,275.0@1.00", draws.get(6));
    }

    @Test
    public void theLastImageHasNoTransition() {
        // 8500 ms falls in the third image's segment where an earlier image would be fading, yet
        // only the last image is drawn.
        assertEquals(list("50.0,0.0,350.0,300.0@1.00"), frame(UTransitionType.GRADIENT, 8500));
    }
}
