/*
 * Handles the address field on the settings screen by turning typed text into a stored location.
 * Pressing Done or Enter blanks and disables the field, then runs a GeocodeTask on the thread pool
 * with this object as its callback. The task answers through onLocationResult, which always
 * re-enables the field. A usable result is stored and shown through activity.showLocation;
 * otherwise the hint reports whether the lookup failed or found nothing.
 */
package com.drabemex.viewer;

import android.location.Address;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.drabemex.settings.LocationSettingsActivity;

import app.orbit.GroundStation;
import app.settings.GeocodeTask;

/**
 * Address input: Done or Enter looks the text up with GeocodeTask and stores the place found as
 * the location screen does (address mode, fixed height of 200).
 */
public class AddressActionListener implements TextView.OnEditorActionListener, GeocodeTask.Callback {
    public final SettingsActivity activity;
    public final EditText addressInput;

    public AddressActionListener(SettingsActivity activity, EditText addressInput) {
        this.activity = activity;
        this.addressInput = addressInput;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Done comes from the soft keyboard, while a hardware Enter arrives as IME_NULL with a key
        // event; the null check is there because editor actions can come without an event.
        if (actionId == EditorInfo.IME_ACTION_DONE ||
            actionId == EditorInfo.IME_NULL && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
        {
            String query = addressInput.getText().toString();
            // An empty field starts no lookup, so pressing Done on a blank field does nothing.
            if (!query.isEmpty()) {
                // The field stays disabled until the lookup answers.
                addressInput.setText("");
                addressInput.setHint(R.string.settings_address_lookup);
                addressInput.setEnabled(false);
                // Running on THREAD_POOL_EXECUTOR keeps the lookup from queuing behind other
                // AsyncTasks on the default serial executor.
                new GeocodeTask(this, query).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        // Returning false leaves the framework's default handling of the action in place.
        return false;
    }

    @Override
    public void onLocationResult(String queryText, Address result, Exception error) {
        // The field is re-enabled before the result is checked, so every outcome, including an
        // error, gives the input back.
        addressInput.setEnabled(true);
        // An Address without both coordinates counts as not found, even when a name came back.
        if (result != null && result.hasLatitude() && result.hasLongitude()) {
            // Named like on the location screen: locality, else feature name, else no name.
            String name = result.getLocality() != null ? result.getLocality()
                    : result.getFeatureName() != null ? result.getFeatureName() : "";
            LocationSettingsActivity.storeLocation(
                    GroundStation.fromLatLon(name, "", result.getLatitude(), result.getLongitude()), true, 1);
            addressInput.setHint(R.string.settings_address_hint);
            activity.showLocation();
        } else {
            // A non-null error means the lookup itself failed, which is told apart from a lookup
            // that matched nothing.
            addressInput.setHint(error != null ? R.string.settings_address_lookup_fail : R.string.settings_address_not_found);
        }
    }
}
