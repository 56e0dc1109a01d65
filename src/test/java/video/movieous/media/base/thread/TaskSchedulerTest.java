/*
 * Checks two threading rules: a TaskScheduler runs BackgroundTasks with the same tag one at a time
 * in submission order while tasks with other tags run alongside, and a restarted WorkerThread ends
 * the run it stopped. The tests share state: the gate latch holds task "a" until task "d" opens
 * it, the done latch counts the four finished tasks, and the order list records the order in which
 * tasks finish.
 */
package video.movieous.media.base.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskSchedulerTest {
    /**
     * Synchronized because tasks append to it from scheduler threads, not the test thread.
     */
    private final List<String> order = Collections.synchronizedList(new ArrayList<>());
    private final CountDownLatch gate = new CountDownLatch(1);
    private final CountDownLatch done = new CountDownLatch(4);

    /**
     * Builds a task that can wait on the gate, then records its name, can open the gate, and then
     * counts down done. Every task counts down done exactly once, which lets the first test wait
     * for all four.
     */
    private TaskScheduler.BackgroundTask task(String name, String tag, boolean waitForGate, boolean openGate) {
        return new TaskScheduler.BackgroundTask(name, 0, tag) {
            @Override
            public void doWork() {
                try {
                    if (waitForGate) {
                        // The wait is bounded. If "d" never runs while "a" waits, "a" still
                        // finishes after 5 s, and the test fails on the order instead of hanging.
                        gate.await(5, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException ignored) {
                }
                order.add(name);
                if (openGate) {
                    gate.countDown();
                }
                done.countDown();
            }
        };
    }

    @Test
    public void tasksOfOneTagRunOneAtATimeInOrderWhileOtherTagsRunOn() throws Exception {
        TaskScheduler.execute(task("a", "x", true, false));
        TaskScheduler.execute(task("b", "x", false, false));
        TaskScheduler.execute(task("c", "x", false, false));
        // "d" has another tag: it runs while "a" still waits, and lets "a" go on
        TaskScheduler.execute(task("d", "y", false, true));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // "d" first proves it ran while "a" was blocked. "b" and "c" after "a" prove the tasks
        // tagged "x" waited for it.
        assertEquals(Arrays.asList("d", "a", "b", "c"), order);
    }

    @Test
    public void aWorkerStartedAgainEndsItsStoppedRun() throws Exception {
        AtomicInteger running = new AtomicInteger();
        WorkerThread worker = new WorkerThread() {
            public void run() {
                running.incrementAndGet();
                try {
                    // the first run polls only after the restart
                    gate.await(5, TimeUnit.SECONDS);
                    while (!isStopping()) {
                        Thread.sleep(1);
                    }
                } catch (InterruptedException ignored) {
                }
                running.decrementAndGet();
            }
        };
        assertTrue(worker.start());
        assertTrue(worker.stop());
        assertTrue(worker.start());
        gate.countDown();
        // Gives the stopped run time to see its stop and decrement before the count is taken.
        Thread.sleep(300);
        int count = running.get();
        // Stops the remaining run before the assertion, so its loop ends even if the check fails.
        worker.stop();
        assertEquals(1, count);
    }
}
