/*
 * Shows flare events for the current location as rows built on demand. The constructor only
 * creates a key object for the window and location. getItem takes flares from that key, wraps each
 * one in a row the first time it is asked for, and caches it by position. getCount reserves one
 * extra slot while calculation runs and never reports fewer than one, so a status row appears when
 * there are no flares yet.
 */
package app.list;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabemex.observable_keys.FlaresKey;
import com.drabemex.viewer.R;

import app.astro.ObserverRegistry;
import app.astro.ObserverRegistry.Source;
import app.astro.Settings;
import app.astro.Theme;
import app.data.LocationSource;
import app.data.NavLinks;
import app.data.SatelliteCache;
import app.data.TimeTicker;
import app.orbit.FlareEvent;
import app.orbit.GroundStation;
import app.util.AppUtilsKt;

import java.net.URI;
import java.text.DateFormat;
import java.util.Locale;
import java.util.Set;

public class FlareRowList extends RowListBase {
    public final Set<Source> keys;
    public final FlaresKey flaresKey;

    @Override
    public Set<Source> getSources() {
        return keys;
    }

    public FlareRowList(long start, long end) {
        GroundStation location = LocationSource.getLocationData();
        this.flaresKey = new FlaresKey(location, start, end);

        // The flare key itself is one of the keys, next to the elevation and magnitude settings,
        // the satellite data, the location and the clock.
        this.keys = ObserverRegistry.setOf(
                this.flaresKey,
                Settings.MIN_ELEVATION, Settings.MAG_LIMIT,
                SatelliteCache.INSTANCE, LocationSource.instance,
                TimeTicker.tertiaryClock);
    }

    @Override
    public ListItem getItem(int position) {
        // A cached row is reused. A null slot left by putRow's gap filling falls through so the
        // row gets built.
        if (position < super.getCount() && super.getItem(position) != null)
            return super.getItem(position);
        else if (position < flaresKey.getItems().length) {
            FlareRow row = new FlareRow(flaresKey.getItems()[position]);
            putRow(position, row);
            return row;
        }

        // Any remaining position is the status slot. With 3 flares still calculating, the count is
        // 4 and position 3 shows the calculating message. With no flares and calculation done, the
        // count is 1 and position 0 shows the empty message.
        if (flaresKey.isCalculating())
            return new WelcomeList.WelcomeRow(Long.MAX_VALUE, NavLinks.toUri("#"), R.string.list_calculating_flares);

        return new WelcomeList.WelcomeRow(Long.MAX_VALUE, NavLinks.toUri("#"), R.string.list_empty_flares);
    }

    @Override
    public int getCount() {
        // For example, 0 flares while not calculating gives max(0, 1) = 1.
        int size = Math.max(flaresKey.getItems().length + (flaresKey.isCalculating() ? 1 : 0), 1);

        // This only reserves capacity; getItem adds the rows when they are asked for.
        rows.ensureCapacity(size);

        return size;
    }

    public static class FlareRow extends ListItem {
        public final FlareEvent flare;

        public FlareRow(FlareEvent flare) {
            super(flare.time);
            this.flare = flare;
        }

        @Override
        public URI getUri() {
            // The detail link carries the satellite id and the flare time, so the target can find
            // this flare again.
            int id = flare.satellite.satelliteId;
            return NavLinks.toUri(String.format(
                    Locale.US,
                    "detail://flare?sat=%d&time=%d",
                    id, flare.time
            ));
        }

        @Override
        public View createView(Context context, View convertView, ViewGroup parent, boolean highlighted) {
            if (convertView != null && convertView.getTag() == ItemType.FLARE) {
                bindFlareView(context, convertView);

                return convertView;
            }

            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null) {
                convertView = inflater.inflate(R.layout.row_pass, parent, false);
                convertView.setTag(ItemType.FLARE);
                bindFlareView(context, convertView);
                return convertView;
            }

            return new View(context);
        }

        @Override
        public boolean isRecent(long time) {
            // Recent up to ten minutes after the flare, and at any earlier time.
            return time - this.time < 10 * 60 * 1000;
        }

        @Override
        public boolean isHighlighted() {
            return true;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;

            // Equality and hashCode both delegate to the flare event, so they stay consistent.
            if (obj instanceof FlareRow)
                return flare.equals(((FlareRow) obj).flare);

            return false;
        }

        public final void bindFlareView(Context context, View view) {
            int color = AppUtilsKt.getMagnitudeColor(flare.magnitude);

            ImageView imageView = view.findViewById(R.id.iconView);
            imageView.setImageResource(R.drawable.ic_events);

            imageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

            DateFormat timeFormat = Theme.current().timeFormat;
            TextView timeView = view.findViewById(R.id.timeView);
            timeView.setText(timeFormat.format(flare.time));

            TextView satNameView = view.findViewById(R.id.nameView);
            satNameView.setText(flare.satellite.name);

            TextView infoView = view.findViewById(R.id.elevationView);
            String magnitude = context.getString(R.string.magnitude);
            String elevation = context.getString(R.string.elevation);

            // Flare elevation, converted from radians and rounded to whole degrees.
            int elevationAngleDegrees = (int) Math.round(Math.toDegrees(flare.elevation));
            // The US locale keeps a dot as the decimal mark, e.g. -2.3 instead of -2,3.
            infoView.setText(String.format(
                    Locale.US,
                    "%s %d°; %s %.01f",
                    elevation, elevationAngleDegrees,
                    magnitude, flare.magnitude
            ));
        }

        @Override
        public int hashCode() {
            return flare.hashCode() - 194997185;
        }
    }
}
