/*
 * Shows the main preferences and keeps the summary of the download_draterix entry showing when
 * satellite data was last fetched. Tapping the entry sets a loading summary and starts a download.
 * drateRixListener is registered only while the fragment is resumed, and it rewrites the summary
 * whenever SatelliteCache reports a change.
 */
package app.settings;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.drabemex.viewer.R;

import app.astro.ObserverRegistry;
import app.astro.Theme;
import app.data.SatelliteCache;
import app.util.AppUtilsKt;

public class DrateRixSettingsFragment extends PreferenceFragmentCompat {
    public final ObserverRegistry.BaseListener drateRixListener = new ObserverRegistry.BaseListener(
            SatelliteCache.INSTANCE) {
        @Override
        public void onChanged(ObserverRegistry.Source source) {
            refreshDrateRix(DrateRixSettingsFragment.this);
        }
    };


    /**
     * Static forwarder that lets the anonymous listener reach the instance method.
     */
    public static void refreshDrateRix(DrateRixSettingsFragment fragment) {
        fragment.updateDrateRixSummary();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        Preference satInfPref = findPreference("download_draterix");
        if (satInfPref != null) {
            satInfPref.setOnPreferenceClickListener((preference) -> {
                // The "loading" text stays until SatelliteCache notifies, after which
                // updateDrateRixSummary replaces it with the date.
                preference.setSummary(getString(R.string.settings_draterix_date) + "loading");
                AppUtilsKt.downloadSatellitesIfConnected();
                return true;
            });
        }
        updateDrateRixSummary();
    }

    /**
     * A timestamp of zero or less counts as no data. Otherwise the time is formatted with the
     * theme's dateTimeFormat.
     */
    public final void updateDrateRixSummary() {
        long timestamp = SatelliteCache.snapshot().timestamp;

        final String timeString;
        if (timestamp > 0) {
            timeString = Theme.current().dateTimeFormat.format(timestamp);
        } else {
            timeString = getString(R.string.settings_draterix_no_data);
        }

        // When the preference is missing from the screen, nothing is updated.
        Preference satInfPref = findPreference("download_draterix");
        if (satInfPref != null) {
            satInfPref.setSummary(getString(R.string.settings_draterix_date) + timeString);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Changes from SatelliteCache stop updating the summary while the screen is paused.
        ObserverRegistry.unregister(drateRixListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        ObserverRegistry.register(drateRixListener);
        // A download that ended while the screen was paused shows too.
        updateDrateRixSummary();
    }
}
