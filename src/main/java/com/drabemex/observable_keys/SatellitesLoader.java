/*
 * Fetches the satellite list off the main thread, falling back once to a backup server. On the
 * main thread it then writes the list to the cache file, passes it to SatelliteCache with the
 * file's timestamp and publishes the network state. download only produces the list and the failed
 * flag, and onPostExecute consumes both, so it has to run after download, as AsyncTask arranges.
 */
package com.drabemex.observable_keys;

import android.os.AsyncTask;

import com.drabemex.proto.SatInfosMessage;

import app.astro.AppLog;
import app.astro.Satellite;
import app.astro.Settings;
import app.data.NetworkState;
import app.data.SatelliteCache;
import app.util.AppUtilsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Satellite list loading; the download URLs come from Settings.SATELLITES_URL and
 * Settings.SATELLITES_BACKUP_URL.
 */
public class SatellitesLoader {

    /**
     * Downloads the satellite list, writes it to the cache file, refreshes SatelliteCache and sets the
     * network state.
     */
    public static class DownloadListTask extends AsyncTask<Void, Void, List<Satellite>> {

        /**
         * download writes this on the background thread and onPostExecute reads it on the main
         * thread; volatile makes the write visible across the two.
         */
        public volatile boolean failed = false;

        public List<Satellite> download() {
            List<Satellite> satellites;
            try {
                AppLog.verbose("Downloading satellite data");
                try {
                    // The primary server is tried first. On any exception the backup server is tried
                    // once.
                    satellites = AppUtilsKt.fetchSatellites(Settings.SATELLITES_URL.getString());
                } catch (Exception e) {
                    AppLog.verboseWithCause("Failed to fetch satellites from primary server", e);
                    try {
                        satellites = AppUtilsKt.fetchSatellites(Settings.SATELLITES_BACKUP_URL.getString());
                    } catch (Exception e2) {
                        AppLog.verboseWithCause("Failed to fetch satellites from backup server", e2);
                        // Rethrowing passes the backup failure to the outer catch, which marks the
                        // task failed.
                        throw e2;
                    }
                }
            } catch (Exception e) {
                // When both fetches fail, the flag is set and an empty list is returned. onPostExecute
                // then reports SERVER_ERROR and writes nothing.
                failed = true;
                // An empty list rather than null keeps onPostExecute's isEmpty call from throwing.
                satellites = Collections.emptyList();
            }
            return satellites;
        }

        @Override
        public List<Satellite> doInBackground(Void... args) {
            // Runs on a worker thread, so download must not touch views.
            return download();
        }

        @Override
        public void onPostExecute(List<Satellite> satellites) {
            // An empty list is skipped whether it came from a failure or from a server with no
            // entries. In the latter case failed stays false and CONNECTED is still reported.
            if (!satellites.isEmpty()) {
                File cacheFile = AppUtilsKt.getSatellitesCacheFile();
                long lastModified = 0L;
                if (cacheFile != null) {
                    FileOutputStream fos = null;
                    try {
                        // FileOutputStream replaces any existing content of the cache file.
                        fos = new FileOutputStream(cacheFile);
                        SatInfosMessage.ADAPTER.encode(fos, AppUtilsKt.toSatInfosMessage(satellites));
                        AppLog.verbose(String.format(Locale.US, "Saved satellite data locally (%d entries)", satellites.size()));
                    } catch (Exception e) {
                        AppLog.errorWithCause("Failed to save satellite data", e);
                    } finally {
                        if (fos != null) {
                            try {
                                // A failure to close is ignored; whether anything is stored
                                // depends only on lastModified below.
                                fos.close();
                            } catch (IOException ignore) {}
                        }
                    }
                    // This is read even if the write failed. A value of 0, as for a missing file,
                    // skips the store below.
                    lastModified = cacheFile.lastModified();
                }
                if (lastModified != 0) {
                    // The in-memory cache is updated only together with the cache file's timestamp.
                    SatelliteCache.store(satellites, lastModified);
                }
            }
            // Set after the store: listeners that check the data's freshness on this change
            // then see the new list.
            NetworkState.setState(failed ? NetworkState.Connectivity.SERVER_ERROR : NetworkState.Connectivity.CONNECTED);
        }
    }
}
