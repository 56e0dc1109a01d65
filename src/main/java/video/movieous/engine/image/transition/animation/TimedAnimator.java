/*
 * Base for values computed from a progress fraction. The rect animators here pass progress through
 * interpolator, which is linear until setInterpolator replaces it.
 */
package video.movieous.engine.image.transition.animation;

import android.animation.TimeInterpolator;
import android.view.animation.LinearInterpolator;

public abstract class TimedAnimator {
    protected TimeInterpolator interpolator = new LinearInterpolator();

    public abstract Object valueAt(float progress);

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }
}
