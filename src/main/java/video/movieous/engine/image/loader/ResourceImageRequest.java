/*
 * Decodes one image file from a path, down-sampled by a fixed factor, and reports a failure to the
 * log instead of throwing.
 */
package video.movieous.engine.image.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import video.movieous.media.UFilePath;
import video.movieous.media.ULog;

/**
 * One image of a movie: a file path (plain or file://), decoded at 1/sampleSize of its size.
 */
public class ResourceImageRequest {
    private final Context context;
    private final String path;
    private final int sampleSize;

    public ResourceImageRequest(Context context, String path, int sampleSize) {
        this.context = context;
        this.path = path;
        this.sampleSize = sampleSize;
    }

    /**
     * Returns null when the file cannot be decoded.
     */
    public Bitmap load() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // BitmapFactory treats values of 1 or less as 1 and rounds other values down to a power of
        // two, so 3 decodes like 2.
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(UFilePath.FILE.realPath(path), options);
        if (bitmap == null) {
            ULog.e("ResourceImageRequest", "cannot decode " + path);
        }
        return bitmap;
    }
}
