/*
 * Stand-in for wdullaer's material DatePickerDialog: a platform DialogFragment showing the
 * platform date picker dialog (dark or light, limited to the min/max dates) that hands the chosen
 * date to its OnDateSetListener. Its settings live in the arguments so that they survive a
 * re-creation; the listener is set again by the host (EntityUtils.setDatePickerListener).
 */
package com.wdullaer.materialdatetimepicker.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerDialog extends DialogFragment
        implements android.app.DatePickerDialog.OnDateSetListener {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener listener;

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear,
                                               int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", monthOfYear);
        args.putInt("day", dayOfMonth);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        this.listener = listener;
    }

    public void setThemeDark(boolean themeDark) {
        getArguments().putBoolean("themeDark", themeDark);
    }

    public void setMinDate(Calendar calendar) {
        getArguments().putSerializable("minDate", calendar);
    }

    public Calendar getMinDate() {
        return (Calendar) getArguments().getSerializable("minDate");
    }

    public void setMaxDate(Calendar calendar) {
        getArguments().putSerializable("maxDate", calendar);
    }

    public Calendar getMaxDate() {
        return (Calendar) getArguments().getSerializable("maxDate");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(),
                args.getBoolean("themeDark") ? android.R.style.Theme_Material_Dialog
                        : android.R.style.Theme_Material_Light_Dialog,
                this, args.getInt("year"), args.getInt("month"), args.getInt("day"));
        Calendar minDate = getMinDate();
        if (minDate != null) {
            dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
        }
        Calendar maxDate = getMaxDate();
        if (maxDate != null) {
            dialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
        }
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (listener != null) {
            listener.onDateSet(this, year, month, dayOfMonth);
        }
    }
}
