/*
 * Declares BaseUtil, an empty class with no fields or methods.
 */
package video.movieous.media.core;

public class BaseUtil {
}
