package video.movieous.media.base.thread;

import android.text.TextUtils;

import video.movieous.media.ULog;
import video.movieous.media.base.util.ThreadNameUtil;

/**
 * stop() only sets flags; it neither interrupts nor joins the thread. run() has to poll
 * isStopping() to exit. A thread that a later start() has replaced reads as stopping.
 */
public abstract class WorkerThread implements Runnable {
    private volatile boolean running = false;
    private volatile boolean stopping = false;
    private volatile Thread thread;
    private String threadName;

    public boolean start() {
        ULog.i("start +");
        if (running) {
            return false;
        }
        running = true;
        setStopping(false);
        thread = new Thread(this, getThreadName());
        thread.start();
        ULog.i("start -");
        return true;
    }

    public boolean stop() {
        ULog.i("stop +");
        if (!running) {
            return false;
        }
        setStopping(true);
        running = false;
        ULog.i("stop -");
        return true;
    }

    protected boolean isStopping() {
        return stopping || Thread.currentThread() != thread;
    }

    protected void setStopping(boolean stopping) {
        this.stopping = stopping;
    }

    protected String getThreadName() {
        // The name is generated once and then reused on every later start().
        if (TextUtils.isEmpty(threadName)) {
            threadName = ThreadNameUtil.nextName();
        }
        return threadName;
    }
}
