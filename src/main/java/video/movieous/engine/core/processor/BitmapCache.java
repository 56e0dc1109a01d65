package video.movieous.engine.core.processor;

import android.graphics.Bitmap;

public interface BitmapCache {

    /**
     * Keyed by a string such as an image's path; the LRU implementation returns null on a miss.
     */
    Bitmap get(String key);

    void put(String key, Bitmap bitmap);
}
