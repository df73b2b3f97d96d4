/*
 * Tests the sky-chart tab through a fresh DetailsScreen for each test, closed again after it.
 * Tests open a detail URI at a fixed or live time and then check pixels in the chart's cache
 * bitmap, rows of the pass table or the shared selection. The private helpers project sky
 * positions to view coordinates, compare colours and send taps.
 */
package app.ar.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.drabemex.orbit.planets.PlanetsView;
import com.drabemex.proto.ConstellationLine;
import com.drabemex.proto.ConstellationLines;
import com.drabemex.proto.Star;
import com.drabemex.sky_chart.ChartView;
import com.drabemex.viewer.Host;
import com.drabemex.viewer.R;

import app.astro.MutableCoordinate;
import app.astro.ObserverRegistry;
import app.astro.Theme;
import app.data.SelectionStore;
import app.orbit.GroundStation;
import app.orbit.Planet;
import app.orbit.SatellitePass;
import app.orbit.Sun;
import app.orbit.Vector3;
import app.util.AppUtilsKt;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The sky-chart tab of the details screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkyChartTabTest {
    /**
     * A new screen per test keeps the registry, selection and server from carrying state between
     * tests.
     */
    private DetailsScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = new DetailsScreen();
    }

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void passUriShowsSkyTrackAndEventTables() throws Exception {
        screen.open(DetailsScreen.ISS_PASS, DetailsScreen.ISS_PEAK, 0);
        ChartView chart = screen.activity.findViewById(R.id.skyChartView);
        SatellitePass pass = SelectionStore.current().pass;
        screen.draw();
        Theme theme = Theme.current();

        // The satellite's position at the peak must be drawn in the highlight colour. The Sun and
        // a star above the horizon must be painted, which the test checks as differing from the
        // background colour.
        assertColor(true, theme.highlightColor, pixel(chart, pass.observer, pass.satellite.orbit.positionAt(DetailsScreen.ISS_PEAK)), 40);
        assertColor(false, theme.passiveBackgroundColor, pixel(chart, pass.observer, Sun.INSTANCE.positionAt(DetailsScreen.ISS_PEAK)), 40);
        Star star = brightestStarUp(pass.observer, DetailsScreen.ISS_PEAK);
        assertColor(false, theme.passiveBackgroundColor, pixel(chart, pass.observer, ChartRenderer.toCartesian(star.right_ascension, star.declination)), 40);

        ViewGroup table = screen.activity.findViewById(R.id.passTable);
        List<String> rows = new ArrayList<>();
        // Children from index 2 on are the event rows; each is read through its labelView.
        for (int i = 2; i < table.getChildCount(); i++) {
            rows.add(((TextView) table.getChildAt(i).findViewById(R.id.labelView)).getText().toString());
        }
        // The rows must appear in time order, with both 10° crossings between rising and the
        // highest point.
        assertEquals("[Rises, Rises above 10°, Highest, Sets below 10°, Sets]", rows.toString());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.currentRow).getVisibility());
        // Since the clock stands at the peak, the current row shows the peak elevation.
        assertEquals("43°", text(R.id.currentElevation));
        assertEquals("N, ", text(R.id.currentDirection));
    }

    @Test
    public void everyConstellationLineJoinsCatalogueStars() throws Exception {
        Set<Integer> hips = new HashSet<>();
        for (Star star : AppUtilsKt.loadStars()) {
            hips.add(star.hip);
        }
        List<ConstellationLine> lines = ConstellationLines.ADAPTER.decode(
                RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.constellation_lines)).lines;
        // The lower bounds keep the containment check below from passing on empty or truncated
        // data.
        assertTrue(hips.size() > 250 && lines.size() > 50);
        for (ConstellationLine line : lines) {
            // The line's hip list is the failure message, so a failing line is named.
            assertTrue(line.hips.toString(), hips.containsAll(line.hips));
        }
    }

    @Test
    public void liveChartShowsSatellitesNowUpAndTapSelectsOne() throws Exception {
        screen.open("detail://skychart", 0, 0);
        ((Spinner) screen.activity.findViewById(R.id.displayModeSpinner)).setSelection(1);
        Host.run(100);
        // The radio mode, as chosen in the spinner, holds when the chart opens again.
        screen.open("detail://skychart", DetailsScreen.ISS_PEAK, 0);
        ChartView chart = screen.activity.findViewById(R.id.skyChartView);
        SatellitePass iss = null;
        // The chart's pass list is polled for up to 50 rounds until it holds satellite 25544
        // active at chart.time.
        for (int i = 0; i < 50 && iss == null; i++) {
            Host.run(100);
            for (SatellitePass pass : chart.passesKey.getItems()) {
                if (pass.satellite.satelliteId == 25544 && ChartView.isPassActive(pass, chart.time)) {
                    iss = pass;
                }
            }
        }
        assertNotNull(iss);

        MutableCoordinate point = new MutableCoordinate();
        chart.projectPoint(point, iss.observer, iss.satellite.orbit.positionAt(chart.time));
        // projectPoint gives offsets from the chart's centre, so half the width and height are
        // added to reach view coordinates.
        tap(chart, (float) point.latitude + chart.getWidth() / 2f, (float) point.longitude + chart.getHeight() / 2f);
        assertEquals(25544, SelectionStore.current().pass.satellite.satelliteId);
    }

    @Test
    public void tapOnEmptySkyClearsTheSelection() throws Exception {
        screen.open(DetailsScreen.ISS_PASS, DetailsScreen.ISS_PEAK, 0);
        ChartView chart = screen.activity.findViewById(R.id.skyChartView);
        // The zenith is empty then: the ISS is 43° high in the north, the planets low.
        tap(chart, chart.getWidth() / 2f, chart.getHeight() / 2f);
        // Clearing the selection leaves no pass, and the no-pass view takes the table's place.
        assertNull(SelectionStore.current().pass);
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.noPassView).getVisibility());
    }

    /** Details opened on the orbit tab never resume the chart: closing them leaves no listener of it. */
    @Test
    public void closedChartLeavesNoListener() throws Exception {
        screen.open("detail://orbit", 0, 1);
        // The chart has a listener even though the orbit tab was opened, so the test has something
        // to look for.
        ObserverRegistry.Listener listener = ((ChartView) screen.activity.findViewById(R.id.skyChartView)).passesListener;
        assertNotNull(listener);
        screen.activity.onBackPressed();
        Host.run(300);
        // The listener must be gone from every source's list, not just from one.
        for (List<ObserverRegistry.Listener> listeners : ObserverRegistry.listeners.values()) {
            assertFalse(listeners.contains(listener));
        }
    }

    @Test
    public void bodyUriListsThePlanetsRiseAndSet() throws Exception {
        screen.open("detail://body?kind=planet&index=5", 0, 0);
        ViewGroup table = screen.activity.findViewById(R.id.passTable);
        Set<String> rows = new HashSet<>();
        // A set is used because only the presence of the rows is checked, not their order.
        for (int i = 2; i < table.getChildCount(); i++) {
            rows.add(((TextView) table.getChildAt(i).findViewById(R.id.labelView)).getText().toString());
        }
        assertTrue(rows.toString(), rows.contains("Rises") && rows.contains("Sets"));
        assertTrue(text(R.id.brightnessView).endsWith(" mag"));
    }

    /**
     * On 2026-12-16 00:00 UTC astronomy-engine 2.1.19's GeoVector gives the Sun 0.98424 AU,
     * Jupiter 4.8112 and Mars 1.0469; the planets view sees Neptune's orbit from above the ecliptic.
     */
    @Test
    public void rangesAndPlanetOrbitsAreEcliptic() throws Exception {
        long day = Instant.parse("2026-12-16T00:00:00Z").toEpochMilli();
        String[] kinds = {"sun", "planet&index=5", "planet&index=4"};
        double[] ranges = {0.98424, 4.8112, 1.0469};
        for (int i = 0; i < kinds.length; i++) {
            screen.open("detail://body?kind=" + kinds[i], day, 0);
            // The first space-separated token of rangeView is the distance, which must lie within
            // 0.01 of the expected value.
            assertEquals(ranges[i], Double.parseDouble(text(R.id.rangeView).split(" ")[0]), 0.01);
        }
        screen.open("detail://body?kind=planet&index=8", day, 1);
        PlanetsView planets = screen.activity.findViewById(R.id.planetsView);
        MutableCoordinate point = new MutableCoordinate();
        double minX = Double.MAX_VALUE, maxX = -minX, minY = minX, maxY = maxX;
        // 64 steps of 81e9 ms: Neptune's whole orbit
        for (int i = 0; i < 64; i++) {
            planets.projectTo(point, Planet.get(8).heliocentricPosition(day + i * 81_000_000_000L));
            minX = Math.min(minX, point.latitude);
            maxX = Math.max(maxX, point.latitude);
            minY = Math.min(minY, point.longitude);
            maxY = Math.max(maxY, point.longitude);
        }
        // Equal x and y extents mean the orbit projects to a near-circle rather than a flattened
        // ellipse.
        assertEquals(1.0, (maxX - minX) / (maxY - minY), 0.01);
    }

    private String text(int id) {
        return ((TextView) screen.activity.findViewById(id)).getText().toString();
    }

    /** The chart's cached sky at the place where it draws the given position. */
    private static int pixel(ChartView chart, GroundStation station, Vector3 position) {
        MutableCoordinate point = new MutableCoordinate();
        chart.projectPoint(point, station, position);
        // The centre-relative point is rounded and shifted by half the view size, giving a pixel
        // index in cacheBitmap.
        return chart.cacheBitmap.getPixel((int) Math.round(point.latitude + chart.getWidth() / 2.0),
                (int) Math.round(point.longitude + chart.getHeight() / 2.0));
    }

    /**
     * Asserts that the pixel is opaque, as all of the painted sky disc is, and that its colour is
     * (or is not) within a small distance of the other one.
     */
    private static void assertColor(boolean near, int color, int actual, int tolerance) {
        // The distance is the sum of the absolute red, green and blue differences. For example,
        // (10,20,30) against (20,20,40) gives 20, which is within a tolerance of 40.
        int distance = Math.abs(Color.red(color) - Color.red(actual)) + Math.abs(Color.green(color) - Color.green(actual))
                + Math.abs(Color.blue(color) - Color.blue(actual));
        // Full alpha is checked first, so a pixel outside the painted disc fails before the colour
        // test; both messages give the pixel in hex.
        assertEquals(Integer.toHexString(actual), 255, Color.alpha(actual));
        assertEquals(Integer.toHexString(actual), near, distance <= tolerance);
    }

    private static Star brightestStarUp(GroundStation station, long time) {
        for (Star star : AppUtilsKt.loadStars()) {
            // Returns the first star in loadStars order whose local latitudeDegrees exceeds 20.
            if (station.toLocal(time, ChartRenderer.toCartesian(star.right_ascension, star.declination)).latitudeDegrees() > 20) {
                return star;
            }
        }
        // null is returned when no star passes the test.
        return null;
    }

    private static void tap(View view, float x, float y) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Host.run lets the tap's effects settle before the caller asserts.
        Host.run(100);
    }
}
