/*
 * Decides from one cache snapshot whether satellite data may be used.
 */
package app.data;

/**
 * Whether the satellite data can be used: none loaded, or older than the 24 hours after which the
 * loader calls it outdated, is unusable.
 */
public final class DataFreshness {
    public static final long MAX_AGE_MILLIS = 24 * 60 * 60 * 1000L;

    public static boolean isUnusable() {
        SatelliteCache.Snapshot snapshot = SatelliteCache.snapshot();
        // Data exactly 86,400,000 ms old already counts as unusable, because the test is >=.
        return snapshot.satellites.isEmpty() || System.currentTimeMillis() - snapshot.timestamp >= MAX_AGE_MILLIS;
    }
}
