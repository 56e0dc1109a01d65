/*
 * Lazily created singleton that holds a Resources object set through setResources. The nested
 * holder class delays creating the instance until getInstance is first called.
 */
package video.movieous.media.base.util;

import android.content.res.Resources;

public class ResourcesHolder {
    private Resources resources;

    public ResourcesHolder() {
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public static ResourcesHolder getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static final class InstanceHolder {
        private static ResourcesHolder INSTANCE = new ResourcesHolder();

        private InstanceHolder() {
        }
    }
}
