package unnamed;

import android.view.animation.Interpolator;

/**
 * An ease-in-out curve: slow start, fast middle, slow end (cubic).
 */
public class EaseInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        if (input < 0.5f) {
            // Input 0.25 gives 0.0625.
            return 4 * input * input * input;
        }
        // The second half mirrors the first; input 0.75 gives t = -0.5 and 0.9375. Both halves
        // give 0.5 at 0.5.
        float t = 2 * input - 2;
        return 0.5f * t * t * t + 1;
    }
}
