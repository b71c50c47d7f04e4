package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.MainActivity;
import com.brarano.finmonitor.core.ui.reveal.RevealLayout;
import com.brarano.finmonitor.fragment.base.BaseAddEditFragment;
import com.octo.android.robospice.persistence.exception.SpiceException;

/**
 * Base of the add/edit screens: a coloured headline (title, logo) over the screen's content,
 * revealed in a circle from the view that opened it, with a delete action for existing items.
 */
public abstract class HeadlineAddEditFragment extends BaseAddEditFragment implements View.OnClickListener,
        ConfirmDialog.ConfirmListener {

    /**
     * True until the screen's view has been created once: the item is loaded only then.
     */
    protected boolean firstLaunch = true;
    /**
     * Current colour of the headline, 0 before one is set.
     */
    protected int currentColor;
    /**
     * Height of the headline below the status bar.
     */
    protected int headerHeight;
    /**
     * Height of the status bar the screen is drawn under.
     */
    protected int topInset;

    private RevealLayout rootView;
    private View headline;
    private TextView headlineTitle;
    private ImageView headlineLogo;
    private int pendingColor;
    private boolean leaving;
    private ValueAnimator colorAnimator;

    /**
     * Success needs nothing here, because onConfirmed leaves the screen without waiting for the
     * delete.
     */
    private final RequestListener2<Integer> deleteListener = new RequestListener2<Integer>() {
        @Override
        public void onRequestSuccess(Integer count) {
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            // Only constraint failures are shown. The activity check covers a screen that is
            // already gone by the time the delete fails.
            if (e.getCause() instanceof SQLiteConstraintException && getActivity() != null) {
                Toast.makeText(getActivity(), e.getCause().getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    };

    protected abstract View createContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A rebuilt screen must not load its item again. It gets back the headline colour saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            firstLaunch = false;
            currentColor = savedInstanceState.getInt("HEADLINE_COLOR");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("HEADLINE_COLOR", currentColor);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        topInset = DimensionUtils.getStatusBarHeight(getActivity());
        int actionBarHeight = DimensionUtils.getActionBarHeight(getActivity());
        headerHeight = actionBarHeight + getResources().getDimensionPixelSize(R.dimen.edit_headline_size);

        rootView = (RevealLayout) inflater.inflate(R.layout.fr_headline_add_edit, container, false);
        headline = rootView.findViewById(R.id.headline);
        headlineTitle = (TextView) rootView.findViewById(R.id.headlineTitle);
        headlineLogo = (ImageView) rootView.findViewById(R.id.iv_headline_logo);

        // The headline also covers the status bar, since the screen is drawn under it.
        headline.getLayoutParams().height = headerHeight + topInset;
        ((ViewGroup.MarginLayoutParams) rootView.findViewById(R.id.toolBar).getLayoutParams()).topMargin = topInset;
        ((ViewGroup.MarginLayoutParams) headlineTitle.getLayoutParams()).topMargin = topInset + actionBarHeight;
        int logoSize = getResources().getDimensionPixelSize(R.dimen.item_avatar_size);
        ((ViewGroup.MarginLayoutParams) headlineLogo.getLayoutParams()).topMargin = topInset + headerHeight - logoSize - DimensionUtils.dpToPx(8);
        // 0 means no colour yet. A colour that was restored, or set before the view existed, is
        // shown here.
        if (currentColor != 0) {
            showColor(currentColor);
        }

        ViewGroup contentContainer = (ViewGroup) rootView.findViewById(R.id.content_container);
        View content = createContent(inflater, contentContainer, savedInstanceState);
        if (usesContentMargin()) {
            int margin = getResources().getDimensionPixelSize(R.dimen.content_margin);
            contentContainer.setPadding(margin, 0, margin, 0);
        }
        contentContainer.addView(content);

        // This is read now because onDestroyView clears firstLaunch before the listener runs.
        final boolean restored = !firstLaunch;
        // The reveal needs the laid-out size and on-screen position. The listener removes itself
        // so the reveal starts only once.
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                startReveal(restored);
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setDrawerEnabled(false);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
        getActionBar().setDisplayShowTitleEnabled(true);
        // the headline shows the title; a screen may put one in the toolbar instead
        toolbar.setTitle(null);
    }

    @Override
    public void onDestroyView() {
        // A running colour change would otherwise keep painting views that are being dropped.
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        hideKeyboard();
        // the item is loaded once; a view made again (back from another screen) keeps what was entered
        firstLaunch = false;
        super.onDestroyView();
    }

    private void startReveal(boolean restored) {
        RevealParams params = getArguments() != null ? (RevealParams) getArguments().getParcelable("REVEAL_PARAMS") : null;
        animateReveal(rootView);
        // There is no circle when the view is rebuilt, no origin was passed, animations are off or
        // the view is detached. The screen is then shown at once and the delayed colour change
        // starts immediately.
        if (restored || params == null || !AppSettings.isAnimationEnabled() || !rootView.isAttachedToWindow()) {
            applyPendingColor();
            onRevealEnd(restored);
            return;
        }
        int[] location = new int[2];
        rootView.getLocationOnScreen(location);
        // The origin is given in screen coordinates and is converted here to rootView's own.
        float cx = params.centerX - location[0];
        float cy = params.centerY - location[1];
        // The end radius is at least the one needed to cover the whole view from (cx, cy).
        Animator reveal = createCircleAnimator(cx, cy, params.startRadius, Math.max(params.radius, rootView.getMaxRadius(cx, cy)));
        reveal.setDuration(400);
        reveal.setInterpolator(new DecelerateCurve());
        reveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                rootView.setClipRadius(-1);
                // The fragment may have been removed during the 400 ms reveal.
                if (isAdded()) {
                    applyPendingColor();
                    onRevealEnd(false);
                }
            }
        });
        reveal.start();
    }

    /**
     * Shows the screen through a circle around (cx, cy) whose radius goes from one value to the other.
     */
    private ValueAnimator createCircleAnimator(float cx, float cy, float fromRadius, float toRadius) {
        rootView.getMaxRadius(cx, cy);
        rootView.setClipRadius(fromRadius);
        ValueAnimator animator = ValueAnimator.ofFloat(fromRadius, toRadius);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rootView.setClipRadius((float) animation.getAnimatedValue());
            }
        });
        return animator;
    }

    /**
     * Called when the reveal starts, once the views are laid out, with the view holding the headline.
     */
    protected void animateReveal(View headlineView) {
    }

    /**
     * Called when the screen has been revealed (at once when its view was rebuilt).
     */
    protected void onRevealEnd(boolean fromSavedInstance) {
    }

    /**
     * Called when the exit animation has finished, just before the screen is closed.
     */
    protected void onExitFinished() {
    }

    /**
     * Whether the content gets the side margins of the screen.
     */
    protected boolean usesContentMargin() {
        return true;
    }

    /**
     * When true, the options menu gets a delete action for the item at getItemUri().
     */
    protected boolean canDelete() {
        return false;
    }

    protected Uri getItemUri() {
        return null;
    }

    /**
     * This can only be called once onCreateView has found the title view.
     */
    protected void setTitle(int title) {
        headlineTitle.setText(title);
    }

    /**
     * Shows a logo on the headline's edge, unless the screen was opened with HIDE_LOGO.
     */
    protected void setLogo(int drawable, boolean animate) {
        // Without animation, or while the logo is not shown yet, the drawable is set directly.
        // HIDE_LOGO is applied only on this path.
        if (!animate || headlineLogo.getVisibility() != View.VISIBLE) {
            headlineLogo.setImageResource(drawable);
            boolean hidden = getArguments() != null && getArguments().getBoolean("HIDE_LOGO");
            headlineLogo.setVisibility(hidden ? View.GONE : View.VISIBLE);
            return;
        }
        final int newDrawable = drawable;
        // A running shrink or grow is stopped, so two quick changes do not run over each other.
        headlineLogo.animate().cancel();
        headlineLogo.animate().scaleX(0f).scaleY(0f).setDuration(100).withEndAction(new Runnable() {
            @Override
            public void run() {
                headlineLogo.setImageResource(newDrawable);
                headlineLogo.animate().scaleX(1f).scaleY(1f).setDuration(100).withEndAction(null);
            }
        });
    }

    protected void setLogoClickListener(View.OnClickListener listener) {
        headlineLogo.setOnClickListener(listener);
    }

    /**
     * Sets the headline colour, changing it smoothly from the current one if {@code animate}.
     */
    protected void setHeaderColor(int color, boolean animate) {
        // An explicit colour replaces a change that applyHeaderColor put off until the reveal
        // ends.
        pendingColor = 0;
        int from = currentColor;
        currentColor = color;
        // Before the view exists the colour is only stored. onCreateView shows it.
        if (headline == null) {
            return;
        }
        // This keeps an earlier change from painting over the new colour.
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        // There is nothing to animate from 0 (no colour yet) or to the same colour.
        if (animate && from != 0 && from != color) {
            animateColor(from, color);
        } else {
            showColor(color);
        }
    }

    /**
     * Shows the headline in {@code fromColor} (the colour of the view the screen was opened from)
     * and changes it to {@code toColor}: now if {@code animate}, else once the reveal has ended.
     */
    protected void applyHeaderColor(int fromColor, int toColor, boolean animate) {
        if (animate) {
            currentColor = fromColor;
            setHeaderColor(toColor, true);
            return;
        }
        currentColor = toColor;
        if (headline != null) {
            showColor(fromColor);
        }
        // After the reveal, applyPendingColor animates from fromColor to toColor. Equal colours
        // leave nothing pending.
        pendingColor = fromColor != toColor ? fromColor : 0;
    }

    private void applyPendingColor() {
        // 0 means nothing is pending. The headline is null when no view exists.
        if (pendingColor != 0 && headline != null) {
            animateColor(pendingColor, currentColor);
        }
        pendingColor = 0;
    }

    private void animateColor(int from, int to) {
        // ArgbEvaluator blends the two colours' channels, alpha included, over the 300 ms.
        colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        colorAnimator.setDuration(300);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                showColor((int) animation.getAnimatedValue());
            }
        });
        colorAnimator.start();
    }

    /**
     * Colours the headline and the logo's icon.
     */
    private void showColor(int color) {
        headline.setBackgroundColor(color);
        // The logo's icon is tinted with the same colour as the headline.
        headlineLogo.setColorFilter(color);
    }

    /**
     * Opens this screen in the main container over the current one, which goes to the back stack.
     */
    public void showIn(FragmentManager fragmentManager) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (AppSettings.isAnimationEnabled()) {
            // The argument order is enter, exit, pop enter, pop exit. empty_for_headline is this
            // screen's exit on Back, which onCreateAnimation looks for.
            transaction.setCustomAnimations(0, R.anim.empty_for_list, R.anim.empty_restart, R.anim.empty_for_headline);
        }
        transaction.replace(R.id.container, this);
        transaction.addToBackStack(getClass().getSimpleName());
        transaction.commit();
    }

    /**
     * Closes the screen after its item was saved or deleted: the screen it was opened from is
     * told to reload, the reveal is played backwards and the screen is removed.
     */
    protected void leaveScreen() {
        // A second save or delete while already leaving is ignored. The flag also stops
        // onCreateAnimation from fading the screen again.
        if (leaving) {
            return;
        }
        leaving = true;
        hideKeyboard();
        // The screen below reloads first, so its data is current when it shows again.
        if (getTargetFragment() instanceof Reloadable) {
            ((Reloadable) getTargetFragment()).reload();
        }
        RevealParams params = getArguments() != null ? (RevealParams) getArguments().getParcelable("REVEAL_PARAMS") : null;
        // With no view, a detached view or animations off, the screen closes at once.
        if (rootView == null || !rootView.isAttachedToWindow() || !AppSettings.isAnimationEnabled()) {
            finishExit();
            return;
        }
        Animator exit;
        if (params != null) {
            int[] location = new int[2];
            rootView.getLocationOnScreen(location);
            float cx = params.centerX - location[0];
            float cy = params.centerY - location[1];
            // This is the reveal played backwards, from the full radius down to the starting one.
            exit = createCircleAnimator(cx, cy, rootView.getMaxRadius(cx, cy), params.startRadius);
        } else {
            // Without a reveal origin the screen fades out instead.
            exit = ValueAnimator.ofFloat(1f, 0f);
            ((ValueAnimator) exit).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    rootView.setAlpha((float) animation.getAnimatedValue());
                }
            });
        }
        exit.setDuration(300);
        exit.setInterpolator(new AccelerateCurve());
        exit.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // This keeps the screen hidden until it is removed.
                rootView.setVisibility(View.INVISIBLE);
                finishExit();
            }
        });
        exit.start();
    }

    private void finishExit() {
        // The fragment may have been removed while the exit animation ran, and then has no
        // manager.
        if (!isAdded()) {
            return;
        }
        onExitFinished();
        FragmentManager fragmentManager = getFragmentManager();
        // A screen opened with nothing on the back stack closes its activity.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            getActivity().finish();
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // This only applies when Back closes the screen. leaveScreen runs its own exit animation.
        if (!enter && nextAnim == R.anim.empty_for_headline && rootView != null && !leaving) {
            // closed with Back: fade the headline and content out while the previous screen returns
            rootView.animate().alpha(0f).setDuration(200);
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (canDelete()) {
            MenuItem item = menu.add(Menu.NONE, R.id.menu_delete, Menu.NONE, R.string.delete);
            item.setIcon(R.drawable.ic_action_delete);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_delete) {
            ConfirmDialog dialog = ConfirmDialog.newInstance(getString(R.string.delete_row_message));
            // onConfirmed reads the item's URI back from ITEM_URI in the bundle it is given.
            dialog.getArguments().putParcelable("ITEM_URI", getItemUri());
            dialog.show(getChildFragmentManager(), ConfirmDialog.TAG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfirmed(Bundle args) {
        // The delete runs in the background while the screen leaves. Failures reach
        // deleteListener.
        spiceManager.execute(new DeleteRowsTask((Uri) args.getParcelable("ITEM_URI"), null, null), deleteListener);
        leaveScreen();
    }
}
