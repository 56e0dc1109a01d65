/*
 * Drives UVideoEditManager end to end on Robolectric. video() registers a synthetic file with the
 * container, metadata-retriever and media-player shadows, and preview() builds a playing manager
 * on a UTextureView. Every player and save callback becomes a string in the shared events queue,
 * and next() idles the main looper until one arrives, so assertions read events in the order the
 * manager reported them. The view field is set by preview() and read by stop(), so stop() needs a
 * preview first.
 */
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.ShadowCodecSurfaces;
import standin.ShadowEglPresentationTime;
import standin.ShadowEglWindowSurfaces;
import standin.ShadowFrameSurfaceTexture;
import standin.ShadowMediaContainer;
import standin.ShadowPlayerFrames;
import video.movieous.engine.UAVOptions;
import video.movieous.engine.view.UTextView;
import video.movieous.engine.view.UTextureView;
import video.movieous.media.listener.UMediaPlayListener;
import video.movieous.media.listener.UVideoFrameListener;
import video.movieous.media.listener.UVideoSaveListener;
import video.movieous.media.model.UMediaTime;
import video.movieous.media.base.util.ContextHolder;

/**
 * The editing job through UVideoEditManager: preview on the player's frames, export and transcode
 * on the codec and EGL stand-ins, fast trim and clip combining, their files read back through the
 * container stand-in; merging is licensed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEglWindowSurfaces.class, ShadowEglPresentationTime.class, ShadowCodecSurfaces.class,
        ShadowFrameSurfaceTexture.class, ShadowMediaContainer.class, ShadowMediaContainer.Extractor.class,
        ShadowPlayerFrames.class})
public class UVideoEditManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    // Written by both listeners from whichever thread calls them; a blocking queue lets next()
    // poll with a timeout and lets the last test poll without waiting.
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    // Set by preview(); stop() uses it to destroy the surface the manager was given.
    private UTextureView view;

    /** A video of 64x48 frames every 100 ms, a key frame each second, with audio every 50 ms. */
    private String video(String name, int durationMs) throws Exception {
        // The file only has to exist with some bytes, because its tracks and samples are
        // registered with the container shadow under its path.
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        String path = file.getPath();
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48);
        // MediaFormat durations are in microseconds, so 5000 ms becomes 5,000,000.
        video.setLong(MediaFormat.KEY_DURATION, durationMs * 1000L);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        audio.setLong(MediaFormat.KEY_DURATION, durationMs * 1000L);
        int v = ShadowMediaContainer.addTrack(path, video), a = ShadowMediaContainer.addTrack(path, audio);
        // Steps of 50 ms: every step adds an audio sample, every second step (us divisible by
        // 100,000) a video sample, and only whole seconds get the sync flag. A 5000 ms video thus
        // has 50 video samples with key frames at 0, 1, 2, 3 and 4 s, and 100 audio samples.
        for (long us = 0; us < durationMs * 1000L; us += 50_000) {
            if (us % 100_000 == 0) {
                ShadowMediaContainer.addSample(path, v, us, us % 1_000_000 == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0,
                        new byte[]{0, 0, 0, 1, 0x65});
            }
            ShadowMediaContainer.addSample(path, a, us, MediaExtractor.SAMPLE_FLAG_SYNC, new byte[64]);
        }
        // The same path is registered with the retriever (duration, 64x48) and the player shadow,
        // so probing and preview playback both find this video.
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return path;
    }

    /** The times (us) from..to ms (end excluded) every step ms, counted from from. */
    private static List<Long> range(long from, long to, long step) {
        // Times are rebased to start at zero, as a trimmed file's samples are: range(1000, 3000,
        // 100) gives 0, 100000, ..., 1900000, twenty values.
        List<Long> times = new ArrayList<>();
        for (long t = from; t < to; t += step) {
            times.add((t - from) * 1000);
        }
        return times;
    }

    // Each callback becomes one string; success keeps only the file name, so assertions do not
    // depend on the cache path.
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
        // At most 3000 rounds of a 5 ms poll plus 5 ms of looper time, so a missing event fails
        // after about 15 s of real waiting.
        for (int i = 0; i < 3000; i++) {
            String event = events.poll(5, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
            // Codec callbacks are posted to the main looper, which Robolectric runs only when
            // told, so without this idle no save event would come.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        throw new AssertionError("no event");
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Plays on 10 ms at a time, giving the preview's GL thread time to draw, until done. */
    private static void playUntil(BooleanSupplier done) throws InterruptedException {
        // The sleep gives the GL thread real time and the idle advances the looper clock; after
        // 1000 rounds the final assert fails instead of looping forever.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            idle(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A manager previewing a 5 s video on a view whose surface has come; prepared and playing. */
    private UVideoEditManager preview(String main) throws Exception {
        UShortVideoEnv.init(context, "test-key");
        // the environment initialises once per process: point its context at this test's application
        ContextHolder.init(context);
        FrameLayout parent = new FrameLayout(context);
        view = new UTextureView(context);
        parent.addView(view);
        // Player and save events share one queue, so their relative order can be asserted.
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
        // Playback is started before the surface exists, and prepared is expected only once the
        // 64x48 surface has been given.
        manager.start();
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 48);
        assertEquals("prepared", next());
        return manager;
    }

    /** The next event that is not progress. */
    private String result() throws InterruptedException {
        String event = next();
        // Skips any number of progress events, each skip waiting afresh in next().
        return event.equals("progress") ? result() : event;
    }

    private void stop(UVideoEditManager manager) {
        // The surface is destroyed first, then the manager is stopped.
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(null);
        manager.stop();
    }

    @Test(timeout = 120000)
    public void previewsTrimsAndCombines() throws Exception {
        String main = video("main.mp4", 5000);
        UVideoEditManager manager = preview(main);
        // With only a test key, merging with either flag and enabling recording while editing all
        // throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> manager.mergeVideo(List.of(main), "x.mp4", false, saveListener));
        assertThrows(IllegalStateException.class, () -> manager.mergeVideo(List.of(main), "x.mp4", true, saveListener));
        assertThrows(IllegalStateException.class, () -> manager.setRecordEnabled(true, true));

        assertTrue(manager.isPlaying());
        int position = manager.getCurrentPosition();
        // The position follows the looper clock: idling 1000 ms advances it by exactly 1000, and
        // while paused it stays put.
        idle(1000);
        assertEquals(position + 1000, manager.getCurrentPosition());
        manager.pause();
        idle(500);
        assertFalse(manager.isPlaying());
        assertEquals(position + 1000, manager.getCurrentPosition());
        manager.resume();
        // Seeking to 3000 and playing 500 ms gives exactly 3500.
        manager.seekTo(3000);
        idle(500);
        assertEquals(3500, manager.getCurrentPosition());
        // Setting a trim seeks to its start; idle(0) runs only the posted work, so the position
        // reads 2000 without time passing.
        manager.setTrimTime(new UMediaTime(2000, 4000));
        idle(0);
        assertEquals(2000, manager.getCurrentPosition());
        // the frame drawn at the trim end goes back to its start, before the video's end
        idle(2000);
        // After 2000 ms the position is near the trim end of 4000; waiting for the drawn frame
        // past it to jump back lands within 100 ms of 2000, and no completion is reported.
        playUntil(() -> manager.getCurrentPosition() < 4000);
        assertEquals(2000, manager.getCurrentPosition(), 100);
        assertTrue(events.isEmpty());
        // at the video's end, looping restarts at the trim start
        manager.setTrimTime(new UMediaTime(2000, 5000));
        // From 2000, 3000 ms of playback reaches the 5000 ms end, which reports completion.
        idle(3000);
        assertEquals("completion", next());
        idle(0);
        assertTrue(manager.isPlaying());
        assertEquals(2000, manager.getCurrentPosition(), 100);
        // With looping off, the next completion leaves the player stopped.
        manager.setLoop(false);
        idle(3000);
        assertEquals("completion", next());
        assertFalse(manager.isPlaying());
        stop(manager);

        // export: the whole video, one cancelled from its frame listener, and a transcode
        manager.setTrimTime(null);
        File saved = new File(context.getCacheDir(), "saved.mp4");
        manager.save(saved.getPath());
        assertEquals("progress", next());
        assertEquals("success saved.mp4", result());
        // each source frame was drawn and reached the encoder at its time
        assertEquals(range(0, 5000, 100), UVideoRecordManagerTest.sampleTimes(saved.getPath(), "video/"));
        // cancelled on its first frame, before the audio track could start the muxer: video only
        manager.setAVOptions((UAVOptions) new UAVOptions().put("audio-disable", true));
        manager.save(new File(context.getCacheDir(), "cancelled.mp4").getPath(), new UVideoFrameListener() {
            public int onDrawFrame(int texture, int width, int height) {
                manager.cancelSave();
                return texture;
            }
        });
        assertEquals("cancel", result());
        // Null clears the audio-disable option before the transcode.
        manager.setAVOptions(null);
        // result() skips the transcode's progress events and returns its outcome.
        manager.transcode(main, new File(context.getCacheDir(), "transcoded.mp4").getPath(), null, saveListener);
        assertEquals("success transcoded.mp4", result());

        String trimmed = new File(context.getCacheDir(), "trimmed.mp4").getPath();
        // Both starts lie between the key frames at 1000 and 2000 ms, and the same output path is
        // written each time.
        for (int start : new int[]{1000, 1500}) {
            manager.fastTrimVideo(main, trimmed, start, 3000, saveListener);
            assertEquals("progress", next());
            assertEquals("success trimmed.mp4", next());
            // the copy begins on the key frame at or before the start (1000 ms), audio with it
            assertEquals(range(1000, 3000, 100), UVideoRecordManagerTest.sampleTimes(trimmed, "video/"));
            assertEquals(range(1000, 3000, 50), UVideoRecordManagerTest.sampleTimes(trimmed, "audio/"));
        }
        // No clip could be recorded (recording is licensed): combining reaches the base's save
        manager.combineClip("", saveListener);
        assertEquals("fail 20101", next());
    }

    @Test(timeout = 60000)
    public void textViewsShowInTheirWindowAndExportChecksItsPaths() throws Exception {
        String main = video("window.mp4", 5000);
        UVideoEditManager manager = preview(main);
        // text gets a window and whole none, so their visibility can be compared during playback.
        UTextView text = new UTextView(context), whole = new UTextView(context);
        // Shown from 1000 ms for 2000 ms: the waits below find it shown near 1000 and hidden again
        // near 3000.
        manager.addTextView(text, 1000, 2000);
        // without a window a text view shows for the whole video
        manager.addTextView(whole);
        // From 0 the windowed view is hidden first, so the first wait confirms it starts outside
        // its window.
        manager.seekTo(0);
        playUntil(() -> text.getVisibility() == View.INVISIBLE);
        playUntil(() -> text.getVisibility() == View.VISIBLE);
        assertEquals(1000, manager.getCurrentPosition(), 100);
        playUntil(() -> text.getVisibility() == View.INVISIBLE);
        assertEquals(3000, manager.getCurrentPosition(), 100);
        // The view added without a window is still visible at 3000 ms.
        assertEquals(View.VISIBLE, whole.getVisibility());
        // cropping is licensed, like the export of view stickers
        assertThrows(IllegalStateException.class, () -> manager.setCropRegion(0, 0, 32, 24));
        stop(manager);

        String out = new File(context.getCacheDir(), "out.mp4").getPath();
        // An empty output path and a missing input each fail with their own code (20101, then
        // 20107), reported during the call, so poll() finds them without idling.
        manager.transcode(main, "", null, saveListener);
        assertEquals("fail 20101", events.poll());
        manager.transcode(new File(context.getCacheDir(), "missing.mp4").getPath(), out, null, saveListener);
        assertEquals("fail 20107", events.poll());
        // with no export running, cancelling tells nobody
        manager.cancelSave();
        assertEquals(null, events.poll());
    }
}
