/*
 * Loads a folder's frames into the shared component and shows them as an animated sticker whose
 * loop lasts 40 ms per frame.
 */
package video.movieous.engine.sticker.render;

import android.content.Context;

import video.movieous.engine.extra.sticker.model.StickerComponent;
import video.movieous.engine.resource.StickerLoader;
import video.movieous.media.ULog;

/**
 * Plays the image frames of a folder in a loop, in StickerLoader's order.
 */
public class FileStickerRender extends BaseStickerRender {
    private static final String TAG = "FileStickerRender";
    private static final int FRAME_INTERVAL_MS = 40;

    public FileStickerRender(Context context) {
        super(context, StickerComponent.Type.FILE);
    }

    public void setStickerFolder(String folderPath) {
        component.path = folderPath;
        StickerLoader.listFrames(context, component, "");
        // E.g. 25 frames give a 1000 ms loop; component must already exist from initSticker or
        // initFromComponent.
        component.duration = component.frameCount * FRAME_INTERVAL_MS;
        if (component.frameCount == 0) {
            ULog.e(TAG, "no sticker frames in " + folderPath);
            return;
        }
        showComponent();
    }
}
