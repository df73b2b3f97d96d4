/*
 * Stores the minimum elevation as a float whenever a spinner entry is chosen. The entry's position
 * is multiplied by five to get degrees.
 */
package com.drabemex.viewer;

import android.view.View;
import android.widget.AdapterView;

import app.astro.Settings;

/**
 * Minimum elevation spinner: entries go in steps of 5 degrees from 0, the inverse of
 * SettingsActivity's position = elevation / 5.
 */
public class ElevationSelectedListener implements AdapterView.OnItemSelectedListener {
    public final SettingsActivity activity;

    public ElevationSelectedListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Worked example: position 3 stores 15 degrees, and the screen maps 15 back to position 3.
        Settings.MIN_ELEVATION.setFloat(position * 5f);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
