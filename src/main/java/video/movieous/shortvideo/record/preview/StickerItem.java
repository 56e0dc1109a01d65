package video.movieous.shortvideo.record.preview;

import android.view.View;

import video.movieous.shortvideo.USticker;

public class StickerItem {
    public USticker sticker;
    public View view;
    public int positionX;
    public int positionY;

    /**
     * Positions hold percentages as passed in, not pixel offsets.
     */
    public StickerItem(View view, int xPercent, int yPercent) {
        this.view = view;
        positionX = xPercent;
        positionY = yPercent;
    }
}
