/*
 * Callback base whose success and failure hooks do nothing until overridden.
 */
package video.movieous.media.base.callback;

public class SimpleCallback {
    public void success(Object result) {
    }

    public void failure(Object error) {
    }
}
