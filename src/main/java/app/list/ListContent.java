package app.list;

import com.drabemex.base.App;

import app.astro.AppLog;
import app.astro.ObserverRegistry;
import app.astro.Satellite;
import app.astro.Settings;
import app.astro.Theme;

import app.data.NavLinks;
import app.data.SatelliteCache;
import app.data.TimeTicker;

import java.net.URI;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Abstract data model for lists.
 */
public abstract class ListContent implements ObserverRegistry.Dependent {
    /**
     * Get list item at a specified position.
     *
     * @param position position in list
     * @return corresponding item
     */
    abstract public ListItem getItem(int position);

    /**
     * Get our list length
     *
     * @return length
     */
    abstract public int getCount();


    /**
     * Get latest date for event search.
     *
     * @return latest search time, in msec
     */
    public static long rangeEnd(URI url) {
        // Number of days to cover.
        int nights = 4;
        // A null URI or host keeps the 4-night default; only "events" shortens it to 2.
        String host = "";
        if (url != null) host = url.getHost();
        if (host == null) host = "";
        if ("events".equals(host)) {
            nights = 2;
        }
        // Start from the most recent noon: today if now is after noon, otherwise yesterday
        Calendar cal = Calendar.getInstance();
        synchronized (cal) {
            cal.setTimeInMillis(TimeTicker.tertiaryClock.timestamp());
            // Anchors at the latest local noon in the default time zone. At 09:00 on the 10th the
            // result is noon on the 13th; at 15:00 it is noon on the 14th.
            if (cal.get(Calendar.HOUR_OF_DAY) < 12)
                cal.add(Calendar.DATE, -1);
            cal.set(Calendar.HOUR_OF_DAY, 12);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DATE, nights);

            return cal.getTimeInMillis();
        }
    }

    /**
     * Get start hour for event search.
     *
     * @return start of hour, in msec
     */
    public static long startOfHour() {
        // Start of the previous full hour. For example, 14:37 gives 13:00.
        Calendar cal = Calendar.getInstance();
        synchronized (cal) {
            cal.setTimeInMillis(TimeTicker.tertiaryClock.timestamp());
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.HOUR_OF_DAY, -1);
            return cal.getTimeInMillis();
        }
    }

    /**
     * Factory method.
     *
     * @param listUri URI indicating type of list to display
     * @return requested list, or a reasonable default if that's unrecognized
     */
    public static ListContent forUri(URI listUri, long start, long end) {
        String host;

        DateFormat dateFormat = Theme.current().dateTimeFormat;
        AppLog.verbose("ListContent.forURI " + listUri +
                " " + dateFormat.format(start) +
                " - " + dateFormat.format(end));

        ListContent content = null;
        if (listUri != null)
            host = listUri.getHost();
        else
            host = "";
        // A null URI or a URI without a host falls to the default welcome list.
        if (host == null) host = "";
        switch (host) {
            case "radiosats":
                content = new CombinedRowList(start, end,
                        new DateRowList(start, end), new PassList(start, end, null, Float.NaN, true));
                break;
            case "satellites":
                content = new SatelliteList();
                break;
            case "passes":
                int id[] = NavLinks.satelliteIds(listUri);
                boolean radioSat = false;
                // Treated as a radio-satellite list if any requested satellite is a radio satellite; an
                // empty ID list gives false.
                for (int i : id)
                    radioSat |= SatelliteCache.satellite(i).isRadioSatellite();
                content = new CombinedRowList(start, end,
                        new DateRowList(start, end), new PassList(start, end, id, Float.NaN, radioSat));
                break;
            case "events": {
                // Collect our content
                List<ListContent> contents = new ArrayList<>(6);
                contents.add(new WarningSection());
                // Compute what type sof items to be listed
                int typeMask = Settings.DISPLAY_CATEGORIES.getBoolean()
                        ? Settings.VISIBLE_CATEGORIES.getInt() : Satellite.Category.VISIBLE.bitmask;
                // Radio satellites are excluded from this list
                typeMask &= ~Satellite.Category.RADIOSAT.bitmask;
                // Create visibility flags for each category
                boolean planets = (typeMask & Satellite.Category.PLANET.bitmask) != 0,
                        satellites = (typeMask & Satellite.Category.SATELLITE.bitmask) != 0,
                        radioSats = (typeMask & Satellite.Category.RADIOSAT.bitmask) != 0,
                        obstructions = (typeMask & Satellite.Category.ROCKET.bitmask) != 0,
                        groups = (typeMask & Satellite.Category.GROUP.bitmask) != 0,
                        iss = (typeMask & Satellite.Category.ISS.bitmask) != 0;
                float magLimit = Settings.MAG_LIMIT.getFloat();
                contents.add(new DateRowList(start, end));
                contents.add(new SunMoonContent(start, end));
                if (planets) {
                    contents.add(new PlanetList(start, end));
                    contents.add(new CometRowList(start, end));
                }
                if (satellites) {
                    contents.add(new FlareRowList(start, end));
                }
                if (satellites || obstructions || iss || groups) {
                    contents.add(new PassList(start, end, null, magLimit, false, typeMask));
                }
                if (radioSats) {
                    contents.add(new PassList(start, end, null, Float.NaN, true));
                }
                content = new CombinedRowList(start, end, contents.toArray(new ListContent[0]));
                break;
            }
            default:
                content = new CombinedRowList(start, end, new WarningSection(),
                        new WelcomeList(App.initialized ? WelcomeList.allRows : WelcomeList.reducedRows));
                break;
        }
        return content;
    }
}
