package video.movieous.media.model;

/**
 * 视频转场效果类型
 */
public enum UTransitionType {
    /**
     * Ordinals follow declaration order, so reordering or inserting entries changes ordinal() and
     * values() indices.
     */
    THAW, // 解冻
    SCALE, // 伸缩
    SCALE_TRANS, // 伸缩转场
    WINDOW, // 百叶窗
    HORIZONTAL_TRANS, // 水平转场
    VERTICAL_TRANS, // 垂直转场
    GRADIENT // 渐变
}
