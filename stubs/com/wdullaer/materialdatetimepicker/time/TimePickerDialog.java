/*
 * Stand-in for wdullaer's material TimePickerDialog: a platform DialogFragment showing the
 * platform time picker dialog (dark or light, 12 or 24 hours) that hands the chosen time to its
 * OnTimeSetListener (seconds are always 0). Its settings live in the arguments so that they
 * survive a re-creation; the listener is set again by the host (EntityUtils.setTimePickerListener).
 */
package com.wdullaer.materialdatetimepicker.time;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.TimePicker;

public class TimePickerDialog extends DialogFragment
        implements android.app.TimePickerDialog.OnTimeSetListener {

    public interface OnTimeSetListener {
        void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second);
    }

    private OnTimeSetListener listener;

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute,
                                               boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        Bundle args = new Bundle();
        args.putInt("hour", hourOfDay);
        args.putInt("minute", minute);
        args.putBoolean("is24Hour", is24HourMode);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    public void setOnTimeSetListener(OnTimeSetListener listener) {
        this.listener = listener;
    }

    public void setThemeDark(boolean themeDark) {
        getArguments().putBoolean("themeDark", themeDark);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new android.app.TimePickerDialog(getActivity(),
                args.getBoolean("themeDark") ? android.R.style.Theme_Material_Dialog
                        : android.R.style.Theme_Material_Light_Dialog,
                this, args.getInt("hour"), args.getInt("minute"), args.getBoolean("is24Hour"));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (listener != null) {
            listener.onTimeSet(this, hourOfDay, minute, 0);
        }
    }
}
