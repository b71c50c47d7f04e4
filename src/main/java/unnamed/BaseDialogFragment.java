/*
 * Base for the app's dialogs: each resume re-applies the window animation style when app settings
 * allow it, and a show helper adds the fragment without needing a fragment manager to exist.
 */
package unnamed;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.Window;

import com.brarano.finmonitor.R;

public class BaseDialogFragment extends AppCompatDialogFragment {

    @Override
    public void onResume() {
        super.onResume();
        applyWindowAnimation();
    }

    protected void applyWindowAnimation() {
        if (!AppSettings.isAnimationEnabled()) {
            return;
        }

        Window window = getDialog().getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.DialogAnimation);
        }
    }

    public void showAllowingStateLoss(FragmentManager fragmentManager, String tag) {
        if (fragmentManager != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(this, tag);
            // Unlike commit(), this does not throw once the host has saved its state, though the
            // add may then be lost if the host is recreated.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }
}
