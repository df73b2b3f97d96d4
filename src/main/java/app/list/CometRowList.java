/*
 * Builds list rows for comets that culminate within a time window at the observer's location. The
 * constructor filters the store's comets by the magnitude limit and wraps each one in a position
 * source that turns its stored right ascension and declination into a fixed direction vector. It
 * then asks the ground station for horizon crossings, and a comet gets a row only when a
 * culmination falls inside the window. Each row binds its icon, name, times and
 * elevation/magnitude text into a recycled or freshly inflated pass layout.
 */
package app.list;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.drabemex.proto.Comet;
import com.drabemex.viewer.R;

import app.astro.ObserverRegistry;
import app.astro.ObserverRegistry.Source;
import app.astro.Settings;
import app.astro.Theme;
import app.data.CometStore;
import app.data.LocationSource;
import app.data.NavLinks;
import app.data.TimeTicker;
import app.orbit.ElevationCrossing;
import app.orbit.EventType;
import app.orbit.GroundStation;
import app.orbit.PositionSource;
import app.orbit.Vector3;
import app.util.AppUtilsKt;

import java.net.URI;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CometRowList extends RowListBase {
    /**
     * One shared key set, returned by getSources for every instance.
     */
    public static final Set<Source> KEYS =
            ObserverRegistry.setOf(CometStore.instance, LocationSource.instance,
                    Settings.DISPLAY_CATEGORIES, Settings.VISIBLE_CATEGORIES, Settings.MAG_LIMIT,
                    TimeTicker.tertiaryClock);

    @Override
    public Set<Source> getSources() {
        return KEYS;
    }

    /**
     * Position source for one comet. It ignores the requested time, so the comet is treated as
     * fixed on the sky at its stored coordinates.
     */
    public static class CometPosition implements PositionSource {
        public final Comet comet;

        public CometPosition(Comet comet) {
            this.comet = comet;
        }

        @Override
        public Vector3 positionAt(long time) {
            // right ascension is given in hours, declination in degrees
            double ra = comet.right_ascension * (Math.PI / 12);
            // Right ascension in hours times π/12 gives radians, e.g. 6 h becomes π/2. Declination
            // in degrees times π/180 gives radians.
            double dec = comet.declination * (Math.PI / 180);

            // Unit vector from spherical coordinates: ra 6 h with dec 0 gives (0, 1, 0).
            double cosDec = Math.cos(dec);
            double x = Math.cos(ra) * cosDec;
            double y = Math.sin(ra) * cosDec;
            double z = Math.sin(dec);

            // place the comet one light year away
            double r = 9.460730472580799E12;
            return new Vector3(x * r, y * r, z * r);
        }
    }

    public CometRowList(long start, long end) {
        List<Comet> comets = CometStore.instance.comets;

        rows.ensureCapacity(comets.size());
        GroundStation location = LocationSource.getLocationData();
        double magLimit = Settings.MAG_LIMIT.getFloat();

        for (int i = 0; i < comets.size(); ++i) {
            Comet comet = comets.get(i);
            // A NaN limit means no limit. Any comparison with NaN is false, so only the explicit
            // isNaN check lets every comet through.
            if (comet.current_magnitude <= magLimit || Double.isNaN(magLimit)) {
                List<ElevationCrossing> events =
                        location.findEvents(start, end, new CometPosition(comet), 0, true);
                ElevationCrossing riseEvent = null;
                ElevationCrossing setEvent = null;
                ElevationCrossing maxEvent = null;

                // If the window holds several events of one type, the last one in the returned
                // list wins.
                for (ElevationCrossing event : events) {
                    if (event.type == EventType.RISE) riseEvent = event;
                    if (event.type == EventType.SET) setEvent = event;
                    if (event.type == EventType.MAX_ELEVATION) maxEvent = event;
                }

                // A comet with no culmination in the window is dropped even if it rises or sets
                // there. Rise and set may still be null, and CometRow and its view handle that.
                if (maxEvent != null) {
                    CometRow row = new CometRow(riseEvent, maxEvent, setEvent);
                    rows.add(row);
                }
            }
        }
    }

    /**
     * Row for one comet's visibility. It is ordered by culmination time and needs a non-null
     * maxEvent whose position source is a CometPosition, because bindCometView casts it.
     */
    public static class CometRow extends ListItem {
        public final ElevationCrossing riseEvent;
        public final ElevationCrossing maxEvent;
        public final ElevationCrossing setEvent;

        public CometRow(
                ElevationCrossing riseEvent,
                ElevationCrossing maxEvent,
                ElevationCrossing setEvent) {
            super(maxEvent.time);

            this.riseEvent = riseEvent;
            this.maxEvent = maxEvent;
            this.setEvent = setEvent;
        }

        @Override
        public URI getUri() {
            return NavLinks.toUri("#");
        }

        @Override
        public View createView(Context context, View convertView, ViewGroup parent, boolean highlighted) {
            // A recycled view is rebound only if it carries the tag this row sets on inflation;
            // any other view leads to a fresh inflation.
            if (convertView != null && convertView.getTag() == ItemType.PLANET) {
                bindCometView(context, convertView);

                return convertView;
            }

            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null) {
                convertView = inflater.inflate(R.layout.row_pass, parent, false);
                convertView.setTag(ItemType.PLANET);
                bindCometView(context, convertView);
                return convertView;
            }

            // Without an inflater, an empty view is returned, so the row shows nothing instead of
            // failing.
            return new View(context);
        }

        @Override
        public boolean isRecent(long time) {
            // Recent means up to ten minutes after the rise, or after the culmination when no rise
            // is known. Any earlier time also counts, because the difference is then negative.
            ElevationCrossing bestEvent = riseEvent != null ? riseEvent : maxEvent;
            return time - bestEvent.time < 10 * 60 * 1000;
        }

        @Override
        public boolean isHighlighted() {
            return false;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }

            if (obj instanceof CometRow) {
                // Two comet rows are equal when their culminations share an equal position source.
                // CometPosition does not override equals, so this means the same position object.
                return maxEvent.positionSource.equals(((CometRow) obj).maxEvent.positionSource);
            }

            return false;
        }

        public final void bindCometView(Context context, View view) {
            ImageView imageView = view.findViewById(R.id.iconView);
            imageView.setImageResource(R.drawable.l_comet);

            // The cast holds for rows built by this list, since the constructor passes a
            // CometPosition to every event search.
            Comet comet = ((CometPosition) maxEvent.positionSource).comet;
            double cometMag = comet.current_magnitude;
            imageView.setColorFilter(AppUtilsKt.getMagnitudeColor((float) cometMag), PorterDuff.Mode.MULTIPLY);

            TextView nameView = view.findViewById(R.id.nameView);
            nameView.setText(comet.name);

            DateFormat timeFormat = Theme.current().timeFormat;
            TextView timeView = view.findViewById(R.id.timeView);
            timeView.setText(timeFormat.format(maxEvent.time));

            TextView durationView = view.findViewById(R.id.durationView);
            // When only one of rise or set is known, its side of the range stays blank, e.g.
            // "21:05–". When neither is known, a fixed resource message replaces the range.
            if (riseEvent != null || setEvent != null) {
                String riseTimeText = riseEvent != null ? timeFormat.format(riseEvent.time) : "";
                String setTimeText = setEvent != null ? timeFormat.format(setEvent.time) : "";
                durationView.setText(String.format("%s\u2013%s", riseTimeText, setTimeText));
            } else {
                durationView.setText(context.getString(R.string.list_doesnt_set));
            }

            Locale currentLocale = Locale.getDefault();
            String magnitude = context.getString(R.string.magnitude);
            String elevation = context.getString(R.string.elevation);

            TextView infoView = view.findViewById(R.id.elevationView);
            // Elevation at culmination, converted from radians and rounded to whole degrees, e.g.
            // 0.7854 rad gives 45.
            int elevationAngleDegrees = (int) Math.round(Math.toDegrees(maxEvent.elevationAngle));
            // The constructor keeps only comets at or below the limit, so this branch runs only if
            // the limit changed after the list was built. The magnitude part is then drawn in the
            // warning color. A NaN limit makes the comparison false, so plain text is used.
            if (cometMag > Settings.MAG_LIMIT.getFloat()) {
                // Masking drops the alpha byte so the color prints as six hex digits, e.g.
                // 0xFFCC8800 gives CC8800.
                int covWarningColor =
                        ContextCompat.getColor(context, R.color.warningSecondary) & 0x00ffffff;

                infoView.setText(Html.fromHtml(String.format(
                        currentLocale,
                        "%s %d°; <span style=\"color: 0x%06X\">%s %.01f</span>",
                        elevation, elevationAngleDegrees,
                        covWarningColor,
                        magnitude, cometMag
                )));
            } else {
                infoView.setText(String.format(
                        currentLocale,
                        "%s %d°; %s %.01f",
                        elevation, elevationAngleDegrees,
                        magnitude, cometMag
                ));
            }
        }

        @Override
        public int hashCode() {
            // Uses the same position source as equals, so equal rows hash equally.
            return maxEvent.positionSource.hashCode() - 1049105302;
        }
    }
}
