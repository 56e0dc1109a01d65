/*
 * Declares Callback, a marker interface with no methods to implement.
 */
package video.movieous.media.core;

public interface Callback {
}
