package video.movieous.shortvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.ShadowCodecSurfaces;
import standin.ShadowEglPresentationTime;
import standin.ShadowEglWindowSurfaces;
import standin.ShadowFrameSurfaceTexture;
import video.movieous.engine.view.UTextView;
import video.movieous.engine.view.UTextureView;
import video.movieous.media.listener.UMediaPlayListener;
import video.movieous.media.listener.UVideoFrameListener;
import video.movieous.media.listener.UVideoSaveListener;
import video.movieous.media.model.UMediaTime;
import video.movieous.media.base.util.ContextHolder;

/**
 * The editing job through UVideoEditManager: preview on the host's media player, export and
 * transcode on the codec and EGL stand-ins, fast trim and clip combining; merging is licensed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEglWindowSurfaces.class, ShadowEglPresentationTime.class,
        ShadowCodecSurfaces.class, ShadowFrameSurfaceTexture.class, UVideoEditManagerTest.EndingExtractor.class})
public class UVideoEditManagerTest {
    /**
     * The platform's end of samples, which ShadowMediaExtractor lacks (it keeps giving the selected
     * track and then a size of -1): no track index once the selected track is read out.
     */
    @Implements(MediaExtractor.class)
    public static class EndingExtractor extends ShadowMediaExtractor {
        @Implementation
        protected int getSampleTrackIndex() {
            return super.readSampleData(ByteBuffer.allocate(1 << 16), 0) < 0 ? -1 : super.getSampleTrackIndex();
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private UTextureView view;

    private String video(String name, int durationMs) throws Exception {
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        DataSource source = DataSource.toDataSource(file.getPath());
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48);
        video.setLong(MediaFormat.KEY_DURATION, durationMs * 1000L);
        ShadowMediaExtractor.addTrack(source, video, new byte[]{0, 0, 0, 1, 0x65});
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file.getPath();
    }

    private final UVideoSaveListener saveListener = new UVideoSaveListener() {
        public void onVideoSaveProgress(float progress) {
            events.add("progress");
        }

        public void onVideoSaveSuccess(String file) {
            events.add("success " + new File(file).getName());
        }

        public void onVideoSaveFail(int errorCode) {
            events.add("fail " + errorCode);
        }

        public void onVideoSaveCancel() {
            events.add("cancel");
        }
    };

    /** Idles the main looper (where codec callbacks arrive) until the next event. */
    private String next() throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            String event = events.poll(5, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        throw new AssertionError("no event");
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A manager previewing a 5 s video on a view whose surface has come; prepared and playing. */
    private UVideoEditManager preview(String main) throws Exception {
        UShortVideoEnv.init(context, "test-key");
        // the environment initialises once per process: point its context at this test's application
        ContextHolder.init(context);
        FrameLayout parent = new FrameLayout(context);
        view = new UTextureView(context);
        parent.addView(view);
        UVideoEditManager manager = new UVideoEditManager().init(view, main)
                .setVideoSaveListener(saveListener)
                .setVideoPlayerListener(new UMediaPlayListener() {
                    public void onPrepared() {
                        events.add("prepared");
                    }

                    public void onCompletion() {
                        events.add("completion");
                    }
                }, 100);
        manager.start();
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 48);
        assertEquals("prepared", next());
        return manager;
    }

    private void stop(UVideoEditManager manager) {
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(null);
        manager.stop();
    }

    @Test(timeout = 120000)
    public void previewsTrimsAndCombines() throws Exception {
        String main = video("main.mp4", 5000);
        UVideoEditManager manager = preview(main);
        assertThrows(IllegalStateException.class, () -> manager.mergeVideo(List.of(main), "x.mp4", false, saveListener));
        assertThrows(IllegalStateException.class, () -> manager.mergeVideo(List.of(main), "x.mp4", true, saveListener));
        assertThrows(IllegalStateException.class, () -> manager.setRecordEnabled(true, true));

        assertTrue(manager.isPlaying());
        int position = manager.getCurrentPosition();
        idle(1000);
        assertEquals(position + 1000, manager.getCurrentPosition());
        manager.pause();
        idle(500);
        assertFalse(manager.isPlaying());
        assertEquals(position + 1000, manager.getCurrentPosition());
        manager.resume();
        manager.seekTo(3000);
        idle(500);
        assertEquals(3500, manager.getCurrentPosition());
        // at the end, looping restarts at the trim start
        manager.setTrimTime(new UMediaTime(2000, 4000));
        idle(0);
        assertEquals(2000, manager.getCurrentPosition());
        // a frame drawn past the trim end goes back to its start
        idle(2100);
        view.requestRender();
        while (manager.getCurrentPosition() >= 4000) {
            idle(0);
        }
        idle(3000);
        assertEquals("completion", next());
        idle(0);
        assertTrue(manager.isPlaying());
        assertEquals(2000, manager.getCurrentPosition(), 100);
        manager.setLoop(false);
        idle(3000);
        assertEquals("completion", next());
        assertFalse(manager.isPlaying());
        stop(manager);

        // export: the whole video, one cancelled from its frame listener, and a transcode. The host's
        // samples all lie at 0 (no progress).
        manager.setTrimTime(null);
        File saved = new File(context.getCacheDir(), "saved.mp4");
        manager.save(saved.getPath());
        assertEquals("success saved.mp4", next());
        // the drawn frame reached the encoder and the muxer wrote its sample
        assertTrue(saved.length() > 0);
        manager.save(new File(context.getCacheDir(), "cancelled.mp4").getPath(), new UVideoFrameListener() {
            public int onDrawFrame(int texture, int width, int height) {
                manager.cancelSave();
                return texture;
            }
        });
        assertEquals("cancel", next());
        manager.transcode(main, new File(context.getCacheDir(), "transcoded.mp4").getPath(), null, saveListener);
        assertEquals("success transcoded.mp4", next());

        manager.fastTrimVideo(main, new File(context.getCacheDir(), "trimmed.mp4").getPath(), 1000, 3000, saveListener);
        assertEquals("progress", next());
        assertEquals("success trimmed.mp4", next());
        // No clip could be recorded (recording is licensed): combining reaches the base's save
        manager.combineClip("", saveListener);
        assertEquals("fail 20101", next());
    }

    @Test(timeout = 60000)
    public void textViewsShowInTheirWindowAndExportChecksItsPaths() throws Exception {
        String main = video("window.mp4", 5000);
        UVideoEditManager manager = preview(main);
        manager.pause();
        UTextView text = new UTextView(context);
        int[] shown = new int[3];
        int[] at = {999, 1000, 2999, 3000};
        for (int i = 0; i < at.length; i++) {
            manager.seekTo(at[i]);
            idle(0);
            // adding the view again replaces its window and applies it at once
            manager.addTextView(text, 1000, 2000);
            idle(0);
            assertEquals("at " + at[i], i == 1 || i == 2 ? View.VISIBLE : View.INVISIBLE, text.getVisibility());
        }
        // cropping is licensed, like the export of view stickers
        assertThrows(IllegalStateException.class, () -> manager.setCropRegion(0, 0, 32, 24));
        stop(manager);

        String out = new File(context.getCacheDir(), "out.mp4").getPath();
        manager.transcode(main, "", null, saveListener);
        assertEquals("fail 20101", events.poll());
        manager.transcode(new File(context.getCacheDir(), "missing.mp4").getPath(), out, null, saveListener);
        assertEquals("fail 20107", events.poll());
        // with no export running, cancelling tells nobody
        manager.cancelSave();
        assertEquals(null, events.poll());
    }
}
