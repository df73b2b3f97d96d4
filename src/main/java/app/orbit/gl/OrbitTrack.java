/*
 * Samples an orbit at pointCount evenly spaced times across a span of seconds centred on the given
 * time. The positions come in one of three frames: as returned by positionAt, rotated by the
 * single GMST of the span's middle, or rotated by each sample's own GMST. computeValue builds the
 * array, sizeOfValue reports 24 bytes per point, and getPoints casts what super.getValue returns.
 * equals and hashCode cover all five fields.
 */
package app.orbit.gl;

import app.astro.ObjectCache;
import app.orbit.Orbit;
import app.orbit.Vector3;
import app.util.AppUtilsKt;

/**
 * Calculates and caches orbit positions for the desired time range.
 */
public class OrbitTrack extends ObjectCache.CachedValue {

    public enum Frame {
        INERTIAL,       // inertial
        INERTIAL_ROTATED, // inertial, rotated by GMST at the middle of the span
        EARTH           // Earth-fixed
    }

    public final Orbit ephemeris;
    public final long startTime;
    public final double span;
    public final int pointCount;
    public final Frame frame;

    public OrbitTrack(Orbit ephemeris, long startTime, double span, int pointCount, Frame frame) {
        this.ephemeris = ephemeris;
        // Shifts the start back by half the span in milliseconds, so the given time becomes the
        // middle; for example, a 5400 s span moves it 2,700,000 ms earlier.
        this.startTime = startTime - (int) (span * 1000f / 2f);
        this.span = span;
        this.pointCount = pointCount;
        this.frame = frame;
    }

    @Override
    public Object computeValue() {
        switch (frame) {
            default:
            case INERTIAL: {
                // True inertial points.
                Vector3[] points = new Vector3[pointCount];
                long t = startTime;
                // Integer step in milliseconds. For example, 5400 s over 500 points is 10800 ms,
                // and the last sample lands one step before the end of the span.
                int dt = (int) (span * 1000 / pointCount);
                for (int i = 0; i < pointCount; i++, t += dt) {
                    points[i] = ephemeris.positionAt(t);
                }
                return points;
            }
            case INERTIAL_ROTATED: {
                // Rotate by GMST at the middle of the span and keep it CONSTANT across the whole span
                Vector3[] points = new Vector3[pointCount];
                // startTime plus half the span is the time the caller passed in, so the whole
                // track is rotated by the GMST of that instant.
                double gmstStart = AppUtilsKt.getGmstRadians(startTime + (int) (span * 1000 / 2f));
                long t = startTime;
                int dt = (int) (span * 1000 / pointCount);
                for (int i = 0; i < pointCount; i++, t += dt) {
                    points[i] = ephemeris.positionAt(t).rotateZ(-gmstStart);
                }
                return points;
            }
            case EARTH: {
                // ECI->ECEF with varying GMST along the track
                Vector3[] points = new Vector3[pointCount];
                long t = startTime;
                int dt = (int) (span * 1000 / pointCount);
                for (int i = 0; i < pointCount; i++, t += dt) {
                    Vector3 p = ephemeris.positionAt(t);
                    double gmst = AppUtilsKt.getGmstRadians(t);
                    points[i] = p.rotateZ(-gmst); // ECI -> ECEF
                }
                return points;
            }
        }
    }

    @Override
    public int sizeOfValue(Object value) {
        return ((Vector3[])value).length * 24;
    }

    public Vector3[] getPoints() {
        // return cached points
        return (Vector3[]) super.getValue();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof OrbitTrack)) return false;
        OrbitTrack other = (OrbitTrack) o;
        return ephemeris.equals(other.ephemeris) &&
                startTime == other.startTime &&
                span == other.span &&
                pointCount == other.pointCount &&
                frame == other.frame;
    }

    @Override
    public int hashCode() {
        // fixed seed
        int result = ephemeris.hashCode() - 1842242303;
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        // Span is hashed as float bits while equals compares doubles; equal doubles give equal
        // floats, so equal tracks still hash alike.
        result = 31 * result + Float.floatToIntBits((float) span);
        result = 31 * result + pointCount;
        result = 31 * result + frame.hashCode();
        return result;
    }
}
