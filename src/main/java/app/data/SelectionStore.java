/*
 * Holds the current selection as an observable value of immutable Selection objects, each built
 * for one kind of target by its own constructor. Selections are replaced whole through publish.
 * When the location changes, the listener keeps only the satellite and drops any pass, flare or
 * body. current() stores an empty selection on the first read.
 */
package app.data;

import app.astro.ObserverRegistry;
import app.astro.Satellite;
import app.orbit.FlareEvent;
import app.orbit.PositionSource;
import app.orbit.SatellitePass;

/**
 * Current selection: a satellite, pass, flare or celestial body.
 *
 * When the location changes, the selection is rebuilt from the selected satellite.
 */
public final class SelectionStore extends ObserverRegistry.ObservableValue {

    public static final SelectionStore INSTANCE = new SelectionStore();

    public SelectionStore() {
        ObserverRegistry.register(new ObserverRegistry.BaseListener(LocationSource.instance) {
            @Override
            public void onChanged(ObserverRegistry.Source source) {
                // A body selection has a null satellite, so here it yields an all-null selection
                // like the no-argument constructor.
                Selection updatedSelection = new Selection(current().satellite);
                INSTANCE.setValue(updatedSelection);
            }
        });
    }

    public static Selection current() {
        Selection current = (Selection) INSTANCE.getValue();
        if (current == null) {
            current = new Selection();
            values.put(INSTANCE, current);
        }
        return current;
    }

    public static class Selection {
        public final PositionSource body;
        public final Satellite satellite;
        public final SatellitePass pass;
        public final FlareEvent flare;

        public Selection() {
            body = null;
            satellite = null;
            pass = null;
            flare = null;
        }

        public Selection(SatellitePass pass) {
            // The satellite is looked up again by id, so an id missing from the cache gives
            // UNKNOWN_SATELLITE rather than the pass's own satellite.
            satellite = SatelliteCache.satellite(pass.satellite.satelliteId);
            this.pass = pass;
            flare = null;
            body = null;
        }

        public Selection(FlareEvent flare) {
            SatellitePass pass = null;
            try {
                long t = flare.time;
                // Builds the pass around the flare within 30 minutes either side; if construction
                // throws, the selection keeps the flare with a null pass.
                pass = new SatellitePass(flare.station, flare.satellite, flare.time,
                        t - 30 * 60000L, t + 30 * 60000L, flare.minElevation);
            } catch (Exception e) {
                // Do nothing, pass remains null.
            }
            satellite = SatelliteCache.satellite(flare.satellite.satelliteId);
            this.pass = pass;
            this.flare = flare;
            body = null;
        }

        public Selection(PositionSource body) {
            satellite = null;
            pass = null;
            flare = null;
            this.body = body;
        }

        public Selection(Satellite sat) {
            satellite = sat;
            pass = null;
            flare = null;
            body = null;
        }

        /**
         * Makes the selection the current one and notifies the observers.
         */
        public static void publish(Selection selection) {
            INSTANCE.setValue(selection);
        }
    }
}
