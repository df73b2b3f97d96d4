/*
 * Holds the selected list filter as a shared observable value; current() falls back to SATELLITES
 * when none is set and writes that default into the shared values map.
 */
package app.data;

import app.astro.ObserverRegistry;

/**
 * Selected list filter.
 */
public class FilterStore extends ObserverRegistry.ObservableValue {
    public static final FilterStore INSTANCE = new FilterStore();

    public enum Filter {SATELLITES, INNER_PLANETS, OUTER_PLANETS}

    public static Filter current() {
        Filter filter = (Filter) INSTANCE.getValue();
        if (filter == null) {
            filter = Filter.SATELLITES;
            values.put(INSTANCE, filter);
        }
        return filter;
    }
}
