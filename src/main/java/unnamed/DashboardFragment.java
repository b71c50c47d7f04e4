/*
 * Shows a dashboard of grouped money reports as swipeable pages, plus a floating action menu for
 * adding expense, income or transfer operations. Preferences drive it: the saved dimension and
 * period pick a loader in onCreateLoader, applyData copies its result into the shared rows,
 * groups, fields and extraIds, and the inner pager adapter turns those rows into one RecyclerView
 * page each. A change to any of the three dashboard preference keys clears the rows, resets the
 * pager and restarts loader 0. Page scrolling, tracked per page tag, slides the action menu out
 * and back. Expanding or collapsing the menu runs a circular reveal over the content.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.TextView;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.MainActivity;
import com.brarano.finmonitor.core.ui.FilterView;
import com.brarano.finmonitor.core.ui.FilterView.FilterValues;
import com.brarano.finmonitor.core.ui.PagerSlidingTabStrip;
import com.brarano.finmonitor.core.ui.reveal.RevealLayout;
import com.brarano.finmonitor.core.utils.EntityId;
import com.brarano.finmonitor.fragment.base.BaseAddEditFragment;
import com.brarano.finmonitor.fragment.report.core.Fields;
import com.brarano.finmonitor.fragment.report.core.ReportGroup;
import com.brarano.finmonitor.fragment.report.core.ReportRow;
import com.facebook.appevents.AppEventsLogger;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Fragment hub for the dashboard; it answers loader, preference, pager, click, touch, pre-draw,
 * menu-update, reveal and item-picker callbacks, so most of its state is shared fields that those
 * callbacks read and reset.
 */
