/*
 * Builds the list of satellite passes for one time range from a PassesKey, which holds the search
 * parameters and, once computed, the resulting passes. The constructor reads the current ground
 * station and settings into the key and gathers the sources that getSources reports. getCount and
 * getItem read the key's items on every call. They create each PassRow on first request and cache
 * it with putRow in the base class's row store. While the key is still calculating, or has no
 * results, a trailing WelcomeRow placeholder is returned instead. PassRow binds a pass into either
 * a radio layout or a visual layout, depending on its radio flag.
 */
package app.list;

import static app.astro.ObserverRegistry.setOf;
import static app.astro.Settings.DISPLAY_CATEGORIES;
import static app.astro.Settings.ISS_VISIBLE_PASSES_ONLY;
import static app.astro.Settings.MAG_LIMIT;
import static app.astro.Settings.MIN_ELEVATION;
import static app.astro.Settings.VISIBLE_CATEGORIES;
import static app.data.LocationSource.getLocationData;
import static app.data.SatelliteCache.satellite;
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
import app.astro.Satellite;
import app.astro.Satellite.Category;
import app.astro.Theme;
import app.data.LocationSource;
import app.data.NavLinks;
import app.data.SatelliteCache;
import app.data.TimeTicker;
import app.orbit.GroundStation;
import app.orbit.PassPoint;
import app.orbit.PassEvent;
import app.orbit.SatellitePass;

import com.drabemex.observable_keys.PassesKey;
import com.drabemex.viewer.R;

import java.net.URI;
import java.text.DateFormat;
import java.util.Locale;
import java.util.Set;

/**
 * A list view for showing a single time range worth of satellite passes.
 */
public class PassList extends RowListBase {
    /**
     * Search key for this list. Its items and its isCalculating state decide both the row count
     * and the content of each row.
     */
    public final PassesKey passes;
    /**
     * True when a filter array is given or flags is non-zero. getCount then reports at least one
     * row, so a placeholder appears even with no results. With a null filter and flags 0 the count
     * can drop to 0.
     */
    public final boolean showEmptyRow;
    public final Set<Source> filters;

    /**
     * Flags come from VISIBLE_CATEGORIES when DISPLAY_CATEGORIES is on, and otherwise from
     * Category.VISIBLE's bitmask.
     */
    public PassList(long timeMin, long timeMax, @Nullable int[] filter, float magLimit, boolean radioOnly) {
        this(timeMin, timeMax, filter, magLimit, radioOnly, DISPLAY_CATEGORIES.getBoolean()
                ? VISIBLE_CATEGORIES.getInt()
                : Category.VISIBLE.bitmask);
    }

    /**
     * flags is the category mask handed to the pass search, e.g. the events list's mask without
     * RADIOSAT.
     */
    public PassList(long timeMin, long timeMax, @Nullable int[] filter, float magLimit, boolean radioOnly, int flags) {
        // The station is read once, here. Later location changes do not alter this key;
        // LocationSource.instance is listed among the sources below.
        GroundStation station = getLocationData();

        passes = new PassesKey(
                filter,
                station,
                timeMin,
                timeMax,
                flags,
                magLimit,
                radioOnly);
        showEmptyRow = filter != null || flags != 0;
        // Sources reported by getSources. The set includes the pass key itself, the settings read
        // by this file, the satellite cache, the location source and a clock.
        filters = setOf(
                passes,
                VISIBLE_CATEGORIES,
                DISPLAY_CATEGORIES,
                MIN_ELEVATION,
                MAG_LIMIT,
                ISS_VISIBLE_PASSES_ONLY,
                SatelliteCache.INSTANCE,
                LocationSource.instance,
                TimeTicker.tertiaryClock);
    }

    @Override
    public Set<Source> getSources() {
        return filters;
    }

