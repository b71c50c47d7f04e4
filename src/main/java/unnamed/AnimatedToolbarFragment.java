/*
 * Puts a dark themed Toolbar above a preference list and plays fade and slide transitions around
 * it. onCreateView marks the entry as pending; onCreateAnimation clears that mark only for an
 * entering transition that uses empty_restart, and onPreDraw plays the fade-in only when the mark
 * is cleared. onActivityCreated builds the toolbar and inserts it at index 0 of the root view,
 * which onViewCreated stores. An exit that uses empty_for_list fades the root and slides the
 * toolbar up out of view.
 */
package unnamed;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.brarano.finmonitor.R;

/**
 * Animated toolbar support
 */
public abstract class AnimatedToolbarFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, ViewTreeObserver.OnPreDrawListener {
    /**
     * True until an entering empty_restart transition clears it; while true, onPreDraw plays no
     * entry animation.
     */
    private boolean pendingEntry;
    private Toolbar toolbar;
    private ViewGroup contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pendingEntry = true;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentView = (ViewGroup) view;
        // The listener is removed on its first call in onPreDraw, so it runs once per created
        // view.
        contentView.getViewTreeObserver().addOnPreDrawListener(this);

        // horizontal content margin for the list
        int leftRight = getResources().getDimensionPixelSize(R.dimen.content_margin);
        // The cast requires the list view's parent to be a LinearLayout, or this throws
        // ClassCastException.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getListView().getLayoutParams();
        lp.setMargins(leftRight, 0, leftRight, 0);
    }

    @SuppressLint("PrivateResource")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dark overlay theme sets the colours of the toolbar title and icons; the top padding
        // of status_bar_size pushes its contents below the status bar.
        toolbar = new Toolbar(new ContextThemeWrapper(getActivity(), android.support.design.R.style.ThemeOverlay_AppCompat_Dark_ActionBar));
        toolbar.setPadding(0, getResources().getDimensionPixelSize(R.dimen.status_bar_size), 0, 0);
        // Index 0 puts the toolbar above the list in the root ViewGroup kept by onViewCreated, so
        // this relies on onViewCreated having run first.
        contentView.addView(toolbar, 0);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // On exit the root fades from 1 to 0 while the toolbar moves up by its own height, for
        // example 0 to -56 px for a 56 px toolbar.
        if (!enter && nextAnim == R.anim.empty_for_list) {
            ObjectAnimator alpha = ObjectAnimator.ofFloat(contentView, View.ALPHA, 1f, 0f);
            alpha.start();

            toolbar.animate().translationY(-toolbar.getHeight());
        }
        if (enter && nextAnim == R.anim.empty_restart) {
            pendingEntry = false;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public boolean onPreDraw() {
        // The listener is removed first so the animation starts at most once; returning true lets
        // the frame draw.
        contentView.getViewTreeObserver().removeOnPreDrawListener(this);
        if (!pendingEntry) {
            // Alpha is set to 0 before the frame draws so the content never flashes fully visible
            // during the 350 ms start delay.
            contentView.setAlpha(0f);

            ObjectAnimator alpha = ObjectAnimator.ofFloat(contentView, View.ALPHA, 0f, 1f);
            ObjectAnimator translationY = ObjectAnimator.ofFloat(toolbar, View.TRANSLATION_Y, -toolbar.getHeight(), 0f);

            AnimatorSet set = new AnimatorSet();
            set.playTogether(alpha, translationY);
            set.setStartDelay(350);
            set.start();
        }
        return true;
    }

    protected Toolbar getToolbar() {
        return toolbar;
    }

    public ViewGroup getContentView() {
        return contentView;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false tells the Preference framework not to store the new value.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning false reports the click as not handled.
        return false;
    }
}
