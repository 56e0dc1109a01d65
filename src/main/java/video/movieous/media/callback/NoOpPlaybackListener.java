/*
 * Implements PlaybackListener with an empty onEvent, so every event passed to it is ignored.
 */
package video.movieous.media.callback;

import video.movieous.media.core.RenderFrame;
import video.movieous.media.core.source.MediaSource;

public class NoOpPlaybackListener implements PlaybackListener {

    @Override
    public void onEvent(int type, MediaSource source, RenderFrame renderFrame) {
    }
}
