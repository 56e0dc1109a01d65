/*
 * Holds process-wide static switches for the stream core and a factory for players. init only
 * hands the context to ContextHolder.init.
 */
package video.movieous.media.core;

import android.content.Context;

import video.movieous.media.base.util.ContextHolder;
import video.movieous.media.player.video.DefaultMediaPlayer;
import video.movieous.media.player.video.IMediaPlayer;

/**
 * The stream core's settings: which player the engine uses and how it starts.
 */
public class StreamSdkCore {
    /**
     * These are public static fields, so any code can read or change them directly, without
     * synchronisation.
     */
    public static boolean useMovieousPlayer = false;
    public static boolean startWithoutPrepare = false;

    public static void init(Context context, String token) {
        ContextHolder.init(context);
    }

    public static void setUseMovieousPlayer(boolean use) {
        useMovieousPlayer = use;
    }

    /**
     * A new player: DefaultMediaPlayer is the only player this library has.
     */
    public static IMediaPlayer createPlayer() {
        return new DefaultMediaPlayer();
    }
}
