/*
 * Recognizes and strips URI-style scheme prefixes on path strings; each constant holds one prefix.
 */
package video.movieous.media;

import java.util.Locale;

public enum UFilePath {
    FILE("file://"),
    ASSET("asset://"),
    RESOURCE("resource://"),
    UNKNOWN("");

    private String mScheme;

    // 枚举类型的构造方法，必须在类里面私有化
    private UFilePath(String scheme) {
        mScheme = scheme;
    }

    public String wrap(String filePath) {
        return mScheme + filePath;
    }

    public boolean belongsTo(String path) {
        String pathLower = path.toLowerCase(Locale.US);
        return pathLower.startsWith(mScheme);
    }

    public String realPath(String path) {
        return belongsTo(path) ? path.substring(mScheme.length()) : path;
    }

    private static UFilePath ofUri(String path) {
        if (path != null) {
            for (UFilePath scheme : values()) {
                if (scheme.belongsTo(path)) {
                    return scheme;
                }
            }
        }
        return UNKNOWN;
    }
}
