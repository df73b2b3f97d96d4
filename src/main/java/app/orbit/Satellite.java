/*
 * Holds one catalogue satellite, building its Orbit from the joined element lines at construction
 * and deriving a short label from the name.
 */
package app.orbit;

/**
 * The part of a catalogue satellite that the orbit code needs: id, names, orbit and brightness.
 * Identity is the satellite id alone.
 */
public final class Satellite {
    public final int satelliteId;
    public final String name;
    /** The name up to the first bracket, for short labels: "ISS (ZARYA)" gives "ISS" */
    public final String shortName;
    public final Orbit orbit;
    /** Magnitude at 1000 km range and half phase; NaN when unknown */
    public final float standardMagnitude;

    /**
     * @param tle line 1 directly followed by line 2 (138 characters)
     */
    public Satellite(int satelliteId, String name, String tle, float magnitude) {
        this.satelliteId = satelliteId;
        this.name = name;
        final int bracket = name.indexOf('(');
        // A bracket at index 0, or no bracket at all (indexOf gives −1), keeps the full name.
        this.shortName = bracket > 0 ? name.substring(0, bracket).trim() : name;
        this.orbit = new Orbit(tle);
        this.standardMagnitude = magnitude;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts, so two entries with the same id but different elements are equal,
        // and a hash set keeps whichever was added first.
        return o == this || (o instanceof Satellite && ((Satellite) o).satelliteId == satelliteId);
    }

    @Override
    public int hashCode() {
        return satelliteId;
    }
}
