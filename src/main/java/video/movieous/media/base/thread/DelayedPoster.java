/*
 * Runs actions on the main thread after a delay. An empty tag posts the action plainly. Any other
 * tag maps to a shared, reference-counted token that is passed as the message object, so all
 * pending posts of one tag carry the same token. The handler runs each posted action, then
 * releases its token, and drops the token from the map when its count reaches zero.
 */
package video.movieous.media.base.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public final class DelayedPoster {
    private static final Map<String, PostToken> tokenMap = new HashMap<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            // Posted runnables come here, not to handleMessage. For a tagged post msg.obj holds the
            // token given to postAtTime, and it is released once the runnable has run.
            Runnable runnable = msg.getCallback();
            if (runnable != null) {
                runnable.run();
                // Release the token.
                if (msg.obj instanceof PostToken) {
                    releaseToken((PostToken) msg.obj);
                }
            } else {
                super.dispatchMessage(msg);
            }
        }
    };

    public static void postDelayed(String tag, Runnable action, long delayMillis) {
        if ("".equals(tag)) {
            mainHandler.postDelayed(action, delayMillis);
        } else {
            // postAtTime takes an absolute time on the uptime clock, so the delay is added to
            // SystemClock.uptimeMillis().
            long uptimeMillis = SystemClock.uptimeMillis() + delayMillis;
            Object token = acquireToken(tag);
            mainHandler.postAtTime(action, token, uptimeMillis);
        }
    }

    private static PostToken acquireToken(String key) {
        synchronized (tokenMap) {
            PostToken token = tokenMap.get(key);
            if (token == null) {
                token = new PostToken(key);
                tokenMap.put(key, token);
            }
            // Each tagged post adds one. Two pending posts tagged "x" give a count of 2, and the
            // token stays mapped until both have run.
            token.refCount = token.refCount + 1;
            return token;
        }
    }

    private static void releaseToken(PostToken token) {
        synchronized (tokenMap) {
            token.refCount = token.refCount - 1;
            if (token.refCount == 0) {
                String key = token.key;
                PostToken removed = tokenMap.remove(key);
                // Only this token's entry is dropped; whatever else the key held is put back.
                if (removed != token) {
                    tokenMap.put(key, removed);
                }
            }
        }
    }

    private static final class PostToken {
        final String key;
        int refCount = 0;

        private PostToken(String key) {
            this.key = key;
        }
    }
}
