/*
 * Parses the coordinates field when Done or Enter is pressed and stores the parsed point as the
 * location. A successful parse keeps the typed text as the station name and refreshes the screen
 * through activity.showLocation. A failed parse only changes the hint. In both cases the field is
 * then emptied.
 */
package com.drabemex.viewer;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.drabemex.settings.LocationSettingsActivity;

import app.astro.Coordinates;
import app.orbit.GroundStation;

/**
 * Coordinates input: Done or Enter parses the text with the location screen's parser and stores
 * it as that screen does (coordinates mode, the text as name, fixed height of 200).
 */
public class CoordinatesActionListener implements TextView.OnEditorActionListener {
    public final SettingsActivity activity;

    public CoordinatesActionListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE ||
            actionId == EditorInfo.IME_NULL && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
        {
            String text = view.getText().toString();
            if (!text.isEmpty()) {
                // parseCoordinates returns null for text it cannot read, which sends control to
                // the failure hint below.
                Coordinates coords = LocationSettingsActivity.CoordinatesInput.parseCoordinates(text);
                if (coords != null) {
                    // The raw text, not a reformatted form, becomes the name, so the location
                    // shows what the user typed.
                    LocationSettingsActivity.storeLocation(
                            GroundStation.fromLatLon(text, "", coords.latitude, coords.longitude), true, 2);
                    view.setHint(R.string.settings_coords_hint);
                    activity.showLocation();
                } else {
                    view.setHint(R.string.settings_coords_parser_fail);
                }
                // The field is cleared after both outcomes, so the hint set above becomes visible
                // as the result message.
                view.setText("");
            }
        }
        return false;
    }
}
