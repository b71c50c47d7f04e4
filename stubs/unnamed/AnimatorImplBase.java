/*
 * Stand-in for the animator compat implementation before API 19 (in package unnamed with the decompiled
 * AnimatorCompat): the listener hears start, end, cancel and repeat.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class AnimatorImplBase implements AnimatorImpl {

    @Override
    public void addListener(Animator animator, AnimatorListenerAdapter listener) {
        animator.addListener(listener);
    }

    @Override
    public void start(Animator animator) {
        animator.start();
    }

    @Override
    public void cancel(Animator animator) {
        animator.cancel();
    }
}
