/*
 * Keeps a locally cached satellite list and refreshes it from the network when the data status
 * calls for it. The singleton constructor loads the cache file, publishes its entries with the
 * file's modification time, then asks checkUpdate whether to download. A download runs as
 * DownloadListTask off the UI thread, trying a primary and then a backup endpoint and parsing each
 * response's Sat elements. Back on the UI thread it updates the connection state and, if any
 * satellites came back, rewrites the cache and publishes the new list stamped with the new file
 * time.
 */
package com.drabemex.base;

import android.os.AsyncTask;
import android.text.format.DateUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.drabemex.data.SatelliteEntry;
import com.drabemex.data.SatelliteList;
import com.drabemex.data.SatelliteListBuilder;
import com.drabemex.observable_keys.ConnectionState;
import com.drabemex.observable_keys.ConnectionStatus;
import com.drabemex.observable_keys.DataStatus;
import com.drabemex.observable_keys.SatelliteInfoKey;
import com.drabemex.observable_keys.SatelliteSource;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Downloads and stores the list of satellites in the background if necessary.
 */
public final class SatellitesLoader {

    /**
     * Created eagerly, so the cache load and any download start when the class is first
     * initialised.
     */
    private static final SatellitesLoader instance = new SatellitesLoader();

    static final ObservableKey[] listeners = new ObservableKey[] {
            SatelliteSource.KEY,
            ConnectionState.KEY
    };

    public static SatellitesLoader getInstance() {
        return instance;
    }

    /**
     * A missing cache file has lastModified 0, so an empty list dated at the epoch is published
     * before checkUpdate decides on a download.
     */
    private SatellitesLoader() {
        File file = getCacheFile();
        Date timestamp = new Date(file.lastModified());
        SatelliteInfoKey.set(loadSatellites(), timestamp);
        checkUpdate();

        EventBus.getInstance().register(new RefreshListener(this));
    }

    public static File getCacheFile() {
        return new File(App.getInstance().getCacheDir(), "satellites.dat");
    }

    /**
     * Downloads only for UNAVAILABLE, OUTDATED or OUTDATED_WARN; any other status leaves the
     * cached data as it is.
     */
    final void checkUpdate() {
        DataStatus status = SatelliteSource.getStatus();
        boolean needUpdate = status == DataStatus.UNAVAILABLE ||
                status == DataStatus.OUTDATED ||
                status == DataStatus.OUTDATED_WARN;

        if (needUpdate) {
            downloadSatellites();
        }
    }

    /**
     * Does nothing unless the state is CONNECTED; switching to LOADING before the task starts
     * makes repeated calls during a download return early.
     */
    public void downloadSatellites() {
        if (ConnectionState.getStatus() != ConnectionStatus.CONNECTED) {
            return;
        }

        ConnectionState.setStatus(ConnectionStatus.LOADING);
        ErrorLog.debug("Downloading satellite data");
        TaskRunner.getInstance().execute(new DownloadListTask(), new Void[0]);
    }

    /**
     * Never returns null: a missing or unreadable cache yields an immutable empty list and the
     * error is only logged.
     */
    public static List loadSatellites() {
        List satellites = Collections.emptyList();
        File file = getCacheFile();
        InputStream input = null;

        try {
            input = new FileInputStream(file);
            satellites = toEntries(SatelliteList.parse(input));
            ErrorLog.info(String.format(Locale.US,
                    "Loaded local satellite data (%d entries)", satellites.size()));
        } catch (FileNotFoundException ignored) {
            ErrorLog.warning("No satellite data stored");
        } catch (IOException error) {
            ErrorLog.info("Failed to load satellites", error);
        } finally {
            IoUtils.closeQuietly(input);
        }

        // The result only chooses the log message. A file written 25 hours ago exceeds
        // DAY_IN_MILLIS and is logged as outdated; a missing file (time 0) is always outdated.
        long lastModified = file.lastModified();
        // Data younger than one day counts as current
        boolean isUpToDate = System.currentTimeMillis() - lastModified
                < DateUtils.DAY_IN_MILLIS;

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        ErrorLog.info(String.format(isUpToDate ? "Local satellite data is up to date (%s)" :
                "Local satellite data is outdated (%s)", format.format(new Date(lastModified))));

        return satellites;
    }

