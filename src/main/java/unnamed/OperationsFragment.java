/*
 * Shows a list of money operations, either the regular ones or the scheduled ones, with an
 * optional filter, and lets the user add, copy and delete entries. The arguments and saved state
 * set the scheduled flag and the filter values. onCreate then picks the content URI, and
 * onCreateLoader turns both into the loader's selection. OperationsAdapter binds each row and the
 * month headers that StickyHeaderDecoration pins. A floating action menu with expense, income and
 * transfer buttons sits over a reveal overlay, and each button opens the add/edit fragment through
 * the reveal flow. Confirmed deletions are sent as one batch of ContentProviderOperations to an
 * ApplyOperationsTask.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.MainActivity;
import com.brarano.finmonitor.core.ui.FilterView;
import com.brarano.finmonitor.core.ui.reveal.RevealForegroundView;
import com.brarano.finmonitor.core.ui.tint.TintImageView;
import com.brarano.finmonitor.core.utils.EntityId;
import com.brarano.finmonitor.fragment.base.BaseAddEditFragment;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Acts as its own touch listener for the overlay, as the FAB menu's expand/collapse listener, and
 * as the callback that FilterDialogFragment uses to hand back new filter values.
 */
public class OperationsFragment extends CursorListFragment
        implements View.OnTouchListener,
        FloatingActionsMenu.OnFloatingActionsMenuUpdateListener, RevealListener, Reloadable,
        FilterDialogFragment.FilterListener {

    /**
     * Passed to EntityUtils.reportError on every onResume; the value is only used there.
     */
    private static final String screenName = StringDecoder.decode("LB8IXAIYBhoKKgAdFQ==");
    private static final String SCHEDULED = "SCHEDULED";
    private static final String FILTER_VALUES = "FILTER_VALUES";
    private static final String FILTERED_LIST = "FILTERED_LIST";

    RevealForegroundView revealView;
    private FloatingActionsMenu fabMenu;
    private FloatingActionButton expenseButton;
    private FloatingActionButton incomeButton;
    private FloatingActionButton transferButton;

    /**
     * Package-visible so the inner adapter can read it. When true, the list uses the scheduled
     * URI, keeps only rows whose taskId is not null, and greys out inactive rows.
     */
    boolean scheduled;
    private boolean filteredList;
    private int padding;
    /**
     * A null value means no filter. Otherwise it adds to the loader selection, shows the
     * clear-filter menu item, and supplies a default account or category for new operations.
     */
    private FilterView.FilterValues filterValues;
    /**
     * Set just before navigating to the scheduled list from the calendar item. onViewStateRestored
     * reads it and then clears it.
     */
    private boolean reopenMenu;
    /**
     * Created in addDividerDecoration. Its cache is cleared after every load because header
     * positions shift with the data.
     */
    private StickyHeaderDecoration decoration;

    public static OperationsFragment newInstance(final boolean scheduled) {
        final OperationsFragment fragment = new OperationsFragment();
        final Bundle args = new Bundle();
        args.putBoolean(SCHEDULED, scheduled);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a non-scheduled instance and puts the filter and the FILTERED_LIST flag into the same
     * arguments bundle that newInstance created.
     */
    public static OperationsFragment newFilteredInstance(final FilterView.FilterValues filterValues) {
        final OperationsFragment fragment = newInstance(false);
        fragment.getArguments().putParcelable(FILTER_VALUES, filterValues);
        fragment.getArguments().putBoolean(FILTERED_LIST, true);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Stores the current filter, which may differ from the one in the arguments, so that
        // onCreate can read it back after recreation.
        outState.putParcelable(FILTER_VALUES, filterValues);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        final Bundle args = getArguments();
        scheduled = args.getBoolean(SCHEDULED);
        filteredList = args.getBoolean(FILTERED_LIST);;
        if (filteredList) {
            // The filter is removed from the arguments after it is read. A later attach then reads
            // null here, and the filter saved in onSaveInstanceState is what onCreate restores.
            filterValues = args.getParcelable(FILTER_VALUES);
            args.remove(FILTER_VALUES);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setLoaderId(10005);
        // The URI must be set here, after onAttach has read the scheduled flag from the arguments.
        setContentUri(scheduled ? OperationContract.scheduledUri : OperationContract.baseUri);
        if (savedInstanceState != null) {
            filterValues = savedInstanceState.getParcelable(FILTER_VALUES);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        padding = getResources().getDimensionPixelSize(R.dimen.main_padding);
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // Wraps the list in a FrameLayout so the reveal overlay and the FAB menu are added after
        // it and draw on top, in that order.
        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.addView(view);

        // Foreground overlay shown while the FAB menu is expanded.
        revealView = (RevealForegroundView) LayoutInflater.from(getActivity()).inflate(R.layout.view_reveal, frameLayout, false);
        revealView.setContentShown(false);
        frameLayout.addView(revealView);

        final LayoutInflater fabInflater = LayoutInflater.from(getActivity());
        fabMenu = (FloatingActionsMenu) fabInflater.inflate(R.layout.add_operation_floating_button, frameLayout, false);
        expenseButton = (FloatingActionButton) fabMenu.findViewById(R.id.fab_expenseActionButton);
        incomeButton = (FloatingActionButton) fabMenu.findViewById(R.id.fab_incomeActionButton);
        transferButton = (FloatingActionButton) fabMenu.findViewById(R.id.fab_transferActionButton);
        expenseButton.setOnClickListener(this);
        incomeButton.setOnClickListener(this);
        transferButton.setOnClickListener(this);
        // revealViewId records which FAB button started a reveal. Because this view is rebuilt
        // from scratch, that button is animated back in and its label made visible again. reload
        // sets the id to -1, which matches none of these branches.
        if (revealViewId == R.id.fab_expenseActionButton) {
            showTagLabel(expenseButton);
        } else if (revealViewId == R.id.fab_incomeActionButton) {
            showTagLabel(incomeButton);
        } else if (revealViewId == R.id.fab_transferActionButton) {
            showTagLabel(transferButton);
        }

        final int rightMargin = getResources().getDimensionPixelSize(R.dimen.content_margin);
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.END;
        // The menu sits at the bottom end corner: the right margin is content_margin plus padding,
        // and the bottom margin is padding.
        layoutParams.setMargins(0, 0, rightMargin + padding, padding);
        frameLayout.addView(fabMenu, layoutParams);
        return frameLayout;
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // When no state is being restored and the menu is still expanded after leaving through the
        // calendar item, it is collapsed with no animation. reopenMenu is cleared on every call.
        if (savedInstanceState == null && fabMenu.isExpanded()) {
            if (reopenMenu) {
                fabMenu.collapseImmediately();
            }
        }
        reopenMenu = false;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The drawer is switched off only for the scheduled list and for filtered lists, and only
        // when the host is MainActivity.
        if (getActivity() instanceof MainActivity && (scheduled || filteredList)) {
            ((MainActivity) getActivity()).setDrawerEnabled(false);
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
        // The listener is attached only while the fragment is started, so expand and collapse
        // events drive the overlay only in that window. onStop detaches it and resets the overlay.
        fabMenu.setOnFloatingActionsMenuUpdateListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        revealView.reset();
        fabMenu.setOnFloatingActionsMenuUpdateListener(null);
    }

    private void showTagLabel(final View fabView) {
        animateViewIn(fabView);
        // The label view is kept as a tag on the button under R.id.fab_label. The null check
        // covers a button that has no label tagged.
        final View fabLabelView = (View) fabView.getTag(R.id.fab_label);
        if (fabLabelView != null) {
            fabLabelView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (scheduled) {
            setHeadlineTitle(R.string.scheduled_operations);
            setHeadlineImage(R.drawable.bg_headline_scheduled_operations);
        } else {
            setHeadlineTitle(R.string.operations);
            setHeadlineImage(R.drawable.bg_headline_operations);
        }
        setFabEnabled(false);
        // The list's top padding is the headline height less 24dp, so the first rows start 24dp
        // under the headline's bottom edge. For example, a 600px headline at density 3 gives 600 -
        // 72 = 528px.
        recyclerView.setPadding(0, headlineSize - DimensionUtils.dpToPx(24), 0, 0);
    }

    @Override
    public void onDestroyView() {
        // Every listener set in onCreateView and onCursorLoaded is detached before the views are
        // dropped.
        revealView.setOnTouchListener(null);
        expenseButton.setOnClickListener(null);
        incomeButton.setOnClickListener(null);
        transferButton.setOnClickListener(null);
        super.onDestroyView();
    }

    @Override
    protected View createEmptyView(final ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.view_empty_operations_vertical, parent, false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // concatenateWhere joins the two clauses as "(a) AND (b)", or returns the taskId clause
        // alone when the filter is null. Sorting on confirmed ascending puts unconfirmed rows (0)
        // first, which matches the header grouping. Within each group, the newest date comes first
        // and a higher _id breaks ties.
        final CursorLoader cursorLoader = new CursorLoader(getActivity(), contentUri, null,
                DatabaseUtils.concatenateWhere(scheduled ? "operation.taskId IS NOT NULL" : "operation.taskId IS NULL",
                        filterValues != null ? filterValues.buildSelection() : null),
                null, "operation.confirmed, operation.date DESC, _id DESC");
        return cursorLoader;
    }

    @Override
    public void onCursorLoaded(Cursor cursor) {
        if (fabMenu.isExpanded()) {
            // When the menu is open and the loaded cursor has more rows than the one the adapter
            // holds, the menu is collapsed at once. Otherwise, on the next frame the overlay takes
            // touches again and its revealed state is turned off.
            if (cursor != null && cursorAdapter.getCursor() != null &&
                    cursorAdapter.getCursor().getCount() < cursor.getCount()) {
                fabMenu.collapseImmediately();
            } else {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        revealView.setOnTouchListener(OperationsFragment.this);
                        revealView.setRevealed(false);
                    }
                });
            }
        }
        decoration.clearCache();
    }

    @Override
    protected CursorRecyclerAdapter<? extends RecyclerView.ViewHolder> createAdapter() {
        return new OperationsAdapter(getActivity());
    }

    @Override
    protected void addDividerDecoration() {
        // The cast works because createAdapter always returns OperationsAdapter, which implements
        // StickyHeaderAdapter. The sticky decoration is added before the base divider.
        decoration = new StickyHeaderDecoration((StickyHeaderAdapter) cursorAdapter);
        recyclerView.addItemDecoration(decoration);
        super.addDividerDecoration();
    }

    @Override
    protected void onHeadlineProgress(float ratio) {
        // Passes the headline's progress ratio to the decoration, so the pinned header's offset
        // follows the headline as it collapses.
        decoration.setPinnedOffset(ratio);
    }

    @Override
    public void onClick(final View v) {
        // Starts from the single filtered account, if there is one. A null result means no extras
        // at all.
        final Bundle extra = addSingleFilterId(null, "SELECTED_ACCOUNT");
        final int id = v.getId();
        // Negative positions stand for a new expense, income and transfer.
        if (id == R.id.fab_expenseActionButton) {
            // Expense (-1) and income (-2) also get the single filtered category. Transfer (-3)
            // gets only the account extra. onReveal maps these positions to types 0, 1 and 2.
            revealFromView(-1, v, -1L, addSingleFilterId(extra, "SELECTED_CATEGORY"));
        } else if (id == R.id.fab_incomeActionButton) {
            revealFromView(-2, v, -1L, addSingleFilterId(extra, "SELECTED_CATEGORY"));
        } else if (id == R.id.fab_transferActionButton) {
            revealFromView(-3, v, -1L, extra);
        }
    }

    // Puts the only filtered account or category under the given key, creating the bundle when needed.
    private Bundle addSingleFilterId(Bundle extra, final String key) {
        // Any key other than "SELECTED_ACCOUNT" reads the categories list. An id is added only
        // when exactly one is selected. With two accounts filtered, for example, nothing is added
        // and a null extra stays null.
        if (filterValues != null) {
            final ArrayList<EntityId> ids;
            if ("SELECTED_ACCOUNT".equals(key)) {
                ids = filterValues.accounts;
            } else {
                ids = filterValues.categories;
            }
            if (ids.size() == 1) {
                if (extra == null) {
                    extra = new Bundle();
                }
                extra.putParcelable(key, ids.get(0));
            }
        }
        return extra;
    }

    @Override
    protected void onReveal(final int position, final long id, final BaseAddEditFragment.RevealParams revealParams,
                            final Bundle extra) {
        // IS_COPY is set only by the copy action in onItemAction.
        boolean copy = extra != null && extra.getBoolean("IS_COPY");
        int type;
        boolean fromAccountEnabled = false;
        // For an existing row, the type comes from the cursor at that position. fromAccountEnabled
        // can be true only when the row is not being copied and isNotCurrentAccount holds for it.
        if (position >= 0) {
            final Cursor cursor = cursorAdapter.getCursor();
            cursor.moveToPosition(position);
            type = cursor.getInt(cursor.getColumnIndex("type"));
            fromAccountEnabled = !copy && SyncColumns.SyncTableHelper.isNotCurrentAccount(cursor);
        } else {
            // The default branch covers -1, so a new expense gets type 0.
            switch (position) {
                case -3:
                    type = 2;
                    break;
                case -2:
                    type = 1;
                    break;
                default:
                    type = 0;
                    break;
            }
            // For reveals started from the FAB, the reveal centre is moved 3dp left and up.
            revealParams.centerX -= DimensionUtils.dpToPx(3);
            revealParams.centerY -= DimensionUtils.dpToPx(3);
        }
        final OperationAddEditFragment addFragment = OperationAddEditFragment.newInstance(id, revealParams, type, copy, fromAccountEnabled, scheduled, extra);
        addFragment.setTargetFragment(OperationsFragment.this, 0);
        // With reveal parameters the new fragment is shown over the list. The copy path passes
        // null and replaces this fragment instead.
        if (revealParams != null) {
            addFragment.showIn(getFragmentManager());
        } else {
            replaceFragment(addFragment);
        }
    }

    @Override
    protected View getItemData(final int position) {
        // Uses the row's date badge as the view that an item reveal starts from.
        return ((OperationViewHolder) recyclerView.findViewHolderForAdapterPosition(position)).dateView;
    }

    @Override
    public void onBindItemActions(final BaseViewHolder itemHolder, final View actionsView,
            final boolean reload) {
        // The copy button is made visible on every row's action panel. Its click goes through the
        // view holder, which routes it to onItemAction.
        final View copyActionView = actionsView.findViewById(R.id.btn_copy);
        copyActionView.setVisibility(View.VISIBLE);
        copyActionView.setOnClickListener(itemHolder);
    }

    @Override
    public boolean onItemAction(final int position, final int actionId) {
        switch (actionId) {
            case R.id.btn_copy:
                // Copying opens the add/edit form for this row's id with IS_COPY set. Because no
                // reveal parameters are given, the form replaces the list, and fromAccountEnabled
                // stays false.
                final long id = cursorAdapter.getItemId(position);
                final Bundle args = new Bundle();
                args.putBoolean("IS_COPY", true);
                onReveal(position, id, null, args);
                return true;
            case R.id.btn_split:
                return true;
        }
        return super.onItemAction(position, actionId);
    }

    @Override
    protected boolean usesItemPosition() {
        // Scheduled lists work by item position, which onConfirmed reads back as ITEM_POSITION.
        return scheduled;
    }

    @Override
    public void onConfirmed(final Bundle args) {
        if (scheduled) {
            // The cursor is moved to ITEM_POSITION to read taskDbId. This assumes the position
            // still points at the row whose id is ITEM_ID.
            final int position = args.getInt("ITEM_POSITION");
            final Cursor cursor = cursorAdapter.getCursor();
            cursor.moveToPosition(position);
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // Both deletes run in one batch: the operation row by ITEM_ID, and its task row with
            // manualUpdate=true added to the URI.
            operations.add(ContentProviderOperation.newDelete(
                    ContentUris.withAppendedId(contentUri, args.getLong("ITEM_ID"))).build());
            operations.add(ContentProviderOperation.newDelete(
                    ContentUris.withAppendedId(TaskColumns.contentUri,
                            cursor.getLong(cursor.getColumnIndex("taskDbId"))).buildUpon()
                            .appendQueryParameter("manualUpdate", "true").build()).build());
            spiceManager.execute(new ApplyOperationsTask(operations), null);
        } else {
            final long operationId = args.getLong("ITEM_ID");
            final ContentValues contentValues = new ContentValues();
            final Cursor cursor = cursorAdapter.getCursor();
            // Scans the whole cursor for the row with this _id and skips transfers (type 2). Its
            // columns are copied so they can be sent with the follow-up update.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if (cursor.getLong(cursor.getColumnIndex("_id")) == operationId
                            && cursor.getInt(cursor.getColumnIndex("type")) != 2) {
                        EntityUtils.copyCursorToValues(cursor, contentValues);
                        break;
                    }
                } while (cursor.moveToNext());
            }
            // When a matching non-transfer row is found, the delete is paired with an update on
            // the purpose URI, flagged substractClearSum=true and carrying that row's values.
            // Transfers, or ids not in the cursor, fall back to the base class's confirm handling.
            if (contentValues.size() > 0) {
                final Uri uri = PurposeContract.baseUri.buildUpon()
                    .appendQueryParameter("substractClearSum", "true").build();
                final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                operations.add(ContentProviderOperation.newDelete(
                        ContentUris.withAppendedId(contentUri, operationId)).build());
                operations.add(ContentProviderOperation.newUpdate(uri)
                        .withValues(contentValues).build());
                spiceManager.execute(new ApplyOperationsTask(operations), null);
            } else {
                super.onConfirmed(args);
            }
        }
    }

    @Override
    protected void addMenuItems(final Menu menu, final MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_operations, menu);
        // The calendar item is hidden on the scheduled list itself. The clear-filter item appears
        // only while a filter is set.
        menu.findItem(R.id.calendar_menu_item).setVisible(!scheduled);
        menu.findItem(R.id.clear_filter_menu_item).setVisible(filterValues != null);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.calendar_menu_item:
                // The flag is set before the slide, so that on return onViewStateRestored
                // collapses a menu that is still expanded.
                reopenMenu = true;
                FragmentNavigator.replaceFragmentSlide(getFragmentManager(), OperationsFragment.newInstance(true), true);
                return true;
            case R.id.filter_menu_item:
                FilterDialogFragment.show(this, filterValues, false);
                return true;
            case R.id.clear_filter_menu_item:
                // After the filter is cleared, the list reloads with only the taskId clause, and
                // the menu is rebuilt so the clear item hides.
                filterValues = null;
                restartLoader2();
                getActivity().invalidateOptionsMenu();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMenuExpanded() {
        revealView.setOnTouchListener(this);
        revealView.setRevealed(true);
    }

    @Override
    public void onMenuCollapsed() {
        revealView.setOnTouchListener(null);
        revealView.hide();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While the menu is open, a touch on the overlay collapses it and is consumed. Otherwise
        // the touch passes through.
        if (fabMenu.isExpanded()) {
            fabMenu.collapse();
            return true;
        }
        return false;
    }

    @Override
    public boolean collapseMenuIfOpen() {
        // Returns true only when the menu was open and has started collapsing.
        if (fabMenu.isExpanded()) {
            fabMenu.collapse();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onHeadlineShown() {
        fabMenu.animate().translationY(0).setInterpolator(interpolator);
    }

    @Override
    protected void onHeadlineHidden() {
        // Slides the menu down by its own height plus padding, which moves it past its bottom
        // margin and off screen. For example, a height of 168px and padding of 48px give a
        // translation of 216px.
        fabMenu.animate().translationY(fabMenu.getHeight() + padding).setInterpolator(interpolator);
    }

    @Override
    protected void animateFabIn() {
        // The menu is placed off screen first so it does not show during the 600ms delay, then it
        // slides up to 0.
        fabMenu.setTranslationY(fabMenu.getHeight() + padding);
        final ObjectAnimator revealAnimator = ObjectAnimator.ofFloat(fabMenu, View.TRANSLATION_Y,
                fabMenu.getHeight() + padding, 0);
        revealAnimator.setStartDelay(600);
        revealAnimator.start();
    }

    @Override
    protected void animateFabOut() {
        // Reverses the slide-in after a 150ms delay, using the shared interpolator.
        final ObjectAnimator revealAnimator = ObjectAnimator.ofFloat(fabMenu, View.TRANSLATION_Y,
                0, fabMenu.getHeight() + padding);
        revealAnimator.setInterpolator(interpolator);
        revealAnimator.setStartDelay(150);
        revealAnimator.start();
    }

    @Override
    public void applyFilter(final FilterView.FilterValues filterValues) {
        // Called by FilterDialogFragment. The menu is invalidated so the clear item shows, and the
        // loader restarts with the new selection.
        this.filterValues = filterValues;
        getActivity().invalidateOptionsMenu();
        restartLoader2();
    }

    @Override
    public void reload() {
        // Clears the reveal markers, so that neither the FAB buttons nor a row's date badge are
        // animated in again when they are next bound.
        revealViewId = -1;
        revealPosition = -1;
    }

    public static class OperationViewHolder extends BaseViewHolder {
        final TextView dateView;
        final TextView primaryView;
        final TextView secondaryView;
        final TextView sumView;
        final TextView commentView;
        final TextView ownerView;
        final TintImageView syncStatusView;

        public OperationViewHolder(final ViewGroup parent, final BaseViewHolder.ItemClickListener itemClickListener,
                final BaseViewHolder.ItemSwipeListener itemSwipeListener) {
            // Inflates the row layout together with the swipe menu layout. Clicks go to the
            // fragment and swipes go to the adapter.
            super(parent, R.layout.item_operation, R.layout.menu_swipe, itemClickListener, itemSwipeListener);
            dateView = (TextView) itemView.findViewById(R.id.tv_operation_date);
            primaryView = (TextView) itemView.findViewById(R.id.tv_primary);
            secondaryView = (TextView) itemView.findViewById(R.id.tv_secondary);
            sumView = (TextView) itemView.findViewById(R.id.tv_sum);
            commentView = (TextView) itemView.findViewById(R.id.tv_comment);
            ownerView = (TextView) itemView.findViewById(R.id.tv_owner);
            syncStatusView = (TintImageView) itemView.findViewById(R.id.syncStatus);
        }
    }

    /**
     * Non-static, because it reads the fragment's scheduled flag and its reveal markers.
     */
    public class OperationsAdapter extends BaseItemAdapter implements StickyHeaderAdapter {
        private final int redColor;
        private final int greenColor;
        private final int blueColor;
        private final int grayColor;
        private final String[] monthNames;
        private final Calendar calendar;
        private final SharedPreferences prefs;
        /**
         * Starts from the "showDeleteMenu" preference, which defaults to true. It is turned off
         * after the first bind.
         */
        private boolean showDeleteMenu;

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, String groupId) {
            return createSectionHolder(parent, groupId);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSection((SectionViewHolder) holder, position);
        }

        @Override
        public void bindView(BaseViewHolder viewHolder, Cursor cursor) {
            bindOperation((OperationViewHolder) viewHolder, cursor);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createOperationHolder(parent, viewType);
        }

        public OperationsAdapter(final Context context) {
            super(context);
            redColor = ContextCompat.getColor(context, R.color.red);
            greenColor = ContextCompat.getColor(context, R.color.green);
            blueColor = ContextCompat.getColor(context, R.color.blue);
            grayColor = ContextCompat.getColor(context, R.color.gray);
            monthNames = context.getResources().getStringArray(R.array.monthnames);
            calendar = Calendar.getInstance();
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            showDeleteMenu = prefs.getBoolean("showDeleteMenu", true);
        }

        public OperationViewHolder createOperationHolder(final ViewGroup parent, final int itemType) {
            return new OperationViewHolder(parent, OperationsFragment.this, this);
        }

        public void bindOperation(final OperationViewHolder viewHolder, final Cursor cursor) {
            // For scheduled rows, isActive == 1 decides whether the row is shown in colour or in
            // grey. Regular rows are always shown in colour.
            final boolean available = scheduled ? cursor.getInt(cursor.getColumnIndex("isActive")) == 1 : true;

            // The preference is written false before the hint runs, so the swipe hint plays once,
            // 550ms later, on the first row bound after it was true. It does not play again on
            // later launches.
            if (showDeleteMenu) {
                prefs.edit().putBoolean("showDeleteMenu", false).apply();
                showDeleteMenu = false;
                viewHolder.itemView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.playSwipeHint(true, true);
                    }
                }, 550);
            }
            final int dayColumnIndex = cursor.getColumnIndex("dayLocal");
            if (!cursor.isNull(dayColumnIndex)) {
                // dayLocal is parsed as an integer so leading zeros drop out: "05" is shown as
                // "5". Without dayLocal, the day of month comes from nextWorkDate for scheduled
                // rows or from date otherwise.
                viewHolder.dateView.setText(String.valueOf(Integer.parseInt(cursor.getString(dayColumnIndex))));
            } else {
                calendar.setTime(EntityUtils.parseTimestamp(cursor.getString(cursor.getColumnIndex
                        (scheduled ? "nextWorkDate" : "date"))));
                viewHolder.dateView.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
            }
            // Type 0 is tinted red and shows the category, fa_name and the fc_symbol amount. Type
            // 1 is tinted green and shows the category, ta_name and tc_symbol. Type 2 is tinted
            // blue and shows ta_name over fa_name with tc_symbol. Any other type leaves whatever
            // text the recycled holder already had.
            switch (cursor.getInt(cursor.getColumnIndex("type"))) {
                case 0:
                    DimensionUtils.setBackgroundTint(viewHolder.dateView, available ?
                            redColor : grayColor);
                    viewHolder.primaryView.setText(cursor.getString(cursor.getColumnIndex("category_name")));
                    viewHolder.secondaryView.setText(cursor.getString(cursor.getColumnIndex("fa_name")));
                    viewHolder.sumView.setText(EntityUtils.formatAmountWithUnit(
                            cursor.getDouble(cursor.getColumnIndex("totalSum")),
                            cursor.getString(cursor.getColumnIndex("fc_symbol"))));
                    break;
                case 1:
                    DimensionUtils.setBackgroundTint(viewHolder.dateView, available ?
                            greenColor : grayColor);
                    viewHolder.primaryView.setText(cursor.getString(cursor.getColumnIndex("category_name")));
                    viewHolder.secondaryView.setText(cursor.getString(cursor.getColumnIndex("ta_name")));
                    viewHolder.sumView.setText(EntityUtils.formatAmountWithUnit(
                            cursor.getDouble(cursor.getColumnIndex("totalSum")),
                            cursor.getString(cursor.getColumnIndex("tc_symbol"))));
                    break;
                case 2:
                    DimensionUtils.setBackgroundTint(viewHolder.dateView, available ?
                            blueColor : grayColor);
                    viewHolder.primaryView.setText(cursor.getString(cursor.getColumnIndex("ta_name")));
                    viewHolder.secondaryView.setText(cursor.getString(cursor.getColumnIndex("fa_name")));
                    viewHolder.sumView.setText(EntityUtils.formatAmountWithUnit(
                            cursor.getDouble(cursor.getColumnIndex("totalSum")),
                            cursor.getString(cursor.getColumnIndex("tc_symbol"))));
                    break;
                default:
                    break;
            }
            final String comment = cursor.getString(cursor.getColumnIndex("comment"));
            // The text is also cleared when hidden, so a recycled holder keeps no stale comment.
            if (TextUtils.isEmpty(comment)) {
                viewHolder.commentView.setVisibility(View.GONE);
                viewHolder.commentView.setText("");
            } else {
                viewHolder.commentView.setVisibility(View.VISIBLE);
                viewHolder.commentView.setText(comment);
            }
            // Only the row at the recorded reveal position, and only when the reveal started from
            // a date badge, has its date animated back in.
            if (revealViewId == R.id.tv_operation_date &&
                    revealPosition == cursor.getPosition()) {
                animateViewIn(viewHolder.dateView);
            }
            DimensionUtils.bindAccountLabel(cursor, viewHolder.ownerView,
                    "owner", "alias", "color");
            DimensionUtils.setCloudSyncIcon(cursor, viewHolder.syncStatusView);
        }

        @Override
        public String getHeaderTitle(int position) {
            String title = null;
            if (position >= 0) {
                final Cursor cursor = getCursor();
                if (cursor != null) {
                    cursor.moveToPosition(position);
                    final boolean available = scheduled ? true : cursor.getInt(
                            cursor.getColumnIndex("confirmed")) == 1;
                    if (available) {
                        title = cursor.getString(
                                cursor.getColumnIndex("yearMonth"));
                    } else {
                        title = "NOT_CONFIRMED_GROUP_ID";
                    }
                }
            }
            return title;
        }

        public SectionViewHolder createSectionHolder(final ViewGroup parent, final String title) {
            final View itemView = LayoutInflater.from(getContext2()).inflate(R.layout.view_section, parent, false);
            return new SectionViewHolder(itemView);
        }

        public void bindSection(final SectionViewHolder sectionHeaderHolder, final int position) {
            final Cursor cursor = getCursor();
            cursor.moveToPosition(position);

            final boolean available = scheduled ? true : cursor.getInt(
                    cursor.getColumnIndex("confirmed")) == 1;
            if (available) {
                final String title = cursor.getString(
                        cursor.getColumnIndex("yearMonth"));
                // yearMonth is read as four year digits followed by two month digits. If
                // characters 4–5 are "03", for example, the month index is 2, so monthNames[2] is
                // shown.
                final String year = title.substring(0, 4);
                final int month = Integer.parseInt(title.substring(4, 6)) - 1;
                sectionHeaderHolder.title.setText(getString(R.string.month_year, monthNames[month], year));
            } else {
                sectionHeaderHolder.title.setText(R.string.not_confirmed);
            }
        }
    }

    /**
     * Holds only the header title that bindSection fills in.
     */
    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        public SectionViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tv_section_name);
        }
    }
}
