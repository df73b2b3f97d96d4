/*
 * Builds list rows for sunrise and sunset, start and end of civil twilight, and moonrise and
 * moonset between two times at the observer's location. The constructor runs three
 * elevation-crossing searches, relabels each generic RISE or SET crossing as a specific event
 * type, and appends one SunMoonItem per crossing to rows in the order Sun, twilight, Moon, without
 * sorting here. getSources lists the clock, location and category settings this content depends
 * on. Each SunMoonItem reuses or inflates a row_event view tagged HEAVENLY_BODY and fills it in
 * bindView, drawing a phase bitmap for Moon events.
 */
package app.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabemex.viewer.R;

import app.util.AppUtilsKt;

import app.orbit.ElevationCrossing;
import app.orbit.EventType;
import app.orbit.GroundStation;
import app.orbit.MoonModel;
import app.orbit.Sun;

import app.astro.ObserverRegistry;
import app.astro.PlanetRenderer;
import app.astro.Settings;
import app.astro.Theme;

import app.data.LocationSource;
import app.data.NavLinks;
import app.data.TimeTicker;

import java.net.URI;
import java.util.List;
import java.util.Set;

/** List items representing Sun- and Moon-related events. */
public class SunMoonContent extends RowListBase {
    /** Field to enable us to check for dependency relationships. */
    public static final Set<ObserverRegistry.Source> features = ObserverRegistry.setOf(TimeTicker.tertiaryClock,
            LocationSource.instance, Settings.VISIBLE_CATEGORIES, Settings.DISPLAY_CATEGORIES);

    @Override
    public Set<ObserverRegistry.Source> getSources() {
        // Returns the one static set shared by every instance.
        return features;
    }


    /**
     * Construct event list.
     *
     * @param startTime earliest time from which to list events, in msec
     * @param endTime   latest time from which to list event, in msec
     */
    public SunMoonContent(long startTime, long endTime) {
        EventType set = EventType.SET, rise = EventType.RISE;
        GroundStation location = LocationSource.getLocationData();
        // −0.83° is the usual horizon threshold for rise and set, and −6° is the Sun's depth at
        // the edge of civil twilight; the Moon uses the rise and set threshold as well.
        List<ElevationCrossing> sunCrossings =
                location.findEvents(startTime, endTime, Sun.INSTANCE, Math.toRadians(-0.83), false);
        List<ElevationCrossing> twilights =
                location.findEvents(startTime, endTime, Sun.INSTANCE, Math.toRadians(-6.0), false);
        List<ElevationCrossing> moonCrossings =
                location.findEvents(startTime, endTime, MoonModel.INSTANCE, Math.toRadians(-0.83), false);
        // All three lists are known here, so the rows are sized once before appending.
        int count = sunCrossings.size() + moonCrossings.size() + twilights.size();
        this.rows.ensureCapacity(count);
        for (ElevationCrossing sun : sunCrossings) {
            // Reassigning the loop variable swaps in a copy with the same time, source and angle
            // but a specific type; crossings of any other type pass through unchanged.
            if (sun.type == rise)
                sun = new ElevationCrossing(sun.time, EventType.SUN_RISE, sun.positionSource, sun.elevationAngle);
            if (sun.type == set)
                sun = new ElevationCrossing(sun.time, EventType.SUN_SET, sun.positionSource, sun.elevationAngle);
            ListItem row = new SunMoonItem(sun);
            this.rows.add(row);
        }
        for (ElevationCrossing sun : twilights) {
            if (sun.type == rise)
                sun = new ElevationCrossing(sun.time, EventType.START_OF_CIVIL_TWILIGHT, sun.positionSource, sun.elevationAngle);
            if (sun.type == set)
                sun = new ElevationCrossing(sun.time, EventType.END_OF_CIVIL_TWILIGHT, sun.positionSource, sun.elevationAngle);
            ListItem row = new SunMoonItem(sun);
            this.rows.add(row);
        }
        for (ElevationCrossing moon : moonCrossings) {
            if (moon.type == rise)
                moon = new ElevationCrossing(moon.time, EventType.MOON_RISE, moon.positionSource, moon.elevationAngle);
            if (moon.type == set)
                moon = new ElevationCrossing(moon.time, EventType.MOON_SET, moon.positionSource, moon.elevationAngle);
            ListItem row = new SunMoonItem(moon);
            this.rows.add(row);
        }
    }

