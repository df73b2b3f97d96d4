/*
 * Declares each persisted preference as a static typed object with a string key. All of them read
 * and write one SharedPreferences file, which is opened lazily from the application context on
 * first use and then shared by every setting. Getters return the stored value, or the default
 * while no file is available. Each setter writes with apply only when the new value differs from
 * the current one, then passes the setting itself to ObserverRegistry.notifyChanged so observers
 * can tell which key changed. findSetting maps a key back to its object through reflection over
 * the static fields.
 */
package app.astro;

import android.content.Context;
import android.content.SharedPreferences;

import com.drabemex.base.App;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

public final class Settings {
    public static final BooleanSetting NIGHT_MODE = new BooleanSetting("night_mode", false);
    public static final BooleanSetting ISS_VISIBLE_PASSES_ONLY = new BooleanSetting("iss_visible_passes_only", true);
    public static final BooleanSetting LIVECHART_RADIO_MODE = new BooleanSetting("livechart_radio_mode", false);

    public static final FloatSetting MIN_ELEVATION = new FloatSetting("min_elevation", 10);
    public static final FloatSetting MAG_LIMIT = new FloatSetting("mag_limit", 3.5f);
    public static final FloatSetting LATITUDE = new FloatSetting("latitude", 0);
    public static final FloatSetting LONGITUDE = new FloatSetting("longitude", 0);
    public static final FloatSetting ALTITUDE = new FloatSetting("altitude", 200);

    public static final IntSetting LOCATION_MODE = new IntSetting("location_mode", 0);
    public static final IntSetting SKYCHART_MODE = new IntSetting("skychart_mode", 0);
    /**
     * Defaults to ARTIFICAL, 95, which is every category bit except PLANET.
     */
    public static final IntSetting VISIBLE_CATEGORIES = new IntSetting("visible_categories", Satellite.Category.ARTIFICAL.bitmask);
    public static final IntSetting DISPLAYED_MSG_HASH = new IntSetting("displayed_msg_hash", 0);
    public static final StringSetting LOCATION_NAME = new StringSetting("location_name", "unknown");
    public static final BooleanSetting BIG_CHART = new BooleanSetting("big_chart", true);
    public static final BooleanSetting DISPLAY_CATEGORIES = new BooleanSetting("display_categories", false);

    public static final BooleanSetting LOG_PROVIDE_CONSOLE = new BooleanSetting("log_provide_console", false);
    public static final BooleanSetting LOG_WRITE_TO_DISK = new BooleanSetting("log_write_to_disk", false);
    public static final StringSetting LOG_LEVEL = new StringSetting("log_level", "DEBUG");
    public static final IntSetting START_COUNT = new IntSetting("start_cnt", 0);
    public static final IntSetting UPSELL_COUNT = new IntSetting("upsell_cnt", 0);
    public static final IntSetting AD_PLACEMENT = new IntSetting("ad_placement", 1);

    /**
     * Stored as a comma-separated string of ids; see getSatelliteIds.
     */
    public static final IntSetSetting ALARMS_SATIDS = new IntSetSetting("alarms_satids");
    public static final IntSetting ALARMS_FILTER = new IntSetting("alarms_filter", 0);
    public static final StringSetting ALARMS_SATLIST = new StringSetting("alarms_satlist", "");
    public static final StringSetting ALARM_EVENT_URI = new StringSetting("alarm_event_uri", "");
    public static final IntSetting ALARM_LEAD_TIME = new IntSetting("alarm_lead_time", 5);
    /**
     * Written as hours*60+minutes: 7*60+30 = 450 here and 23*60+30 = 1410 below.
     */
    public static final IntSetting ALARM_EARLIEST = new IntSetting("alarm_earliest", 7 * 60 + 30);
    public static final IntSetting ALARM_LATEST = new IntSetting("alarm_latest", 23 * 60 + 30);
    public static final BooleanSetting ALARM_USE_CLOCK = new BooleanSetting("alarm_use_clock", false);
    /**
     * Width of the sky chart's horizon ring in degrees of the 180-degree span.
     */
    public static final FloatSetting RING_WIDTH = new FloatSetting("ring_width", 5);

    /**
     * Where the satellite list and the address lookup are fetched; the defaults are the public
     * servers, and a local server is set here for runs without them.
     */
    public static final StringSetting SATELLITES_URL = new StringSetting("satellites_url", "https://www.sat-tracker.example/app/GetSatellites.ashx");
    public static final StringSetting SATELLITES_BACKUP_URL = new StringSetting("satellites_backup_url", "https://www2.sat-tracker.example/app/GetSatellites.ashx");
    public static final StringSetting GEOCODE_URL = new StringSetting("geocode_url", "https://maps.google.com/maps/api/geocode/json");

    /**
     * Scans this class's static fields on every call and returns the first Setting whose key
     * equals the argument exactly, or null when none does. A field that cannot be read is skipped.
     */
    public static Setting findSetting(String key) {
        for (Field field : Settings.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                try {
                    Object o = field.get(null);

                    if (o instanceof Setting) {
                        Setting setting = (Setting) o;

                        if (setting.key.equals(key)) {
                            return setting;
                        }
                    }
                } catch (IllegalAccessException e) {
                }
            }
        }

