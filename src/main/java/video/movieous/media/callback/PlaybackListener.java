/*
 * Receives playback events as an int type along with the media source and render frame.
 */
package video.movieous.media.callback;

import video.movieous.media.core.RenderFrame;
import video.movieous.media.core.source.MediaSource;

public interface PlaybackListener {
    void onEvent(int type, MediaSource source, RenderFrame renderFrame);
}
