/*
 * Stores the chosen sky chart mode from the spinner. The spinner position is written unchanged as
 * the Settings.SKYCHART_MODE integer, so the order of the entries must match the mode numbers.
 */
package com.drabemex.viewer;

import android.view.View;
import android.widget.AdapterView;

import app.astro.Settings;

/**
 * Sky chart projection spinner: the position is the Settings.SKYCHART_MODE value (0 unflipped,
 * 1 mirrored, 2 flipped by the device's tilt, as ChartView reads it).
 */
public class SkychartSelectedListener implements AdapterView.OnItemSelectedListener {
    public final SettingsActivity activity;

    public SkychartSelectedListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // No comparison is made first, so every selection callback writes the value, even when it
        // is unchanged.
        Settings.SKYCHART_MODE.setInt(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
