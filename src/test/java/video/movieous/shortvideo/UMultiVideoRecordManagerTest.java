/*
 * Tests the duet feature. UMultiVideoRecordManager.init refuses under the test key. Then, for each
 * VideoLayout, the test builds the split itself around a file input and a camera input, attaches
 * it to a view and lays out both inputs. It checks that the file gets 0.3 of the split axis and
 * that the camera spans the whole other axis of the 720 by 1280 render.
 */
package video.movieous.shortvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.hardware.Camera;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import video.movieous.engine.EngineFactory;
import video.movieous.engine.core.OffscreenRender;
import video.movieous.engine.split.HorizontalSplitFilter;
import video.movieous.engine.split.SplitFilter;
import video.movieous.engine.split.VerticalSplitFilter;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.UMultiVideoRecordManager.VideoLayout;
import video.movieous.media.base.util.ContextHolder;

/**
 * The duet job: the manager refuses without a licence; the split it builds around the camera
 * input gives the file its share on the split axis and the camera the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class UMultiVideoRecordManagerTest {
    @Test
    public void refusesWithoutLicenceAndEachLayoutSplitsFileAndCamera() {
        Context context = RuntimeEnvironment.getApplication();
        UShortVideoEnv.init(context, "test-key");
        // the environment initialises once per process: point its context at this test's application
        ContextHolder.init(context);
        String file = new File(context.getCacheDir(), "duet.mp4").getPath();
        // Registers the file with the player shadow as 5000 ms long, so the file input can open
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(5000, 0));
        UTextureView view = new UTextureView(context);
        UMultiVideoRecordManager manager = new UMultiVideoRecordManager().setVideoFile(file);
        // setVideoLayout returns the manager, so init runs with the LEFT layout and 0.3 share, and
        // is refused.
        assertThrows(IllegalStateException.class, () -> manager.setVideoLayout(VideoLayout.LEFT, 0.3f).init(view));

        // Camera 0 must be registered with the shadow before Camera.open(0) can succeed.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera camera = Camera.open(0);
        for (VideoLayout layout : VideoLayout.values()) {
            // as MultiVideoRecordManager.createRenderGroup builds it, file share 0.3
            boolean fileFirst = layout == VideoLayout.LEFT || layout == VideoLayout.BOTTOM;
            boolean horizontal = layout == VideoLayout.LEFT || layout == VideoLayout.RIGHT;
            SplitFilter split = horizontal ? new HorizontalSplitFilter() : new VerticalSplitFilter();
            // The ratio and the input order are paired so that every layout leaves the file a 0.3
            // share, which the assertion below checks.
            split.setSplitRatio(layout == VideoLayout.LEFT || layout == VideoLayout.TOP ? 0.3f : 0.7f);
            split.setRenderSize(720, 1280);
            split.setTextureMode(1002);
            EngineFactory.Builder fileInput = EngineFactory.fromUri(Uri.parse(file));
            EngineFactory.Builder cameraInput = EngineFactory.fromCamera(camera, camera.getParameters().getPreviewSize());
            List<EngineFactory.Builder> inputs = fileFirst ? Arrays.asList(fileInput, cameraInput)
                    : Arrays.asList(cameraInput, fileInput);
            EngineFactory.create(inputs, split).attach(view);
            // Both inputs are laid out before their sizes are read.
            split.layoutFirstInput();
            split.layoutSecondInput();

            OffscreenRender fileRender = split.getInputFilters().get(fileFirst ? 0 : 1);
            OffscreenRender cameraRender = split.getInputFilters().get(fileFirst ? 1 : 0);
            int fileSize = horizontal ? fileRender.getWidth() : fileRender.getHeight();
            int cameraSize = horizontal ? cameraRender.getWidth() : cameraRender.getHeight();
            // For example, a horizontal split of 720 gives the file about 216 and the camera about
            // 504; a vertical split of 1280 gives about 384 and 896.
            assertEquals(layout.name(), 0.3f, fileSize / (float) (fileSize + cameraSize), 0.01f);
            // The camera fills the cross axis: its height is 1280 in a horizontal split, and its
            // width is 720 in a vertical one.
            assertEquals(horizontal ? 1280 : 720, horizontal ? cameraRender.getHeight() : cameraRender.getWidth());
        }
        camera.release();
    }
}
