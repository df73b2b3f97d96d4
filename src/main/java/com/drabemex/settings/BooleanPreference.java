/*
 * Binds a checkbox to the Settings entry named by its preference key. The constructor copies the
 * stored boolean into the checkbox, and the change listener writes each new value back.
 */
package com.drabemex.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import app.astro.Settings;

public class BooleanPreference extends CheckBoxPreference {

    public final Object setting;

    public BooleanPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        /* the value is kept in Settings, not in the preference storage */
        setPersistent(false);
        setting = Settings.findSetting(getKey());
        if (setting instanceof Settings.BooleanSetting) {
            setChecked(((Settings.BooleanSetting) setting).getBoolean());
        }

        setOnPreferenceChangeListener(this::onSettingChanged);
    }

    /**
     * Always returns true, so the checkbox accepts the change; when the key matched no
     * BooleanSetting, nothing is written.
     */
    public final boolean onSettingChanged(Preference pref, Object newVal) {
        if (setting instanceof Settings.BooleanSetting) {
            ((Settings.BooleanSetting) setting).setBoolean((Boolean) newVal);
        }
        return true;
    }
}
