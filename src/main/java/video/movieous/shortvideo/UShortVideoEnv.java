/*
 * Keeps one-time SDK setup behind a static flag. init() stores the application context, switches
 * on logging, and starts the underlying libraries with the key. checkInitialized() lets classes
 * such as the video edit and image-combine managers refuse to run before that. The class also
 * exposes the log level and the player choice.
 */
package video.movieous.shortvideo;

import android.content.Context;

import video.movieous.media.ULog;
import video.movieous.media.StreamEnv;
import video.movieous.media.core.StreamSdkCore;
import video.movieous.media.base.util.ContextHolder;
import video.movieous.shortvideo.base.ShortVideoInitializer;

public class UShortVideoEnv {
    /**
     * Set to true by init() and never cleared anywhere in this class.
     */
    private static boolean initialized = false;

    public static void init(Context context, String key) {
        // A null context or key returns silently and leaves the flag false, so a later
        // checkInitialized() still throws.
        if (context == null || key == null) {
            return;
        }
        if (initialized) {
            ULog.w("UShortVideoEnv", "ignore since had been initialized!");
            return;
        }
        // The flag is set before the setup work below runs, so any later init() call is ignored
        // even if this first one stops partway.
        initialized = true;

        // Using the application context means the holder keeps no reference to an activity.
        context = context.getApplicationContext();

        ContextHolder.init(context);

        // Logging is switched on and set to save its output to a fixed folder on external storage.
        ULog.getInstance()
                .setLogPath("/sdcard/examplevendor/log/")
                .isOpen(true)
                .isSave(true)
                .initialize();

        // Both libraries receive the same application context and key.
        ShortVideoInitializer.initialize(context, key);
        StreamEnv.init(context, key);

        ULog.i("UShortVideoEnv", "SDK init: ExampleVendorSdk-2.2.0");
    }

    public static void setLogLevel(int level) {
        ULog.getInstance().setLevel(level);
    }

    public static void setUseMovieousPlayer(boolean useMovieousPlayer) {
        StreamSdkCore.setUseMovieousPlayer(useMovieousPlayer);
    }

    public static boolean isUseMovieousPlayer() {
        return StreamSdkCore.useMovieousPlayer;
    }

    public static void checkInitialized() {
        // Throws instead of returning false, so callers such as init() in the edit managers stop
        // before touching their inner manager.
        if (!initialized) {
            throw new IllegalStateException("You must initialize UShortVideoEnv by UShortVideoEnv#init first!");
        }
    }
}
