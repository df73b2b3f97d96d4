/*
 * Backs a list preference with an int or float Settings entry found by the preference key. The
 * constructor selects the entry matching the stored number, and the change listener parses the
 * chosen entry value back into that setting.
 */
package com.drabemex.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.astro.Settings;

public class NumericListPreference extends ListPreference {

    public final Object setting;

    @SuppressWarnings("ConstantConditions")
    public NumericListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        /* the value is kept in Settings, not in the preference storage */
        setPersistent(false);
        setting = Settings.findSetting(getKey());
        if (setting instanceof Settings.IntSetting) {
            setValue(Integer.toString(((Settings.IntSetting) setting).getInt()));
        }
        if (setting instanceof Settings.FloatSetting) {
            final float val = ((Settings.FloatSetting) setting).getFloat();
            // Float settings are matched by parsed value, so an entry written "1.0" or "1" selects
            // 1.0f; with no match the value stays unset, with several the last wins, and a
            // non-numeric entry value throws NumberFormatException.
            for (CharSequence entry : getEntryValues()) {
                float num = Float.parseFloat(entry.toString());
                if (Float.compare(num, val) == 0) {
                    setValue(entry.toString());
                }
            }
        }

        setOnPreferenceChangeListener(this::onNumericChanged);
    }

    public final boolean onNumericChanged(Preference pref, Object newVal) {
        if (setting instanceof Settings.FloatSetting) {
            float number = Float.parseFloat(newVal.toString());
            ((Settings.FloatSetting)setting).setFloat(number);
        }
        if (setting instanceof Settings.IntSetting) {
            int number = Integer.parseInt(newVal.toString());
            ((Settings.IntSetting)setting).setInt(number);
        }
        return true;
    }
}
