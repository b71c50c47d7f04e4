package unnamed;

import android.view.animation.Interpolator;

/**
 * A decelerating curve: starts fast and slows down to the end (cubic ease-out).
 */
public class DecelerateCurve implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        float t = 1 - input;
        return 1 - t * t * t;
    }
}
