package video.movieous.engine.core.processor;

import android.graphics.Bitmap;

public interface BitmapCache {

    /**
     * Keyed by the url string; the LRU implementation returns null on a miss.
     */
    Bitmap get(String url);

    void put(String url, Bitmap bitmap);
}