    /** List item for a single Sun or Moon event. */
    public static class SunMoonItem extends ListItem {
        /**
         * Shared by all items and computed on the first bindView; -1 means not yet computed.
         */
        public static int iconSize = -1, smallIconSize = -1;

        public final ElevationCrossing event;

        public SunMoonItem(ElevationCrossing event) {
            super(event.time);
            this.event = event;
        }

        public static Bitmap renderIcon(long time, int width, int height) {
            // The bitmap is four fifths of each requested size. bindView passes 80 and 48 at
            // density 2.0, giving a 64×38 bitmap with the phase centered at (32, 19).
            int moonDiameter = width * 4 / 5, moonAltitude = height * 4 / 5;
            Bitmap icon = Bitmap.createBitmap(moonDiameter, moonAltitude, Bitmap.Config.ARGB_8888);
            icon.eraseColor(Color.TRANSPARENT);
            Canvas c = new Canvas(icon);
            // This blend is the second color given to drawPhase, alongside white.
            int halfLight = AppUtilsKt.blendColors(Color.WHITE, Color.BLACK, 0.8f);
            PlanetRenderer.drawPhase(c, time, moonDiameter / 2, moonAltitude / 2,
                    moonDiameter, moonAltitude, Color.WHITE, halfLight);
            return icon;
        }

        @Override
        public URI getUri() {
            // Every Sun or Moon row links to the same "#" URI.
            return NavLinks.toUri("#");
        }

        @Override
        public View createView(Context context, View convertView, ViewGroup parent, boolean highlighted) {
            ItemType type = ItemType.HEAVENLY_BODY;
            // If we're given something reusable, use it
            View view;
            // A view is reused only if its tag says it was built for this row type; fresh views
            // are tagged so later calls can recycle them. With no inflater, a blank View is
            // returned.
            if (convertView != null && convertView.getTag() == type) {
                view = convertView;
                this.bindView(context, convertView);
            } else {
                // Inflate a fresh row view
                LayoutInflater inflater =
                        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    view = inflater.inflate(R.layout.row_event, parent, false);
                    view.setTag(type);
                    this.bindView(context, view);
                } else {
                    view = new View(context);
                }
            }
            return view;
        }

        /**
         * Future events give a negative difference and so always count as recent; ContentAdapter
         * drops a row once this returns false.
         */
        @Override
        public boolean isRecent(long currentTime) {
            // Stay listed until ten minutes after the event.
            return (currentTime - this.time) < 600000L;
        }

        /**
         Bind data to view.

         @param context app context
         @param view view to rebind
         */
        public final void bindView(Context context, View view) {
            ImageView iconView = view.findViewById(R.id.iconView);
            TextView timeView = view.findViewById(R.id.timeView);
            String description = "";
            // Compute icon sizes once.
            if (iconSize == -1) {
                // At density 2.0 this gives 80 px and 48 px.
                float scale = context.getResources().getDisplayMetrics().density;
                iconSize = (int) (40 * scale);
                smallIconSize = (int) (24 * scale);
            }
            // Any other event type leaves the description empty and the icon as the view already
            // had it.
            switch (event.type) {
            case SUN_RISE:
                description = context.getString(R.string.sunrise);
                iconView.setImageResource(R.drawable.l_sun);
                break;
            case SUN_SET:
                description = context.getString(R.string.sunset);
                iconView.setImageResource(R.drawable.l_dusk);
                break;
            case MOON_RISE:
                description = context.getString(R.string.moonrise);
                // A new bitmap is drawn on each bind, showing the Moon's phase at the event time.
                iconView.setImageBitmap(renderIcon(event.time, iconSize, smallIconSize));
                break;
            case MOON_SET:
                description = context.getString(R.string.moonset);
                iconView.setImageBitmap(renderIcon(event.time, iconSize, smallIconSize));
                break;
            case END_OF_CIVIL_TWILIGHT:
                description = context.getString(R.string.twilight_end);
                iconView.setImageResource(R.drawable.l_sun_gone);
                break;
            case START_OF_CIVIL_TWILIGHT:
                description = context.getString(R.string.twilight_start);
                iconView.setImageResource(R.drawable.l_dawn);
                break;
            }
            // Tint the icon with the color for a very bright magnitude.
            iconView.setColorFilter(AppUtilsKt.getMagnitudeColor(-10f), PorterDuff.Mode.MULTIPLY);
            // Bind data to view elements
            timeView.setText(Theme.current().timeFormat.format(this.event.time));
            ((TextView) view.findViewById(R.id.textView)).setText(description);
        }
    }
}
