/*
 * Hands out distinct thread names from a process-wide atomic counter: WorkerThread-1,
 * WorkerThread-2 and so on.
 */
package video.movieous.media.base.util;

import java.util.concurrent.atomic.AtomicInteger;

public class ThreadNameUtil {
    private static final AtomicInteger COUNT = new AtomicInteger();

    public static String nextName() {
        return "WorkerThread-" + COUNT.incrementAndGet();
    }
}
