/*
 * Computes planet positions and magnitudes from Kepler elements that drift linearly with time.
 * orbitAt turns one ELEMENTS row and a time into a conic, plus a rotation to the ecliptic of date.
 * heliocentricPosition samples that conic and, for the Earth, shifts the barycentre by the Moon's
 * offset. positionAt and magnitudeAt both subtract the Earth's heliocentric vector from the
 * planet's. The eight instances are built once, are shared and never change, so calls need no
 * particular order.
 */
package app.orbit;

/**
 * The eight major planets as Kepler orbits around the Sun. The mean elements and their rates come
 * from E. M. Standish, "Keplerian Elements for Approximate Positions of the Major Planets" (JPL,
 * table 1, valid 1800 to 2050, errors of a few arc minutes at most). The elements refer to the
 * ecliptic and equinox of J2000; heliocentric positions are precessed to the ecliptic and equinox
 * of date, geocentric ones are turned into the equatorial frame of {@link Sun} and
 * {@link MoonModel}. Planets are numbered from 1 (Mercury) to 8 (Neptune); 3 is the Earth.
 */
public final class Planet implements PositionSource {

    /** Astronomical symbols, by index: Mercury, Venus, Earth, Mars, Jupiter, Saturn, Uranus, Neptune */
    public static final String[] NAMES = {
            "\u263F", "\u2640", "\u2295", "\u2642", "\u2643", "\u2644", "\u26E2", "\u2646"
    };

    /**
     * Per planet: a (AU), e, I, L, longitude of perihelion, longitude of the ascending node (degrees),
     * then the rate of each per Julian century. The Earth row is the Earth-Moon barycentre.
     */
    private static final double[][] ELEMENTS = {
            {0.38709927, 0.20563593, 7.00497902, 252.25032350, 77.45779628, 48.33076593,
                    0.00000037, 0.00001906, -0.00594749, 149472.67411175, 0.16047689, -0.12534081},
            {0.72333566, 0.00677672, 3.39467605, 181.97909950, 131.60246718, 76.67984255,
                    0.00000390, -0.00004107, -0.00078890, 58517.81538729, 0.00268329, -0.27769418},
            {1.00000261, 0.01671123, -0.00001531, 100.46457166, 102.93768193, 0.0,
                    0.00000562, -0.00004392, -0.01294668, 35999.37244981, 0.32327364, 0.0},
            {1.52371034, 0.09339410, 1.84969142, -4.55343205, -23.94362959, 49.55953891,
                    0.00001847, 0.00007882, -0.00813131, 19140.30268499, 0.44441088, -0.29257343},
            {5.20288700, 0.04838624, 1.30439695, 34.39644051, 14.72847983, 100.47390909,
                    -0.00011607, -0.00013253, -0.00183714, 3034.74612775, 0.21252668, 0.20469106},
            {9.53667594, 0.05386179, 2.48599187, 49.95424423, 92.59887831, 113.66242448,
                    -0.00125060, -0.00050991, 0.00193609, 1222.49362201, -0.41897216, -0.28867794},
            {19.18916464, 0.04725744, 0.77263783, 313.23810451, 170.95427630, 74.01692503,
                    -0.00196176, -0.00004397, -0.00242939, 428.48202785, 0.40805281, 0.04240589},
            {30.06992276, 0.00859048, 1.77004347, -55.12002969, 44.96476227, 131.78422574,
                    0.00026291, 0.00005105, 0.00035372, 218.45945325, -0.32241464, -0.00508664},
    };

    /**
     * Visual magnitude V(1,0) and phase coefficients per degree of phase angle (i, i², i³), from the
     * Astronomical Almanac formulas (Explanatory Supplement 1992; Meeus, Astronomical Algorithms,
     * chapter 41). Saturn is given without its rings, which can make it up to about 1.3 magnitudes
     * brighter. The Earth has no entry, it is not seen from the Earth.
     */
    private static final double[][] MAGNITUDES = {
            {-0.42, 0.0380, -0.000273, 0.000002},
            {-4.40, 0.0009, 0.000239, -0.00000065},
            null,
            {-1.52, 0.016, 0.0, 0.0},
            {-9.40, 0.005, 0.0, 0.0},
            {-8.88, 0.0, 0.0, 0.0},
            {-7.19, 0.0, 0.0, 0.0},
            {-6.87, 0.0, 0.0, 0.0},
    };

    /**
     * The static block below fills this with one instance per row, so get returns the same object
     * for a number, and index selects the matching ELEMENTS and MAGNITUDES row.
     */
    private static final Planet[] PLANETS = new Planet[8];

    static {
        for (int i = 0; i < PLANETS.length; i++) {
            PLANETS[i] = new Planet(i);
        }
    }

    /** Earth-Moon mass ratio plus one: the Earth lies 1/82.3 of the Moon's distance from the barycentre */
    private static final double EARTH_MOON_MASS_SUM = 82.300570;

    /** 0-based index: 0 = Mercury, 2 = Earth, 7 = Neptune */
    public final int index;

    private Planet(int index) {
        this.index = index;
    }

    /**
     * @param number 1 = Mercury, 3 = Earth, 8 = Neptune
     */
    public static Planet get(int number) {
        // Numbers outside 1 to 8 throw ArrayIndexOutOfBoundsException; 3 gives the Earth, whose
        // magnitudeAt is NaN and whose positionAt is the zero vector.
        return PLANETS[number - 1];
    }

