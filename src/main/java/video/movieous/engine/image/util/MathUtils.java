/*
 * Clamps to [min, max]; when min exceeds max, min is returned.
 */
package video.movieous.engine.image.util;

public class MathUtils {
    public static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
