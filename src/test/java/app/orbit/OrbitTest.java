/*
 * Checks Orbit.propagate against four references: the published SGP8 and SDP8 test outputs, a
 * strong-drag case that takes the full drag branch, and a 24-hour orbit that takes the resonance
 * integrator. assertState turns minutes after the element epoch into a propagation time and
 * compares the returned position, and optionally the velocity, with fixed tolerances. The last two
 * tests compare only a position one day or one week out, by its distance from the reference.
 */
package app.orbit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OrbitTest {

    /** Test element sets of Spacetrack Report No. 3, with an international designator filled in */
    private static final String NEAR_EARTH =
            "1 88888U 80001A   80275.98708465  .00073094  13844-3  66816-4 0     8"
                    + "2 88888  72.8435 115.9689 0086731  52.6988 110.5714 16.05824518   105";
    /**
     * The element set the SDP8 test propagates, with the lunar and solar terms.
     */
    private static final String DEEP_SPACE =
            "1 11801U 80230A   80230.29629788  .01431103  00000-0  14311-1 0     8"
                    + "2 11801  46.7916 230.4354 7318036  47.4722  10.4117  2.28537848     6";

    private static void assertState(Orbit orbit, double minutes, double... expected) {
        // Minutes become milliseconds after the epoch, for example 720 minutes adds 43,200,000 ms;
        // propagate returns position at index 0 and velocity at index 1.
        final Vector3[] state = orbit.propagate(orbit.elements.epochMillis + (long) (minutes * 60000.0), true);
        // Positions must match within 0.05 km; the velocities below are held to 1e-4 km/s.
        assertEquals(expected[0], state[0].xComponent, 0.05);
        assertEquals(expected[1], state[0].yComponent, 0.05);
        assertEquals(expected[2], state[0].zComponent, 0.05);
        // When only three values are given, the velocity is not checked.
        if (expected.length > 3) {
            assertEquals(expected[3], state[1].xComponent, 1e-4);
            assertEquals(expected[4], state[1].yComponent, 1e-4);
            assertEquals(expected[5], state[1].zComponent, 1e-4);
        }
    }

    /** SGP8 test output of Spacetrack Report No. 3, section 13 (km, km/s) */
    @Test
    public void sgp8MatchesSpacetrackReport() {
        final Orbit orbit = new Orbit(NEAR_EARTH);
        // The samples lie at 0, 720 and 1440 minutes, that is at the epoch, 12 hours and 24 hours
        // after it.
        assertState(orbit, 0, 2328.87265015, -5995.21289063, 1720.04884338, 2.91210661, -0.98353850, -7.09081554);
        assertState(orbit, 720, 2567.68383789, -6112.40881348, 713.29282379, 2.43992555, 0.09893919, -7.32018769);
        assertState(orbit, 1440, 2743.29238892, -6078.90783691, -329.73434067, 1.94680957, 1.21500109, -7.35625595);
    }

    /** SDP8 test output of Spacetrack Report No. 3, section 13 (lunar and solar terms) */
    @Test
    public void sdp8MatchesSpacetrackReport() {
        final Orbit orbit = new Orbit(DEEP_SPACE);
        assertState(orbit, 0, 7469.47631836, 415.99390792, 5829.64318848, 5.11402285, 6.44403201, -0.18296110);
        assertState(orbit, 720, 14226.54333496, 24236.08740234, -4856.19744873, -0.33951668, 2.65315416, -2.08114153);
        assertState(orbit, 1440, 9420.08203125, 33847.21875000, -15391.06469727, -1.11986055, 0.85410149, -1.49506933);
    }

    /**
     * Strong drag takes SGP8's full drag branch (ISIMP = 0). The reference is SGP4 (satellite.js
     * 7.1.0), whose drag model differs slightly: the ISS elements of 2015-04-02 with B* raised to
     * 0.0249 drift about 2500 km along the track in a day, and both models agree within a few km.
     */
    @Test
    public void strongDragFollowsSgp4() {
        final Orbit orbit = new Orbit("1 25544U 98067A   15092.22361256  .00016906  00000-0  24910-1 0  9995"
                + "2 25544 051.6459 103.5125 0006800 162.3182 298.1506 15.55507152936214");
        // 1440 minutes is one day after the epoch; only the position is used.
        final Vector3 position = orbit.propagate(orbit.elements.epochMillis + 1440 * 60000L, false)[0];
        // Only the distance from the reference point is checked, within 5 km, since the two drag
        // models are not expected to agree exactly.
        assertEquals(0.0, position.subtract(new Vector3(2510.387, 4827.642, -4036.820)).magnitude(), 5.0);
    }

    /**
     * A 24-hour orbit takes the synchronous resonance integrator; after a week it agrees with SDP4
     * (satellite.js 7.1.0) within a few km. Synthetic elements of a geostationary satellite.
     */
    @Test
    public void synchronousResonanceFollowsSdp4() {
        final Orbit orbit = new Orbit("1 26038U 00001A   24080.50000000  .00000000  00000-0  00000+0 0  9990"
                + "2 26038   2.5000  80.0000 0003000  90.0000 120.0000  1.00272000 19990");
        // 10080 minutes is seven days, and the result must lie within 3 km of the reference.
        final Vector3 position = orbit.propagate(orbit.elements.epochMillis + 10080 * 60000L, false)[0];
        assertEquals(0.0, position.subtract(new Vector3(19059.407, -37604.105, -1095.734)).magnitude(), 3.0);
    }
}
