package unnamed;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * A key background: the given shape filled with the normal colour, and with the pressed colour while pressed.
 */
public class ButtonBackgroundDrawable extends StateListDrawable {

    public ButtonBackgroundDrawable(Drawable shape, int normalColor, int pressedColor) {
        // StateListDrawable uses the first state that matches, so the pressed state must come
        // before the empty catch-all.
        addState(new int[]{android.R.attr.state_pressed}, tinted(shape, pressedColor));
        addState(new int[]{}, tinted(shape, normalColor));
    }

    private static Drawable tinted(Drawable shape, int color) {
        Drawable.ConstantState state = shape.getConstantState();
        // A new, mutated copy, so the tint does not change the caller's shape or other drawables
        // sharing its state.
        Drawable copy = (state != null ? state.newDrawable() : shape).mutate();
        copy.setTint(color);
        return copy;
    }

    /**
     * The colours are the drawable's own: a tint from the view (e.g. a tinted button) does not replace them.
     */
    @Override
    public void setTintList(ColorStateList tint) {
    }
}
