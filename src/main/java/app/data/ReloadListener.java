/*
 * Listener that, whenever any of its sources changes, checks DataFreshness.isUnusable() and, if
 * so, calls downloadSatellitesIfConnected.
 */
package app.data;

import app.astro.ObserverRegistry;
import app.util.AppUtilsKt;

public final class ReloadListener extends ObserverRegistry.BaseListener {

    public ReloadListener(ObserverRegistry.Source... sources) {
        super(sources);
    }

    @Override
    public void onChanged(ObserverRegistry.Source source) {
        if (DataFreshness.isUnusable()) {
            AppUtilsKt.downloadSatellitesIfConnected();
        }
    }
}
