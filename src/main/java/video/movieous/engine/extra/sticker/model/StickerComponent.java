/*
 * A plain mutable data holder with no logic of its own. Every field is public and starts at the
 * Java default: null, 0 or false.
 */
package video.movieous.engine.extra.sticker.model;

import android.graphics.Bitmap;
import android.text.TextPaint;

import java.util.List;

/**
 * One drawable part of a sticker: an image, a text or a folder of animation frames.
 */
public class StickerComponent {
    public Type type;
    public int width;
    public int height;
    public boolean sizeChanged;
    public StickerAnchors anchor;
    // cache key of an image, or the text of a text sticker
    public String content;
    public boolean changed;
    public Bitmap bitmap;
    public int textColor;
    public TextPaint textStyle;
    // length of one animation cycle in ms
    public int duration;
    public List<String> framePaths;
    public int frameCount;
    public String path;

    /**
     * The kind of component; the enum adds no data or behaviour beyond its three constants.
     */
    public enum Type {
        IMAGE,
        TEXT,
        FILE
    }
}
