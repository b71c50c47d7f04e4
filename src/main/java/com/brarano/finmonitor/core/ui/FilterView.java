/*
 * Shows a set of transaction filters as labelled, tappable fields and keeps the chosen values in
 * one FilterValues object that the view owns. Tapping a field opens an item picker or a date
 * dialog through the host fragment. setSingleValue, setMultiValue and onDateSet write the results
 * back into that object and refresh the labels, using the same field codes the pickers are opened
 * with. The mode setters hide fields and limit which operation types can be picked. FilterValues
 * then turns the stored state into an SQL selection string and can be passed through a Parcel for
 * saved state. setFragment must be called before any field is tapped, because onClick uses the
 * fragment without a null check.
 */
package com.brarano.finmonitor.core.ui;

import android.app.FragmentTransaction;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.utils.EntityId;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import unnamed.AppContext;
import unnamed.EntityUtils;
import unnamed.ItemPickerDialogFragment;
import unnamed.SyncEngine;

// Field codes used by setSingleValue/setMultiValue and the pickers:
// 0 accounts, 3 categories, 4 groups, 5 currencies, 6 operation types, 7 period, 8 owners.
public class FilterView extends FrameLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DatePickerDialog.OnDateSetListener {
    /**
     * Holds the from/to date fields; setPeriodVisible shows it for every period except "0".
     */
    private final View customPeriodContainer;
    private final EditText fromField;
    private final EditText toField;
    private final EditText periodsField;
    private final EditText ownersField;
    private final EditText currenciesField;
    private final EditText accountsField;
    private final EditText typesField;
    private final EditText groupsField;
    private final EditText categoriesField;
    private final EditText sumField;
    private final EditText commentField;
    /**
     * The single live filter state; getters and getFilterValues hand out this same instance, so
     * callers see later edits and their own edits bypass the labels.
     */
    private final FilterValues values = new FilterValues();
    private Fragment fragment;
    /**
     * Stays null until a mode setter runs; it is passed to the operation types picker together
     * with the current selection.
     */
    private ArrayList<EntityId> exportTypes;
    /**
     * Only read when the date and period fields are enabled, so a change takes effect on the next
     * setCustomPeriodEnabled or onCheckedChanged call.
     */
    private boolean readOnly;

    public FilterView(Context context) {
        this(context, null);
    }

    public FilterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Children must be inflated before the findViewById calls below, or every lookup returns
        // null.
        inflate(context, R.layout.view_filter, this);

        customPeriodContainer = findViewById(R.id.custom_period_container);
        fromField = (EditText) findViewById(R.id.from);
        toField = (EditText) findViewById(R.id.to);
        periodsField = (EditText) findViewById(R.id.periods);
        ownersField = (EditText) findViewById(R.id.owners);
        currenciesField = (EditText) findViewById(R.id.currencies);
        accountsField = (EditText) findViewById(R.id.accounts);
        typesField = (EditText) findViewById(R.id.types);
        groupsField = (EditText) findViewById(R.id.groups);
        categoriesField = (EditText) findViewById(R.id.categories);
        sumField = (EditText) findViewById(R.id.sum);
        commentField = (EditText) findViewById(R.id.comment);

        // Only picker-backed fields get the click listener; sum and comment are typed directly and
        // read back in getFilterValues.
        fromField.setOnClickListener(this);
        toField.setOnClickListener(this);
        periodsField.setOnClickListener(this);
        ownersField.setOnClickListener(this);
        currenciesField.setOnClickListener(this);
        accountsField.setOnClickListener(this);
        typesField.setOnClickListener(this);
        groupsField.setOnClickListener(this);
        categoriesField.setOnClickListener(this);

        // Initial text matches the FilterValues defaults, which are the start and end of today.
        fromField.setText(EntityUtils.formatDate(values.fromDate));
        toField.setText(EntityUtils.formatDate(values.toDate));

