/*
 * Builds .mp4 output paths named by the current millisecond time. Clips go under the app cache
 * directory and recordings go under a fixed folder on external storage; each call creates the
 * parent directory when missing. Clip paths need ContextHolder.init first.
 */
package video.movieous.media.base.util;

import android.os.Environment;

import java.io.File;

public class StoragePaths {
    /**
     * Resolved once at class load, and ends with a separator so file names append directly.
     */
    private final static String rootDir = Environment.getExternalStorageDirectory() + File.separator + "movieous" + File.separator + "shortvideo" + File.separator;

    public static String createClipPath() {
        String clipDir = ContextHolder.getContext().getCacheDir().getAbsolutePath();
        String path = clipDir + File.separator + "movieous_clip_" + System.currentTimeMillis() + ".mp4";
        File file = new File(path);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return path;
    }

    public static String createRecordPath() {
        String path = getRootDir() + "movieous_rececord_" + System.currentTimeMillis() + ".mp4";
        File file = new File(path);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return path;
    }

    private static String getRootDir() {
        return rootDir;
    }
}
