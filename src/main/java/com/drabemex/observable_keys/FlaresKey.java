/*
 * Caches the flare search for one observer and time window, together with the magnitude limit and
 * minimum elevation read from Settings when the key is built. When ObjectCache asks for the value,
 * computeValue starts CalculatorTask on the thread pool and returns an empty result marked as
 * calculating. The task runs FlareEvent.findFlares on a pool thread over the Iridium satellites.
 * On the main thread it gathers the published flares, replacing the cached FlaresResult and
 * notifying ObserverRegistry as the list grows, and finish stores the full list with calculating
 * false.
 */
package com.drabemex.observable_keys;

import android.os.AsyncTask;

import app.astro.AppLog;
import app.astro.ObjectCache;
import app.astro.ObserverRegistry;
import app.astro.Satellite;
import app.astro.Settings;
import app.astro.Theme;
import app.data.SatelliteCache;
import app.orbit.FlareEvent;
import app.orbit.GroundStation;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Cache key for a flare search. computeValue() starts a background task, and the task replaces
 * the cached value as results arrive.
 */
public final class FlaresKey extends ObjectCache.CachedValue {

    /**
     * AsyncTask runs doInBackground on a pool thread and onProgressUpdate and onPostExecute on the
     * main thread, so results is filled and read on the main thread when these are called by
     * AsyncTask.
     */
    public static class CalculatorTask extends AsyncTask<Void, FlareEvent, FlareEvent[]> {

        public final FlaresKey key;

        public final List<FlareEvent> results = new ArrayList<>();

        public final FlareEvent.FlareListener progressListener = new FlareCallback(this);

        /**
         * The listener FlareEvent.findFlares hands its flares to, through publishFlares; the
         * key's stopRequested flag tells it to stop.
         */
        public static final class FlareCallback implements FlareEvent.FlareListener {
            public final CalculatorTask task;

            public FlareCallback(CalculatorTask task) {
                this.task = task;
            }
        }

        /**
         * Hands flares found on the background thread to onProgressUpdate.
         */
        public static void publishFlares(CalculatorTask task, FlareEvent[] flares) {
            // Can be called from the worker thread; AsyncTask then delivers the array to
            // onProgressUpdate on the main thread.
            task.publishProgress(flares);
        }

        public CalculatorTask(FlaresKey key) {
            this.key = key;
        }

        @Override
        public FlareEvent[] doInBackground(Void... args) {
            return calculate();
        }

        public void finish() {
            // Built from the flares gathered by onProgressUpdate; the array that doInBackground
            // returns is not used here.
            FlareEvent[] items = results.toArray(new FlareEvent[0]);
            // Replaces the placeholder or partial result with one marked not calculating, then
            // tells observers to read it again.
            ObjectCache.getInstance().put(key, new FlaresResult(items, false));
            ObserverRegistry.notifyChanged(key);
        }

        public FlareEvent[] calculate() {
            // Cleared at the start of each run so a stop set for an earlier run does not carry
            // over.
            key.stopRequested = false;
            ArrayList<app.orbit.Satellite> satellites = new ArrayList<>(64);
            for (Satellite satellite : key.satellites.values()) {
                // Only satellites flagged iridium are searched; one whose summary fails to build
                // is logged and left out.
                if (satellite.iridium)
                    try {
                        satellites.add(satellite.toSummary());
                    } catch (Exception e) {
                        AppLog.warnWithCause("Failed to create satellite", e);
                    }
            }

            // The minElevation field holds the MIN_ELEVATION setting in degrees, and findFlares
            // takes radians.
            double elevationLimit = Math.toRadians(key.minElevation);
            List<FlareEvent> found = FlareEvent.findFlares(
                    satellites,
                    key.observer,
                    key.startTime, key.endTime,
                    elevationLimit, Math.toRadians(90),
                    key.brightnessLimit,
                    progressListener);
            return found.toArray(new FlareEvent[0]);
        }