    @Override
    public ListItem getItem(int i) {
        // Reuses a row that putRow already cached at this index, as long as the base count covers
        // i and the slot is not null.
        if (i < super.getCount()) {
            ListItem item = rows.get(i);
            if (item != null) {
                return rows.get(i);
            }
        }
        // Indexes past the last pass fall through to placeholders. With 5 passes still
        // calculating, index 5 yields the calculating row.
        if (i < passes.getItems().length) {
            SatellitePass pass = passes.getItems()[i];
            // The row kind follows the key's radioOnly flag.
            boolean isRadio = passes.radioOnly;
            // Stays 0 when the pass has no peak event, so such a row sorts with time 0.
            long time = 0;
            // Radio rows are timed by maximum elevation and visual rows by the best event.
            // bindDetails makes the same choice, so the shown time matches the row time.
            PassEvent top = isRadio?
                pass.getMaxElevationEvent():
                pass.getBestEvent();
            if (top != null) {
                time = top.time;
            }
            PassRow row = new PassRow(pass, time, isRadio);
            putRow(i, row);
            return row;
        } else if (passes.isCalculating()) {
            // The placeholder is created anew on every call and never cached. Its Long.MAX_VALUE
            // time puts it after every real pass.
            return new WelcomeList.WelcomeRow(Long.MAX_VALUE, NavLinks.toUri("#"), R.string.list_calculating_passes);
        } else {
            // Reached only when getCount reported a row beyond the items with the calculation
            // finished, which means showEmptyRow with zero passes.
            return new WelcomeList.WelcomeRow(Long.MAX_VALUE, NavLinks.toUri("#"), R.string.list_empty_passes);
        }
    }

    /**
     * Counts one extra row while the calculation runs, and never fewer than one row when
     * showEmptyRow is set. With 5 passes still calculating the count is 6. With 0 passes, the
     * calculation done and showEmptyRow set, it is 1.
     */
    @Override
    public int getCount() {
        int n = passes.getItems().length;
        int count = Math.max(
                passes.isCalculating()? n + 1: n,
                showEmptyRow? 1: 0);
        // Grows the row store to count entries before getItem caches rows at those indexes.
        rows.ensureCapacity(count);
        return count;
    }

    /**
     * A row showing a single satellite pass.
     */
    public static class PassRow extends ListItem {
        public final SatellitePass pass;
        public final boolean radio;

        public PassRow(SatellitePass pass, long time, boolean radio) {
            super(time);
            this.pass = pass;
            this.radio = radio;
        }

        @Override
        public URI getUri() {
            return NavLinks.passUri(pass);
        }

        @Override public boolean isHighlighted() { return true; }

