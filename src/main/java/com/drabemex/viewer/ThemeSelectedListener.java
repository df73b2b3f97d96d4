/*
 * Stores the theme chosen in the spinner as the night-mode flag and restarts the screen when that
 * flag changes. Position 0 maps to true and any other position to false.
 */
package com.drabemex.viewer;

import android.view.View;
import android.widget.AdapterView;

import app.astro.Settings;

/**
 * Theme spinner: position 0 is the night theme, position 1 the day theme. A change recreates
 * the screen, so that onCreate applies the new theme.
 */
public class ThemeSelectedListener implements AdapterView.OnItemSelectedListener {
    public final SettingsActivity activity;

    public ThemeSelectedListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // setBoolean's result gates the restart. A spinner also reports its initial selection;
        // when that matches the stored value, no change is reported and no recreate loop starts.
        if (Settings.NIGHT_MODE.setBoolean(position == 0)) {
            activity.recreate();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
