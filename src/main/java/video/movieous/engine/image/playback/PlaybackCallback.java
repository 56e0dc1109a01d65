/*
 * A holder, which cannot be instantiated, for the listener interface that MoviePlayer calls;
 * onRelease follows its reset.
 */
package video.movieous.engine.image.playback;

/**
 * Playback events of a MoviePlayer.
 */
public final class PlaybackCallback {
    private PlaybackCallback() {
    }

    public interface PlaybackListener {
        void onProgress(int timeMs);

        void onStart();

        void onPause();

        void onStop();

        void onRelease();
    }
}
