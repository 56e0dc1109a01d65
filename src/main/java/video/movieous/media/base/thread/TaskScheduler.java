/*
 * Runs background tasks on a shared thread pool and runs tasks that share a tag one at a time.
 * execute records named or tagged tasks in pendingTasks. It schedules a task only when no
 * scheduled task of the same tag is pending; the others wait. When a task ends, finish removes it,
 * takes the next pending task of its tag and passes it to execute with its remaining delay. Every
 * access to pendingTasks holds the class lock.
 */
package video.movieous.media.base.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskScheduler {

    /**
     * The pool has twice the processor count of threads. Because it is a ScheduledExecutorService,
     * delayed tasks can be scheduled on it.
     */
    private static final Executor scheduledExecutor = Executors.newScheduledThreadPool(2 * Runtime.getRuntime().availableProcessors());
    private static Executor executor = scheduledExecutor;
    private static final List<BackgroundTask> pendingTasks = new ArrayList<>();
    private static final ThreadLocal<String> currentTag = new ThreadLocal<>();

    public static synchronized void execute(BackgroundTask task) {
        boolean needSchedule = true;
        // Only a scheduled, still-pending task of the same tag holds this one back; it then waits
        // in pendingTasks until finish polls it.
        if (task.tag != null && isTagPending(task.tag)) {
            needSchedule = false;
        }

        if (task.threadName != null || task.tag != null) {
            // Tracked before it is scheduled, so a task that starts at once still holds back the
            // next one of its tag; a task that has already started is not tracked.
            if (!task.started.get()) {
                pendingTasks.add(task);
            }
        }

        if (needSchedule) {
            task.scheduled = true;
            task.future = schedule(task, task.delayMs);
        }
    }

    private static Future<?> schedule(Runnable run, long delay) {
        Future<?> future = null;
        // Delays need a ScheduledExecutorService. A plain Executor gives no Future, so null is
        // returned.
        if (delay > 0) {
            if (!(executor instanceof ScheduledExecutorService)) {
                throw new IllegalArgumentException("The executor set does not support scheduling");
            }
            future = ((ScheduledExecutorService) executor).schedule(run, delay, TimeUnit.MILLISECONDS);
        } else {
            if (executor instanceof ExecutorService) {
                future = ((ExecutorService) executor).submit(run);
            } else {
                executor.execute(run);
            }
        }
        return future;
    }

    private static boolean isTagPending(String tag) {
        for (BackgroundTask pending : pendingTasks) {
            if (pending.scheduled && tag.equals(pending.tag)) {
                return true;
            }
        }
        return false;
    }

    private static BackgroundTask pollTagged(String tag) {
        int taskCount = pendingTasks.size();
        for (int i = 0; i < taskCount; i++) {
            BackgroundTask pending = pendingTasks.get(i);
            // This takes the first match in insertion order, so tasks sharing a tag run first-in,
            // first-out.
            if (tag.equals(pending.tag)) {
                return pendingTasks.remove(i);
            }
        }
        return null;
    }

    public static abstract class BackgroundTask implements Runnable {

        private String threadName;
        private long delayMs;
        private long deadlineMs;
        private String tag;
        private boolean scheduled;
        private Future<?> future;
        private AtomicBoolean started = new AtomicBoolean();

        public BackgroundTask() {
            // The tag is the current time, so two default tasks built in the same millisecond
            // share a tag and run one after the other.
            this("BackgroundExecutor", 0, Long.toString(System.currentTimeMillis()));
        }

        public BackgroundTask(String threadName, long delayMs, String tag) {
            // An empty name or tag means none and leaves the field null. A delay of zero or less
            // also means none and sets no deadline.
            if (!"".equals(threadName)) {
                this.threadName = threadName;
            }
            if (delayMs > 0) {
                this.delayMs = delayMs;
                this.deadlineMs = System.currentTimeMillis() + delayMs;
            }
            if (!"".equals(tag)) {
                this.tag = tag;
            }
        }

        @Override
        public void run() {
            if (started.getAndSet(true)) {
                return; //Prevent starting the task twice
            }
            try {
                currentTag.set(tag);
                doWork();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                finish();
            }
        }

        public abstract void doWork();

        private void finish() {
            // Such tasks were never added to pendingTasks, so there is nothing to clean up.
            if (threadName == null && tag == null) {
                return;
            }
            currentTag.set(null);
            synchronized (TaskScheduler.class) {
                pendingTasks.remove(this);
                //Start the next task with the same tag
                if (tag != null) {
                    BackgroundTask next = pollTagged(tag);
                    if (next != null) {
                        if (next.delayMs != 0) {
                            // The remaining delay is measured from the original deadline. A task
                            // made with 500 ms at time 1000 has deadline 1500, so it waits 200 ms
                            // if started at 1300 and 0 ms if started at 1700.
                            next.delayMs = Math.max(0, next.deadlineMs - System.currentTimeMillis());
                        }
                        execute(next);
                    }
                }
            }
        }
    }
}