public class DashboardFragment extends BaseAddEditFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, LoaderManager.LoaderCallbacks,
        View.OnClickListener, View.OnTouchListener, ViewTreeObserver.OnPreDrawListener,
        FloatingActionsMenu.OnFloatingActionsMenuUpdateListener, RevealListener, Reloadable,
        ItemPickerDialogFragment.Listener {

    /**
     * Decoded once; onResume passes it to EntityUtils.reportError on every resume.
     */
    private static final String screenName = StringDecoder.decode("Jw4eRgEDDgcA");

    private View rootView;
    private View topContainer;
    private TextView titleView;
    private ContentLoadingProgressBar progressBar;
    private PagerSlidingTabStrip tabStrip;
    ViewPager viewPager;
    private View emptyView;
    private DashboardPagerAdapter pagerAdapter;
    RevealLayout revealLayout;
    FloatingActionsMenu actionMenu;
    private FloatingActionButton expenseButton;
    private FloatingActionButton incomeButton;
    private FloatingActionButton transferButton;

    /**
     * Set by reload() and consumed by onViewStateRestored, so a menu still expanded after state
     * restore is collapsed once.
     */
    private boolean collapseOnRestore;
    private boolean isTablet;
    /**
     * True while the action menu is slid off or hidden by updateMenuVisibility; reset to false on
     * each new view.
     */
    private boolean menuHidden;
    SharedPreferences prefs;

    /**
     * Gates options-menu inflation and, with animationStarted, applyData; it is false only between
     * an entering empty_restart animation and the end of the entry animation started in onPreDraw.
     */
    boolean dashboardReady;
    FilterView.FilterValues filterValues;
    boolean animationStarted;
    View menuContainer;
    /**
     * Tag of the page the pager shows, so scroll events from off-screen pages cannot move the
     * action menu.
     */
    String currentTag;

    /**
     * Six report groupings keyed by column name; setActiveGroup toggles their visibility, and a
     * saved-report result replaces the whole list in applyData.
     */
    final ArrayList<ReportGroup> groups = new ArrayList<ReportGroup>() {{
        add(new ReportGroup(true, R.string.currency, "currencyId", "currency", "currencyColor", 0));
        add(new ReportGroup(true, R.string.category, "categoryId", "category", "categoryColor", 1));
        add(new ReportGroup(false, R.string.operation_type, "operationType", "typeName", "typeColor", 2));
        add(new ReportGroup(false, R.string.month, "yearMonth", "yearMonth", "monthColor", 3));
        add(new ReportGroup(false, R.string.category_group, "groupId", "categoryGroup", "groupColor", 4));
        add(new ReportGroup(false, R.string.account, "accountId", "account", "accountColor", 5));
    }};
    final Fields fields = new Fields();
    /**
     * Top-level result rows; for dimensions below 5 each row becomes one pager page holding its
     * children, otherwise all rows share a single page.
     */
    final ArrayList<ReportRow> rows = new ArrayList<>();

    /**
     * Chart stack ids from a saved report; each page adapter gets this same list, and it is
     * cleared on every applied result.
     */
    final ArrayList<String> extraIds = new ArrayList<>();
    /**
     * Running vertical scroll sum per page tag, so each page remembers whether it sits at its top
     * (0) or is scrolled.
     */
    final GroupedMap<String, Integer> scrollOffsets = new GroupedMap<>();
    final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView r, int dx, int dy) {
            String tag = (String) r.getTag();
            // Offsets add up dy from each event; for example dy 40 then -40 gives 0 again, which
            // brings the menu back.
            int offset = (scrollOffsets.containsKey(tag) ? scrollOffsets.get(tag) : 0) + dy;
            scrollOffsets.put(tag, offset);
            updateMenuVisibility(tag, offset);
        }
    };

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        applyData(loader, (ReportResult) data);
    }

    /**
     * Acts only for the current page and only on a state change: a non-zero offset slides the menu
     * right by its left coordinate and then hides it, and a return to 0 makes it visible at that
     * offset and slides it back to 0.
     */
    void updateMenuVisibility(String tag, int offset) {
        if (offset == 0 && menuHidden) {
            if (tag.equals(currentTag)) {
                menuHidden = false;
                actionMenu.setVisibility(View.VISIBLE);
                actionMenu.setTranslationX(actionMenu.getLeft());
                actionMenu.animate().translationX(0);
            }
        } else if (offset != 0 && !menuHidden) {
            if (tag.equals(currentTag)) {
                menuHidden = true;
                actionMenu.animate().translationX(actionMenu.getLeft()).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        actionMenu.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * The flag is read in onPreDraw to choose a 150 ms rather than 450 ms start delay for the
     * entry animation.
     */
    public static DashboardFragment newInstance(boolean noDelay) {
        DashboardFragment fragment = new DashboardFragment();
        Bundle args = new Bundle();
        args.putBoolean("START_WITHOUT_DELAY", noDelay);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        isTablet = getResources().getBoolean(R.bool.is_tab);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Pages animate their rows once only when the fragment is created fresh, not when it is
        // recreated from saved state.
        pagerAdapter = new DashboardPagerAdapter(savedInstanceState == null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Per-view state starts clean: no stored scroll offsets, menu shown, and content treated
        // as ready unless onCreateAnimation clears the flag before the first draw.
        scrollOffsets.clear();
        menuHidden = false;
        dashboardReady = true;
        animationStarted = false;
        rootView = inflater.inflate(R.layout.fr_dashboard, container, false);
        // Removed again on the first pre-draw, so the entry animation is set up once per view.
        rootView.getViewTreeObserver().addOnPreDrawListener(this);
        revealLayout = (RevealLayout) rootView.findViewById(R.id.reveal_foreground);
        revealLayout.setContentShown(false);
        progressBar = (ContentLoadingProgressBar) rootView.findViewById(R.id.progress_bar);

        emptyView = rootView.findViewById(R.id.emptyView);
        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.pagerSlidingTabStrip);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
        tabStrip.setOnPageChangeListener(pagerAdapter);
        topContainer = rootView.findViewById(R.id.topContainer);
        menuContainer = rootView.findViewById(R.id.floatingMenuContainer);
        actionMenu = (FloatingActionsMenu) rootView.findViewById(R.id.fam_operationActionMenu);
        expenseButton = (FloatingActionButton) actionMenu.findViewById(R.id.fab_expenseActionButton);
        incomeButton = (FloatingActionButton) actionMenu.findViewById(R.id.fab_incomeActionButton);
        transferButton = (FloatingActionButton) actionMenu.findViewById(R.id.fab_transferActionButton);
        expenseButton.setOnClickListener(this);
        incomeButton.setOnClickListener(this);
        transferButton.setOnClickListener(this);

        // When a reveal started from one of the three buttons, that button and its label are shown
        // again on the recreated view.
        switch (revealViewId) {
            case R.id.fab_expenseActionButton:
                showFabLabel(expenseButton); break;
            case R.id.fab_incomeActionButton:
                showFabLabel(incomeButton); break;
            case R.id.fab_transferActionButton:
                showFabLabel(transferButton); break;
        }

        titleView = (TextView) rootView.findViewById(R.id.tv_dimension);

        // The tutorial shows again on each view creation until it has been dismissed once, because
        // the flag is only written in onTargetDismissed.
        if (!BoolPrefs.getBoolPref("newOpTutorial")) {
            final AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
            logger.logEvent("tutorialFirstOpShown");
            View target = actionMenu.findViewById(R.id.fab_expand_menu_button);
            TapTargetView.showFor(getActivity(),
                TapTarget.forView(target, getString(R.string.create_opeation), getString(R.string.first_opeation_description))
                    .cancelable(false).drawShadow(true).targetCircleColor(android.R.color.white)
                    .outerCircleColor(R.color.accent).dimColor(android.R.color.black),
                new TapTargetView.Listener() {

                    @Override
                    public void onTargetClick(TapTargetView view) {
                        super.onTargetClick(view);
                        actionMenu.expand();
                        logger.logEvent("tutorialFirstOpExpanded");
                        // Second tutorial step points at the expense button, which is visible now
                        // that the menu has been expanded.
                        TapTargetView.showFor(getActivity(),
                            TapTarget.forView(expenseButton, getString(R.string.operation_type),
                                getString(R.string.operation_type_description)).
                                cancelable(false).drawShadow(true).targetCircleColor(android.R.color.white).
                                outerCircleColor(R.color.red).dimColor(android.R.color.transparent),

                            new TapTargetView.Listener() {

                                @Override
                                public void onTargetClick(TapTargetView view) {
                                    super.onTargetClick(view);
                                    logger.logEvent("tutorialFirstOpStarted");
                                    // The 250 ms delay gives the tutorial overlay time to leave
                                    // before the simulated click runs onClick and opens a new
                                    // expense through the reveal.
                                    expenseButton.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            expenseButton.callOnClick();
                                        }
                                    }, 250);

                                }

                                @Override
                                public void onTargetCancel(TapTargetView view) {
                                    super.onTargetCancel(view);
                                    logger.logEvent("tutorialFirstOpCanceled");
                                }
                            });
                    }

                    @Override
                    public void onTargetCancel(TapTargetView view) {
                        super.onTargetCancel(view);
                        logger.logEvent("tutorialFirstOpCanceled");
                    }

                    @Override
                    public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                        super.onTargetDismissed(view, userInitiated);
                        BoolPrefs.setBoolPref("newOpTutorial", true);
                    }
                });
        }
        return rootView;
    }


    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Collapses without animation, because a menu restored as expanded after reload() should
        // not show its animation.
        if (actionMenu.isExpanded() && collapseOnRestore) {
            actionMenu.collapseImmediately();
            collapseOnRestore = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EntityUtils.reportError(screenName);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both listeners live only between onStart and onStop, so preference changes made while
        // stopped do not reload the dashboard.
        actionMenu.setOnFloatingActionsMenuUpdateListener(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any running reveal before the fragment stops.
        revealLayout.cancelReveal();
        actionMenu.setOnFloatingActionsMenuUpdateListener(null);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater i) {
        // Until dashboardReady the menu stays empty; the entry animation invalidates it at its
        // end. The period item shows for dimensions 0 to 3, the element chooser only for the saved
        // report (5).
        if (dashboardReady) {
            i.inflate(R.menu.menu_dashboard, menu);
            int pos = prefs.getInt("dashboardDimension", 0);
            menu.findItem(R.id.period_menu_item).setVisible(pos < 4);
            menu.findItem(R.id.choose_elements_menu_item).setVisible(pos == 5);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.dimension_menu_item:
                DashboardDimensionDialog.show(getFragmentManager());
                return true;
            case R.id.period_menu_item:
                PeriodDialog.show(getFragmentManager());
                return true;
            case R.id.choose_elements_menu_item:
                // The picker reports back through onItemSelected, which stores savedReportId, and
                // that preference change reloads the dashboard.
                ItemPickerDialogFragment.showSimple(this, 9, new EntityId("_id",
                    prefs.getString("savedReportId", "0")), false);
                return true;
            default:
                return false;
        }
    }

    /**
     * Reveals the button and, if one is attached under the fab_label tag, its label view.
     */
    private void showFabLabel(View actionButton) {
        animateViewIn(actionButton);
        View actionLabel = (View) actionButton.getTag(R.id.fab_label);
        if (actionLabel != null) {
            actionLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        toolbar.setTitle(R.string.dashboard);
        ((MainActivity) getActivity()).setDrawerEnabled(true);
        progressBar.show();
        updateTitle();
        // Loader 0 may already have been started from the entry animation in onPreDraw; initLoader
        // with an existing id reuses that loader instead of starting a second one.
        getLoaderManager().initLoader(0, null, this);
    }


    /**
     * Dimensions 0 to 3 make one group visible and build a date filter from the period, 4 uses a
     * separate loader with no filter, and 5 loads the saved report by its stored id. Any other
     * value keeps the current group visibility and still uses the period filter.
     */
    @Override
    public Loader<ReportResult> onCreateLoader(int id, Bundle args) {
        int pos = prefs.getInt("dashboardDimension", 0);
        switch (pos) {
            case 0: setActiveGroup("categoryId"); break;
            case 1: setActiveGroup("groupId"); break;
            case 2: setActiveGroup("accountId"); break;
            case 3: setActiveGroup("operationType"); break;
            case 4: return new ReportRowLoader(getActivity());
            case 5: return new ReportLoader(getActivity(), null, groups, prefs.getString("savedReportId", "0"));
            default: break;
        }
        FilterValues values  = buildFilterValues(prefs);
        return new ReportLoader(getActivity(), values, groups);
    }

    /**
     * Period 0 and 1 take a range from EntityUtils.getPeriodRange anchored at today's start, and 2
     * spans today from start to end. Any other value leaves both dates as created by FilterValues.
     */
    FilterValues buildFilterValues(SharedPreferences prefs) {
        FilterValues values = new FilterValues();
        values.periodId.copyFrom(new EntityId("", "7"));
        int pPos = prefs.getInt("dashboardPeriod", 0);
        switch (pPos) {
            case 0: {
                Calendar from = AppContext.getTodayStart();
                Calendar[] range = EntityUtils.getPeriodRange(from, "3");
                values.fromDate.setTimeInMillis(range[0].getTimeInMillis());
                values.toDate.setTimeInMillis(range[1].getTimeInMillis());
                break;
            }
            case 1: {
                Calendar from = AppContext.getTodayStart();
                Calendar[] range = EntityUtils.getPeriodRange(from, "1");
                values.fromDate.setTimeInMillis(range[0].getTimeInMillis());
                values.toDate.setTimeInMillis(range[1].getTimeInMillis());
                break;
            }
            case 2: {
                values.fromDate.setTimeInMillis(AppContext.getTodayStart().getTimeInMillis());
                values.toDate.setTimeInMillis(AppContext.getTodayEnd().getTimeInMillis());
                break;
            }
            default: break;
        }
        return values;
    }


    private void setActiveGroup(String key) {
        for (ReportGroup group : groups) {
            // The currency group always stays visible; for example key "groupId" leaves currency
            // and category group visible and hides the rest.
            group.visible = group.key.equals(key) || group.key.equals("currencyId");
        }
    }

    /**
     * Applies one loader result to the shared state and views: fields flags, title and groups for
     * a saved report, then rows, tab strip, empty view and the menu container size.
     */
    public void applyData(Loader<ReportResult> loader, ReportResult result) {
        progressBar.hide();

        // Results that arrive before the entry animation starts are dropped, though the progress
        // bar is still hidden.
        if (!isContentReady()) return;

        extraIds.clear();
        filterValues = null;
        if (prefs.getInt("dashboardDimension", 0) == 5) {
            // A missing saved report falls back to dimension 0; while the preference listener is
            // registered, that write restarts the loader.
            if (result.notFound) {
                prefs.edit().putInt("dashboardDimension", 0).apply();
                return;
            }
            filterValues = result.filters;
            fields.showPrimary = result.sumVisible;
            fields.showSecondary = result.countVisible;
            fields.showTotal = result.percentVisible;
            if (result.chartStack != null) {
                extraIds.addAll(result.chartStack);
            }
            titleView.setText(result.name);
            groups.clear();
            groups.addAll(result.groups);
        } else {
            fields.showPrimary = true;
            fields.showSecondary = false;
            fields.showTotal = true;
        }

        // An expanded menu gets its reveal re-applied without animation, posted so it runs after
        // the menu has been laid out.
        if (actionMenu.isExpanded()) {
            actionMenu.post(new Runnable() {
                @Override
                public void run() {
                    revealMenu(false);
                }
            });
        }

        rows.clear();
        rows.addAll(result.rows);
        // Rows are replaced before notifying the tab strip, so the pager rebuilds pages from the
        // new list.
        tabStrip.notifyDataSetChanged();
        if (rows.isEmpty()) {
            // With no rows the menu area fills its parent and the menu is reset to visible and
            // unshifted, because there are no pages left to scroll it back.
            menuContainer.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams params = menuContainer.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    menuContainer.setLayoutParams(params);
                    actionMenu.setVisibility(View.VISIBLE);
                    actionMenu.setTranslationX(0f);
                }
            });
            emptyView.setVisibility(View.VISIBLE);
            tabStrip.setVisibility(View.GONE);
        } else {
            menuContainer.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams params = menuContainer.getLayoutParams();
                    int margin = menuContainer.getResources().getDimensionPixelSize(R.dimen.content_margin);
                    // In portrait the container height is its width minus both side margins; for
                    // example width 1080 and margin 48 give 984. In landscape it fills its parent.
                    params.height = FinmonitorApp.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                        ? menuContainer.getWidth() - (margin * 2) : ViewGroup.LayoutParams.MATCH_PARENT;
                    menuContainer.setLayoutParams(params);
                }
            });
            emptyView.setVisibility(View.GONE);
            int pos = prefs.getInt("dashboardDimension", 0);
            // Tabs make sense only with several row pages; a saved report or a single row hides
            // them.
            if (pos < 5 && rows.size() > 1) {
                tabStrip.setVisibility(View.VISIBLE);
            } else {
                tabStrip.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // When this fragment leaves with the empty_for_list animation, the root fades out and the
        // top bar slides up by its own height.
        if (!enter && nextAnim == R.anim.empty_for_list) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(rootView,View.ALPHA, 1f, 0f);
            animator.start();
            topContainer.animate().translationY(-topContainer.getHeight())
                .setInterpolator(new EaseInterpolator());
        }
        // Entering with empty_restart marks the content not ready, so onPreDraw runs the fade-in
        // and slide-down.
        if (enter && nextAnim == R.anim.empty_restart) {
            dashboardReady = false;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onDestroyView() {
        revealLayout.setOnTouchListener(null);
        expenseButton.setOnClickListener(null);
        incomeButton.setOnClickListener(null);
        transferButton.setOnClickListener(null);
        super.onDestroyView();
    }

    @Override
    public boolean onPreDraw() {
        // Removed first so the animation is set up only on the first draw of this view.
        rootView.getViewTreeObserver().removeOnPreDrawListener(this);
        if (!dashboardReady) {
            rootView.setAlpha(0);
            ObjectAnimator fade = ObjectAnimator.ofFloat(rootView, View.ALPHA, 0, 1);
            ObjectAnimator slide = ObjectAnimator.ofFloat(topContainer, View.TRANSLATION_Y,
                -topContainer.getHeight(), 0);
            AnimatorSet set = new AnimatorSet();
            set.setInterpolator(new DecelerateCurve());
            set.playTogether(fade, slide);
            // Both branches run a 400 ms fade and slide; only the start delay depends on the
            // newInstance flag.
            set.setStartDelay(getArguments().getBoolean("START_WITHOUT_DELAY") ? 150 : 450);
            set.setDuration(400);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animationStarted = true;
                    // Starting the loader when the animation starts lets isContentReady accept
                    // results from that moment on.
                    getLoaderManager().initLoader(0, null, DashboardFragment.this);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    dashboardReady = true;
                    if (isAdded()) {
                        // Rebuilds the options menu now that dashboardReady allows inflation;
                        // skipped if the fragment is detached by then.
                        getActivity().supportInvalidateOptionsMenu();
                    }
                }
            });
            set.start();
        }
        return true;
    }

    /**
     * True once the entry animation has begun or when no entry animation was needed.
     */
    protected boolean isContentReady() {
        return animationStarted || dashboardReady;
    }


    /**
     * The negative codes pass through revealFromView and return as the type argument of onReveal.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.fab_expenseActionButton:
                revealFromView(-1, view, -1L, null); break;
            case R.id.fab_incomeActionButton:
                revealFromView(-2, view, -1L, null); break;
            case R.id.fab_transferActionButton:
                revealFromView(-3, view, -1L, null); break;
        }
    }


    @Override
    protected void onReveal(int type, long opId, RevealParams revealParams, Bundle args) {
        // Maps reveal codes to operation types: -3 to 2, -2 to 1, and anything else, including -1,
        // to 0.
        int opType;
        switch (type) {
            case -3: {
                opType = 2;
                break;
            }
            case -2: {
                opType = 1;
                break;
            }
            default: {
                opType = 0;
                break;
            }
        }

        // Moves the reveal center up and shrinks its radius by 3 dp each before handing them to
        // the add/edit fragment.
        revealParams.centerY -= DimensionUtils.dpToPx(3);
        revealParams.radius -= DimensionUtils.dpToPx(3);
        OperationAddEditFragment addFragment = OperationAddEditFragment.newInstance(opId,
            revealParams, opType, false, false, false, null);
        // Makes this fragment the target of the add/edit fragment.
        addFragment.setTargetFragment(this, 0);
        addFragment.showIn(getFragmentManager());
    }

    /**
     * Touches on the reveal layout while the menu is expanded only collapse it and are consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (actionMenu.isExpanded()) {
            actionMenu.collapse();
            return true;
        }
        return false;
    }

    /**
     * The flag remains set even when actionMenu is still null, so the collapse is done in
     * onViewStateRestored instead.
     */
    @Override
    public void reload() {
        collapseOnRestore = true;
        if (actionMenu != null) {
            actionMenu.collapseImmediately();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the period, dimension and saved-report keys matter; clearing rows before re-setting
        // the adapter drops the old pages until new data arrives.
        if ("dashboardPeriod".equals(key) || "dashboardDimension".equals(key)
            || "savedReportId".equals(key)) {
            updateTitle();
            rows.clear();
            viewPager.setAdapter(pagerAdapter);
            // Loader and menu calls need an attached activity, so a detached fragment only updates
            // its title and pager.
            if (isAdded()) {
                getActivity().supportInvalidateOptionsMenu();
                getLoaderManager().restartLoader(0, null, this);
            }
        }
    }

    /**
     * Dimension 4 uses a fixed title, and 5 starts empty until applyData sets the report name.
     * Others format the title from the period-array entry and the dimension-array entry.
     */
    private void updateTitle() {
        int pos = prefs.getInt("dashboardDimension", 0);
        switch (pos) {
            case 4: {
                titleView.setText(R.string.balances_of_accounts);
                break;
            }
            case 5: {
                titleView.setText("");
                break;
            }
            default: {
                // Both arrays are indexed straight by the stored preference values.
                String dimension = getResources().getStringArray(R.array.dashboard_periods)
                    [prefs.getInt("dashboardPeriod", 0)];
                String period = getResources().getStringArray(R.array.dashboard_dimensions)[pos];
                titleView.setText(getString(R.string.dashboard_title, dimension, period));
            }
        }

    }

    /**
     * Returns true when it collapsed the menu.
     */
    @Override
    public boolean collapseMenuIfOpen() {
        if (actionMenu.isExpanded()) {
            actionMenu.collapse();
            return true;
        }
        return false;
    }

    @Override
    public void onItemSelected(String requestKey, int groupIndex, EntityId item) {
        // Only the chosen item's value is stored; onSharedPreferenceChanged does the reload.
        prefs.edit().putString("savedReportId", item.value).apply();
    }

    /**
     * With a touch listener installed, taps on the covered content collapse the menu. On tablets
     * it does only that and runs no reveal.
     */
    void revealMenu(boolean animate) {
        revealLayout.setOnTouchListener(this);
        if (!isTablet) {
            // reveal center sits on the menu's expand button
            int[] location = new int[2];
            actionMenu.getLocationOnScreen(location);
            // Center is 59 dp above the menu's bottom, adjusted by the status bar height, and 54
            // dp in from the right; for example top 1500, height 300, 59 dp at density 3 (177) and
            // status bar 72 give y = 1695.
            int y = location[1] + actionMenu.getHeight() - DimensionUtils.dpToPx(59)
                + DimensionUtils.getStatusBarHeight(FinmonitorApp.instance);
            int x = revealLayout.getWidth() - DimensionUtils.dpToPx(54);
            if (animate) {
                try {
                    Animator animator = revealLayout.createRevealAnimator(x, y, 0.0F, false);
                    animator.setDuration(450L);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // The full clip radius is set when the animation starts, and only on
                            // Lollipop or later; the listener then removes itself so it fires
                            // once.
                            if (EntityUtils.isAtLeastLollipop()) {
                                revealLayout.setClipRadius(revealLayout.getMaxRadius(x, y));
                            }
                            animator.removeListener(this);
                        }
                    });
                    animator.start();
                } catch (Exception e) {
                    // If creating or starting the animator throws, the full clip radius is applied
                    // at once.
                    revealLayout.setClipRadius(revealLayout.getMaxRadius(x, y));
                }
            } else {
                revealLayout.setClipRadius(revealLayout.getMaxRadius(x, y));
            }
        }
    }

    /**
     * Mirrors revealMenu with the reversed animation; at its end the clip radius drops to 0 on
     * Lollipop or later.
     */
    private void hideMenuReveal() {
        revealLayout.setOnTouchListener(null);
        if (!isTablet) {
            int[] location = new int[2];
            actionMenu.getLocationOnScreen(location);
            int y = location[1] + actionMenu.getHeight() - DimensionUtils.dpToPx(59)
                + DimensionUtils.getStatusBarHeight(FinmonitorApp.instance);
            int x = revealLayout.getWidth() - DimensionUtils.dpToPx(54);
            try {
                Animator animator = revealLayout.createRevealAnimator(x, y, 0.0F, true);
                animator.setDuration(450L);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (EntityUtils.isAtLeastLollipop()) {
                            revealLayout.setClipRadius(0.0F);
                        }
                        animator.removeListener(this);
                    }
                });
                animator.start();
            } catch (Exception e) {
                revealLayout.setClipRadius(revealLayout.getMaxRadius(x, y));
            }
        }
    }

    @Override
    public void onMenuExpanded() {
        revealMenu(true);
    }

    @Override
    public void onMenuCollapsed() {
        hideMenuReveal();
    }

    @Override
    public void onItemsSelected(String requestKey, int groupIndex, ArrayList<EntityId> items) {

    }

    /**
     * Builds one RecyclerView page per top-level row, or a single page for a saved report, and
     * forwards page changes and row taps back to the fragment.
     */
    class DashboardPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener,
            ReportAdapter.ReportRowListener {

        /**
         * Lets only the first shown current page animate its rows, then turns off.
         */
        private boolean animateOnce;

        public DashboardPagerAdapter(boolean animateOnce) {
            this.animateOnce = animateOnce;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ReportAdapter adapter = new ReportAdapter(getActivity(), fields,
                1, true);
            adapter.setRowListener(this);
            adapter.setChartStack(extraIds);

            String tag;
            // Row pages show their row's children and are tagged by its detail value; the
            // saved-report page shows all rows under a fixed tag.
            if (prefs.getInt("dashboardDimension", 0) < 5) {
                ReportRow mainRow = rows.get(position);
                adapter.setRows(mainRow.children, animateOnce && viewPager.getCurrentItem() == position);
                tag = mainRow.detail;
            } else {
                adapter.setRows(rows, animateOnce && viewPager.getCurrentItem() == position);
                tag = "savedReportPageId";
            }
            if (animateOnce && viewPager.getCurrentItem() == position) {
                animateOnce = false;
            }
            RecyclerView view = new RecyclerView(getActivity());
            // Using the position as the view id lets onPageSelected find the page with
            // findViewById(position).
            view.setId(position);
            view.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
            view.setLayoutManager(layoutManager);
            view.setAdapter(adapter);
            view.setTag(tag);
            // Every page shares the one scroll listener, which tells pages apart by their tag.
            view.addOnScrollListener(scrollListener);
            int sidePadding = container.getResources().getDimensionPixelSize(R.dimen.content_margin);
            view.setPadding(sidePadding, 0, sidePadding, 0);
            // A newly built current page sets currentTag, so its scrolling can move the menu.
            if (position == viewPager.getCurrentItem()) {
                currentTag = tag;
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // For a saved report there is one page when rows exist and none otherwise.
            return prefs.getInt("dashboardDimension", 0) < 5 ? rows.size()
                : rows.size() > 0 ? 1 : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return prefs.getInt("dashboardDimension", 0) < 5
                ? rows.get(position).caption : "";
        }


        /**
         * Called after data changes: a row page keeps its place only if a row with the same detail
         * still exists, and is rebound to that row's children with its scroll reset. Otherwise it
         * returns PagerAdapter.POSITION_NONE and is dropped.
         */
        @Override
        public int getItemPosition(Object object) {
            RecyclerView view = (RecyclerView) object;
            if (prefs.getInt("dashboardDimension", 0) < 5) {
                String tag = (String) view.getTag();
                for (int i = 0; i < rows.size(); i++) {
                    if (rows.get(i).detail.equals(tag)) {
                        ((ReportAdapter) view.getAdapter()).setRows(rows.get(i).children, false);
                        // Posted so the scroll reset and the menu update happen after the new rows
                        // are bound.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                view.scrollToPosition(0);
                                scrollOffsets.put(tag, 0);
                                updateMenuVisibility(tag, 0);
                            }
                        });
                        return i;
                    }
                }
                // page no longer present
                return -2;
            } else {
                // The saved-report page is always kept at position 0 and rebound to the new rows
                // and chart stack.
                view.setTag("savedReportPageId");
                ReportAdapter adapter = (ReportAdapter) view.getAdapter();
                adapter.setChartStack(extraIds);
                adapter.setRows(rows, false);
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.scrollToPosition(0);
                        scrollOffsets.put("savedReportPageId", 0);
                        updateMenuVisibility("savedReportPageId", 0);
                    }
                });
                return 0;
            }

        }


        @Override
        public Parcelable saveState() {
            Bundle bundle = new Bundle();
            bundle.putInt("CURRENT_POSITION", viewPager.getCurrentItem());
            return bundle;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            Bundle bundle = (Bundle) state;
            // A restored pager never animates its rows.
            animateOnce = false;
            final int position = bundle.getInt("CURRENT_POSITION");
            // Posted so the saved page is selected after the pager has its pages.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(position, false);
                }
            });
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            View page = viewPager.findViewById(position);
            if (page != null) {
                String tag = (String) page.getTag();
                currentTag = tag;
                // A page never scrolled counts as at its top, so the menu is shown for it.
                updateMenuVisibility(tag, scrollOffsets.containsKey(tag) ? scrollOffsets.get(tag) : 0);
            }
        }

        @Override
        public void onPageScrollStateChanged(int position) {
            // Any swipe start or end collapses an expanded menu at once.
            if (actionMenu.isExpanded()) {
                actionMenu.collapseImmediately();
            }
        }

        @Override
        public void onRowSelected(ReportRow row) {
            FilterValues values;
            int pos = prefs.getInt("dashboardDimension", 0);
            EntityId itemId = new EntityId("remoteId", row.label, row.code);
            switch (pos) {
                case 0: {
                    values  = buildFilterValues(prefs);
                    values.categories.add(itemId);
                    values.currencies.add(new EntityId("remoteId", row.detail, row.caption));
                    break;
                }
                case 1: {
                    values  = buildFilterValues(prefs);
                    values.groups.add(itemId);
                    values.currencies.add(new EntityId("remoteId", row.detail, row.caption));
                    break;
                }
                case 2: {
                    values  = buildFilterValues(prefs);
                    values.accounts.add(itemId);
                    break;
                }
                case 3: {
                    values = buildFilterValues(prefs);
                    values.types.add(itemId);
                    values.currencies.add(new EntityId("remoteId", row.detail, row.caption));
                    break;
                }
                case 4: {
                    // Account balances use a fresh filter, with no period range, holding only the
                    // account.
                    values = new FilterValues();
                    values.accounts.add(itemId);
                    break;
                }
                default: {
                    // Saved reports build the filter from the row, the report's stored filters and
                    // its groups.
                    values = ReportLoader.filterForRow(row, itemId, filterValues, groups);
                    break;
                }
            }
            FragmentNavigator.replaceFragmentSlide(getFragmentManager(),
                OperationsFragment.newFilteredInstance(values), true);
        }
    }
}
