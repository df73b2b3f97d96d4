/*
 * Static helpers shared by the tests and AppLauncher. They keep no state of their own and act on
 * the app's static fields, its Settings and Robolectric's shadows. Tests call reset before
 * startStandIn. reset leaves the download and lookup URLs unreachable, and startStandIn then
 * replaces them with the server's, so the order decides which one wins.
 */
package com.drabemex.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import app.astro.ObjectCache;
import app.astro.ObserverRegistry;
import app.astro.Settings;
import app.data.NetworkState;
import app.viewer.AlarmScheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The host's part in the launcher and the tests: the stand-in server, the device's location fix,
 * running the main looper with the background tasks, and screenshots.
 */
public final class Host {

    /**
     * Robolectric gives every test a new application but keeps the app's static state: this
     * forgets the stored values, the cached computations and the settings of the last test.
     */
    public static void reset() {
        Settings.Setting.sharedPreferences = null;
        ObserverRegistry.ObservableValue.values.clear();
        ObjectCache.getInstance().evictAll();
        NetworkState.stateExpiry = 0;
        // The alarm scheduler of an earlier test: its listeners, and the one on ALARMS_FILTER that
        // only a scheduler registers.
        if (AlarmScheduler.instance != null) {
            // pendingTasks is read here, before instance is set to null below; after that the old
            // scheduler's listeners could no longer be reached.
            for (ObserverRegistry.BaseListener task : AlarmScheduler.instance.pendingTasks) {
                ObserverRegistry.unregister(task);
            }
        }
        List<ObserverRegistry.Listener> listeners = ObserverRegistry.listeners.get(Settings.ALARMS_FILTER);
        if (listeners != null) {
            // Walks a copy so that unregister can remove from the registry's list without a
            // ConcurrentModificationException.
            for (ObserverRegistry.Listener listener : new ArrayList<>(listeners)) {
                ObserverRegistry.unregister(listener);
            }
        }
        AlarmScheduler.instance = null;
        // Until startStandIn points them elsewhere, downloads and lookups reach no server.
        Settings.SATELLITES_URL.setString("http://127.0.0.1:1/");
        Settings.SATELLITES_BACKUP_URL.setString("http://127.0.0.1:1/");
        // The main satellite URL, the backup satellite URL and the geocode URL all get the same
        // unreachable value, so none of the three can fall through to a live server.
        Settings.GEOCODE_URL.setString("http://127.0.0.1:1/");
    }

    /**
     * Starts the stand-in server and points the app's download and address-lookup settings at it.
     */
    public static StandInServer startStandIn() throws IOException {
        // The path is relative to the working directory the tests run in.
        StandInServer server = new StandInServer(Paths.get("stubs/server"));
        Settings.SATELLITES_URL.setString(server.satellitesUrl());
        // The backup satellite URL gets the same server URL as the main one, so either route
        // reaches the same data.
        Settings.SATELLITES_BACKUP_URL.setString(server.satellitesUrl());
        Settings.GEOCODE_URL.setString(server.geocodeUrl());
        return server;
    }

    /**
     * Gives the device a last known GPS fix and the app the location permission.
     */
    public static void setDeviceLocation(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Without this the fix's time would stay 0, the start of the epoch.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /**
     * Runs the main looper for the given time, so that the background tasks deliver their
     * results and the clocks tick.
     */
    public static void run(long millis) throws InterruptedException {
        // Wall-clock time is used here, not a paused test clock. The real sleeps let background
        // threads finish while the main looper is drained; run(300) idles about six or seven
        // times, 50 ms apart.
        long end = System.currentTimeMillis() + millis;
        do {
            // idle() runs everything queued on the main looper now, including results that
            // background threads have posted.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        // A last idle after the loop delivers results posted during the final sleep before the
        // caller checks; even run(0) idles twice.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Draws the activity's whole window into target/screens/NAME.png.
     */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; a view not yet measured has width 0, and
        // createBitmap throws IllegalArgumentException for it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The result of mkdirs is ignored; if the directory cannot be made, the FileOutputStream
        // below throws.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
