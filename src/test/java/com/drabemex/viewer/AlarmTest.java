/*
 * Exercises AlarmScheduler end to end, with satellites from the StandInServer and a stored place.
 * setUp resets Host, starts the server, stores the place, allows every ISS pass and installs a
 * fresh AlarmScheduler.instance. It then waits until the downloaded satellites reach
 * SatelliteCache. Tests change settings or click preferences, then wait for eventAlarm to appear
 * among the ShadowAlarmManager's alarms. An alarm's intent data converts to a NavLinks URI, and
 * passOf finds the pass with that URI among the scheduler's own keys, so expected times come from
 * the same computation. Everything runs on the real clock, so assertions check relations to now,
 * the lead time and the allowed hours, not fixed times.
 */
package com.drabemex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import androidx.preference.Preference;

import com.drabemex.observable_keys.FlaresKey;
import com.drabemex.observable_keys.PassesKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.net.URI;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import app.astro.ObjectCache;
import app.astro.ObserverRegistry;
import app.astro.Satellite;
import app.astro.Settings;
import app.astro.Theme;
import app.data.LocationSource;
import app.data.NavLinks;
import app.data.SatelliteCache;
import app.data.SelectionStore;
import app.orbit.FlareEvent;
import app.orbit.GroundStation;
import app.orbit.SatellitePass;
import app.settings.AlarmSettings;
import app.util.AppUtilsKt;
import app.viewer.AlarmScheduler;
import standin.StandInServer;

