/*
 * Computes the Moon's geocentric position for an instant from a short series of periodic terms in
 * five mean angular arguments, each growing linearly with centuries from JulianDate. Longitude and
 * latitude perturbations in arc seconds and a parallax-based distance are formed first. These are
 * then turned into an ecliptic direction, scaled by the distance and rotated to equatorial axes. A
 * shared instance with no fields exposes the same calculation through PositionSource.
 */
package app.orbit;

public class MoonModel implements PositionSource {

    public static final MoonModel INSTANCE = new MoonModel();

    public static Vector3 moonPosition(long timeMillis) {
        double t = JulianDate.centuriesSinceJ2000(timeMillis);

        // IEEEremainder reduces each argument to [-0.5, 0.5] turns, not [0, 1); for example 1.7
        // becomes -0.3. meanLongitude stays in turns and is only scaled to radians when the longitude is
        // formed.
        double meanLongitude = Math.IEEEremainder(0.606433D + t * 1336.855225D, 1.0D);
        // Each rate is in turns per century; after reduction, the turn fraction times 2π gives
        // radians in [-π, π].
        double m = Math.IEEEremainder(0.374897D + t * 1325.55241D, 1.0D) * 6.283185307179586D;
        double m_prime = Math.IEEEremainder(0.993133D + t * 99.997361D, 1.0D) * 6.283185307179586D;
        final double elongation = Math.IEEEremainder(0.827361D + t * 1236.853086D, 1.0D) * 6.283185307179586D;
        final double f = Math.IEEEremainder(0.259086D + t * 1342.227825D, 1.0D) * 6.283185307179586D;

        double twoD = elongation * 2.0D;
        double mMinusTwoD = m - twoD;
        double twoM = m * 2.0D;
        double twoF = 2.0D * f;
        double mPlusMPrime = m + m_prime;

        // longitude perturbations in arc seconds
        double geocentricLongitude = Math.sin(m) * 22640D - Math.sin(mMinusTwoD) * 4586D + Math.sin(twoD) * 2370D + Math.sin(twoM) * 769D - Math.sin(m_prime) * 668D - Math.sin(twoF) * 412D - Math.sin(twoM - twoD) * 212D - Math.sin(mPlusMPrime - twoD) * 206D + Math.sin(m + twoD) * 192D - Math.sin(m_prime - twoD) * 165D - Math.sin(elongation) * 125D - Math.sin(mPlusMPrime) * 110D + Math.sin(m - m_prime) * 148D - Math.sin(twoF - twoD) * 55D;

        // 4.84813681109536E-006 is π/648000, which converts arc seconds to radians; the sum is in
        // radians and is added to f.
        double argumentOfLatitude = (geocentricLongitude + Math.sin(twoF) * 412D + Math.sin(m_prime) * 541D) * 4.84813681109536E-006 + f;

        double fMinusTwoD = f - twoD;
        double latitudeTerms = Math.sin(fMinusTwoD) * -526D + Math.sin(m + fMinusTwoD) * 44D - Math.sin(-m + fMinusTwoD) * 31D - Math.sin(m_prime + fMinusTwoD) * 23D + Math.sin(-m_prime + fMinusTwoD) * 11D - Math.sin(-2.0D * m + f) * 25D + Math.sin(-m + f) * 21D;

        double earthRadius = 6378.14D;
        // r is a parallax in arc seconds. distance divides the Earth radius by it in radians,
        // taking the small angle as its own sine. With only the constant term, 3422.7 × 0.99953253
        // × 4.848e-6 ≈ 0.016586 rad, which gives about 384,550 km.
        double r = 3422.7D + Math.cos(m) * 186.5398D + Math.cos(mMinusTwoD) * 34.3117D + Math.cos(twoD) * 28.2333D + Math.cos(twoM) * 10.1657D;
        double distance = earthRadius / (r * 0.99953253D * 4.84813681109536E-006);

        // One turn is 1.296E6 arc seconds, so the perturbation joins meanLongitude in turns before
        // reduction; 22640 arc seconds adds about 0.0175 turn.
        double geocentricLambda = Math.IEEEremainder(geocentricLongitude / 1.296E6D + meanLongitude, 1.0D) * 6.283185307179586D;
        double phi = (Math.sin(argumentOfLatitude) * 18520D + latitudeTerms) * 4.84813681109536E-006;

        double cosPhi = Math.cos(phi);
        double sinLambdaCosPhi = Math.sin(geocentricLambda) * cosPhi;
        double sinPhi = Math.sin(phi);

        // ecliptic to equatorial, using cos and sin of the obliquity
        return new Vector3(Math.cos(geocentricLambda) * cosPhi * distance,
                (sinLambdaCosPhi * 0.91748206D - sinPhi * 0.39777716D) * distance,
                (sinPhi * 0.91748206D + sinLambdaCosPhi * 0.39777716D) * distance);
    }

    /**
     * Delegates to the static method, so instance and static callers get the same vector.
     */
    @Override
    public Vector3 positionAt(long timeMillis) {
        return moonPosition(timeMillis);
    }

}
