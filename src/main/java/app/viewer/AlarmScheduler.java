/*
 * Picks the earliest upcoming satellite pass or flare that falls inside the user's allowed hours
 * and arms one AlarmManager alarm for it, minus the lead time. A listener registered in the
 * constructor runs updateInternal when the satellite cache or an alarm setting changes. That call
 * resets the candidate fields, cancels the previous alarm, builds a set of pass and flare sources,
 * and registers an AlarmRefreshTask over them. Each source change then runs scheduleNext, which
 * folds that source's items into the shared nextAlarmTime, nextUri and nextPass. The alarm is
 * armed only after no source in the set is still calculating.
 */
package app.viewer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drabemex.observable_keys.FlaresKey;
import com.drabemex.observable_keys.PassesKey;
import com.drabemex.viewer.AlarmReceiver;

import app.orbit.FlareEvent;
import app.orbit.GroundStation;
import app.orbit.PassEvent;
import app.orbit.SatellitePass;
import app.astro.AppLog;
import app.astro.ObserverRegistry;
import app.astro.ObserverRegistry.BaseListener;
import app.astro.ObserverRegistry.ObservableValue;
import app.astro.ObserverRegistry.Source;
import app.astro.Satellite;
import app.astro.Settings;
import app.astro.Theme;
import app.data.LocationSource;
import app.data.NavLinks;
import app.data.SatelliteCache;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class AlarmScheduler {
    /**
     * Observable flag set true while a rebuild gathers sources, and false once scheduleNext finds
     * no source in the set reporting isCalculating().
     */
    public static class UpdateState extends ObservableValue {
        public static final UpdateState instance = new UpdateState();
    }
    /**
     * The safety margin is 5 minutes (300,000 ms) below API 23 and 9 minutes (540,000 ms) from API
     * 23 on. isAllowedTime requires an event to lie beyond now plus the lead time plus this
     * margin.
     */
    public static final int ALARM_OFFSET_MS = 60_000 * (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 5 : 9);

    public static AlarmScheduler instance;

    /**
     * Holds the listeners registered by the last rebuild. updateInternal pops and unregisters all
     * of them before pushing the new task, so sources from an earlier rebuild stop feeding
     * scheduleNext.
     */
    public final LinkedList<BaseListener> pendingTasks = new LinkedList<>();

    /**
     * Earliest accepted event time in epoch ms, where Long.MAX_VALUE means no candidate yet.
     * Because scheduleNext accepts only strictly earlier events, the value only falls until
     * updateInternal resets it.
     */
    public long nextAlarmTime = Long.MAX_VALUE;
    public SatellitePass nextPass = null;
    /**
     * Starts from the persisted alarm URI and is replaced by the URI of each new winning event.
     */
    public URI nextUri = NavLinks.toUri(Settings.ALARM_EVENT_URI.getString());

    /**
     * Intent of the alarm most recently armed, or rebuilt from the stored URI, kept so the next
     * rebuild can cancel it.
     */
    public PendingIntent pendingIntent;

    /**
     * Watches the satellite cache and six alarm settings, so a change to any of them reruns
     * updateInternal with the given context.
     */
    public AlarmScheduler(@NonNull Context appContext) {
        ObserverRegistry.register(new BaseListener(SatelliteCache.INSTANCE,
                Settings.ALARMS_FILTER, Settings.ALARMS_SATIDS,
                Settings.ALARM_LEAD_TIME, Settings.ALARM_EARLIEST, Settings.ALARM_LATEST,
                Settings.ALARM_USE_CLOCK) {
            @Override
            public void onChanged(Source key) {
                updateInternal(appContext);
            }
        });
    }

    /**
     * Builds a broadcast to AlarmReceiver with request code 0. The data URI takes part in intent
     * matching, so intents built from equal URIs address the same alarm. A null uri gives the
     * data-less intent used for the daily repeating alarm.
     */
    @NonNull
    public final PendingIntent createPendingIntent(@NonNull Context context, @Nullable String uri) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (uri != null) {
            intent.setData(Uri.parse(uri));
        }
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Accepts a time only if it is later than now plus lead time plus ALARM_OFFSET_MS, and its
     * local minute of day lies in [earliest, latest). When earliest > latest the window wraps
     * midnight: with 1320 (22:00) and 360 (06:00), 23:30 (1410) passes and 12:00 (720) fails.
     * Equal bounds reject every minute.
     */
    public final boolean isAllowedTime(final long time) {
        final int leadTimeMs = 60_000 * Settings.ALARM_LEAD_TIME.getInt();
        final int earliest = Settings.ALARM_EARLIEST.getInt();
        final int latest = Settings.ALARM_LATEST.getInt();
        final Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(time);

        // Minute of day in the device's default time zone, 0 to 1439; for example 07:45 gives
        // 60*7+45 = 465.
        final int minuteOfDay = 60 * cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE);

        return (time > System.currentTimeMillis() + leadTimeMs + ALARM_OFFSET_MS
                && ((minuteOfDay >= earliest && minuteOfDay < latest)
                    || (earliest > latest && (minuteOfDay >= earliest || minuteOfDay < latest))));
    }

    /**
     * Runs once per source during a rebuild and again from AlarmRefreshTask whenever a source
     * changes. Only the changed key's items are scanned, and candidates from different keys
     * compete through the shared nextAlarmTime.
     */
    public final void scheduleNext(@NonNull Context context, @NonNull Set<Source> sources, @NonNull Source key) {
        // True if any pass or flare source in the whole set is still calculating; other Source
        // types are ignored here.
        boolean fetchingEvents = false;
        for (final Source src : sources) {
            if (src instanceof PassesKey) fetchingEvents |= ((PassesKey) src).isCalculating();
            if (src instanceof FlaresKey) fetchingEvents |= ((FlaresKey) src).isCalculating();
        }

        FlareEvent nextFlare = null;
        if (key instanceof FlaresKey) {
            final FlaresKey obs = (FlaresKey) key;
            for (FlareEvent fe : obs.getItems()) {
                // The strict comparison keeps the earlier-scanned event on a tie in time.
                if (fe.time < nextAlarmTime && isAllowedTime(fe.time)) {
                    nextAlarmTime = fe.time;
                    nextUri = NavLinks.flareUri(fe);
                    nextFlare = fe;
                }
            }
            // A key that produced a winner while still calculating gets stopRequested set.
            if (nextFlare != null && obs.isCalculating()) {
                obs.stopRequested = true;
            }
        }

        SatellitePass nextTempPass = null;
        if (key instanceof PassesKey) {
            final PassesKey obs = (PassesKey) key;
            for (SatellitePass sp : obs.getItems()) {
                // The radioOnly flag picks getCeRiseEvent, otherwise getVisibleStartEvent is
                // used. Passes lacking that event are skipped.
                final PassEvent nextEvent = obs.radioOnly
                        ? sp.getCeRiseEvent() : sp.getVisibleStartEvent();
                if (nextEvent != null) {
                    if (nextEvent.time < nextAlarmTime && isAllowedTime(nextEvent.time)) {
                        nextAlarmTime = nextEvent.time;
                        nextUri = NavLinks.passUri(sp);
                        nextTempPass = sp;
                    }
                }
            }
            // nextPass is taken only from a key still calculating. A winner from a finished key
            // still moves nextAlarmTime and nextUri.
            if (nextTempPass != null && obs.isCalculating()) {
                nextPass = nextTempPass;
                obs.stopRequested = true;
            }
        }

        // The alarm is armed only when no source in the set reported isCalculating() and some
        // candidate was found.
        if (!fetchingEvents && nextAlarmTime != Long.MAX_VALUE) {
            final URI viewUri = nextUri;
            // The URI is persisted so that a later rebuild holding no intent in memory can
            // recreate an equal PendingIntent and cancel this alarm.
            Settings.ALARM_EVENT_URI.setString(viewUri.toString());
            pendingIntent = createPendingIntent(context, viewUri.toString());
            final long leadTimeMs = 60_000L * Settings.ALARM_LEAD_TIME.getInt();
            // The alarm fires lead time before the event: an event at 20:30 with a 10-minute lead
            // gives 20:20. Time has passed since isAllowedTime ran, so the next check still guards
            // against a past trigger.
            long triggerAtTime = nextAlarmTime - leadTimeMs;
            AlarmManager alarmManager;
            if ((alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE)) != null) {
                if (triggerAtTime > System.currentTimeMillis()) {
                    // The alarm-clock API is used when that setting is on and API ≥ 21. Otherwise
                    // API 23+ issues a two-minute window ending at the trigger and then an exact
                    // idle-allowed alarm on the same PendingIntent, which AlarmManager treats as
                    // replacing the earlier one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                            && Settings.ALARM_USE_CLOCK.getBoolean()) {
                        AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(triggerAtTime, pendingIntent);
                        alarmManager.setAlarmClock(info, pendingIntent);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alarmManager.setWindow(AlarmManager.RTC_WAKEUP,
                                triggerAtTime - 120_000, triggerAtTime, pendingIntent);
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                                triggerAtTime, pendingIntent);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
                    }
                    AppLog.info(String.format("Next alarm: %s",
                            Theme.current().dateTimeFormat.format(triggerAtTime)));
                    if (nextPass != null) {
                        AppLog.debug(nextPass.toString());
                    }
                }
            }
        }

        // The flag is cleared whenever nothing is still calculating, even if no candidate was
        // found, so observers see the rebuild end.
        if (!fetchingEvents) {
            UpdateState.instance.setValue(false);
        }
    }

    /**
     * Rebuilds the whole alarm setup. With an empty satellite cache it returns before touching the
     * flag, the fields or the existing alarm.
     */
    private void updateInternal(@NonNull Context context) {
        AlarmManager alarmManager;
        final Satellite.Category radioCategory = Satellite.Category.RADIOSAT;
        final GroundStation station = LocationSource.getLocationData();
        final Collection<Satellite> satellites = SatelliteCache.satellites();
        AppLog.verbose("Alarms.updateInternal, sat cnt: " + satellites.size() + ", " + station);
        if (satellites.isEmpty()) {
            // Nothing to do
            return;
        }
        // The flag goes true before the sources are built. scheduleNext clears it, or the
        // empty-set check at the end does.
        UpdateState.instance.setValue(true);
        nextAlarmTime = Long.MAX_VALUE;
        nextPass = null;

        while (!pendingTasks.isEmpty()) {
            ObserverRegistry.unregister(pendingTasks.pop());
        }

        // When no intent is held in memory, one is recreated from the stored URI so the cancel
        // below matches the alarm armed earlier.
        final String uri = Settings.ALARM_EVENT_URI.getString();
        if (pendingIntent == null && !uri.isEmpty()) {
            pendingIntent = createPendingIntent(context, uri);
        }
        if (pendingIntent != null && (alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE)) != null) {
            alarmManager.cancel(pendingIntent);
        }

        final long from = System.currentTimeMillis();
        // The search window is three days ahead: 1000*60*60*24*3 = 259,200,000 ms.
        final long to = from + 1000L * 60 * 60 * 24 * 3;
        final int alarmFilter = Settings.ALARMS_FILTER.getInt();
        // With any alarm category enabled, an inexact daily repeat with a data-less intent starts
        // 24 h from now. A SecurityException is swallowed so the rebuild goes on.
        if (alarmFilter != 0) {
            // Schedule a daily alarm
            final long firstAlarm = System.currentTimeMillis() + 24L * 60 * 60 * 1000;
            final long repeatAlarm = 24L * 60 * 60 * 1000;
            if ((alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE)) != null) {
                try {
                    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstAlarm,
                            repeatAlarm, createPendingIntent(context, null));
                } catch (SecurityException ignored) {
                }
            }
        }
        final Set<Source> nextOperationSources = new HashSet<>();
        // Each category bit selects sources. RADIOSAT adds a radio pass key. ISS adds its id to
        // the explicit id list instead. SATELLITE adds a flare key, and SATELLITE, ROCKET or GROUP
        // add one pass key masked by the whole filter value.
        final boolean updateStations = ((alarmFilter & radioCategory.bitmask) != 0);
        final boolean updateIss = ((alarmFilter & Satellite.Category.ISS.bitmask) != 0);
        final boolean updateSatellites = ((alarmFilter & Satellite.Category.SATELLITE.bitmask) != 0);
        final boolean updateRockets = ((alarmFilter & Satellite.Category.ROCKET.bitmask) != 0);
        final boolean updateGroups = ((alarmFilter & Satellite.Category.GROUP.bitmask) != 0);
        final Set<Integer> ids = Settings.ALARMS_SATIDS.getSatelliteIds();
        if (updateStations) {
            nextOperationSources.add(new PassesKey(null, station, from, to,
                    radioCategory.bitmask, true));
        }
        if (updateIss) {
            ids.add(25544);
        }
        if (updateSatellites) {
            nextOperationSources.add(new FlaresKey(station, from, to));
        }
        if (updateSatellites || updateRockets || updateGroups) {
            nextOperationSources.add(new PassesKey(null, station, from, to,
                    alarmFilter, false));
        }
        // Explicit ids from settings, plus the ISS id when that bit is set, become at most two
        // id-restricted pass keys.
        if (!ids.isEmpty()) {
            ArrayList<Integer> idsAlarm = new ArrayList<>();
            ArrayList<Integer> idsVisible = new ArrayList<>();
            // Ids are split on isRadioSatellite(). Radio satellites go to a key with the RADIOSAT mask and
            // flag true; the rest go to one with the VISIBLE mask and flag false.
            for (int id : ids) {
                if (SatelliteCache.satellite(id).isRadioSatellite()) {
                    idsAlarm.add(id);
                } else {
                    idsVisible.add(id);
                }
            }
            if (!idsAlarm.isEmpty()) {
                final int[] arr = new int[idsAlarm.size()];
                for (int i = 0; i < arr.length; i++) {
                    arr[i] = idsAlarm.get(i);
                }
                nextOperationSources.add(new PassesKey(arr, station, from, to, radioCategory.bitmask, true));
            }
            if (!idsVisible.isEmpty()) {
                final int[] arr = new int[idsVisible.size()];
                for (int i = 0; i < arr.length; i++) {
                    arr[i] = idsVisible.get(i);
                }
                nextOperationSources.add(new PassesKey(arr, station, from, to, Satellite.Category.VISIBLE.bitmask, false));
            }
        }

        // One task watches all new sources, and the same set is what scheduleNext checks for
        // calculating. After the pops above, pendingTasks holds only this task.
        pendingTasks.push(new AlarmRefreshTask(this, nextOperationSources, context, nextOperationSources));
        for (final BaseListener task : pendingTasks) {
            ObserverRegistry.register(task);
        }
        // Each source is scanned once now with whatever items it already holds; later results
        // arrive through the registered task.
        for (final Source src : nextOperationSources) {
            scheduleNext(context, nextOperationSources, src);
        }
        // With nothing to scan no scheduleNext clears the flag, and AlarmReceiver would keep its
        // wake lock until the timeout.
        if (nextOperationSources.isEmpty()) {
            UpdateState.instance.setValue(false);
        }
    }
}
