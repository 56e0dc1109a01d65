/*
 * Static helpers for choosing camera preview sizes and for checking a value against one of the
 * camera's lists of supported values.
 */
package video.movieous.engine.camera2;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import video.movieous.media.ULog;

public class CameraUtil {

    /**
     * Sorts the given list in place by width times height, smallest first, and returns that same
     * list.
     */
    public static List<Camera.Size> sortByArea(List<Camera.Size> sizeList) {
        Collections.sort(sizeList, (lhs, rhs) -> lhs.width * lhs.height - rhs.width * rhs.height);
        return sizeList;
    }

    /**
     * Changes the passed list, dropping sizes far from the chosen ratio, then returns the sizes
     * whose height equals the requested height or, if there are none, the other sizes that passed
     * the ratio test.
     */
    public static List<Camera.Size> filterSizes(List<Camera.Size> sizes, final int width, final int height) {
        if (sizes == null) {
            return null;
        }

        // pick 16:9 or 4:3, whichever is closer to the requested ratio
        double ratio = width > height ? (double) width / height : (double) height / width;
        // ratio is at least 1 whatever the orientation: 720x1280 gives 1.78, nearer 16:9, and
        // 640x480 gives 1.33, nearer 4:3.
        double targetRatio = Math.abs(ratio - 16.0f / 9) > Math.abs(ratio - 4.0f / 3) ? 4.0f / 3 : 16.0f / 9;
        for (Iterator<Camera.Size> iter = sizes.iterator(); iter.hasNext(); ) {
            Camera.Size size = iter.next();
            ULog.d("CameraUtil", "size.width:" + size.width + ",size.height:" + size.height);
            //筛选宽高比接近于 16:9/4:3
            if (Math.abs((double) size.width / size.height - targetRatio) > 0.1) {
                // Each size is measured as width over height, so 1280x720 gives 1.78 and stays
                // when the target is 16:9.
                iter.remove();
            }
        }

        // keep only sizes with the requested height, the others are the fallback
        List<Camera.Size> backup = new ArrayList<>();
        for (Iterator<Camera.Size> iter = sizes.iterator(); iter.hasNext(); ) {
            Camera.Size size = iter.next();
            if (size.height != height) {
                backup.add(size);
                iter.remove();
            }
        }

        for (Camera.Size size : sizes) {
            ULog.i("CameraUtil", "after filter size.w:" + size.width + ", size.h:" + size.height);
        }

        // If the ratio test removed every size, both lists are empty and an empty list comes back.
        return sizes.isEmpty() ? backup : sizes;
    }

    /**
     * A null list counts as not containing the value.
     */
    public static boolean isInList(String needle, List<String> haystack) {
        return (haystack != null) && (haystack.indexOf(needle) >= 0);
    }
}
