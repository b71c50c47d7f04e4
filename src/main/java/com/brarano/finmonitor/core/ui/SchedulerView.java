/*
 * Builds a vertical form for a repeating schedule: a start date, a repeat period, a finish rule, a
 * notification time and a report-in-future flag, all switched on by a checkbox. Three calendars
 * hold the chosen start date, finish date and notification time. Date and time pickers, shown as
 * fragments on the host Activity, write back into these calendars through onDateSet and onTimeSet,
 * and the setters copy each value into its text field. Spinner choices decide which sub-fields are
 * visible, and the checkbox together with the view's own enabled state decides whether the inputs
 * can be edited. buildContentValues checks the form and turns it into a ContentValues row, and
 * setValuesFromContentValues loads such a row back.
 */
package com.brarano.finmonitor.core.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.brarano.finmonitor.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

import unnamed.AppContext;
import unnamed.EntityUtils;
import unnamed.DimensionUtils;

public class SchedulerView extends LinearLayout implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

	/**
	 * Starts from AppContext.getTodayStart. setStartDate changes only its year, month and day, so
	 * the time of day it started with is kept.
	 */
	private final Calendar startDateCalendar;
	/**
	 * Starts from AppContext.getTodayEnd. It is always written to the output row, even when the
	 * finish type does not use a date.
	 */
	private final Calendar finishDateCalendar;
	/**
	 * Only the hour and minute are set through setNotificationTime, so the date part stays at the
	 * moment the view was created.
	 */
	private final Calendar notificationTimeCalendar;
	
	private final CheckBox schedulerCheckBox;
	private final EditText startDateField;
	private final EditText periodField;
	private final Spinner periodTypeSpinner;
	private final Spinner finishTypeSpinner;
	private final EditText finishCountField;
	private final EditText finishDateField;
	private final Spinner notificationTypeSpinner;
	private final EditText notificationTimeField;
	private final CheckBox reportInFutureCheckBox;

	/**
	 * Stays null until setOnSchedulerListener is called. While it is null, onClick opens no
	 * pickers.
	 */
	private SchedulerListener listener;
	
	/**
	 * Holds the effective flag, which is the checkbox state combined with isEnabled(). It is not
	 * simply whether the checkbox is checked.
	 */
	private boolean schedulerEnabled;
	
	public SchedulerView(Context context) {
		this(context, null);
	}

	public SchedulerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

    public SchedulerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);

        int mainPadding = getResources().getDimensionPixelSize(R.dimen.main_padding);
        setPadding(mainPadding, DimensionUtils.dpToPx(10), mainPadding, mainPadding);

        // The layout must be inflated before the findViewById lookups below, or they would all
        // return null.
        inflate(getContext(), R.layout.view_scheduler, this);

        startDateCalendar = AppContext.getTodayStart();
        finishDateCalendar = AppContext.getTodayEnd();
        notificationTimeCalendar = Calendar.getInstance();

        schedulerCheckBox = (CheckBox) findViewById(R.id.cb_enable_scheduler);
        startDateField = (EditText) findViewById(R.id.et_start_date);
        periodField = (EditText) findViewById(R.id.et_period);
        periodTypeSpinner = (Spinner) findViewById(R.id.sp_period_type);
        finishTypeSpinner = (Spinner) findViewById(R.id.sp_finish_type);
        finishCountField = (EditText) findViewById(R.id.et_count_before_finish);
        finishDateField = (EditText) findViewById(R.id.et_finish_date);
        notificationTypeSpinner = (Spinner) findViewById(R.id.sp_notification_type);
        notificationTimeField = (EditText) findViewById(R.id.et_notification_time);
        reportInFutureCheckBox = (CheckBox) findViewById(R.id.cb_report_in_future);

        // schedulerEnabled is still false here, so every input and label starts disabled until the
        // checkbox is checked.
        setSchedulerEnabledInternal(schedulerEnabled);

        schedulerCheckBox.setOnCheckedChangeListener(this);
        periodTypeSpinner.setOnItemSelectedListener(this);
        finishTypeSpinner.setOnItemSelectedListener(this);
        notificationTypeSpinner.setOnItemSelectedListener(this);

        startDateField.setOnClickListener(this);
        // Fills the field from the calendar, because the pickers only ever show the calendars and
        // never parse the text.
        startDateField.setText(EntityUtils.formatDate(startDateCalendar));

        finishDateField.setOnClickListener(this);
        finishDateField.setText(EntityUtils.formatDate(finishDateCalendar));

        notificationTimeField.setOnClickListener(this);
        setNotificationTime(notificationTimeCalendar.get(Calendar.HOUR_OF_DAY), notificationTimeCalendar.get(Calendar.MINUTE));

        // The context must be an Activity, or this cast throws. The same cast is made each time a
        // picker is shown.
        FragmentManager fm = ((Activity) context).getFragmentManager();
        // Attaches this view to picker fragments that already exist under these tags. The tags
        // must match the ones used in showDatePicker, onClick and onDateSet.
        EntityUtils.setDatePickerListener(fm, this, new String[]{"START_DATE", "FINISH_DATE"});
        EntityUtils.setTimePickerListener(fm, this, new String[]{"NOTIFICATION_TIME"});
    }

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
		// Runs before the listener is told, so the listener sees the inputs already enabled or
		// disabled.
		setSchedulerEnabledInternal(checked);
		if (listener != null) {
			listener.onSchedulerEnabledChanged(checked);
		}
	}
	
	/**
	 * Hides the notification section and the report-in-future checkbox. The notification values
	 * are still read by buildContentValues.
	 */
	public void setPurposeMode() {
		findViewById(R.id.tv_notification_label).setVisibility(View.GONE);
		findViewById(R.id.notification_container).setVisibility(View.GONE);
		reportInFutureCheckBox.setVisibility(View.GONE);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
			case R.id.sp_period_type:
				// Period position 0 means no repeat: it hides the finish rule and the period
				// field. Any other position shows them and moves focus to the period field.
				if (position == 0) {
					findViewById(R.id.tv_finish_label).setVisibility(View.GONE);
					findViewById(R.id.finish_container).setVisibility(View.GONE);
                    periodField.setVisibility(View.GONE);
				} else {
					findViewById(R.id.tv_finish_label).setVisibility(View.VISIBLE);
					findViewById(R.id.finish_container).setVisibility(View.VISIBLE);
                    periodField.setVisibility(View.VISIBLE);
                    periodField.requestFocus();
				}
				
				break;
			case R.id.sp_finish_type:
				// Finish position 0 shows neither field, 1 shows the count field and 2 shows the
				// date field.
				switch (position) {
					case 0:
						finishCountField.setVisibility(View.GONE);
						finishDateField.setVisibility(View.GONE);
						break;
					case 1:
						finishCountField.setVisibility(View.VISIBLE);
						finishDateField.setVisibility(View.GONE);
						break;
					case 2:
						finishCountField.setVisibility(View.GONE);
						finishDateField.setVisibility(View.VISIBLE);
						break;
				}
				
				break;
			case R.id.sp_notification_type:
				// Notification position 0 hides the time field. buildContentValues then writes an
				// empty notifyTime.
				notificationTimeField.setVisibility(position == 0 ? View.GONE: View.VISIBLE);
				break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) { }
	
	private void setSchedulerEnabledInternal(boolean schedulerEnabled) {
		// Both conditions must hold. For example, a checked box inside a disabled view still
		// leaves every input disabled. The scheduler checkbox itself is never changed here.
		this.schedulerEnabled = schedulerEnabled && isEnabled();
		
		startDateField.setEnabled(this.schedulerEnabled);
		periodField.setEnabled(this.schedulerEnabled);
		periodTypeSpinner.setEnabled(this.schedulerEnabled);
		finishTypeSpinner.setEnabled(this.schedulerEnabled);
		finishCountField.setEnabled(this.schedulerEnabled);
		finishDateField.setEnabled(this.schedulerEnabled);
		notificationTypeSpinner.setEnabled(this.schedulerEnabled);
		notificationTimeField.setEnabled(this.schedulerEnabled);
		reportInFutureCheckBox.setEnabled(this.schedulerEnabled);
		
		findViewById(R.id.tv_period_label).setEnabled(this.schedulerEnabled);
		findViewById(R.id.tv_finish_label).setEnabled(this.schedulerEnabled);
		findViewById(R.id.tv_notification_label).setEnabled(this.schedulerEnabled);
	}
	
	/**
	 * Used when an existing schedule is being edited: the scheduler stays on and the user cannot
	 * turn it off.
	 */
	public void setSchedulerCheckedLocked() {
		schedulerCheckBox.setChecked(true);
		schedulerCheckBox.setEnabled(false);
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		
		final SavedState state = new SavedState(superState);
		state.startDateMillis = startDateCalendar.getTimeInMillis();
		state.finishDateMillis = finishDateCalendar.getTimeInMillis();
		state.notificationTimeMillis = notificationTimeCalendar.getTimeInMillis();
		// The lock flag is taken from whether the checkbox is enabled, which
		// setSchedulerCheckedLocked turns off.
		state.schedulerLocked = !schedulerCheckBox.isEnabled();
		
		return state;
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The cast throws if the state passed in was not produced by onSaveInstanceState above.
		final SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		
		// Only the calendars are restored. The date and time text fields are not rewritten from
		// them here.
		startDateCalendar.setTimeInMillis(savedState.startDateMillis);
		finishDateCalendar.setTimeInMillis(savedState.finishDateMillis);
		notificationTimeCalendar.setTimeInMillis(savedState.notificationTimeMillis);
		schedulerCheckBox.setEnabled(!savedState.schedulerLocked);
	}

	public boolean isSchedulerEnabled() {
		return schedulerEnabled;
	}

	@Override
	public void onClick(View view) {
		// Clicks are ignored until a listener is set, which also keeps onDateSet's call to
		// onStartDateChanged from running with a null listener when the picker came from here.
		if (listener != null) {
			switch (view.getId()) {
				case R.id.et_finish_date:
					// The start date calendar is passed as the finish picker's minimum date, so
					// the finish date cannot be set before the start.
					showDatePicker(finishDateCalendar, startDateCalendar, "FINISH_DATE");
					break;
				case R.id.et_start_date:
					// The start picker's minimum date is the current moment, so past days cannot
					// be chosen.
					showDatePicker(startDateCalendar, Calendar.getInstance(), "START_DATE");
					break;
				case R.id.et_notification_time:
					TimePickerDialog datePickerDialog = TimePickerDialog.newInstance(this,
							notificationTimeCalendar.get(Calendar.HOUR_OF_DAY),
							notificationTimeCalendar.get(Calendar.MINUTE),
							DateFormat.is24HourFormat(getContext()));
					datePickerDialog.setThemeDark(PreferenceManager
							.getDefaultSharedPreferences(getContext()).getBoolean(
									"dark_theme", false));
					FragmentTransaction ft = ((Activity)getContext()).getFragmentManager().beginTransaction();
					ft.add(datePickerDialog, "NOTIFICATION_TIME");
					// Uses commitAllowingStateLoss so a click that arrives after the Activity has
					// saved its state does not throw.
					ft.commitAllowingStateLoss();
					break;
			}
		}
	}

    /**
     * The maxDate argument is applied with setMinDate. A null value leaves the picker with no
     * minimum date.
     */
    private void showDatePicker(Calendar initDate, Calendar maxDate, String tag) {
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(SchedulerView.this,
                initDate.get(Calendar.YEAR), initDate.get(Calendar.MONTH), initDate.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setThemeDark(PreferenceManager
                .getDefaultSharedPreferences(getContext()).getBoolean(
                        "dark_theme", false));
        if (maxDate != null) {
            datePickerDialog.setMinDate(maxDate);
        }
        FragmentTransaction ft = ((Activity)getContext()).getFragmentManager().beginTransaction();
        ft.add(datePickerDialog, tag);
        ft.commitAllowingStateLoss();
    }

	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // Ignores the picked day when the dialog has a minimum date and AppContext.isBeforeOrEqual
        // returns true for the day against it. The tag decides which calendar is updated.
        if (datePickerDialog.getMinDate() == null || !AppContext.isBeforeOrEqual(new GregorianCalendar(year, month, day), datePickerDialog.getMinDate())) {
            switch (datePickerDialog.getTag()) {
                case "START_DATE":
                    // The listener is told before setStartDate runs, so it sees the new date
                    // before the fields and the finish date change.
                    listener.onStartDateChanged(year, month, day);
                    setStartDate(year, month, day);
                    break;
                case "FINISH_DATE":
                    setFinishDate(year, month, day);
                    break;
            }
        }
	}

	@Override
	public void onTimeSet(TimePickerDialog timePickerDialog, int hour, int minute, int second) {
		// The seconds value from the picker is dropped.
		setNotificationTime(hour, minute);
	}
	
	/**
	 * Checks the form in order: start date, period, finish count, finish date. The first failure
	 * puts an error on its field and returns null, so a null result means "fix the form". For
	 * example, period type 2 with period "3", finish type 1 with count "5" and notification type 0
	 * gives periodValue 3, finishCount 5 and notifyTime "". Period type 0 writes -1 as the period
	 * value.
	 */
	public ContentValues buildContentValues(int purposeId) {
		// Rejects a start date that AppContext.isBeforeOrEqual judges to be at or before the
		// current moment, comparing the full timestamp and not just the day.
		if (AppContext.isBeforeOrEqual(startDateCalendar, Calendar.getInstance())) {
			startDateField.setError(getContext().getString(R.string.must_more_today));
			startDateField.requestFocus();
			return null;
		} 
		
		int schedulerType = periodTypeSpinner.getSelectedItemPosition();
		String periodValue = periodField.getText().toString();
		if (schedulerType != 0) {
            // A value that fails the digits check counts as empty. Only then can parseInt be
            // reached.
            if (!EntityUtils.isDigitsOnly(periodValue)) {
                periodField.setError(getContext().getString(R.string.empty_field_error));
                periodField.requestFocus();
                return null;
            } else if (Integer.parseInt(periodValue) < 1) {
				periodField.setError(getContext().getString(R.string.must_more_1));
				periodField.requestFocus();
				return null;
			}
		}
		
		int finishType = finishTypeSpinner.getSelectedItemPosition();
		String finishCount = finishCountField.getText().toString();
		if (finishType == 1) {
            if (!EntityUtils.isDigitsOnly(finishCount)) {
                finishCountField.setError(getContext().getString(R.string.empty_field_error));
                finishCountField.requestFocus();
                return null;
            } else if (Integer.parseInt(finishCount) < 1) {
				finishCountField.setError(getContext().getString(R.string.must_more_1));
				finishCountField.requestFocus();
				return null;
			}
		}
		
		if (finishType == 2) {
			// A finish date equal to the start date is accepted. Only an earlier one is rejected.
			// Unlike the other checks, focus is not moved to the field.
			if (finishDateCalendar.before(startDateCalendar)) {
				finishDateField.setError(getContext().getString(R.string.must_more_start_date));
				return null;
			}
		}
		
		int notificationType = notificationTypeSpinner.getSelectedItemPosition();
		
		ContentValues values = new ContentValues();
		values.put("type", purposeId);
		values.put("initDate", EntityUtils.formatCalendarTimestamp(startDateCalendar));
        values.put("periodType", schedulerType);
        // Uses -1 as the "unused" value for a period or count that does not apply to the chosen
        // type.
        values.put("periodValue", schedulerType == 0 ? -1: Integer.parseInt(periodValue));
        values.put("finishType", finishType);
        values.put("finishCount", finishType != 1 ? -1 : Integer.parseInt(finishCount));
        values.put("finishDate", EntityUtils.formatCalendarTimestamp(finishDateCalendar));
        values.put("notifyType", notificationType);
        values.put("notifyTime", notificationType == 0 ? "": EntityUtils.formatTime(notificationTimeCalendar));
        values.put("reportInFuture", reportInFutureCheckBox.isChecked() ? 1 : 0);
        // A new random id is made on every call, so two calls on the same form give different
        // workId values.
        values.put("workId", UUID.randomUUID().toString());
		
		return values;
	}
	
	public void setOnSchedulerListener(SchedulerListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Also resets the finish date to the same day, so any earlier finish date is replaced whenever
	 * the start changes.
	 */
	public void setStartDate(int year, int month, int day) {
		startDateCalendar.set(Calendar.YEAR, year);
		startDateCalendar.set(Calendar.MONTH, month);
		startDateCalendar.set(Calendar.DAY_OF_MONTH, day);
		
		startDateField.setText(EntityUtils.formatDate(startDateCalendar));
		// Clears an error left on the field by buildContentValues.
		startDateField.setError(null);
		
		setFinishDate(year, month, day);
	}
	
	public void setFinishDate(int year, int month, int day) {
		finishDateCalendar.set(Calendar.YEAR, year);
		finishDateCalendar.set(Calendar.MONTH, month);
		finishDateCalendar.set(Calendar.DAY_OF_MONTH, day);
		
		finishDateField.setText(EntityUtils.formatDate(finishDateCalendar));
	}
	
	public void setNotificationTime(int hour, int minute) {
		notificationTimeCalendar.set(Calendar.HOUR_OF_DAY, hour);
		notificationTimeCalendar.set(Calendar.MINUTE, minute);
		updateNotificationTimeLabel();
	}
	
	private void updateNotificationTimeLabel() {
		boolean is24Hour = DateFormat.is24HourFormat(this.getContext());
		// The 12-hour pattern is "h:mm a", for example 21:05 shows as "9:05 PM". The 24-hour
		// pattern takes its hour part from EntityUtils.getHourPattern.
		notificationTimeField.setText(DateFormat.format((is24Hour ? EntityUtils.getHourPattern(): "h") + ":mm" + (is24Hour ? "": " a"), notificationTimeCalendar));
	}
    
    /**
     * Expects a row that has initDate, periodType, finishType, taskFinishDate, notifyType,
     * notifyTime and reportInFuture. getAsInteger returns null for a missing integer key, and
     * unboxing that throws.
     */
    public void setValuesFromContentValues(ContentValues values) {
        // The scheduler is locked on before any field is filled, so the inputs are enabled while
        // the values are loaded.
        setSchedulerCheckedLocked();
        
        startDateCalendar.setTime(EntityUtils.parseTimestamp(values.getAsString("initDate")));
        startDateField.setText(EntityUtils.formatDate(startDateCalendar));
        
        int periodType = values.getAsInteger("periodType");
        // Selecting a spinner item fires onItemSelected, which shows or hides the matching fields
        // just as a user's choice would.
        periodTypeSpinner.setSelection(periodType);
        if (periodType != 0) {
            periodField.setText(values.getAsString("periodValue"));
        }
        
        int finishType = values.getAsInteger("finishType");
        finishTypeSpinner.setSelection(finishType);
        if (finishType == 1) {
            finishCountField.setText(values.getAsString("finishCount"));
        }
        
        finishDateCalendar.setTime(EntityUtils.parseTimestamp(values.getAsString("taskFinishDate")));
        finishDateField.setText(EntityUtils.formatDate(finishDateCalendar));
        
        int notificationType = values.getAsInteger("notifyType");
        notificationTypeSpinner.setSelection(notificationType);
        
        String notificationTime = values.getAsString("notifyTime");
        // An empty notifyTime keeps the current time in the calendar and the label.
        if (!TextUtils.isEmpty(notificationTime)) {
            notificationTimeCalendar.setTime(EntityUtils.parseTime(notificationTime));
            updateNotificationTimeLabel();
        } 
       
        reportInFutureCheckBox.setChecked(values.getAsInteger("reportInFuture") == 1);
    }

    @Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		// The new enabled value is passed on as the scheduler flag itself, so the checkbox's
		// checked state is not consulted here.
		setSchedulerEnabledInternal(enabled);
	}

	/**
	 * Carries the calendar timestamps and the lock flag across a view state save and restore.
	 */
	public static class SavedState extends BaseSavedState {
		
		long startDateMillis;
		long finishDateMillis;
		long notificationTimeMillis;
		boolean schedulerLocked;
		
		public SavedState(Parcelable superState) {
			super(superState);
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			
			out.writeLong(startDateMillis);
			out.writeLong(finishDateMillis);
			out.writeLong(notificationTimeMillis);
			out.writeByte((byte) (schedulerLocked ? 1 : 0));
		}
		
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
		
		SavedState(Parcel in) {
			super(in);
			
			startDateMillis = in.readLong();
			finishDateMillis = in.readLong();
			notificationTimeMillis = in.readLong();
			// The byte is 1 when locked and 0 when not, as writeToParcel writes it.
			schedulerLocked = in.readByte() == 1;
		}
	}
	
	/**
	 * Callbacks for a start date picked in the dialog and for the scheduler checkbox being
	 * toggled.
	 */
	public interface SchedulerListener {
		
		void onStartDateChanged(int year, int month, int day);
		
		void onSchedulerEnabledChanged(boolean enabled);
	}
}
