/*
 * Builds the ordered list of frame image paths for a sticker component from a directory that may
 * sit in the app's assets, behind a file path prefix, or at a plain path. listFrames resolves the
 * directory, drops system metadata files, stores the count, sorts the paths by the number after
 * the last underscore and stores the list back on the component.
 */
package video.movieous.engine.resource;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import video.movieous.media.UFilePath;
import video.movieous.engine.core.util.ParseUtils;
import video.movieous.engine.extra.sticker.model.StickerComponent;

public class StickerLoader {

    public static void listFrames(Context context, StickerComponent result, String sourcePath) {
        // The component's path is overwritten with the prefixed one, so each further call prefixes
        // it again; the prefixed path is also the base of every frame path.
        result.path = sourcePath + result.path;
        String[] files = null;
        if (UFilePath.ASSET.belongsTo(result.path)) {
            try {
                files = context.getAssets().list(UFilePath.ASSET.realPath(result.path));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (UFilePath.FILE.belongsTo(result.path)) {
            File dir = new File(UFilePath.FILE.realPath(result.path));
            files = dir.list();
        } else {
            File dir = new File(result.path);
            files = dir.list();
        }
        List<String> framePaths = new ArrayList<>();
        // A listing failure, a missing directory or a path that is not a directory all leave files
        // null, which gives an empty list and a frameCount of 0.
        if (null != files) {
            for (String file : files) {
                if (!file.toLowerCase().contains(".DS_Store".toLowerCase()) && !file.toLowerCase().contains("Thumbs.db".toLowerCase())) {
                    framePaths.add(result.path + "/" + file);
                }
            }
        }
        result.frameCount = framePaths.size();
        // Sorts by the text after the last underscore, cut at its first dot. For example "s_9.png"
        // gives 9 and sorts before "s_12.png", which gives 12. A tail that is not all digits keeps
        // only its last two characters, or the one it has.
        Collections.sort(framePaths, (a, b) -> {
            // The split runs over the whole path, so a file name with no underscore takes its tail
            // from the last underscore in the directories, or the whole path if there is none.
            String[] aStr = a.split("_");
            String[] bStr = b.split("_");
            String aSub = aStr[aStr.length - 1];
            if (aSub.contains(".")) {
                aSub = aSub.substring(0, aSub.indexOf("."));
            }
            if (!TextUtils.isDigitsOnly(aSub)) {
                aSub = aSub.substring(Math.max(0, aSub.length() - 2));
            }
            String bSub = bStr[bStr.length - 1];
            if (bSub.contains(".")) {
                bSub = bSub.substring(0, bSub.indexOf("."));
            }
            if (!TextUtils.isDigitsOnly(bSub)) {
                bSub = bSub.substring(Math.max(0, bSub.length() - 2));
            }
            return (ParseUtils.parseInt(aSub) - ParseUtils.parseInt(bSub));
        });
        result.framePaths = framePaths;
    }

}
