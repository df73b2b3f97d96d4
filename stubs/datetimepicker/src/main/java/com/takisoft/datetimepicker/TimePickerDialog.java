/*
 * Local stand-in for com.takisoft.datetimepicker:datetimepicker, which no package registry serves.
 * It holds only what preferencex-datetimepicker 1.1.0 calls (TimePickerPreferenceDialogFragmentCompat):
 * this constructor, OnTimeSetListener, onClick and the inherited setButton. The picking itself is
 * done by the platform's android.widget.TimePicker.
 */
package com.takisoft.datetimepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.takisoft.datetimepicker.widget.TimePicker;

public class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute);
    }

    private final TimePicker timePicker;
    private final OnTimeSetListener timeSetListener;

    public TimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute,
            boolean is24HourView) {
        super(context);
        timeSetListener = listener;
        timePicker = new TimePicker(getContext());
        timePicker.setIs24HourView(is24HourView);
        timePicker.setCurrentHour(hourOfDay);
        timePicker.setCurrentMinute(minute);
        setView(timePicker);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
    }

    /**
     * The positive button hands the picked time to the listener; the negative one cancels.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE) {
            if (timeSetListener != null) {
                timeSetListener.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
            }
        } else if (which == BUTTON_NEGATIVE) {
            cancel();
        }
    }
}
