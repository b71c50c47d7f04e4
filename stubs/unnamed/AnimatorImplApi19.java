/*
 * Stand-in for the animator compat implementation from API 19 (in package unnamed with the decompiled
 * AnimatorCompat): the listener also hears pause and resume.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class AnimatorImplApi19 extends AnimatorImplBase {

    @Override
    public void addListener(Animator animator, AnimatorListenerAdapter listener) {
        super.addListener(animator, listener);
        animator.addPauseListener(listener);
    }
}
