/*
 * Stand-in for the animator compat implementations (in package unnamed with the decompiled AnimatorCompat): how a
 * listener is added to an animator, and how it is started and cancelled, on this platform level.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

interface AnimatorImpl {
    void addListener(Animator animator, AnimatorListenerAdapter listener);

    void start(Animator animator);

    void cancel(Animator animator);
}
