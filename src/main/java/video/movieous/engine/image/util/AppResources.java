/*
 * Holds one process-wide Android Resources object in a singleton. setResources must run before
 * getResources or getDensity, and both of those throw a RuntimeException while nothing has been
 * set.
 */
package video.movieous.engine.image.util;

import android.content.res.Resources;

public class AppResources {
    private Resources resources;

    private AppResources() {
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public Resources getResources() {
        if (resources == null) {
            throw new RuntimeException("ApplicationResource never inited.");
        }
        return resources;
    }

    public float getDensity() {
        if (resources == null) {
            throw new RuntimeException("ApplicationResource never inited.");
        }
        return getResources().getDisplayMetrics().density;
    }

    public static AppResources getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static final class SingletonHolder {
        /**
         * The holder class loads on the first getInstance call, so the JVM creates the instance
         * lazily and only once.
         */
        private static AppResources INSTANCE = new AppResources();
    }
}
