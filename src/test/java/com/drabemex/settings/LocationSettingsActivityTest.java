/*
 * Drives LocationSettingsActivity through its address, coordinates, locator and GPS modes, and
 * tests its coordinate parser and LocatorParser directly. Each test resets Host and starts the
 * StandInServer. open stores Vienna with a mode and builds the screen, enter types text and
 * presses Done, then runs Host until the input is enabled again, and shown reads the summary text.
 * The NoGeocoder shadow makes address lookups fall through to the server. Rejected input leaves
 * the stored place as it was and shows a hint; the parsers return null for it.
 */
package com.drabemex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.drabemex.viewer.Host;
import com.drabemex.viewer.R;
import com.drabemex.viewer.ViewerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.astro.Coordinates;
import app.astro.LocatorParser;
import app.astro.Settings;
import app.data.LocationSource;
import app.orbit.GroundStation;

import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/**
 * The location screen's four modes, and the rules of its coordinate and locator parsers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationSettingsActivityTest.NoGeocoder.class)
public class LocationSettingsActivityTest {
    /**
     * A device without a geocoding service: the platform Geocoder finds nothing, so the lookup
     * asks the web service (the stand-in). Robolectric's own Geocoder waits a minute for an answer.
     */
    @Implements(Geocoder.class)
    public static class NoGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            // An empty list for every name, so the platform geocoder never answers a lookup.
            return Collections.emptyList();
        }
    }

    private StandInServer server;
    /**
     * Set by open or by a test; tearDown destroys it unless a test already did so and set it back
     * to null.
     */
    private ActivityController<LocationSettingsActivity> screen;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        server = Host.startStandIn();
    }

    @After
    public void tearDown() {
        // Null when no screen was opened, or when a test destroyed it itself; this keeps a
        // destroyed controller from being driven again.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        // Stopped after the screen is gone, so no lookup still runs against it.
        server.stop();
    }

    /** Starts the location screen in the stored mode with the place Vienna stored. */
    private LocationSettingsActivity open(int mode) {
        // Modes as the tests show them: 0 GPS, 1 address, 2 coordinates, 3 locator. The stored
        // place, Vienna, is what an unaccepted entry must leave in place.
        LocationSettingsActivity.storeLocation(GroundStation.fromLatLon("Vienna", "", 48.2082, 16.3738), true, mode);
        // setup runs the activity up to resumed, so its views are ready to find.
        screen = Robolectric.buildActivity(LocationSettingsActivity.class).setup();
        return screen.get();
    }

    /** Types the text into the input and confirms it with the keyboard's Done key. */
    private static AutoCompleteTextView enter(LocationSettingsActivity activity, int inputId, String text) throws Exception {
        AutoCompleteTextView input = activity.findViewById(inputId);
        input.setText(text);
        // Done is what submits the entry; typing alone changes nothing.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // An address input stays disabled until its lookup has answered.
        for (int i = 0; i < 50 && !input.isEnabled(); i++) {
            Host.run(100);
        }
        return input;
    }

    private static String shown(LocationSettingsActivity activity) {
        return ((TextView) activity.findViewById(R.id.locationDataView)).getText().toString();
    }

    @Test
    public void addressFromTheWelcomeRowSetsThePlace() throws Exception {
        // The viewer's place row is clicked, and the intent it starts is used to open the location
        // screen, as a user would reach it.
        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class).setup();
        Host.run(200);
        viewer.get().findViewById(R.id.locationView).performClick();
        Intent started = shadowOf(viewer.get()).getNextStartedActivity();
        // Paused while the location screen covers it, and resumed once that screen is gone.
        viewer.pause();
        screen = Robolectric.buildActivity(LocationSettingsActivity.class, started).setup();
        LocationSettingsActivity activity = screen.get();
        activity.findViewById(R.id.location_mode_address).performClick();

        enter(activity, R.id.addressInput, "Munich");

        // The summary shows the name and coordinates rounded to three decimals.
        assertEquals("Address:\nMunich (48.137 11.576)", shown(activity));
        // The screen is destroyed here and screen set to null, so tearDown does not destroy it
        // again.
        screen.pause().stop().destroy();
        screen = null;
        viewer.resume();
        // The resumed viewer must pick up the place stored by the location screen and show its
        // name.
        Host.run(300);
        assertEquals("Munich", ((TextView) viewer.get().findViewById(R.id.locationView)).getText().toString());
        viewer.pause().stop().destroy();
    }

    @Test
    public void unknownAddressKeepsThePlace() throws Exception {
        LocationSettingsActivity activity = open(1);

        AutoCompleteTextView input = enter(activity, R.id.addressInput, "Atlantis");

        // A failed lookup is shown as the input's hint, and both the summary and the stored
        // latitude still belong to Vienna.
        assertEquals(activity.getString(R.string.settings_address_not_found), input.getHint().toString());
        assertEquals("Address:\nVienna (48.208 16.374)", shown(activity));
        assertEquals(48.2082, LocationSource.getLocationData().getLatitude(), 1e-4);
    }

    @Test
    public void coordinatesSetThePlace() throws Exception {
        LocationSettingsActivity activity = open(2);

        // Degrees and minutes with hemisphere letters: 48 08N is 48 + 8/60 = 48.133.
        enter(activity, R.id.coordinatesInput, "48 08N 11 34E");
        assertEquals("Coordinates:\n48.133 11.567", shown(activity));
        // Signed decimals set the place too, a negative latitude meaning south.
        enter(activity, R.id.coordinatesInput, "-33.86 151.21");
        assertEquals("Coordinates:\n-33.860 151.210", shown(activity));
        // A latitude without any longitude is rejected; the stored latitude stays -33.86 from the
        // entry before.
        AutoCompleteTextView input = enter(activity, R.id.coordinatesInput, "48.1 north");
        assertEquals(activity.getString(R.string.settings_coords_parser_fail), input.getHint().toString());
        assertEquals(-33.86, LocationSource.getLocationData().getLatitude(), 1e-4);
    }

    @Test
    public void locatorSetsThePlace() throws Exception {
        LocationSettingsActivity activity = open(1);
        // Switching to locator mode is what makes the stored mode 3 once a locator is accepted.
        activity.findViewById(R.id.location_mode_locator).performClick();

        enter(activity, R.id.locatorInput, "JO62qm");
        assertEquals("Locator:\nJO62qm (52.521 13.375)", shown(activity));
        assertEquals(3, Settings.LOCATION_MODE.getInt());
        // Three characters are not a locator, so the stored name stays JO62qm.
        AutoCompleteTextView input = enter(activity, R.id.locatorInput, "JO6");
        assertEquals(activity.getString(R.string.settings_locator_parser_fail), input.getHint().toString());
        assertEquals("JO62qm", LocationSource.getLocationData().name);
    }

    @Test
    public void gpsUsesTheDevicesLastFix() throws Exception {
        // The device fix is set before the screen opens; choosing GPS uses it at once, with no
        // lookup.
        Host.setDeviceLocation(35.6895, 139.6917);
        LocationSettingsActivity activity = open(1);

        activity.findViewById(R.id.location_mode_gps).performClick();

        assertEquals("GPS:\n35.690 139.692", shown(activity));
        assertEquals(0, Settings.LOCATION_MODE.getInt());
        assertEquals(139.6917, LocationSource.getLocationData().getLongitude(), 1e-4);
    }

    private static void assertCoordinates(String text, double latitude, double longitude) {
        Coordinates coordinates = LocationSettingsActivity.CoordinatesInput.parseCoordinates(text);
        assertEquals(text, latitude, coordinates.latitude, 1e-4);
        assertEquals(text, longitude, coordinates.longitude, 1e-4);
    }

    @Test
    public void coordinateFormats() {
        // Seconds count too: 48 08 13 is 48 + 8/60 + 13/3600 = 48.13694, and 11 34 30 is 11.575.
        assertCoordinates("48 08 13N 11 34 30E", 48.13694, 11.575);
        // S and W make the value negative, 33 51 36 giving 33.86 and then -33.86; a comma may
        // separate the two parts.
        assertCoordinates("33 51 36S, 151 12 36W", -33.86, -151.21);
        // The hemisphere letter may also come before the number.
        assertCoordinates("N48 08 E11 34", 48.13333, 11.56667);
        // Lower-case letters are accepted, and 48 30 is 48.5.
        assertCoordinates("48 30s 11 30w", -48.5, -11.5);
        // An o after the longitude is accepted and leaves it positive.
        assertCoordinates("48.1n 11.5o", 48.1, 11.5);
        // Signs work with a comma and no space between the parts.
        assertCoordinates("-33.86,-151.21", -33.86, -151.21);
        assertCoordinates("+48.1 +11.5", 48.1, 11.5);
        // A lone number and a spelled-out direction are both rejected with null.
        assertNull(LocationSettingsActivity.CoordinatesInput.parseCoordinates("48.1"));
        assertNull(LocationSettingsActivity.CoordinatesInput.parseCoordinates("48.1 east"));
    }

    private static void assertLocator(String text, double latitude, double longitude) {
        Coordinates coordinates = LocatorParser.parse(text);
        assertEquals(text, latitude, coordinates.latitude, 1e-3);
        assertEquals(text, longitude, coordinates.longitude, 1e-3);
    }

    @Test
    public void locatorLengthsAndRanges() {
        // Four characters give 52.021 12.042, the centre of the JO62aa subsquare.
        assertLocator("JO62", 52.021, 12.042);
        // Case does not matter. q is 16 × 5′ east and m is 12 × 2.5′ north of JO62; adding half a
        // subsquare gives 13.375 and 52.521.
        assertLocator("jo62QM", 52.521, 13.375);
        assertLocator("JO62qm55", 52.521, 13.375);
        // The lowest eight-character locator lands exactly on -90 -180.
        assertLocator("AA00aa00", -90, -180);
        assertLocator("RR99xx99", 89.996, 179.992);
        // Rejected: 3 or 9 characters, S beyond R in the first pair, a letter where a digit
        // belongs, y beyond x in the third pair, and a letter in the last pair.
        for (String bad : new String[] {"JO6", "JO62qm55a", "SO62", "JS62", "JOa2", "JO62ym", "JO62qy", "JO62qmx5"}) {
            assertNull(bad, LocatorParser.parse(bad));
        }
    }
}
