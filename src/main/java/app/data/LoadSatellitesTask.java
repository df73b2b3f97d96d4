package app.data;

import android.os.AsyncTask;

import app.astro.ObserverRegistry;
import app.astro.Satellite;
import app.util.AppUtilsKt;

import java.io.File;
import java.util.List;

/**
 * Loads the cached satellites at start; then registers the reload listener, so that later
 * connectivity and clock changes check the data again, and downloads when the data is unusable.
 */
public class LoadSatellitesTask extends AsyncTask<Void, Void, List<Satellite>> {
    public final ReloadListener listener;

    public LoadSatellitesTask(ReloadListener listener) {
        this.listener = listener;
    }

    @Override
    public List<Satellite> doInBackground(Void[] params) {
        return AppUtilsKt.loadLocalSatellites();
    }

    @Override
    public void onPostExecute(List<Satellite> result) {
        File satFile = AppUtilsKt.getSatellitesCacheFile();
        if (satFile != null) {
            SatelliteCache.store(result, satFile.lastModified());
        }
        if (DataFreshness.isUnusable()) {
            AppUtilsKt.downloadSatellitesIfConnected();
        }
        // Registered after the first check: registered before, the connectivity state that
        // check sets would start a second download through the listener.
        ObserverRegistry.register(listener);
    }
}
