/*
 * Creates a file path's missing parent folders; a bare file name has no parent, so nothing
 * happens.
 */
package video.movieous.shortvideo.util;

import java.io.File;

public class OutputDirs {
    public static void makeParentDirs(String filePath) {
        File parent = new File(filePath).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }
}
