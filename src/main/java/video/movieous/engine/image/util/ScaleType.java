package video.movieous.engine.image.util;

/**
 * 设置图片填充的拉伸类型
 */
public enum ScaleType {
    /**
     * 缩放图片，并保持图片比例。图片的某一边能够和容器一致
     */
    CENTER_CROP,
    /**
     * 缩放图片，但不保持图片比例
     */
    FIT_XY,
    /**
     * 缩放图片，并保持图片比例。保证图片在控件之内（高度或宽度可能会小于控件）
     */
    FIT_CENTER
}
