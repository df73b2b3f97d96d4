/*
 * A dialog preference that edits a time of day, stored as minutes since midnight in the
 * AppSettings entry named by its key, through a 24-hour TimePicker. The summary shows the value as
 * HH:MM. Only ColorPalette entries are handled: for any other value the picker opens at its own
 * default, confirming saves nothing and no summary is set.
 */
package com.drabemex.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.drabemex.base.App;
import com.drabemex.base.ColorPalette;
import com.drabemex.base.AppSettings;

public class TimeSettingControl extends DialogPreference {

// FIELDS --------------------------------------------------------------------------------------

	private Object value;
	/**
	 * Created in onCreateDialogView and read back in onDialogClosed.
	 */
	private TimePicker timePicker;

// CONSTRUCTION --------------------------------------------------------------------------------

	public TimeSettingControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		value = AppSettings.forKey(getKey());
		setPersistent(false);
		updateSummary();
	}

// IMPLEMENTATION ------------------------------------------------------------------------------

	private void updateSummary() {
		if (value instanceof ColorPalette) {
			int minutes = ((ColorPalette)value).getInt();
			// For example, 545 minutes gives 545 / 60 = 9 and 545 % 60 = 5, so the summary is
			// "09:05".
			String text = String.format("%02d", minutes / 60) + ":"
					+ String.format("%02d", minutes % 60);
			setSummary(text);
		}
	}

// Overridden ----------------------------------------------------------------------------------

	@Override
	public View onCreateDialogView() {
		timePicker = new TimePicker(App.getAppContext());
		timePicker.setIs24HourView(true);
		if (value instanceof ColorPalette) {
			int minutes = ((ColorPalette)value).getInt();
			// Splits the stored minutes into hour and minute the same way as the summary.
			timePicker.setCurrentHour(minutes / 60);
			timePicker.setCurrentMinute(minutes % 60);
		}
		return timePicker;
	}

	@Override
	protected void onDialogClosed(boolean result) {
		super.onDialogClosed(result);
		// Cancelling leaves the stored value unchanged.
		if (result) {
			if (value instanceof ColorPalette) {
				// The value is stored as h * 60 + m; for example, 21:30 becomes 1290, so it stays
				// within 0 to 1439.
				int h = timePicker.getCurrentHour();
				int m = timePicker.getCurrentMinute();
				((ColorPalette)value).setInt(h * 60 + m);
				updateSummary();
			}
		}
	}

}
