/*
 * Performs one-time setup for the streaming SDK: it stores the application context and resources
 * in shared holders, configures logging, initializes the core with the token, then logs a version
 * string.
 */
package video.movieous.media;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Locale;

import video.movieous.media.base.util.ContextHolder;
import video.movieous.media.base.util.ResourcesHolder;
import video.movieous.media.core.StreamSdkCore;

/**
 * 推流 SDK 环境配置类
 */
public class StreamEnv {
    // 只允许初始化一次
    private static boolean initialized = false;

    /**
     * 初始化方法
     *
     * @param context 上下文
     * @param token   token
     */
    public static void init(Context context, String token) {
        // A null argument returns before the flag is set, so a later call with valid arguments can
        // still initialize.
        if (context == null || token == null) {
            return;
        }
        if (initialized) {
            ULog.w("UMediaStreamEnv", "ignore since had been initialized!");
            return;
        }

        // Set before any setup step, so every later call stops at the check above.
        initialized = true;
        final Context applicationContext = context.getApplicationContext();
        ContextHolder.init(applicationContext);
        ResourcesHolder.getInstance().setResources(applicationContext.getResources());
        ULog.getInstance()
                .setLogPath("/sdcard/movieous/log/stream/")
                .isOpen(true)
                .isSave(true)
                .initialize();
        StreamSdkCore.init(applicationContext, token);

        // The timestamp is a fixed literal, so the logged version string is identical on every
        // run.
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(Long.valueOf(1586421245709L));
        String version = "3.0.0_30000_release_" + time;
        ULog.i("UMediaStreamEnv", "SDK init: " + version);
    }
}
