/*
 * Keeps a weak reference to the application context given to init. getContext throws until init
 * has run and may return null once the context is collected.
 */
package video.movieous.media.base.util;

import android.content.Context;

import java.lang.ref.WeakReference;

public class ContextHolder {
    private static WeakReference<Context> appContext;

    public static void init(Context context) {
        appContext = new WeakReference<>(context.getApplicationContext());
    }

    public static Context getContext() {
        if (appContext == null) {
            throw new IllegalArgumentException("Please Initialize BaseUtil with invoke init() first!");
        }
        return appContext.get();
    }
}
