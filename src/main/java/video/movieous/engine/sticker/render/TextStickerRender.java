/*
 * Sets a text sticker's content together with either a plain colour or a full TextPaint style.
 */
package video.movieous.engine.sticker.render;

import android.content.Context;
import android.text.TextPaint;

import video.movieous.engine.extra.sticker.model.StickerComponent;

/**
 * Draws a text at the sticker's width; its height follows the text's aspect.
 */
public class TextStickerRender extends BaseStickerRender {

    public TextStickerRender(Context context) {
        super(context, StickerComponent.Type.TEXT);
    }

    public void setText(String text, int color) {
        component.textColor = color;
        // Clearing the style leaves the plain colour to decide the look.
        component.textStyle = null;
        setContent(text);
    }

    public void setText(String text, TextPaint textPaint) {
        component.textStyle = textPaint;
        setContent(text);
    }
}
