/*
 * Player event callbacks whose default bodies do nothing, so implementers override only the events
 * they need. The default onError returns false.
 */
package video.movieous.media.listener;

public interface UMediaPlayListener {
    default void onPrepared() {
    }

    default void onCompletion() {
    }

    default boolean onError(int what, int extra) {
        return false;
    }

    default void onPositionChanged(int position) {
    }

    default void onVideoSizeChanged(int width, int height) {
    }

    default void onRenderedFirstFrame() {
    }

    default void onPlayerStateChanged(int playbackState) {
    }
}
