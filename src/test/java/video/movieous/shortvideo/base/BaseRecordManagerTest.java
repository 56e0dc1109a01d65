/*
 * Drives a bare BaseRecordManager subclass under Robolectric, with UniformShadow catching the
 * shader uniforms that the edge-blur filter sets. The clip tests feed finished recordings straight
 * into onRecordFinish and watch onClipChanged. The save tests catch the listener's result in
 * one-slot arrays. The view tests build a manager on a laid-out 1080x1080 UTextureView with an
 * offscreen RenderManager, and set the output video size by hand, since no camera or encoder runs.
 */
package video.movieous.shortvideo.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import video.movieous.engine.core.BaseRender;
import video.movieous.engine.core.OffscreenRender;
import video.movieous.engine.core.RenderManager;
import video.movieous.engine.core.UniformShadow;
import video.movieous.engine.sticker.render.BaseStickerRender;
import video.movieous.engine.view.UTextView;
import video.movieous.engine.view.UTextureView;
import video.movieous.media.UConstants;
import video.movieous.media.base.util.ContextHolder;
import video.movieous.media.listener.URecordListener;
import video.movieous.media.listener.UVideoSaveListener;
import video.movieous.shortvideo.USticker;

/**
 * Rules of the recording managers' base: the clip list, saving clips, the edge blur's
 * circumscribed offsets and the mapping of overlay views onto the output.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UniformShadow.class)
public class BaseRecordManagerTest {
    /**
     * A minimal concrete manager: the two playback queries give fixed answers, so nothing in these
     * tests depends on a player.
     */
    static class Manager extends BaseRecordManager {
        public int getCurrentTime() {
            return 0;
        }

        public boolean isPlaying() {
            return false;
        }
    }

    /**
     * Robolectric's application context, shared by the view, cache-folder and ContextHolder steps
     * below.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void clipsKeepOrderAndDurationAndTheLastIsDeletedWithItsFile() throws Exception {
        Manager manager = new Manager();
        List<String> changes = new ArrayList<>();
        // Only onClipChanged is recorded, as "duration/count", so the list shows each total and
        // count the manager reports, in order.
        manager.setRecordListener(new URecordListener() {
            public void onRecordStart() {
            }

            public void onRecordStop() {
            }

            public void onRecordFinish(String path, long durationMs) {
            }

            public void onClipChanged(long durationMs, int count) {
                changes.add(durationMs + "/" + count);
            }
        });
        File a = File.createTempFile("clipA", ".mp4"), b = File.createTempFile("clipB", ".mp4");
        // Each finished recording appends one clip in call order, and the durations add up: 1000 +
        // 500 = 1500, reported as 1000/1 and then 1500/2.
        manager.onRecordFinish(a.getPath(), 1000);
        manager.onRecordFinish(b.getPath(), 500);
        assertEquals(Arrays.asList(a.getPath(), b.getPath()), manager.getClipPaths());
        assertEquals(1500, manager.getTotalDuration());
        // Dropping the last clip deletes b's file and reports the new total once more, 1000/1.
        manager.removeLastClip();
        assertFalse(b.exists());
        assertEquals(Collections.singletonList(a.getPath()), manager.getClipPaths());
        assertEquals(Arrays.asList("1000/1", "1500/2", "1000/1"), changes);
        // release() empties the list and deletes a's file too, but it sends no clip change, so
        // changes stays at three entries.
        manager.release();
        assertEquals(0, manager.getClipCount());
        assertFalse(a.exists());
        assertEquals(3, changes.size());
    }

    /**
     * The unauthorized branch (20008) is left out: reaching it needs AuthManager, a process-wide
     * singleton, put into a refused state that would leak into the other tests.
     */
    @Test
    public void saveRefusesAnEmptyPathAndCopiesASingleClip() throws Exception {
        Manager manager = new Manager();
        int[] error = new int[1];
        String[] saved = new String[1];
        UVideoSaveListener listener = new UVideoSaveListener() {
            public void onVideoSaveSuccess(String path) {
                saved[0] = path;
            }

            public void onVideoSaveFail(int code) {
                error[0] = code;
            }
        };
        File clip = File.createTempFile("clip", ".mp4");
        Files.write(clip.toPath(), new byte[]{1, 2, 3});
        // An empty output path fails with code 20101 through onVideoSaveFail.
        manager.saveVideo(Collections.singletonList(clip.getPath()), "", listener);
        assertEquals(20101, error[0]);
        // With a single clip the output holds the clip's bytes unchanged, and the listener gets
        // the output path as given.
        File out = new File(context.getCacheDir(), "out/one.mp4");
        manager.saveVideo(Collections.singletonList(clip.getPath()), out.getPath(), listener);
        assertEquals(out.getPath(), saved[0]);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(out.toPath()));
    }

    /**
     * The view gets a parent and a 1080x1080 layout so the preview geometry has a size;
     * renderManager and the video size are then set directly on the manager.
     */
    private Manager managerOnView(int videoWidth, int videoHeight) {
        UTextureView view = new UTextureView(context);
        new FrameLayout(context).addView(view);
        view.layout(0, 0, 1080, 1080);
        view.setAspectRatio(0, 1080, 1080);
        Manager manager = new Manager();
        manager.initialize(view);
        manager.renderManager = new RenderManager(view, new OffscreenRender(), null);
        manager.videoWidth = videoWidth;
        manager.videoHeight = videoHeight;
        return manager;
    }

    /**
     * Clears the captured uniforms and runs one pass of the filter on texture 3 at 100x100, so the
     * offsets read back are the ones that pass set.
     */
    private static float[] blurOffsets(Manager manager) {
        UniformShadow.VALUES.clear();
        manager.edgeBlurFilter.setRenderSize(100, 100);
        manager.edgeBlurFilter.onTextureReady(3, new BaseRender());
        return new float[]{UniformShadow.VALUES.get("blurOffsetX")[0], UniformShadow.VALUES.get("blurOffsetY")[0]};
    }

    @Test
    public void edgeBlurCircumscribesThePreviewUnlessOffsetsAreGiven() {
        float none = UConstants.NO_CUSTOM_EDGE_BLUR_OFFSET;
        // a 720x1280 video in a 1080x1080 view shows 607.5 wide: (1080 - 607.5) / 2 / 1080
        Manager tall = managerOnView(720, 1280);
        tall.setEdgeBlur(true, 50, none, none);
        assertArrayEquals(new float[]{0.21875f, 0f}, blurOffsets(tall), 1e-6f);
        // The wide case swaps axes: 1280x720 in 1080 shows 607.5 high, so only Y gets (1080 -
        // 607.5) / 2 / 1080 = 0.21875.
        Manager wide = managerOnView(1280, 720);
        wide.setEdgeBlur(true, 50, none, none);
        assertArrayEquals(new float[]{0f, 0.21875f}, blurOffsets(wide), 1e-6f);
        // Given offsets replace the computed ones as they stand.
        wide.setEdgeBlur(true, 50, 0.1f, 0.2f);
        assertArrayEquals(new float[]{0.1f, 0.2f}, blurOffsets(wide), 1e-6f);
        assertTrue(wide.renderManager.getFilters().contains(wide.edgeBlurFilter));
        // Turning the blur off takes the filter out of the render chain that turning it on had
        // added it to.
        wide.setEdgeBlur(false, 50, none, none);
        assertFalse(wide.renderManager.getFilters().contains(wide.edgeBlurFilter));
    }

    @Test
    public void overlayViewsMapOntoTheOutputBeforeTheLicensedStickerStep() {
        ContextHolder.init(context);
        Manager manager = managerOnView(720, 1280);
        // The texture view is now 1080x1920, the same 9:16 shape as the 720x1280 output, so both
        // axes scale by the same 2/3.
        manager.textureView.layout(0, 0, 1080, 1920);
        UTextView text = new UTextView(context);
        manager.addTextView(text);
        // A 200x100 view at (270, 100), drawn at half scale, so it shows as 100x50.
        text.layout(270, 100, 470, 200);
        text.setScaleX(0.5f);
        text.setScaleY(0.5f);
        text.setRotation(30);
        // The conversion throws, but by then viewStickers already holds the sticker built for the
        // text view, which the checks below read.
        assertThrows(IllegalStateException.class, () -> manager.convertViewsToStickers(720, 1280, false));
        USticker sticker = manager.viewStickers.get(0).sticker;
        // x 270 of 1080 -> 180 of 720; y 100 plus the half height given up by the scale -> 100 of 1280
        BaseStickerRender.TimedPoint point = sticker.getStickerRender().getPoints().get(0);
        assertEquals(180, point.x);
        assertEquals(100, point.y);
        // The size is the drawn size times 2/3, truncated: 100x50 becomes 66.7x33.3, that is
        // 66x33.
        assertEquals(66, sticker.getWidth());
        assertEquals(33, sticker.getHeight());
        // The view's clockwise rotation of 30 is stored negated.
        assertEquals(-30, sticker.getAngle());
    }
}
