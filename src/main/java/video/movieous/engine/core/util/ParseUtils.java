/*
 * Parses numbers leniently: surrounding whitespace is trimmed, and null or malformed text,
 * including out-of-range values, gives a default instead of throwing.
 */
package video.movieous.engine.core.util;

public class ParseUtils {
    public static int parseInt(String text) {
        return parseIntOrDefault(text, 0);
    }

    public static int parseIntOrDefault(String text, int defaultValue) {
        try {
            return text == null ? defaultValue : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Same rules as parseIntOrDefault, with 0 as the default.
     */
    public static long parseLong(String text) {
        try {
            return text == null ? 0 : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
