/*
 * Refreshes the colors and visibility of a FilterView's category buttons whenever one of its
 * watched sources changes.
 */
package app.viewer;

import app.astro.ObserverRegistry;

import java.util.Set;

public class FilterRefreshTask extends ObserverRegistry.BaseListener {
    public final FilterView filterView;

    public FilterRefreshTask(FilterView filterView, Set keys) {
        super(keys);
        this.filterView = filterView;
    }
    @Override
    public void onChanged(ObserverRegistry.Source key) {
        filterView.updateFilterButtons();
    }
}
