/*
 * Local stand-in for com.takisoft.datetimepicker:datetimepicker, which no package registry serves:
 * the picker widget type handed to TimePickerDialog.OnTimeSetListener, here the platform widget.
 */
package com.takisoft.datetimepicker.widget;

import android.content.Context;
import android.util.AttributeSet;

public class TimePicker extends android.widget.TimePicker {
    public TimePicker(Context context) {
        super(context);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