        @Override
        public View createView(Context context, @Nullable View convertView, ViewGroup parent, boolean highlighted) {
            // The tag is compared by identity. A recycled view inflated for the other pass layout,
            // or for another row type, is re-inflated rather than rebound.
            ItemType rowType = radio? ItemType.PASS_RADIO: ItemType.PASS;
            if (convertView == null || convertView.getTag() != rowType) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    int id = radio? R.layout.row_pass_radio: R.layout.row_pass;
                    convertView = inflater.inflate(id, parent, false);
                    convertView.setTag(rowType);
                    bindDetails(context, convertView);
                } else {
                    // Untagged fallback when the inflater service is missing, so the next call
                    // tries to inflate again.
                    convertView = new View(context);
                }
            } else {
                bindDetails(context, convertView);
            }
            return convertView;
        }

        @Override
        public boolean isRecent(long now) {
            // The pass ends at the CE set event for radio rows and at the visible end event for
            // visual rows. When that event is missing the row time is used. For example, an end at
            // 1,000,000 ms checked at now = 1,500,000 gives 500,000 < 600,000, so the row is
            // recent.
            PassEvent endEvent = radio? pass.getCeSetEvent(): pass.getVisibleEvent();
            // ten minutes
            return (now - (endEvent != null? endEvent.time: time)) < 600000L;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (o == this) {
                return true;
            } else if (o instanceof PassRow) {
                // Equality depends on the pass alone; the radio flag and the row time are ignored.
                return pass.equals(((PassRow)o).pass);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Derived from pass.hashCode only, so rows that are equal under equals hash alike.
            return pass.hashCode() + 1033475484;
        }

        public final void bindDetails(Context context, View row) {
            Satellite satellite = satellite(pass.satellite.satelliteId);
            ImageView satImg = row.findViewById(R.id.iconView);
            satImg.setImageResource(satellite.getIconRes());

            PassPoint range = radio? pass.getMaxElevationEvent(): pass.getBestEvent();
            float magnitude = Float.NaN;
            if (satellite.visible && range != null) {
                magnitude = range.magnitude;
                // Float.MAX_VALUE is treated as no magnitude. As NaN it produces the secondary
                // text tint and hides the magnitude text.
                if (magnitude == Float.MAX_VALUE) {
                    magnitude = Float.NaN;
                }
            }
            @ColorInt int tint = Float.isNaN(magnitude)
                    ? Theme.current().secondaryTextColor
                    : getMagnitudeColor(magnitude);
            satImg.setColorFilter(tint, PorterDuff.Mode.MULTIPLY);

            TextView name = row.findViewById(R.id.nameView);
            name.setText(satellite.displayName);

            DateFormat timeFormat = Theme.current().timeFormat;

            if (range != null) {
                TextView startTime = row.findViewById(R.id.timeView);
                startTime.setText(timeFormat.format(range.time));
            }

            PassEvent rise = radio? pass.getCeRiseEvent(): pass.getVisibleStartEvent();
            PassEvent set = radio? pass.getCeSetEvent(): pass.getVisibleEvent();

            TextView timeRange = row.findViewById(R.id.durationView);
            // Rise–set range separated by an en dash. A missing event prints as an empty side, for
            // example "21:04–".
            timeRange.setText(String.format("%s\u2013%s",
                    rise != null? timeFormat.format(rise.time): "",
                    set != null? timeFormat.format(set.time): ""));

            if (range != null) {
                Locale locale = Locale.getDefault();
                String magLabel = context.getString(R.string.magnitude);
                String elLabel = context.getString(R.string.elevation);

                TextView elevation = row.findViewById(R.id.elevationView);
                // Elevation is held in radians and shown rounded to whole degrees.
                int elDegrees = (int)Math.round(Math.toDegrees(range.elevation));
                // Larger magnitudes are fainter, so anything above the limit gets a
                // warning-colored span. A NaN magnitude fails this comparison and drops to the
                // branches below.
                if (satellite.visible && magnitude > MAG_LIMIT.getFloat()) {
                    @ColorInt int resolvedColor = ContextCompat.getColor(context, R.color.warningSecondary);
                    // Drops the alpha byte so the color fits the six hex digits in the markup.
                    @ColorInt int color = resolvedColor & 0xFFFFFF;
                    Spanned span = Html.fromHtml(String.format(locale,
                            "%s %d\u00B0; <span style=\"color: 0x%06X\">%s %.01f</span>",
                            elLabel,
                            elDegrees,
                            color,
                            magLabel,
                            magnitude));
                    elevation.setText(span);
                } else if (satellite.visible && !Float.isNaN(magnitude)) {
                    elevation.setText(String.format(locale,"%s %d\u00B0; %s %.01f",
                            elLabel,
                            elDegrees,
                            magLabel,
                            magnitude));
                } else {
                    // Reached for non-visible satellites or a missing magnitude, and shows
                    // elevation only.
                    elevation.setText(String.format(locale, "%s %d\u00B0", elLabel, elDegrees));
                }
            }

            // The "; " separator is added only when both links exist, giving "<uplink label>: U;
            // <downlink label>: D". With just one link, only that part is shown.
            if (radio) {
                StringBuilder frequency = new StringBuilder();
                if (!satellite.uplinkFrequency.isEmpty()) {
                    frequency.append(context.getString(R.string.list_uplink));
                    frequency.append(": ");
                    frequency.append(satellite.uplinkFrequency);
                }
                if (!satellite.uplinkFrequency.isEmpty() && !satellite.downlinkFrequency.isEmpty()) {
                    frequency.append("; ");
                }
                if (!satellite.downlinkFrequency.isEmpty()) {
                    frequency.append(context.getString(R.string.list_downlink));
                    frequency.append(": ");
                    frequency.append(satellite.downlinkFrequency);
                }
                TextView frequencyView = row.findViewById(R.id.linkView);
                frequencyView.setText(frequency.toString());
            }
        }
    }
}
