/*
 * Keeps the settings screen's location and satellite-data date current. It listens to
 * LocationSource and SatelliteCache together and redraws both views on any change from either.
 */
package com.drabemex.viewer;

import app.astro.ObserverRegistry;
import app.data.LocationSource;
import app.data.SatelliteCache;

/**
 * Refreshes the settings screen's location and satellite-data date when either changes. It is
 * registered between onResume and onPause.
 */
public class SettingsChangeListener extends ObserverRegistry.BaseListener {
    public final SettingsActivity activity;

    public SettingsChangeListener(SettingsActivity activity) {
        // The two sources passed to the superclass are all this listener is told about.
        super(LocationSource.instance, SatelliteCache.INSTANCE);
        this.activity = activity;
    }

    @Override
    public void onChanged(ObserverRegistry.Source source) {
        // Both views are refreshed whichever source changed, since the source argument is not
        // checked.
        activity.showLocation();
        activity.showDraterixDate();
    }
}
