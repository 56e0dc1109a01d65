/*
 * Records a ULinearLayout holding a TextView into two clips with UViewRecordManager and combines
 * them, using pacedMicrophone, idleUntil and assertCombined from UVideoRecordManagerTest. The
 * layout sits in an activity at 320x240, setRecordView ties it to the manager after the preview
 * surface is given, and each clip gets ten explicit draw passes onto an off-screen canvas. The
 * clips are then searched for the sample bytes written per video frame, and the combined file must
 * hold the second clip after the first.
 */
package video.movieous.shortvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ShadowCodecSurfaces;
import standin.ShadowEglPresentationTime;
import standin.ShadowEglWindowSurfaces;
import standin.ShadowFrameSurfaceTexture;
import standin.ShadowMediaContainer;
import video.movieous.engine.view.ULinearLayout;
import video.movieous.engine.view.UTextureView;
import video.movieous.media.listener.URecordListener;
import video.movieous.media.listener.UVideoFrameListener;
import video.movieous.media.listener.UVideoSaveListener;
import video.movieous.media.base.util.ContextHolder;

/**
 * The view recording job: a layout's content recorded into two clips that are combined.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowFrameSurfaceTexture.class, ShadowEglWindowSurfaces.class,
        ShadowEglPresentationTime.class, ShadowCodecSurfaces.class, ShadowMediaContainer.class,
        ShadowMediaContainer.Extractor.class})
public class UViewRecordManagerTest {
    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test(timeout = 120000)
    public void recordsTheLayoutIntoClipsAndCombinesThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UShortVideoEnv.init(context, "test-key");
        // the environment initialises once per process: point its context at this test's application
        ContextHolder.init(context);
        UVideoRecordManagerTest.pacedMicrophone();
        ULinearLayout layout = new ULinearLayout(context);
        TextView text = new TextView(context);
        text.setText("recorded");
        layout.addView(text);
        // The layout is attached to an activity window at 320x240, and the idle runs its pending
        // layout before recording.
        Robolectric.buildActivity(Activity.class).setup().get()
                .setContentView(layout, new ViewGroup.LayoutParams(320, 240));
        shadowOf(Looper.getMainLooper()).idle();
        UTextureView view = new UTextureView(context);
        UViewRecordManager manager = new UViewRecordManager().init(view);
        List<String> clips = new CopyOnWriteArrayList<>();
        manager.setRecordListener(new URecordListener() {
            public void onRecordStart() {
            }

            public void onRecordStop() {
            }

            public void onRecordFinish(String path, long durationMs) {
                clips.add(path);
            }

            public void onClipChanged(long durationMs, int count) {
            }
        });
        int[] frames = new int[1];
        manager.setVideoFrameListener(new UVideoFrameListener() {
            public int onDrawFrame(int texture, int width, int height) {
                frames[0]++;
                return texture;
            }
        });
        // The surface comes before setRecordView, and the idle lets the manager's posted setup
        // run.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        manager.setRecordView(layout);
        shadowOf(Looper.getMainLooper()).idle();
        // The canvas only gives draw() a target; its pixels are never read.
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        for (int clip = 1; clip <= 2; clip++) {
            assertTrue(manager.startRecord());
            // Ten rounds of draw, 100 ms of looper time and 30 ms of real sleep give each clip
            // 1000 ms of looper time with audio flowing.
            for (int i = 0; i < 10; i++) {
                // the system's draw pass, which the host does not run by itself
                layout.draw(screen);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(30);
            }
            manager.stopRecord();
            // the app's frame listener saw the clip's frames
            assertTrue(frames[0] > 0);
            int count = clip;
            // The next clip starts only after the manager counts this one.
            UVideoRecordManagerTest.idleUntil(() -> manager.getClipCount() == count);
        }
        for (String clip : clips) {
            // the layout's drawn frames reached the encoder: the clip holds its (stand-in) video sample
            String bytes = new String(Files.readAllBytes(Paths.get(clip)), StandardCharsets.ISO_8859_1);
            assertTrue(bytes.contains("\0\0\0\1\u0065"));
        }
        File combined = new File(context.getCacheDir(), "view.mp4");
        String[] saved = new String[1];
        // Only success and failure are overridden; the listener's other methods keep their
        // defaults.
        manager.combineClip(combined.getPath(), new UVideoSaveListener() {
            public void onVideoSaveSuccess(String path) {
                saved[0] = path;
            }

            public void onVideoSaveFail(int error) {
                saved[0] = "error " + error;
            }
        });
        UVideoRecordManagerTest.idleUntil(() -> saved[0] != null);
        assertEquals(combined.getPath(), saved[0]);
        UVideoRecordManagerTest.assertCombined(combined.getPath(), clips.get(0), clips.get(1));
        // The manager is released before the surface is destroyed.
        manager.release();
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(null);
    }
}
