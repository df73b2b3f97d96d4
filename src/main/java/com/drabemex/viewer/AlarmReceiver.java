/*
 * Handles boot broadcasts and action-less alarm intents by holding a partial wake lock and making
 * sure the scheduler and satellite cache are loaded. It starts a download when the data is
 * unusable, and posts a notification when the intent carries a flare or pass link for a cached
 * satellite. A listener registered with ObserverRegistry releases the wake lock once
 * AlarmScheduler.UpdateState reports no update and NetworkState is not loading; otherwise its
 * five-minute timeout ends it. Tapping the notification opens a PendingIntent that rebuilds
 * ViewerActivity's chain of parent activities ahead of the viewer.
 */
package com.drabemex.viewer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NavUtils;
import androidx.core.app.NotificationCompat;

import app.astro.AppLog;
import app.astro.ObserverRegistry;
import app.astro.Satellite;
import app.astro.Theme;
import app.data.DataFreshness;
import app.data.NavLinks;
import app.data.NetworkState;
import app.data.SatelliteCache;
import app.orbit.FlareEvent;
import app.orbit.SatellitePass;
import app.viewer.AlarmScheduler;

import app.util.AppUtilsKt;

import java.io.File;
import java.net.URI;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only boot broadcasts and alarms without an action are handled.
        String intentAction = intent != null ? intent.getAction() : "";
        // A null intent becomes the empty action and exits in the default case, while a null
        // action skips the switch and proceeds as an alarm.
        if (intentAction != null) {
            switch (intentAction) {
                case Intent.ACTION_BOOT_COMPLETED:
                case "android.intent.action.QUICKBOOT_POWERON":
                    break;
                default:
                    return;
            }
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager nothing else runs, including the data refresh and the
        // notification.
        if (pm != null) {
            final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Sky-Viewer:AlarmReceiver");
            // Not reference-counted, so one release ends the lock however often it was acquired.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(5 * 60 * 1000L); // 5 minutes
            ObserverRegistry.register(new ObserverRegistry.BaseListener(AlarmScheduler.UpdateState.instance) {
                @Override
                public void onChanged(ObserverRegistry.Source source) {
                    // Once the lock has been released or has timed out, later state changes do
                    // nothing here.
                    if (!wakeLock.isHeld()) {
                        return;
                    }
                    Boolean isUpdating = (Boolean) AlarmScheduler.UpdateState.instance.getValue();
                    // Release once no update is running and nothing is loading
                    if ((isUpdating == null || !isUpdating) && NetworkState.current() != NetworkState.Connectivity.LOADING) {
                        AppLog.debug("AlarmReceiver: release wakelock");
                        wakeLock.release();
                    }
                }
            });
            Context appContext = context.getApplicationContext();
            // The shared scheduler is created only if none exists, using the application context.
            if (AlarmScheduler.instance == null) {
                AlarmScheduler.instance = new AlarmScheduler(appContext);
            }
            File satCache = AppUtilsKt.getSatellitesCacheFile();
            if (satCache != null) {
                // Ensure satellite cache is loaded
                SatelliteCache.store(AppUtilsKt.loadLocalSatellites(), satCache.lastModified());
            }
            // A download is started only when the freshness check reports the data as unusable.
            if (DataFreshness.isUnusable()) {
                AppUtilsKt.downloadSatellitesIfConnected();
            }

            Uri uri = intent.getData();
            AppLog.debug("Received alarm: " + (uri != null ? uri : "dummy"));
            // Intents without a data URI stop after the refresh work; only a link produces a
            // notification.
            if (uri != null) {
                Context notificationContext = context.getApplicationContext();
                Intent viewerIntent = new Intent(notificationContext, ViewerActivity.class);
                // SINGLE_TOP lets a viewer already on top of the stack receive the link instead of
                // a new instance.
                viewerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                viewerIntent.setData(uri);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(notificationContext, "ha_notification_channel");
                builder.setGroup("heavens-above");         // Group key
                builder.setCategory(NotificationCompat.CATEGORY_ALARM);
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);   // For pre-O devices
                builder.setAutoCancel(true);
                builder.setDefaults(Notification.DEFAULT_SOUND);
                builder.setVibrate(new long[] {300, 200, 100});

                DateFormat timeFormat = Theme.current().timeFormat;
                Satellite satellite = null;
                URI utilUri = NavLinks.toUri(uri.toString());
                // The link's host selects the flare or pass branch; any other host leaves
                // satellite null, so nothing is posted.
                if (utilUri.getHost().equals("flare")) {
                    FlareEvent flare = NavLinks.parseFlare(utilUri);
                    // If the satellite is missing from the cache, satellite stays null and the
                    // notification is skipped.
                    satellite = SatelliteCache.satellite(flare.satellite.satelliteId);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        builder.setSmallIcon(R.drawable.sky_flare);
                    } else {
                        builder.setSmallIcon(R.drawable.notification);
                    }

                    long riseTime = flare.time;
                    String expandedText = String.format(notificationContext.getText(R.string.notification_flare).toString(), timeFormat.format(riseTime));
                    builder.setContentText(expandedText);
                } else if (utilUri.getHost().equals("pass")) {
                    SatellitePass pass = NavLinks.parsePass(utilUri);
                    if (pass == null) {
                        return;
                    }
                    AppLog.debug(pass.toString());
                    satellite = SatelliteCache.satellite(pass.satellite.satelliteId);

                    // Category values 2, 5 and 12 pick dedicated icons. Other satellites get one
                    // icon when their name starts with a fixed prefix, matched case-insensitively,
                    // and a generic icon otherwise.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        int icon;
                        switch (satellite.category) {
                            case 2: icon = R.drawable.sky_rocket; break;
                            case 5: icon = R.drawable.sky_radiosat; break;
                            case 12: icon = R.drawable.sky_iss; break;
                            default:
                                if (satellite.name.regionMatches(true, 0, "Starlink", 0, "Starlink".length())) {
                                    icon = R.drawable.sky_starlink;
                                } else {
                                    icon = R.drawable.sky_satellite;
                                }
                                break;
                        }
                        builder.setSmallIcon(icon);
                    } else {
                        builder.setSmallIcon(R.drawable.notification);
                    }

                    long riseTime;
                    // Ham-radio satellites skip the visible window and use the minimum-elevation
                    // crossings instead; a missing event leaves the time at 0.
                    if (!satellite.hamRadio && pass.getVisibleStartEvent() != null) {
                        riseTime = pass.getVisibleStartEvent().time;
                    } else if (pass.getCeRiseEvent() != null) {
                        riseTime = pass.getCeRiseEvent().time;
                    } else {
                        riseTime = 0;
                    }
                    long setTime;
                    if (!satellite.hamRadio && pass.getVisibleEvent() != null) {
                        setTime = pass.getVisibleEvent().time;
                    } else if (pass.getCeSetEvent() != null) {
                        setTime = pass.getCeSetEvent().time;
                    } else {
                        setTime = 0;
                    }
                    // Both ends are required; otherwise the notification gets a title but no body
                    // text.
                    if (riseTime != 0 && setTime != 0) {
                        String passString = timeFormat.format(riseTime) + " - " + timeFormat.format(setTime);
                        String expandedText = String.format(notificationContext.getText(R.string.notification_pass).toString(), passString);
                        builder.setContentText(expandedText);
                    }
                }

                if (satellite != null) {
                    List<Intent> backIntents = new ArrayList<>();
                    ComponentName componentName = new ComponentName(notificationContext, ViewerActivity.class);
                    // insertOrder is 0, so each parent is inserted at the front and the list runs
                    // from the root ancestor down to the viewer.
                    final int insertOrder = backIntents.size();
                    try {
                        Intent parIntent = NavUtils.getParentActivityIntent(notificationContext, componentName);
                        while (parIntent != null) {
                            backIntents.add(insertOrder, parIntent);
                            parIntent = NavUtils.getParentActivityIntent(notificationContext, parIntent.getComponent());
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
                        throw new IllegalArgumentException(e);
                    }

                    backIntents.add(viewerIntent);
                    // The satellite id as request code keeps one PendingIntent per satellite, and
                    // FLAG_UPDATE_CURRENT refreshes it with the newest link.
                    int requestCode = satellite.satelliteId;
                    if (backIntents.isEmpty()) {
                        throw new IllegalStateException(
                                "No intents added to TaskStackBuilder; cannot getPendingIntent");
                    }
                    Intent[] intents = new Intent[backIntents.size()];
                    intents = backIntents.toArray(intents);
                    // Only the first intent gets the task flags, so the whole chain starts in a
                    // fresh task above home and replaces any existing one.
                    intents[0] = new Intent(intents[0])
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                    Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    PendingIntent pendingIntent = PendingIntent.getActivities(
                            notificationContext, requestCode, intents, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, null);
                    builder.setContentIntent(pendingIntent);

                    // Content title
                    builder.setContentTitle(satellite.name);

                    NotificationManager notificationManager = (NotificationManager) notificationContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        try {
                            // Earlier notifications from this app are cleared first, so only the
                            // new one remains; a SecurityException there is ignored and posting
                            // still happens.
                            notificationManager.cancelAll();
                        } catch (SecurityException ignored) {
                        }
                        // The satellite id doubles as the notification id.
                        notificationManager.notify(satellite.satelliteId, builder.build());
                    }
                }
            }
        }
    }

}
