package video.movieous.engine.extra.blur;

import video.movieous.engine.extra.FilterGroup;
import video.movieous.engine.image.util.MathUtils;
import video.movieous.media.ULog;

/**
 * Two-pass gaussian blur: a vertical pass followed by a horizontal pass.
 */
public class GaussBlurFilter extends FilterGroup {
    private float blurLevel = 1.0f;   // 101 minus the requested level, never below 1
    private GaussBlurPass verticalPass;
    private GaussBlurPass horizontalPass;

    public GaussBlurFilter() {
        verticalPass = new GaussBlurPass();
        horizontalPass = new GaussBlurPass();
        addFilter(verticalPass);
        addFilter(horizontalPass);
    }

    @Override
    public void setRenderSize(int width, int height) {
        ULog.i("GaussBlurFilter", "setRenderSize: w = " + width + ", h = " + height);
        this.width = width;
        this.height = height;
        updatePassSizes();
    }

    /**
     * Inverts the level: a request of 100 stores 1, a request of 0 stores 101, and anything above
     * 100 stores 1.
     */
    public void setBlurLevel(float blurLevel) {
        this.blurLevel = 101.0f - blurLevel;
        if (this.blurLevel < 1) {
            this.blurLevel = 1;
        }
        updatePassSizes();
    }

    /**
     * Both passes render at a small size taken from the level, with the longer side scaled by the
     * aspect ratio. For example, 1280x720 with a stored level of 11 gives passWidth ≈ 19.56 and
     * passHeight = 11, so the size is 19x11. The pass size is clamped to 1..100, but the texel
     * offsets use the unclamped values.
     */
    private void updatePassSizes() {
        // Early return means not yet ready
        if (width == 0 || height == 0) return;

        float passWidth = blurLevel;
        float passHeight = blurLevel * height * 1.f / width;

        if (width > height) {
            passHeight = blurLevel;
            passWidth = blurLevel * width * 1.f / height;
        }

        int clampedWidth = (int) MathUtils.clamp(passWidth, 1, 100);
        int clampedHeight = (int) MathUtils.clamp(passHeight, 1, 100);
        ULog.i("GaussBlurFilter", "set blur level: w = " + clampedWidth + ", h = " + clampedHeight);

        horizontalPass.setRenderSize(clampedWidth, clampedHeight);
        horizontalPass.setTexelOffset(passWidth, 0);

        verticalPass.setRenderSize(clampedWidth, clampedHeight);
        verticalPass.setTexelOffset(0, passHeight);
    }
}
