/*
 * Drives the add, copy and edit form for a purpose record: a pager with a parameters page and, in
 * add, copy or scheduled mode, a scheduler page. For an existing record, onActivityCreated runs a
 * query whose result reaches fillFromCursor, which fills name, sum, filter criteria, notify flag
 * and color, stores the row in initialValues and only then starts the currency loader. Otherwise
 * the loader starts at once. The field currencyEntityId is shared by the record fill, the
 * currency-creation callback and the loader result, so that the right spinner row gets selected
 * once the currency list arrives. save validates the form and sends one insert or update for the
 * purpose, together with any scheduled-task insert or update.
 */
package unnamed;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.ui.ColorPicker;
import com.brarano.finmonitor.core.ui.FilterView;
import com.brarano.finmonitor.core.ui.SchedulerView;
import com.brarano.finmonitor.core.utils.EntityId;
import com.brarano.finmonitor.fragment.base.BaseAddEditFragment;
import com.facebook.appevents.AppEventsLogger;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.ArrayList;
import java.util.UUID;

public class PurposeAddEditFragment extends HeadlineAddEditFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener,
        RequestListener2<Cursor>, SchedulerView.SchedulerListener, ResultCallback,
        ItemPickerDialogFragment.Listener, ColorPickerDialog.ColorPickerListener,
        CalculatorDialog.ValueCallback {

    /**
     * Passed to EntityUtils.reportError on every resume.
     */
    private static final String logTag = StringDecoder.decode("IgsJawcFGyURFBkBEhU=");
    private ViewPager viewPager;

    /**
     * A purposeId of -1 means a new record. copyMode loads an existing record but saves it as a
     * new one. onAttach and createContent read these arguments back.
     */
    public static PurposeAddEditFragment newInstance(long purposeId, BaseAddEditFragment.RevealParams params, boolean copyMode, int initialColor, boolean readOnly, boolean scheduledMode){
        PurposeAddEditFragment f = new PurposeAddEditFragment();
        Bundle args = new Bundle();
        args.putLong("_id", purposeId);
        args.putParcelable("REVEAL_PARAMS", params);
        args.putBoolean("IS_COPY", copyMode);
        args.putBoolean("IS_SCHEDULED", scheduledMode);
        args.putInt("INIT_COLOR", initialColor);
        args.putBoolean("READ_ONLY", readOnly);
        f.setArguments(args);
        return f;
    }

    /**
     * Currency waiting to be selected once the currency cursor arrives. It is matched by
     * "remoteId" when taken from a loaded record, or by "_id" when a currency was just created.
     * onCursorLoaded clears it after a match.
     */
    EntityId currencyEntityId;

    private long purposeId;
    private boolean copyMode;

    private EditText nameEditText;
    private EditText valueEditText;
    private Spinner currencySpinner;
    private ColorPicker colorPicker;
    private CheckBox notifyCheckBox;
    private FilterView filterView;
    private SchedulerView schedulerView;
    private View addCurrencyButton;
    private View closeButton;
    private View saveButton;
    private CurrencySpinnerAdapter currencyAdapter;

    /**
     * Copy of the whole loaded row. It feeds the scheduler fields and supplies taskDbId when an
     * existing task is updated.
     */
    private ContentValues initialValues;
    /**
     * Read from the "taskId" column in scheduled mode and kept across state saves by
     * onSaveInstanceState.
     */
    private String remoteTaskId;
    private boolean scheduledMode;
    private boolean readOnly;

    /**
     * Receives the result of a currency insert started from onResult. The new row id becomes the
     * pending selection, which the next loader delivery applies.
     */
    private final RequestListener2<InsertResult> entityCallback = new RequestListener2<InsertResult>() {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
        }

        @Override
        public void onRequestSuccess(InsertResult insertResult) {
            currencyEntityId = new EntityId("_id", insertResult.id);
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        outstate.putString("mTaskRemoteId", remoteTaskId);
        super.onSaveInstanceState(outstate);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read on attach so the mode flags are set before createContent and onActivityCreated use
        // them.
        purposeId = getArguments().getLong("_id");
        copyMode = getArguments().getBoolean("IS_COPY");
        scheduledMode = getArguments().getBoolean("IS_SCHEDULED");
        readOnly = getArguments().getBoolean("READ_ONLY");
    }

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only remoteTaskId is restored here. The view states come back through the framework.
        if (savedInstanceState!=null) {
            remoteTaskId = savedInstanceState.getString("mTaskRemoteId");
        }

        viewPager = (ViewPager) inflater.inflate(R.layout.fr_purpose_add_edit, container, false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Pushes the pager below the header and top inset, since usesContentMargin returns false.
        lp.setMargins(0, headerHeight + topInset, 0, 0);
        viewPager.setLayoutParams(lp);
        // The scheduler page is shown only for new, copied or scheduled purposes. For example,
        // editing record 5 with neither copy nor scheduled mode gives a pager with one page.
        boolean addMode = purposeId==-1 || copyMode;
        viewPager.setAdapter(new PurposePagerAdapter(addMode || scheduledMode));
        ((ViewPager.LayoutParams)viewPager.findViewById(R.id.tabStrip).getLayoutParams()).isDecor = true;

        nameEditText = viewPager.findViewById(R.id.et_purpose_name);
        valueEditText = viewPager.findViewById(R.id.et_purposes_value);
        valueEditText.setOnClickListener(this);
        notifyCheckBox = viewPager.findViewById(R.id.cb_notify_on_completion);
        currencySpinner = viewPager.findViewById(R.id.sp_currency);
        currencySpinner.setOnItemSelectedListener(this);
        currencyAdapter = new CurrencySpinnerAdapter(getActivity());
        currencySpinner.setAdapter(currencyAdapter);

        colorPicker = viewPager.findViewById(R.id.tw_color);
        colorPicker.setOnClickListener(this);

        filterView = viewPager.findViewById(R.id.purpose_filter);
        filterView.setFragment(this);
        filterView.setPurposeMode();

        addCurrencyButton = viewPager.findViewById(R.id.btn_add_currency);
        addCurrencyButton.setOnClickListener(this);
        if (revealViewId==R.id.btn_add_currency) {
            animateViewIn(addCurrencyButton);
        }

        closeButton = viewPager.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);
        saveButton = viewPager.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(this);

        int initialColor = getArguments().getInt("INIT_COLOR");
        if (addMode) {
            // A currentColor of 0 means no color was picked yet, so a random palette color is
            // used. The header then gets both the initial and the selected color.
            int selectedColor = currentColor==0 ? RandomColorPicker.randomPaletteColor(getContext()) : currentColor;
            colorPicker.setColor(selectedColor);
            applyHeaderColor(initialColor, selectedColor, false);
        } else {
            colorPicker.setColor(initialColor);
            setHeaderColor(initialColor, false);
        }

        if (readOnly) {
            // Disables everything in the content card, then re-enables the close button so a
            // read-only screen can still be left.
            DimensionUtils.disableChildren((ViewGroup) viewPager.findViewById(R.id.card_content));
            closeButton.setEnabled(true);
            filterView.setReadOnly(true);
        }

        // Recreate the scheduler view if it existed before the content was rebuilt
        if (savedInstanceState!=null) {
            // The framework saves child view states under this key, keyed by view id. An entry for
            // R.id.scheduler means the scheduler existed before, so it is recreated with the same
            // id before the state is restored into it.
            SparseArray<Parcelable> array = savedInstanceState.getSparseParcelableArray("android:view_state");
            if (array!=null && array.get(R.id.scheduler)!=null) {
                createScheduler(false);
            }
        } else if (schedulerView!=null) {
            // The content is being rebuilt without a saved bundle while the old scheduler view
            // object still exists. Its state is captured, a new view is built in the fresh
            // container, and the state is put back.
            Parcelable state = schedulerView.onSaveInstanceState();
            schedulerView = null;
            createScheduler(false);
            schedulerView.onRestoreInstanceState(state);
        }

        EntityUtils.setDatePickerListener(getActivity().getFragmentManager(), filterView, "CHOOSE_FROM_DATE", "CHOOSE_TO_DATE");
        return viewPager;
    }

    @Override
    protected void onRevealEnd(boolean savedState) {
        // The scheduler is built lazily after the reveal animation, and only once, in add, copy or
        // scheduled mode.
        if (schedulerView==null && (copyMode || scheduledMode || purposeId==-1L)) createScheduler(savedState);
    }

    /**
     * The id is set before the view is added so the saved view-state entry for R.id.scheduler can
     * match it. A new scheduled purpose gets its scheduler checkbox locked on.
     */
    private void createScheduler(boolean instant) {
        schedulerView = new SchedulerView(getActivity());
        schedulerView.setId(R.id.scheduler);
        schedulerView.setOnSchedulerListener(this);
        schedulerView.setPurposeMode();
        if (readOnly) schedulerView.setEnabled(false);
        if (purposeId==-1L && scheduledMode) schedulerView.setSchedulerCheckedLocked();
        // When instant is true and the record has already loaded, the values are applied here.
        // Otherwise fillFromCursor applies them if the view already exists by then.
        if (scheduledMode && instant && initialValues!=null) schedulerView.setValuesFromContentValues(initialValues);
        ((CardView)viewPager.findViewById(R.id.schedulerContainer)).addView(schedulerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Copy mode takes the title first, then create (id -1), then edit.
        toolbar.setTitle(copyMode ? R.string.copy_purpose : purposeId == -1 ? R.string.create_purpose : R.string.edit_purpose);
        // The record is queried only on first launch. Scheduled mode adds a "scheduled" query
        // parameter. The result arrives in onRequestSuccess, and fillFromCursor starts the
        // currency loader afterwards.
        if (purposeId!=-1 && firstLaunch) {
            spiceManager.execute(new QueryTask(scheduledMode ? getItemUri().buildUpon().appendQueryParameter("scheduled", "true").build() : getItemUri(),
                    null, null, null, null), this);
        } else {
            startCurrencyLoader();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EntityUtils.reportError(logTag);
    }

    @Override
    public void onDestroyView() {
        // Clears the click and scheduler listeners so the destroyed views keep no reference to
        // this fragment.
        valueEditText.setOnClickListener(null);
        colorPicker.setOnClickListener(null);
        addCurrencyButton.setOnClickListener(null);
        closeButton.setOnClickListener(null);
        saveButton.setOnClickListener(null);
        if (schedulerView!=null) schedulerView.setOnSchedulerListener(null);
        super.onDestroyView();
    }

    @Override
    protected void onExitFinished() {
        // Detaches the pages once the exit animation has finished.
        viewPager.setAdapter(null);
    }

    private void startCurrencyLoader(){
        // initLoader reuses an existing loader with id 10001, so a second call after
        // fillFromCursor does not restart it.
        getLoaderManager().initLoader(10001, null, this);
    }

    /**
     * Only the first row is used. The cursor is closed even when it is empty. The currency loader
     * is started last so that currencyEntityId is already set when the list arrives.
     */
    public void fillFromCursor(Cursor cursorToView) {
        if (cursorToView.moveToFirst()) {
            initialValues = new ContentValues();
            EntityUtils.copyCursorToValues(cursorToView, initialValues);
            if (scheduledMode) {
                remoteTaskId = cursorToView.getString(cursorToView.getColumnIndex("taskId"));
                if (schedulerView!=null) schedulerView.setValuesFromContentValues(initialValues);
            }
            // A currency created meanwhile through entityCallback takes priority over the stored
            // one.
            if (currencyEntityId==null)
                currencyEntityId = new EntityId("remoteId", cursorToView.getString(cursorToView.getColumnIndex("currencyId")));
            nameEditText.setText(cursorToView.getString(cursorToView.getColumnIndex("name")));
            valueEditText.setText(EntityUtils.formatPlain(cursorToView.getDouble(cursorToView.getColumnIndex("purposeSum"))));
            int periodNumber = cursorToView.getInt(cursorToView.getColumnIndex("period"));
            // A period of -1 means no period. Any other value indexes R.array.periods and goes
            // into filter slot 7, so period 2 gets the third entry as its label.
            if (periodNumber!=-1) {
                String[] periodNames = getResources().getStringArray(R.array.periods);
                filterView.setSingleValue(7, new EntityId("", String.valueOf(periodNumber), periodNames[periodNumber]));
            }
            filterView.setFromDate(EntityUtils.parseTimestamp(cursorToView.getString(cursorToView.getColumnIndex("startDate"))));
            filterView.setToDate(EntityUtils.parseTimestamp(cursorToView.getString(cursorToView.getColumnIndex("finishDate"))));
            // Stored type ids are indexes into R.array.operation_types. Each id gets its label as
            // extra, so id "1" is labelled with the second entry, before slot 6 is filled.
            ArrayList<EntityId> types = EntityUtils.parseEntityIds("", cursorToView.getString(cursorToView.getColumnIndex("types")));
            String[] operationTypes = getResources().getStringArray(R.array.operation_types);
            for (int i=0; i<types.size(); i++) {
                EntityId value = types.get(i);
                value.setExtra(operationTypes[Integer.parseInt(value.value)]);
            }
            filterView.setMultiValue(6, types);
            // Filter slots used here: 0 accounts, 4 groups, 3 categories. Each one reads an id
            // column plus a matching names column.
            bindFilterValues(filterView, cursorToView, 0, "accounts", "accountsNames");
            bindFilterValues(filterView, cursorToView, 4, "groups", "groupsNames");
            bindFilterValues(filterView, cursorToView, 3, "categories", "categoriesNames");
            // The notify flag is stored as 1 or 0.
            notifyCheckBox.setChecked(cursorToView.getInt(cursorToView.getColumnIndex("notify"))==1);
            int initColor = cursorToView.getInt(cursorToView.getColumnIndex("color"));
            colorPicker.setColor(initColor);
            setHeaderColor(initColor, false);
        }
        cursorToView.close();
        startCurrencyLoader();
    }

    /**
     * Loads the ids from idsColumn and the labels from namesColumn into one multi-value filter
     * slot.
     */
    private static void bindFilterValues(FilterView filterView, Cursor cursorToView, int filterType, String idsColumn, String namesColumn) {
        filterView.setMultiValue(filterType, EntityUtils.loadEntityIds(cursorToView, idsColumn, namesColumn)
        );
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.et_purposes_value:
                // Opens the calculator with the current text, limited to plus or minus
                // 999999999999. The chosen value comes back through onValueSelected.
                CalculatorDialog.show(this, valueEditText.getText().toString(), R.id.et_initial_balance, -999999999999d, 999999999999d);
                break;
            case R.id.btn_add_currency:
                // An item id of -1 leads to onReveal opening a blank currency form.
                revealFromView(-1, v, -1L, null);
                break;
            case R.id.btn_close:
                getActivity().onBackPressed();
                break;
            case R.id.tw_color:
                ColorPickerDialog.show(PurposeAddEditFragment.this, colorPicker.getColor());
                break;
            case R.id.btn_save:
                save();
                break;
        }
    }

    @Override
    protected void onReveal(int requestCode, long itemId, BaseAddEditFragment.RevealParams params, Bundle extras) {
        // Starts the circular reveal 10dp smaller. The new currency form has this fragment as its
        // target.
        params.startRadius-= DimensionUtils.dpToPx(10);
        CurrencyAddEditFragment fr = CurrencyAddEditFragment.newInstance(itemId, params, ContextCompat.getColor(getContext(), R.color.blue), false);
        fr.setTargetFragment(PurposeAddEditFragment.this, 0);
        fr.showIn(getFragmentManager());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads every currency row, with no selection or sort order.
        return new CursorLoader(getActivity(), CurrencyColumns.CONTENT_URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onCursorLoaded(loader, data);
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor result) {
        if (result!=null) {
            // A redelivery of the same cursor is ignored. The spinner is enabled only when the
            // screen is editable and the cursor has at least one row.
            if (currencyAdapter.getCursor()!=result) {
                currencyAdapter.swapCursor(result);
                currencySpinner.setEnabled(!readOnly && result.moveToFirst());
                if (currencyEntityId!=null) {
                    int position = EntityUtils.findPosition(result, currencyEntityId);
                    if (position!= AdapterView.INVALID_POSITION) {
                        currencySpinner.setSelection(position);
                        // Cleared only on a match, so a currency that is not in this cursor can
                        // still be selected on a later load.
                        currencyEntityId = null;
                    }
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        currencyAdapter.swapCursor(null);
    }

    /**
     * Checks run in order and stop at the first failure: name, sum, then currency. Each failure
     * marks the field, focuses it and shakes it.
     */
    private void save(){
        nameEditText.setError(null);
        valueEditText.setError(null);
        String name = nameEditText.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            nameEditText.setError(getString(R.string.empty_field_error));
            nameEditText.requestFocus();
            DimensionUtils.playShakeAnimation(nameEditText);
            return;
        }
        String valueString = valueEditText.getText().toString();
        if (TextUtils.isEmpty(valueString)) {
            valueEditText.setError(getString(R.string.empty_field_error));
            valueEditText.requestFocus();
            DimensionUtils.playShakeAnimation(valueEditText);
            return;
        }
        double value;
        try {
            // Double.parseDouble does not accept locale separators, so "1,5" ends up in the number
            // error branch.
            value = Double.parseDouble(valueString);
        } catch (Exception e) {
            e.printStackTrace();
            valueEditText.setError(getString(R.string.number_error));
            valueEditText.requestFocus();
            DimensionUtils.playShakeAnimation(valueEditText);
            return;
        }
        int pos = currencySpinner.getSelectedItemPosition();
        if (pos==AdapterView.INVALID_POSITION) {
            Toast.makeText(getActivity(), R.string.empty_currency_message, Toast.LENGTH_SHORT).show();
            currencySpinner.requestFocus();
            DimensionUtils.playShakeAnimation(currencySpinner);
            return;
        }
        // The currency is stored by its remoteId, read from the adapter cursor at the selected
        // position.
        Cursor c = currencyAdapter.getCursor();
        c.moveToPosition(pos);
        String currencyRemoteId = c.getString(c.getColumnIndex("remoteId"));
        ContentValues values = new ContentValues();
        values.put("startDate", EntityUtils.formatCalendarTimestamp(filterView.getFromDate()));
        values.put("finishDate", EntityUtils.formatCalendarTimestamp(filterView.getToDate()));
        values.put("period", Integer.parseInt(filterView.getPeriodId().value));
        values.put("accounts", EntityUtils.joinIdsEscaped(filterView.getAccounts()));
        values.put("types", EntityUtils.joinIdsEscaped(filterView.getTypes()));
        values.put("groups", EntityUtils.joinIdsEscaped(filterView.getGroups()));
        values.put("categories", EntityUtils.joinIdsEscaped(filterView.getCategories()));
        values.put("name", name);
        values.put("purposeSum", value);
        values.put("currencyId", currencyRemoteId);
        values.put("notify", notifyCheckBox.isChecked() ? 1 : 0);
        values.put("color", colorPicker.getColor());
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // buildContentValues returns null when the scheduler input is incomplete. The pager then
        // switches to the scheduler page and nothing is saved.
        if (schedulerView!=null && schedulerView.isSchedulerEnabled()) {
            ContentValues taskValues = schedulerView.buildContentValues(1);
            if (taskValues==null) {
                viewPager.setCurrentItem(1, true);
                return;
            }
            // A new or copied purpose gets a fresh UUID that serves as both the task's remoteId
            // and the purpose's taskId, linking the two rows. The task insert is queued with the
            // purpose write.
            if (purposeId==-1L || copyMode) {
                String remoteId = UUID.randomUUID().toString();
                taskValues.put("remoteId", remoteId);
                values.put("taskId", remoteId);
                values.put("clearSum", 0);
                operations.add(ContentProviderOperation.newInsert(TaskColumns.contentUri).withValues(taskValues).build());
            } else {
                // An existing task is updated by its local id, with workedCount and lastWorked
                // reset and the manualUpdate parameter added to the URI.
                long taskDbId = initialValues.getAsLong("taskDbId");
                taskValues.put("workedCount", 0);
                taskValues.put("lastWorked", "0000-00-00 00:00:00");
                operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(TaskColumns.contentUri, taskDbId).buildUpon().appendQueryParameter("manualUpdate", "true").build())
                        .withValues(taskValues).build());
            }
        }
        // Updates go to the item URI. Inserts go to the base URI, carry the fragment arguments and
        // log a "newPurpose" event. Both pass null as listener, and the screen closes without
        // waiting for the result.
        if (purposeId!=-1 && !copyMode) {
            spiceManager.execute(new UpdateOperation(getItemUri(), values, null, null, operations), null);
        } else {
            AppEventsLogger appEventsLogger = AppEventsLogger.newLogger(getContext());
            appEventsLogger.logEvent("newPurpose");
            spiceManager.execute(new InsertOperation(PurposeContract.baseUri, values, getArguments(), operations), null);
        }
        leaveScreen();
    }

    @Override
    public void onColorSelected(int color) {
        // The color is written into the arguments so a rebuilt view starts from it as INIT_COLOR.
        getArguments().putInt("INIT_COLOR", color);
        colorPicker.setColor(color);
        setHeaderColor(color, true);
    }

    @Override
    public void onItemSelected(String tag, int filterType, EntityId value) {
        filterView.setSingleValue(filterType, value);
    }

    @Override
    public void onItemsSelected(String tag, int filterType, ArrayList<EntityId> values) {
        filterView.setMultiValue(filterType, values);
    }

    @Override
    public void onStartDateChanged(int year, int month, int day) {

    }

    @Override
    public void onRequestFailure(SpiceException e) {

    }

    @Override
    public void onRequestSuccess(Cursor c) {
        // The query result goes to fillFromCursor, which closes the cursor.
        fillFromCursor(c);
    }

    @Override
    protected boolean usesContentMargin() {
        return false;
    }

    @Override
    public void onResult(InsertTask task) {
        // Runs the currency insert handed back by the currency form. entityCallback then marks the
        // new currency for selection.
        spiceManager.execute(task, entityCallback);
    }

    @Override
    public void onValueSelected(String value, int requestCode) {
        valueEditText.setText(value);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Cursor c = currencyAdapter.getCursor();
        c.moveToPosition(position);
        String currencyId = c.getString(c.getColumnIndex("remoteId"));
        filterView.setSingleValue(5, new EntityId("remoteId", currencyId, ""));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onSchedulerEnabledChanged(boolean b) {

    }

    @Override
    protected boolean canDelete() {
        // Deleting is allowed only for an existing, editable record that is not being copied.
        return !readOnly && !copyMode && purposeId!=-1;
    }

    @Override
    protected Uri getItemUri() {
        return ContentUris.withAppendedId(PurposeContract.baseUri, purposeId);
    }

    /**
     * Serves pages that already exist in the inflated layout rather than creating them.
     * instantiateItem finds them by id, and destroyItem leaves them attached.
     */
    static class PurposePagerAdapter extends PagerAdapter {

        private final boolean scheduledEnabled;

        public PurposePagerAdapter(boolean enabled) {
            this.scheduledEnabled = enabled;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            switch (position) {
                case 1:
                    return container.findViewById(R.id.page_scheduler);
                default:
                    return container.findViewById(R.id.page_params);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view==o;
        }

        /**
         * The parameters page never moves. The scheduler page sits at position 1 when enabled and
         * is dropped otherwise.
         */
        @Override
        public int getItemPosition(Object object) {
            switch (((View)object).getId()) {
                case R.id.page_params:
                    return POSITION_UNCHANGED;
                case R.id.page_scheduler:
                    return scheduledEnabled?1:POSITION_NONE;
            }
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return scheduledEnabled?2:1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 1:
                    return FinmonitorApp.instance.getString(R.string.scheduler);
                default:
                    return FinmonitorApp.instance.getString(R.string.purpose_parameters);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }
    }
}
