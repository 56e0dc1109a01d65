/*
 * Declares MediaSource, an empty class with no state or behaviour.
 */
package video.movieous.media.core.source;

public class MediaSource {
}
