/*
 * Supplies the observer's ground station. In location mode 0 it is the device's newest last-known
 * fix; otherwise, or without a fix, it is the coordinates and name saved in the settings.
 * getLocationData caches the first result on the shared instance. storeLocationData writes all
 * four settings and then replaces the cached station. The remaining methods build stations without
 * caching them.
 */
package app.data;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import app.astro.AppLog;
import app.astro.ObserverRegistry;
import app.astro.Settings;
import app.orbit.GroundStation;

import com.drabemex.base.App;

/**
 * The observer's place. It is kept in the Settings entries LATITUDE, LONGITUDE, ALTITUDE and
 * LOCATION_NAME; in LOCATION_MODE 0 the device's last known fix is used when there is one.
 */
public final class LocationSource extends ObserverRegistry.ObservableValue {
    public static final LocationSource instance = new LocationSource();

    /**
     * With nothing stored yet, the place is built from the settings and kept, so later reads
     * return the same station.
     */
    public static GroundStation getLocationData() {
        GroundStation station = (GroundStation) instance.getValue();
        if (station == null) {
            station = createLocationData();
            // The station is put straight into values rather than through setValue, unlike in
            // storeLocationData. In mode 0 the fix captured here stays current until another
            // station replaces it, even if the device moves.
            values.put(instance, station);
        }
        return station;
    }

    public static GroundStation createLocationData() {
        // Any mode other than 0 skips the device entirely, and mode 0 without a fix falls back to
        // the saved settings.
        Location lastKnown = Settings.LOCATION_MODE.getInt() == 0 ? getLastKnownLocation() : null;
        if (lastKnown != null) {
            return toLocationData(lastKnown);
        }
        return new GroundStation(Settings.LOCATION_NAME.getString(), "", Settings.LATITUDE.getFloat(),
                Settings.LONGITUDE.getFloat(), Settings.ALTITUDE.getFloat());
    }

    /**
     * Saves the place in the settings and makes it the current one.
     */
    public static void storeLocationData(GroundStation station) {
        // The station's doubles are narrowed to floats, so reading the settings back can differ
        // slightly from the station passed in.
        Settings.LATITUDE.setFloat((float) station.getLatitude());
        Settings.LONGITUDE.setFloat((float) station.getLongitude());
        Settings.ALTITUDE.setFloat((float) station.altitude);
        // A null name is saved as an empty string.
        Settings.LOCATION_NAME.setString(station.name != null ? station.name : "");
        instance.setValue(station);
    }

    public static GroundStation toLocationData(Location location) {
        // A device fix carries no name, so both text fields of the station are empty.
        return new GroundStation("", "", location.getLatitude(), location.getLongitude(), location.getAltitude());
    }

    /**
     * The newest fix of the GPS, network and passive providers, or null without a context, a
     * fix or the permission.
     */
    public static Location getLastKnownLocation() {
        Context context = App.getContext();
        LocationManager manager = context != null ? (LocationManager) context.getSystemService(Context.LOCATION_SERVICE) : null;
        Location best = null;
        if (manager != null) {
            // Every provider is asked. The fix with the latest getTime wins; on equal times the
            // earlier provider in this order is kept, because the comparison is strict.
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                try {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                } catch (RuntimeException e) {
                    AppLog.verboseWithCause("No last known location from " + provider, e);
                }
            }
        }
        return best;
    }
}
