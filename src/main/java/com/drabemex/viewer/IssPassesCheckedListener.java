/*
 * Copies the checkbox state straight into Settings.ISS_VISIBLE_PASSES_ONLY on every change. No
 * screen refresh is triggered from here.
 */
package com.drabemex.viewer;

import android.widget.CompoundButton;

import app.astro.Settings;

/**
 * ISS checkbox: checked shows only the visible ISS passes (Settings.ISS_VISIBLE_PASSES_ONLY).
 */
public class IssPassesCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsActivity activity;

    public IssPassesCheckedListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        Settings.ISS_VISIBLE_PASSES_ONLY.setBoolean(isChecked);
    }
}