    /**
     * doInBackground runs on a worker thread; AsyncTask then calls onPostExecute with its result
     * on the UI thread.
     */
    static class DownloadListTask extends AsyncTask<Void, Void, List> {

        /**
         * Written on the worker thread and read in onPostExecute; an empty result alone cannot
         * tell failure apart from a feed with no satellites.
         */
        volatile boolean failed = false;

        @Override
        protected List doInBackground(Void... params) {
            return fetchSatellites();
        }

        /**
         * Any exception from the primary endpoint, parse errors included, falls through to the
         * backup; only when both throw is failed set and an empty list returned.
         */
        private List fetchSatellites() {
            try {
                return fetchFrom("https://www.satellite-feed.example/app/GetSatellites.ashx");
            } catch (Exception error) {
                ErrorLog.warning("Failed to fetch satellites from primary server", error);
            }

            try {
                return fetchFrom("https://www2.satellite-feed.example/app/GetSatellites.ashx");
            } catch (Exception error) {
                ErrorLog.warning("Failed to fetch satellites from backup server", error);
            }

            failed = true;
            return Collections.emptyList();
        }

        /**
         * The whole response is parsed before the finally block disconnects, so the returned list
         * no longer needs the connection.
         */
        private List fetchFrom(String url) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                InputStream input = new BufferedInputStream(conn.getInputStream());
                return parseSatellites(input);
            } finally {
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(List satellites) {
            if (failed) {
                ConnectionState.setStatus(ConnectionStatus.SERVER_ERROR);
            } else {
                ConnectionState.setStatus(ConnectionStatus.CONNECTED);
            }

            // An empty result, whether from failure or from a response without Sat elements, keeps
            // the existing cache and published list.
            if (satellites.size() > 0) {
                long timestamp = saveSatellites(satellites);
                SatelliteInfoKey.set(satellites, new Date(timestamp));
            }
        }
    }

    /**
     * Collects one SatelliteData per Sat start tag, matched case-insensitively. A failure inside
     * one tag is logged and skipped so other entries still load, but errors from parser.next
     * propagate to the caller.
     */
    private static List parseSatellites(InputStream input)
            throws IOException, XmlPullParserException {

        List satellites = new ArrayList(128);
        XmlPullParser parser = createParser(input);
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                if (eventType == XmlPullParser.START_TAG &&
                        parser.getName().equalsIgnoreCase("Sat")) {
                    satellites.add(SatelliteData.fromXml(parser));
                }
            } catch (Exception error) {
                ErrorLog.info("Tag not parsed: ", error);
            }

            eventType = parser.next();
        }

        return satellites;
    }

    private static XmlPullParser createParser(InputStream input)
            throws XmlPullParserException {

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        XmlPullParser parser = factory.newPullParser();
        // A null encoding lets the parser detect the document's encoding itself.
        parser.setInput(input, null);
        return parser;
    }

    /**
     * Elements must be SatelliteData; a cast or write failure is logged, not thrown. The file's
     * modification time is returned either way, or 0 if the file does not exist.
     */
    public static long saveSatellites(Collection satellites) {
        File file = getCacheFile();
        FileOutputStream output = null;

        try {
            output = new FileOutputStream(file);
            SatelliteList list = toSatelliteList(satellites);
            list.write(output);

            ErrorLog.info(String.format(Locale.US,
                    "Saved satellite data locally (%d entries)", satellites.size()));
        } catch (Exception error) {
            ErrorLog.error("Failed to save satellite data", error);
        } finally {
            IoUtils.closeQuietly(output);
        }

        return file.lastModified();
    }

    /**
     * Converts stored entries to SatelliteData in list order; each element must be a
     * SatelliteEntry.
     */
    private static List toEntries(SatelliteList list) {
        List entries = list.getEntries(),
                satellites = new ArrayList(entries.size());

        for (int i = 0, size = entries.size(); i < size; i++) {
            SatelliteEntry entry = (SatelliteEntry) entries.get(i);
            satellites.add(SatelliteData.fromEntry(entry));
        }
        return satellites;
    }

    private static SatelliteList toSatelliteList(Collection satellites) {
        SatelliteListBuilder builder = SatelliteList.builder();
        for (Object element : satellites) {
            SatelliteData satellite = (SatelliteData) element;
            builder.add(satellite.getEntry());
        }
        return builder.build();
    }
}
