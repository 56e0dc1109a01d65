package video.movieous.shortvideo.record.preview;

import android.view.View;

import video.movieous.shortvideo.USticker;

public class StickerItem {
    public USticker sticker;
    public View view;
    public int startTimeMs;
    public int durationMs;

    /**
     * The view's time window in milliseconds: shown from startTimeMs for durationMs.
     */
    public StickerItem(View view, int startTimeMs, int durationMs) {
        this.view = view;
        this.startTimeMs = startTimeMs;
        this.durationMs = durationMs;
    }
}
