package unnamed;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.AddReceiptActivity;
import com.brarano.finmonitor.activity.ReceiptPreviewActivity;
import com.brarano.finmonitor.activity.base.BaseActivity;
import com.brarano.finmonitor.core.ui.SchedulerView;
import com.brarano.finmonitor.core.ui.SizeNotifierFrameLayout;
import com.brarano.finmonitor.core.utils.ContentValuesArrayList;
import com.brarano.finmonitor.core.utils.EntityId;
import com.brarano.finmonitor.fragment.base.BaseAddEditFragment;
import com.facebook.appevents.AppEventsLogger;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.File;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.UUID;

/**
 * The fragment is its own listener for loaders, pager scrolling, the currency radio group,
 * background requests, the scheduler, keyboard height, the date and time pickers, the calculator,
 * the item picker and the SMS confirmation dialog, so most of its entry points are the overridden
 * callbacks further down.
 */
public class OperationAddEditFragment extends HeadlineAddEditFragment implements LoaderManager.LoaderCallbacks,
        ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener, RequestListener2<Cursor>,
        SchedulerView.SchedulerListener,
        SizeNotifierFrameLayout.KeyboardHeightDelegate, DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener,
        ResultCallback, SpiceServiceBinder2.Callback,
        ItemPickerDialogFragment.ViewPickListener, CalculatorDialog.ValueCallback,
        SmsIdConfirmDialog.ConfirmListener {

    /**
     * Passed to EntityUtils.reportError each time the fragment resumes.
     */
    private static final String TAG = StringDecoder.decode("IgsJawcFGzoUAxsPFRkfHQ==");
    /**
     * The SELECTED_* keys serve twice: newInstance reads them from the caller's extra bundle and
     * writes them into the arguments, and onActivityCreated reads them back once to prefill a new
     * operation.
     */
    private static final String SELECTED_ACCOUNT = "SELECTED_ACCOUNT";
    private static final String SELECTED_CATEGORY = "SELECTED_CATEGORY";
    private static final String SELECTED_DEST_ACCOUNT = "SELECTED_DEST_ACCOUNT";
    private static final String SELECTED_SUM = "SELECTED_SUM";
    private static final String SELECTED_RATE = "SELECTED_RATE";
    private static final String SELECTED_COMMENT = "SELECTED_COMMENT";
    private static final String SELECTED_SMS_ID = "SELECTED_SMS_ID";
    private static final String SELECTED_CONFIRM = "SELECTED_CONFIRM";
    /**
     * INIT_TYPE carries the operation type (0, 1 or 2) that drives field mapping, colours, loaders
     * and the pager titles.
     */
    private static final String INIT_TYPE = "INIT_TYPE";
    private static final String IS_COPY = "IS_COPY";
    private static final String READ_ONLY = "READ_ONLY";
    /**
     * Put into the arguments of a child add fragment and read back from the insert result's
     * extras, so sourceListener knows which side the new entity belongs to.
     */
    private static final String IS_SOURCE_INSERT = "IS_SOURCE_INSERT";
    private static final String SELECTED_SOURCE = "SELECTED_SOURCE";
    private static final String SELECTED_DESTINATION = "SELECTED_DESTINATION";
    /**
     * OLD_OPERATION stores the loaded row in saved state, so scheduler values, clear-sum reversal
     * and the SMS check still work after recreation.
     */
    private static final String OLD_OPERATION = "OLD_OPERATION";
    private static final String OPERATION_DATE = "OPERATION_DATE";
    private static final String OPERATION_TIME = "OPERATION_TIME";
    private static final String IS_SCHEDULED = "IS_SCHEDULED";

    /**
     * Put into a category child fragment's arguments together with the current operation type.
     */
    private static final String FIXED_TYPE = "FIXED_TYPE";

    /**
     * The source loader queries accounts and the destination loader queries categories, whatever
     * side they fill: for type 1 the account cursor fills the destination container.
     */
    private static final int SOURCE_LOADER_ID = 40001;
    private static final int DESTINATION_LOADER_ID = 40002;

    /**
     * Request codes for onActivityResult; camera and gallery results are each forwarded to a crop
     * step that reports back under RESULT_CROP_PHOTO.
     */
    private static final int RESULT_CAMERA = 209;
    private static final int RESULT_CROP_PHOTO = 210;
    private static final int RESULT_GALLERY = 211;

    /**
     * The pager is either the inflated root itself or a child of it, depending on the layout that
     * was inflated.
     */
    private ViewPager viewPager;
    private OperationPagerAdapter pagerAdapter;

    private EditText dateField;
    private EditText timeField;
    private View dateContainer;
    private EditText countField;

    private RadioGroup currencyGroup;
    private RadioButton directRadio;
    private RadioButton reverseRadio;
    private EditText rateField;
    private TextView toDirectText;
    private TextView toReverseText;

    /**
     * 0, 1 or 2; chooses which stored columns the source and destination map to, both when loading
     * and when saving.
     */
    private int operationType;
    /**
     * -1 means a new operation; any other value is the row id that getItemUri builds the URI for.
     */
    private long operationId;
    private boolean isCopy;
    private boolean isScheduled;
    private boolean isReadOnly;
    /**
     * Copy of the stored row, filled in onRequestSuccess; saveOperation reads confirmed, fromSms,
     * categoryId, comment and taskDbId from it.
     */
    private ContentValues oldValues;

    /**
     * Current cursors delivered by the loaders; onLoadData compares by identity, so a container is
     * refilled only when a different cursor object arrives.
     */
    private Cursor sourceCursor;
    private Cursor destinationCursor;

    /**
     * Holds both the date and the time of the operation; the date picker, time picker, Today
     * button and scheduler all write into this single calendar.
     */
    private Calendar dateCalendar;
    /**
     * Either a "remoteId" reference or an "_id" reference from a fresh insert;
     * fillAccountContainer turns "_id" references into "remoteId" ones once the row is found.
     */
    EntityId sourceId;
    EntityId destinationId;
    LinearLayout sourceContainer;
    LinearLayout destinationContainer;
    private EditText sumField;
    private TextView totalSumText;
    EditText commentField;
    private CheckBox confirmedBox;

    private SchedulerView scheduler;

    /**
     * Path of the file the camera app writes to; kept in saved state so the camera result can
     * still be forwarded to cropping after the process was recreated.
     */
    private String tempReceiptPath;
    /**
     * Full path of the attached receipt image; saveOperation stores only its file name, and
     * onRequestSuccess joins the name back onto the receipts directory.
     */
    private String receiptPath;
    private ImageView receiptImage;

    /**
     * Set only through setPremium; until then loadReceiptImage does nothing and the receipt
     * preview click is ignored.
     */
    private boolean isPremium;
    private View cameraButton;
    private View galleryButton;
    private View receiptsButton;
    private View todayButton;
    private View deleteButton;
    private View infoButton;
    private View buyPremiumButton;
    private View pageParams;

    /**
     * Only the known keys are copied from extraValues, and the numeric and confirm keys only when
     * present. An absent sum is later read as 0.0 and skipped by the sum > 0 check in
     * onActivityCreated.
     */
    public static OperationAddEditFragment newInstance(long id, BaseAddEditFragment.RevealParams revealParams, int type,
                                                       boolean isCopy, boolean isReadOnly, boolean isScheduled,
                                                       Bundle extraValues) {
        OperationAddEditFragment fragment = new OperationAddEditFragment();
        Bundle args = new Bundle();
        args.putLong("_id", id);
        args.putParcelable("REVEAL_PARAMS", revealParams);
        args.putInt(INIT_TYPE, type);
        args.putBoolean(IS_COPY, isCopy);
        args.putBoolean(IS_SCHEDULED, isScheduled);
        args.putBoolean(READ_ONLY, isReadOnly);
        if (extraValues != null) {
            args.putParcelable(SELECTED_ACCOUNT, extraValues.getParcelable(SELECTED_ACCOUNT));
            args.putParcelable(SELECTED_CATEGORY, extraValues.getParcelable(SELECTED_CATEGORY));
            args.putParcelable(SELECTED_DEST_ACCOUNT, extraValues.getParcelable(SELECTED_DEST_ACCOUNT));
            args.putString(SELECTED_COMMENT, extraValues.getString(SELECTED_COMMENT));
            args.putString(SELECTED_SMS_ID, extraValues.getString(SELECTED_SMS_ID));
            if (extraValues.containsKey(SELECTED_SUM))
                args.putDouble(SELECTED_SUM, extraValues.getDouble(SELECTED_SUM));
            if (extraValues.containsKey(SELECTED_RATE))
                args.putDouble(SELECTED_RATE, extraValues.getDouble(SELECTED_RATE));
            if (extraValues.containsKey(SELECTED_CONFIRM))
                args.putBoolean(SELECTED_CONFIRM, extraValues.getBoolean(SELECTED_CONFIRM));
        }
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Arguments are re-read on every attach; dateCalendar starts at the current moment and is
        // later replaced by saved state or by the loaded row.
        operationId = getArguments().getLong("_id");
        operationType = getArguments().getInt(INIT_TYPE);
        dateCalendar = Calendar.getInstance();
        isCopy = getArguments().getBoolean(IS_COPY);
        isScheduled = getArguments().getBoolean(IS_SCHEDULED);
        isReadOnly = getArguments().getBoolean(READ_ONLY);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Date, selections and the loaded row are restored in onActivityCreated, while the two
        // receipt paths are restored earlier, in onCreate.
        outState.putLong(OPERATION_DATE, dateCalendar.getTimeInMillis());
        outState.putParcelable(SELECTED_SOURCE, sourceId);
        outState.putParcelable(SELECTED_DESTINATION, destinationId);
        outState.putParcelable(OLD_OPERATION, oldValues);
        outState.putString("tempReceiptPath", tempReceiptPath);
        outState.putString("receiptPath", receiptPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the receipt paths as soon as the fragment is created, before any views exist.
        if (savedInstanceState != null) {
            tempReceiptPath = savedInstanceState.getString("tempReceiptPath");
            receiptPath = savedInstanceState.getString("receiptPath");
        }
    }

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // Clearing the cursor references makes the next onLoadData see a "new" cursor even if the
        // loader hands back the same object, so the freshly inflated containers get filled.
        sourceCursor = null;
        destinationCursor = null;
        // The scheduler page is included for new, copied and scheduled operations; a plain edit of
        // an existing operation has no scheduler page.
        pagerAdapter = new OperationPagerAdapter(operationType, operationId == -1 || isCopy || isScheduled);
        View contentView = inflater.inflate(R.layout.fr_operation_add_edit, container, false);
        // Only the wrapped layout is a SizeNotifierFrameLayout, so only then does
        // onKeyboardHeightChanged receive keyboard updates.
        if (contentView instanceof ViewPager) {
            viewPager = (ViewPager) contentView;
        } else {
            viewPager = (ViewPager) contentView.findViewById(R.id.pager);
            ((SizeNotifierFrameLayout) contentView).setDelegate(this);
        }

        // The pages are static children found by id, and destroyItem does nothing, so keeping two
        // pages off screen leaves every page attached.
        viewPager.setOffscreenPageLimit(2);
        // -1 is MATCH_PARENT for both sides; the top margin places the pager below the header and
        // the status bar inset.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
        layoutParams.setMargins(0, headerHeight + topInset, 0, 0);
        viewPager.setLayoutParams(layoutParams);
        viewPager.setAdapter(pagerAdapter);
        // Page 1 is the parameters page; page 0, the receipt page, sits to its left.
        viewPager.setCurrentItem(1, false);
        viewPager.addOnPageChangeListener(this);

        // Marking the tab strip as decor keeps the ViewPager from treating it as one of the pages.
        ViewPager.LayoutParams tabLayoutParams = (ViewPager.LayoutParams) viewPager.findViewById(R.id.tabStrip).getLayoutParams();
        tabLayoutParams.isDecor = true;

        dateField = (EditText) viewPager.findViewById(R.id.et_operation_date);
        dateField.setOnClickListener(this);
        timeField = (EditText) viewPager.findViewById(R.id.et_operation_time);
        timeField.setOnClickListener(this);
        dateContainer = viewPager.findViewById(R.id.operation_date_container);
        // A scheduled operation takes its date from the scheduler, so the plain date row is
        // hidden.
        if (isScheduled)
            dateContainer.setVisibility(View.GONE);
        sourceContainer = (LinearLayout) viewPager.findViewById(R.id.source_container);
        destinationContainer = (LinearLayout) viewPager.findViewById(R.id.destination_container);
        countField = (EditText) viewPager.findViewById(R.id.et_count);
        countField.setOnClickListener(this);
        sumField = (EditText) viewPager.findViewById(R.id.et_sum);
        sumField.setOnClickListener(this);
        commentField = (EditText) viewPager.findViewById(R.id.et_comment);
        totalSumText = (TextView) viewPager.findViewById(R.id.tv_total_sum);
        confirmedBox = (CheckBox) viewPager.findViewById(R.id.cb_confirmed);
        View addSourceButton = viewPager.findViewById(R.id.btn_add_source);
        addSourceButton.setOnClickListener(this);
        View addDestinationButton = viewPager.findViewById(R.id.btn_add_destination);
        addDestinationButton.setOnClickListener(this);
        View closeButton = viewPager.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);
        View saveButton = viewPager.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(this);

        // revealViewId names the button the user returned through, and that button is animated
        // back in.
        switch (revealViewId) {
            case R.id.btn_add_source:
                animateViewIn(addSourceButton);
                break;
            case R.id.btn_add_destination:
                animateViewIn(addDestinationButton);
                break;
        }
        applyTypeColor();
        // Transfers have no count, so the count field and its title are hidden.
        if (operationType == 2) {
            countField.setVisibility(View.GONE);
            viewPager.findViewById(R.id.tv_count_title).setVisibility(View.GONE);
        }

        currencyGroup = (RadioGroup) viewPager.findViewById(R.id.rg_currency_from);
        currencyGroup.setOnCheckedChangeListener(this);
        directRadio = (RadioButton) viewPager.findViewById(R.id.rb_currency_from_direct);
        reverseRadio = (RadioButton) viewPager.findViewById(R.id.rb_currency_from_reverse);
        rateField = (EditText) viewPager.findViewById(R.id.et_rate_value);
        rateField.setOnClickListener(this);
        toDirectText = (TextView) viewPager.findViewById(R.id.tv_currency_to_direct);
        toReverseText = (TextView) viewPager.findViewById(R.id.tv_currency_to_reverse);

        // Disables every child of the content and rate pages, then re-enables the close button so
        // a read-only screen can still be left.
        if (isReadOnly) {
            DimensionUtils.disableChildren((ViewGroup) viewPager.findViewById(R.id.card_content));
            DimensionUtils.disableChildren((ViewGroup) viewPager.findViewById(R.id.page_currency_rate));
            closeButton.setEnabled(true);
        }

        // If the saved view hierarchy holds state for R.id.scheduler, the view is recreated here
        // so the framework can restore that state into it by id.
        if (savedState != null) {
            SparseArray savedViews = savedState.getSparseParcelableArray("android:view_state");
            if (savedViews != null && savedViews.get(R.id.scheduler) != null) {
                addScheduler(false);
            }
        } else if (scheduler != null) {
            Parcelable schedulerState = scheduler.onSaveInstanceState();
            scheduler = null;
            addScheduler(false);
            scheduler.onRestoreInstanceState(schedulerState);
        }
        // Rebinds this fragment as the listener for pickers under the OPERATION_DATE and
        // OPERATION_TIME tags, the same tags that showDatePicker and showTimePicker use.
        EntityUtils.setDatePickerListener(getActivity().getFragmentManager(), this,
                new String[]{OPERATION_DATE});
        EntityUtils.setTimePickerListener(getActivity().getFragmentManager(), this,
                new String[]{OPERATION_TIME});

        cameraButton = viewPager.findViewById(R.id.btn_camera);
        receiptsButton = viewPager.findViewById(R.id.btn_receipts);
        galleryButton = viewPager.findViewById(R.id.btn_gallery);
        deleteButton = viewPager.findViewById(R.id.btn_delete);
        infoButton = viewPager.findViewById(R.id.btn_info);
        buyPremiumButton = viewPager.findViewById(R.id.btn_buy_premium);
        todayButton = viewPager.findViewById(R.id.btn_today);

        cameraButton.setOnClickListener(this);
        receiptsButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        buyPremiumButton.setOnClickListener(this);
        todayButton.setOnClickListener(this);
        receiptImage = (ImageView) viewPager.findViewById(R.id.pv_receipt);
        receiptImage.setOnClickListener(this);
        // The parameters page is measured in onKeyboardHeightChanged to decide how far the pager
        // must shift.
        pageParams = contentView.findViewById(R.id.page_params);
        return contentView;
    }

    @Override
    protected void onRevealEnd(boolean fromSavedInstance) {
        if (scheduler == null) {
            if (isCopy || isScheduled || operationId == -1) {
                addScheduler(fromSavedInstance);
            }
        }
        // For a new operation, and only while the preference checked by isExportEnabled is on, the
        // sum calculator opens by itself.
        if (operationId == -1 && isAdded() && AppPreferences.isExportEnabled()) {
            if (getArguments().getBoolean("autoOpenCalc", true)) {
                // The flag is written back into the arguments, so the calculator opens only once
                // per fragment instance, even after recreation.
                getArguments().putBoolean("autoOpenCalc", false);
                if (viewPager != null) {
                    // Posting with a 250 ms delay lets the reveal finish laying out before the
                    // dialog is shown.
                    viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (sumField != null) {
                                OperationAddEditFragment.this.onClick(sumField);
                            }
                        }
                    }, 250);
                }
            }
        }
    }

    private void addScheduler(boolean fromSavedInstance) {
        // The fixed id R.id.scheduler is what lets view-state restoration in createContent find
        // this view again.
        scheduler = new SchedulerView(getActivity());
        scheduler.setId(R.id.scheduler);
        scheduler.setOnSchedulerListener(this);
        if (isReadOnly)
            scheduler.setEnabled(false);
        // A new scheduled operation must stay scheduled, so the scheduler's checkbox is locked on.
        if (operationId == -1 && isScheduled) {
            scheduler.setSchedulerCheckedLocked();
        }
        scheduler.setStartDate(dateCalendar.get(Calendar.YEAR),
                dateCalendar.get(Calendar.MONTH), dateCalendar.get(Calendar.DATE));
        // Existing schedule values are applied here only on restoration; on a first load
        // onRequestSuccess applies them once the row arrives.
        if (isScheduled && fromSavedInstance && oldValues != null) {
            scheduler.setValuesFromContentValues(oldValues);
        }
        CardView schedulerContainer = (CardView) viewPager.findViewById(R.id.schedulerContainer);
        schedulerContainer.addView(scheduler);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // Copy wins over edit: a copy keeps the original operationId but is titled and later saved
        // as a new operation.
        toolbar.setTitle(isCopy ? R.string.copy_opeation :
                operationId == -1 ? R.string.create_opeation : R.string.edit_operation);

        if (savedState != null) {
            dateCalendar.setTimeInMillis(savedState.getLong(OPERATION_DATE));
            sourceId = savedState.getParcelable(SELECTED_SOURCE);
            destinationId = savedState.getParcelable(SELECTED_DESTINATION);
            oldValues = savedState.getParcelable(OLD_OPERATION);
        } else if (!isCopy && operationId == -1) {
            Bundle args = getArguments();
            switch (operationType) {
                case 0:
                    sourceId = args.containsKey(SELECTED_ACCOUNT) ? (EntityId) args.getParcelable(SELECTED_ACCOUNT) : sourceId;
                    destinationId = args.containsKey(SELECTED_ACCOUNT) ? (EntityId) args.getParcelable(SELECTED_CATEGORY) : destinationId;
                    break;
                case 1:
                    sourceId = args.containsKey(SELECTED_CATEGORY) ? (EntityId) args.getParcelable(SELECTED_CATEGORY) : sourceId;
                    destinationId = args.containsKey(SELECTED_ACCOUNT) ? (EntityId) args.getParcelable(SELECTED_ACCOUNT) : destinationId;
                    break;
                case 2:
                    sourceId = args.containsKey(SELECTED_ACCOUNT) ? (EntityId) args.getParcelable(SELECTED_ACCOUNT) : sourceId;
                    destinationId = args.containsKey(SELECTED_DEST_ACCOUNT) ? (EntityId) args.getParcelable(SELECTED_DEST_ACCOUNT) : destinationId;
                    break;
            }
            commentField.setText(args.getString(SELECTED_COMMENT));
            double sum = args.getDouble(SELECTED_SUM);
            if (sum > 0)
                sumField.setText(EntityUtils.formatPlain(sum));
            double rate = args.getDouble(SELECTED_RATE);
            if (rate > 0)
                rateField.setText(EntityUtils.formatPlain(rate));
            // The confirmed box is changed only if the caller sent SELECTED_CONFIRM, so its layout
            // default stays otherwise.
            if (args.containsKey(SELECTED_CONFIRM))
                confirmedBox.setChecked(args.getBoolean(SELECTED_CONFIRM));
            // The consumed keys are removed so the prefill cannot run again. SELECTED_SMS_ID
            // stays, because saveOperation reads it when the operation is saved.
            args.remove(SELECTED_ACCOUNT);
            args.remove(SELECTED_CATEGORY);
            args.remove(SELECTED_DEST_ACCOUNT);
            args.remove(SELECTED_SUM);
            args.remove(SELECTED_RATE);
            args.remove(SELECTED_COMMENT);
            args.remove(SELECTED_CONFIRM);
        }

        // New operations, and any launch after the first, go straight to the loaders; a first
        // launch for an existing row first queries that row, and onRequestSuccess starts the
        // loaders afterwards.
        if (operationId == -1 || !firstLaunch) {
            updateDateField();
            initCategoryLoader();
            initAccountLoader();
            loadReceiptImage();
        } else {
            // Scheduled operations are queried with scheduled=true appended to the item URI.
            Uri uri = !isScheduled ? getItemUri() :
                    getItemUri().buildUpon().appendQueryParameter("scheduled", "true").build();
            spiceManager.execute(new QueryTask(uri, null, null, null, null), this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EntityUtils.reportError(TAG);
    }

    @Override
    public void onStart() {
        // The listener is registered before super.onStart.
        spiceManager.setListener(this);
        super.onStart();
    }

    private void updateDateField() {
        // Pushing the start date to the scheduler keeps its start in line with the operation date.
        dateField.setText(EntityUtils.formatDate(dateCalendar));
        updateTimeField();
        if (scheduler != null)
            scheduler.setStartDate(dateCalendar.get(Calendar.YEAR),
                    dateCalendar.get(Calendar.MONTH),
                    dateCalendar.get(Calendar.DAY_OF_MONTH));
    }

    private void updateTimeField() {
        // In 12-hour mode the pattern is "h:mm a", giving something like "3:05 PM"; otherwise the
        // hour part comes from EntityUtils.getHourPattern and is followed by ":mm".
        boolean is24HourFormat = DateFormat.is24HourFormat(getActivity());
        String hour = !is24HourFormat ? "h" : EntityUtils.getHourPattern();
        String pattern = hour + ":mm" + (!is24HourFormat ? " a" : "");
        timeField.setText(DateFormat.format(pattern, dateCalendar));
    }

    @Override
    public void onDestroyView() {
        // Every listener attached in createContent is detached, so the old views keep no reference
        // to this fragment.
        super.onDestroyView();
        dateField.setOnClickListener(null);
        timeField.setOnClickListener(null);
        countField.setOnClickListener(null);
        sumField.setOnClickListener(null);
        currencyGroup.setOnCheckedChangeListener(null);
        rateField.setOnClickListener(null);
        viewPager.findViewById(R.id.btn_add_source).setOnClickListener(null);
        viewPager.findViewById(R.id.btn_add_destination).setOnClickListener(null);
        viewPager.findViewById(R.id.btn_close).setOnClickListener(null);
        viewPager.findViewById(R.id.btn_save).setOnClickListener(null);
        viewPager.removeOnPageChangeListener(this);
        cameraButton.setOnClickListener(null);
        receiptsButton.setOnClickListener(null);
        galleryButton.setOnClickListener(null);
        deleteButton.setOnClickListener(null);
        infoButton.setOnClickListener(null);
        buyPremiumButton.setOnClickListener(null);
        receiptImage.setOnClickListener(null);
        todayButton.setOnClickListener(null);
        if (scheduler != null)
            scheduler.setOnSchedulerListener(null);
    }

    @Override
    protected void onExitFinished() {
        // The adapter is dropped only once the exit animation has finished.
        viewPager.setAdapter(null);
    }

    private void initAccountLoader() {
        // initLoader reuses an existing loader and delivers its last cursor again, which
        // onLoadData accepts because createContent cleared the references.
        getLoaderManager().initLoader(SOURCE_LOADER_ID, null, this);
    }

    private void initCategoryLoader() {
        // Transfers use only accounts, so the category loader is never started for type 2.
        if (operationType != 2)
            getLoaderManager().initLoader(DESTINATION_LOADER_ID, null, this);
    }

    private void applyTypeColor() {
        // Red for type 0, green for type 1 and blue for type 2; any other type leaves the header
        // colour unchanged.
        switch (operationType) {
            case 0:
                setHeaderColor(ContextCompat.getColor(getContext(), R.color.red), false);
                break;
            case 1:
                setHeaderColor(ContextCompat.getColor(getContext(), R.color.green), false);
                break;
            case 2:
                setHeaderColor(ContextCompat.getColor(getContext(), R.color.blue), false);
                break;
        }
    }

    @Override
    public void onRequestSuccess(Cursor cursor) {
        if (cursor.moveToFirst()) {
            oldValues = new ContentValues();
            EntityUtils.copyCursorToValues(cursor, oldValues);
            String receiptFilename = oldValues.getAsString("receipt");
            // The row stores only the receipt file name; the full path is rebuilt from the
            // receipts directory.
            if (!TextUtils.isEmpty(receiptFilename))
                receiptPath = ReceiptImageUtils.getReceiptsDir() + File.separator + receiptFilename;
            loadReceiptImage();
            dateCalendar.setTime(EntityUtils.parseTimestamp(oldValues.getAsString("date")));
            updateDateField();
            if (isScheduled && scheduler != null)
                scheduler.setValuesFromContentValues(oldValues);
            // Ids restored from saved state take priority; otherwise type 1 reads its source from
            // categoryId and the others from fromAccountId, and type 0 reads its destination from
            // categoryId and the others from toAccountId.
            if (sourceId == null)
                sourceId = new EntityId("remoteId", oldValues.getAsString(operationType == 1 ?
                        "categoryId" : "fromAccountId"));
            if (destinationId == null)
                destinationId = new EntityId("remoteId", oldValues.getAsString(operationType == 0 ?
                        "categoryId" : "toAccountId"));
            sumField.setText(EntityUtils.formatPlain(oldValues.getAsDouble("sum")));
            commentField.setText(oldValues.getAsString("comment"));
            confirmedBox.setChecked(oldValues.getAsInteger("confirmed") == 1);
            // curdirCount has two meanings: for transfers 1 means direct conversion and any other
            // value reverse; for types 0 and 1 it is the count shown in the count field.
            double curdirCount = oldValues.getAsDouble("curdirCount");
            if (operationType == 2) {
                boolean isDirect = curdirCount == 1;
                // The listener is detached so checking a radio button here does not call
                // updateTotal before the cursors have loaded.
                currencyGroup.setOnCheckedChangeListener(null);
                if (isDirect)
                    directRadio.setChecked(true);
                else
                    reverseRadio.setChecked(true);
                currencyGroup.setOnCheckedChangeListener(this);
                double rate = oldValues.getAsDouble("currencyRate");
                // -1 is the value saveOperation stores when no rate applies, so the rate field is
                // left empty.
                if (rate != -1)
                    rateField.setText(EntityUtils.formatPlain(rate));
            } else {
                countField.setText(EntityUtils.formatPlain(curdirCount));
            }
        }
        // The row cursor is closed before the loaders start, since every needed value has already
        // been copied into oldValues.
        cursor.close();
        initCategoryLoader();
        initAccountLoader();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.et_operation_date:
                showDatePicker(dateCalendar, null, OPERATION_DATE);
                break;
            case R.id.et_operation_time:
                showTimePicker();
                break;
            case R.id.et_count:
                // Count bounds are 0.01 to 99999, the sum below allows up to 999999999999, and the
                // rate allows 0.000001 to 99999999; the view id is passed so onValueSelected knows
                // which field to fill.
                CalculatorDialog dialog = CalculatorDialog.newInstance(countField.getText().toString(), 0.01, 99999);
                putCurrencyArgs(dialog.getArguments());
                dialog.showFor(this, v.getId());
                break;
            case R.id.et_sum:
                dialog = CalculatorDialog.newInstance(sumField.getText().toString(), 0.01, 999999999999d);
                putCurrencyArgs(dialog.getArguments());
                dialog.showFor(this, v.getId());
                break;
            case R.id.et_rate_value:
                CalculatorDialog.show(this, rateField.getText().toString(),
                        v.getId(), 0.000001d, 99999999d);
                break;
            case R.id.btn_add_source:
                // targetCode -1 asks onReveal for an add screen on the source side and -2 on the
                // destination side.
                revealFromView(-1, v, -1, null);
                break;
            case R.id.btn_add_destination:
                revealFromView(-2, v, -1, null);
                break;
            case R.id.btn_close:
                getActivity().onBackPressed();
                break;
            case R.id.btn_save:
                saveOperation(null);
                break;
            case R.id.btn_camera:
                ReceiptSourceHelper.capture(this);
                break;
            case R.id.btn_receipts:
                ReceiptSourceHelper.browseReceipts(this);
                break;
            case R.id.btn_gallery:
                ReceiptSourceHelper.pickFromGallery(this);
                break;
            case R.id.btn_delete:
                // Clearing receiptPath means the next save stores the file name derived from a
                // null path, and the image shrinks back to the minimum height.
                receiptPath = null;
                ImageLoader.clear(receiptImage);
                ViewGroup.LayoutParams layoutParams = receiptImage.getLayoutParams();
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.min_receipt_height);
                receiptImage.setLayoutParams(layoutParams);
                break;
            case R.id.btn_info:
                // The help page suffix is empty for the Russian interface and "-en" otherwise.
                String lang = FinmonitorApp.instance.getLanguage().equals("ru") ? "" : "-en";
                EntityUtils.openUrl(getActivity(), String.format(Locale.getDefault(),
                        "http://receipt-help.example/receipts%s.htm", lang));
                break;
            case R.id.btn_buy_premium:
                ((BaseActivity) getActivity()).buyPremium();
                break;
            case R.id.btn_today:
                // Sets both date and time to now; setDate also updates the scheduler's start date.
                Calendar now = Calendar.getInstance();
                setDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
                setTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
                break;
            case R.id.pv_receipt:
                // The preview opens only with premium status and an attached receipt.
                if (isPremium && !TextUtils.isEmpty(receiptPath))
                    ReceiptSourceHelper.preview(this);
                break;
            case R.id.ll_account:
                // For accounts, the id selected on the tapped side is passed, and sourceId is
                // passed as a second id only when the destination side was tapped.
                int parentId = ((View) v.getParent()).getId();
                ItemPickerDialogFragment.show(this, 0, parentId,
                        parentId == R.id.source_container ? sourceId : destinationId,
                        parentId != R.id.source_container ? sourceId : null, false);
                break;
            case R.id.ll_category:
                parentId = ((View) v.getParent()).getId();
                // Category picker kind 1 is used for expenses and kind 2 otherwise.
                ItemPickerDialogFragment.show(this, operationType == 0 ? 1 : 2,
                        parentId,
                        parentId == R.id.source_container ? sourceId : destinationId, null, false);
                break;
        }
    }

    /**
     * Hands the calculator the full rows of both sides. For type 1 the source is a category, so it
     * is looked up in the category cursor; for type 2 both sides come from the account cursor.
     */
    private void putCurrencyArgs(Bundle extras) {
        extras.putInt("TYPE", operationType);
        switch (operationType) {
            case 0:
                putAccountArg(extras, "SOURCE", sourceCursor, EntityUtils.findPosition(sourceCursor, sourceId));
                putAccountArg(extras, "DESTINATION", destinationCursor, EntityUtils.findPosition(destinationCursor, destinationId));
                break;
            case 1:
                putAccountArg(extras, "SOURCE", destinationCursor, EntityUtils.findPosition(destinationCursor, sourceId));
                putAccountArg(extras, "DESTINATION", sourceCursor, EntityUtils.findPosition(sourceCursor, destinationId));
                break;
            case 2:
                putAccountArg(extras, "SOURCE", sourceCursor, EntityUtils.findPosition(sourceCursor, sourceId));
                putAccountArg(extras, "DESTINATION", sourceCursor, EntityUtils.findPosition(sourceCursor, destinationId));
                break;
        }
    }

    /**
     * Copies the cursor's current row; the index only decides whether anything is put, so a
     * missing cursor or an entity not found (-1) leaves the key absent.
     */
    private static void putAccountArg(Bundle extras, String key, Cursor source, int index) {
        if (source != null && index != -1) {
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(source, values);
            extras.putParcelable(key, values);
        }
    }

    /* Receipts */

    void launchCamera() {
        // Nothing happens when no app can handle the capture intent; otherwise the output file
        // path is kept so the result handler can send it on to cropping.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            FinmonitorApp.instance.markExternalLaunch(ContourFinder.TAG);
            File imageFile = ReceiptImageUtils.getReceiptFile(getContext());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, EntityUtils.getFileUri(getContext(), imageFile));
            tempReceiptPath = imageFile.getPath();
            startActivityForResult(intent, RESULT_CAMERA);
        }
    }

    void pickReceipt() {
        // The receipt activity's pick result comes back under RESULT_CROP_PHOTO with the chosen
        // path, like a finished crop.
        Intent intent = new Intent(getContext(), AddReceiptActivity.class);
        intent.setAction("ACTION_PICK");
        startActivityForResult(intent, RESULT_CROP_PHOTO);
    }

    void chooseFromGallery() {
        // Only images available on the device are offered, since the result must be resolved to a
        // local file path for cropping.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        Intent result = Intent.createChooser(intent, getString(R.string.choose));
        startActivityForResult(result, RESULT_GALLERY);
    }

    void openReceiptPreview() {
        Intent intent = new Intent(getContext(), ReceiptPreviewActivity.class);
        intent.putExtra("RECEIPT_IMAGE_PATH", receiptPath);
        startActivity(intent);
    }

    void showStorageDenied() {
        Toast.makeText(getContext(), R.string.external_storage_denied, Toast.LENGTH_LONG).show();
    }

    void showPermissionRationale(PermissionCallback callback) {
        EntityUtils.showPermissionDialog(getContext(), R.string.image_permission_explain, callback);
    }

    void showStorageNeverAsk() {
        EntityUtils.showSettingsDialog(getContext(), R.string.external_storage_denied_never_ask);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ReceiptSourceHelper.onPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result of any request is ignored, so the previous receipt stays
        // attached.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // Camera and gallery results are both turned into a crop request; only the crop result
            // sets receiptPath and reloads the image.
            case RESULT_CAMERA:
                Intent cropIntent = new Intent(getContext(), AddReceiptActivity.class);
                cropIntent.putExtra("RECEIPT_IMAGE_PATH", tempReceiptPath);
                cropIntent.setAction("ACTION_CROP");
                startActivityForResult(cropIntent, RESULT_CROP_PHOTO);
                break;
            case RESULT_CROP_PHOTO:
                receiptPath = data.getStringExtra("RECEIPT_IMAGE_PATH");
                loadReceiptImage();
                break;
            case RESULT_GALLERY:
                cropIntent = new Intent(getContext(), AddReceiptActivity.class);
                String photoPath = ReceiptImageUtils.getPathFromUri(getContext(), data.getData());
                // If the picked content cannot be resolved to a file path, an error toast is shown
                // and no crop is started.
                if (!TextUtils.isEmpty(photoPath)) {
                    cropIntent.putExtra("RECEIPT_IMAGE_PATH", photoPath);
                    cropIntent.setAction("ACTION_CROP");
                    startActivityForResult(cropIntent, RESULT_CROP_PHOTO);
                } else {
                    Toast.makeText(getContext(), R.string.operation_error, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private void loadReceiptImage() {
        // The time-based signature and disabled disk cache force a fresh load, since a crop can
        // rewrite a file at the same path.
        if (isPremium) {
            ImageLoader.with(this)
                    .load(receiptPath)
                    .signature(new ImageSignature(String.valueOf(System.currentTimeMillis())))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .dontAnimate()
                    .into(receiptImage);
        }
    }

    @Override
    protected void onReveal(int targetCode, long extra, BaseAddEditFragment.RevealParams revealParams, Bundle extraValues) {
        // The reveal circle starts 10 dp smaller than the radius passed in.
        revealParams.startRadius -= DimensionUtils.dpToPx(10);
        HeadlineAddEditFragment fragment;
        boolean isSource = targetCode == -1;
        // A category add screen is opened for the source of an income or the destination of an
        // expense; every other case opens an account add screen.
        if ((isSource && operationType == 1) ||
                (!isSource && operationType == 0)) {
            fragment = CategoryAddEditFragment.newInstance(extra, revealParams, EntityUtils.resolveThemeColor(
                    (Context) getActivity(), android.support.design.R.attr.colorAccent), 1005, false, false);
            fragment.getArguments().putInt(FIXED_TYPE, operationType);
        } else {
            fragment = AccountEditFragment.newInstance(extra, revealParams,
                    EntityUtils.resolveThemeColor((Context) getActivity(),
                            android.support.design.R.attr.colorAccent), 0, false);
        }
        // The child reports back to this fragment, and IS_SOURCE_INSERT tells sourceListener which
        // container to fill with the new entity.
        fragment.setTargetFragment(this, 0);
        fragment.getArguments().putBoolean(IS_SOURCE_INSERT, isSource);
        fragment.showIn(getFragmentManager());
    }

    /* Loader callbacks */

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // New operations list only visible accounts and non-archived categories; edits and copies
        // list all of them, so hidden or archived entities already referenced by the row can still
        // be found.
        switch (id) {
            case SOURCE_LOADER_ID:
                String selection = operationId == -1 && !isCopy ? "account.visible=1" : null;
                return new CursorLoader(getActivity(), AccountColumns.CONTENT_URI, null,
                        selection, null,
                        "currency.code COLLATE NOCASE, account.currencyId COLLATE NOCASE, account.name COLLATE NOCASE");
            case DESTINATION_LOADER_ID:
                selection = operationId == -1 && !isCopy ? "category.archive=0" : null;
                return new CursorLoader(getActivity(), CategoryColumns.CONTENT_URI, null,
                        selection, null,
                        "category.name COLLATE NOCASE");
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        // The raw callback types are cast and handed to onLoadData.
        onLoadData((Loader<Cursor>) loader, (Cursor) o);
    }

    public void onLoadData(Loader<Cursor> loader, Cursor cursor) {
        // A null cursor is ignored, leaving the containers as they were.
        if (cursor == null)
            return;
        final int id = loader.getId();
        switch (id) {
            case SOURCE_LOADER_ID:
                // The account cursor fills the source for expenses, the destination for incomes
                // and both sides for transfers; updateTotal follows because the currency symbol
                // comes from this cursor.
                if (sourceCursor != cursor) {
                    sourceCursor = cursor;
                    switch (operationType) {
                        case 0:
                            fillAccountContainer(id, sourceContainer);
                            break;
                        case 1:
                            fillAccountContainer(id, destinationContainer);
                            break;
                        case 2:
                            fillAccountContainer(id, sourceContainer);
                            fillAccountContainer(id, destinationContainer);
                            break;
                    }
                    updateTotal();
                }
                break;
            case DESTINATION_LOADER_ID:
                // The category cursor fills the destination for expenses and the source for
                // incomes; for transfers it is never loaded.
                if (destinationCursor != cursor) {
                    destinationCursor = cursor;
                    switch (operationType) {
                        case 0:
                            fillAccountContainer(id, destinationContainer);
                            break;
                        case 1:
                            fillAccountContainer(id, sourceContainer);
                            break;
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Closes the current cursor and nulls the field so later lookups treat the list as not
        // loaded.
        switch (loader.getId()) {
            case SOURCE_LOADER_ID:
                if (sourceCursor != null) {
                    sourceCursor.close();
                    sourceCursor = null;
                }
                break;
            case DESTINATION_LOADER_ID:
                if (destinationCursor != null) {
                    destinationCursor.close();
                    destinationCursor = null;
                }
                break;
        }
    }

    /**
     * Resolves which entity to show in root from the matching cursor, stores it as sourceId or
     * destinationId, and inflates its row; if none can be resolved, an empty message is shown
     * instead.
     */
    void fillAccountContainer(int id, ViewGroup root) {
        Cursor cursor = id == SOURCE_LOADER_ID ? sourceCursor : destinationCursor;
        boolean isSource = root == sourceContainer;
        EntityId entityId = isSource ? sourceId : destinationId;
        if (cursor != null && cursor.getCount() > 0) {
            if (entityId != null) {
                int index = EntityUtils.findPosition(cursor, entityId);
                if (index != -1) {
                    cursor.moveToPosition(index);
                    // An "_id" reference, as set after a fresh insert, is replaced by the row's
                    // remoteId, so saving always writes remote ids.
                    if (!"remoteId".equals(entityId.type)) {
                        entityId = new EntityId("remoteId", cursor.getString(cursor.getColumnIndex("remoteId")));
                    } else {
                        // For a new operation, a prefilled category whose type is neither 2 nor
                        // the operation type is swapped for a default one from findDefaultEntity.
                        if (!isCopy && operationId == -1 && id == DESTINATION_LOADER_ID) {
                            int type = cursor.getInt(cursor.getColumnIndex("type"));
                            if (type != 2 && type != operationType) {
                                entityId = findDefaultEntity(cursor);
                            }
                        }
                    }
                } else {
                    // Not found in the cursor: the placeholder is shown, and the stored id in the
                    // field is left unchanged.
                    entityId = null;
                }
            } else if (id == SOURCE_LOADER_ID) {
                entityId = findEntityFromCursor(cursor, isSource);
            } else {
                entityId = findDefaultEntity(cursor);
            }
            if (entityId != null) {
                if (isSource) {
                    sourceId = entityId;
                } else {
                    // pageSwitch is true when the destination changes. The pager jumps to the rate
                    // page only if the container already held a row, so the first fill loads the
                    // rates without moving the pager.
                    boolean pageSwitch = destinationId == null || !entityId.value.equals(destinationId.value);
                    destinationId = entityId;
                    if (operationType == 2)
                        updateCurrencyViews(pageSwitch && root.getChildCount() != 0, pageSwitch);
                }
                // The row view is built from the cursor's current row, so every branch above must
                // leave the cursor on the chosen entity.
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                View view = id == SOURCE_LOADER_ID ?
                        AccountChooserAdapter.createView(root.getContext(), root, values) :
                        CategoryPickerAdapter.createViewFromValues(root.getContext(), root, values);
                if (!isReadOnly)
                    view.setOnClickListener(this);
                else
                    DimensionUtils.disableChildren((ViewGroup) view);
                // Clears the container before adding the row, so it holds at most one row.
                root.removeAllViewsInLayout();
                root.addView(view);
                return;
            }
        }
        root.removeAllViewsInLayout();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_empty, root, false);
        ((TextView) view.findViewById(R.id.tv_empty_message)).setText(
                id == SOURCE_LOADER_ID ? R.string.no_accounts : R.string.no_categories);
        root.addView(view);
    }

    /**
     * Scans categories whose type matches the operation type or is 2, returning the first with
     * useDefault = 1 and owner "currentAccount" and otherwise the first match. For an expense over
     * rows [type 1 A, type 0 B, type 2 C marked default], A is skipped, B is remembered and C is
     * returned; with no match it returns null.
     */
    private EntityId findDefaultEntity(Cursor cursor) {
        String remoteId;
        EntityId firstEntity = null;
        if (cursor.moveToFirst()) {
            do {
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                if (operationType != type && type != 2)
                    continue;
                remoteId = cursor.getString(cursor.getColumnIndex("remoteId"));
                if (cursor.getInt(cursor.getColumnIndex("useDefault")) == 1 &&
                        "currentAccount".equals(cursor.getString(cursor.getColumnIndex("owner"))))
                    return new EntityId("remoteId", remoteId);
                if (firstEntity == null)
                    firstEntity = new EntityId("remoteId", remoteId);
            } while (cursor.moveToNext());
        }
        if (firstEntity != null)
            EntityUtils.findPosition(cursor, firstEntity);
        return firstEntity;
    }

    /**
     * Like findDefaultEntity, but for accounts and without a type filter. On the destination side
     * of a transfer it skips the current source, so both sides never start on the same account.
     * The caller has already checked that the cursor is not empty, so moveToFirst needs no check
     * here.
     */
    private EntityId findEntityFromCursor(Cursor cursor, boolean isSource) {
        EntityId excludeEntity = operationType == 2 && !isSource ? sourceId : null;
        String remoteId;
        EntityId firstEntity = null;
        cursor.moveToFirst();
        do {
            remoteId = cursor.getString(cursor.getColumnIndex("remoteId"));
            if (excludeEntity != null && remoteId.equals(excludeEntity.value))
                continue;
            if (cursor.getInt(cursor.getColumnIndex("useDefault")) == 1 &&
                    "currentAccount".equals(cursor.getString(cursor.getColumnIndex("owner"))))
                return new EntityId("remoteId", remoteId);
            if (firstEntity == null)
                firstEntity = new EntityId("remoteId", remoteId);
        } while (cursor.moveToNext());
        if (firstEntity != null)
            EntityUtils.findPosition(cursor, firstEntity);
        return firstEntity;
    }

    /* Operation currency transfer */

    private void updateCurrencyViews(boolean switchPage, boolean updateRates) {
        // Both accounts are looked up in the account cursor; if either is missing or the cursor is
        // not loaded, the pager and the labels stay unchanged.
        if (sourceCursor == null)
            return;
        int sourceIndex = EntityUtils.findPosition(sourceCursor, sourceId);
        int destIndex = EntityUtils.findPosition(sourceCursor, destinationId);
        if (sourceIndex == -1 || destIndex == -1)
            return;
        sourceCursor.moveToPosition(sourceIndex);
        String sourceCurrency = sourceCursor.getString(sourceCursor.getColumnIndex("currencyId"));
        String sourceSymbol = sourceCursor.getString(sourceCursor.getColumnIndex("symbol"));
        String sourceCode = sourceCursor.getString(sourceCursor.getColumnIndex("code"));
        sourceCursor.moveToPosition(destIndex);
        String destinationCurrency = sourceCursor.getString(sourceCursor.getColumnIndex("currencyId"));
        String destinationSymbol = sourceCursor.getString(sourceCursor.getColumnIndex("symbol"));
        String destinationCode = sourceCursor.getString(sourceCursor.getColumnIndex("code"));
        // Only different currency ids show the rate page. This changes the adapter's page count
        // and moves the scheduler page from position 2 to 3.
        if (!sourceCurrency.equals(destinationCurrency)) {
            pagerAdapter.setCurrencyRateVisible(true);
            if (switchPage)
                viewPager.setCurrentItem(2, true);
            if (updateRates)
                loadRates(sourceCode, destinationCode);
            // The radio labels name the currency converted from; the texts beside the rate show
            // the other currency for each direction.
            directRadio.setText(getString(R.string.currency_from, sourceSymbol));
            reverseRadio.setText(getString(R.string.currency_from, destinationSymbol));
            toDirectText.setText(destinationSymbol);
            toReverseText.setText(sourceSymbol);
        } else {
            pagerAdapter.setCurrencyRateVisible(false);
        }
    }

    private void loadRates(final String sourceCode, final String destinationCode) {
        // Reads both currencies' rates from the local rates table, applies them, then asks the
        // server for fresh values. A failed local query leaves the rate field as it was and skips
        // the server request.
        spiceManager.execute(new QueryTask(RateColumns.contentUri,
                null,
                "remoteId IN (?,?)",
                new String[]{sourceCode, destinationCode}, null), new RequestListener2<Cursor>() {
            @Override
            public void onRequestSuccess(Cursor result) {
                ContentValuesArrayList rates = new ContentValuesArrayList();
                if (result != null) {
                    if (result.moveToFirst()) {
                        do {
                            ContentValues values = new ContentValues();
                            DatabaseUtils.cursorRowToContentValues(result, values);
                            rates.add(values);
                        } while (result.moveToNext());
                    }
                    result.close();
                }
                applyRate(sourceCode, destinationCode, rates);
                loadRateFromServer(sourceCode, destinationCode);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }
        });
    }

    void loadRateFromServer(final String sourceCode, final String destinationCode) {
        // The server result goes through applyRate as well, so it overwrites the locally derived
        // value once it arrives.
        spiceManager.execute(new ApiRequest(EntityUtils.readPrivateField(spiceManager),
                        new RateUpdateRequest(sourceCode, destinationCode)),
                new RequestListener2<ContentValuesArrayList>() {
                    @Override
                    public void onRequestSuccess(ContentValuesArrayList rates) {
                        applyRate(sourceCode, destinationCode, rates);
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                    }
                });
    }

    void applyRate(String sourceCode, String destinationCode, ContentValuesArrayList rates) {
        // A null or empty list leaves the rate field unchanged.
        if (rates == null || rates.isEmpty())
            return;
        BigDecimal sourceRate = null, destinationRate = null;
        // Six significant digits with half-up rounding, used both for each stored rate and for the
        // quotient.
        MathContext mathContext = new MathContext(6, RoundingMode.HALF_UP);
        for (ContentValues item : rates) {
            String code = item.getAsString("remoteId");
            BigDecimal rate = new BigDecimal(item.getAsDouble("rate"), mathContext);
            if (sourceCode.equals(code)) {
                sourceRate = rate;
            } else if (destinationCode.equals(code)) {
                destinationRate = rate;
            }
        }
        if (sourceRate != null && destinationRate != null) {
            // Direct gives destinationRate / sourceRate, reverse the inverse. With rates 1 and
            // 75.5, direct shows 75.5 and reverse shows 0.0132450; if either code is missing from
            // the list, nothing is written.
            double result = directRadio.isChecked() ? destinationRate.divide(sourceRate, mathContext).doubleValue() :
                    sourceRate.divide(destinationRate, mathContext).doubleValue();
            rateField.setText(EntityUtils.formatPlain(result));
        }
    }

    /* Total value computation */

    private void updateTotal() {
        String sumLiteral = sumField.getText().toString();
        String rateLiteral = rateField.getText().toString();
        String symbol = "";

        if (operationType == 2) {
            // For transfers the symbol is the destination account's, because the converted amount
            // is in that account's currency.
            int index = EntityUtils.findPosition(sourceCursor, destinationId);
            if (index != -1) {
                sourceCursor.moveToPosition(index);
                symbol = sourceCursor.getString(sourceCursor.getColumnIndex("symbol"));
            }
            if (!EntityUtils.isNumericLiteral(sumLiteral) || (pagerAdapter.currencyRateVisible && !EntityUtils.isNumericLiteral(rateLiteral))) {
                totalSumText.setText(getString(R.string.total_value, EntityUtils.formatAmountWithUnit(0, symbol)));
            } else {
                double result = Double.parseDouble(sumLiteral);
                // Direct multiplies by the rate and reverse divides by it: a sum of 100 at rate
                // 75.5 gives 7550 direct and about 1.32 reverse. Without a rate page the sum is
                // shown as it is.
                if (pagerAdapter.currencyRateVisible) {
                    if (directRadio.isChecked())
                        result *= Double.parseDouble(rateLiteral);
                    else
                        result /= Double.parseDouble(rateLiteral);
                }
                totalSumText.setText(getString(R.string.total_value, EntityUtils.formatAmountWithUnit(result, symbol)));
            }
        } else {
            String countLiteral = countField.getText().toString();
            // For types 0 and 1 the symbol comes from whichever side is the account: sourceId for
            // expenses, destinationId for incomes.
            int index = EntityUtils.findPosition(sourceCursor, operationType == 0 ? sourceId : destinationId);
            if (index != -1) {
                sourceCursor.moveToPosition(index);
                symbol = sourceCursor.getString(sourceCursor.getColumnIndex("symbol"));
            }
            if (EntityUtils.isNumericLiteral(sumLiteral) && EntityUtils.isNumericLiteral(countLiteral)) {
                // For example, a sum of 12.5 with a count of 3 shows 37.5.
                double amount = Double.parseDouble(sumLiteral) * Double.parseDouble(countLiteral);
                totalSumText.setText(FinmonitorApp.instance.getString(R.string.total_value,
                        EntityUtils.formatAmountWithUnit(amount, symbol)));
            } else {
                totalSumText.setText(FinmonitorApp.instance.getString(R.string.total_value,
                        EntityUtils.formatAmountWithUnit(0, symbol)));
            }
        }
    }

    /* Add update data */

    private void saveOperation(ContentValues smsPayload) {
        if (sourceId == null) {
            DimensionUtils.playShakeAnimation(sourceContainer);
            return;
        } else if (destinationId == null) {
            DimensionUtils.playShakeAnimation(destinationContainer);
            return;
        }
        String countLiteral = countField.getText().toString();
        // Count is checked only for types 0 and 1, since the transfer layout hides it.
        if (operationType != 2 && !EntityUtils.isNumericLiteral(countLiteral)) {
            countField.setError(getString(R.string.empty_field_error));
            countField.requestFocus();
            return;
        }
        String sumLiteral = sumField.getText().toString();
        if (!EntityUtils.isNumericLiteral(sumLiteral)) {
            sumField.setError(getString(R.string.empty_field_error));
            sumField.requestFocus();
            DimensionUtils.playShakeAnimation(sumField);
            return;
        }
        String rateLiteral = rateField.getText().toString();
        // The rate is required only while the rate page is shown, and the pager moves there so the
        // error is visible.
        if (pagerAdapter.currencyRateVisible && !EntityUtils.isNumericLiteral(rateLiteral)) {
            viewPager.setCurrentItem(2, true);
            rateField.setError(getString(R.string.empty_field_error));
            rateField.requestFocus();
            DimensionUtils.playShakeAnimation(rateField);
            return;
        }
        ContentValues cv = new ContentValues();
        String date = EntityUtils.formatCalendarTimestamp(dateCalendar);
        double sum = Double.parseDouble(sumLiteral);
        cv.put("type", operationType);
        cv.put("date", date);
        switch (operationType) {
            case 0:
                cv.put("fromAccountId", sourceId.value);
                cv.put("categoryId", destinationId.value);
                cv.put("curdirCount", Double.parseDouble(countLiteral));
                break;
            case 1:
                cv.put("categoryId", sourceId.value);
                cv.put("toAccountId", destinationId.value);
                cv.put("curdirCount", Double.parseDouble(countLiteral));
                break;
            case 2:
                cv.put("fromAccountId", sourceId.value);
                cv.put("toAccountId", destinationId.value);
                // For transfers, -1 marks a reverse conversion, and a currencyRate of -1 means
                // both accounts share a currency; onRequestSuccess reads both markers back.
                cv.put("curdirCount", pagerAdapter.currencyRateVisible &&
                        !directRadio.isChecked() ? -1d : 1d);
                cv.put("currencyRate", pagerAdapter.currencyRateVisible ?
                        Double.parseDouble(rateLiteral) : -1d);
                break;
        }
        cv.put("sum", sum);
        cv.put("comment", commentField.getText().toString());
        cv.put("confirmed", confirmedBox.isChecked() ? 1 : 0);
        cv.put("fromSms", 0);
        // Only the file name is stored, not the directory.
        cv.put("receipt", EntityUtils.getFileName(receiptPath, false));
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        if (scheduler != null && scheduler.isSchedulerEnabled()) {
            ContentValues schedulerValues = scheduler.buildContentValues(0);
            // Invalid scheduler input returns null; the pager then jumps to the scheduler page,
            // which is index 3 when the rate page is present and 2 otherwise.
            if (schedulerValues == null) {
                viewPager.setCurrentItem(pagerAdapter.currencyRateVisible ? 3 : 2, true);
                return;
            }
            // A new or copied operation gets a fresh UUID that is both the task's remoteId and the
            // operation's taskId. An edit updates the existing task by taskDbId, resetting
            // workedCount and lastWorked.
            if (operationId == -1 || isCopy) {
                String taskId = UUID.randomUUID().toString();
                schedulerValues.put("remoteId", taskId);
                cv.put("taskId", taskId);
                batch.add(ContentProviderOperation.newInsert(TaskColumns.contentUri)
                        .withValues(schedulerValues)
                        .build());
            } else {
                long taskDbId = oldValues.getAsLong("taskDbId");
                schedulerValues.put("workedCount", 0);
                schedulerValues.put("lastWorked", "0000-00-00 00:00:00");
                Uri uri = ContentUris.withAppendedId(TaskColumns.contentUri, taskDbId)
                        .buildUpon()
                        .appendQueryParameter("manualUpdate", "true")
                        .build();
                batch.add(ContentProviderOperation.newUpdate(uri)
                        .withValues(schedulerValues)
                        .build());
            }
        } else if (operationType != 2) {
            if (oldValues != null && oldValues.getAsInteger("confirmed") == 1)
                addClearSumOperation(oldValues, batch, false);
            if (confirmedBox.isChecked()) {
                addClearSumOperation(cv, batch, true);
            }
        }
        // Runs only on a first save attempt for types 0 and 1. The category side is looked up in
        // the category cursor (destinationId for expenses, sourceId for incomes), and its _id,
        // owner and name are read from that row.
        if (smsPayload == null && operationType != 2) {
            int index = EntityUtils.findPosition(destinationCursor, operationType == 0 ? destinationId : sourceId);
            destinationCursor.moveToPosition(index);
            long accountId = destinationCursor.getLong(destinationCursor.getColumnIndex("_id"));
            String owner = destinationCursor.getString(destinationCursor.getColumnIndex("owner"));
            if ("currentAccount".equals(owner)) {
                // A new or copied operation carries the SMS id from the arguments; editing an
                // SMS-created operation whose categoryId changed asks the user first and returns,
                // and onConfirmResult calls this method again.
                if (operationId == -1 || isCopy) {
                    String smsId = getArguments().getString(SELECTED_SMS_ID);
                    if (!TextUtils.isEmpty(smsId)) {
                        smsPayload = new ContentValues();
                        smsPayload.put("smsIds", smsId);
                        smsPayload.put("_id", accountId);
                    }
                } else if (oldValues != null && oldValues.getAsInteger("fromSms") == 1 &&
                        !oldValues.getAsString("categoryId").equals(cv.getAsString("categoryId"))) {
                    String accountTitle = destinationCursor.getString(destinationCursor.getColumnIndex("name"));
                    SmsIdConfirmDialog.showSmsIdConfirm(this, oldValues.getAsString("comment"), accountId, accountTitle);
                    return;
                }
            }
        }
        // An existing operation is updated in place. New operations and copies are inserted with
        // the arguments as extras, and an analytics event "newOperation" is logged.
        if (operationId != -1 && !isCopy) {
            spiceManager.execute(new UpdateTask(getItemUri(), cv, null, null, batch, smsPayload), null);
        } else {
            AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
            logger.logEvent("newOperation");
            spiceManager.execute(new InsertWithValues(OperationContract.baseUri, cv,
                    getArguments(), batch, smsPayload), null);
        }
        leaveScreen();
    }

    /**
     * Queues an update of the purpose data for one operation row, adding it to or subtracting it
     * from the clear sum. It takes the currency from the row's account and the group from its
     * category.
     */
    private void addClearSumOperation(ContentValues cv,
                                      ArrayList<ContentProviderOperation> batch,
                                      boolean addToClearSum) {
        try {
            // The account side is fromAccountId for expenses and toAccountId for incomes.
            EntityId accountId = new EntityId("remoteId", operationType == 0 ?
                    cv.getAsString("fromAccountId") :
                    cv.getAsString("toAccountId"));
            int index = EntityUtils.findPosition(sourceCursor, accountId);
            sourceCursor.moveToPosition(index);
            EntityId categoryId = new EntityId("remoteId", cv.getAsString("categoryId"));
            index = EntityUtils.findPosition(destinationCursor, categoryId);
            destinationCursor.moveToPosition(index);
            String currencyId = sourceCursor.getString(sourceCursor.getColumnIndex("currencyId"));
            String groupId = destinationCursor.getString(destinationCursor.getColumnIndex("groupId"));
            ContentValues values = new ContentValues(cv);
            values.put("currencyId", currencyId);
            values.put("groupId", groupId);
            batch.add(ContentProviderOperation
                    .newUpdate(PurposeContract.baseUri.buildUpon()
                            .appendQueryParameter(addToClearSum ? "addToClearSum" : "substractClearSum", "true")
                            .build())
                    .withValues(values)
                    .build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewPicked(int containerId, String remoteId, View child) {
        if (!isReadOnly)
            child.setOnClickListener(this);
        else
            DimensionUtils.disableChildren((ViewGroup) child);
        switch (containerId) {
            case R.id.source_container:
                sourceId = new EntityId("remoteId", remoteId);
                sourceContainer.removeAllViews();
                sourceContainer.addView(child);
                if (operationType == 2) {
                    // Picking the destination account as a transfer source clears the destination;
                    // refilling through the account loader then calls findEntityFromCursor, which
                    // picks another account.
                    if (destinationId != null && sourceId.value.equals(destinationId.value)) {
                        destinationId = null;
                        fillAccountContainer(SOURCE_LOADER_ID, destinationContainer);
                    } else {
                        updateCurrencyViews(true, true);
                    }
                }
                break;
            case R.id.destination_container:
                destinationId = new EntityId("remoteId", remoteId);
                destinationContainer.removeAllViews();
                destinationContainer.addView(child);
                if (operationType == 2) {
                    updateCurrencyViews(true, true);
                }
                break;
        }
        updateTotal();
    }

    /**
     * Receives the entity inserted by a child add screen and selects it by "_id".
     * fillAccountContainer then converts it to a remoteId once the loaded cursor contains the row.
     */
    private final RequestListener2<InsertResult> sourceListener = new RequestListener2<InsertResult>() {
        @Override
        public void onRequestSuccess(InsertResult result) {
            Uri uri = result.uri;
            boolean isSource = result.extras.getBoolean(IS_SOURCE_INSERT);
            String scheme = uri.getLastPathSegment();
            // The URI's last path segment tells an account insert apart from a category insert,
            // and with it which loader's cursor to search.
            boolean isAccount = "account".equals(scheme);
            if (isSource) {
                sourceId = new EntityId("_id", result.id);
            } else {
                // A destination account created while no source is chosen is not selected.
                if (isAccount && sourceId == null)
                    return;
                destinationId = new EntityId("_id", result.id);
            }
            LinearLayout container = isSource ? sourceContainer : destinationContainer;
            int loaderId = isAccount ? SOURCE_LOADER_ID : DESTINATION_LOADER_ID;
            fillAccountContainer(loaderId, container);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
        }
    };

    @Override
    public void onResult(InsertTask task) {
        spiceManager.execute(task, sourceListener);
    }

    @Override
    public void onSchedulerEnabledChanged(boolean enabled) {
        // An enabled scheduler supplies the date, so the plain date row is hidden while it is on.
        dateContainer.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onStartDateChanged(int year, int month, int day) {
        dateCalendar.set(Calendar.YEAR, year);
        dateCalendar.set(Calendar.MONTH, month);
        dateCalendar.set(Calendar.DAY_OF_MONTH, day);
        dateField.setText(EntityUtils.formatDate(dateCalendar));
    }

    /**
     * Shown through the activity's fragment manager under the given tag, which onDateSet uses to
     * route the result; commitAllowingStateLoss lets it open even after state has been saved.
     */
    private void showDatePicker(Calendar calendar, Calendar maxCalendar, String tag) {
        DatePickerDialog datePicker = DatePickerDialog.newInstance(this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        datePicker.setThemeDark(defaultSharedPreferences.getBoolean("dark_theme", false));
        if (maxCalendar != null) {
            datePicker.setMaxDate(maxCalendar);
        }

        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        ft.add(datePicker, tag);
        ft.commitAllowingStateLoss();
    }

    private void showTimePicker() {
        TimePickerDialog timePicker = TimePickerDialog.newInstance(this,
                dateCalendar.get(Calendar.HOUR_OF_DAY),
                dateCalendar.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(getActivity()));
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        timePicker.setThemeDark(defaultSharedPreferences.getBoolean("dark_theme", false));

        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        ft.add(timePicker, OPERATION_TIME);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // A date after the dialog's maximum is ignored; the only caller passes no maximum.
        if (datePickerDialog.getMaxDate() != null) {
            if (AppContext.isAfterDay(new GregorianCalendar(year, month, day), datePickerDialog.getMaxDate()))
                return;
        }

        String tag = datePickerDialog.getTag();
        switch (tag) {
            case OPERATION_DATE:
                setDate(year, month, day);
                break;
        }
    }

    @Override
    public void onTimeSet(TimePickerDialog dialog, int hourOfDay, int minute, int second) {
        setTime(hourOfDay, minute);
    }

    private void setDate(int year, int month, int day) {
        onStartDateChanged(year, month, day);
        if (scheduler != null)
            scheduler.setStartDate(year, month, day);
    }

    private void setTime(int hourOfDay, int minute) {
        dateCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        dateCalendar.set(Calendar.MINUTE, minute);
        updateTimeField();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Moving between pages hides the keyboard, which also lets onKeyboardHeightChanged reset
        // the pager shift.
        hideKeyboard();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        updateTotal();
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
    }

    @Override
    public void onValueSelected(String value, int sourceId) {
        switch (sourceId) {
            case R.id.et_sum:
                sumField.setError(null);
                sumField.setText(value);
                break;
            case R.id.et_rate_value:
                rateField.setError(null);
                rateField.setText(value);
                break;
            case R.id.et_count:
                countField.setError(null);
                countField.setText(value);
                break;
        }
        updateTotal();
    }

    @Override
    protected boolean canDelete() {
        return !isReadOnly && !isCopy && operationId != -1;
    }

    @Override
    protected Uri getItemUri() {
        return ContentUris.withAppendedId(OperationContract.baseUri, operationId);
    }

    @Override
    public void onConfirmResult(boolean accepted, String smsId, long accountId, String accountTitle) {
        ContentValues smsPayload = new ContentValues();
        if (accepted) {
            smsPayload.put("_id", accountId);
            smsPayload.put("smsIds", smsId);
            saveOperation(smsPayload);
        } else {
            saveOperation(smsPayload);
        }
    }

    @Override
    public void onServiceConnected(Object binder) {
        spiceManager.execute(new BillingRequest(binder), BillingRequest.CACHE_KEY,
                0L, new RequestListener2<Void>() {
                    @Override
                    public void onRequestSuccess(Void aVoid) {
                        setPremium(true);
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        setPremium(false);
                    }
                });
    }

    @Override
    public void onServiceError(int errorCode) {
        setPremium(false);
    }

    /**
     * Enables the receipt buttons, shows either the receipt image or the premium prompt, and
     * reloads the image, since loadReceiptImage does nothing without premium status.
     */
    protected void setPremium(boolean premium) {
        isPremium = premium;
        loadReceiptImage();
        cameraButton.setEnabled(premium);
        receiptsButton.setEnabled(premium);
        galleryButton.setEnabled(premium);
        deleteButton.setEnabled(premium);
        viewPager.findViewById(R.id.premium).setVisibility(premium ? View.GONE : View.VISIBLE);
        buyPremiumButton.setVisibility(!premium ? View.VISIBLE: View.GONE);
        receiptImage.setVisibility(!premium ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onKeyboardHeightChanged(int keyboardHeight) {
        // Shifting applies only to the parameters page; on other pages any shift is undone.
        if (getView() == null)
            return;
        if (viewPager.getCurrentItem() != 1) {
            viewPager.setTranslationY(0);
            return;
        }
        // Subtracting the current translation measures from the unshifted position. For example,
        // with a root of 1920 px and a keyboard of 800 px the visible height is 1120; a page top
        // of 600 and height of 700 end at 1300, so the pager moves up by 180.
        if (keyboardHeight > 0) {
            int rootViewHeight = getView().getHeight();
            int contentViewHeight = rootViewHeight - keyboardHeight;
            int[] contentContainerPos = new int[2];
            pageParams.getLocationInWindow(contentContainerPos);
            // Shift the pager up so the parameters page stays above the keyboard
            if (getFragmentManager().findFragmentByTag(ItemPickerDialogFragment.TAG) == null &&
                    contentContainerPos[1] - viewPager.getTranslationY() + pageParams.getHeight() > contentViewHeight) {
                int delta = contentContainerPos[1] - (int) viewPager.getTranslationY() +
                        pageParams.getHeight() - contentViewHeight;
                viewPager.setTranslationY(-delta);
                commentField.requestFocus();
            }
        } else if (keyboardHeight == 0) {
            viewPager.setTranslationY(0);
            pageParams.requestFocus();
        }
    }

    @Override
    protected boolean usesContentMargin() {
        return false;
    }

    /**
     * The pages are fixed children of the layout, found by id, not created views. Position 0 is
     * the receipt, 1 the parameters, 2 the rate page when shown and otherwise the scheduler, and 3
     * the scheduler when the rate page is shown.
     */
    static class OperationPagerAdapter extends PagerAdapter {

        private final int operationType;
        private final boolean hasScheduler;
        /**
         * Set through setCurrencyRateVisible, which notifies the pager so positions and page count
         * are recalculated.
         */
        boolean currencyRateVisible;

        public OperationPagerAdapter(int operationType, boolean hasScheduler) {
            this.operationType = operationType;
            this.hasScheduler = hasScheduler;
        }

        public void setCurrencyRateVisible(boolean currencyRateVisible) {
            this.currencyRateVisible = currencyRateVisible;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // For example, a visible rate page with a scheduler gives 4 pages, and neither gives
            // 2.
            int count = currencyRateVisible ? 3 : 2;
            return hasScheduler ? count + 1 : count;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            switch (position) {
                case 1:
                    return container.findViewById(R.id.page_params);
                case 2:
                    return container.findViewById(currencyRateVisible ? R.id.page_currency_rate : R.id.page_scheduler);
                case 3:
                    return container.findViewById(R.id.page_scheduler);
                case 0:
                default:
                    return container.findViewById(R.id.page_receipt);
            }
        }

        @Override
        public int getItemPosition(Object object) {
            switch (((View) object).getId()) {
                case R.id.page_receipt:
                    return POSITION_UNCHANGED;
                case R.id.page_scheduler:
                    return hasScheduler ? (currencyRateVisible ? 3 : 2) : POSITION_NONE;
                case R.id.page_currency_rate:
                    return currencyRateVisible ? 2 : POSITION_NONE;
                case R.id.page_params:
                    return POSITION_UNCHANGED;
            }

            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 1:
                    return FinmonitorApp.instance.getString(operationType == 0 ? R.string.expense_parameters :
                            operationType == 1 ? R.string.income_parameters : R.string.transfer_parameters);
                case 2:
                    return FinmonitorApp.instance.getString(currencyRateVisible ? R.string.currency_rate : R.string.scheduler);
                case 3:
                    return FinmonitorApp.instance.getString(R.string.scheduler);
                case 0:
                default:
                    return FinmonitorApp.instance.getString(R.string.receipt);
            }
        }

        @Override
        public Parcelable saveState() {
            Bundle bundle = new Bundle();
            bundle.putBoolean("CURRENCY_RATE_VISIBLE", currencyRateVisible);
            return bundle;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            currencyRateVisible = ((Bundle) state).getBoolean("CURRENCY_RATE_VISIBLE");
            notifyDataSetChanged();
        }
    }
}
