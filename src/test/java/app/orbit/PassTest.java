/*
 * Searches one hour of Tokyo's sky for ISS passes above a 30° limit, requires exactly one, and
 * checks its events against reference times and angles within a few seconds or hundredths of a
 * degree. The same pass is rebuilt with a 60° limit to show that events are judged by their
 * elevation against the limit. Angles are handled in radians throughout and converted to degrees
 * only for comparison.
 */
package app.orbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * An evening ISS pass over Tokyo on 2015-04-03. Reference values come from an independent
 * computation made once: SGP4 (satellite.js 7.1.0) for the satellite, the observer and look angles
 * on WGS84, the Sun from astronomy-engine 2.1.19, sampled every second (times below are the middle
 * of the second in which each crossing happened).
 */
public class PassTest {

    private static final Satellite ISS = new Satellite(25544, "ISS (ZARYA)",
            "1 25544U 98067A   15092.22361256  .00016906  00000-0  24910-3 0  9995"
                    + "2 25544 051.6459 103.5125 0006800 162.3182 298.1506 15.55507152936214", -1.3f);
    private static final GroundStation TOKYO = new GroundStation("Tokyo", "", 35.68, 139.69, 40);
    /**
     * Passes and their CE events are computed against this angle in radians, not in degrees.
     */
    private static final double MIN_ELEVATION = Math.toRadians(30.0);

    private static SatellitePass pass() {
        final long start = Instant.parse("2015-04-03T10:00:00Z").toEpochMilli();
        // The window spans 3,600,000 ms, one hour; requiring exactly one pass lets every test
        // share the same result.
        final List<SatellitePass> passes = TOKYO.findPasses(Collections.singleton(ISS), start, start + 3600000L,
                MIN_ELEVATION, Math.PI, true, Float.NaN, null);
        assertEquals(1, passes.size());
        return passes.get(0);
    }

    private static void assertTime(String expected, PassEvent event, double toleranceSeconds) {
        // Event times are epoch milliseconds, so the tolerance in seconds is multiplied by 1000.
        assertEquals(Instant.parse(expected).toEpochMilli(), event.time, toleranceSeconds * 1000.0);
    }

    @Test
    public void issPassOverTokyo() {
        final SatellitePass pass = pass();
        assertTime("2015-04-03T10:20:17.5Z", pass.riseEvent, 3);
        assertEquals(217.90, Math.toDegrees(pass.riseEvent.azimuth), 0.2);
        // The maximum gets 5 seconds, not 3, because elevation changes slowly near its peak and
        // the moment of the maximum is less sharply defined.
        assertTime("2015-04-03T10:25:34Z", pass.maxElevationEvent, 5);
        assertEquals(55.20, Math.toDegrees(pass.maxElevationEvent.elevation), 0.05);
        assertEquals(-3.32, pass.maxElevationEvent.magnitude, 0.05);
        assertTime("2015-04-03T10:25:55.5Z", pass.enterShadowEvent, 3);
        assertTime("2015-04-03T10:30:51.5Z", pass.setEvent, 3);
        // The satellite enters shadow before it sets, so it is visible at the maximum but not at
        // the set.
        assertTrue(pass.maxElevationEvent.visible && !pass.setEvent.visible);
    }

    /** The elevation limit is an angle: CE rise and set lie where the elevation is 30°. */
    @Test
    public void ceRiseAndSetLieAtTheElevationLimit() {
        final SatellitePass pass = pass();
        assertTime("2015-04-03T10:24:14.5Z", pass.ceRiseEvent, 3);
        assertTime("2015-04-03T10:26:53.5Z", pass.ceSetEvent, 3);
        // 1e-3 rad is about 0.06°, so each CE event must lie on the 30° limit itself.
        assertEquals(MIN_ELEVATION, pass.ceRiseEvent.elevation, 1e-3);
        assertEquals(MIN_ELEVATION, pass.ceSetEvent.elevation, 1e-3);
    }

    /** Events are held against the limit by their elevation: a 60° limit keeps none of a 55° pass. */
    @Test
    public void aPassBelowTheLimitHasNoVisibleEnd() {
        final SatellitePass pass = pass();
        // The window is widened by a minute on each side of rise and set, but the 60° limit lies
        // above the 55.2° peak, so no event qualifies.
        final SatellitePass high = new SatellitePass(TOKYO, ISS, pass.maxElevationEvent.time,
                pass.riseEvent.time - 60000L, pass.setEvent.time + 60000L, Math.toRadians(60.0));
        assertNull(high.getVisibleEvent());
    }
}
