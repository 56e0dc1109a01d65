/*
 * Exercises UVideoRecordManager against Robolectric's camera and audio shadows plus
 * ZoomTorchCamera: CameraFocus area mapping, then one long test that previews, records two clips,
 * combines them, removes the last, and drives switch, zoom and torch. The static helpers
 * idleUntil, sampleTimes, assertCombined and pacedMicrophone are also used by the edit and view
 * recording tests. tearDown clears the microphone source so it does not carry into later tests.
 */
package video.movieous.shortvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import standin.ShadowCameraSensor;
import video.movieous.engine.camera2.CameraFocus;
import standin.ShadowCodecSurfaces;
import standin.ShadowEglPresentationTime;
import standin.ShadowEglWindowSurfaces;
import standin.ShadowFrameSurfaceTexture;
import standin.ShadowMediaContainer;
import video.movieous.engine.view.UTextureView;
import video.movieous.media.base.thread.TaskScheduler;
import video.movieous.media.listener.URecordListener;
import video.movieous.media.listener.UVideoFrameListener;
import video.movieous.media.listener.UVideoSaveListener;
import video.movieous.media.base.util.ContextHolder;

/**
 * The camera recording job: preview, two clips, removing one, combining, camera controls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UVideoRecordManagerTest.ZoomTorchCamera.class, ShadowFrameSurfaceTexture.class,
        ShadowEglWindowSurfaces.class, ShadowEglPresentationTime.class, ShadowCodecSurfaces.class,
        ShadowMediaContainer.class, ShadowMediaContainer.Extractor.class})
public class UVideoRecordManagerTest {
    /** A camera that also zooms (0..30) and has a torch. */
    @Implements(Camera.class)
    public static class ZoomTorchCamera extends ShadowCameraSensor {
        /**
         * The parameters most recently returned, so the test can read what the manager set after
         * its zoom and flash calls.
         */
        static Camera.Parameters last;
        /**
         * Every camera whose parameters were read, in a concurrent set because cameras may be used
         * from other threads; the test checks that each was released.
         */
        static final Set<Camera> opened = ConcurrentHashMap.newKeySet();
        /**
         * The real Camera this shadow belongs to, recorded in opened on each parameter read.
         */
        @RealObject private Camera camera;

        @Implementation
        protected Camera.Parameters getParameters() {
            opened.add(camera);
            Camera.Parameters p = super.getParameters();
            // Only a read that finds no max-zoom adds the zoom and flash capabilities; parameters
            // that already have it are returned unchanged.
            if (p.get("max-zoom") == null) {
                p.set("zoom-supported", "true");
                p.set("max-zoom", 30);
                p.set("flash-mode-values", "auto,on,off,torch");
            }
            return last = p;
        }
    }

    /** The microphone gives silence at its real pace: 1024 stereo frames each 23 ms. */
    static void pacedMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                try {
                    // The 23 ms wait makes recording take audio at real-time pace rather than as
                    // fast as it can read.
                    Thread.sleep(23);
                } catch (InterruptedException e) {
                    // An interrupted read reports zero bytes.
                    return 0;
                }
                // Advances the buffer by the bytes it reports read without writing them, so the
                // reader gets whatever the buffer already held.
                int n = Math.min(size, buffer.remaining());
                buffer.position(buffer.position() + n);
                return n;
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void focusAreasAreMappedIntoTheCameraRange() {
        Camera camera = Camera.open(0);
        CameraFocus focus = new CameraFocus(camera, null);
        focus.setViewSize(720, 1280);
        // a tap at the bottom-right corner: a tenth of the shorter side, 1.5 times for metering
        focus.focusAt(720, 1280);
        // The view's 720x1280 maps onto the camera's -1000..1000 range, and the tap lands at
        // (1000, 1000). Focus side 72 px becomes 200 by 112.5 units, kept inside the range by
        // shifting, not cutting: 800..1000 by 888..1000. Metering at 108 px gives 300 by 169:
        // 700..1000 by 831..1000.
        assertEquals(new Rect(800, 888, 1000, 1000), camera.getParameters().getFocusAreas().get(0).rect);
        assertEquals(new Rect(700, 831, 1000, 1000), camera.getParameters().getMeteringAreas().get(0).rect);
        camera.release();
    }

    // Each round advances the main looper 33 ms and sleeps 10 ms so background threads progress;
    // after 1000 rounds the assert fails.
    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The times (us) of a file's samples in the tracks whose mime starts with kind ("" all), read
     * back as an app would. */
    static List<Long> sampleTimes(String path, String kind) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            // Every track whose mime starts with kind is selected, so the times come in the order
            // the file is read across those tracks.
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith(kind)) {
                extractor.selectTrack(i);
            }
        }
        List<Long> times = new ArrayList<>();
        // getSampleTrackIndex turns negative once the selected tracks are exhausted.
        for (; extractor.getSampleTrackIndex() >= 0; extractor.advance()) {
            times.add(extractor.getSampleTime());
        }
        extractor.release();
        return times;
    }

    /** The combined file holds both clips' samples, the second's times continued after the first's. */
    static void assertCombined(String combined, String first, String second) throws IOException {
        List<Long> all = sampleTimes(combined, ""), expected = sampleTimes(first, ""), next = sampleTimes(second, "");
        // The combined file's sample right after the first clip's samples gives the offset. If the
        // first clip's last sample is at 990000, the combined file's next at 1000000 and the
        // second clip's first at 0, the offset is 1000000.
        long offset = all.get(expected.size()) - next.get(0);
        assertTrue(offset >= expected.get(expected.size() - 1));
        next.replaceAll(t -> t + offset);
        expected.addAll(next);
        // Equality checks both that the first clip is copied unchanged and that every second-clip
        // sample is moved by that one offset.
        assertEquals(expected, all);
    }

    @Test(timeout = 120000)
    public void previewsRecordsTwoClipsRemovesOneCombinesAndDrivesTheCamera() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UShortVideoEnv.init(context, "test-key");
        // the environment initialises once per process: point its context at this test's application
        ContextHolder.init(context);
        // Camera 0 faces back with orientation 90 and camera 1 faces front with 270.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        // Recording reads the microphone at real pace, so clips gain audio while the test sleeps.
        pacedMicrophone();
        // the view sits in an activity's window, where only its own thread may lay it out
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UTextureView view = new UTextureView(activity);
        activity.setContentView(view);
        UVideoRecordManager manager = new UVideoRecordManager().init(view);
        // Thread-safe lists, because the callbacks append while the test thread reads.
        List<String> events = new CopyOnWriteArrayList<>();
        List<Long> durations = new CopyOnWriteArrayList<>();
        manager.setRecordListener(new URecordListener() {
            public void onRecordStart() {
                events.add("start");
            }

            public void onRecordStop() {
                events.add("stop");
            }

            public void onRecordFinish(String path, long durationMs) {
                events.add(path);
                durations.add(durationMs);
            }

            public void onClipChanged(long durationMs, int count) {
            }
        });
        // The 720x1280 surface is given before the preview starts.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        int[] frames = new int[1];
        manager.setVideoFrameListener(new UVideoFrameListener() {
            public int onDrawFrame(int texture, int width, int height) {
                frames[0]++;
                return texture;
            }
        });
        // a busy pool: the camera task runs only after stopPreview, and must then open nothing
        CountDownLatch busy = new CountDownLatch(1);
        // Twice the processor count of blocked tasks are meant to occupy the scheduler, so the
        // task queued by startPreview waits for countDown.
        for (int i = 0; i < 2 * Runtime.getRuntime().availableProcessors(); i++) {
            TaskScheduler.execute(new TaskScheduler.BackgroundTask("", 0L, "") {
                public void doWork() {
                    try {
                        busy.await();
                    } catch (InterruptedException e) {
                    }
                }
            });
        }
        manager.startPreview();
        manager.stopPreview();
        busy.countDown();
        // Gives the delayed camera task time to run; the release check at the end covers any
        // camera it opened.
        Thread.sleep(300);
        manager.startPreview();
        // A drawn frame, seen by the frame listener, shows the second preview really runs.
        idleUntil(() -> frames[0] > 0);

        for (int clip = 1; clip <= 2; clip++) {
            assertTrue(manager.startRecord());
            // Looper time and real sleep together let frames and paced audio reach the encoder
            // before the clip stops.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            manager.stopRecord();
            int count = clip;
            // The next clip starts only after this one is counted.
            idleUntil(() -> manager.getClipCount() == count);
        }
        // Each clip reports start, stop and its path, so index 2 is the first clip's path and
        // index 5 the second's.
        assertEquals("start", events.get(0));
        assertEquals("stop", events.get(1));
        String second = events.get(5);
        assertTrue(new File(second).length() > 0);
        // The total duration is the sum of the two reported clip durations.
        assertEquals(durations.get(0) + durations.get(1), manager.getClipsDurationMs());
        File combined = new File(context.getCacheDir(), "combined.mp4");
        String[] saved = new String[1];
        manager.combineClip(combined.getPath(), new UVideoSaveListener() {
            public void onVideoSaveProgress(float progress) {
            }

            public void onVideoSaveSuccess(String path) {
                saved[0] = path;
            }

            public void onVideoSaveFail(int error) {
                saved[0] = "error " + error;
            }

            public void onVideoSaveCancel() {
            }
        });
        idleUntil(() -> saved[0] != null);
        assertEquals(combined.getPath(), saved[0]);
        assertCombined(combined.getPath(), events.get(2), second);
        // Removing the last clip drops its duration from the total and deletes its file.
        manager.removeLastClip();
        assertEquals(1, manager.getClipCount());
        assertEquals(durations.get(0).intValue(), manager.getClipsDurationMs());
        assertFalse(new File(second).exists());

        // Capturing a video frame throws IllegalStateException with this key.
        assertThrows(IllegalStateException.class, () -> manager.captureVideoFrame(bitmap -> { }));
        // The preview opened camera 1, and switching opens camera 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        manager.switchCamera();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(manager.isCameraZoomSupported());
        // A zoom of 50 on the maximum of 30 gives 15, the zoom checked below.
        manager.setCameraZoom(50);
        assertTrue(manager.isCameraFlashSupported());
        // The torch request leaves flash mode torch, and an unsupported red-eye mode is refused
        // without changing it.
        assertTrue(manager.turnCameraLight(true));
        assertFalse(manager.setCameraFlashMode("red-eye"));
        Camera.Parameters parameters = ZoomTorchCamera.last;
        assertEquals(15, parameters.getZoom());
        assertEquals("torch", parameters.getFlashMode());
        manager.release();
        // release must release every camera read during the test, including any opened by the
        // delayed camera task.
        for (Camera camera : ZoomTorchCamera.opened) {
            assertTrue(shadowOf(camera).isReleased());
        }
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(null);
    }
}
