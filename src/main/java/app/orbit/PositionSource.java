/*
 * Gives a position at a millisecond time, which GroundStation turns into elevation.
 */
package app.orbit;

public interface PositionSource {
    Vector3 positionAt(long time);
}
