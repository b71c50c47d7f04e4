/*
 * Stand-in for the support library's DrawableCompat: on the app's API levels a drawable tints
 * itself, so wrap hands back the drawable and setTint sets its platform tint.
 */
package android.support.v4.graphics.drawable;

import android.graphics.drawable.Drawable;

public class DrawableCompat {

    public static Drawable wrap(Drawable drawable) {
        return drawable;
    }

    public static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }
}
