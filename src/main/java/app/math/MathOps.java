/*
 * Holds one static helper that evaluates a multiply, add, multiply expression in a single call.
 */
package app.math;

/**
 * Small arithmetic helpers shared by the orbit code.
 */
public final class MathOps {

    private MathOps() {
    }

    /**
     * @return {@code (a * b + c) * d}. Example: the SGP8 term D3 = η²(15 + 2.5η²) is
     * {@code mulAddMul(η², 2.5, 15, η²)}.
     */
    public static double mulAddMul(double a, double b, double c, double d) {
        return (a * b + c) * d;
    }
}
