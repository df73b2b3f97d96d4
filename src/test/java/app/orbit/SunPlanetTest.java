/*
 * Checks GroundStation.findEvents for the Sun, the Moon and three planets over one UTC day in
 * Berlin, each against reference rise and set times within a minute. It also checks planet
 * magnitudes and the heliocentric position and speed that a planet's osculating orbit gives.
 * Bodies are passed as PositionSource and picked from Planet by index.
 */
package app.orbit;

import static org.junit.Assert.assertEquals;

import java.time.Instant;
import java.util.List;

import org.junit.Test;

/**
 * Berlin (52.52° N, 13.405° E, 34 m) on 2024-03-20. Reference times come from astronomy-engine
 * 2.1.19 (SearchAltitude for the same altitudes the app uses, topocentric), computed once.
 */
public class SunPlanetTest {

    private static final GroundStation BERLIN = new GroundStation("Berlin", "", 52.52, 13.405, 34);
    /**
     * Midnight UTC as epoch milliseconds; every search and magnitude uses this instant.
     */
    private static final long DAY = Instant.parse("2024-03-20T00:00:00Z").toEpochMilli();

    private static void assertRiseSet(PositionSource body, double altitudeDegrees, String rise, String set) {
        // The altitude is given in degrees and converted to radians before it is passed to
        // findEvents.
        final List<ElevationCrossing> events = BERLIN.findEvents(DAY, DAY + 86400000L, body,
                Math.toRadians(altitudeDegrees), false);
        // Exactly one rise and one set are required, so a body that crossed twice, or not at all,
        // would fail here.
        assertEquals(2, events.size());
        for (ElevationCrossing event : events) {
            // Events are matched to the expected time by type, not by order; the Moon sets before
            // it rises on this day.
            final String expected = event.type == EventType.RISE ? rise : set;
            // Each event time must lie within 60,000 ms, one minute, of the reference.
            assertEquals(Instant.parse(expected).toEpochMilli(), event.time, 60000.0);
        }
    }

    @Test
    public void sunMoonAndPlanetsRiseAndSet() {
        assertRiseSet(Sun.INSTANCE, -0.83, "2024-03-20T05:08:09.5Z", "2024-03-20T17:20:17.2Z");
        // At -6° the Sun marks civil twilight, so these crossings come earlier and later than the
        // -0.83° sunrise and sunset.
        assertRiseSet(Sun.INSTANCE, -6.0, "2024-03-20T04:34:06.3Z", "2024-03-20T17:54:27.5Z");
        assertRiseSet(MoonModel.INSTANCE, -0.83, "2024-03-20T11:47:02.9Z", "2024-03-20T04:06:54.4Z");
        assertRiseSet(Planet.get(2), 0.0, "2024-03-20T04:49:50.2Z", "2024-03-20T15:16:44.9Z");
        assertRiseSet(Planet.get(5), 0.0, "2024-03-20T06:39:16.7Z", "2024-03-20T21:27:07.6Z");
        assertRiseSet(Planet.get(6), 0.0, "2024-03-20T04:55:26.1Z", "2024-03-20T15:24:09.8Z");
    }

    /** astronomy-engine's Illumination: Venus -3.83, Jupiter -2.10 (Saturn's differs by its rings) */
    @Test
    public void planetMagnitudes() {
        assertEquals(-3.83, Planet.get(2).magnitudeAt(DAY), 0.1);
        assertEquals(-2.10, Planet.get(5).magnitudeAt(DAY), 0.1);
    }

    /**
     * The osculating orbit gives the heliocentric state: Mars from astronomy-engine's HelioState
     * (turned to the ecliptic of date with Rotation_EQJ_ECT), 26.197 km/s.
     */
    @Test
    public void orbitGivesHeliocentricState() {
        final Planet mars = Planet.get(4);
        final Vector3 expected = new Vector3(121082211, -170517755, -6542074);
        // The position must lie within 1e5 km of the reference, a small error at this distance
        // from the Sun.
        assertEquals(0.0, mars.heliocentricPosition(DAY).subtract(expected).magnitude(), 1e5);
        // stateAt returns position and velocity; the speed is the length of the velocity at index
        // 1.
        assertEquals(26.197, mars.orbitAt(DAY).stateAt(DAY)[1].magnitude(), 0.01);
    }
}
