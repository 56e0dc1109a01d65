/*
 * Starts SDK setup on a background task and returns at once, so authorization is not ready on
 * return: the task logs the device description, initializes AuthManager and then sets its
 * credentials from the app identifier and the given appId.
 */
package video.movieous.shortvideo.base;

import android.content.Context;

import video.movieous.media.ULog;
import video.movieous.media.base.auth.AuthManager;
import video.movieous.media.base.thread.TaskScheduler;
import video.movieous.media.base.util.SystemInfo;

public class ShortVideoInitializer {
    public static void initialize(final Context context, final String appId) {
        TaskScheduler.execute(new TaskScheduler.BackgroundTask("", 100L, "") {
            @Override
            public void doWork() {
                ULog.i("ShortVideoCore", SystemInfo.getDeviceDescription(context));
                AuthManager.getInstance().init(context);
                AuthManager.getInstance().setCredentials(SystemInfo.getAppIdentifier(context), appId, "ShortVideo");
            }
        });
    }
}
