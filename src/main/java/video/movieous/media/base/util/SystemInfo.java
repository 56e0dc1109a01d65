/*
 * Builds a one-line device description from the Build fields (maker, model, SDK level) and the
 * app's package name.
 */
package video.movieous.media.base.util;

import android.content.Context;
import android.os.Build;

public class SystemInfo {
    public static String getAppIdentifier(Context context) {
        return context.getPackageName();
    }

    public static String getDeviceDescription(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL + ", SDK " + Build.VERSION.SDK_INT
                + ", app " + getAppIdentifier(context);
    }
}
