/*
 * Records how a satellite looks from a ground station at one event time: elevation, azimuth,
 * range, an estimated brightness and whether it counts as visible. One constructor derives these
 * by propagating the orbit and moving both the satellite and the Sun into the observer's local
 * frame. The other constructor stores the given values unchanged. equals and hashCode combine
 * these fields with those of the base PassEvent.
 */
package app.orbit;

public class PassPoint extends PassEvent {
    /** Elevation above the horizon, radians */
    public final double elevation;
    /** Compass bearing, radians clockwise from north, in [0, 2π) */
    public final double azimuth;
    public final double range;
    /**
     * Float.MAX_VALUE when not visible, and NaN when visible but the satellite's standardMagnitude
     * is NaN.
     */
    public final float magnitude;
    public final boolean visible;

    public PassPoint(EventType type, long time, GroundStation observer, Satellite satellite) {
        super(time, type);

        Orbit orbit = satellite.orbit;
        Vector3 positionECEF = orbit.propagate(time, false)[0];
        Vector3 position = observer.toLocal(time, positionECEF);

        Vector3 sunPositionECI = Sun.directionAt(time);
        // The Sun direction is scaled by a fixed factor into a position, so it can pass through
        // the same toLocal conversion as the satellite.
        Vector3 sunPositionECEF = sunPositionECI.scale(1.4959787066E08D);
        Vector3 sunPosition = observer.toLocal(time, sunPositionECEF);

        // Turns the local longitude, counted counterclockwise, into a clockwise bearing, and
        // negatives wrap. For example, longitude 3π/4 gives -π/4 and then 7π/4.
        final double bearing = Math.PI / 2.0D - position.longitude();
        this.azimuth = bearing < 0.0D ? bearing + 2.0D * Math.PI : bearing;
        this.elevation = position.latitude();
        this.range = position.magnitude();

        // Shadow events sit where SatellitePass finds its shadow function changing sign, so they
        // are always marked visible instead of relying on the illumination test.
        boolean visibility = ((type == EventType.ENTER_SHADOW) || (type == EventType.EXIT_SHADOW) ||
                (satellite.orbit.illumination(time) > 0.0D));
        this.visible = visibility;
        if (visibility && !Float.isNaN(satellite.standardMagnitude)) {
            float standardMagnitude = satellite.standardMagnitude;
            double angle = sunPosition.angleTo(position);
            double rangeKm = this.range / 1000.0D;
            // Adds 2.5·log10(π/(2·angle)·rangeKm²). For angle π/2 and rangeKm 1000, the log term
            // is 6, so the result is standardMagnitude + 15.
            this.magnitude = standardMagnitude + (float) (Math.log10(Math.PI / (angle * 2.0D) * (rangeKm * rangeKm)) * 2.5D);
        } else if (this.visible) {
            this.magnitude = Float.NaN;
        } else {
            this.magnitude = Float.MAX_VALUE;
        }
    }

    public PassPoint(long time, EventType type, double elevation, double azimuth, double range, float magnitude, boolean visibility) {
        super(time, type);
        this.elevation = elevation;
        this.azimuth = azimuth;
        this.range = range;
        this.magnitude = magnitude;
        this.visible = visibility;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Exact class match. Double.compare and Float.compare below treat NaN as equal to NaN but
        // 0.0 as unequal to -0.0.
        if ((obj == null) || (PassPoint.class != obj.getClass()))
            return false;
        if (!super.equals(obj))
            return false;

        boolean sameElevation = true;
        boolean sameAzimuth = true;
        boolean sameRange = true;
        boolean sameMagnitude = true;

        PassPoint other = (PassPoint) obj;
        if (Double.compare(other.elevation, this.elevation) != 0) {
            sameElevation = false;
        }
        if (Double.compare(other.azimuth, this.azimuth) != 0) {
            sameAzimuth = false;
        }
        if (Double.compare(other.range, this.range) != 0) {
            sameRange = false;
        }

        if (Float.compare(other.magnitude, this.magnitude) != 0) {
            sameMagnitude = false;
        }

        return (sameElevation & sameAzimuth & sameRange & sameMagnitude) && (this.visible == other.visible);
    }

    @Override
    public int hashCode() {
        int hashCode = super.hashCode();
        long v1 = Double.doubleToLongBits(this.elevation);
        long v2 = Double.doubleToLongBits(this.azimuth);
        long v3 = Double.doubleToLongBits(this.range);
        int val2 = 31 * (31 * (31 * hashCode + (int) (v1 ^ v1 >>> 32)) + (int) (v2 ^ v2 >>> 32)) + (int) (v3 ^ v3 >>> 32);

        // -0.0F compares equal to 0.0F in this test, so either zero contributes 0.
        int magnitudeFloatToIntBits = this.magnitude != 0.0F ? Float.floatToIntBits(this.magnitude) : 0;
        return 31 * (31 * val2 + magnitudeFloatToIntBits) + (this.visible ? 1 : 0);
    }
}
