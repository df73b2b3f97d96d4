/*
 * Switches the location mode from a spinner and shows only the matching input. The position is
 * stored as the mode first. GPS mode then stores the device's last fix if one exists. Finally, the
 * address field and the coordinates layout are each shown only for their own position.
 */
package com.drabemex.viewer;

import android.location.Location;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.drabemex.settings.LocationSettingsActivity;

import app.astro.Settings;
import app.data.LocationSource;

/**
 * Location mode spinner: the position is the Settings.LOCATION_MODE value (0 GPS, 1 address,
 * 2 coordinates, 3 locator), and only the input of the chosen mode is shown. GPS stores the
 * device's last known fix, when there is one, as the location screen does.
 */
public class LocationModeSelectedListener implements AdapterView.OnItemSelectedListener {
    public final SettingsActivity activity;
    public final EditText addressInput;
    public final View coordinatesLayout;

    public LocationModeSelectedListener(SettingsActivity activity, EditText addressInput, View coordinatesLayout) {
        this.activity = activity;
        this.addressInput = addressInput;
        this.coordinatesLayout = coordinatesLayout;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Settings.LOCATION_MODE.setInt(position);
        // Only position 0 reads a fix; the other modes leave fix null and skip storing.
        Location fix = position == 0 ? LocationSource.getLastKnownLocation() : null;
        // With no last known fix, GPS mode keeps whatever location was stored before.
        if (fix != null) {
            LocationSettingsActivity.storeLocation(LocationSource.toLocationData(fix), false, 0);
        }
        // Positions 0 and 3 show neither input, because both visibility tests fail for them.
        addressInput.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
        coordinatesLayout.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
