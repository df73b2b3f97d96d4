package app.orbit;

import java.util.Locale;

/**
 * Shared Kepler-orbit state. Every field is final and is set once by the constructor, which stores
 * its arguments without any checks.
 */
public abstract class Conic {
    public final long epoch;           // time of epoch (ms)
    public final double meanMotion;    // mean motion (rad/s)
    public final double eccentricity;  // eccentricity
    public final double inclination;   // inclination
    public final double argOfPerigee;  // argument of perigee
    public final double ascendingNode; // longitude of ascending node
    public final double perigeeRadius; // perigee radius
    public final double semiMajorAxis; // length of semi-major axis
    public final double gravParam;     // gravitational parameter
    public final Matrix3 orbitToRef;   // transform from orbital frame to reference frame

    // epoch: time of epoch (ms)
    // eccentricity: orbital eccentricity
    // inclination: inclination angle
    // argOfPerigee: argument of perigee
    // ascendingNode: longitude of ascending node
    // perigeeRadius: radius of perigee
    // semiMajorAxis: length of semi-major axis
    // gravParam: gravitational parameter
    // meanMotion: mean motion (radians/second)
    // orbitToRef: matrix that transforms from orbital plane to reference frame
    public Conic(long epoch, double eccentricity, double inclination, double argOfPerigee, double ascendingNode,
          double perigeeRadius, double semiMajorAxis, double gravParam, double meanMotion, Matrix3 orbitToRef) {
        this.epoch = epoch;
        this.meanMotion = meanMotion;
        this.eccentricity = eccentricity;
        this.inclination = inclination;
        this.argOfPerigee = argOfPerigee;
        this.ascendingNode = ascendingNode;
        this.perigeeRadius = perigeeRadius;
        this.semiMajorAxis = semiMajorAxis;
        this.gravParam = gravParam;
        this.orbitToRef = orbitToRef;
    }

/**
 * Computes position and velocity in the orbital plane at <i>time</i>.
 * @param time
 *            time in ms
 * @return two vectors, first is position, second is velocity
 */
public Vector3[] stateAt(long time) {
    // Mean anomaly in radians. Time is in ms, so 0.001 converts it to seconds. For example, 0.001
    // rad/s over 10000 ms gives 0.01 rad.
    double meanAnomaly = meanMotion * (time - epoch) * 0.001;
    // IEEEremainder returns a value in [-π, π], so the shift below puts every result in [0, 2π).
    meanAnomaly =
            Math.IEEEremainder(meanAnomaly, 2 * Math.PI);
    // kepler's equation
    if (meanAnomaly < 0) {
        meanAnomaly += 2 * Math.PI;
    }
    // Newton's method starts from M when eccentricity is below 0.8, and from π at 0.8 or above.
    double eccentricAnomaly = (eccentricity < 0.8 ? meanAnomaly : Math.PI);
    double e = eccentricAnomaly - eccentricity * Math.sin(eccentricAnomaly) - meanAnomaly;
    int iterations = 0;
    // The loop stops once the residual is within 1e-10, or after 30 steps. A value that has not
    // converged is used as it is, and no error is raised.
    while (Math.abs(e) > 1e-10 && iterations < 30) {
        eccentricAnomaly -= e / (1 - eccentricity * Math.cos(eccentricAnomaly));
        e = eccentricAnomaly - eccentricity * Math.sin(eccentricAnomaly) - meanAnomaly;
        iterations++;
    }

    // vector from focus to point in orbital plane to
    // produce perigee at (a(1-e),0,0)
    // Expressed as (x, y) coordinates
    Vector3 position =
            new Vector3(semiMajorAxis * (Math.cos(eccentricAnomaly) - eccentricity),
                    (semiMajorAxis * Math.sqrt(1.0 - eccentricity * eccentricity) *
                            Math.sin(eccentricAnomaly)), 0.0D);

    // velocity scale factor
    double velocityFactor = meanMotion * semiMajorAxis / (1.0 - eccentricity * Math.cos(eccentricAnomaly));

    // velocity in orbital plane
    Vector3 velocity =
            new Vector3(-velocityFactor * Math.sin(eccentricAnomaly),
                    (velocityFactor * Math.sqrt(1.0 - eccentricity * eccentricity) *
                            Math.cos(eccentricAnomaly)), 0.0D);

    // Both vectors stay in the orbital plane with z = 0, and orbitToRef is not applied. The square
    // root of 1 - e² limits this to eccentricity below 1. For e = 0 the position is (a cos M, a
    // sin M) and the speed is meanMotion times a.
    return new Vector3[]{
            position,
            velocity
    };
}

@Override
public int hashCode() {
    int hashCode = 0;

    // Each long and double is folded to an int by xoring its two halves, then mixed in with 31.
    // orbitToRef must be non-null.
    hashCode = 31 * hashCode + (int) (epoch ^ (epoch >>> 32));
    hashCode = 31 * hashCode + (int) (Double.doubleToLongBits(meanMotion) ^ (Double.doubleToLongBits(meanMotion) >>> 32));
    hashCode = 31 * hashCode + (int) (Double.doubleToLongBits(eccentricity) ^ (Double.doubleToLongBits(eccentricity) >>> 32));
    hashCode = 31 * hashCode + (int) (Double.doubleToLongBits(inclination) ^ (Double.doubleToLongBits(inclination) >>> 32));
    hashCode = 31 * hashCode + (int) (Double.doubleToLongBits(argOfPerigee) ^ (Double.doubleToLongBits(argOfPerigee) >>> 32));
    hashCode = 31 * hashCode + (int) (Double.doubleToLongBits(ascendingNode) ^ (Double.doubleToLongBits(ascendingNode) >>> 32));
    hashCode = 31 * hashCode + (int) (Double.doubleToLongBits(perigeeRadius) ^ (Double.doubleToLongBits(perigeeRadius) >>> 32));
    hashCode = 31 * hashCode + (int) (Double.doubleToLongBits(semiMajorAxis) ^ (Double.doubleToLongBits(semiMajorAxis) >>> 32));
    hashCode = 31 * hashCode + (int) (Double.doubleToLongBits(gravParam) ^ (Double.doubleToLongBits(gravParam) >>> 32));

    hashCode = 31 * hashCode + orbitToRef.hashCode();
    return hashCode;
}

@Override
public String toString() {
    return String.format(
            Locale.US,
            "Conic(%n" +
                    "    tm_tp=%d, m_MDot=%.2f, m_e=%.2f, m_i=%.2f, m_ArgP=%.2f%n" +
                    "    m_Node=%.2f, m_rp=%.2f, m_a=%.2f, m_GM=%.2f%n" +
                    "    m_OrbitToRefMatrix=%s%n" +
                    ")",
            epoch, meanMotion, eccentricity, inclination, argOfPerigee,
            ascendingNode, perigeeRadius, semiMajorAxis, gravParam,
            orbitToRef);
}
}
