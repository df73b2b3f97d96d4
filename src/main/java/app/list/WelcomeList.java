/*
 * Supplies the fixed rows of the welcome screen from two static unmodifiable lists. The full list
 * has a hero header and five navigation rows; the reduced list has four navigation rows and no
 * header. Each instance serves whichever list it was given. WelcomeRow is a title with an optional
 * icon and a link, and PassList also uses it as a placeholder. HeroRow draws a header image sized
 * from the list's height and a location label; tapping the label or icon opens the location
 * settings.
 */
package app.list;

import static androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES;
import static app.astro.ObserverRegistry.setOf;
import static app.data.LocationSource.getLocationData;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import app.astro.ObserverRegistry.Source;
import app.astro.Settings;
import app.astro.Theme;
import app.data.LocationSource;
import app.data.NavLinks;
import app.orbit.GroundStation;

import com.drabemex.settings.LocationSettingsActivity;
import com.drabemex.viewer.R;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class WelcomeList extends ListContent {
    public static final Set<Source> filters = setOf(
            Settings.LOCATION_MODE,
            LocationSource.instance);
    /**
     * The hero row's Long.MIN_VALUE time places it before the navigation rows, whose times run
     * from 0 to 4 in display order.
     */
    public static final List<ListItem> allRows = Collections.unmodifiableList(Arrays.asList(
            new HeroRow(),
            new WelcomeRow(0, NavLinks.SKY_CHART, R.string.welcome_skychart, R.drawable.ic_skychart),
            new WelcomeRow(1, NavLinks.EVENTS, R.string.welcome_events, R.drawable.ic_events),
            new WelcomeRow(2, NavLinks.PASSES, R.string.welcome_iss, R.drawable.ic_iss),
            new WelcomeRow(3, NavLinks.RADIO_SATS, R.string.welcome_radiosats, R.drawable.ic_radiosat),
            new WelcomeRow(4, NavLinks.SATELLITES, R.string.welcome_satellites, R.drawable.ic_search)
    ));
    /**
     * Same as the full list, minus the hero row and the sky chart row.
     */
    public static final List<ListItem> reducedRows = Collections.unmodifiableList(Arrays.asList(
            new WelcomeRow(1, NavLinks.EVENTS, R.string.welcome_events, R.drawable.ic_events),
            new WelcomeRow(2, NavLinks.PASSES, R.string.welcome_iss, R.drawable.ic_iss),
            new WelcomeRow(3, NavLinks.RADIO_SATS, R.string.welcome_radiosats, R.drawable.ic_radiosat),
            new WelcomeRow(4, NavLinks.SATELLITES, R.string.welcome_satellites, R.drawable.ic_search)
    ));
    public final List<ListItem> rows;

    /**
     * Keeps the given list as is; nothing is copied.
     */
    public WelcomeList(List<ListItem> rows) {
        this.rows = rows;
    }

    @Override
    public Set<Source> getSources() {
        return filters;
    }

    @Override
    public ListItem getItem(int i) { return rows.get(i); }

    @Override
    public int getCount() { return rows.size(); }

    public static class WelcomeRow extends ListItem {
        public final int titleRes;
        public final int iconRes;
        public final URI uri;

        public WelcomeRow(long time, URI uri, @StringRes int titleRes) {
            super(time);
            this.titleRes = titleRes;
            // -1 marks a row with no icon, and createView then skips the drawable lookup.
            this.iconRes = -1;
            this.uri = uri;
        }

        public WelcomeRow(long time, URI uri, @StringRes int titleRes, @DrawableRes int iconRes) {
            super(time);
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.uri = uri;
        }

        @Override
        public URI getUri() {
            return uri;
        }

        @Override
        public View createView(Context context, @Nullable View convertView, ViewGroup parent, boolean highlighted) {
            // Inflates a fresh view on every call; convertView is never reused.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) {
                return new View(context);
            }
            TextView title = (TextView)inflater.inflate(R.layout.row_welcome, parent, false);
            title.setText(context.getString(titleRes));
            Drawable icon = iconRes != -1? ContextCompat.getDrawable(context, iconRes): null;
            if (icon != null) {
                // In night mode the icon is tinted with the title's text color. In any other mode
                // the filter is cleared, so the icon keeps its own colors.
                if (Theme.getCurrentMode() == MODE_NIGHT_YES) {
                    icon.setColorFilter(title.getTextColors().getDefaultColor(), PorterDuff.Mode.MULTIPLY);
                } else {
                    icon.setColorFilter(null);
                }
                title.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }
            return title;
        }
    }

    public static class HeroRow extends ListItem {

        public HeroRow() {
            // Long.MIN_VALUE sorts this row ahead of every other row.
            super(Long.MIN_VALUE);
        }

        @Override
        public URI getUri() { return NavLinks.toUri("#"); }

        @Override
        public View createView(Context context, @Nullable View convertView, ViewGroup parent, boolean highlighted) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) {
                return new View(context);
            }
            Resources res = context.getResources();
            View row = inflater.inflate(R.layout.row_hero, parent, false);
            Theme theme = Theme.current();
            // Primary text RGB with alpha 0x80, about half opacity. For example, 0xFFEEEEEE
            // becomes 0x80EEEEEE.
            int color = 0x80000000 | (theme.primaryTextColor & 0xFFFFFF);
            ImageView iconView = row.findViewById(R.id.iconView);
            iconView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

            // Size the hero image to fill the height left over by the other rows,
            // keeping it between one and two row heights.
            View item = inflater.inflate(R.layout.row_welcome, parent, false);
            // Fixed height from the welcome row layout, used as the unit for the remaining space
            // and for the clamp.
            int itemHeight = item.getLayoutParams().height;
            ListView list = (ListView) parent;
            // Excludes the hero row itself. For example, 6 rows with itemHeight 100 and divider 2
            // give 5 × 102 = 510. A measured height of 800 leaves 290, which is clamped to 200; a
            // measured height of 560 leaves 50, which is raised to 100.
            int numRows = list.getCount() - 1;
            int listHeight = (itemHeight + list.getDividerHeight()) * numRows;
            int wantedHeight = parent.getMeasuredHeight() - listHeight;

            ImageView heroImage = row.findViewById(R.id.imageView);
            heroImage.getLayoutParams().height = Math.min(Math.max(wantedHeight, itemHeight), itemHeight * 2);
            if (Theme.getCurrentMode() == MODE_NIGHT_YES) {
                ImageView heroLabel = row.findViewById(R.id.labelView);
                heroImage.setColorFilter(theme.primaryTextColor, PorterDuff.Mode.MULTIPLY);
                heroLabel.setColorFilter(theme.primaryTextColor, PorterDuff.Mode.MULTIPLY);
            }

            TextView tv = row.findViewById(R.id.locationView);
            tv.setTextColor(color);

            // Tapping the location icon or the label opens the location settings screen.
            View.OnClickListener showLocationSettings = v -> context.startActivity(new Intent(context, LocationSettingsActivity.class));
            iconView.setOnClickListener(showLocationSettings);
            tv.setOnClickListener(showLocationSettings);

            GroundStation station = getLocationData();
            // Mode 0 shows the GPS label. Otherwise the station label is shown if it is not empty,
            // then the station name, with the unknown-location name replaced by the dialog title.
            // If neither is set, the latitude and longitude are shown with three decimals in US
            // format.
            String locationLabel = Settings.LOCATION_MODE.getInt() == 0
                    ? res.getString(R.string.settings_location_mode_gps)
                    : station.label != null && !station.label.isEmpty()
                    ? station.label
                    : (station.name != null && !station.name.isEmpty()
                        ? station.name.equals(res.getString(R.string.dialog_location_unknown))
                            ? res.getString(R.string.dialog_location_title)
                            : station.name
                        : String.format(Locale.US, "%.03f %.03f", station.getLatitude(), station.getLongitude()).substring(0, Math.min(1000, String.format(Locale.US, "%.03f %.03f", station.getLatitude(), station.getLongitude()).length())));
            tv.setText(locationLabel);
            return row;
        }
    }
}