/**
 * Alarms with the stand-in data and a saved place: the alarm screen arms the next pass, the alarm
 * posts a notification that opens the pass, a boot re-arms it, the time preference stores its
 * time. The scheduler reads the real clock, so expectations are taken from the same now.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Five minutes, 300,000 ms: the tests expect an alarm at its event's time minus this.
     */
    private static final long LEAD = 5 * 60_000L;
    private Application app;
    /**
     * Shadow of the system AlarmManager; it records every alarm set and lets a test fire one.
     */
    private ShadowAlarmManager alarms;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        server = Host.startStandIn();
        // The place every test computes passes and flares for.
        LocationSource.storeLocationData(new GroundStation("Munich", "", 48.14, 11.58, 520));
        // All ISS passes, not only the visible ones, so that there are some on any date.
        Settings.ISS_VISIBLE_PASSES_ONLY.setBoolean(false);
        // As ViewerActivity does before the satellites are loaded.
        AlarmScheduler.instance = new AlarmScheduler(app);
        // The download finishes asynchronously; the waitFor below runs Host until the cache holds
        // satellites.
        AppUtilsKt.downloadSatellitesIfConnected();
        waitFor(() -> !SatelliteCache.satellites().isEmpty());
    }

    @After
    public void tearDown() {
        Host.reset();
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of Host.run(25); the final assertTrue fails the test if the condition
        // never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Host.run(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The armed alarm of an event (the daily refresh carries no data), or null. */
    private ScheduledAlarm eventAlarm() {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Only event alarms carry intent data, so the first alarm with data is the event alarm
            // and the daily refresh is passed over.
            if (shadowOf(alarm.operation).getSavedIntent().getData() != null) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Each alarm is cancelled through the system service, which empties the shadow's list.
     */
    private void cancelAlarms() {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
    }

    private static URI uriOf(ScheduledAlarm alarm) {
        return NavLinks.toUri(shadowOf(alarm.operation).getSavedIntent().getData().toString());
    }

    /** The pass of the alarm among the passes its scheduler computed. */
    private static SatellitePass passOf(URI uri) {
        // peek reads the first pending task without removing it; its sources are cast to
        // PassesKey, so a source of another kind fails with ClassCastException.
        for (ObserverRegistry.Source key : AlarmScheduler.instance.pendingTasks.peek().sources) {
            for (SatellitePass pass : ((PassesKey) key).getItems()) {
                if (NavLinks.passUri(pass).equals(uri)) {
                    return pass;
                }
            }
        }
        // No pass matched the URI, so the test fails with that URI in its message.
        throw new AssertionError("no pass for " + uri);
    }

    private static int minuteOfDay(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // Local minute of the day, for example 07:30 → 450 and 23:30 → 1410, the bounds the
        // default hours use.
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    private static ActivityController<SettingsActivity> openAlarmScreen() {
        return Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    private static AlarmSettings alarmSettings(ActivityController<SettingsActivity> controller) {
        return (AlarmSettings) controller.get().getSupportFragmentManager().findFragmentById(R.id.alarmSettingsContainer);
    }

    @Test
    public void alarmScreenArmsTheNextPassOfTheChosenSatellites() throws Exception {
        // No category is chosen yet, so setUp armed nothing.
        assertTrue("no category chosen", alarms.getScheduledAlarms().isEmpty());
        ActivityController<SettingsActivity> controller = openAlarmScreen();
        AlarmSettings screen = alarmSettings(controller);

        long now = System.currentTimeMillis();
        // Clicking the preference turns the ISS category on; the second click further down turns
        // it off again.
        screen.findPreference("alarms_iss").performClick();
        waitFor(() -> eventAlarm() != null);
        ScheduledAlarm alarm = eventAlarm();
        URI uri = uriOf(alarm);
        SatellitePass pass = passOf(uri);
        long rise = pass.getCeRiseEvent().time;
        assertEquals(25544, pass.satellite.satelliteId);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The trigger is exactly the rise minus LEAD, and of the wakeup type.
        assertEquals(rise - LEAD, alarm.triggerAtTime);
        // Inside the default hours 07:30 to 23:30, and no earlier pass that would do.
        assertTrue(minuteOfDay(rise) >= 450 && minuteOfDay(rise) < 1410);
        // Every pass rising earlier must have been unusable: too close to now (lead time plus
        // ALARM_OFFSET_MS plus a minute of slack), or outside the hours. A pass without a rise
        // counts as time 0 and passes the first test.
        for (SatellitePass earlier : ((PassesKey) AlarmScheduler.instance.pendingTasks.peek().sources.iterator().next()).getItems()) {
            long time = earlier.getCeRiseEvent() != null ? earlier.getCeRiseEvent().time : 0;
            if (time < rise) {
                assertTrue(time < now + LEAD + AlarmScheduler.ALARM_OFFSET_MS + 60_000
                        || minuteOfDay(time) < 450 || minuteOfDay(time) >= 1410);
            }
        }

        // No category again: the pass alarm is cancelled; then a single satellite is ticked.
        screen.findPreference("alarms_iss").performClick();
        // Host.run lets the cancellation go through before checking.
        Host.run(50);
        assertNull(eventAlarm());
        // The preference key is a satellite id; ticking it stores exactly that id in ALARMS_SATIDS
        // and arms its next pass.
        screen.findPreference("43017").performClick();
        waitFor(() -> eventAlarm() != null);
        assertEquals(43017, passOf(uriOf(eventAlarm())).satellite.satelliteId);
        assertEquals(Collections.singleton(43017), Settings.ALARMS_SATIDS.getSatelliteIds());
        controller.pause().stop().destroy();
    }

    @Test
    public void alarmPostsANotificationThatOpensThePass() throws Exception {
        // Setting the filter directly arms an alarm without opening the screen.
        Settings.ALARMS_FILTER.setInt(Satellite.Category.ISS.bitmask);
        waitFor(() -> eventAlarm() != null);
        ScheduledAlarm alarm = eventAlarm();
        URI uri = uriOf(alarm);
        SatellitePass pass = passOf(uri);

        // fireAlarm delivers the PendingIntent; Host.run then lets the receiver post its
        // notification.
        alarms.fireAlarm(alarm);
        Host.run(50);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        // The notification's channel must have been created.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertEquals("ISS (ZARYA)", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text formats rise and set with the current theme's time format, so it matches
        // whatever format is in effect.
        assertEquals("Pass " + Theme.current().timeFormat.format(pass.getCeRiseEvent().time) + " - "
                        + Theme.current().timeFormat.format(pass.getCeSetEvent().time),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The content intent may hold several intents; the last one is what opens ViewerActivity.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        Intent open = intents[intents.length - 1];
        assertEquals(ViewerActivity.class.getName(), open.getComponent().getClassName());
        // Started with that intent, the viewer navigates to the alarm's URI and selects the pass;
        // culmination times may differ by one second.
        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class, open).setup();
        assertEquals(uri, NavLinks.currentUri());
        assertEquals(pass.maxElevationEvent.time, SelectionStore.current().pass.maxElevationEvent.time, 1000);
        assertEquals(View.VISIBLE, viewer.get().findViewById(R.id.detailsContainer).getVisibility());
        viewer.pause().stop().destroy();
    }

    @Test
    public void bootRearmsTheAlarm() throws Exception {
        // With no category chosen a boot arms nothing and lets the device sleep again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Host.run lets the boot receiver finish before checking.
        Host.run(50);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // The wake lock taken for the boot must be released even when nothing gets armed.
        assertFalse("wake lock released", ShadowPowerManager.getLatestWakeLock().isHeld());

        Settings.ALARMS_FILTER.setInt(Satellite.Category.ISS.bitmask);
        waitFor(() -> eventAlarm() != null);
        // Trigger and URI are kept to compare with what the boot arms.
        long trigger = eventAlarm().triggerAtTime;
        URI uri = uriOf(eventAlarm());

        // A reboot: no alarms, a new process with only the settings and the cache file.
        cancelAlarms();
        // Host.reset after cancelAlarms makes the boot start from the stored settings and cache,
        // with no alarm left.
        Host.reset();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot computes the next pass anew and arms it.
        waitFor(() -> eventAlarm() != null);
        // The same pass; its times are computed anew from another start, so they may differ a little.
        assertEquals(NavLinks.satelliteId(uri), NavLinks.satelliteId(uriOf(eventAlarm())));
        // Within a minute of the first trigger.
        assertEquals(trigger, eventAlarm().triggerAtTime, 60_000);
        // The alarm is delivered as a broadcast.
        assertTrue(shadowOf(eventAlarm().operation).isBroadcast());
        assertFalse("wake lock released", ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void earliestTimePreferenceStoresThePickedTime() throws Exception {
        ActivityController<SettingsActivity> controller = openAlarmScreen();
        // The preference opens a dialog with a TimePicker, preset to the default 07:30.
        Preference earliest = alarmSettings(controller).findPreference("alarm_earliest");
        earliest.performClick();
        Host.run(50);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // findPicker searches the dialog's view tree for the picker.
        TimePicker picker = findPicker(dialog.getWindow().getDecorView());
        assertEquals(7, picker.getHour());
        assertEquals(30, picker.getMinute());
        picker.setHour(21);
        picker.setMinute(15);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(50);
        assertFalse(dialog.isShowing());
        // Stored as minutes of the day: 21 × 60 + 15 = 1275.
        assertEquals(21 * 60 + 15, Settings.ALARM_EARLIEST.getInt());
        controller.pause().stop().destroy();
    }

    /** A time two days from now at the given local hour and minute. */
    private static long at(int hour, int minute) {
        // Two days ahead, far past any lead time; only hour and minute are set, so seconds stay
        // those of now and 07:29 still falls before 07:30.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, 2);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        return cal.getTimeInMillis();
    }

    @Test
    public void allowedTimesLieInTheHoursAndBeyondTheLeadTime() {
        AlarmScheduler scheduler = AlarmScheduler.instance;
        // Default hours 07:30 to 23:30, the end excluded.
        assertFalse(scheduler.isAllowedTime(at(7, 29)));
        assertTrue(scheduler.isAllowedTime(at(7, 30)));
        assertTrue(scheduler.isAllowedTime(at(23, 29)));
        assertFalse(scheduler.isAllowedTime(at(23, 30)));
        // 22:00 to 05:00 crosses midnight.
        Settings.ALARM_EARLIEST.setInt(22 * 60);
        Settings.ALARM_LATEST.setInt(5 * 60);
        assertTrue(scheduler.isAllowedTime(at(23, 0)));
        assertTrue(scheduler.isAllowedTime(at(4, 59)));
        assertFalse(scheduler.isAllowedTime(at(5, 0)));
        assertFalse(scheduler.isAllowedTime(at(12, 0)));
        // All day: only the lead time and the margin count.
        Settings.ALARM_EARLIEST.setInt(0);
        Settings.ALARM_LATEST.setInt(24 * 60);
        // Lead time in minutes, 30 here, so 30 × 60,000 ms.
        Settings.ALARM_LEAD_TIME.setInt(30);
        long now = System.currentTimeMillis();
        // The boundary is now + lead + ALARM_OFFSET_MS: one second before it is refused, one
        // minute after it is allowed.
        assertFalse(scheduler.isAllowedTime(now + 30 * 60_000 + AlarmScheduler.ALARM_OFFSET_MS - 1000));
        assertTrue(scheduler.isAllowedTime(now + 30 * 60_000 + AlarmScheduler.ALARM_OFFSET_MS + 60_000));
    }

    @Test
    public void theEarlierOfPassAndFlareIsArmed() throws Exception {
        AlarmScheduler scheduler = AlarmScheduler.instance;
        GroundStation station = LocationSource.getLocationData();
        long now = System.currentTimeMillis();
        // One satellite id, a day's window and the last two arguments passed as they stand.
        PassesKey passes = new PassesKey(new int[] {25544}, station, now, now + 86_400_000L,
                Satellite.Category.RADIOSAT.bitmask, true);
        waitFor(() -> !passes.isCalculating());
        SatellitePass pass = null;
        for (SatellitePass candidate : passes.getItems()) {
            long rise = candidate.getCeRiseEvent() != null ? candidate.getCeRiseEvent().time : 0;
            // The first pass whose rise ± 10 minutes (600,000 ms) are both allowed, so a flare
            // placed 10 minutes on either side is allowed too.
            if (pass == null && scheduler.isAllowedTime(rise - 600_000) && scheduler.isAllowedTime(rise + 600_000)) {
                pass = candidate;
            }
        }
        // A pass is assumed to be found; none found would throw here.
        long rise = pass.getCeRiseEvent().time;
        FlaresKey flares = new FlaresKey(station, now, now + 86_400_000L);
        Set<ObserverRegistry.Source> sources = new HashSet<>(List.of(passes, flares));
        for (long flareTime : new long[] {rise - 600_000, rise + 600_000}) {
            // A flare of satellite 25105 at the chosen time, built from its link.
            FlareEvent flare = NavLinks.parseFlare(NavLinks.toUri("detail://flare?sat=25105&time=" + flareTime));
            // Put straight into ObjectCache under the flares key, so the scheduler reads this
            // flare instead of a computed one.
            ObjectCache.getInstance().put(flares, new FlaresKey.FlaresResult(new FlareEvent[] {flare}, false));
            // nextAlarmTime goes back to MAX_VALUE and the old alarms are cancelled, so the
            // earlier loop round cannot affect this one.
            scheduler.nextAlarmTime = Long.MAX_VALUE;
            cancelAlarms();
            // scheduleNext runs once for each source; whichever event is earlier must end up
            // armed.
            scheduler.scheduleNext(app, sources, flares);
            scheduler.scheduleNext(app, sources, passes);
            assertEquals(flareTime < rise ? NavLinks.flareUri(flare) : NavLinks.passUri(pass), uriOf(eventAlarm()));
            // Trigger = earlier event − LEAD: a flare 10 minutes before the rise gives rise − 15
            // minutes.
            assertEquals(Math.min(flareTime, rise) - LEAD, eventAlarm().triggerAtTime);
        }
    }

    /**
     * Depth-first search that returns the first TimePicker found, or null.
     */
    private static TimePicker findPicker(View view) {
        if (view instanceof TimePicker) {
            return (TimePicker) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TimePicker picker = findPicker(((ViewGroup) view).getChildAt(i));
                if (picker != null) {
                    return picker;
                }
            }
        }
        return null;
    }
}
