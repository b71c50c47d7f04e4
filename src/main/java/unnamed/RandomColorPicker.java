package unnamed;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.brarano.finmonitor.R;

import java.util.Random;

/**
 * Picks a random colour of the app's palette (the main shades offered by the colour picker).
 */
public class RandomColorPicker {

    /**
     * Colour resource ids, not colours; randomPaletteColor resolves the picked one through the
     * context.
     */
    private static final int[] PALETTE = {
            R.color.red, R.color.pink, R.color.purple, R.color.deep_purple, R.color.indigo,
            R.color.blue, R.color.blue_light, R.color.cyan, R.color.teal, R.color.green,
            R.color.green_light, R.color.orange, R.color.deep_orange, R.color.brown, R.color.blue_gray
    };

    private static final Random random = new Random();

    public static int randomPaletteColor(Context context) {
        // nextInt(15) gives an index from 0 to 14, so every listed shade is equally likely.
        return ContextCompat.getColor(context, PALETTE[random.nextInt(PALETTE.length)]);
    }
}