        // Initial labels show "all" and "all time", matching empty lists and period "0".
        periodsField.setText(formatLabelRes(R.string.period_label, R.string.all_time));
        ownersField.setText(formatLabelRes(R.string.owners_label, R.string.all));
        currenciesField.setText(formatLabelRes(R.string.currencies_label, R.string.all));
        accountsField.setText(formatLabelRes(R.string.accounts_label, R.string.all));
        typesField.setText(formatLabelRes(R.string.operation_types_label, R.string.all));
        groupsField.setText(formatLabelRes(R.string.groups_label, R.string.all));
        categoriesField.setText(formatLabelRes(R.string.categories_label, R.string.all));

        // The owners field is shown only when the map from SyncEngine.getSyncTimePreferences()
        // holds more than one entry.
        ownersField.setVisibility(SyncEngine.getSyncTimePreferences().getAll().size() > 1 ? VISIBLE : GONE);
    }

    /**
     * Hides owners, currencies, sum and comment and limits the types picker to ids "0" and "1".
     * Values already stored for the hidden fields are kept and still reach buildSelection.
     */
    public void setPurposeMode() {
        ownersField.setVisibility(GONE);
        currenciesField.setVisibility(GONE);
        sumField.setVisibility(GONE);
        commentField.setVisibility(GONE);
        exportTypes = new ArrayList<EntityId>();
        exportTypes.add(new EntityId("", "0"));
        exportTypes.add(new EntityId("", "1"));
    }

    public void setReportMode() {
        // With accountOnly set, buildSelection filters on account.currencyId and account.remoteId
        // instead of the paired columns.
        values.setAccountOnly(true);
        sumField.setVisibility(GONE);
        commentField.setVisibility(GONE);
        exportTypes = new ArrayList<EntityId>();
        exportTypes.add(new EntityId("", "0"));
        exportTypes.add(new EntityId("", "1"));
    }

    /**
     * With zero formulas, types may be "0" or "1" and any selected "2" is dropped. Otherwise types
     * are fixed to a single "2" entry and the field is hidden.
     */
    public void setExportToExcelMode(int formulasCount) {
        sumField.setVisibility(GONE);
        commentField.setVisibility(GONE);
        exportTypes = new ArrayList<EntityId>();
        if (formulasCount == 0) {
            exportTypes.add(new EntityId("", "0"));
            exportTypes.add(new EntityId("", "1"));
            EntityId transferItem = null;
            // Finds the first entry with id "2". Only that one entry is removed, so a second entry
            // with the same id would stay.
            for (EntityId item : values.types) {
                if ("2".equals(item.value)) {
                    transferItem = item;
                    break;
                }
            }
            if (transferItem != null) {
                values.types.remove(transferItem);
            }
            // A copy is passed because setMultiValue clears values.types before addAll. Passing
            // the list itself would empty it and then add nothing.
            setMultiValue(6, new ArrayList<EntityId>(values.types));
            typesField.setVisibility(VISIBLE);
        } else {
            // The entry carries the transfer string as its label, so the types field reads
            // correctly even though it is hidden.
            exportTypes.add(new EntityId("", "2", getContext().getString(R.string.transfer)));
            setMultiValue(6, exportTypes);
            // Cleared after setMultiValue has copied the entry into values.types; the types picker
            // then receives null.
            exportTypes = null;
            typesField.setVisibility(GONE);
        }
    }

    private void setPeriodVisible(boolean visible) {
        customPeriodContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Label resources are format strings with one argument. formatLabel fills the argument and
     * runs the result through Html.fromHtml, so markup in the label is rendered.
     */
    private Spanned formatLabelRes(int labelId, int valueId) {
        return formatLabel(labelId, getResources().getString(valueId));
    }

    private Spanned formatLabel(int labelId, String value) {
        return Html.fromHtml(getResources().getString(labelId, value));
    }

    @Override
    public void onClick(View v) {
        DatePickerDialog dateDialog;
        FragmentTransaction transaction;
        // The pickers are chained: currencies receives the chosen owners, accounts receives
        // currencies and owners, and categories receives groups and owners. What is picked earlier
        // is passed to the pickers after it.
        switch (v.getId()) {
            case R.id.owners:
                ItemPickerDialogFragment.showMultiSelect(fragment, 8, values.owners, null, null);
                break;
            case R.id.currencies:
                ItemPickerDialogFragment.showMultiSelect(fragment, 5, values.currencies, null, values.owners);
                break;
            case R.id.accounts:
                ItemPickerDialogFragment.showMultiSelect(fragment, 0, values.accounts, values.currencies, values.owners);
                break;
            case R.id.types:
                ItemPickerDialogFragment.showMultiSelect(fragment, 6, values.types, exportTypes, null);
                break;
            case R.id.groups:
                ItemPickerDialogFragment.showMultiSelect(fragment, 4, values.groups, null, values.owners);
                break;
            case R.id.categories:
                ItemPickerDialogFragment.showMultiSelect(fragment, 3, values.categories, values.groups, values.owners);
                break;
            case R.id.periods:
                ItemPickerDialogFragment.showSimple(fragment, 7, values.periodId, false);
                break;
            case R.id.from:
                // The dialog opens on the stored from date. Months are zero-based, as Calendar
                // uses them.
                dateDialog = DatePickerDialog.newInstance(
                        this,
                        values.fromDate.get(Calendar.YEAR),
                        values.fromDate.get(Calendar.MONTH),
                        values.fromDate.get(Calendar.DAY_OF_MONTH));
                // Follows the "dark_theme" preference, which defaults to false.
                dateDialog.setThemeDark(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("dark_theme", false));
                // The latest selectable from date is the current to date, so the range cannot be
                // inverted. The to dialog mirrors this with setMinDate.
                dateDialog.setMaxDate(values.toDate);
                transaction = fragment.getActivity().getFragmentManager().beginTransaction();
                // onDateSet routes the result by this tag, so both strings must match the cases
                // there.
                transaction.add(dateDialog, "CHOOSE_FROM_DATE");
                // commitAllowingStateLoss lets the dialog be added even after the activity has
                // saved its state, where a plain commit throws.
                transaction.commitAllowingStateLoss();
                break;
            case R.id.to:
                dateDialog = DatePickerDialog.newInstance(
                        this,
                        values.toDate.get(Calendar.YEAR),
                        values.toDate.get(Calendar.MONTH),
                        values.toDate.get(Calendar.DAY_OF_MONTH));
                dateDialog.setThemeDark(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("dark_theme", false));
                dateDialog.setMinDate(values.fromDate);
                transaction = fragment.getActivity().getFragmentManager().beginTransaction();
                transaction.add(dateDialog, "CHOOSE_TO_DATE");
                transaction.commitAllowingStateLoss();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setCustomPeriodEnabled(isChecked);
        periodsField.setEnabled(!isChecked && !readOnly);
        if (!isChecked) {
            setSingleValue(7, values.periodId);
        }
    }

    public void clearFilters() {
        // A single empty list is shared by all calls, which is fine because each setMultiValue
        // copies it into its own list with addAll.
        ArrayList<EntityId> empty = new ArrayList<EntityId>();
        // Setting period "0" also resets both dates through getPeriodRange, hides the custom range
        // container and sets the "all time" label.
        setSingleValue(7, new EntityId("", "0", getResources().getString(R.string.all_time)));
        setMultiValue(8, empty);
        setMultiValue(5, empty);
        setMultiValue(0, empty);
        setMultiValue(6, empty);
        setMultiValue(4, empty);
        setMultiValue(3, empty);
        sumField.setText("");
        commentField.setText("");
    }

    /**
     * The Date overloads copy the full instant, including time of day, from the caller.
     */
    public void setFromDate(Date date) {
        values.fromDate.setTime(date);
        fromField.setText(EntityUtils.formatDate(values.fromDate));
    }

    public void setToDate(Date date) {
        values.toDate.setTime(date);
        toField.setText(EntityUtils.formatDate(values.toDate));
    }

    /**
     * Only year, month and day change, so the existing time of day is kept. fromDate stays at
     * today's start time and toDate at today's end time unless a Date overload changed them.
     */
    public void setFromDate(int year, int month, int day) {
        values.fromDate.set(Calendar.YEAR, year);
        values.fromDate.set(Calendar.MONTH, month);
        values.fromDate.set(Calendar.DATE, day);
        fromField.setText(EntityUtils.formatDate(values.fromDate));
    }

    public void setToDate(int year, int month, int day) {
        values.toDate.set(Calendar.YEAR, year);
        values.toDate.set(Calendar.MONTH, month);
        values.toDate.set(Calendar.DATE, day);
        toField.setText(EntityUtils.formatDate(values.toDate));
    }

    /**
     * Handles only codes 5 and 7; any other code is silently ignored.
     */
    public void setSingleValue(int field, EntityId value) {
        switch (field) {
            case 5:
                values.currencies.clear();
                // A single currency replaces the whole list, and its extra text becomes the label.
                values.currencies.add(value);
                currenciesField.setText(formatLabel(R.string.currencies_label, value.extra));
                break;
            case 7:
                // Copied into the existing object rather than replacing it, because periodId is
                // final and getPeriodId hands it out.
                values.periodId.copyFrom(value);
                // The period range is computed from today's start. Element 0 feeds the from date
                // and element 1 the to date, and only their date parts are copied.
                Calendar[] interval = EntityUtils.getPeriodRange(AppContext.getTodayStart(), values.periodId.value);
                setFromDate(interval[0].get(Calendar.YEAR), interval[0].get(Calendar.MONTH), interval[0].get(Calendar.DATE));
                setToDate(interval[1].get(Calendar.YEAR), interval[1].get(Calendar.MONTH), interval[1].get(Calendar.DATE));
                // Period "0" is all time, "7" is a custom range
                switch (values.periodId.value) {
                    case "0":
                        setCustomPeriodEnabled(false);
                        setPeriodVisible(false);
                        break;
                    case "7":
                        setCustomPeriodEnabled(true);
                        setPeriodVisible(true);
                        break;
                    default:
                        setCustomPeriodEnabled(false);
                        setPeriodVisible(true);
                        break;
                }
                // The label changes only when extra is present, so an id without extra keeps the
                // previous period text.
                if (value.extra != null)
                    periodsField.setText(formatLabel(R.string.period_label, value.extra));
                break;
        }
    }

    /**
     * The flag is only stored here; set it before setSingleValue(7, …) or setFilterValues so the
     * enabled state it drives is computed with it.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    private void setCustomPeriodEnabled(boolean enabled) {
        fromField.setEnabled(enabled && !readOnly);
        toField.setEnabled(enabled && !readOnly);
    }

    /**
     * Each branch clears the stored list and then copies the new one in. An empty list shows the
     * "all" string, which is passed to joinIdNames as the fallback text. Unknown codes are
     * ignored.
     */
    public void setMultiValue(int field, ArrayList<EntityId> value) {
        switch (field) {
            case 8:
                values.owners.clear();
                values.owners.addAll(value);
                ownersField.setText(formatLabel(R.string.owners_label, EntityUtils.joinIdNames(value, getResources().getString(R.string.all))));
                break;
            case 5:
                values.currencies.clear();
                values.currencies.addAll(value);
                currenciesField.setText(formatLabel(R.string.currencies_label, EntityUtils.joinIdNames(value, getResources().getString(R.string.all))));
                break;
            case 0:
                values.accounts.clear();
                values.accounts.addAll(value);
                accountsField.setText(formatLabel(R.string.accounts_label, EntityUtils.joinIdNames(value, getResources().getString(R.string.all))));
                break;
            case 6:
                values.types.clear();
                values.types.addAll(value);
                typesField.setText(formatLabel(R.string.operation_types_label, EntityUtils.joinIdNames(value, getResources().getString(R.string.all))));
                break;
            case 4:
                values.groups.clear();
                values.groups.addAll(value);
                groupsField.setText(formatLabel(R.string.groups_label, EntityUtils.joinIdNames(value, getResources().getString(R.string.all))));
                break;
            case 3:
                values.categories.clear();
                values.categories.addAll(value);
                categoriesField.setText(formatLabel(R.string.categories_label, EntityUtils.joinIdNames(value, getResources().getString(R.string.all))));
                break;
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.filterValues = getFilterValues();
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        values.copyFrom(savedState.filterValues);
        setCustomPeriodEnabled("7".equals(values.periodId.value));
        setPeriodVisible(!"0".equals(values.periodId.value));
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        switch (dialog.getTag()) {
            case "CHOOSE_FROM_DATE":
                setFromDate(year, monthOfYear, dayOfMonth);
                break;
            case "CHOOSE_TO_DATE":
                setToDate(year, monthOfYear, dayOfMonth);
                break;
        }
    }

    /**
     * Returns the live Calendar, so changing it alters the filter without updating fromField.
     */
    public Calendar getFromDate() {
        return values.fromDate;
    }

    public Calendar getToDate() {
        return values.toDate;
    }

    public EntityId getPeriodId() {
        return values.periodId;
    }

    public ArrayList<EntityId> getAccounts() {
        return values.accounts;
    }

    public ArrayList<EntityId> getTypes() {
        return values.types;
    }

    public ArrayList<EntityId> getGroups() {
        return values.groups;
    }

    public ArrayList<EntityId> getCategories() {
        return values.categories;
    }

    /**
     * The period is applied before the explicit dates because setSingleValue(7, …) overwrites both
     * dates with the period range. Stored custom dates must replace them afterwards. A null
     * argument leaves the current state unchanged, and accountOnly and enabled are not copied.
     */
    public void setFilterValues(FilterValues filterValues, boolean reportMode) {
        if (reportMode) {
            setReportMode();
        }
        if (filterValues != null) {
            setSingleValue(7, filterValues.periodId);
            setFromDate(filterValues.fromDate.getTime());
            setToDate(filterValues.toDate.getTime());
            setMultiValue(8, filterValues.owners);
            setMultiValue(5, filterValues.currencies);
            setMultiValue(0, filterValues.accounts);
            setMultiValue(6, filterValues.types);
            setMultiValue(4, filterValues.groups);
            setMultiValue(3, filterValues.categories);
            sumField.setText(filterValues.sum);
            commentField.setText(filterValues.comment);
        }
    }

    public FilterValues getFilterValues() {
        // Sum and comment live only in their EditTexts until this call copies them into values.
        values.sum = sumField.getText().toString();
        values.comment = commentField.getText().toString();
        return values;
    }

    /**
     * Wraps the parent view's saved state together with the FilterValues, so a whole filter
     * survives recreation.
     */
    public static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<FilterView.SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }

        };
        FilterValues filterValues;

        public SavedState(Parcelable source) {
            super(source);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Written after the parent state, and read back in the same order in the Parcel
            // constructor below.
            dest.writeParcelable(filterValues, flags);
        }

        SavedState(Parcel in) {
            super(in);
            // FilterValues' own class loader is used so the nested Parcelable can be resolved.
            filterValues = in.readParcelable(FilterValues.class.getClassLoader());
        }
    }

    /**
     * Writes its fields to a Parcel in the same order that the Parcel constructor reads them. Also
     * builds the SQL selection from its contents.
     */
    public static class FilterValues implements Parcelable {
        public static final Creator<FilterValues> CREATOR = new Creator<FilterValues>() {
            @Override
            public FilterValues createFromParcel(Parcel source) {
                return new FilterValues(source);
            }

            @Override
            public FilterValues[] newArray(int size) {
                return new FilterValues[size];
            }
        };

        /**
         * These Calendars are final and are always changed in place, so references handed out by
         * the view stay current.
         */
        public final Calendar fromDate = AppContext.getTodayStart();
        public final Calendar toDate = AppContext.getTodayEnd();
        public final EntityId periodId;
        public final ArrayList<EntityId> owners;
        public final ArrayList<EntityId> currencies;
        public final ArrayList<EntityId> accounts;
        public final ArrayList<EntityId> types;
        public final ArrayList<EntityId> groups;
        public final ArrayList<EntityId> categories;
        /**
         * Kept package-private; they are filled from the text fields by getFilterValues.
         */
        String sum;
        String comment;
        /**
         * Chooses which columns buildSelection uses for the currency and account filters; enabled
         * is only carried through the Parcel and copyFrom in this code.
         */
        public boolean accountOnly;
        public boolean enabled;

        public FilterValues() {
            periodId = new EntityId("", "0");
            owners = new ArrayList<>();
            currencies = new ArrayList<>();
            accounts = new ArrayList<>();
            types = new ArrayList<>();
            groups = new ArrayList<>();
            categories = new ArrayList<>();
        }

        protected FilterValues(Parcel in) {
            // Read order: two longs, periodId, six lists from owners to categories, two strings,
            // then two flag bytes. This must match writeToParcel exactly.
            fromDate.setTimeInMillis(in.readLong());
            toDate.setTimeInMillis(in.readLong());
            periodId = in.readParcelable(EntityId.class.getClassLoader());
            owners = in.createTypedArrayList(EntityId.CREATOR);
            currencies = in.createTypedArrayList(EntityId.CREATOR);
            accounts = in.createTypedArrayList(EntityId.CREATOR);
            types = in.createTypedArrayList(EntityId.CREATOR);
            groups = in.createTypedArrayList(EntityId.CREATOR);
            categories = in.createTypedArrayList(EntityId.CREATOR);
            sum = in.readString();
            comment = in.readString();
            // Only the byte 1 reads as true.
            accountOnly = in.readByte() == 1;
            enabled = in.readByte() == 1;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(fromDate.getTimeInMillis());
            dest.writeLong(toDate.getTimeInMillis());
            dest.writeParcelable(periodId, flags);
            dest.writeTypedList(owners);
            dest.writeTypedList(currencies);
            dest.writeTypedList(accounts);
            dest.writeTypedList(types);
            dest.writeTypedList(groups);
            dest.writeTypedList(categories);
            dest.writeString(sum);
            dest.writeString(comment);
            dest.writeByte((byte) (accountOnly ? 1 : 0));
            dest.writeByte((byte) (enabled ? 1 : 0));
        }

        /**
         * Null is ignored. The lists are cleared and refilled instead of replaced, so lists handed
         * out by the getters keep working. The EntityId elements themselves are shared, not
         * cloned.
         */
        public void copyFrom(FilterValues from) {
            if (from == null) {
                return;
            }
            fromDate.setTimeInMillis(from.fromDate.getTimeInMillis());
            toDate.setTimeInMillis(from.toDate.getTimeInMillis());
            periodId.copyFrom(from.periodId);
            owners.clear();
            currencies.clear();
            accounts.clear();
            types.clear();
            groups.clear();
            categories.clear();
            owners.addAll(from.owners);
            currencies.addAll(from.currencies);
            accounts.addAll(from.accounts);
            types.addAll(from.types);
            groups.addAll(from.groups);
            categories.addAll(from.categories);
            sum = from.sum;
            comment = from.comment;
            accountOnly = from.accountOnly;
            enabled = from.enabled;
        }

        // Builds the SQL selection for the current filter, or null when nothing is filtered
        public String buildSelection() {
            // Each clause after the first gets a leading " AND ". For example, period "0", one
            // owner and comment "rent" give operation.owner IN (…) AND operation.comment LIKE
            // '%rent%'.
            StringBuilder selection = new StringBuilder();
            // Adds inclusive date bounds for any period other than "0". Both timestamps are
            // formatted by formatCalendarTimestamp and quoted with sqlEscapeString.
            if (!"0".equals(periodId.value) || "7".equals(periodId.value)) {
                selection.append("date");
                selection.append(">=");
                selection.append(DatabaseUtils.sqlEscapeString(EntityUtils.formatCalendarTimestamp(fromDate)));
                selection.append(" AND ");
                selection.append("date");
                selection.append("<=");
                selection.append(DatabaseUtils.sqlEscapeString(EntityUtils.formatCalendarTimestamp(toDate)));
            }
            if (!owners.isEmpty()) {
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                // The ids are joined and escaped by EntityUtils.joinIdsEscaped inside the IN list.
                selection.append("operation");
                selection.append(".");
                selection.append("owner");
                selection.append(" IN (");
                selection.append(EntityUtils.joinIdsEscaped(owners));
                selection.append(")");
            }
            if (!currencies.isEmpty()) {
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                String currencyQuery = EntityUtils.joinIdsEscaped(currencies);
                // Normally a row matches when either fa.currencyId or ta.currencyId is in the
                // list. In account-only mode only account.currencyId is checked.
                if (!accountOnly) {
                    selection.append("(");
                    selection.append("fa");
                    selection.append(".");
                    selection.append("currencyId");
                    selection.append(" IN (");
                    selection.append(currencyQuery);
                    selection.append(")");
                    selection.append(" OR ");
                    selection.append("ta");
                    selection.append(".");
                    selection.append("currencyId");
                    selection.append(" IN (");
                    selection.append(currencyQuery);
                    selection.append(")");
                    selection.append(")");
                } else {
                    selection.append("account");
                    selection.append(".");
                    selection.append("currencyId");
                    selection.append(" IN (");
                    selection.append(currencyQuery);
                    selection.append(")");
                }
            }
            if (!accounts.isEmpty()) {
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                String accountQuery = EntityUtils.joinIdsEscaped(accounts);
                // Normally a row matches when the account is on either side, as fromAccountId or
                // toAccountId. In account-only mode account.remoteId is matched instead.
                if (!accountOnly) {
                    selection.append("(");
                    selection.append("operation");
                    selection.append(".");
                    selection.append("fromAccountId");
                    selection.append(" IN (");
                    selection.append(accountQuery);
                    selection.append(")");
                    selection.append(" OR ");
                    selection.append("operation");
                    selection.append(".");
                    selection.append("toAccountId");
                    selection.append(" IN (");
                    selection.append(accountQuery);
                    selection.append(")");
                    selection.append(")");
                } else {
                    selection.append("account");
                    selection.append(".");
                    selection.append("remoteId");
                    selection.append(" IN (");
                    selection.append(accountQuery);
                    selection.append(")");
                }
            }
            if (!types.isEmpty()) {
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                selection.append("operation");
                selection.append(".");
                selection.append("type");
                selection.append(" IN (");
                selection.append(EntityUtils.joinIdsEscaped(types));
                selection.append(")");
            }
            if (!groups.isEmpty()) {
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                // Refers to category.groupId, so the query that uses this selection must expose a
                // category table or alias.
                selection.append("category");
                selection.append(".");
                selection.append("groupId");
                selection.append(" IN (");
                selection.append(EntityUtils.joinIdsEscaped(groups));
                selection.append(")");
            }
            if (!categories.isEmpty()) {
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                selection.append("operation");
                selection.append(".");
                selection.append("categoryId");
                selection.append(" IN (");
                selection.append(EntityUtils.joinIdsEscaped(categories));
                selection.append(")");
            }
            // Added only when isNumericLiteral accepts the text; any other sum text adds no
            // clause. The value goes into the SQL unquoted.
            if (EntityUtils.isNumericLiteral(sum)) {
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                selection.append("operation");
                selection.append(".");
                selection.append("sum");
                selection.append("=");
                selection.append(sum);
            }
            if (!TextUtils.isEmpty(comment)) {
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                selection.append("operation");
                selection.append(".");
                selection.append("comment");
                selection.append(" LIKE ");
                // Matches the comment anywhere in the text, since the value is wrapped in % on
                // both sides before quoting.
                selection.append(DatabaseUtils.sqlEscapeString("%" + comment + "%"));
            }
            // Returns null rather than an empty string when no clause was added.
            return selection.length() > 0 ? selection.toString() : null;
        }

        public void setAccountOnly(boolean accountOnly) {
            this.accountOnly = accountOnly;
        }
    }
}
