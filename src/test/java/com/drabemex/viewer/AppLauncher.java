/*
 * A single JUnit test that runs the app for a set time and asserts nothing. It calls Host in a
 * fixed order: server, optional location fix, activity with an optional data URI, a timed looper
 * run, a screenshot, then teardown. The server comes first so the download and lookup settings
 * point at it before the activity reads them.
 */
package com.drabemex.viewer;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The start command (see README): Robolectric is the host. It starts App and ViewerActivity with
 * the data URI of -Duri, gives the device the GPS fix of -Dlocation=LAT,LON, serves the data
 * from the stand-in server, runs for -Dseconds (default 15) and writes
 * target/screens/viewer.png (or -Dscreen=NAME).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        StandInServer server = Host.startStandIn();
        // An empty value, the default, sets no fix, and the app is not given the location
        // permission.
        String location = System.getProperty("location", "");
        if (!location.isEmpty()) {
            // The value must be two comma-separated decimals such as 48.14,11.58. Without a comma
            // latLon[1] throws ArrayIndexOutOfBoundsException, and a non-number throws
            // NumberFormatException, both before the activity starts.
            String[] latLon = location.split(",");
            Host.setDeviceLocation(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class);
        String uri = System.getProperty("uri", "");
        if (!uri.isEmpty()) {
            intent.setData(Uri.parse(uri));
        }
        // setup() takes the activity through create, start and resume, so the looper run below
        // sees it in the foreground.
        ActivityController<ViewerActivity> controller = Robolectric.buildActivity(ViewerActivity.class, intent).setup();
        // -Dseconds is whole seconds: the default 15 gives Host.run 15000 ms.
        Host.run(1000L * Integer.parseInt(System.getProperty("seconds", "15")));
        System.out.println("Screenshot: " + Host.screenshot(controller.get(), System.getProperty("screen", "viewer")));
        controller.pause().stop().destroy();
        server.stop();
    }
}