        return null;
    }

    /**
     * Base type carrying the key; as an ObserverRegistry.Source, a setting can be passed to
     * notifyChanged.
     */
    public static class Setting implements ObserverRegistry.Source {
        public final String key;
        /**
         * One instance shared by all Setting subclasses; stays null until App.getContext() returns
         * a context.
         */
        public static SharedPreferences sharedPreferences;

        public Setting(String key) {
            this.key = key;
        }

        public SharedPreferences getPreferences() {
            Context context = App.getContext();

            // While no context exists this returns null, so each getter falls back to its default
            // and each setter does nothing.
            if (sharedPreferences == null && context != null) {
                sharedPreferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
            }

            return sharedPreferences;
        }

        @Override
        public String toString() {
            return "Setting " + key;
        }
    }

    public static class BooleanSetting extends Setting {
        public final boolean defaultValue;

        public BooleanSetting(String key, boolean defaultValue) {
            super(key);
            this.defaultValue = defaultValue;
        }

        public boolean getBoolean() {
            SharedPreferences sp = getPreferences();

            // A value stored under this key with another type makes SharedPreferences throw
            // ClassCastException here.
            return sp != null ? sp.getBoolean(key, defaultValue) : defaultValue;
        }

        /**
         * Returns true only when the value differed and was written. apply writes to disk in the
         * background, but it updates the in-memory map first, so getBoolean sees the new value at
         * once.
         */
        public boolean setBoolean(boolean value) {
            SharedPreferences sp = getPreferences();

            if ((value != getBoolean()) && (sp != null)) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(key, value);
                editor.apply();

                // Notifies after apply, so observers that read the setting already see the new
                // value.
                ObserverRegistry.notifyChanged(this);
                return true;
            }

            return false;
        }
    }

    public static class FloatSetting extends Setting {
        public final float defaultValue;

        public FloatSetting(String key, float defaultValue) {
            super(key);
            this.defaultValue = defaultValue;
        }

        public float getFloat() {
            SharedPreferences sp = getPreferences();

            return sp != null ? sp.getFloat(key, defaultValue) : defaultValue;
        }

        public void setFloat(float value) {
            SharedPreferences sp = getPreferences();

            // Unchanged values are neither written nor announced, so observers fire only on real
            // changes.
            if ((value != getFloat()) && (sp != null)) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putFloat(key, value);
                editor.apply();

                ObserverRegistry.notifyChanged(this);
            }
        }
    }

    public static class IntSetting extends Setting {
        public final int defaultValue;

        public IntSetting(String key, int defaultValue) {
            super(key);
            this.defaultValue = defaultValue;
        }

        public int getInt() {
            SharedPreferences sp = getPreferences();

            return sp != null ? sp.getInt(key, defaultValue) : defaultValue;
        }

        public void setInt(int value) {
            SharedPreferences sp = getPreferences();

            if ((value != getInt()) && (sp != null)) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt(key, value);
                editor.apply();

                ObserverRegistry.notifyChanged(this);
            }
        }
    }

    /**
     * Has no setter of its own.
     */
    public static class IntSetSetting extends Setting {
        public IntSetSetting(String key) {
            super(key);
        }

        /**
         * Parses the stored string into ids. "3,,5" gives {3, 5}, duplicates collapse, and an
         * empty or missing value gives an empty set. An entry such as "x" is logged and skipped
         * rather than failing the whole read.
         */
        public Set<Integer> getSatelliteIds() {
            SharedPreferences sp = getPreferences();
            String stringValue = sp != null ? sp.getString(key, "") : null;

            // Reached when there are no preferences yet; treated like an empty stored string.
            if (stringValue == null) stringValue = "";

            String[] parts = stringValue.split(",");
            Set<Integer> ids = new HashSet();

            for (int i=0; i < parts.length; i++) {
                try {
                    // Splitting "" yields one empty part, which this check skips.
                    if (!parts[i].isEmpty()) {
                        ids.add(Integer.parseInt(parts[i]));
                    }
                } catch (NumberFormatException nfe) {
                    AppLog.errorWithCause("Failed to parse number", nfe);
                }
            }

            return ids;
        }
    }

    public static class StringSetting extends Setting {
        public final String defaultValue;

        public StringSetting(String key, String defaultValue) {
            super(key);
            this.defaultValue = defaultValue;
        }

        public String getString() {
            SharedPreferences sp = getPreferences();

            return sp != null ? sp.getString(key, defaultValue) : defaultValue;
        }

        /**
         * value must not be null, because equals is called on it before anything else.
         */
        public void setString(String value) {
            SharedPreferences sp = getPreferences();

            if (!value.equals(getString()) && (sp != null)) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(key, value);
                editor.apply();

                ObserverRegistry.notifyChanged(this);
            }
        }
    }
}
