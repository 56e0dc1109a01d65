/*
 * Writes a bitmap to a file path, creating missing parent folders first, and reports success as a
 * boolean instead of throwing.
 */
package video.movieous.media.base.util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import video.movieous.shortvideo.util.OutputDirs;

public class BitmapFiles {
    /**
     * Saves the bitmap in the format its extension names: png, webp, else jpeg.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        String lower = path.toLowerCase(Locale.US);
        // For example, shot.PNG matches .png because the path was lower-cased; any other
        // extension, or none, gives JPEG, always at quality 100.
        Bitmap.CompressFormat format = lower.endsWith(".png") ? Bitmap.CompressFormat.PNG
                : lower.endsWith(".webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
        OutputDirs.makeParentDirs(path);
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            return false;
        }
    }
}
