/*
 * Keeps the latest satellite list as an observable, read-only snapshot. store replaces the
 * snapshot with a new one carrying its timestamp, and the static readers all go through
 * snapshot().
 */
package app.data;

import app.astro.ObserverRegistry;
import app.astro.Satellite;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Most recently stored satellites, keyed by satellite id.
 */
public final class SatelliteCache extends ObserverRegistry.ObservableValue {

    public static final SatelliteCache INSTANCE = new SatelliteCache();

    public static Satellite satellite(int satelliteId) {
        Satellite result = satelliteMap().get(satelliteId);
        // Never returns null: an unknown id gives Satellite.UNKNOWN_SATELLITE.
        return (result != null) ? result : Satellite.UNKNOWN_SATELLITE;
    }

    public static Snapshot snapshot() {
        Snapshot snapshot = (Snapshot) INSTANCE.getValue();
        if (snapshot == null) {
            // Before any store, readers see an empty map with timestamp 0. This fallback is not
            // saved, so each call builds a fresh one.
            snapshot = new Snapshot(Collections.<Satellite>emptyList(), 0);
        }
        return snapshot;
    }

    public static Collection<Satellite> satellites() {
        return satelliteMap().values();
    }

    public static Map<Integer, Satellite> satelliteMap() {
        return snapshot().satellites;
    }

    public static void store(List<Satellite> satellites, long timestamp) {
        INSTANCE.setValue(new Snapshot(satellites, timestamp));
    }

    public static class Snapshot {
        public final Map<Integer, Satellite> satellites;
        public final long timestamp;

        public Snapshot(final List<Satellite> satellites, final long timestamp) {
            Map<Integer, Satellite> map = new HashMap<>(satellites.size());
            for (Satellite sat : satellites) {
                // If two satellites share an id, the later one in the list wins.
                map.put(sat.satelliteId, sat);
            }
            // Callers get a read-only view, so satellites() cannot be used to change the cache.
            this.satellites = Collections.unmodifiableMap(map);
            this.timestamp = timestamp;
        }
    }
}
