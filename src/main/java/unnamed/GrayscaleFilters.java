/*
 * Builds one shared ColorFilter in the static initializer that removes all colour saturation.
 */
package unnamed;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public final class GrayscaleFilters {
    private static final ColorMatrix saturationMatrix = new ColorMatrix();
    public static final ColorFilter grayscaleFilter;

    static {
        // Saturation 0 turns each colour into grey. It is set on the matrix before the filter is
        // constructed from it.
        saturationMatrix.setSaturation(0.0F);
        grayscaleFilter = new ColorMatrixColorFilter(saturationMatrix);
    }

    public GrayscaleFilters() {
    }
}
