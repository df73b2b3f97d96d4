/*
 * Immutable latitude and longitude pair, both fixed at construction.
 */
package app.astro;

public class Coordinate {
    public final double latitude, longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
