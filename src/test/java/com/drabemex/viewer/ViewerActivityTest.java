/*
 * Robolectric tests for ViewerActivity. start builds the activity with an optional URI and pulses
 * the tertiary and secondary clocks to T, so lists and the sky chart compute from a fixed time.
 * waitFor polls a condition while running the main looper, and TimelineViewTest uses it too. Rows
 * are compared as text: text joins a row's visible parts with single spaces, and position, count
 * and tap find rows by a substring of that text. Each test starts from Host.reset and a fresh
 * server, and tearDown closes the activity only if start was called.
 */
package com.drabemex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.astro.Satellite;
import app.astro.Settings;
import app.data.NavLinks;
import app.data.SatelliteCache;
import app.data.SelectionStore;
import app.data.TimeTicker;
import app.list.FlareRowList;
import app.list.ListItem;
import app.list.PassList;
import app.orbit.Planet;
import app.viewer.AlarmScheduler;

import com.drabemex.base.App;
import com.drabemex.settings.LocationSettingsActivity;
import com.drabemex.sky_chart.ChartView;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * The main screen's jobs as a user runs them: lists from the stand-in server's satellites at
 * Munich, at a fixed time a day after the element sets' epoch.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {
    /** Lists and sky chart are frozen here: 2026-12-15 22:30 UTC. */
    static final long T = Instant.parse("2026-12-15T22:30:00Z").toEpochMilli();

    StandInServer server;
    /**
     * Set by start and null until then, which tearDown checks.
     */
    ActivityController<ViewerActivity> controller;
    ViewerActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        server = Host.startStandIn();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** Starts the screen at the URI (null: as the launcher does) with the clocks frozen at T. */
    void start(String uri) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class);
        if (uri != null) {
            intent.setData(Uri.parse(uri));
        }
        controller = Robolectric.buildActivity(ViewerActivity.class, intent).setup();
        activity = controller.get();
        // Both clocks are pulsed: the tertiary one drives the lists and the secondary one the
        // details and chart, as the other test classes use them.
        TimeTicker.tertiaryClock.pulse(T);
        TimeTicker.secondaryClock.pulse(T);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of 50 ms, about 15 seconds plus idle time. The final assert turns a
        // timeout into a test failure instead of letting the test go on.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Host.run(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the satellites are loaded and no list part is still calculating. */
    void waitForList() throws InterruptedException {
        // "Calculating" is searched in the text of all rows joined together, so one row still
        // computing is enough to keep waiting.
        waitFor(() -> !SatelliteCache.satellites().isEmpty() && !rows().toString().contains("Calculating"));
    }

    /** The text of each row as the list shows it. */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity.adapter.getCount(); i++) {
            // getView with no view to reuse builds a fresh row each time, so this reflects the
            // adapter's data now, not what the ListView last laid out.
            rows.add(text(activity.adapter.getView(i, null, activity.listView)));
        }
        return rows;
    }

    static String text(View view) {
        // A TextView's text is taken even when it is hidden; only a group that is not visible
        // gives an empty string.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = text(((ViewGroup) view).getChildAt(i));
                // A space goes only between two non-empty parts: children "ISS", "" and "Pass"
                // give "ISS Pass".
                text.append(text.length() > 0 && !child.isEmpty() ? " " : "").append(child);
            }
        }
        return text.toString();
    }

    int position(String text) {
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                return i;
            }
        }
        // The message lists every row, so a missing row can be seen in the failure.
        throw new AssertionError(text + " not in " + rows);
    }

    long count(String text) {
        // Counts rows containing the text, not occurrences: a name appearing twice in one row
        // counts once.
        return rows().stream().filter(row -> row.contains(text)).count();
    }

    void tap(String text) {
        // Clicks by adapter position with no view, through the list's item click listener, as a
        // tap on that row would.
        activity.listView.performItemClick(null, position(text), 0);
    }

    @Test
    public void welcomeListWarnsAndLinks() throws Exception {
        // No place known, and a server that refuses the download.
        Settings.SATELLITES_URL.setString("http://127.0.0.1:1/");
        Settings.SATELLITES_BACKUP_URL.setString("http://127.0.0.1:1/");
        start(null);
        // Exactly one network error row means the refused download has been reported once.
        waitFor(() -> count(activity.getString(R.string.warning_network_error)) == 1);
        List<String> rows = rows();
        assertEquals(activity.getString(R.string.warning_no_data), rows.get(0));
        assertTrue(rows.contains(activity.getString(R.string.warning_unknown_location)));
        for (int link : new int[] {R.string.welcome_skychart, R.string.welcome_events, R.string.welcome_iss,
                R.string.welcome_radiosats, R.string.welcome_satellites}) {
            assertTrue(rows.contains(activity.getString(link)));
        }

        // The row found by "GPS" holds the location view, and a click on it starts
        // LocationSettingsActivity.
        View heroRow = activity.adapter.getView(position("GPS"), null, activity.listView);
        heroRow.findViewById(R.id.locationView).performClick();
        assertEquals(LocationSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        tap(activity.getString(R.string.welcome_events));
        // The link navigates inside this activity: the current URI becomes NavLinks.EVENTS, and
        // the no-data warning still shows.
        assertEquals(NavLinks.EVENTS, NavLinks.currentUri());
        assertTrue(rows().contains(activity.getString(R.string.warning_no_data)));
    }

    @Test
    public void eventsMergeSunMoonFlaresAndVisiblePassesByTime() throws Exception {
        Host.setDeviceLocation(48.14, 11.58);
        // Categories shown, radio satellites among them: the events list still leaves them out.
        Settings.DISPLAY_CATEGORIES.setBoolean(true);
        start("list://events");
        waitForList();

        List<String> rows = rows();
        assertTrue(count("Sunrise") > 0 && count("Moonrise") > 0);
        assertTrue(count("ISS (ZARYA)") > 0);
        assertTrue(count("STARLINK-1007") > 0);
        // AO-91 and SO-50 stay out even with DISPLAY_CATEGORIES on; the radio satellite list in
        // passListsOfChosenSatellitesAndRadioSatellites does show them.
        assertEquals(0, count("AO-91") + count("SO-50"));
        // No flares are found here, so the list ends with the empty-flares row.
        assertEquals(activity.getString(R.string.list_empty_flares), rows.get(rows.size() - 1));
        long last = Long.MIN_VALUE;
        // Each item's time is at least the one before it, so all merged sources come out in one
        // ascending order, with equal times allowed.
        for (int i = 0; i < activity.adapter.getCount(); i++) {
            assertTrue(activity.adapter.getItem(i).time >= last);
            last = activity.adapter.getItem(i).time;
        }
        // Day headers; the first ISS pass (04:31 UTC) comes before the first civil dawn (06:21 UTC).
        assertTrue(activity.adapter.getItem(0) instanceof app.list.DateRowList.DateRow);
        assertTrue(position("ISS (ZARYA)") < position("Civil dawn"));
    }

    @Test
    public void passListsOfChosenSatellitesAndRadioSatellites() throws Exception {
        Host.setDeviceLocation(48.14, 11.58);
        start("list://passes?satlist=25544+22285");
        waitForList();
        assertTrue(count("ISS (ZARYA)") > 0 && count("SL-16 R/B") > 0);
        for (int i = 0; i < activity.adapter.getCount(); i++) {
            ListItem item = activity.adapter.getItem(i);
            if (item instanceof PassList.PassRow) {
                int id = ((PassList.PassRow) item).pass.satellite.satelliteId;
                // Only pass rows are checked; date and message rows carry no satellite.
                assertTrue(id == 25544 || id == 22285);
            }
        }
        // Pass rows read "Elevation N°; Magnitude M.M", where M.M has one decimal and may be
        // negative, such as -2.3.
        assertTrue(rows().get(position("ISS (ZARYA)")).matches(".*Elevation \\d+°; Magnitude -?\\d\\.\\d.*"));

        // navigate switches the list inside the same activity, and waitForList waits for the new
        // list.
        activity.navigate(NavLinks.RADIO_SATS);
        waitForList();
        assertTrue(count("AO-91") > 0);
        // Radio rows show uplink and downlink frequencies, each with its mode.
        assertTrue(rows().get(position("AO-91")).contains("Uplink: 435.250 FM; Downlink: 145.960 FM"));
        assertTrue(rows().get(position("SO-50")).contains("Uplink: 145.850 FM; Downlink: 436.795 FM"));
        assertEquals(0, count("HST"));
    }

    @Test
    public void catalogueFiltersByNameAndOpensPassesOfPickedSatellites() throws Exception {
        Host.setDeviceLocation(48.14, 11.58);
        start("list://satellites");
        // All 8 satellites loaded from the server are listed.
        waitFor(() -> activity.adapter.getCount() == 8);
        assertEquals(View.VISIBLE, activity.searchInput.getVisibility());
        // Sections are the distinct first letters of the listed names, in order.
        assertEquals("[A, C, H, I, S]", java.util.Arrays.toString(activity.adapter.getSections()));

        // The search matches inside the name and ignores case: "tianhe" finds "CSS (TIANHE)".
        activity.searchInput.setText("tianhe");
        waitFor(() -> activity.adapter.getCount() == 1);
        assertTrue(rows().get(0).startsWith("CSS (TIANHE)"));
        activity.searchInput.setText("voyager");
        waitFor(() -> activity.adapter.getCount() == 0);
        // Clearing the text brings all eight back.
        activity.searchInput.setText("");
        waitFor(() -> activity.adapter.getCount() == 8);

        for (String name : new String[] {"STARLINK-1007", "SL-16 R/B"}) {
            int position = position(name);
            // Long clicks pick satellites; the listener is called directly with a null view, as
            // performItemClick is elsewhere in this class.
            activity.listView.getOnItemLongClickListener().onItemLongClick(activity.listView, null, position, 0);
        }
        assertEquals(View.VISIBLE, activity.passesButton.getVisibility());
        // The button's text is list_show_passes formatted with the count 2.
        assertEquals(activity.getString(R.string.list_show_passes, 2), activity.passesButton.getText().toString());
        activity.passesButton.performClick();
        assertEquals("passes", NavLinks.currentUri().getHost());
        // One id for each long-clicked satellite.
        assertEquals(2, NavLinks.satelliteIds(NavLinks.currentUri()).length);
        // The new list computes from the tertiary clock, so it is pulsed to T again before
        // waiting.
        TimeTicker.tertiaryClock.pulse(T);
        waitForList();
        assertTrue(count("STARLINK-1007") > 0 && count("SL-16 R/B") > 0);
        // Only the picked satellites are listed; the ISS passes seen in the other tests are
        // absent.
        assertEquals(0, count("ISS (ZARYA)"));
    }

    @Test
    public void filterBarHidesTappedCategoryAndShowsPlanets() throws Exception {
        Host.setDeviceLocation(48.14, 11.58);
        Settings.DISPLAY_CATEGORIES.setBoolean(true);
        start("list://events");
        waitForList();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filterContainer).getVisibility());
        assertTrue(count("ISS (ZARYA)") > 0);

        activity.filterView.findViewById(R.id.issButton).performClick();
        waitForList();
        // The ISS button clears only the ISS bit in VISIBLE_CATEGORIES, and STARLINK-1007 still
        // shows below.
        assertEquals(0, Settings.VISIBLE_CATEGORIES.getInt() & Satellite.Category.ISS.bitmask);
        assertEquals(0, count("ISS (ZARYA)"));
        assertTrue(count("STARLINK-1007") > 0);

        // Planets are named after their own number (Planet.get(5) is Jupiter).
        assertEquals(0, count("Jupiter"));
        activity.filterView.findViewById(R.id.planetButton).performClick();
        waitForList();
        // With the planet button on, Jupiter and Saturn each get exactly one row.
        assertEquals(1, count("Jupiter"));
        assertEquals(1, count("Saturn"));

        Settings.DISPLAY_CATEGORIES.setBoolean(false);
        // Checked with no looper run, so the container hides as soon as the setting changes.
        assertEquals(View.GONE, activity.findViewById(R.id.filterContainer).getVisibility());
    }

    @Test
    public void rowTapOpensDetailsWithSkyChartAndBackReturns() throws Exception {
        Host.setDeviceLocation(48.14, 11.58);
        start("list://passes?sat=25544");
        waitForList();
        // The single sat id in the URI also becomes the current selection.
        assertEquals(25544, SelectionStore.current().satellite.satelliteId);

        tap("ISS (ZARYA)");
        // Opening a row moves to a detail URI with host pass, and the details replace the list.
        assertEquals("pass", NavLinks.currentUri().getHost());
        assertEquals(25544, SelectionStore.current().pass.satellite.satelliteId);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detailsContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.listLayout).getVisibility());
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        // The pager starts on its first page, and the sky chart view appears only later, hence the
        // wait.
        waitFor(() -> activity.findViewById(R.id.skyChartView) != null);
        // The chart stands at the pass's rise, its "Shown" time.
        ChartView chart = activity.findViewById(R.id.skyChartView);
        // Three values agree: the chart's displayed time, the secondary clock and chart.time, all
        // at the pass's rise rather than at T.
        assertEquals(SelectionStore.current().pass.getCeRiseEvent().time, chart.getDisplayedTime());
        assertEquals(chart.getDisplayedTime(), TimeTicker.secondaryClock.timestamp());
        assertEquals(chart.getDisplayedTime(), chart.time);
        assertEquals(activity.getString(R.string.skychart_display), text(activity.findViewById(R.id.currentTimeLabel)));

        // Back closes the details, removes their fragment and restores the list URI.
        activity.onBackPressed();
        assertEquals("list://passes?sat=25544", NavLinks.currentUri().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.detailsContainer).getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.detailsContainer));
        waitForList();
        View row = activity.adapter.getView(position("ISS (ZARYA)"), null, activity.listView);
        // The row of the pass just viewed has the adapter's highlightColor as its background.
        assertEquals(activity.adapter.highlightColor, ((ColorDrawable) row.getBackground()).getColor());

        // A notification's URI opens its details in the running screen.
        activity.onNewIntent(new Intent().setData(Uri.parse("detail://body?kind=planet&index=5")));
        // index=5 in the URI selects Planet.get(5).
        assertEquals(Planet.get(5), SelectionStore.current().body);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detailsContainer).getVisibility());
        activity.onBackPressed();
        // Back from details opened by a new intent returns to the list that was showing, not to
        // the earlier pass details.
        assertEquals("list://passes?sat=25544", NavLinks.currentUri().toString());
    }

    @Test
    public void detailUriAtStartSelectsItsPassOnceSatellitesAreLoaded() throws Exception {
        Host.setDeviceLocation(48.14, 11.58);
        long maxElevation = Instant.parse("2026-12-16T04:33:00Z").toEpochMilli();
        start("detail://pass?sat=25544&time=" + maxElevation);
        // The pass in the URI can be selected only once the satellites are loaded, hence the wait.
        waitFor(() -> SelectionStore.current().satellite != null && SelectionStore.current().satellite.satelliteId == 25544);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detailsContainer).getVisibility());
        // The selected pass's highest point lies within 600000 ms, ten minutes, of the time in the
        // URI.
        assertEquals(maxElevation, SelectionStore.current().pass.maxElevationEvent.time, 600000);
    }

    @Test
    public void startRunsClocksLoadsSatellitesAndMenuOpensScreens() throws Exception {
        start(null);
        // App initialization and the alarm scheduler are already in place after setup, before any
        // looper run.
        assertTrue(App.initialized);
        assertNotNull(AlarmScheduler.instance);
        assertTrue(TimeTicker.primaryClock.pending);
        waitFor(() -> SatelliteCache.satellites().size() == 8);
        controller.pause();
        // Pausing leaves none of the three clocks with a pending tick, and resuming restarts all
        // three.
        assertFalse(TimeTicker.primaryClock.pending || TimeTicker.secondaryClock.pending || TimeTicker.tertiaryClock.pending);
        controller.resume();
        assertTrue(TimeTicker.primaryClock.pending && TimeTicker.secondaryClock.pending && TimeTicker.tertiaryClock.pending);

        int[] items = {R.id.menuLocation, R.id.menuSettings, R.id.menuLog, R.id.menuAbout};
        Class<?>[] screens = {LocationSettingsActivity.class, SettingsActivity.class, LogActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            // clickMenuItem returns true when the item was handled; the started screen is then
            // read from the shadow's next started activity.
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void flareAndPassListsTellCalculatingFromNothingFound() throws Exception {
        Host.setDeviceLocation(48.14, 11.58);
        // No satellites: both searches end with nothing.
        FlareRowList flares = new FlareRowList(T, T + 86400000L);
        // Both lists are built directly with a window of 86400000 ms, 24 hours from T, outside any
        // activity.
        PassList passes = new PassList(T, T + 86400000L, new int[] {25544}, Float.NaN, false);
        // Right after construction each list shows one row: its calculating message.
        assertEquals(1, flares.getCount());
        assertEquals(R.string.list_calculating_flares, ((app.list.WelcomeList.WelcomeRow) flares.getItem(0)).titleRes);
        assertEquals(R.string.list_calculating_passes, ((app.list.WelcomeList.WelcomeRow) passes.getItem(0)).titleRes);
        waitFor(() -> !flares.flaresKey.isCalculating() && !passes.passes.isCalculating());
        // Once nothing has been found the single row switches to the empty message, so the count
        // stays 1.
        assertEquals(1, flares.getCount());
        assertEquals(R.string.list_empty_flares, ((app.list.WelcomeList.WelcomeRow) flares.getItem(0)).titleRes);
        assertEquals(1, passes.getCount());
        assertEquals(R.string.list_empty_passes, ((app.list.WelcomeList.WelcomeRow) passes.getItem(0)).titleRes);
    }
}
