package app.data;

import android.os.AsyncTask;

import app.astro.Satellite;
import app.util.AppUtilsKt;

import java.io.File;
import java.util.List;

public class LoadSatellitesTask extends AsyncTask<Void, Void, List<Satellite>> {
    public LoadSatellitesTask(ReloadListener listener) { }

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
    }
}
