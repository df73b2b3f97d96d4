/*
 * Robolectric tests for TimelineView, the strip in ViewerActivity's pass details. setUp opens the
 * details from a detail URI before any satellites are loaded and lets the first download fail. It
 * then loads the satellites from the server so the pass is selected afterwards, and pulses the
 * secondary clock to T. The tests read what the view draws, and check how a drag moves that clock
 * and the ChartView's time. find walks the decor view tree to reach the TimelineView instance.
 */
package com.drabemex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.astro.Settings;
import app.data.NetworkState;
import app.data.SelectionStore;
import app.data.TimeTicker;
import app.orbit.SatellitePass;
import app.util.AppUtilsKt;

import com.drabemex.sky_chart.ChartView;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * The time strip under the details of an ISS pass, with the details' clock held 11 minutes before
 * the pass becomes visible (04:31:38 UTC on 2026-12-16, at Munich).
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineViewTest {
    /**
     * The held time; issPass accepts only a pass of satellite 25544 whose visible start lies
     * within an hour of it.
     */
    static final long T = Instant.parse("2026-12-16T04:20:00Z").toEpochMilli();

    StandInServer server;
    ActivityController<ViewerActivity> controller;
    /**
     * Found once in setUp and kept, so the tests act on the very view the activity shows.
     */
    TimelineView timeline;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        server = Host.startStandIn();
        Host.setDeviceLocation(48.14, 11.58);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)
                .setData(Uri.parse("detail://pass?sat=25544&time=" + Instant.parse("2026-12-16T04:31:00Z").toEpochMilli()));
        // The satellites arrive after the details are open: the first download fails.
        Settings.SATELLITES_URL.setString("http://127.0.0.1:1/");
        Settings.SATELLITES_BACKUP_URL.setString("http://127.0.0.1:1/");
        controller = Robolectric.buildActivity(ViewerActivity.class, intent).setup();
        timeline = find(controller.get().getWindow().getDecorView());
        // Waiting for SERVER_ERROR ensures the first attempt has failed before the working URL is
        // set.
        ViewerActivityTest.waitFor(() -> NetworkState.current() == NetworkState.Connectivity.SERVER_ERROR);
        Settings.SATELLITES_URL.setString(server.satellitesUrl());
        // The state is moved out of SERVER_ERROR by hand, so the retry below runs while it reads
        // CONNECTED.
        NetworkState.setState(NetworkState.Connectivity.CONNECTED);
        AppUtilsKt.downloadSatellitesIfConnected();
        ViewerActivityTest.waitFor(() -> SelectionStore.current().pass != null);
        // The pass, selected once the satellites are in, is shown at its rise; the tests hold T.
        TimeTicker.secondaryClock.pulse(T);
        // Waits until the timeline's pass list holds the pass near T and is no longer calculating,
        // so passSlots is filled for the tests.
        ViewerActivityTest.waitFor(() -> issPass() != null && !timeline.passesKey.isCalculating());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
    }

    static TimelineView find(View view) {
        if (view instanceof TimelineView) {
            return (TimelineView) view;
        }
        // Depth-first over the children, returning the first TimelineView found; a leaf that is
        // not one, or an empty group, gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TimelineView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    SatellitePass issPass() {
        for (SatellitePass pass : timeline.passesKey.getItems()) {
            // 3600000 ms is one hour, which keeps this to the pass near T and excludes later
            // passes of the same satellite.
            if (pass.satellite.satelliteId == 25544 && Math.abs(pass.getVisibleStartEvent().time - T) < 3600000L) {
                return pass;
            }
        }
        return null;
    }

    @Test
    public void showsHourLabelsAndBarsWherePassesAre() {
        List<String> texts = new ArrayList<>();
        // A Canvas that records every drawText string instead of drawing it, so the labels can be
        // checked as text.
        Canvas canvas = new Canvas(Bitmap.createBitmap(timeline.getWidth(), timeline.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        };
        timeline.draw(canvas);

        // The full hour after the left edge is labelled.
        Calendar hour = Calendar.getInstance();
        // The left edge is half the width before T: with a width of 1000 and 6000 ms per pixel,
        // that is 500 × 6000 = 3000000 ms, 50 minutes earlier. Adding an hour and zeroing the
        // minutes then gives the next full hour.
        hour.setTimeInMillis(T - (long) (timeline.getWidth() / 2 * timeline.getMillisPerPixel()));
        hour.add(Calendar.HOUR_OF_DAY, 1);
        hour.set(Calendar.MINUTE, 0);
        assertTrue(texts + "", texts.contains(timeline.timeFormat.format(hour.getTime())));

        SatellitePass pass = issPass();
        TimelineView.PassSlot slot = null;
        for (TimelineView.PassSlot each : timeline.passSlots) {
            // Keeps the last slot whose pass is the same object that issPass returned; the
            // comparison is by identity, not equality.
            slot = each.pass == pass ? each : slot;
        }
        float start = timeline.timeToX(pass.getVisibleStartEvent().time);
        float end = timeline.timeToX(pass.getVisibleEvent().time);
        // The visible part lies right of the middle, after T, and ends inside the view.
        assertTrue(start > timeline.getWidth() / 2f && end < timeline.getWidth());
        assertEquals(start, timeline.timeToX(slot.time), 0.5f);
        assertEquals(end - start, slot.width, 0.5f);
        assertEquals(0, slot.row);
    }

    @Test
    public void dragMovesTheDetailsClockAndTheSkyChartFollows() {
        long down = SystemClock.uptimeMillis();
        // Events at x 200 and then 140 on the same y, all sharing one down time: a single gesture
        // dragging 60 pixels to the left.
        timeline.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 30, 0));
        timeline.onTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 140, 30, 0));
        timeline.onTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, 140, 30, 0));

        // A drag to the left by 60 pixels moves the time on by 60 pixels' worth.
        long expected = T + (long) (timeline.getMillisPerPixel() * 60);
        // For example, at 6000 ms per pixel the 60 pixels add 360000 ms, six minutes after T.
        assertEquals(expected, TimeTicker.secondaryClock.timestamp());
        // Read with no looper run in between, so the chart takes the clock's new time at once.
        assertEquals(expected, ((ChartView) controller.get().findViewById(R.id.skyChartView)).time);
    }
}
