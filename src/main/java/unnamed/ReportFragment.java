package unnamed;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.MainActivity;
import com.brarano.finmonitor.core.ui.FilterView;
import com.brarano.finmonitor.core.utils.EntityId;
import com.brarano.finmonitor.fragment.base.BaseAddEditFragment;
import com.brarano.finmonitor.fragment.report.core.Fields;
import com.brarano.finmonitor.fragment.report.core.ReportGroup;
import com.brarano.finmonitor.fragment.report.core.ReportRow;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The report screen: the operations grouped by the chosen levels and shown as a list (type 0), a circle chart
 * (type 1) or monthly bars (type 2), with the chosen fields and filters; a report is saved, opened and updated here.
 */
public class ReportFragment extends ToolbarFragment implements LoaderManager.LoaderCallbacks,
        ItemPickerDialogFragment.Listener, DimensionsDialogFragment.OnDimensionsChangedListener,
        DimensionDialog.OnDimensionSelectedListener, FieldsDialog.OnFieldsChosenListener,
        ReportAdapter.ReportRowListener, BackPressHandler, View.OnClickListener, RequestListener2<InsertResult> {

    private static final String screenName = "Report";
    private static final String INSERT_REPORT_KEY = "INSERT_REPORT_KEY";
    private static final int REPORT_LOADER = 0;
    /**
     * Loader ids: 0 builds the report rows, 1 reads one saved report picked from the list.
     */
    private static final int SAVED_REPORT_LOADER = 1;

    long reportId;
    int type;
    String name;
    private int icon;
    private boolean readOnly;
    final ArrayList<ReportGroup> groups = new ArrayList<>();
    final Fields fields = new Fields();
    final FilterView.FilterValues filterValues = new FilterView.FilterValues();

    private ReportAdapter adapter;
    private RecyclerView recyclerView;
    private View emptyView;
    private ContentLoadingProgressBar progressBar;
    private View filterPanel;
    private FilterView filterView;
    private TextView infoView;
    /**
     * Rows animate on the first load after creation and after opening a saved report, never after
     * a restore.
     */
    private boolean animateRows = true;
    /**
     * _id chosen in the picker, -1 until then; the saved-report loader reads it.
     */
    private long pickedReportId = -1L;

    /**
     * @param reportId     the report's _id, or -1 for a report not saved yet
     * @param values       the report's columns (type, name, dimensions, sumVisible, countVisible, percentVisible,
     *                     filters, chartStack); only the type is needed for a new report
     * @param revealParams where the screen is revealed from, or null
     * @param icon         the drawable of the report's type
     * @param readOnly     true for a report that cannot be saved (a shared one)
     */
    public static ReportFragment newInstance(long reportId, ContentValues values, BaseAddEditFragment.RevealParams revealParams,
                                             int icon, boolean readOnly) {
        ReportFragment fragment = new ReportFragment();
        Bundle args = new Bundle();
        args.putLong("_id", reportId);
        args.putParcelable("REPORT_PREFS", values);
        args.putParcelable("REVEAL_PARAMS", revealParams);
        args.putInt("ICON", icon);
        args.putBoolean("READ_ONLY", readOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        // 0 means no icon was given; the view then uses iconOf(type).
        icon = args.getInt("ICON");
        readOnly = args.getBoolean("READ_ONLY");
        ContentValues values = args.getParcelable("REPORT_PREFS");
        // Without columns the screen starts as a new list report with defaults.
        if (values == null) {
            values = new ContentValues();
        }
        // The type is not in the saved state; it always comes from the arguments, 0 when missing.
        type = values.getAsInteger("type") != null ? values.getAsInteger("type") : 0;
        adapter = new ReportAdapter(getActivity(), fields, type);
        adapter.setRowListener(this);

        // First creation takes everything from the arguments; a restore takes id, name, groups,
        // fields, filters and adapter state from the saved bundle.
        if (savedInstanceState == null) {
            reportId = args.getLong("_id", -1L);
            applyValues(values);
            // Only a list report sets expand-all on refresh.
            adapter.setExpandAllOnRefresh(type == 0);
        } else {
            reportId = savedInstanceState.getLong("_id", -1L);
            name = savedInstanceState.getString("name");
            ArrayList<ReportGroup> savedGroups = savedInstanceState.getParcelableArrayList("GROUPS");
            if (savedGroups != null) {
                groups.addAll(savedGroups);
            }
            fields.copyFrom((Fields) savedInstanceState.getParcelable("FIELDS"));
            filterValues.copyFrom((FilterView.FilterValues) savedInstanceState.getParcelable("FILTERS"));
            adapter.restoreState(savedInstanceState.getBundle("ADAPTER_STATE"));
            // A restored screen shows its rows without the entry animation.
            animateRows = false;
        }
    }

    /**
     * Takes the report's grouping, fields, filters and chart path from its columns.
     */
    private void applyValues(ContentValues values) {
        name = values.getAsString("name");

        groups.clear();
        // The saved dimensions JSON is applied onto the type's default levels.
        groups.addAll(createGroups(type));
        ReportJson.applyGroupsJson(groups, values.getAsString("dimensions"));

        // Defaults: sum and share shown, count hidden.
        fields.showPrimary = readFlag(values, "sumVisible", true);
        fields.showSecondary = readFlag(values, "countVisible", false);
        fields.showTotal = readFlag(values, "percentVisible", true);

        FilterView.FilterValues saved = ReportJson.parseFilters(values.getAsString("filters"));
        if (saved != null) {
            filterValues.copyFrom(saved);
        } else {
            // a new report shows this month; a monthly one this year
            String period = type == 2 ? "5" : "3";
            String[] periods = getResources().getStringArray(R.array.periods);
            filterValues.copyFrom(new FilterView.FilterValues());
            // The period id is also its index into R.array.periods, so "3" and "5" must stay at
            // those positions.
            filterValues.periodId.copyFrom(new EntityId("", period, periods[Integer.parseInt(period)]));
            // The range is taken from the start of today.
            Calendar[] range = EntityUtils.getPeriodRange(AppContext.getTodayStart(), period);
            filterValues.fromDate.setTimeInMillis(range[0].getTimeInMillis());
            filterValues.toDate.setTimeInMillis(range[1].getTimeInMillis());
        }
        // Set after either branch, so a saved filter never turns it off.
        filterValues.accountOnly = true;

        adapter.resetState();
        adapter.setChartStack(ReportJson.splitChartStack(values.getAsString("chartStack")));
    }

    /**
     * Example: true, 1, "1", "true" and "TRUE" read as set; 0, 2 and "yes" as unset; a missing or
     * null value gives the default.
     */
    private static boolean readFlag(ContentValues values, String key, boolean defaultValue) {
        Object value = values.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() == 1;
        }
        if (value instanceof String) {
            return "1".equals(value) || "true".equalsIgnoreCase((String) value);
        }
        return defaultValue;
    }

    /**
     * The grouping levels a new report of the type starts with: currency first, then category; a monthly report
     * groups by month and then by category.
     */
    static ArrayList<ReportGroup> createGroups(int type) {
        boolean monthly = type == 2;
        ArrayList<ReportGroup> list = new ArrayList<>();
        list.add(new ReportGroup(true, R.string.currency, "currencyId", "currency", "currencyColor", 0));
        list.add(new ReportGroup(monthly, R.string.month, "yearMonth", "yearMonth", "monthColor", monthly ? 1 : 3));
        list.add(new ReportGroup(true, R.string.category, "categoryId", "category", "categoryColor", monthly ? 2 : 1));
        list.add(new ReportGroup(false, R.string.operation_type, "operationType", "typeName", "typeColor", monthly ? 3 : 2));
        list.add(new ReportGroup(false, R.string.category_group, "groupId", "categoryGroup", "groupColor", 4));
        list.add(new ReportGroup(false, R.string.account, "accountId", "account", "accountColor", 5));
        // Sorted by ReportGroup's own ordering, whatever order the levels are added in.
        Collections.sort(list);
        return list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fr_report, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        emptyView = root.findViewById(R.id.emptyView);
        progressBar = (ContentLoadingProgressBar) root.findViewById(R.id.progress_bar);
        infoView = (TextView) root.findViewById(R.id.tv_report_info);
        ((ImageView) root.findViewById(R.id.iv_report_icon)).setImageResource(icon != 0 ? icon : iconOf(type));

        filterPanel = root.findViewById(R.id.filter_panel);
        filterView = (FilterView) root.findViewById(R.id.filter_view);
        filterView.setFragment(this);
        filterView.setFilterValues(filterValues, true);
        root.findViewById(R.id.btn_apply_filter).setOnClickListener(this);
        EntityUtils.setDatePickerListener(getActivity().getFragmentManager(), filterView,
                "CHOOSE_FROM_DATE", "CHOOSE_TO_DATE");

        final BaseAddEditFragment.RevealParams revealParams = getArguments().getParcelable("REVEAL_PARAMS");
        // Reveal only on first creation, not after a restore, and only with animations enabled.
        if (revealParams != null && savedInstanceState == null && AppSettings.isAnimationEnabled()) {
            root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed at once so the reveal starts on the first frame only.
                    root.getViewTreeObserver().removeOnPreDrawListener(this);
                    // The end radius reaches the farthest corner. Example: centre (100, 200) in a
                    // 1080x1920 view gives hypot(980, 1720) ≈ 1980.
                    float maxRadius = (float) Math.hypot(Math.max(revealParams.centerX, root.getWidth() - revealParams.centerX),
                            Math.max(revealParams.centerY, root.getHeight() - revealParams.centerY));
                    Animator animator = ViewAnimationUtils.createCircularReveal(root, (int) revealParams.centerX,
                            (int) revealParams.centerY, revealParams.startRadius, maxRadius);
                    animator.setDuration(450L);
                    animator.setInterpolator(new DecelerateCurve());
                    animator.start();
                    return true;
                }
            });
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateTitle();
        updateInfo();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof MainActivity) {
            // a report opened from another report steps back to it; one opened from the drawer has the drawer
            ((MainActivity) getActivity()).setDrawerEnabled(getTargetFragment() == null);
        }
        progressBar.show();
        // initLoader reuses a loader kept across a rotation and delivers its last result again.
        getLoaderManager().initLoader(REPORT_LOADER, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EntityUtils.reportError(screenName);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reattaches to a save still running from before a rotation, so its result reaches this
        // screen.
        spiceManager.addListenerIfPending(InsertResult.class, INSERT_REPORT_KEY, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("_id", reportId);
        outState.putString("name", name);
        // Keys must match those read in onCreate.
        outState.putParcelableArrayList("GROUPS", groups);
        outState.putParcelable("FIELDS", fields);
        outState.putParcelable("FILTERS", filterValues);
        Bundle adapterState = new Bundle();
        adapter.saveState(adapterState);
        outState.putBundle("ADAPTER_STATE", adapterState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_report, menu);
        // A read-only report cannot be saved, so Save is hidden.
        menu.findItem(R.id.save_menu_item).setVisible(!readOnly);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.filter_menu_item:
                setFilterPanelShown(filterPanel.getVisibility() != View.VISIBLE);
                return true;
            case R.id.dimensions_menu_item:
                // A monthly report picks only the level after the months; others edit a copy of
                // all levels, whose changes come back through onDimensionsChanged.
                if (type == 2) {
                    DimensionDialog.showDimensionDialog(this, getMonthlyDimension());
                } else {
                    DimensionsDialogFragment.show(this, copyGroups(groups));
                }
                return true;
            case R.id.fields_menu_item:
                FieldsDialog.showFieldsDialog(this, fields);
                return true;
            case R.id.open_menu_item:
                ItemPickerDialogFragment.showSimple(this, getPickerType(),
                        reportId != -1L ? new EntityId("_id", reportId) : null, false);
                return true;
            case R.id.save_menu_item:
                save();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setFilterPanelShown(boolean shown) {
        filterPanel.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (!shown) {
            hideKeyboard();
        }
    }

    /**
     * The level a monthly report splits its bars by: the one after the months.
     */
    private String getMonthlyDimension() {
        // Hidden levels are skipped. Example: visible currency, month, account gives "accountId";
        // with month last or hidden, "categoryId".
        boolean afterMonth = false;
        for (ReportGroup group : groups) {
            if (!group.visible) {
                continue;
            }
            if (afterMonth) {
                return group.key;
            }
            afterMonth = "yearMonth".equals(group.key);
        }
        return "categoryId";
    }

    /**
     * The saved reports of this screen's type in the item picker.
     */
    private int getPickerType() {
        // onItemSelected compares with the same number to tell a picked report from a picked
        // filter value.
        switch (type) {
            case 1:
                return 9;
            case 2:
                return 11;
            default:
                return 10;
        }
    }

    static int iconOf(int type) {
        switch (type) {
            case 1:
                return R.drawable.ic_icon_circle_chart_large;
            case 2:
                return R.drawable.ic_icon_monthly_chart_large;
            default:
                return R.drawable.ic_icon_linear_chart_large;
        }
    }

    /**
     * The report's settings as columns of the report table.
     */
    ContentValues collectValues() {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", type);
        values.put("dimensions", ReportJson.serializeGroups(groups));
        // Flags are written as 1 and 0, which readFlag reads back.
        values.put("sumVisible", fields.showPrimary ? 1 : 0);
        values.put("countVisible", fields.showSecondary ? 1 : 0);
        values.put("percentVisible", fields.showTotal ? 1 : 0);
        values.put("filters", ReportJson.serializeFilters(filterValues));
        values.put("chartStack", ReportJson.joinChartStack(adapter.getChartStack()));
        return values;
    }

    /**
     * A saved report offers to update it or to go on with a new one; a new report is saved under a name.
     */
    void save() {
        if (reportId != -1L) {
            ReportSaveDialog.showReportSaveDialog(this, new EntityId("_id", reportId), collectValues());
            return;
        }
        final EditText nameField = new EditText(getActivity());
        nameField.setSingleLine();
        nameField.setHint(R.string.report_name);
        if (!TextUtils.isEmpty(name)) {
            nameField.setText(name);
        }
        int padding = DimensionUtils.dpToPx(20);
        nameField.setPadding(padding, padding, padding, padding);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.save_report)
                .setView(nameField)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String entered = nameField.getText().toString().trim();
                        // A blank name is refused; the dialog has closed already, so Save must be
                        // started again.
                        if (TextUtils.isEmpty(entered)) {
                            Toast.makeText(getActivity(), R.string.report_name_empty, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The name is kept even if the insert then fails.
                        name = entered;
                        // Runs under INSERT_REPORT_KEY so onStart can pick up its result after a
                        // rotation.
                        spiceManager.execute(new InsertTask(ReportColumns.contentUri, collectValues(), null),
                                INSERT_REPORT_KEY, -1L, ReportFragment.this);
                    }
                })
                .show();
    }

    @Override
    public void onRequestSuccess(InsertResult result) {
        // Kept even when detached, so a later save updates this report instead of inserting
        // another.
        reportId = result.id;
        if (isAdded()) {
            updateTitle();
            Toast.makeText(getActivity(), R.string.report_created, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        if (isAdded()) {
            Toast.makeText(getActivity(), R.string.operation_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateTitle() {
        if (toolbar == null) {
            return;
        }
        if (!TextUtils.isEmpty(name)) {
            toolbar.setTitle(name);
        } else {
            // Without a name the title follows the type: 1 circle, 2 monthly, anything else
            // linear.
            toolbar.setTitle(type == 1 ? R.string.circle : type == 2 ? R.string.monthly : R.string.linear);
        }
    }

    private void updateInfo() {
        StringBuilder sb = new StringBuilder();
        for (ReportGroup group : groups) {
            if (group.visible) {
                if (sb.length() > 0) {
                    sb.append(" / ");
                }
                sb.append(group.label);
            }
        }
        infoView.setText(sb);
    }

    private void reload() {
        progressBar.show();
        updateInfo();
        getLoaderManager().restartLoader(REPORT_LOADER, null, this);
    }

    /**
     * A copy of the grouping levels that the loader's thread or a dialog can use while this screen changes its own.
     */
    static ArrayList<ReportGroup> copyGroups(List<ReportGroup> source) {
        ArrayList<ReportGroup> copy = new ArrayList<>();
        for (ReportGroup group : source) {
            // A parcel round trip gives each level a separate object, so later changes on either
            // side do not reach the other.
            Parcel parcel = Parcel.obtain();
            group.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            copy.add(ReportGroup.CREATOR.createFromParcel(parcel));
            parcel.recycle();
        }
        return copy;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if (id == SAVED_REPORT_LOADER) {
            // Reads the row of pickedReportId, set just before this loader is restarted.
            return new CursorLoader(getActivity(), Uri.withAppendedPath(ReportColumns.contentUri,
                    String.valueOf(pickedReportId)), null, null, null, null);
        }
        // Copies, so the loader never sees the screen's filters change during a load.
        FilterView.FilterValues filters = new FilterView.FilterValues();
        filters.copyFrom(filterValues);
        return new ReportLoader(getActivity(), filters, copyGroups(groups));
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (loader.getId() == SAVED_REPORT_LOADER) {
            openSavedReport((Cursor) data);
            // Destroyed after one delivery so a rotation does not open the same report again over
            // later changes.
            getLoaderManager().destroyLoader(SAVED_REPORT_LOADER);
            return;
        }
        ReportResult result = (ReportResult) data;
        progressBar.hide();
        adapter.setRows(result.rows, animateRows && AppSettings.isAnimationEnabled());
        // Later reloads on this screen show rows without the entry animation.
        animateRows = false;
        emptyView.setVisibility(result.rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openSavedReport(Cursor cursor) {
        if (cursor == null || !cursor.moveToFirst()) {
            return;
        }
        ContentValues values = new ContentValues();
        EntityUtils.copyCursorToValues(cursor, values);
        Integer savedType = values.getAsInteger("type");
        // A saved report of another type is ignored; one without a type is accepted.
        if (savedType != null && savedType != type) {
            return;
        }
        // Set before applying, so a later save updates the opened report.
        reportId = pickedReportId;
        applyValues(values);
        // applyValues changes only filterValues, so the panel is refreshed here.
        filterView.setFilterValues(filterValues, true);
        animateRows = true;
        updateTitle();
        reload();
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onItemSelected(String tag, int itemType, EntityId selectedItem) {
        if (itemType == getPickerType()) {
            if (selectedItem != null) {
                // The picker's value holds the report _id as text; Long.parseLong throws on
                // anything else.
                pickedReportId = Long.parseLong(selectedItem.value);
                getLoaderManager().restartLoader(SAVED_REPORT_LOADER, null, this);
            }
        } else {
            // Any other picker type is a filter value from the filter panel.
            filterView.setSingleValue(itemType, selectedItem);
        }
    }

    @Override
    public void onItemsSelected(String tag, int itemType, ArrayList<EntityId> selectedItems) {
        filterView.setMultiValue(itemType, selectedItems);
    }

    @Override
    public void onDimensionsChanged(ArrayList<ReportGroup> changed) {
        groups.clear();
        // Stored as copies so the dialog's list stays apart from the screen's.
        groups.addAll(copyGroups(changed));
        adapter.resetState();
        reload();
    }

    @Override
    public void onDimensionSelected(String fieldId) {
        // a monthly report: currency, then month, then the chosen level
        int order = 3;
        // Levels not chosen are hidden and get 3, 4, … in their list order. Example: choosing
        // accountId from currency, month, category, type, group, account gives 0, 1, 3, 4, 5, 2.
        for (ReportGroup group : groups) {
            switch (group.key) {
                case "currencyId":
                    group.visible = true;
                    group.sortOrder = 0;
                    break;
                case "yearMonth":
                    group.visible = true;
                    group.sortOrder = 1;
                    break;
                default:
                    group.visible = group.key.equals(fieldId);
                    group.sortOrder = group.visible ? 2 : order++;
                    break;
            }
        }
        Collections.sort(groups);
        adapter.resetState();
        reload();
    }

    @Override
    public void onFieldsChosen(boolean showSum, boolean showAverage, boolean showShare) {
        fields.showPrimary = showSum;
        fields.showSecondary = showAverage;
        fields.showTotal = showShare;
        // Fields change only how rows are drawn, so the rows are refreshed without a reload.
        adapter.refreshItems();
    }

    @Override
    public void onRowSelected(ReportRow row) {
        // The tapped row's level becomes an extra filter on top of this report's filters for the
        // operations list.
        FilterView.FilterValues values = ReportLoader.filterForRow(row, new EntityId("remoteId", row.label, row.code),
                filterValues, groups);
        FragmentNavigator.replaceFragmentSlide(getFragmentManager(), OperationsFragment.newFilteredInstance(values), true);
    }

    @Override
    public boolean onBackPressed() {
        // Back closes the filter panel first; otherwise the adapter decides.
        if (filterPanel != null && filterPanel.getVisibility() == View.VISIBLE) {
            setFilterPanelShown(false);
            return true;
        }
        return adapter.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_apply_filter) {
            // Copied out of the panel, so edits there change nothing until Apply.
            filterValues.copyFrom(filterView.getFilterValues());
            // Forced on, as in applyValues, whatever the panel holds.
            filterValues.accountOnly = true;
            setFilterPanelShown(false);
            // The chart path is cleared before the rows reload under the new filters.
            adapter.setChartStack(null);
            reload();
        }
    }
}
