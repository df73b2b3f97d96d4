/*
 * Builds, in its constructor, a name-sorted snapshot of the cached satellites that pass a category
 * filter, and serves them as rows. The flags come from VISIBLE_CATEGORIES when DISPLAY_CATEGORIES
 * is on, and otherwise from the ARTIFICAL mask. matchesKind decides each satellite against those
 * flags. getItem makes a new SatelliteRow on each call, using the index as its time, and each row
 * links to the pass list for its satellite ID.
 */
package app.list;

import static app.astro.ObserverRegistry.setOf;
import static app.astro.Settings.DISPLAY_CATEGORIES;
import static app.astro.Settings.VISIBLE_CATEGORIES;
import static app.data.SatelliteCache.satellites;
import static app.util.AppUtilsKt.getMagnitudeColor;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.astro.ObserverRegistry.Source;
import app.astro.Satellite;
import app.astro.Satellite.Category;
import app.astro.Theme;
import app.data.NavLinks;
import app.data.SatelliteCache;

import com.drabemex.viewer.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Shows the list of available satellites in a list.
 */
public class SatelliteList extends ListContent {
    public static final Set<Source> filters = setOf(
            SatelliteCache.INSTANCE,
            VISIBLE_CATEGORIES,
            DISPLAY_CATEGORIES);
    /**
     * Filtered and sorted snapshot taken at construction. It does not follow later changes in the
     * cache by itself.
     */
    public final List<Satellite> rows;

    public SatelliteList() {
        Collection<Satellite> satellites = satellites();
        List<Satellite> filtered = new ArrayList<>(64);
        int flags = DISPLAY_CATEGORIES.getBoolean()
                ? VISIBLE_CATEGORIES.getInt()
                : Category.ARTIFICAL.bitmask;
        for (Satellite satellite: satellites) {
            if (matchesKind(satellite, flags)) {
                filtered.add(satellite);
            }
        }
        // Case-insensitive name order. Collections.sort is stable, so equal names keep the cache's
        // iteration order.
        Collections.sort(filtered, (o1, o2) -> o1.name.compareToIgnoreCase(o2.name));
        rows = filtered;
    }

    /**
     * Categories 2 and 12 are decided by their own bits alone. Other satellites depend on the name
     * and the remaining bits. A name starting with "starlink" in any case matches only through
     * GROUP, so with just the SATELLITE bit it is rejected. Other satellites match as ham radio
     * under RADIOSAT, or as visible or iridium under SATELLITE.
     */
    public static boolean matchesKind(Satellite satellite, int flags) {
        // category codes of rocket bodies and of the ISS
        switch (satellite.category) {
            case 2:
                return (flags & Category.ROCKET.bitmask) != 0;
            case 12:
                return (flags & Category.ISS.bitmask) != 0;
            default:
                break;
        }
        boolean isStarLink = satellite.name.toLowerCase().startsWith("starlink");
        boolean hasGroup = (flags & Category.GROUP.bitmask) != 0;
        boolean hasVisible = (flags & Category.SATELLITE.bitmask) != 0;
        boolean hasRadio = (flags & Category.RADIOSAT.bitmask) != 0;
        if (isStarLink && hasGroup) {
            return true;
        }
        if (!isStarLink && hasRadio && satellite.hamRadio) {
            return true;
        }
        if (!isStarLink && hasVisible) {
            if (satellite.visible || satellite.iridium) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Set<Source> getSources() {
        return filters;
    }

    @Override
    public ListItem getItem(int i) {
        // A new row is made on every call, with the list index as the row's time value.
        return new SatelliteRow(i, rows.get(i));
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    /**
     * A row showing a satellite's name and NORAD id.
     */
    public static class SatelliteRow extends ListItem {
        public final Satellite info;

        public SatelliteRow(int i, Satellite info) {
            super(i);
            this.info = info;
        }

        @Override
        public URI getUri() {
          // Link to the pass list, filtered by this satellite's ID as a query parameter.
          return NavLinks.toUri("list://passes?sat=" + info.satelliteId);
        }

        @Override
        public boolean isSelectable() {
            return true;
        }

        @Override
        public View createView(Context context, @Nullable View convertView, ViewGroup parent, boolean isSelected) {
            ItemType rowType = ItemType.SATELLITE;
            if (convertView == null || convertView.getTag() != rowType) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    convertView = inflater.inflate(R.layout.row_satellite, parent, false);
                    convertView.setTag(rowType);
                    bindSatellite(context, convertView, isSelected);
                } else {
                    convertView = new View(context);
                }
            } else {
                bindSatellite(context, convertView, isSelected);
            }
            return convertView;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (o == this) {
                return true;
            } else if (o instanceof SatelliteRow) {
                return info.equals(((SatelliteRow)o).info);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Derived from info.hashCode only, consistent with equals.
            return info.hashCode() - 1251703054;
        }

        @Override
        public String toString() {
            return info.displayName + " " + info.satelliteId;
        }

        public final void bindSatellite(Context context, View row, boolean isSelected) {
            if (isSelected) {
                // The background is set only for selected rows; unselected rows leave it as it is.
                row.setBackgroundColor(Theme.current().nightColor);
            }

            TextView name = row.findViewById(R.id.nameView);
            name.setText(info.displayName);

            TextView id = row.findViewById(R.id.idView);
           id.setText(context.getString(R.string.list_norad_id, info.satelliteId));

            ImageView satImg = row.findViewById(R.id.iconView);
            satImg.setImageResource(info.getIconRes());

            // Ham radio and iridium satellites are always tinted as magnitude 2.0, whatever their
            // stored magnitude.
            float magnitude = info.hamRadio || info.iridium
                    ? 2.0f
                    : info.magnitude;
            satImg.setColorFilter(getMagnitudeColor(magnitude), PorterDuff.Mode.MULTIPLY);
        }
    }
}
