/*
 * Computes the Sun's direction and distance from the Earth with a few trigonometric terms in the
 * days since J2000. position builds the equatorial vector at a requested length. directionAt asks
 * it for length 1 and positionAt for the distance series, and both depend on meanAnomaly.
 */
package app.orbit;

/**
 * Geocentric position of the Sun from the low-precision formulas of the Astronomical Almanac
 * (section C, "Low precision formulas for the Sun"), good to about 0.01° from 1950 to 2050.
 * Coordinates are equatorial for the mean equator and equinox of date, the frame of
 * {@link MoonModel} and of the satellite orbits.
 */
public final class Sun implements PositionSource {

    public static final Sun INSTANCE = new Sun();

    /** Kilometres in one astronomical unit */
    static final double AU_KM = 1.495978707E08;

    private Sun() {
    }

    /**
     * @return unit vector from the Earth's centre towards the Sun
     */
    public static Vector3 directionAt(long timeMillis) {
        return position(timeMillis, 1.0);
    }

    /**
     * @return the Sun's geocentric position in km, about one astronomical unit long
     */
    @Override
    public Vector3 positionAt(long timeMillis) {
        // The distance in AU is 1.00014 - 0.01671 cos g - 0.00014 cos 2g.
        final double g = meanAnomaly(timeMillis);
        // At J2000 g = 357.528°, so the distance is about 1.00014 − 0.01669 − 0.00014 ≈ 0.98331
        // AU.
        return position(timeMillis, (1.00014 - 0.01671 * Math.cos(g) - 0.00014 * Math.cos(2.0 * g)) * AU_KM);
    }

    private static double meanAnomaly(long timeMillis) {
        final double days = JulianDate.centuriesSinceJ2000(timeMillis) * 36525.0;
        return Math.toRadians(357.528 + 0.9856003 * days);
    }

    private static Vector3 position(long timeMillis, double distance) {
        final double days = JulianDate.centuriesSinceJ2000(timeMillis) * 36525.0;
        final double meanLongitude = 280.460 + 0.9856474 * days;
        final double g = meanAnomaly(timeMillis);
        // ecliptic longitude; the ecliptic latitude stays below 0.00033°
        final double lambda = Math.toRadians(meanLongitude + 1.915 * Math.sin(g) + 0.020 * Math.sin(2.0 * g));
        final double obliquity = Math.toRadians(23.439 - 0.0000004 * days);
        final double cosLambda = Math.cos(lambda);
        final double sinLambda = Math.sin(lambda);
        // With the latitude taken as zero, the ecliptic unit vector (cos λ, sin λ, 0) rotated
        // about x by the obliquity gives these components. Their squares sum to one, which is why
        // directionAt returns a unit vector.
        return new Vector3(distance * cosLambda,
                distance * Math.cos(obliquity) * sinLambda,
                distance * Math.sin(obliquity) * sinLambda);
    }
}
