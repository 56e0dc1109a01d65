/*
 * Tests the photo movie feature in three steps. UImageCombineManager.init refuses with
 * IllegalStateException under the test key. A MoviePlayer is then driven directly through every
 * UTransitionType against the Robolectric clock. Finally, a MovieRecorder muxes a registered AAC
 * track into an MP4 whose size is checked exactly. The @Config shadows stand in for the EGL and
 * codec surfaces, and makeSequence builds the shared image sequence in the cache directory. The
 * second test shows that music which cannot be read still yields a successful, silent recording,
 * with the reason kept in getAudioError.
 */
package video.movieous.shortvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.ShadowCodecSurfaces;
import standin.ShadowEglPresentationTime;
import standin.ShadowEglWindowSurfaces;
import video.movieous.engine.image.ImageMovieTest;
import video.movieous.engine.image.MovieFactory;
import video.movieous.engine.image.MoviePlayer;
import video.movieous.engine.image.playback.PlaybackCallback;
import video.movieous.engine.image.record.MovieRecorder;
import video.movieous.engine.image.render.Renderer;
import video.movieous.engine.image.render.ViewRenderer;
import video.movieous.engine.image.source.ImageSequence;
import video.movieous.engine.view.UImageRenderView;
import video.movieous.media.model.UTransitionType;
import video.movieous.media.base.util.ContextHolder;

/**
 * The photo movie job: the manager refuses without a licence; the engine it joins plays each
 * transition type against the clock and records a movie with music into an MP4.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEglWindowSurfaces.class, ShadowEglPresentationTime.class, ShadowCodecSurfaces.class})
public class UImageCombineManagerTest {
    @Test(timeout = 120000)
    public void playsEachTypeAndRecordsTheMovieWithItsMusic() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // After init with this key, init of the manager below still throws, so the key does not
        // license this feature.
        UShortVideoEnv.init(context, "test-key");
        // the environment initialises once per process: point its context at this test's application
        ContextHolder.init(context);
        UImageRenderView view = new UImageRenderView(context);
        assertThrows(IllegalStateException.class, () -> new UImageCombineManager().init(context, view));

        ImageSequence sequence = ImageMovieTest.makeSequence(context, context.getCacheDir());
        Renderer renderer = new ViewRenderer(view);
        MoviePlayer player = new MoviePlayer(context);
        player.setRenderer(renderer);
        List<String> events = new ArrayList<>();
        // Single-element arrays let the anonymous listeners write values the test reads.
        float[] progress = new float[1];
        int[] prepared = new int[1];
        player.setPlaybackCallback(new PlaybackCallback.PlaybackListener() {
            public void onProgress(int timeMs) {
            }

            public void onStart() {
                events.add("start");
            }

            public void onPause() {
                events.add("pause");
            }

            public void onStop() {
                events.add("stop");
            }

            public void onRelease() {
                events.add("release");
            }
        });
        player.setAutoPrepare(true);
        player.setPlayerListener(new MoviePlayer.PlayerListener() {
            public void onProgress(MoviePlayer p, float current) {
                progress[0] = current;
            }

            public void onPrepared(MoviePlayer p, int width, int height) {
                prepared[0]++;
            }

            public void onError(MoviePlayer p) {
                events.add("error");
            }
        });
        for (UTransitionType type : UTransitionType.values()) {
            events.clear();
            player.reset();
            player.setMovie(MovieFactory.createMovie(sequence, type));
            // Records the prepared count before prepare, so the loop below waits for this type's
            // own onPrepared.
            int before = prepared[0];
            player.prepare();
            // Sleeps and idles the main looper until onPrepared has run, so a callback posted
            // there from another thread gets delivered.
            while (prepared[0] == before) {
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
            }
            player.start();
            // Advancing the clock by 4.5 s gives a progress of 0.5, which means each movie lasts 9
            // s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
            assertEquals(type.name(), 0.5f, progress[0], 0.01f);
            // 9.5 s in total passes the end, and progress stops at exactly 1.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
            assertEquals(1f, progress[0], 0f);
            // events is cleared before reset, so the leading "release" comes from reset or
            // setMovie. No pause is reported.
            assertEquals(List.of("release", "start", "stop"), events);
        }

        // The music file is never written; the extractor shadow serves the track registered for
        // its path.
        File music = new File(context.getCacheDir(), "music.m4a");
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(music.getPath()), format, new byte[4096]);
        File output = new File(context.getCacheDir(), "movie.mp4");
        MovieRecorder recorder = new MovieRecorder(context);
        // 20 is the frame rate, as the size check at the end relies on.
        recorder.setVideoParams(64, 48, 1000000, 20, 60, output.getPath());
        Renderer offscreen = new Renderer(renderer);
        offscreen.setMovie(MovieFactory.createMovie(sequence, UTransitionType.WINDOW));
        recorder.setAudioFile(music.getPath());
        recorder.setRenderer(offscreen);
        CountDownLatch done = new CountDownLatch(1);
        boolean[] success = new boolean[1];
        // Keeps the last reported time and the total duration.
        int[] recorded = new int[2];
        recorder.setRecordCallback(new MovieRecorder.RecordCallback() {
            public void onRecordComplete(boolean ok) {
                success[0] = ok;
                done.countDown();
            }

            public void onRecordProgress(int timeMs, int totalDuration) {
                recorded[0] = timeMs;
                recorded[1] = totalDuration;
            }
        });
        recorder.start();
        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertTrue(success[0]);
        // The last progress report reaches the full 9000 ms of the movie.
        assertEquals(9000, recorded[0]);
        assertEquals(9000, recorded[1]);
        // No audio error means the music track was muxed.
        assertNull(recorder.getAudioError());
        // The music's 4096 bytes come through the host's pass-through codecs, and each of the 181
        // frames (0 to 9000 ms at 20 fps) gives the encoder stand-in one 5-byte sample.
        assertEquals(4096 + 181 * 5, output.length());
    }

    @Test(timeout = 60000)
    public void musicThatCannotBeReadLeavesASilentMovieAndAnAudioError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Renderer renderer = new Renderer();
        renderer.setMovie(MovieFactory.createMovie(ImageMovieTest.makeSequence(context, context.getCacheDir()),
                UTransitionType.GRADIENT));
        MovieRecorder recorder = new MovieRecorder(context);
        recorder.setVideoParams(64, 48, 1000000, 5, 60, new File(context.getCacheDir(), "silent.mp4").getPath());
        recorder.setAudioFile(new File(context.getCacheDir(), "missing.mp3").getPath());
        recorder.setRenderer(renderer);
        CountDownLatch done = new CountDownLatch(1);
        boolean[] success = new boolean[1];
        recorder.setRecordCallback(new MovieRecorder.RecordCallback() {
            public void onRecordComplete(boolean ok) {
                success[0] = ok;
                done.countDown();
            }

            public void onRecordProgress(int timeMs, int totalDuration) {
            }
        });
        recorder.start();
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertTrue(success[0]);
        assertNotNull(recorder.getAudioError());
    }
}
