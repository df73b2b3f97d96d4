/*
 * Builds the test fixture for the details screen. The constructor resets Host, starts the server,
 * sets the device location and launches ViewerActivity, then waits for SatelliteCache to fill.
 * open delivers a URI as a new intent, which goes through ViewerActivity.onNewIntent and navigate.
 * It can then freeze the details clock and select a tab. close takes the activity through its
 * lifecycle end and then stops the server.
 */
package app.ar.overlay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.drabemex.viewer.Host;
import com.drabemex.viewer.R;
import com.drabemex.viewer.ViewerActivity;
import com.google.android.material.tabs.TabLayout;

import app.data.SatelliteCache;
import app.data.TimeTicker;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * The details screen as a user reaches it: the app starts in Munich and loads the satellites from
 * the stand-in server, then a detail URI arrives as a notification's intent.
 */
public final class DetailsScreen {
    /** ISS pass of 2026-12-14 over Munich: rise 07:39, peak 43° at 07:44:30, set 07:49 UTC. */
    public static final long ISS_PEAK = 1797234270421L;
    /**
     * selectionFor reads this URI with NavLinks.parsePass, so the screen opens with that pass
     * selected.
     */
    public static final String ISS_PASS = "detail://pass?sat=25544&time=" + ISS_PEAK;

    public final StandInServer server;
    public final ActivityController<ViewerActivity> controller;
    public final ViewerActivity activity;

    public DetailsScreen() throws Exception {
        Host.reset();
        server = Host.startStandIn();
        Host.setDeviceLocation(48.14, 11.58);
        controller = Robolectric.buildActivity(ViewerActivity.class).setup();
        activity = controller.get();
        // The wait is bounded at 100 rounds of Host.run(100), so a load that never finishes runs
        // out of rounds instead of hanging.
        for (int i = 0; i < 100 && SatelliteCache.satellites().isEmpty(); i++) {
            Host.run(100);
        }
    }

    /**
     * Opens the URI, sets the timeline to the given time (0 leaves the clock running) and taps
     * the tab.
     */
    public void open(String uri, long time, int tab) throws InterruptedException {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        // The pulse comes after the intent, so it overrides the clock that open had just set from
        // the selection.
        if (time != 0) {
            TimeTicker.secondaryClock.pulse(time);
        }
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        // Host.run lets the tab change and the intent's effects settle before the test reads
        // views.
        Host.run(300);
    }

    /** Draws the window, as the screen does after a layout. */
    public void draw() {
        View root = activity.getWindow().getDecorView();
        // The window is drawn into a bitmap of its own size; the chart tests read
        // ChartView.cacheBitmap afterwards.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    public void close() {
        // Pause, stop and destroy run in lifecycle order, so the clocks stop and the activity's
        // listeners are unregistered before the server goes down.
        controller.pause().stop().destroy();
        server.stop();
    }
}
