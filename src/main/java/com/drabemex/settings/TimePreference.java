/*
 * Keeps a time-picker preference on an int Settings entry counting minutes since midnight,
 * splitting it into hours and minutes on load and joining them on change. The static block
 * registers the library's time picker dialog fragment for this class.
 */
package com.drabemex.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.takisoft.preferencex.PreferenceFragmentCompat;
import com.takisoft.preferencex.TimePickerPreference;

import app.astro.Settings;
import com.takisoft.preferencex.TimePickerPreferenceDialogFragmentCompat;

public class TimePreference extends TimePickerPreference
{
    public final Object setting;

    static {
        PreferenceFragmentCompat.registerPreferenceFragment(TimePreference.class, TimePickerPreferenceDialogFragmentCompat.class);
    }

    @SuppressWarnings("ConstantConditions")
    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        /* the value is kept in Settings, not in the preference storage */
        setPersistent(false);
        setting = Settings.findSetting(getKey());

        if (setting instanceof Settings.IntSetting) {
            int val = ((Settings.IntSetting)setting).getInt();
            // Example: a stored 615 becomes 615 / 60 = 10 hours and 615 % 60 = 15 minutes.
            setTime(val / 60, val % 60);
        }

        setOnPreferenceChangeListener(this::onTimeChanged);
    }

    public final boolean onTimeChanged(Preference pref, Object newVal) {
        if (setting instanceof Settings.IntSetting) {
            TimeWrapper time = (TimeWrapper)newVal;
            // The reverse of the constructor: 10:15 gives 10 * 60 + 15 = 615.
            int total = (time.hour * 60) + time.minute;
            ((Settings.IntSetting)setting).setInt(total);
        }
        return true;
    }
}
