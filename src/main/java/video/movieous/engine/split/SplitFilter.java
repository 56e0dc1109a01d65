/*
 * Two-input filter that divides the output between its inputs by splitRatio, with complementRatio
 * kept at 1 minus it. setSplitRatio ignores values outside the open range from 0 to 1 and leaves
 * both ratios as they were. Inputs are sized by sizeInput before the parent builds their engines,
 * and the layout methods later set each input's target size from this filter's own size.
 */
package video.movieous.engine.split;

import video.movieous.engine.core.OffscreenRender;
import video.movieous.engine.multiinput.MultiInputFilter;
import video.movieous.media.ULog;

public class SplitFilter extends MultiInputFilter {
    protected float splitRatio = 0.5f;
    protected float complementRatio = 1.0f - splitRatio;
    /**
     * Passed unchanged to setTargetSize by both layout methods.
     */
    protected int textureMode = 1002;

    public SplitFilter() {
        super(2);
        name = "TwoInput";
    }

    public void setSplitRatio(float splitRatio) {
        ULog.i(name, "setFactor: " + splitRatio);
        if (splitRatio > 0 && splitRatio < 1) {
            this.splitRatio = splitRatio;
            this.complementRatio = 1.0f - this.splitRatio;
        }
    }

    public void setTextureMode(int textureMode) {
        this.textureMode = textureMode;
    }

    public void layoutFirstInput() {
        OffscreenRender offscreenRender = inputFilters.get(0);
        int width = getWidth();
        int height = offscreenRender.getHeight();
        // The share is of this filter's width, so every pass gives the same size: e.g. 720 wide at
        // 0.5 targets 360.
        offscreenRender.setTargetSize(width, height, (int) (width * splitRatio), height, textureMode);
    }

    public void layoutSecondInput() {
        OffscreenRender offscreenRender = inputFilters.get(1);
        int width = getWidth();
        int height = offscreenRender.getHeight();
        offscreenRender.setTargetSize(width, height, (int) (width * complementRatio), height, textureMode);
    }

    @Override
    public void addInputFilter(OffscreenRender inputFilter) {
        // Sizing comes first because the parent sizes each input's engine from the input's size
        // when it is added.
        sizeInput(inputFilter);
        super.addInputFilter(inputFilter);
    }

    protected void sizeInput(OffscreenRender inputFilter) {
        inputFilter.setRenderSize((int) (getWidth() * splitRatio), getHeight());
    }
}
