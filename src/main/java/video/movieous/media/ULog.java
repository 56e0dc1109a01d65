/*
 * Routes all of the library's logging through one shared instance. The static v, d, i, w and e
 * calls all reach log, which drops a line when logging is off or its priority is below the level.
 * Otherwise it prints the line to logcat and, when saving is on, appends it with a timestamp to
 * the day's file. The setters only store flags, so initialize must run after setLogPath and isSave
 * for a file to be chosen; append writes nothing while logFile is null.
 */
package video.movieous.media;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The library's log: every line goes to android.util.Log and, when saving is on, is appended to a
 * file under the log path. A path that cannot be written is skipped silently.
 */
public class ULog {
    private static final String DEFAULT_TAG = "ULog";
    /**
     * Every static method writes through this one instance, so settings made on getInstance apply
     * to all callers.
     */
    private static final ULog INSTANCE = new ULog();

    private String logPath;
    private boolean open = true;
    private boolean save;
    private int level = Log.VERBOSE;
    private File logFile;

    public static ULog getInstance() {
        return INSTANCE;
    }

    public ULog setLogPath(String path) {
        logPath = path;
        return this;
    }

    public ULog isOpen(boolean open) {
        this.open = open;
        return this;
    }

    public ULog isSave(boolean save) {
        this.save = save;
        return this;
    }

    public ULog setLevel(int level) {
        this.level = level;
        return this;
    }

    /**
     * The day in the file name is fixed when this runs, so later lines keep going to that file
     * until it is called again. With saving off or no path, logFile ends null and append drops
     * every line.
     */
    public synchronized ULog initialize() {
        logFile = null;
        if (save && logPath != null) {
            File dir = new File(logPath);
            if (dir.isDirectory() || dir.mkdirs()) {
                String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
                logFile = new File(dir, "log_" + day + ".txt");
            }
        }
        return this;
    }

    public static void v(String tag, String msg) {
        INSTANCE.log(Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        INSTANCE.log(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        INSTANCE.log(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        INSTANCE.log(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        INSTANCE.log(Log.ERROR, tag, msg);
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void w(String msg) {
        w(DEFAULT_TAG, msg);
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    private void log(int priority, String tag, String msg) {
        if (!open || priority < level) {
            return;
        }
        // String.valueOf turns a null msg into the text null, so neither logcat nor the file gets
        // a null.
        String text = String.valueOf(msg);
        Log.println(priority, tag, text);
        if (save) {
            append(tag, text);
        }
    }

    private synchronized void append(String tag, String msg) {
        if (logFile == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (Writer writer = new FileWriter(logFile, true)) {
            writer.write(time + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            // the log path is not writable: keep logging to logcat only
        }
    }
}
