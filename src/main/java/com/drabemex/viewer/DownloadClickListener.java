/*
 * Starts a satellite list download when the button is tapped. Nothing on screen is updated here; a
 * refresh happens only when the data source reports a change.
 */
package com.drabemex.viewer;

import android.view.View;

import app.util.AppUtilsKt;

/**
 * Download button: fetches the satellite list now. The date shown follows through
 * SettingsChangeListener once SatelliteCache changes.
 */
public class DownloadClickListener implements View.OnClickListener {
    public final SettingsActivity activity;

    public DownloadClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AppUtilsKt.downloadSatellitesIfConnected();
    }
}
