/*
 * Drives an ImageMovie in real time. prepare loads the images and music off the main thread and
 * posts the result back; start anchors a clock; a self-reposting tick then draws the frame at the
 * elapsed time and reports progress. The position advances only inside tick and survives pause, so
 * start resumes from it. halt is the shared stop step that cancels the tick and pauses the music.
 * A renderer must be set before loading finishes, since onLoaded draws the first frame through it.
 */
package video.movieous.engine.image;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import video.movieous.engine.image.playback.PlaybackCallback;
import video.movieous.engine.image.render.Renderer;
import video.movieous.media.ULog;
import video.movieous.media.base.util.ThreadNameUtil;

/**
 * Plays a movie against the clock, with its music: prepare() decodes the images (and the music) on
 * a worker thread; while playing, the renderer is given a frame every FRAME_MS. Listeners are
 * called on the main thread. At the end the playback stops and the next start plays from the
 * beginning.
 */
public class MoviePlayer {
    private static final String TAG = "MoviePlayer";
    /**
     * Ticks are 40 ms apart, that is 25 a second. Frames are picked by the clock, so a late tick
     * skips ahead instead of slowing the movie.
     */
    private static final int FRAME_MS = 40;

    public interface PlayerListener {
        void onProgress(MoviePlayer player, float progress);

        void onPrepared(MoviePlayer player, int width, int height);

        void onError(MoviePlayer player);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MediaPlayer music = new MediaPlayer();
    /**
     * A single Runnable instance, so that removeCallbacks in halt cancels exactly the posted tick.
     */
    private final Runnable tick = this::tick;
    private Renderer renderer;
    private ImageMovie movie;
    private PlaybackCallback.PlaybackListener playbackListener;
    private PlayerListener playerListener;
    /**
     * preparing prevents two loads at once. hasMusic means a source was accepted, and musicReady
     * means MediaPlayer.prepare succeeded for it.
     */
    private boolean autoPrepare, preparing, prepared, playing, hasMusic, musicReady;
    private int position;
    /**
     * The uptime at which position 0 would have started, so position = now − startUptime.
     */
    private long startUptime;

    public MoviePlayer(Context context) {
        this.context = context;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
        renderer.setMovie(movie);
    }

    public void setPlaybackCallback(PlaybackCallback.PlaybackListener listener) {
        playbackListener = listener;
    }

    public void setPlayerListener(PlayerListener listener) {
        playerListener = listener;
    }

    /**
     * With auto-prepare on, a new music source prepares the player again.
     */
    public void setAutoPrepare(boolean autoPrepare) {
        this.autoPrepare = autoPrepare;
    }

    public void setMovie(ImageMovie movie) {
        this.movie = movie;
        if (renderer != null) {
            renderer.setMovie(movie);
        }
    }

    public void setDataSource(Context context, Uri uri) {
        // Playback halts and the music is cleared before the new source is set; the movie position
        // is kept.
        halt();
        music.reset();
        musicReady = false;
        try {
            music.setDataSource(context, uri);
            hasMusic = true;
        } catch (Exception e) {
            hasMusic = false;
            ULog.e(TAG, "music " + uri + ": " + e);
        }
        if (autoPrepare) {
            prepared = false;
            prepare();
        }
    }

    public void prepare() {
        // The movie is captured now. If setMovie replaces it during the load, onLoaded sees the
        // mismatch and loads the new one.
        final ImageMovie target = movie;
        if (target == null || preparing) {
            return;
        }
        preparing = true;
        // Music already prepared for the current source is not prepared again, so later passes
        // only reload the images.
        final boolean prepareMusic = hasMusic && !musicReady;
        new Thread(() -> {
            boolean ok = target.getSequence().load();
            boolean musicOk = false;
            if (prepareMusic) {
                try {
                    music.prepare();
                    musicOk = true;
                } catch (Exception e) {
                    ULog.e(TAG, "music prepare: " + e);
                }
            }
            final boolean musicDone = musicOk;
            // The result comes back through the main handler, so onLoaded runs on the main thread
            // together with the other listener calls.
            handler.post(() -> onLoaded(target, ok, musicDone));
        }, ThreadNameUtil.nextName()).start();
    }

    private void onLoaded(ImageMovie target, boolean ok, boolean musicDone) {
        preparing = false;
        // OR-ed so that a pass which did not prepare music keeps an earlier success.
        musicReady |= musicDone;
        // This is a stale result: the movie changed during loading, so the load starts over for
        // the current one and no listener is told.
        if (target != movie) {
            prepare();
            return;
        }
        if (!ok) {
            if (playerListener != null) {
                playerListener.onError(this);
            }
            return;
        }
        prepared = true;
        // Draws the frame at the kept position, so a re-prepared player shows where it stood.
        renderer.drawFrame(position);
        if (playerListener != null) {
            playerListener.onPrepared(this, renderer.getWidth(), renderer.getHeight());
        }
    }

    public void start() {
        if (!prepared || playing) {
            return;
        }
        playing = true;
        // Backdating the start by position resumes the clock there: paused at 4200 ms, a start at
        // uptime 100000 gives startUptime 95800.
        startUptime = SystemClock.uptimeMillis() - position;
        if (musicReady) {
            // The music is moved to the movie position before it starts, keeping the two in step
            // on resume.
            music.seekTo(position);
            music.start();
        }
        if (playbackListener != null) {
            playbackListener.onStart();
        }
        handler.post(tick);
    }

    public void pause() {
        if (!playing) {
            return;
        }
        halt();
        if (playbackListener != null) {
            playbackListener.onPause();
        }
    }

    /**
     * Stops and drops the movie and the music; a new movie must be set and prepared.
     */
    public void reset() {
        halt();
        position = 0;
        prepared = false;
        movie = null;
        renderer.setMovie(null);
        music.reset();
        hasMusic = false;
        musicReady = false;
        if (playbackListener != null) {
            playbackListener.onRelease();
        }
    }

    private void halt() {
        playing = false;
        handler.removeCallbacks(tick);
        // Only a prepared MediaPlayer is asked whether it is playing.
        if (musicReady && music.isPlaying()) {
            music.pause();
        }
    }

    private void tick() {
        if (!playing || movie == null) {
            return;
        }
        int duration = movie.getDuration();
        // Clamped to the duration, so the last tick draws exactly the final frame and reports
        // progress 1.
        position = (int) Math.min(SystemClock.uptimeMillis() - startUptime, duration);
        renderer.drawFrame(position);
        if (playbackListener != null) {
            playbackListener.onProgress(position);
        }
        if (playerListener != null) {
            playerListener.onProgress(this, position / (float) duration);
        }
        // The tick reposts itself until the clamped position reaches the duration.
        if (position < duration) {
            handler.postDelayed(tick, FRAME_MS);
            return;
        }
        halt();
        position = 0;
        if (playbackListener != null) {
            playbackListener.onStop();
        }
    }
}
