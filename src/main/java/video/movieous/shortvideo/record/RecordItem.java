/*
 * Holds one recorded clip's file path and length; delete ignores whether removal worked.
 */
package video.movieous.shortvideo.record;

import java.io.File;

/**
 * One recorded clip.
 */
public class RecordItem {
    public String path;
    public long durationMs;

    public void delete() {
        if (path != null) {
            new File(path).delete();
        }
    }
}
