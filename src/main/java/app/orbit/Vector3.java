package app.orbit;

import java.util.Locale;

/**
 * Immutable vector with 3 components.
 */
public final class Vector3 {

    public static final Vector3 ZERO = new Vector3(0.0, 0.0, 0.0);

    /** NaN Vector */
    public static final Vector3 NAN = new Vector3(Double.NaN, Double.NaN, Double.NaN);

    public final double xComponent;

    public final double yComponent;

    public final double zComponent;

    public Vector3(double x, double y, double z) {
        xComponent = x;
        yComponent = y;
        zComponent = z;
    }

    /**
     * @return The angle between this (a) and other (b) vector in radians: {@code acos(a.b / |a| |b|)}
     */
    public double angleTo(Vector3 other) {
        // If either vector has zero length, mags is 0 and the result is 0.0.
        final double lenOfThis = magnitude();
        final double lenOfOther = other.magnitude();
        final double mags = lenOfThis * lenOfOther;

        // Make sure no divide by 0
        if (mags > 0.0) {
            final double dotOverMags = dot(other) / mags;

            // Make sure acos() has a valid input range [-1, 1]
            return Math.acos(Math.max(-1.0, Math.min(1.0, dotOverMags)));
        }

        return 0.0;
    }

    /**
     * @return dot product of this and the other vector.
     */
    public double dot(Vector3 other) {
        return (xComponent * other.xComponent) + (yComponent * other.yComponent) + (zComponent * other.zComponent);
    }

    public double bearingDegrees() {
        // The result is measured clockwise from +Y and kept in [0, 360). For example, +X gives 90,
        // +Y gives 0 and -Y gives 180.
        double deg = 90.0 - longitude() / 0.017453292519943295;
        return deg < 0.0 ? deg + 360.0 : deg;
    }

    public double latitudeDegrees() {
        return latitude() / 0.017453292519943295;
    }

    /**
     * @return asin(z / magnitude) in [-pi/2, pi/2] radians.
     */
    public double latitude() {
        // For the zero vector this is asin(0/0), which is NaN.
        return Math.asin(zComponent / magnitude());
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if ((null != o) && (Vector3.class == o.getClass())) {
            final Vector3 v = (Vector3) o;
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This
            // matches the bit patterns used in hashCode, so NAN equals itself.
            return (Double.compare(v.xComponent, xComponent) == 0) &&
                       (Double.compare(v.yComponent, yComponent) == 0) &&
                       (Double.compare(v.zComponent, zComponent) == 0);
        } else {
            return false;
        }
    }

    /**
     * @return atan2(y,x) in [-pi, pi] radians.
     */
    public double longitude() {
        return Math.atan2(yComponent, xComponent);
    }

    /**
     * @return magnitude of vector.
     */
    public double magnitude() {
        return Math.sqrt(magnitudeSquared());
    }

    /**
     * @return square of magnitude ({@code x^2 + y^2 + z^2}) of vector.
     */
    public double magnitudeSquared() {
        return (xComponent * xComponent) + (yComponent * yComponent) + (zComponent * zComponent);
    }

    @Override
    public int hashCode() {
        final long bitsX = Double.doubleToLongBits(xComponent);
        final long bitsY = Double.doubleToLongBits(yComponent);
        final long bitsZ = Double.doubleToLongBits(zComponent);
        // Each 64-bit pattern is folded to 32 bits by XOR of its two halves, the same way
        // Double.hashCode does it.
        final int bitsHashX = (int) (bitsX ^ (bitsX >>> 32));
        final int bitsHashY = (int) (bitsY ^ (bitsY >>> 32));
        final int bitsHashZ = (int) (bitsZ ^ (bitsZ >>> 32));
        return (((bitsHashX * 31) + bitsHashY) * 31) + bitsHashZ;
    }

    /**
     * @return Unit vector (magnitude = 1), or NaN components if magnitude == 0.
     */
    public Vector3 normalized() {
        return scale(1.0 / magnitude());
    }

    /**
     * Rotate about Z: Let a = angle for rotation, then
     * 
     * <pre>
     *   xResult = x*cos(a) - y*sin(a)
     *   yResult = x*sin(a) + y*cos(a)
     *   zResult = z
     * </pre>
     * 
     * @return the rotated vector. Does not change this vector.
     */
    public Vector3 rotateZ(double angleRad) {
        // A positive angle turns counterclockwise when viewed from +Z. Rotating (1, 0, 0) by pi/2
        // gives about (0, 1, 0).
        final double sinAngle = Math.sin(angleRad);
        final double cosAngle = Math.cos(angleRad);
        return (new Vector3(
            (cosAngle * xComponent) - (sinAngle * yComponent),
            (sinAngle * xComponent) + (cosAngle * yComponent), zComponent));
    }

    public Vector3 scale(final double scale) {
        return new Vector3(scale * xComponent, scale * yComponent, scale * zComponent);
    }

    public Vector3 subtract(final Vector3 other) {
        return new Vector3(
            xComponent - other.xComponent, yComponent - other.yComponent, zComponent - other.zComponent);
    }

    public Vector3 cross(final Vector3 other) {
        // This is a right-handed cross product. X cross Y gives Z, and swapping the operands
        // negates the result.
        final double resultX = (yComponent * other.zComponent) - (zComponent * other.yComponent);
        final double resultY = (zComponent * other.xComponent) - (xComponent * other.zComponent);
        final double resultZ = (xComponent * other.yComponent) - (yComponent * other.xComponent);
        return new Vector3(resultX, resultY, resultZ);
    }

    @Override
    public String toString() {
        // Locale.US keeps '.' as the decimal separator whatever the default locale is. Components
        // are rounded to two decimals.
        return String.format(
            Locale.US, "Vector3(%.02f, %.02f, %.02f)", xComponent, yComponent, zComponent);
    }

    /**
     * Create unit vector from spherical coordinates.
     * 
     * @param lng Longitude in radians from X axis.
     * @param lat Latitude in radians from the XY plane.
     */
    public Vector3(final double lng, final double lat) {
        // The result always has unit length because cos^2(lat) * (cos^2(lng) + sin^2(lng)) +
        // sin^2(lat) = 1. For example, lng = 0 and lat = 0 give (1, 0, 0).
        final double cosLat = Math.cos(lat);
        xComponent = cosLat * Math.cos(lng);
        yComponent = cosLat * Math.sin(lng);
        zComponent = Math.sin(lat);
    }
}
