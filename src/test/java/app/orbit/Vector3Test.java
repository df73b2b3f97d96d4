/*
 * Checks two numeric edge cases: angleTo must give π, not NaN, for opposite vectors whose cosine
 * rounds just below -1, which Math.acos cannot take, and Matrix3 must hash equal matrices alike
 * even when one holds -0.0 where the other holds 0.0.
 */
package app.orbit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Vector3Test {

    /** For these vectors the cosine rounds to -1.0000000000000002. */
    @Test
    public void oppositeVectorsAreHalfATurnApart() {
        final Vector3 v = new Vector3(9.5, 9.4, 4.0);
        // Scaling by -4.0 gives the exact opposite direction, so the angle must be π within 1e-6.
        assertEquals(Math.PI, v.angleTo(v.scale(-4.0)), 1e-6);
    }

    /** Matrices that equals finds equal hash alike, signed zeros included. */
    @Test
    public void equalMatricesHashAlike() {
        final Matrix3 a = new Matrix3(1, 0.0, 0, 0, 1, 0, 0, 0, 1);
        final Matrix3 b = new Matrix3(1, -0.0, 0, 0, 1, 0, 0, 0, 1);
        // equals treats 0.0 and -0.0 as the same; Double's own hash codes differ for them, so
        // hashCode must not rely on them directly.
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
    }
}
