/*
 * A list preference that mirrors the AppSettings entry named by its key instead of storing its own
 * value. At construction it selects the entry matching the setting's current integer or float,
 * then hands user changes to a ListSettingChangeListener, and its summary shows the chosen entry's
 * label.
 */
package com.drabemex.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.drabemex.base.ColorPalette;
import com.drabemex.base.FloatSetting;
import com.drabemex.base.AppSettings;

public class ListSettingControl extends ListPreference {

	// FIELDS --------------------------------------------------------------------------------------

	Object value;

	// CONSTRUCTION --------------------------------------------------------------------------------

	public ListSettingControl(Context context) {
		super(context);
		applySettings();
	}

	public ListSettingControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		applySettings();
	}

	private void applySettings() {
		// Nothing goes to SharedPreferences; the AppSettings object holds the real value.
		setPersistent(false);
		value = AppSettings.forKey(getKey());
		if (value instanceof ColorPalette) {
			setValue(Integer.toString(((ColorPalette)value).getInt()));
		}
		if (value instanceof FloatSetting) {
			float f = ((FloatSetting)value).getFloat();
			// Entry values are parsed as floats, so "1" and "1.0" both match a setting of 1.0. If
			// several match, the last one wins; if none match, no value is selected.
			for (CharSequence entry : getEntryValues()) {
				if (Float.compare(Float.parseFloat(entry.toString()), f) == 0) {
					setValue(entry.toString());
				}
			}
		}
		setOnPreferenceChangeListener(new ListSettingChangeListener(this));
	}

	@Override
	public CharSequence getSummary() {
		// Shows the human-readable label of the selected entry rather than its stored value
		// string.
		return super.getEntry();
	}

}
