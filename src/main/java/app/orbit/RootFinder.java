/*
 * Fits a parabola to three equally spaced samples and reports where it crosses zero within the
 * sampled span and where its vertex lies. solve overwrites every result field of a caller-owned
 * RootFinder, so one instance can be reused across calls. Offsets are worked out in units of
 * spacing and multiplied back to ms.
 */
package app.orbit;

/**
 * Quadratic interpolation through three equally spaced samples (routine QUAD of Montenbruck and
 * Pfleger, "Astronomy on the Personal Computer"). The parabola through (-spacing, yMinus), (0, y0)
 * and (+spacing, yPlus) gives the roots inside the sampled interval and the vertex. All times are
 * offsets in ms from the middle sample.
 */
public final class RootFinder {
    /** Number of roots in [-spacing, +spacing], 0 to 2 */
    public int rootCount;
    /** Offset of the first root in ms; when only one root lies in the interval, that root */
    public double firstRoot;
    /** Offset of the second root in ms, valid when rootCount is 2 */
    public double secondRoot;
    /** Offset of the parabola's vertex in ms; infinite or NaN when the samples lie on a line */
    public double extremumTime;
    /** Value of the parabola at its vertex; NaN when the samples lie on a line */
    public double extremumValue;

    public RootFinder() {
    }

    /**
     * Fits the parabola and stores roots and vertex in {@code out}.
     *
     * @param spacing time between neighbouring samples in ms
     */
    public static void solve(RootFinder out, double yMinus, double y0, double yPlus, long spacing) {
        // y(x) = a x² + b x + c with x in units of spacing, x = -1, 0, +1 at the samples.
        final double a = 0.5 * (yPlus + yMinus) - y0;
        final double b = 0.5 * (yPlus - yMinus);
        final double c = y0;
        out.rootCount = 0;
        out.firstRoot = Double.NaN;
        out.secondRoot = Double.NaN;

        // Collinear samples give a == 0. The division below then yields an infinite or NaN offset,
        // as the field's comment allows, and the single root is −c / b; samples −1, 0, 1 give a
        // root at 0 ms.
        if (a == 0.0) {
            // Straight line: one root at most and no vertex.
            out.extremumTime = -b / a * spacing;
            out.extremumValue = Double.NaN;
            if (b != 0.0) {
                final double root = -c / b;
                if (Math.abs(root) <= 1.0) {
                    out.firstRoot = root * spacing;
                    out.rootCount = 1;
                }
            }
            return;
        }

        final double xe = -b / (2.0 * a);
        out.extremumTime = xe * spacing;
        out.extremumValue = (a * xe + b) * xe + c;

        // For samples 1, −1, 1: a = 2, b = 0, c = −1, discriminant 8 and dx = 0.5 × √8 / 2 ≈
        // 0.707. With 1000 ms spacing the roots are ±707 ms and the vertex is −1 at 0.
        final double discriminant = b * b - 4.0 * a * c;
        if (discriminant >= 0.0) {
            final double dx = 0.5 * Math.sqrt(discriminant) / Math.abs(a);
            double root1 = xe - dx;
            final double root2 = xe + dx;
            if (Math.abs(root1) <= 1.0) {
                out.rootCount++;
            }
            if (Math.abs(root2) <= 1.0) {
                out.rootCount++;
            }
            // Keep the root inside the interval first when only the later one is inside.
            if (root1 < -1.0) {
                root1 = root2;
            }
            out.firstRoot = root1 * spacing;
            out.secondRoot = root2 * spacing;
        }
    }
}
