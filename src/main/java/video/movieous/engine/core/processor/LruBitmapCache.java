/*
 * Keeps bitmaps in memory by key and evicts the least recently used once their total size passes
 * the limit. The one shared instance gets an eighth of the heap limit, so on a 256 MB heap it may
 * hold 32 MB.
 */
package video.movieous.engine.core.processor;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * LRU(Least Recently Used) 内存管理
 * 内存缓存，应用内有效，优点是速度快
 */
public class LruBitmapCache implements BitmapCache {

    private static LruBitmapCache instance = new LruBitmapCache((int) (Runtime.getRuntime().maxMemory() / 8));
    private LruCache<String, Bitmap> cache;

    public static LruBitmapCache getInstance() {
        return instance;
    }

    public LruBitmapCache(int maxSize) {
        cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Reports each entry's size in bytes, so maxSize is also a byte budget.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    @Override
    public Bitmap get(String key) {
        return cache.get(key);
    }

    @Override
    public void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }
}
