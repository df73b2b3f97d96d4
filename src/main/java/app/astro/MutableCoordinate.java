/*
 * Latitude and longitude holder; both fields start at 0.0 and stay writable.
 */
package app.astro;

public class MutableCoordinate {
    public double latitude, longitude;

    public MutableCoordinate() {
    }
}
