/*
 * A JSONObject with map-style helpers: containsKey asks has, and setInteger stores an int and
 * returns this so settings chain.
 */
package video.movieous.engine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The options bag of recording and export ("video-width", "audio-sample-rate", ...).
 */
public class UAVOptions extends JSONObject {
    public boolean containsKey(String key) {
        return has(key);
    }

    public UAVOptions setInteger(String key, int value) {
        try {
            put(key, value);
        } catch (JSONException e) {
            // A JSON failure is rethrown unchecked so setInteger can chain without a throws
            // clause.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
