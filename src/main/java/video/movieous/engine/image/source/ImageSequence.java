/*
 * Holds decode requests and their bitmaps side by side by index. load fills only the empty slots,
 * so a failed decode is tried again on the next load, and getBitmap returns null for a slot not
 * decoded yet.
 */
package video.movieous.engine.image.source;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.image.loader.ResourceImageRequest;

/**
 * The images of a movie, in order. They are decoded once, by load(), and shared by every movie
 * built from this sequence.
 */
public class ImageSequence {
    private final List<ResourceImageRequest> requests;
    private final Bitmap[] bitmaps;

    public ImageSequence(List<ResourceImageRequest> requests) {
        // Copied, so later changes to the caller's list do not reach the sequence.
        this.requests = new ArrayList<>(requests);
        bitmaps = new Bitmap[requests.size()];
    }

    public int size() {
        return bitmaps.length;
    }

    /**
     * Decodes the images not decoded yet; false when one of them cannot be decoded.
     */
    public synchronized boolean load() {
        boolean ok = true;
        for (int i = 0; i < bitmaps.length; i++) {
            if (bitmaps[i] == null) {
                bitmaps[i] = requests.get(i).load();
            }
            // One failed image does not stop the rest from loading.
            ok &= bitmaps[i] != null;
        }
        return ok;
    }

    public synchronized Bitmap getBitmap(int index) {
        return bitmaps[index];
    }
}
