/*
 * Stateless helpers for URL hosts, bounded random ints and base64url decoding.
 */
package video.movieous.media.base.util;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Random;

public class Utils {
    private static final Random RANDOM = new Random();

    /**
     * The host part of a url, or "" for an empty one.
     */
    public static String getDomain(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String host = Uri.parse(url.contains("://") ? url : "http://" + url).getHost();
        return host == null ? "" : host;
    }

    /**
     * A random int in [min, max].
     */
    public static int randomInt(int min, int max) {
        // Both ends are included: randomInt(3, 5) draws nextInt(3) and returns 3, 4 or 5. max must
        // not be below min.
        return min + RANDOM.nextInt(max - min + 1);
    }

    /**
     * Decodes a URL-safe base64 segment (as in a JWT) to a UTF-8 string.
     */
    public static String decodeBase64(String text) {
        byte[] bytes = Base64.decode(text, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
