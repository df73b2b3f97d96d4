package app.orbit;

/**
 * Adds nothing to Conic. Arguments pass straight through in Conic's parameter order, where
 * meanMotion comes after gravParam.
 */
public class ConicOrbitAlt extends Conic {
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
    public ConicOrbitAlt(long epoch, double eccentricity, double inclination, double argOfPerigee, double ascendingNode,
                  double perigeeRadius, double semiMajorAxis, double gravParam, double meanMotion,
                  Matrix3 orbitToRef) {
        super(epoch, eccentricity, inclination, argOfPerigee, ascendingNode, perigeeRadius,
                semiMajorAxis, gravParam, meanMotion, orbitToRef);
    }
}
