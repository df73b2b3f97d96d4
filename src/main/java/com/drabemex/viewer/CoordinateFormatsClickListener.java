/*
 * Shows a dialog listing the coordinate formats that the coordinates input accepts. The dialog has
 * only an OK button with a null listener, which simply dismisses it.
 */
package com.drabemex.viewer;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * "Formats" button next to the coordinates input: shows the coordinate formats the parser accepts.
 */
public class CoordinateFormatsClickListener implements View.OnClickListener {
    public final SettingsActivity activity;

    public CoordinateFormatsClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.settings_coords_formats)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
