/*
 * File helpers that answer with booleans instead of exceptions: an existence check that accepts
 * null or empty paths, and a byte copy.
 */
package video.movieous.media.base.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    public static boolean exists(String path) {
        return path != null && !path.isEmpty() && new File(path).exists();
    }

    public static boolean copyFile(File src, String dstPath) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dstPath)) {
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KiB chunks until read stops returning data; a failure while writing
            // returns false and can leave a partly written file at dstPath.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
