package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.brarano.finmonitor.R;

/**
 * Puts a screen in place of the current one in the main container, sliding it in from the side.
 */
public class FragmentNavigator {

    private FragmentNavigator() {
    }

    /**
     * Must run before the host saves its state, because commit() does not allow state loss.
     */
    public static void replaceFragmentSlide(FragmentManager fragmentManager, Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (AppSettings.isAnimationEnabled()) {
            // Enter and exit animations, then the reversed pair played when the back stack pops.
            transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                    R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }
        transaction.replace(R.id.container, fragment);
        if (addToBackStack) {
            // The back stack entry is named after the fragment's class.
            transaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        transaction.commit();
    }
}
