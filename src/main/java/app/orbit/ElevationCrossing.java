/*
 * Marks when a position source crosses an elevation angle; GroundStation.findEvents stores the
 * searched angle for rises and sets, or the peak angle found for MAX_ELEVATION.
 */
package app.orbit;

public class ElevationCrossing extends PassEvent {
    public final PositionSource positionSource;
    public final double elevationAngle;

    public ElevationCrossing(long t, EventType evt, PositionSource positionSource, double elevationAngle) {
        super(t, evt);
        this.positionSource = positionSource;
        this.elevationAngle = elevationAngle;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Needs an exact class match plus equal time, type and position source; elevationAngle
        // plays no part in equality or the hash.
        if (o == null || ElevationCrossing.class != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ElevationCrossing that = (ElevationCrossing) o;
        return positionSource.equals(that.positionSource);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + positionSource.hashCode();
        return result;
    }
}