    /**
     * @return the osculating heliocentric Kepler orbit for the mean elements at that time, with
     * orbitToRef turning orbital-plane vectors into ecliptic coordinates of date (km, km/s)
     */
    public Conic orbitAt(long timeMillis) {
        final double[] el = ELEMENTS[index];
        // Each element is its J2000 value plus its rate times t in Julian centuries; for Mercury
        // at t = 0.25 the eccentricity is 0.20563593 + 0.00001906 × 0.25 = 0.2056407.
        final double t = JulianDate.centuriesSinceJ2000(timeMillis);
        final double a = (el[0] + el[6] * t) * Sun.AU_KM;
        final double e = el[1] + el[7] * t;
        final double inclination = Math.toRadians(el[2] + el[8] * t);
        final double perihelion = el[4] + el[10] * t;
        final double node = el[5] + el[11] * t;
        // The mean anomaly is the mean longitude minus the longitude of perihelion. IEEEremainder
        // reduces it to −180° to 180°, so perihelionTime lies within half an orbit of the given
        // time.
        final double meanAnomaly = Math.toRadians(Math.IEEEremainder(el[3] + el[9] * t - perihelion, 360.0));
        // mean motion in rad/s from the rate of the mean anomaly
        final double meanMotion = Math.toRadians(el[9] - el[10]) / (36525.0 * 86400.0);
        // Seconds since perihelion are M / n, with a century of 36525 × 86400 s; for the Earth n ≈
        // 1.99e-7 rad/s, so M = 1 rad puts perihelion about 58 days earlier.
        final long perihelionTime = timeMillis - (long) (meanAnomaly / meanMotion * 1000.0);

        // Precession in longitude from J2000 to the date (5029" per century).
        final double precession = Math.toRadians(1.396971 * t);
        // Composes node plus precession about axis 2, inclination about axis 0 (x, as the
        // obliquity comment says) and perihelion minus node about axis 2; the added precession
        // alone carries the J2000 elements to the ecliptic of date.
        final Matrix3 orbitToRef = new Matrix3(2, precession + Math.toRadians(node))
                .multiply(new Matrix3(0, inclination))
                .multiply(new Matrix3(2, Math.toRadians(perihelion - node)));

        // The periapsis distance is a(1 − e) and the gravitational parameter is n²a³ by Kepler's
        // third law, so the conic's period matches the element rates.
        return new ConicOrbit(perihelionTime, e, inclination, Math.toRadians(perihelion - node), Math.toRadians(node),
                a * (1.0 - e), a, meanMotion * meanMotion * a * a * a, meanMotion, orbitToRef);
    }

    /**
     * @return position relative to the Sun in km, ecliptic of date. The Earth's is corrected from
     * the Earth-Moon barycentre with {@link MoonModel}.
     */
    public Vector3 heliocentricPosition(long timeMillis) {
        final Conic orbit = orbitAt(timeMillis);
        final Vector3 position = orbit.orbitToRef.transform(orbit.stateAt(timeMillis)[0]);
        if (index == 2) {
            // MoonModel's vector is equatorial, so rotating by minus the obliquity brings it into
            // the ecliptic; the Earth sits 1/82.30057 of it from the barycentre, on the side away
            // from the Moon.
            final Vector3 moon = new Matrix3(0, -obliquity(timeMillis)).transform(MoonModel.moonPosition(timeMillis));
            return position.subtract(moon.scale(1.0 / EARTH_MOON_MASS_SUM));
        }
        return position;
    }

    /**
     * @return geocentric equatorial position in km
     */
    @Override
    public Vector3 positionAt(long timeMillis) {
        // The difference is the geocentric ecliptic vector; the obliquity rotation about x turns
        // it into the equatorial frame used by Sun and MoonModel.
        return new Matrix3(0, obliquity(timeMillis))
                .transform(heliocentricPosition(timeMillis).subtract(PLANETS[2].heliocentricPosition(timeMillis)));
    }

    /** @return the mean obliquity of the ecliptic of date in radians, ecliptic to equator about x */
    private static double obliquity(long timeMillis) {
        // At t = 1 century this gives 23.439291 − 0.0130042 = 23.4262868°.
        return Math.toRadians(23.439291 - 0.0130042 * JulianDate.centuriesSinceJ2000(timeMillis));
    }

    /**
     * @return apparent visual magnitude, or NaN for the Earth
     */
    public float magnitudeAt(long timeMillis) {
        final double[] coefficients = MAGNITUDES[index];
        if (coefficients == null) {
            return Float.NaN;
        }
        final Vector3 sunToPlanet = heliocentricPosition(timeMillis);
        final Vector3 earthToPlanet = sunToPlanet.subtract(PLANETS[2].heliocentricPosition(timeMillis));
        // phase angle: Sun and Earth as seen from the planet
        final double phase = Math.toDegrees(sunToPlanet.angleTo(earthToPlanet));
        // r times Δ in AU; for Jupiter at r = 5.2 and Δ = 4.2 near zero phase, 5 log10(21.84) ≈
        // 6.70, giving about −9.40 + 6.70 = −2.70.
        final double distances = sunToPlanet.magnitude() / Sun.AU_KM * (earthToPlanet.magnitude() / Sun.AU_KM);
        // The phase terms c1 i + c2 i² + c3 i³ are evaluated in Horner form, with i in degrees.
        return (float) (coefficients[0] + 5.0 * Math.log10(distances)
                + ((coefficients[3] * phase + coefficients[2]) * phase + coefficients[1]) * phase);
    }
}
