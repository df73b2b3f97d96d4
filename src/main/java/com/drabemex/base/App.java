/*
 * Sets up process-wide state when the application starts: a weakly held application context that
 * static code reads through getContext, and a size limit for the shared ObjectCache. On Android
 * 8.0 and later it also creates the notification channel. On low memory the whole cache is
 * emptied.
 */
package com.drabemex.base;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

import app.astro.AppLog;
import app.astro.ObjectCache;

import com.drabemex.viewer.R;

import java.lang.ref.WeakReference;

public class App extends MultiDexApplication {

    public static WeakReference<Context> contextRef;

    public static boolean initialized;

    /**
     * Returns null before onCreate has stored the reference, or once the referenced context has
     * been collected.
     */
    public static Context getContext() {
        return contextRef != null? contextRef.get() : null;
    }

    @Override
    public void onCreate() {
        // Stored before super.onCreate so getContext already works while the rest of start-up
        // runs.
        contextRef = new WeakReference<Context>(getApplicationContext());
        super.onCreate();
        // Preload the AsyncTask class
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {}

        // A quarter of the heap limit in bytes: a 256 MB limit gives 67,108,864.
        ObjectCache.setMaxSize(Runtime.getRuntime().maxMemory() / 4);

        // AlarmReceiver posts its notifications here, also after a boot with no screen shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("ha_notification_channel",
                    getString(R.string.notification_channel), NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AppLog.debug("App.onLowMemory()");
        ObjectCache.getInstance().evictAll();
    }
}
