/*
 * Lets the user choose how the location is obtained (last known GPS fix, geocoded address, typed
 * coordinates or a locator string) and stores it through LocationSource, with the mode in
 * Settings.LOCATION_MODE. The mode field follows the selected radio button and decides which input
 * layout is visible, while updateLocationDisplay re-reads the stored mode and location. Each text
 * mode has a LocationInputHandler subclass that submits on Done or Enter, on a picked suggestion
 * and from onStop, turns the text into a GroundStation and keeps successful entries as dropdown
 * history. GPS mode may first request permission, answered in onRequestPermissionsResult.
 */
package com.drabemex.settings;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drabemex.viewer.R;

import app.astro.Coordinates;
import app.astro.LocatorParser;
import app.astro.Settings;
import app.astro.Theme;
import app.data.LocationSource;
import app.orbit.GroundStation;
import app.settings.GeocodeTask;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocationSettingsActivity
        extends androidx.appcompat.app.AppCompatActivity
{

    /* 0 = GPS, 1 = address, 2 = coordinates, 3 = locator */
    public int mode;

    /**
     * Each handler owns one input field and one history key; they are created in onCreate and stay
     * null until then, which onStop checks for.
     */
    public LocationInputHandler addressHandler = null;

    public LocationInputHandler coordinatesHandler = null;

    public LocationInputHandler locatorHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        /* mode 2 is the night display mode */
        if (Theme.getCurrentMode() == Theme.NIGHT_THEME) {
            // The theme is set before super.onCreate and setContentView so the inflated views pick
            // it up.
            setTheme(R.style.NightTheme);
        }
        super.onCreate(savedInstanceState);

        androidx.appcompat.app.ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_location);

        // Loaded before restoreModeSelection, which checks the radio button from this field; the
        // layout must already be set because that method and the handler constructors look up
        // views.
        mode = Settings.LOCATION_MODE.getInt();
        restoreModeSelection();
        AutoCompleteTextView addressInput = findViewById(R.id.addressInput);
        addressHandler = new AddressInput(addressInput);
        AutoCompleteTextView coordsInput = findViewById(R.id.coordinatesInput);
        coordinatesHandler = new CoordinatesInput(coordsInput);
        AutoCompleteTextView locatorInput = findViewById(R.id.locatorInput);
        locatorHandler = new LocatorInput(locatorInput);
        updateLocationDisplay();
        updateModeLayouts();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[]    grantResults)
    {
        // Request code 1 is the one passed to requestPermissions in onModeChanged; other codes are
        // ignored.
        if (requestCode == 1) {
            // An empty result array counts as denied.
            boolean granted =
                (grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (granted) {
                GroundStation location = null;
                Location raw = LocationSource.getLastKnownLocation();
                // Without a last known fix, location stays null, and saveLocation then stores
                // nothing but still refreshes the display.
                if (raw != null) {
                    location = LocationSource.toLocationData(raw);
                }
                saveLocation(location, false);
            } else {
                // On denial the selection falls back to the stored mode, or to address mode when
                // GPS was the stored mode, so GPS does not stay selected without permission.
                mode = Settings.LOCATION_MODE.getInt();
                if (mode == 0) {
                    mode = 1;
                }
                // restoreModeSelection detaches the listener while checking, so this does not
                // re-enter onModeChanged and ask for permission again.
                restoreModeSelection();
                updateModeLayouts();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Theme.applySystemUi(getWindow());
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Leaving the screen submits whatever text is still in the active mode's field, so typed
        // but unconfirmed input is applied; GPS mode has nothing to submit.
        switch (mode) {
            case 0:
                break;
            case 1:
                if (addressHandler != null) {
                    addressHandler.submitInput();
                }
                break;
            case 2:
                if (coordinatesHandler != null) {
                    coordinatesHandler.submitInput();
                }
                break;
            case 3:
                if (locatorHandler != null) {
                    locatorHandler.submitInput();
                }
                break;
        }
    }

    public final void onModeChanged(RadioGroup group, int buttonId)
    {
        // Unknown button ids fall back to GPS mode. Choosing a text mode stores nothing yet; only
        // the visible layout changes until input is submitted.
        switch (buttonId) {
            case R.id.location_mode_gps:
                mode = 0; break;
            case R.id.location_mode_address:
                mode = 1; break;
            case R.id.location_mode_coordinates:
                mode = 2; break;
            case R.id.location_mode_locator:
                mode = 3; break;
            default:
                mode = 0;
        }
        if (mode == 0) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // With permission, the last known fix is saved right away; a null fix leaves the
                // stored location and mode unchanged.
                Location location = LocationSource.getLastKnownLocation();
                GroundStation data = null;
                if (location != null) {
                    data = LocationSource.toLocationData(location);
                }
                saveLocation(data, false);
            } else {
                // Without permission, the request is made and nothing is saved here; handling
                // continues in onRequestPermissionsResult with request code 1.
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
            }
        }
        updateModeLayouts();
    }

    /**
     * Stores with the current mode field, then redraws the summary from what was actually stored.
     */
    public final void saveLocation(GroundStation location, boolean useDefaultHeight)
    {
        storeLocation(location, useDefaultHeight, mode);
        updateLocationDisplay();
    }

    /**
     * Stores a location together with its mode; SettingsActivity sets its locations through this
     * too.
     */
    public static void storeLocation(GroundStation location, boolean useDefaultHeight, int mode)
    {
        // A null location returns before the mode is written, so neither the mode nor the location
        // changes.
        if (location == null) {
            return;
        }
        /* manually entered locations get a fixed height of 200 */
        if (useDefaultHeight) {
            // Rebuilding keeps name, label, latitude and longitude and only replaces the height.
            location = new GroundStation(
                location.name, location.label,
                location.getLatitude(), location.getLongitude(), 200
            );
        }
        Settings.LOCATION_MODE.setInt(mode);
        LocationSource.storeLocationData(location);
    }

    public final void updateModeLayouts()
    {
        View addressLayout = findViewById(R.id.addressLayout);
        View coordsLayout = findViewById(R.id.coordinatesLayout);
        View locatorLayout = findViewById(R.id.locatorLayout);
        // Mode 0 has no text input, so all three layouts are hidden.
        addressLayout.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        coordsLayout.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        locatorLayout.setVisibility(mode == 3 ? View.VISIBLE : View.GONE);
    }

    public final void updateLocationDisplay()
    {
        GroundStation location = LocationSource.getLocationData();
        // This local mode shadows the field and is read from Settings, so the summary shows the
        // stored mode even while another radio button is selected with nothing submitted; it
        // indexes location_mode_abbr_array, which therefore needs an entry for each mode 0 to 3.
        int mode = Settings.LOCATION_MODE.getInt();
        String modeStr = getResources().getStringArray(R.array.location_mode_abbr_array)[mode];
        String pretty;
        // Only address and locator modes show the name, and only when it is non-empty; coordinates
        // mode stores its raw input as the name, so it shows numbers only. Example: mode 1, name
        // "Springfield", latitude 39.7817, longitude -89.6501 gives the abbreviation, a newline
        // and "Springfield (39.782 -89.650)".
        if ((mode == 1 ||
             mode == 3)
                &&
            !location.name.isEmpty())
        {
            // Locale.US fixes the decimal point regardless of device locale, and %.03f rounds to
            // three decimals.
            pretty = String.format(
                Locale.US,
                "%s:\n%s (%.03f %.03f)",
                modeStr,
                location.name,
                location.getLatitude(),
                location.getLongitude());
        } else {
            pretty = String.format(
                Locale.US,
                "%s:\n%.03f %.03f",
                modeStr,
                location.getLatitude(),
                location.getLongitude());
        }
        TextView view = findViewById(R.id.locationDataView);
        view.setText(pretty);
    }

    public final void restoreModeSelection()
    {
        RadioGroup group = findViewById(R.id.location_mode);
        // The listener is detached while checking, so restoring the selection does not run
        // onModeChanged, which could save a location or request permission; it is reattached
        // afterwards.
        group.setOnCheckedChangeListener(null);
        switch (mode) {
            case 0:
                group.check(R.id.location_mode_gps); break;
            case 1:
                group.check(R.id.location_mode_address); break;
            case 2:
                group.check(R.id.location_mode_coordinates); break;
            case 3:
                group.check(R.id.location_mode_locator); break;
            // An out-of-range mode checks the GPS button but leaves the mode field unchanged.
            default:
                group.check(R.id.location_mode_gps);
        }
        group.setOnCheckedChangeListener(this::onModeChanged);
    }


    public abstract class LocationInputHandler
    {

        /**
         * The enclosing activity, used for SharedPreferences and the dropdown adapter.
         */
        public final Context context = LocationSettingsActivity.this;

        public final AutoCompleteTextView input;

        public final String prefsKey;

        public LocationInputHandler(AutoCompleteTextView field, String key)
        {
            input = field;
            prefsKey = key;

            // History is loaded first so the dropdown offers earlier entries at once; picking one
            // submits it immediately.
            loadHistory();
            field.setOnItemClickListener((parent, view, position, id) -> {
                submitInput();
            });
            field.setOnEditorActionListener((te, actionId, event) ->
            {
                // && binds tighter than ||, so Enter counts only with IME_NULL; for
                // IME_ACTION_DONE the event, which may be null, is never read.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_NULL &&
                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                {
                    submitInput();
                }
                // Returning false leaves the action unconsumed, so the default editor handling
                // still runs.
                return false;
            });
        }

        public abstract void handleInput(String input);

        public void saveHistory(String entry)
        {
            // All three handlers share the "main_settings" file, each under its own key.
            SharedPreferences p = context.getSharedPreferences(
                    "main_settings",
                    Context.MODE_PRIVATE);
            // The stored set is copied before adding, because the set returned by getStringSet
            // must not be modified; a duplicate entry collapses into one.
            Set<String> entries =
                    new HashSet<>(p.getStringSet(prefsKey, Collections.emptySet()));
            SharedPreferences.Editor edit = p.edit();
            entries.add(entry);
            edit.putStringSet(prefsKey, entries);
            edit.apply();
            // Reloading rebuilds the adapter so the new entry appears in the dropdown.
            loadHistory();
        }

        public void submitInput()
        {
            String input = this.input.getText().toString();
            // Empty text is ignored, which makes the call from onStop a no-op once a handler has
            // cleared the field.
            if (!input.isEmpty()) {
                handleInput(input);
            }
        }

        public final void loadHistory()
        {
            SharedPreferences p = context.getSharedPreferences(
                    "main_settings",
                    Context.MODE_PRIVATE);
            // Suggestions come in whatever order the stored set iterates.
            Set<String> entries = p.getStringSet(prefsKey, Collections.emptySet());
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    context,
                    android.R.layout.simple_dropdown_item_1line,
                    entries.toArray(new String[0]));
            input.setAdapter(adapter);
        }
    }

    public class AddressInput
            extends LocationInputHandler
            implements GeocodeTask.Callback
    {

        public AddressInput(AutoCompleteTextView field)
        {
            super(field, "addresses");
        }

        @Override
        public void onLocationResult(String address, Address location, Exception error)
        {
            // Re-enables the field that handleInput disabled before the lookup started.
            input.setEnabled(true);
            if ((location != null) &&
                 location.hasLatitude() &&
                 location.hasLongitude())
            {
                // The name falls back from locality to feature name to empty; an empty name makes
                // updateLocationDisplay show coordinates only.
                String name = "";
                if (location.getLocality() != null) {
                    name = location.getLocality();
                } else if (location.getFeatureName() != null) {
                    name = location.getFeatureName();
                }
                GroundStation groundStation = GroundStation.fromLatLon(name, "", location.getLatitude(), location.getLongitude());
                // Geocoded results get the default height, and the address text as typed, not the
                // resolved name, goes into history.
                saveLocation(groundStation, true);
                input.setHint(R.string.settings_address_hint);
                saveHistory(address);
            } else {
                // A non-null error means the lookup itself failed; no usable result and no error
                // means nothing was found.
                if (error != null) {
                    input.setHint(R.string.settings_address_lookup_fail);
                } else {
                    input.setHint(R.string.settings_address_not_found);
                }
            }
        }

        @Override
        public void handleInput(String input)
        {
            // The field is cleared, shows a lookup hint and is disabled until onLocationResult
            // runs, so no second address can be entered meanwhile.
            this.input.setText("");
            this.input.setHint(R.string.settings_address_lookup);
            this.input.setEnabled(false);
            // Geocoding runs on the shared thread-pool executor and reports back through this
            // object's Callback method.
            new GeocodeTask(this, input)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public class CoordinatesInput
            extends LocationInputHandler
    {

        public CoordinatesInput(AutoCompleteTextView field)
        {
            super(field, "coordinates");
        }

        @Override
        public void handleInput(String input)
        {
            handleCoordinates(input, parseCoordinates(input));
        }

        /**
         * Returns null when the text is no coordinate pair. SettingsActivity parses with this too.
         */
        public static Coordinates parseCoordinates(String input)
        {
            // Only leading and trailing whitespace is removed; inner spacing is left for the
            // pattern.
            String trimmed = input
                .replaceAll("^\\s+", "")
                .replaceAll("\\s+$", "");
            // Groups 1 and 6 are optional leading direction signs, 2 to 4 and 7 to 9 the degree,
            // minute and second numbers of latitude and longitude, and 5 and 10 trailing direction
            // signs; the halves are separated by a comma or whitespace, and case is ignored.
            final String pattern = "([NSEOW+-])?\\s?([0-9.]+)\\s?([0-9.]+)?\\s?([0-9.]+)?([NSEOW+-])?\\s?[,\\s]\\s?([NSEOW+-])?\\s?([0-9.]+)\\s?([0-9.]+)?\\s?([0-9.]+)?([NSEOW+-])?";
            Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(trimmed);
            Coordinates coords = null;
            if (m.matches()) {
                Double latDeg = null, latMin = null, latSec = null;
                Double lonDeg = null, lonMin = null, lonSec = null;
                // Without any direction sign, latitude counts as north and longitude as east.
                String latDir = "N", lonDir = "E";
                if (m.group(2) != null) {
                    latDeg = Coordinates.parseDouble(m.group(2));
                }
                if (m.group(3) != null) {
                    latMin = Coordinates.parseDouble(m.group(3));
                }
                if (m.group(4) != null) {
                    latSec = Coordinates.parseDouble(m.group(4));
                }
                if (m.group(7) != null) {
                    lonDeg = Coordinates.parseDouble(m.group(7));
                }
                if (m.group(8) != null) {
                    lonMin = Coordinates.parseDouble(m.group(8));
                }
                if (m.group(9) != null) {
                    lonSec = Coordinates.parseDouble(m.group(9));
                }
                if (m.group(1) != null) {
                    latDir = m.group(1);
                }
                // A sign after the latitude numbers becomes the latitude direction only when none
                // preceded them; otherwise it sets the longitude direction, which groups 6 and 10
                // can still override.
                if (m.group(5) != null) {
                    if (m.group(1) != null) {
                        lonDir = m.group(5);
                    } else {
                        latDir = m.group(5);
                    }
                }
                if (m.group(6) != null) {
                    lonDir = m.group(6);
                }
                if (m.group(10) != null) {
                    lonDir = m.group(10);
                }
                // The latitude format is chosen by how many numbers it has: degrees, minutes and
                // seconds, then degrees and minutes, then plain degrees. The longitude always goes
                // through parseDegMinSec with whatever parts matched.
                if (latDeg != null &&
                    latMin != null &&
                    latSec != null)
                {
                    double lat = Coordinates.parseDegMinSec(latDeg, latMin, latSec, latDir);
                    double lon = Coordinates.parseDegMinSec(lonDeg, lonMin, lonSec, lonDir);
                    coords = new Coordinates(lat, lon);
                } else if (latDeg != null && latMin != null) {
                    double lat = Coordinates.parseDegMin(latDeg, latMin, latDir);
                    double lon = Coordinates.parseDegMinSec(lonDeg, lonMin, lonSec, lonDir);
                    coords = new Coordinates(lat, lon);
                } else if (latDeg != null && latSec == null) {
                    double lat = latDeg;
                    if (latDir.equalsIgnoreCase("S") || latDir.equalsIgnoreCase("-")) {
                        lat = -lat;
                    }
                    double lon = Coordinates.parseDegMinSec(lonDeg, lonMin, lonSec, lonDir);
                    coords = new Coordinates(lat, lon);
                }
            }
            return coords;
        }

        public void handleCoordinates(String input, Coordinates coords)
        {
            if (coords != null) {
                // The raw input text becomes the station name, and the height is replaced by the
                // default.
                GroundStation groundStation = GroundStation.fromLatLon(input, "", coords.latitude, coords.longitude);
                saveLocation(groundStation, true);
            }
            if (coords != null) {
                this.input.setHint(R.string.settings_coords_hint);
                saveHistory(input);
            } else {
                this.input.setHint(R.string.settings_coords_parser_fail);
            }
            // The field is cleared whether or not parsing worked, so only the hint tells the two
            // outcomes apart.
            this.input.setText("");
        }
    }

    public class LocatorInput
            extends LocationInputHandler
    {

        public LocatorInput(AutoCompleteTextView field)
        {
            super(field, "locators");
        }

        @Override
        public void handleInput(String input)
        {
            // A null result means the text was not accepted as a locator; otherwise it is handled
            // like coordinates, with the locator text as name and in history.
            Coordinates coords = LocatorParser.parse(input);
            if (coords != null) {
                GroundStation groundStation = GroundStation.fromLatLon(input, "", coords.latitude, coords.longitude);
                saveLocation(groundStation, true);
            }
            if (coords != null) {
                this.input.setHint(R.string.settings_locator_hint);
                saveHistory(input);
            } else {
                this.input.setHint(R.string.settings_locator_parser_fail);
            }
            this.input.setText("");
        }
    }
}
