/*
 * RootFinder.solve fits a parabola through three samples taken one spacing apart and writes the
 * root count, the roots and the vertex into the given RootFinder, with times in milliseconds from
 * the middle sample. Only roots within the sampled span are counted, and the first of them is
 * reported first.
 */
package app.orbit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RootFinderTest {

    /** y = (x - 0.2)² - 0.25 sampled at x = -1, 0, 1 with 1000 ms spacing */
    @Test
    public void findsBothRootsAndTheVertex() {
        final RootFinder rf = new RootFinder();
        // The samples 1.19, -0.21 and 0.39 come from x = -1, 0 and 1; the roots x = 0.2 ± 0.5
        // scale by 1000 ms to -300 and 700, and the vertex to 200.
        RootFinder.solve(rf, 1.19, -0.21, 0.39, 1000);
        assertEquals(2, rf.rootCount);
        assertEquals(-300.0, rf.firstRoot, 1e-9);
        assertEquals(700.0, rf.secondRoot, 1e-9);
        assertEquals(200.0, rf.extremumTime, 1e-9);
        assertEquals(-0.25, rf.extremumValue, 1e-12);
    }

    /** y = (x + 1.5)(x - 0.5): only the root at +0.5 lies in the interval, and it comes first. */
    @Test
    public void rootInsideTheIntervalComesFirst() {
        final RootFinder rf = new RootFinder();
        RootFinder.solve(rf, -0.75, -0.75, 1.25, 1000);
        assertEquals(1, rf.rootCount);
        // The root at x = -1.5 lies outside the sampled span from -1 to +1, so only x = 0.5, that
        // is 500 ms, is counted.
        assertEquals(500.0, rf.firstRoot, 1e-9);
    }
}
