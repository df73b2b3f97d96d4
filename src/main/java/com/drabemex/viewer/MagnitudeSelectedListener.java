/*
 * Stores the magnitude limit chosen in the spinner, writing only when it differs from the stored
 * value. The limit for a position comes from activity.magnitudeForIndex.
 */
package com.drabemex.viewer;

import android.view.View;
import android.widget.AdapterView;

import app.astro.Settings;

/**
 * Magnitude limit spinner: SettingsActivity.magnitudeForIndex gives the limit, NaN (the last
 * entry) for no limit. NaN never equals itself, so it is compared here to store it only once.
 */
public class MagnitudeSelectedListener implements AdapterView.OnItemSelectedListener {
    public final SettingsActivity activity;

    public MagnitudeSelectedListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        float limit = activity.magnitudeForIndex(position);
        // Float.compare returns 0 for NaN against NaN, where != would report them unequal.
        // Re-selecting "no limit" therefore writes nothing.
        if (Float.compare(limit, Settings.MAG_LIMIT.getFloat()) != 0) {
            Settings.MAG_LIMIT.setFloat(limit);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
