package video.movieous.media;

/**
 * 缩放模式
 */
public enum UScaleMode {
    /**
     * 填满区域
     */
    FIT_XY,
    /**
     * 保持宽高比填满区域, 宽或高可能小于区域, 居中显示
     */
    CENTER_INSIDE,
    /**
     * 保持宽高比充满区域, 宽或高可能大于区域, 裁剪后居中显示
     */
    CENTER_CROP
}
