/*
 * A plain holder with one public, mutable list that starts empty and that callers fill.
 */
package video.movieous.engine.extra.sticker.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The components of one sticker group, drawn in list order.
 */
public class StickerData {
    public List<StickerComponent> components = new ArrayList<>();
}
