/*
 * Redraws a TimelineView whenever one of its registered sources changes, after copying the zoom
 * and refreshing or resetting its pass search key.
 */
package app.viewer;

import com.drabemex.viewer.TimelineView;

import app.astro.ObserverRegistry;
import app.data.FilterStore;
import app.data.SatelliteCache;

/**
 * Follows the timeline's sources: takes the zoom from FilterStore, refreshes the pass search for
 * the current time and mode, and redraws.
 */
public class TimelineRefreshListener extends ObserverRegistry.BaseListener {
    public final TimelineView timelineView;

    /**
     * The sources to follow are handed to BaseListener, and onChanged receives the one that fired.
     */
    public TimelineRefreshListener(TimelineView timelineView, ObserverRegistry.Source... keys) {
        super(keys);
        this.timelineView = timelineView;
    }
    @Override
    public void onChanged(ObserverRegistry.Source key) {
        timelineView.zoom = FilterStore.current();
        // A key keeps the satellites it was made with, so newly stored ones need a new key.
        if (key == SatelliteCache.INSTANCE) {
            timelineView.passesKey = null;
        }
        // Keeps the key unless time, location, mode or settings call for a new one.
        timelineView.refreshPasses(false);
        // invalidate only schedules a redraw, so the view draws later with the fields set above.
        timelineView.invalidate();
    }
}
