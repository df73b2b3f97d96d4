/*
 * Holds the app's current navigation destination as a shared observable URI, and converts between
 * URIs and model objects. Builders such as bodyUri, flareUri and passUri encode a target as a
 * scheme, a host and query parameters. The parse methods read those parameters back through
 * AppUtilsKt.parseQueryParameters, and rebuild flares and passes from the cached satellite and the
 * current location. Each builder goes through toUri, which substitutes MAIN when the string cannot
 * be parsed. isRadioMode combines the current URI, a setting and the current selection.
 */
package app.data;

import app.astro.AppLog;
import app.astro.ObserverRegistry;
import app.astro.Satellite;
import app.astro.Settings;
import app.astro.Theme;
import app.orbit.FlareEvent;
import app.orbit.GroundStation;
import app.orbit.MoonModel;
import app.orbit.Planet;
import app.orbit.PositionSource;
import app.orbit.SatellitePass;
import app.orbit.Sun;
import app.util.AppUtilsKt;

import java.net.URI;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Current navigation destination, with helpers to build and parse link URIs.
 */
public final class NavLinks extends ObserverRegistry.ObservableValue {

    public static final NavLinks INSTANCE = new NavLinks();

    public static final URI MAIN = toUri("list://main");
    public static final URI SKY_CHART = toUri("detail://skychart");
    public static final URI EVENTS = toUri("list://events");
    /**
     * The passes list defaults to one fixed satellite, so satelliteId(PASSES) returns 25544.
     */
    public static final URI PASSES = toUri("list://passes?sat=25544");
    public static final URI SATELLITES = toUri("list://satellites");
    public static final URI RADIO_SATS = toUri("list://radiosats");
    public static final URI FLARES = toUri("list://flares");

    public static URI bodyUri(PositionSource body) {
        if (body instanceof Sun) {
            return toUri("detail://body?kind=sun");
        } else if (body instanceof MoonModel) {
            return toUri("detail://body?kind=moon");
        } else if (body instanceof Planet) {
            // The URI carries the planet index plus one, so a Planet whose index is 2 is written
            // as index=3.
            int index = ((Planet) body).index + 1;
            return toUri(String.format(Locale.US, "detail://body?kind=planet&index=%d", index));
        } else {
            // Any other position source has no body URI and falls back to the main list.
            return MAIN;
        }
    }

    /**
     * Reads a body URI made by bodyUri back into its body; null for an unknown kind or index.
     */
    public static PositionSource parseBody(URI uri) {
        Map<String, String> params = AppUtilsKt.parseQueryParameters(uri);
        String kind = params.get("kind");
        if ("sun".equals(kind)) {
            return Sun.INSTANCE;
        } else if ("moon".equals(kind)) {
            return MoonModel.INSTANCE;
        } else if ("planet".equals(kind)) {
            try {
                // A missing index reaches parseInt as null and throws. That exception, and any
                // other RuntimeException raised here, is logged and ends in the null return below.
                return Planet.get(Integer.parseInt(params.get("index")));
            } catch (RuntimeException e) {
                AppLog.verbose("Could not parse planet from URI: " + uri);
            }
        }
        return null;
    }

    public static URI toUri(String spec) {
        try {
            return new URI(spec);
        } catch (Exception e) {
            // Any string that java.net.URI rejects yields MAIN instead of an exception, so callers
            // need no exception handling.
            return MAIN;
        }
    }

    public static URI flareUri(FlareEvent flare) {
        long time = flare.time;
        int sat = flare.satellite.satelliteId;
        return toUri(String.format(Locale.US, "detail://flare?sat=%d&time=%d", sat, time));
    }

    public static URI currentUri() {
        URI uri = (URI) INSTANCE.getValue();
        if (uri == null) {
            uri = MAIN;
            // The first read stores MAIN as the value, so later reads return it without taking the
            // fallback.
            values.put(INSTANCE, uri);
        }
        return uri;
    }

    public static int satelliteId(URI uri) {
        Map<String, String> params = AppUtilsKt.parseQueryParameters(uri);
        String satParam = params.get("sat");
        if (satParam != null) {
            try {
                return Integer.parseInt(satParam);
            } catch (Exception e) {
                AppLog.verbose("Could not parse satellite from URI: " + uri);
            }
        }
        // -1 stands for a missing or non-numeric sat parameter, and satelliteIds relies on it to
        // skip the single id.
        return -1;
    }

