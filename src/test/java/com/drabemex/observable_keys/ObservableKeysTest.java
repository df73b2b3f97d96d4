/*
 * Checks that PassesKey and FlaresKey compute their items in the background and publish them, and
 * when PassesKey keeps an existing key instead of building a new one. Each test first fills
 * SatelliteCache, because the keys compute from the stored satellites. It then builds a key and
 * lets waitFor drive the main looper until isCalculating turns false, and only then reads
 * getItems. setUp calls Host.reset before every test, so a setting changed by one test, such as
 * MAG_LIMIT, does not reach the next.
 */
package com.drabemex.observable_keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.astro.Satellite;
import app.astro.Settings;
import app.list.FlareRowList;
import app.data.SatelliteCache;
import app.orbit.FlareEvent;
import app.orbit.GroundStation;
import app.orbit.PassEvent;
import app.orbit.SatellitePass;
import app.util.AppUtilsKt;

import com.drabemex.viewer.Host;
import com.drabemex.viewer.R;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Passes and flares as the lists and the alarms get them: a key on the ObjectCache whose
 * background calculation publishes its results into the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class ObservableKeysTest {
    /**
     * Category bitmask that the pass keys are given as their filter; it is built once from the
     * enum and reused by every test.
     */
    private static final int VISIBLE = Satellite.Category.VISIBLE.bitmask;
    /**
     * One hour in milliseconds, 60 × 60 × 1000; windows are written as start plus a multiple of
     * it.
     */
    private static final long HOUR = 3600000L;

    @Before
    public void setUp() {
        Host.reset();
    }

    /** The ISS pass over Tokyo of PassTest, found by a PassesKey as the events list asks. */
    @Test
    public void passesKeyPublishesThePass() throws Exception {
        // The single satellite becomes the whole cache content, so the key can find passes of this
        // satellite only; the second argument is the store time, taken from the current clock.
        SatelliteCache.store(Collections.singletonList(new Satellite(25544, 12, "ISS (ZARYA)", "",
                "1 25544U 98067A   15092.22361256  .00016906  00000-0  24910-3 0  9995"
                        + "2 25544 051.6459 103.5125 0006800 162.3182 298.1506 15.55507152936214",
                "", "", -1.3f, -5.9f, true, false, false)), System.currentTimeMillis());
        long start = Instant.parse("2015-04-03T10:00:00Z").toEpochMilli();
        // The window runs from start to start plus one hour; the last three arguments are passed
        // as they stand.
        PassesKey key = new PassesKey(null, new GroundStation("Tokyo", "", 35.68, 139.69, 40),
                start, start + HOUR, VISIBLE, 3.5f, false);
        // The calculation is already running right after construction, before the looper has run
        // at all.
        assertTrue(key.isCalculating());
        // waitFor idles the main looper between polls, so work posted there by the calculation
        // gets delivered while the test waits.
        waitFor(() -> !key.isCalculating());
        assertEquals(1, key.getItems().length);
        SatellitePass pass = key.getItems()[0];
        // Tolerances are in seconds: 3 for rise and set, 5 for the culmination.
        assertTime("2015-04-03T10:20:17.5Z", pass.riseEvent, 3);
        assertTime("2015-04-03T10:25:34Z", pass.maxElevationEvent, 5);
        // Elevation is held in radians, hence the conversion before comparing degrees.
        assertEquals(55.20, Math.toDegrees(pass.maxElevationEvent.elevation), 0.05);
        assertEquals(-3.32, pass.maxElevationEvent.magnitude, 0.05);
        assertTime("2015-04-03T10:30:51.5Z", pass.setEvent, 3);
    }

    /** The Iridium candidate of the stand-in list flares before dawn near New York. */
    @Test
    public void flaresKeyPublishesTheFlare() throws Exception {
        // The server serves the files under stubs/server; its satellites XML is parsed, stored,
        // and the server stopped, since the key only reads the cache.
        StandInServer server = new StandInServer(Paths.get("stubs/server"));
        SatelliteCache.store(AppUtilsKt.parseSatellitesXml(new ByteArrayInputStream(
                server.satellitesXml().getBytes(StandardCharsets.UTF_8))), System.currentTimeMillis());
        server.stop();
        long start = Instant.parse("2026-12-14T09:00:00Z").toEpochMilli();
        GroundStation station = new GroundStation("", "", 40, -75, 0);
        // A three-hour window from start; only one flare is expected in it.
        FlaresKey key = new FlaresKey(station, start, start + 3 * HOUR);
        waitFor(() -> !key.isCalculating());
        assertEquals(1, key.getItems().length);
        FlareEvent flare = key.getItems()[0];
        assertEquals(25105, flare.satellite.satelliteId);
        // The flare time may be off by up to 5000 ms either way.
        assertEquals(Instant.parse("2026-12-14T10:32:18Z").toEpochMilli(), flare.time, 5000.0);
        assertEquals(-6.2, flare.magnitude, 0.1);
        assertEquals(44.8, Math.toDegrees(flare.elevation), 0.5);
        assertEquals(343.2, Math.toDegrees(flare.azimuth), 0.5);
        // The sun must be more than 6 degrees below the horizon at the flare time.
        assertTrue(Math.toDegrees(station.sunElevation(flare.time)) < -6);
        // Its list row shows that elevation.
        Context context = RuntimeEnvironment.getApplication();
        // The row is built from the flare alone, so its text comes from the same elevation checked
        // above, 44.8 rounding to 45.
        View row = new FlareRowList.FlareRow(flare).createView(context, null, new FrameLayout(context), false);
        assertTrue(((TextView) row.findViewById(R.id.elevationView)).getText().toString().startsWith("Elevation 45°"));

        // "No limit" (NaN) keeps it.
        Settings.MAG_LIMIT.setFloat(Float.NaN);
        FlaresKey unlimited = new FlaresKey(station, start, start + 3 * HOUR);
        waitFor(() -> !unlimited.isCalculating());
        assertEquals(flare, unlimited.getItems()[0]);
    }

    /** A key is kept while nothing it depends on changed, and replaced near its window's end. */
    @Test
    public void reuseOrCreateKeepsAnEqualKey() {
        // An empty satellite list leaves the keys nothing to find, so this test only compares keys
        // and never waits for results.
        SatelliteCache.store(Collections.<Satellite>emptyList(), System.currentTimeMillis());
        long time = Instant.parse("2026-12-14T12:30:00Z").toEpochMilli();
        // Both values of the radio flag go through the same checks.
        for (boolean radio : new boolean[] {true, false}) {
            // Two creates with the same arguments must give equal keys.
            PassesKey key = PassesKey.create(time, null, VISIBLE, radio);
            assertEquals(key, PassesKey.create(time, null, VISIBLE, radio));
            // One hour later the same instance comes back; four hours later it must be a new key.
            // The two 2 arguments are passed as they stand.
            assertSame(key, PassesKey.reuseOrCreate(key, time + HOUR, 2, 2, VISIBLE, radio));
            assertNotSame(key, PassesKey.reuseOrCreate(key, time + 4 * HOUR, 2, 2, VISIBLE, radio));
        }
    }

    /**
     * The expected ISO instant is parsed to epoch milliseconds and the tolerance scaled by 1000,
     * so 3 seconds allows 3000 ms either way.
     */
    private static void assertTime(String expected, PassEvent event, double toleranceSeconds) {
        assertEquals(Instant.parse(expected).toEpochMilli(), event.time, toleranceSeconds * 1000.0);
    }

    /** Runs the main looper until the condition holds, at most 10 seconds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10,000 ms from now; at 20 ms sleeps plus idling that is at most about
        // 500 rounds, and the assertTrue fails the test once it passes.
        long end = System.currentTimeMillis() + 10000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
