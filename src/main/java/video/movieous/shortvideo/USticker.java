/*
 * Models one sticker drawn over video or images. The type given at init() picks a text, image or
 * file render, and that render then holds the size, position points, rotation and timing. Most
 * setters pass through to the render. Type-specific setters such as setText, setImage and
 * setStickerFolder do nothing when the render is of another type. init() or cloneSticker() must
 * run before the calls that use the render without a null check, such as setPosition, setAngle,
 * setDuration and start.
 */
package video.movieous.shortvideo;

import android.graphics.Bitmap;
import android.text.TextPaint;

import video.movieous.engine.extra.sticker.model.StickerComponent;
import video.movieous.engine.sticker.render.BaseStickerRender;
import video.movieous.engine.sticker.render.FileStickerRender;
import video.movieous.engine.sticker.render.ImageStickerRender;
import video.movieous.engine.sticker.render.TextStickerRender;
import video.movieous.media.ULog;
import video.movieous.media.base.util.ContextHolder;

public class USticker {
    private static final java.lang.String TAG = "USticker";
    /**
     * Stored even when there is no render yet. init() does not forward it, so call
     * setRecordHistoryPosition after init() for the render to receive it.
     */
    protected boolean mRecordHistoryPositionEnabled;
    /**
     * Local copy of the last angle given to setAngle(), which getAngle() returns without asking
     * the render.
     */
    private int mAngle = 0;
    private BaseStickerRender mStickerRender;
    private StickerType mStickerType;

    /**
     * Creates the render for the type and sizes it from scratch by passing no component, unlike
     * cloneSticker(), which starts from an existing component.
     */
    public USticker init(StickerType stickerType, int width, int height) {
        ULog.i(TAG, "init sticker: type = " + stickerType.name() + ", w = " + width + ", h = " + height);
        mStickerType = stickerType;
        initRender();
        initSticker(null, width, height);
        return this;
    }

    public USticker setRecordHistoryPosition(boolean recordHistoryPosition) {
        mRecordHistoryPositionEnabled = recordHistoryPosition;
        if (mStickerRender != null) {
            mStickerRender.setKeepPoints(recordHistoryPosition);
        }
        return this;
    }

    /**
     * start() and pause() record the start time and end time on the render. cloneSticker() later
     * reads both to rebuild the time window.
     */
    public void start() {
        mStickerRender.recordStartTime();
    }

    public void pause() {
        mStickerRender.recordEndTime();
    }

    public StickerType getStickerType() {
        return mStickerType;
    }

    public BaseStickerRender getStickerRender() {
        return mStickerRender;
    }

    /**
     * Edits the render's component in place and marks sizeChanged on it. Before init() it only
     * logs a warning and leaves everything unchanged.
     */
    public USticker setStickerSize(int width, int height) {
        if (mStickerRender == null) {
            ULog.w(TAG, "setStickerSize: please invoke init method first!");
            return this;
        }
        StickerComponent component = mStickerRender.getComponent();
        component.width = width;
        component.height = height;
        component.sizeChanged = true;
        return this;
    }

    /**
     * Adds a point instead of replacing one, so repeated calls build up the point list that
     * cloneSticker() copies over.
     */
    public USticker setPosition(int x, int y) {
        ULog.i(TAG, "setPosition: x = " + x + ", y = " + y);
        mStickerRender.addPoint(x, y);
        return this;
    }

    public USticker setAngle(int angle) {
        mStickerRender.setRotation(angle);
        mAngle = angle;
        return this;
    }

    public int getAngle() {
        return mAngle;
    }

    public USticker setDuration(int beginTimeMs, int durationMs) {
        mStickerRender.setDuration(beginTimeMs, durationMs);
        return this;
    }

    /**
     * Returns -1 when there is no render or component yet, for example before init(). getHeight()
     * follows the same rule.
     */
    public int getWidth() {
        if (mStickerRender != null && mStickerRender.getComponent() != null) {
            return mStickerRender.getComponent().width;
        }
        return -1;
    }

    public int getHeight() {
        if (mStickerRender != null && mStickerRender.getComponent() != null) {
            return mStickerRender.getComponent().height;
        }
        return -1;
    }

    public USticker setText(String text, int textColor) {
        if (mStickerRender instanceof TextStickerRender) {
            ((TextStickerRender) mStickerRender).setText(text, textColor);
        }
        return this;
    }

    public USticker setText(String text, TextPaint textPaint) {
        if (mStickerRender instanceof TextStickerRender) {
            ((TextStickerRender) mStickerRender).setText(text, textPaint);
        }
        return this;
    }

    /**
     * A null or recycled bitmap only logs an error. Otherwise the bitmap's own size is used, so a
     * 200x100 bitmap is set at 200 by 100.
     */
    public USticker setImage(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            ULog.e("Error: image sticker can not be null!");
            return this;
        }
        return setImage(bitmap, bitmap.getWidth(), bitmap.getHeight());
    }

    public USticker setImage(Bitmap bitmap, int width, int height) {
        if (mStickerRender instanceof ImageStickerRender) {
            ((ImageStickerRender) mStickerRender).setImage(bitmap, width, height);
        }
        return this;
    }

    public USticker setStickerFolder(String folderPath) {
        if (mStickerRender instanceof FileStickerRender) {
            ((FileStickerRender) mStickerRender).setStickerFolder(folderPath);
        }
        return this;
    }

    /**
     * The copy may have a different type from this sticker. Its render is set up from this
     * render's component and takes this render's points list. The time window is rebuilt as the
     * start plus the end minus the start, so start 1000 and end 4000 give setDuration(1000, 3000).
     * mAngle and the record-history flag are not copied, so getAngle() on the copy returns 0.
     */
    public USticker cloneSticker(StickerType stickerType) {
        USticker copyInstance = new USticker();
        copyInstance.mStickerType = stickerType;
        copyInstance.initRender();
        StickerComponent component = mStickerRender.getComponent();
        copyInstance.initSticker(component, component.width, component.height);
        copyInstance.getStickerRender().setPoints(mStickerRender.getPoints());
        // The render's times are longs and are narrowed to int milliseconds here.
        int beginTimeMs = (int) mStickerRender.getStartTime();
        copyInstance.setDuration(beginTimeMs, (int) (mStickerRender.getEndTime() - beginTimeMs));
        return copyInstance;
    }


    /**
     * Hands the render a time source together with the video length, for the render to use.
     */
    public USticker setTimeController(BaseStickerRender.TimeSource timeController, long videoDuration) {
        mStickerRender.setTimeSource(timeController, videoDuration);
        return this;
    }

    /**
     * Every render is built with the context in ContextHolder, which UShortVideoEnv.init() fills
     * in.
     */
    private void initRender() {
        switch (mStickerType) {
            case TEXT:
                mStickerRender = new TextStickerRender(ContextHolder.getContext());
                break;
            case IMAGE:
                mStickerRender = new ImageStickerRender(ContextHolder.getContext());
                break;
            case FILE:
                mStickerRender = new FileStickerRender(ContextHolder.getContext());
                break;
            default:
        }
    }

    /**
     * A null component means a fresh sticker sized by width and height. With a component, the
     * settings come from it and width and height are not used.
     */
    private void initSticker(StickerComponent component, int width, int height) {
        if (component == null) {
            mStickerRender.initSticker(width, height);
        } else {
            mStickerRender.initFromComponent(component);
        }
    }

    public enum StickerType {
        TEXT,
        IMAGE,
        VIDEO,
        FILE
    }
}
