/*
 * Callback through which AuthManager reports a rejected license with an error message.
 */
package video.movieous.media.base.auth;

public interface AuthListener {
    void onAuthError(String errMsg);
}
