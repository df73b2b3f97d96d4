/*
 * Builds the alarm preferences screen and stores its choices in shared settings rather than in the
 * preferences themselves. Each of four category checkboxes maps, through alarmMaskFor, to one or
 * two category bits in the ALARMS_FILTER integer; toggling one sets or clears just those bits.
 * Each satellite has a checkbox keyed by its id that adds or removes the id in ALARMS_SATIDS,
 * which is saved as a comma-joined string and announced through ObserverRegistry. A separate
 * checkbox mirrors ALARM_USE_CLOCK.
 */
package app.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.drabemex.viewer.R;

import app.astro.ObserverRegistry;
import app.astro.Satellite;
import app.astro.Settings;
import app.data.SatelliteCache;
import app.ui.prefs.BasePreferenceFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class AlarmSettings extends BasePreferenceFragment {
    private static final String ISS_ALARM = "alarms_iss";
    private static final String SATELLITE_ALARM = "alarms_satellites";
    private static final String STARLINK_ALARM = "alarms_starlink";
    private static final String RADIOSAT_ALARM = "alarms_radiosats";

    /**
     * An unknown key returns 0, so its checkbox starts unchecked and toggling it leaves
     * ALARMS_FILTER unchanged.
     */
    public final int alarmMaskFor(String key) {
        if (key.equals(ISS_ALARM)) {
            return Satellite.Category.ISS.bitmask;
        }
        if (key.equals(SATELLITE_ALARM)) {
            // One checkbox covers two categories. It shows as checked if either bit is set, and
            // toggling it sets or clears both.
            return (Satellite.Category.ROCKET.bitmask | Satellite.Category.SATELLITE.bitmask);
        }
        if (key.equals(STARLINK_ALARM)) {
            return Satellite.Category.GROUP.bitmask;
        }
        if (key.equals(RADIOSAT_ALARM)) {
            return Satellite.Category.RADIOSAT.bitmask;
        }
        return 0;
    }

    public final void bindAlarmPref(String prefKey) {
        final CheckBoxPreference preference = (CheckBoxPreference) findPreference(prefKey);
        if (preference != null) {
            int classMask = Settings.ALARMS_FILTER.getInt();
            // Checked when any bit of the key's mask is set in the stored filter.
            preference.setChecked((classMask & alarmMaskFor(preference.getKey())) != 0);
            preference.setOnPreferenceChangeListener(this::onAlarmToggled);
        }
    }

    public final boolean onAlarmToggled(Preference preference, Object newValue) {
        int mask = alarmMaskFor(preference.getKey());
        // −1 has every bit set and −0 has none, so the XOR gives the complement of storedMask when
        // checked and storedMask itself when unchecked. The mask then keeps only this category's
        // bits.
        int storedMask = Settings.ALARMS_FILTER.getInt();
        // Sets the category bits when checked, clears them when unchecked
        int changedBits = mask & (-(((Boolean) newValue) ? 1 : 0) ^ storedMask);
        // XOR flips only the bits that differ from the wanted state. Example: mask 0110, stored
        // 0011. Checked gives changedBits 0100 and stores 0111. Unchecked gives changedBits 0010
        // and stores 0001.
        Settings.ALARMS_FILTER.setInt(storedMask ^ changedBits);
        // Returning true lets the checkbox take the new state.
        return true;
    }

    public final boolean onBooleanPrefChanged(Preference preference, Object newValue) {
        Settings.ALARM_USE_CLOCK.setBoolean((Boolean) newValue);
        return true;
    }

    public final boolean onSatelliteToggled(Preference preference, Object newValue) {
        // Keys are satellite ids set in onCreatePreferencesFix, so they parse as integers.
        int satId = Integer.parseInt(preference.getKey());
        Set<Integer> satellites = Settings.ALARMS_SATIDS.getSatelliteIds();
        if ((Boolean) newValue) {
            satellites.add(satId);
        } else {
            satellites.remove(satId);
        }
        Settings.IntSetSetting satIdsSetting = Settings.ALARMS_SATIDS;
        // With no preferences nothing is saved or announced, yet true is still returned and the
        // checkbox still flips.
        SharedPreferences preferences = satIdsSetting.getPreferences();
        if (preferences != null) {
            // The joined order follows the set's iteration order.
            String joined = TextUtils.join(",", satellites);
            // Store and notify only when the saved list actually changes
            if (!joined.equals(preferences.getString(satIdsSetting.key, ""))) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(satIdsSetting.key, joined);
                editor.apply();
                ObserverRegistry.notifyChanged(satIdsSetting);
            }
        }
        return true;
    }

    /**
     * String.compareTo sorts case-sensitively by UTF-16 code units.
     */
    public static int compareByName(Satellite lhs, Satellite rhs) {
        return lhs.name.compareTo(rhs.name);
    }

    /**
     * Inflates the alarm screen, binds the category checkboxes and the clock checkbox, and adds
     * one checkbox per known satellite, sorted by name, to the "alarms_satellite_list" category.
     */
    @Override
    public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.alarm_preferences, rootKey);
        bindAlarmPref(ISS_ALARM);
        bindAlarmPref(SATELLITE_ALARM);
        bindAlarmPref(STARLINK_ALARM);
        bindAlarmPref(RADIOSAT_ALARM);

        CheckBoxPreference useClock = findPreference(Settings.ALARM_USE_CLOCK.key);
        if (useClock != null) {
            useClock.setChecked(Settings.ALARM_USE_CLOCK.getBoolean());
            useClock.setOnPreferenceChangeListener(this::onBooleanPrefChanged);
        }

        PreferenceCategory satelliteList = findPreference("alarms_satellite_list");
        if (satelliteList != null) {
            // The satellites are copied into a local list before sorting, so the sort acts only on
            // that list.
            List<Satellite> satellites = new ArrayList<>(SatelliteCache.satellites());
            Collections.sort(satellites, AlarmSettings::compareByName);
            Set<Integer> selected = Settings.ALARMS_SATIDS.getSatelliteIds();
            for (Satellite satellite : satellites) {
                CheckBoxPreference preference = new CheckBoxPreference(getPreferenceManager().getContext());
                preference.setKey(Integer.toString(satellite.satelliteId));
                preference.setTitle(satellite.displayName);
                // Not persisted, so the checkbox keeps no state under its numeric key; its state
                // lives only in ALARMS_SATIDS.
                preference.setPersistent(false);
                preference.setChecked(selected.contains(satellite.satelliteId));
                preference.setOnPreferenceChangeListener(this::onSatelliteToggled);
                satelliteList.addPreference(preference);
            }
        }
    }
}
