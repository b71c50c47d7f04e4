package unnamed;

import android.view.animation.Interpolator;

/**
 * An accelerating curve: starts slowly and speeds up to the end (cubic ease-in).
 */
public class AccelerateCurve implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        // Cubic: input 0.5 gives 0.125, and 0 and 1 map to themselves.
        return input * input * input;
    }
}
