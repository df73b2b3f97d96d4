/*
 * Caches the satellite passes for one observer, time window, satellite selection and set of filter
 * settings. create and reuseOrCreate build keys with a nine-hour window around a given time,
 * keeping an existing key while its settings still match and the time is far enough from both
 * edges. When ObjectCache needs the value, computeValue starts CalculatorTask and returns an empty
 * placeholder marked as calculating. The task selects satellites and runs GroundStation.findPasses
 * on a pool thread. On the main thread it gathers the published passes, periodically replacing the
 * cached PassesResult and notifying ObserverRegistry, and finish stores the final list with
 * calculating false.
 */
package com.drabemex.observable_keys;

import android.os.AsyncTask;
import android.text.format.DateUtils;

import app.astro.AppLog;
import app.astro.ObjectCache;
import app.astro.ObserverRegistry;
import app.astro.Satellite;
import app.astro.Settings;
import app.astro.Theme;
import app.data.LocationSource;
import app.data.SatelliteCache;
import app.list.SatelliteList;
import app.orbit.GroundStation;
import app.orbit.SatellitePass;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public final class PassesKey extends ObjectCache.CachedValue {
    /**
     * Reads MAG_LIMIT only for keys that are not radioOnly.
     */
    public PassesKey(int[] satelliteIds, GroundStation observer, long startTime, long endTime, int satelliteFlags, boolean radioOnly) {
        // radioOnly keys store NaN as the brightness limit. Float.compare in equals still treats
        // two such keys as equal.
        this(satelliteIds, observer, startTime, endTime, satelliteFlags,
                radioOnly ? Float.NaN : Settings.MAG_LIMIT.getFloat(), radioOnly);
    }

    public PassesKey(int[] satelliteIds, GroundStation observer, long startTime, long endTime, int satelliteFlags, float brightnessLimit, boolean radioOnly) {
        super();

        // A null id list becomes empty, which makes calculate pick satellites by flags instead of
        // by id.
        this.satelliteIds = null != satelliteIds ? satelliteIds : new int[0];
        this.observer = observer;
        this.startTime = startTime;
        this.endTime = endTime;
        this.brightnessLimit = brightnessLimit;
        // Minimum elevation always comes from Settings, unlike the brightness limit, which this
        // constructor takes from its caller.
        this.minElevation = Settings.MIN_ELEVATION.getFloat();
        this.radioOnly = radioOnly;
        this.satellites = SatelliteCache.satelliteMap();
        this.satelliteFlags = satelliteFlags;
    }

    public static class CalculatorTask extends AsyncTask<Void, SatellitePass, SatellitePass[]> {

        public final PassesKey key;

        public final List<SatellitePass> results = new ArrayList<>();

        /**
         * Called once per pass found: publishes that pass for onProgressUpdate and hands the key's
         * stopRequested flag back to findPasses.
         */
        public final GroundStation.PassFilter progressListener = new GroundStation.PassFilter() {
            @Override
            public boolean accept(SatellitePass result) {
                publishProgress(result);
                return key.stopRequested;
            }
        };

        public CalculatorTask(PassesKey key) {
            this.key = key;
        }

        @Override
        public SatellitePass[] doInBackground(Void... args) {
            return calculate();
        }

        public void finish() {
            // Stores only the passes onProgressUpdate kept; the array that doInBackground returns
            // is not used.
            ObjectCache.getInstance().put(key, new PassesResult(results.toArray(new SatellitePass[0]), false));
            ObserverRegistry.notifyChanged(key);
        }

        @Override
        public void onPostExecute(SatellitePass[] satellitePasses) {
            finish();
        }

        public SatellitePass[] calculate() {
            // Cleared at the start of each run so a stop set for an earlier run does not carry
            // over.
            key.stopRequested = false;

            Map<Integer, Satellite> satellites = key.satellites;
            int[] satelliteIds = key.satelliteIds;
            int satelliteFlags = key.satelliteFlags;
            boolean radioOnly = key.radioOnly;
            float brightnessLimit = key.brightnessLimit;
            ArrayList<app.orbit.Satellite> selectedSatellites = new ArrayList<>(64);
            // With explicit ids, the flags, radioOnly and brightness limit play no part in
            // selection; ids missing from the map are skipped.
            if (satelliteIds.length > 0) {
                for (int id : satelliteIds) {
                    Satellite satellite = satellites.get(id);
                    if (satellite != null)
                        try {
                            selectedSatellites.add(satellite.toSummary());
                        } catch (Exception e) {
                            AppLog.warnWithCause("Failed to create satellite", e);
                        }
                }
            } else {
                for (Satellite satellite : satellites.values()) {
                    boolean keep = true;
                    // With radioOnly set, only satellites flagged hamRadio are kept.
                    if (radioOnly)
                        keep = satellite.hamRadio;
                    else {
                        // A satellite is kept if the RADIOSAT bit is set and it is hamRadio, or if
                        // it is visible, bright enough and matches the flags. With a limit of 4.0,
                        // a maxMagnitude of 3.5 gives compare(4.0, 3.5) > 0 and passes, while 5.0
                        // fails. A NaN limit compares above every magnitude, so it admits any
                        // visible satellite.
                        boolean addHamRadio = (satelliteFlags & Satellite.Category.RADIOSAT.bitmask) != 0;
                        boolean addVisible = satellite.visible && Float.compare(brightnessLimit, satellite.maxMagnitude) >= 0;
                        keep = (addHamRadio && satellite.hamRadio || addVisible && SatelliteList.matchesKind(satellite, satelliteFlags));
                    }
                    if (keep)
                        try {
                            selectedSatellites.add(satellite.toSummary());
                        } catch (Exception e) {
                            AppLog.warnWithCause("Failed to create satellite: " + satellite.name, e);
                        }
                }
            }

            // Both angle bounds are given in degrees and converted to radians, the second being
            // 90° for radioOnly and −6° otherwise. radioOnly forces a NaN limit even if the
            // constructor was given another value.
            List<SatellitePass> objects = key.observer.findPasses(selectedSatellites,
                    key.startTime,
                    key.endTime,
                    Math.toRadians(key.minElevation),
                    Math.toRadians(key.radioOnly ? 90.0f : -6.0f),
                    true,
                    key.radioOnly ?  Float.NaN : key.brightnessLimit,
                    progressListener);
            return objects.toArray(new SatellitePass[0]);
        }

        @Override
        public void onProgressUpdate(SatellitePass[] values) {
            // accept publishes one pass per call, so only the first element is read.
            SatellitePass value = values[0];

            // Outside radioOnly, passes without a best event are dropped. The publish check
            // below still runs for them.
            if (key.radioOnly || value.getBestEvent() != null)
                results.add(value);
            // Runs even when the pass was dropped: at size 5 a dropped pass republishes the same
            // five items, and while the size stays at 20 every dropped pass republishes.
            if (results.size() < 10 || results.size() % 20 == 0) {
                PassesResult result = new PassesResult(
                        results.toArray(new SatellitePass[0]),
                        true);
                ObjectCache.getInstance().put(key, result);
                ObserverRegistry.notifyChanged(key);
            }
        }
    }

    public static final class PassesResult {

        public final SatellitePass[] items;
        public final boolean calculating;

        public PassesResult(SatellitePass[] items, boolean calculating) {
            this.items = items;
            this.calculating = calculating;
        }
    }

    public final int[] satelliteIds;

    public final GroundStation observer;

    public final Map<Integer, Satellite> satellites;

    public final long startTime;

    public final long endTime;

    public final float brightnessLimit;

    public final float minElevation;

    public final int satelliteFlags;

    public final boolean radioOnly;

    /**
     * Volatile so a write on one thread is seen by accept on the worker thread.
     */
    public volatile boolean stopRequested = false;

    public static PassesKey create(long time, int[] satelliteIds, int satelliteFlags, boolean radioOnly) {
        // The observer is the current location at the moment the key is built.
        GroundStation location = LocationSource.getLocationData();
        Calendar calendar = Calendar.getInstance();
        synchronized (calendar) {
            calendar.setTimeInMillis(time);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // Uses the default time zone. The window runs from three hours before the start of the
            // hour to six hours after it: for 14:37 the key covers 11:00 to 20:00.
            calendar.add(Calendar.HOUR, -3);
            long startTime = calendar.getTimeInMillis();
            calendar.add(Calendar.HOUR, 9);
            long endTime = calendar.getTimeInMillis();

            return new PassesKey(satelliteIds, location, startTime, endTime, satelliteFlags, radioOnly);
        }
    }

    /**
     * Keeps oldKey only while location, radioOnly, brightness limit, minimum elevation and flags
     * all match and time is at least hours1 hours after its start and hours2 hours before its end.
     * For a key covering 11:00 to 20:00, with hours1 of 1 and hours2 of 3, time 16:00 reuses it,
     * while 17:30 is only 2.5 h from the end, so a new key for 14:00 to 23:00 is built. Satellite
     * ids carry over to the new key.
     */
    public static PassesKey reuseOrCreate(PassesKey oldKey, long time, int hours1, int hours2, int satelliteFlags, boolean radioOnly) {
        int[] satelliteIds = oldKey != null ? oldKey.satelliteIds : null;
        // Float.compare lets the NaN stored in radioOnly keys match the NaN computed here.
        if (oldKey == null ||
                !oldKey.observer.equals(LocationSource.getLocationData()) ||
                radioOnly != oldKey.radioOnly ||
                Float.compare(radioOnly ? Float.NaN : Settings.MAG_LIMIT.getFloat(), oldKey.brightnessLimit) != 0 ||
                Settings.MIN_ELEVATION.getFloat() != oldKey.minElevation ||
                satelliteFlags != oldKey.satelliteFlags ||
                time - oldKey.startTime < hours1 * DateUtils.HOUR_IN_MILLIS ||
                oldKey.endTime - time < hours2 * DateUtils.HOUR_IN_MILLIS)
            return create(time, satelliteIds, satelliteFlags, radioOnly);
        else
            return oldKey;
    }


    @Override
    public Object computeValue() {
        try {
            // If starting the task throws, the error is only logged and the placeholder is still
            // returned.
            new CalculatorTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            AppLog.errorWithCause("PassesKey.computeValue failed", e);
        }
        return new PassesResult(new SatellitePass[0], true);
    }

    @Override
    public int sizeOfValue(Object value) {
        PassesResult result = (PassesResult)value;
        // Size charged to ObjectCache: 297 per pass, so 50 passes count as 14850.
        return result.items.length * 297;
    }

    public SatellitePass[] getItems() {
        return ((PassesResult)getValue()).items;
    }

    public boolean isCalculating() {
        return ((PassesResult)getValue()).calculating;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this)
            return true;
        if (!(other instanceof PassesKey))
            return false;
        PassesKey key = (PassesKey)other;
        // Ids are compared by content and the satellite map by identity, matching Arrays.hashCode
        // and identityHashCode in hashCode.
        return  Arrays.equals(satelliteIds, key.satelliteIds) &&
                observer.equals(key.observer) &&
                satellites == key.satellites &&
                startTime == key.startTime &&
                endTime == key.endTime &&
                Float.compare(brightnessLimit, key.brightnessLimit) == 0 &&
                minElevation == key.minElevation &&
                satelliteFlags == key.satelliteFlags &&
                radioOnly == key.radioOnly;
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(satelliteIds) - 1522084160;
        result = 31 * result + observer.hashCode();
        result = 31 * result + System.identityHashCode(satellites);
        result = 31 * result + (int)(startTime ^ (startTime >>> 32));
        result = 31 * result + (int)(endTime ^ (endTime >>> 32));
        result = 31 * result + Float.floatToIntBits(brightnessLimit);
        result = 31 * result + Float.floatToIntBits(minElevation);
        result = 31 * result + satelliteFlags;
        result = 31 * result + (radioOnly? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        DateFormat dateTimeFormat = Theme.current().dateTimeFormat;
        return String.format("PassesKey(%s - %s)",
                dateTimeFormat.format(startTime), dateTimeFormat.format(endTime));
    }
}
