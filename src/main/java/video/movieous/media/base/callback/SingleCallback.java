/*
 * One-method callback that receives a result together with an error value.
 */
package video.movieous.media.base.callback;

public interface SingleCallback<T, E> {
    void onSingleCallback(T result, E e);
}
