/*
 * Computes, in its constructor, one row for each planet other than Earth that reaches maximum
 * elevation inside the time range and is no fainter than the magnitude limit. For each planet it
 * asks the ground station for crossing events and keeps the last rise, set and maximum-elevation
 * event it finds. The rows go into the base class's row store and are drawn with the pass row
 * layout, showing peak time, the rise–set range, elevation and magnitude. getSources returns one
 * fixed static set.
 */
package app.list;

import static app.astro.ObserverRegistry.setOf;
import static app.astro.PlanetRenderer.planetName;
import static app.astro.Settings.DISPLAY_CATEGORIES;
import static app.astro.Settings.MAG_LIMIT;
import static app.astro.Settings.VISIBLE_CATEGORIES;
import static app.util.AppUtilsKt.getMagnitudeColor;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.astro.ObserverRegistry.Source;
import app.astro.Theme;
import app.data.LocationSource;
import app.data.NavLinks;
import app.data.TimeTicker;
import app.orbit.ElevationCrossing;
import app.orbit.EventType;
import app.orbit.GroundStation;
import app.orbit.Planet;

import com.drabemex.viewer.R;

import java.net.URI;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PlanetList extends RowListBase {
    public static final Set<Source> filters = setOf(
            TimeTicker.tertiaryClock,
            LocationSource.instance,
            VISIBLE_CATEGORIES,
            DISPLAY_CATEGORIES);

    public PlanetList(long timeMin, long timeMax) {
        // At most seven rows can be added, since indexes 1 to 8 are walked and one is skipped.
        rows.ensureCapacity(10);

        GroundStation station = LocationSource.getLocationData();
        double magLimit = MAG_LIMIT.getFloat();

        for (int i = 1; i <= 8; i++) {
            // skip the Earth
            if (i == 3) {
                continue;
            }
            Planet planet = Planet.get(i);
            ElevationCrossing rise = null, set = null, maxEl = null;
            // Events for this planet over the whole range, asked of the station read above.
            List<ElevationCrossing> riseAndSet = station.findEvents(timeMin, timeMax, planet, 0, true);
            // Later events of the same type overwrite earlier ones, so the last rise, set and peak
            // in the list are kept.
            for (ElevationCrossing event : riseAndSet) {
                if (event.type == EventType.RISE) {
                    rise = event;
                }
                if (event.type == EventType.SET) {
                    set = event;
                }
                if (event.type == EventType.MAX_ELEVATION) {
                    maxEl = event;
                }
            }
            // A planet with no peak in the range gets no row, even when a rise or set was found.
            if (maxEl != null) {
                // Magnitude is taken at the peak time and compared with the limit read once above.
                // With a limit of 4.0, a magnitude of -2.1 is kept and 5.6 is dropped. A NaN limit
                // keeps every planet.
                double mag = planet.magnitudeAt(maxEl.time);
                if (mag <= magLimit || Double.isNaN(magLimit)) {
                    PlanetRow row = new PlanetRow(rise, maxEl, set);
                    rows.add(row);
                }
            }
        }
    }

    public Set<Source> getSources() {
        return filters;
    }

    public static class PlanetRow extends ListItem {
        public final ElevationCrossing rise;
        public final ElevationCrossing set;
        public final ElevationCrossing peak;

        public PlanetRow(ElevationCrossing rise, ElevationCrossing peak, ElevationCrossing set) {
            // The row time is the peak time, so peak must not be null; rise and set may be.
            super(peak.time);
            this.rise = rise;
            this.peak = peak;
            this.set = set;
        }

        @Override
        public boolean isHighlighted() {
            return true;
        }

        @Override
        public URI getUri() {
            return NavLinks.bodyUri(peak.positionSource);
        }

        @Override
        public View createView(Context context, @Nullable View convertView, ViewGroup parent, boolean highlighted) {
            ItemType rowType = ItemType.PLANET;
            if (convertView == null || convertView.getTag() != rowType) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    // Shares the pass layout but tags it PLANET, so pass rows and planet rows
                    // never rebind each other's views.
                    convertView = inflater.inflate(R.layout.row_pass, parent, false);
                    convertView.setTag(rowType);
                    bindPlanet(context, convertView);
                } else {
                    convertView = new View(context);
                }
            } else {
                bindPlanet(context, convertView);
            }
            return convertView;
        }

        @Override
        public boolean isRecent(long now) {
            // ten minutes
            return (now - (rise != null? rise: peak).time) < 600000L;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (o == this) {
                return true;
            } else if (o instanceof PlanetRow) {
                // Two rows are equal when they describe the same body, whatever their times.
                return peak.positionSource.equals(((PlanetRow)o).peak.positionSource);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return peak.positionSource.hashCode() + 970750546;
        }

        public final void bindPlanet(Context context, View row) {
            ImageView planetImg = row.findViewById(R.id.iconView);
            planetImg.setImageResource(R.drawable.ic_planet);

            Planet planet = (Planet)peak.positionSource;
            // this.time is the peak time, so this matches the magnitude the constructor filtered
            // on.
            float planetMag = planet.magnitudeAt(this.time);

            planetImg.setColorFilter(getMagnitudeColor(planetMag), PorterDuff.Mode.MULTIPLY);
            TextView name = row.findViewById(R.id.nameView);
            name.setText(planetName(context, planet.index + 1));

            DateFormat timeFormat = Theme.current().timeFormat;

            TextView startTime = row.findViewById(R.id.timeView);
            startTime.setText(timeFormat.format(peak.time));

            TextView timeRange = row.findViewById(R.id.durationView);
            timeRange.setText(String.format("%s\u2013%s",
                    this.rise != null? timeFormat.format(this.rise.time): "",
                    this.set != null? timeFormat.format(this.set.time): ""));

            Locale locale = Locale.getDefault();
            String magLabel = context.getString(R.string.magnitude);
            String elLabel = context.getString(R.string.elevation);

            TextView elevation = row.findViewById(R.id.elevationView);
            int elDegrees = (int)Math.round(Math.toDegrees(peak.elevationAngle));
            // MAG_LIMIT is read again at bind time, so the warning reflects the current setting
            // rather than the constructor's value.
            if (planetMag > MAG_LIMIT.getFloat()) {
                @ColorInt int resolvedColor = ContextCompat.getColor(context, R.color.warningSecondary);
                // Keeps only the RGB bits for the six-digit hex color in the markup.
                @ColorInt int color = resolvedColor & 0xFFFFFF;
                Spanned span = Html.fromHtml(String.format(locale,
                        "%s %d\u00B0; <span style=\"color: 0x%06X\">%s %.01f</span>",
                        elLabel,
                        elDegrees,
                        color,
                        magLabel,
                        planetMag));
                elevation.setText(span);
            } else {
                elevation.setText(String.format(locale,"%s %d\u00B0; %s %.01f",
                        elLabel,
                        elDegrees,
                        magLabel,
                        planetMag));
            }
        }
    }
}