        @Override
        public void onProgressUpdate(FlareEvent[] values) {
            Collections.addAll(results, values);
            // Publishing is throttled: with one flare per update the cache is replaced at sizes 1
            // to 9, then at 20, 40, 60, but not at 10 to 19. A batch that steps past a multiple of
            // 20, such as 19 to 21, skips that publish.
            if (results.size() < 10 || results.size() % 20 == 0) {
                FlaresResult result = new FlaresResult(
                        results.toArray(new FlareEvent[0]),
                        true);
                ObjectCache.getInstance().put(key, result);
                ObserverRegistry.notifyChanged(key);
            }
        }

        @Override
        public void onPostExecute(FlareEvent[] flareEvents) {
            finish();
        }
    }

    /**
     * Cached value for a FlaresKey; calculating is true for the placeholder and for progress
     * results, and false once finish has stored it.
     */
    public static final class FlaresResult {

        public final FlareEvent[] items;
        public final boolean calculating;

        public FlaresResult(FlareEvent[] items, boolean calculating) {
            this.items = items;
            this.calculating = calculating;
        }
    }

    public final GroundStation observer;

    public final Map<Integer, Satellite> satellites;

    public final long startTime;

    public final long endTime;

    public final float brightnessLimit;

    public final float minElevation;

    /**
     * Volatile so a write on one thread, such as the reset in calculate on the worker, is seen on
     * the others.
     */
    public volatile boolean stopRequested = false;

    public FlaresKey(GroundStation location, long startTime, long endTime) {
        this.observer = location;
        // Kept by reference and compared by identity in equals and hashCode, so if satelliteMap
        // returns a different map object, keys built before and after differ even when all other
        // fields match.
        this.satellites = SatelliteCache.satelliteMap();
        this.startTime = startTime;
        this.endTime = endTime;
        // Settings are read once here, so a later change to them needs a new key.
        this.brightnessLimit = Settings.MAG_LIMIT.getFloat();
        this.minElevation = Settings.MIN_ELEVATION.getFloat();
    }

    @Override
    public Object computeValue() {
        try {
            // If starting the task throws, the error is only logged; the placeholder below is
            // returned either way.
            new CalculatorTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            AppLog.errorWithCause("FlaresKey.computeValue failed", e);
        }
        // An empty placeholder lets getItems and isCalculating answer at once while the search
        // runs.
        return new FlaresResult(new FlareEvent[0], true);
    }

    @Override
    public int sizeOfValue(Object value) {
        FlaresResult result = (FlaresResult)value;
        // Size charged to ObjectCache: 48 per flare, so 100 flares count as 4800.
        return result.items.length * 48;
    }

    public FlareEvent[] getItems() {
        return ((FlaresResult)getValue()).items;
    }

    public boolean isCalculating() {
        return ((FlaresResult)getValue()).calculating;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this)
            return true;
        if (!(other instanceof FlaresKey))
            return false;
        FlaresKey key = (FlaresKey)other;
        // Float.compare treats NaN as equal to NaN, in step with floatToIntBits in hashCode; the
        // map is compared by reference to match identityHashCode.
        return observer.equals(key.observer) &&
                satellites == key.satellites &&
                startTime == key.startTime && endTime == key.endTime &&
                Float.compare(brightnessLimit, key.brightnessLimit) == 0 &&
                Float.compare(minElevation, key.minElevation) == 0;
    }

    @Override
    public int hashCode() {
        int result = observer.hashCode() - 157430362;
        result = 31 * result + System.identityHashCode(satellites);
        result = 31 * result + (int)(startTime ^ (startTime >>> 32));
        result = 31 * result + (int)(endTime ^ (endTime >>> 32));
        result = 31 * result + Float.floatToIntBits(brightnessLimit);
        result = 31 * result + Float.floatToIntBits(minElevation);
        return result;
    }

    @Override
    public String toString() {
        DateFormat dateTimeFormat = Theme.current().dateTimeFormat;
        return String.format("FlaresKey(%s - %s)",
                dateTimeFormat.format(startTime), dateTimeFormat.format(endTime));
    }
}
