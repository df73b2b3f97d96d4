/*
 * Robolectric tests for SettingsActivity, opened either from ViewerActivity's menu or on its own.
 * Helpers read and set spinners by position, tap preferences of the fragment in
 * drateRixSettingsContainer, wait for the satellite download to leave LOADING, and read pass
 * elevations from the list rows. Each helper that acts also runs the main looper, so listeners and
 * background results land before the asserts. Tests store values in Settings before the screens
 * start, then assert both on the stored Settings and on what the screens show.
 */
package com.drabemex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.drabemex.settings.LocationSettingsActivity;
import com.drabemex.settings.LocationSettingsActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.astro.Settings;
import app.astro.Theme;
import app.data.NetworkState;
import app.data.TimeTicker;
import app.orbit.GroundStation;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/**
 * The settings screen: its controls, the satellite download and the preferences it hosts.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        server = Host.startStandIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the settings screen from the main screen's menu. */
    private static ActivityController<SettingsActivity> openFromMenu(ActivityController<ViewerActivity> viewer) throws Exception {
        // Robolectric does not start the next activity by itself: the intent is taken from the
        // shadow and built by hand, and the viewer is paused first, as it would be when covered.
        shadowOf(viewer.get()).clickMenuItem(R.id.menuSettings);
        Intent started = shadowOf(viewer.get()).getNextStartedActivity();
        viewer.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, started).setup();
        Host.run(100);
        return settings;
    }

    /**
     * Returns a position, not a value; the tests rely on the order of each spinner's entries.
     */
    private static int selected(SettingsActivity activity, int spinnerId) {
        return ((Spinner) activity.findViewById(spinnerId)).getSelectedItemPosition();
    }

    /** Picks an entry of a spinner as a tap on the dropdown does. */
    private static void choose(SettingsActivity activity, int spinnerId, int position) throws Exception {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // Lets the spinner's listener, run from the looper, store the choice.
        Host.run(100);
    }

    private static PreferenceFragmentCompat preferences(SettingsActivity activity) {
        // Returns null if no fragment is attached to the container yet, and throws
        // ClassCastException if a different kind of fragment is there.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.drateRixSettingsContainer);
    }

    /** Taps the preference's row. */
    private static void tap(SettingsActivity activity, String key) throws Exception {
        // performClick runs the preference's own click handling, as a tap on its row would; an
        // unknown key gives null and a NullPointerException.
        preferences(activity).findPreference(key).performClick();
        Host.run(100);
    }

    /** Runs the app until the satellite download has ended. */
    private static void download() throws Exception {
        // At most 50 rounds of 100 ms, about five seconds. It returns at once if no download is
        // running, and it ends quietly at the limit, leaving the later asserts to catch a download
        // that never ended.
        for (int i = 0; i < 50 && NetworkState.INSTANCE.getValue() == NetworkState.Connectivity.LOADING; i++) {
            Host.run(100);
        }
    }

    /** The elevations of the pass rows the list shows. */
    private static List<Integer> elevations(ViewerActivity viewer) {
        List<Integer> elevations = new ArrayList<>();
        ListView list = viewer.findViewById(R.id.listView);
        // Only the list's child views are read, so rows outside the laid-out area are not counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(R.id.elevationView);
            // Takes the first run of digits followed by a degree sign: a text of "Elevation 42°"
            // gives 42. Rows without an elevation view or without a match, such as headers, are
            // skipped.
            Matcher m = view != null ? Pattern.compile("(\\d+)\u00b0").matcher(view.getText()) : null;
            if (m != null && m.find()) {
                elevations.add(Integer.parseInt(m.group(1)));
            }
        }
        return elevations;
    }

    /** Freezes the lists' clock and waits until the pass rows are computed. */
    private static List<Integer> passesAt(ViewerActivity viewer, long time) throws Exception {
        // Pulsing to a fixed time makes the list compute from that moment, so passes before and
        // after a settings change can be compared.
        TimeTicker.tertiaryClock.pulse(time);
        // Waits up to 100 rounds of 100 ms for the first rows, then 200 ms more so that rows still
        // arriving are in place.
        for (int i = 0; i < 100 && elevations(viewer).isEmpty(); i++) {
            Host.run(100);
        }
        Host.run(200);
        return elevations(viewer);
    }

    @Test
    public void showsTheCurrentValues() throws Exception {
        // Stored before the viewer starts, so both screens read these values when they are
        // created.
        Settings.SKYCHART_MODE.setInt(2);
        Settings.MAG_LIMIT.setFloat(5f);
        Settings.MIN_ELEVATION.setFloat(20f);
        Settings.ISS_VISIBLE_PASSES_ONLY.setBoolean(false);
        Settings.BIG_CHART.setBoolean(false);
        LocationSettingsActivity.storeLocation(GroundStation.fromLatLon("48.1 11.5", "", 48.1, 11.5), true, 2);
        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class).setup();
        ActivityController<SettingsActivity> settings = openFromMenu(viewer);
        SettingsActivity activity = settings.get();

        // Position 1 with NIGHT_MODE untouched; nightThemeIsStoredAndShown shows that position 0
        // stores night mode.
        assertEquals(1, selected(activity, R.id.themeSpinner));
        assertEquals(2, selected(activity, R.id.skychartSpinner));
        // Spinners show entry positions: MAG_LIMIT 5 is entry 6 and MIN_ELEVATION 20 is entry 4.
        // In limitsAreStoredAndThePassListFollows, magnitude entry 0 stores 1 and elevation entry
        // 6 stores 30.
        assertEquals(6, selected(activity, R.id.magnitudeSpinner));
        assertEquals(4, selected(activity, R.id.elevationSpinner));
        assertEquals(2, selected(activity, R.id.locationModeSpinner));
        assertFalse(((CheckBox) activity.findViewById(R.id.issPassesCB)).isChecked());
        // Location mode 2 shows the coordinates field and hides the address field. The place text
        // is the name followed by latitude and longitude to three decimals.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.coordinatesLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.addressInput).getVisibility());
        assertEquals("48.1 11.5 (48.100 11.500)", ((TextView) activity.findViewById(R.id.locationDataView)).getText().toString());
        assertFalse(((CheckBoxPreference) preferences(activity).findPreference("big_chart")).isChecked());
        // RING_WIDTH is left untouched, so its summary shows 5°.
        assertEquals("5°", preferences(activity).findPreference("ring_width").getSummary().toString());
        settings.pause().stop().destroy();
        // The viewer was already paused in openFromMenu, so it goes straight to stop.
        viewer.stop().destroy();
    }

    @Test
    public void nightThemeIsStoredAndShown() throws Exception {
        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class).setup();
        ActivityController<SettingsActivity> settings = openFromMenu(viewer);

        choose(settings.get(), R.id.themeSpinner, 0);

        assertTrue(Settings.NIGHT_MODE.getBoolean());
        int[] primary = {R.attr.colorPrimary};
        // The color is read through the themes of both the settings screen and the viewer, so the
        // switch must also reach the activity already running underneath.
        assertEquals(0xFF400000, settings.get().obtainStyledAttributes(primary).getColor(0, 0));
        assertEquals(0xFF400000, viewer.get().obtainStyledAttributes(primary).getColor(0, 0));
        settings.pause().stop().destroy();
        viewer.stop().destroy();
    }

    @Test
    public void limitsAreStoredAndThePassListFollows() throws Exception {
        Host.setDeviceLocation(48.14, 11.58);
        Intent passes = new Intent(Intent.ACTION_VIEW, Uri.parse("list://passes?sat=25544"));
        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class, passes).setup();
        long time = 1797379200000L; // 2026-12-16 00:00 UTC
        // Some pass below 30° must be listed before the change, or the check after it would prove
        // nothing.
        assertTrue(passesAt(viewer.get(), time).stream().anyMatch(e -> e < 30));
        ActivityController<SettingsActivity> settings = openFromMenu(viewer);

        choose(settings.get(), R.id.magnitudeSpinner, 0);
        choose(settings.get(), R.id.elevationSpinner, 6);
        // Settings is closed before the viewer resumes, the order in which going back from it
        // happens.
        settings.pause().stop().destroy();
        viewer.resume();

        assertEquals(1f, Settings.MAG_LIMIT.getFloat(), 0f);
        assertEquals(30f, Settings.MIN_ELEVATION.getFloat(), 0f);
        // The same time is pulsed again, so the list is recomputed under the new limits from the
        // same moment.
        List<Integer> elevations = passesAt(viewer.get(), time);
        assertFalse(elevations.isEmpty());
        // At least one pass is left, and every remaining pass reaches 30°.
        assertTrue(elevations.stream().allMatch(e -> e >= 30));
        viewer.pause().stop().destroy();
    }

    @Test
    @Config(shadows = LocationSettingsActivityTest.NoGeocoder.class)
    public void locationControlsSetThePlace() throws Exception {
        // The device fix is far from the stored place, so the return to mode 0 below can be told
        // apart from the stored values.
        Host.setDeviceLocation(35.6895, 139.6917);
        LocationSettingsActivity.storeLocation(GroundStation.fromLatLon("Vienna", "", 48.2082, 16.3738), true, 1);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = settings.get();
        TextView place = activity.findViewById(R.id.locationDataView);

        EditText address = activity.findViewById(R.id.addressInput);
        address.setText("Sydney");
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The address field stays disabled while the lookup runs; waiting until it is enabled
        // again, up to about five seconds, waits for the answer.
        for (int i = 0; i < 50 && !address.isEnabled(); i++) {
            Host.run(100);
        }
        assertEquals("Sydney (-33.869 151.209)", place.getText().toString());
        choose(activity, R.id.locationModeSpinner, 2);
        EditText coordinates = activity.findViewById(R.id.coordinatesInput);
        // Degrees and minutes with hemisphere letters: 48 08N is 48 + 8/60 = 48.133 and 11 34E is
        // 11 + 34/60 = 11.567, as the asserted text shows.
        coordinates.setText("48 08N 11 34E");
        coordinates.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Checked with no looper run, so the coordinates are parsed and shown within
        // onEditorAction.
        assertEquals("48 08N 11 34E (48.133 11.567)", place.getText().toString());
        // Mode 0 takes the device's GPS fix: 35.6895 and 139.6917 round to 35.690 and 139.692,
        // with no name in front.
        choose(activity, R.id.locationModeSpinner, 0);

        assertEquals(0, Settings.LOCATION_MODE.getInt());
        assertEquals("35.690 139.692", place.getText().toString());
        settings.pause().stop().destroy();
    }

    @Test
    public void downloadButtonAndPreferenceFetchTheList() throws Exception {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = settings.get();
        TextView date = activity.findViewById(R.id.draterixDataView);
        String prefix = activity.getString(R.string.settings_draterix_date);
        // Before any download, the summary is the date label followed by the no-data text.
        String none = prefix + activity.getString(R.string.settings_draterix_no_data);
        assertEquals(none, preferences(activity).findPreference("download_draterix").getSummary());

        activity.findViewById(R.id.downloadButton).performClick();
        download();
        // The expected date is today's, in the current theme's dateFormat.
        String today = prefix + Theme.current().dateFormat.format(System.currentTimeMillis());
        assertEquals(today, date.getText().toString());
        CharSequence downloaded = preferences(activity).findPreference("download_draterix").getSummary();
        // startsWith allows the summary to carry more after the date.
        assertTrue(downloaded.toString().startsWith(today));

        // The assertNotEquals below needs the two summaries to differ; this second of waiting
        // gives the second download a later time.
        Thread.sleep(1000);
        preferences(activity).findPreference("download_draterix").performClick();
        // The summary is read only after resume, so it must be current even though the download
        // ended while the screen was paused.
        settings.pause();
        download();
        settings.resume();
        CharSequence again = preferences(activity).findPreference("download_draterix").getSummary();
        assertTrue(again.toString().startsWith(today));
        assertNotEquals(downloaded, again);
        settings.pause().stop().destroy();
    }

    @Test
    public void eachPreferenceChangesItsSetting() throws Exception {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = settings.get();

        // Each tap toggles a checkbox preference once; the asserts show that big_chart starts on
        // and the other three start off.
        tap(activity, "big_chart");
        tap(activity, "display_categories");
        tap(activity, "log_provide_console");
        tap(activity, "log_write_to_disk");
        // ring_width opens a list dialog instead of toggling; the item at position 2 stores 10.
        tap(activity, "ring_width");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 2, 2);
        Host.run(100);

        assertFalse(Settings.BIG_CHART.getBoolean());
        assertTrue(Settings.DISPLAY_CATEGORIES.getBoolean());
        assertTrue(Settings.LOG_PROVIDE_CONSOLE.getBoolean());
        assertTrue(Settings.LOG_WRITE_TO_DISK.getBoolean());
        assertEquals(10f, Settings.RING_WIDTH.getFloat(), 0f);
        settings.pause().stop().destroy();
    }
}
