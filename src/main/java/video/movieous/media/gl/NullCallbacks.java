/*
 * Holds one shared anonymous Callback with an empty body, usable wherever a do-nothing callback
 * fits.
 */
package video.movieous.media.gl;

import video.movieous.media.core.Callback;

public class NullCallbacks {
    public static Callback emptyCallback = new Callback() {
    };
}
