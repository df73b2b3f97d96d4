/*
 * Builds a fixed list of up to three warning rows once, at construction, from the satellite cache,
 * the stored network state and the current location. It reports those three objects as the sources
 * it depends on. The rows never change afterwards, so showing a new state takes a new instance.
 */
package app.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import app.astro.ObserverRegistry;
import app.astro.ObserverRegistry.Source;
import app.astro.Settings;
import app.astro.Theme;
import app.data.DataFreshness;
import app.data.LocationSource;
import app.data.NavLinks;
import app.data.NetworkState;
import app.data.SatelliteCache;
import app.orbit.GroundStation;

import com.drabemex.viewer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Warning rows for the top of the welcome and events lists: satellite data absent or out of date,
 * a failed download, an unknown location. Empty when all is well.
 */
public class WarningSection extends ListContent {
    /**
     * These are the same three objects the constructor reads. getSources hands this one shared set
     * out for every instance.
     */
    public static final Set<Source> filters = ObserverRegistry.setOf(
            SatelliteCache.INSTANCE,
            NetworkState.INSTANCE,
            LocationSource.instance);
    /**
     * Each check adds at most one row, hence the capacity of three. getItem and getCount read only
     * this list.
     */
    public final List<ListItem> rows = new ArrayList<>(3);

    public WarningSection() {
        // Only one data row is ever added: the emptiness test picks missing data over outdated
        // data.
        if (DataFreshness.isUnusable()) {
            // An empty cache means nothing was ever loaded; otherwise the data is too old.
            rows.add(new WarningRow(SatelliteCache.snapshot().satellites.isEmpty()
                    ? R.string.warning_no_data : R.string.warning_old_data));
        }
        // The stored state is read, not re-checked, so building the list changes nothing.
        Object network = NetworkState.INSTANCE.getValue();
        // Only these two error states add a row; any other stored value, including null, adds
        // none.
        if (network == NetworkState.Connectivity.NETWORK_ERROR
                || network == NetworkState.Connectivity.SERVER_ERROR) {
            rows.add(new WarningRow(R.string.warning_network_error));
        }
        // A location never set keeps the default name of LOCATION_NAME.
        GroundStation station = LocationSource.getLocationData();
        // A station whose name is null never equals the default, so it adds no row.
        if (Settings.LOCATION_NAME.defaultValue.equals(station.name)) {
            rows.add(new WarningRow(R.string.warning_unknown_location));
        }
    }

    @Override
    public Set<Source> getSources() {
        return filters;
    }

    @Override
    public ListItem getItem(int i) { return rows.get(i); }

    @Override
    public int getCount() { return rows.size(); }

    /**
     * A welcome-style row in the warning colour. Its time, Long.MIN_VALUE, sorts it first; rows of
     * equal time keep the order they were added in.
     */
    public static class WarningRow extends WelcomeList.WelcomeRow {
        public WarningRow(@StringRes int titleRes) {
            super(Long.MIN_VALUE, NavLinks.toUri("#"), titleRes);
        }

        @Override
        public View createView(Context context, @Nullable View convertView, ViewGroup parent, boolean highlighted) {
            View view = super.createView(context, convertView, parent, highlighted);
            // The colour is set on every call, so a recycled convertView gets it too. A view that
            // is not a TextView keeps its own colours.
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(Theme.current().warningColor);
            }
            return view;
        }
    }
}
