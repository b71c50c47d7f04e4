/*
 * Routes listener, start and cancel calls for an Animator through one implementation. The
 * implementation is chosen once, when the class loads, by the device's SDK level.
 */
package unnamed;

import android.animation.Animator;

public class AnimatorCompat {

    private static AnimatorImpl impl;
    static {
        // SDK 19 and above get the API 19 implementation, and any lower level gets the base one.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            impl = new AnimatorImplApi19();
        } else {
            impl = new AnimatorImplBase();
        }
    }


    public static void addListener(Animator animator, android.animation.AnimatorListenerAdapter listener) {
        impl.addListener(animator, listener);
    }

    public static void start(Animator animator) {
        impl.start(animator);
    }

    public static void cancel(Animator animator) {
        impl.cancel(animator);
    }
}