    public static int[] satelliteIds(URI uri) {
        Set<Integer> set = new HashSet<>();
        int id = satelliteId(uri);
        if (id != -1) {
            set.add(id);
        }
        Map<String, String> params = AppUtilsKt.parseQueryParameters(uri);
        String satList = params.get("satlist");
        if (satList != null) {
            // Entries are separated by '+' and collected in a HashSet, so sat=5&satlist=5+7 gives
            // the two ids 5 and 7 in no set order. A non-numeric entry throws
            // NumberFormatException out of this method.
            for (String s : satList.split("\\+")) {
                set.add(Integer.parseInt(s));
            }
        }

        int[] result = new int[set.size()];
        int index = 0;
        for (Integer i : set) {
            result[index++] = i;
        }
        return result;
    }

    public static URI passUri(SatellitePass pass) {
        long maxEv = pass.maxElevationEvent.time;
        // Round to nearest minute...
        long correctedTime = ((maxEv + 30000) / 60000) * 60000;
        return toUri(String.format(Locale.US, "detail://pass?sat=%d&time=%d", pass.satellite.satelliteId, correctedTime));
    }

    public static long parseTime(Map<String, String> params) {
        long time = 0;
        try {
            // A missing or malformed time is logged and leaves 0, the epoch.
            time = Long.parseLong(params.get("time"));
        } catch (Exception e) {
            AppLog.debugFormat("Could not parse time from URI", e);
        }
        return time;
    }

    public static FlareEvent parseFlare(URI uri) {
        Map<String, String> params = AppUtilsKt.parseQueryParameters(uri);
        long time = parseTime(params);
        // An id that is not in the cache gives Satellite.UNKNOWN_SATELLITE, and its summary is
        // used as is.
        app.orbit.Satellite sourceSatellite = SatelliteCache.satellite(satelliteId(uri)).toSummary();
        GroundStation location = LocationSource.getLocationData();
        double minElevation = Math.toRadians(Settings.MIN_ELEVATION.getFloat());
        double[] angles = FlareEvent.computeAngles(time, location, sourceSatellite.orbit, 3, new int[]{0, 1, 2});
        // Use the index with the smallest computed value.
        double smallest = Double.MAX_VALUE;
        int bestIndex = 0;
        // The strict < keeps the lower index on ties, and keeps index 0 when no value is below
        // Double.MAX_VALUE.
        for (int i = 0; i < 3; i++) {
            if (angles[i] < smallest) {
                smallest = angles[i];
                bestIndex = i;
            }
        }
        return new FlareEvent(time, sourceSatellite, location, bestIndex, minElevation);
    }

    public static SatellitePass parsePass(URI uri) {
        Map<String, String> params = AppUtilsKt.parseQueryParameters(uri);
        GroundStation location = LocationSource.getLocationData();
        app.orbit.Satellite sourceSatellite = SatelliteCache.satellite(satelliteId(uri)).toSummary();
        long time = parseTime(params);
        // The pass is searched within 30 minutes (1,800,000 ms) either side of the given time.
        long tMin = time - (30 * 60 * 1000);
        long tMax = time + (30 * 60 * 1000);
        double minElevation = Math.toRadians(Settings.MIN_ELEVATION.getFloat());
        try {
            return new SatellitePass(location, sourceSatellite, time, tMin, tMax, minElevation);
        } catch (RuntimeException e) {
            String description = String.format("Failed to create pass for %s, %s, %s", Theme.current().timeFormat.format(time),
                    sourceSatellite.name, location);
            AppLog.errorWithCause(description, e);
            // Callers get null when the pass cannot be built, after the failure is logged with its
            // time, satellite and location.
            return null;
        }
    }

    /**
     * True on the radio list, on the sky chart in radio mode, or when the selected satellite is
     * a radio satellite.
     */
    public static boolean isRadioMode() {
        URI uri = currentUri();
        // LIVECHART_RADIO_MODE is consulted only on the sky chart.
        boolean showAllRadio = uri.equals(RADIO_SATS) || (uri.equals(SKY_CHART) && Settings.LIVECHART_RADIO_MODE.getBoolean());
        Satellite selected = SelectionStore.current().satellite;
        // The non-short-circuit | means isRadioSatellite() is always called once a satellite is
        // selected.
        return (selected != null) ? (showAllRadio | selected.isRadioSatellite()) : showAllRadio;
    }
}
