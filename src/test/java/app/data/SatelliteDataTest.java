/*
 * Robolectric tests of how the satellite list is fetched, cached and judged fresh, driven through
 * ViewerActivity, AppUtilsKt, SatellitesLoader and the static SatelliteCache and NetworkState.
 * Each test starts from Host.reset() with a newly started server, and tearDown undoes whatever
 * activity and server the test left behind. Background work finishes off the test thread, so the
 * tests pump the main looper in waitFor until a condition holds instead of asserting at once.
 * Downloads are counted from log lines, so every count depends on the exact tag and message the
 * loader logs.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import app.astro.Satellite;
import app.astro.Settings;
import app.util.AppUtilsKt;

import com.drabemex.observable_keys.SatellitesLoader;
import com.drabemex.proto.SatInfosMessage;
import com.drabemex.viewer.Host;
import com.drabemex.viewer.ViewerActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/**
 * The satellite list: downloaded from the stand-in server when the main screen starts without
 * usable data, kept in cacheDir/satellites.dat, loaded from there at the next start; and the
 * rules this rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class SatelliteDataTest {
    /**
     * Reassigned by anEmptyListNeverReplacesTheCache, so tearDown stops whichever server the test
     * ended with.
     */
    private StandInServer server;
    /**
     * Stays null in tests that build no activity, which is why tearDown checks it before running
     * the lifecycle down.
     */
    private ActivityController<ViewerActivity> controller;
    /**
     * The file the app reads and writes; tests check whether it exists, its modification time and
     * its exact bytes.
     */
    private File cacheFile;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // The expiry is static, so a value left by an earlier test would outlive the new test
        // instance; zeroing it gives every test the same starting point.
        NetworkState.stateExpiry = 0;
        server = Host.startStandIn();
        cacheFile = AppUtilsKt.getSatellitesCacheFile();
    }

    @After
    public void tearDown() {
        // pause, stop and destroy run in that order to take the activity back down the lifecycle
        // that setup() brought it up.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    @Test
    public void firstStartDownloadsAndCachesTheListAndAFailedDownloadKeepsIt() throws Exception {
        assertFalse(cacheFile.exists());
        // setup() takes the activity through create, start and resume; with no cache file there is
        // no usable data, so startup downloads.
        controller = Robolectric.buildActivity(ViewerActivity.class).setup();
        // Connectivity and the loaded list are set asynchronously, so the test waits for both
        // rather than for either one alone.
        waitFor(() -> NetworkState.INSTANCE.getValue() == NetworkState.Connectivity.CONNECTED
                && !SatelliteCache.satellites().isEmpty());
        assertEquals(8, SatelliteCache.satellites().size());
        assertEquals("ISS (ZARYA)", SatelliteCache.satellite(25544).name);
        // The in-memory snapshot is stamped with the file's modification time, so a later start
        // measures age from the same value.
        assertEquals(cacheFile.lastModified(), SatelliteCache.snapshot().timestamp);
        // Reading the file back gives the same eight entries, which proves the download was
        // written to disk and not only held in memory.
        assertEquals(8, AppUtilsKt.loadLocalSatellites().size());
        assertEquals(1, downloads());

        // With the server gone, a download the user asks for fails and keeps what was there.
        server.stop();
        // The snapshot object and the file bytes are captured first so assertSame and
        // Arrays.equals can show that the failed download replaced and rewrote nothing.
        SatelliteCache.Snapshot before = SatelliteCache.snapshot();
        byte[] file = Files.readAllBytes(cacheFile.toPath());
        AppUtilsKt.downloadSatellitesIfConnected();
        // With the server stopped, the failure shows up as SERVER_ERROR, and only after that is
        // the state compared.
        waitFor(() -> NetworkState.INSTANCE.getValue() == NetworkState.Connectivity.SERVER_ERROR);
        assertSame(before, SatelliteCache.snapshot());
        assertTrue(Arrays.equals(file, Files.readAllBytes(cacheFile.toPath())));
    }

    /**
     * A start with a fresh cache loads it without downloading; the reload listener it registers
     * downloads again once the data has become too old.
     */
    @Test
    public void startLoadsTheCacheAndReloadsWhenItAges() throws Exception {
        // The file is written just now, so its age is well under the limit and the start should
        // load it instead of downloading.
        writeCache(standInSatellites());
        controller = Robolectric.buildActivity(ViewerActivity.class).setup();
        waitFor(() -> !SatelliteCache.satellites().isEmpty());
        // These fields come back from the encoded file as written, including a NaN maximum
        // magnitude and hamRadio true with visible false.
        Satellite radio = SatelliteCache.satellite(43017);
        assertEquals("435.250 FM", radio.uplinkFrequency);
        assertTrue(radio.hamRadio && !radio.visible && Float.isNaN(radio.maxMagnitude));
        assertEquals(cacheFile.lastModified(), SatelliteCache.snapshot().timestamp);
        // Running 1500 ms of host time gives a download the chance to start and log before the
        // count is checked to be zero.
        Host.run(1500);
        assertEquals(0, downloads());

        // One second past the maximum age, so the stored list counts as unusable as soon as it is
        // stored.
        long old = System.currentTimeMillis() - DataFreshness.MAX_AGE_MILLIS - 1000;
        // Storing aged data is what the reload listener reacts to; it downloads again, and the
        // newer timestamp shows that the reload finished.
        SatelliteCache.store(standInSatellites(), old);
        waitFor(() -> SatelliteCache.snapshot().timestamp > old);
        assertEquals(1, downloads());
    }

    /** The attributes of a Sat tag; a tag with a bad number is skipped, the others are kept. */
    @Test
    public void xmlAttributes() throws Exception {
        List<Satellite> satellites = AppUtilsKt.parseSatellitesXml(new ByteArrayInputStream((
                "<Satellites><Sat satid=\"25544\" cat=\"12\" name=\"ISS\" alternativeNames=\"ISS; ZARYA ;Station\""
                        + " mag=\"-1.8\" maxmag=\"-100\" vis=\"1\" ham=\"TRUE\" irid=\"yes\" uplink=\"145.990 FM\"/>"
                        + "<Sat satid=\"x25\" cat=\"2\" name=\"Bad\"/>"
                        + "<sat satid=\"44713\" cat=\"1\" name=\"Starlink-1007\" maxmag=\"2.5\" irid=\"1\"/>"
                        + "<Sat satid=\"22285\" cat=\"2\" name=\"SL-16 R/B\"/><Sat satid=\"43017\" cat=\"5\"/>"
                        + "</Satellites>").getBytes(StandardCharsets.UTF_8)));
        // Five tags give four satellites: satid "x25" is not a number, so that tag alone is
        // skipped, while the lowercase sat tag and the tag with no name are kept.
        assertEquals(4, satellites.size());
        Satellite iss = satellites.get(0);
        // "ISS; ZARYA ;Station" is split on semicolons and trimmed, the entry equal to the name is
        // dropped, and the rest are joined with ", ".
        assertEquals("ZARYA, Station", iss.alternativeNames);
        assertEquals("ISS (ZARYA, Station)", iss.displayName);
        assertEquals(-1.8f, iss.magnitude, 0f);
        // A maxmag of -100 is read as NaN, while Starlink's 2.5 below is kept as given.
        assertTrue(Float.isNaN(iss.maxMagnitude));
        // vis="1" and ham="TRUE" both read as true, irid="yes" reads as false, and Starlink's
        // irid="1" reads as true.
        assertTrue(iss.visible && iss.hamRadio && !iss.iridium);
        assertEquals("145.990 FM", iss.uplinkFrequency);
        // An absent downlink attribute gives an empty string, not null.
        assertEquals("", iss.downlinkFrequency);
        Satellite starlink = satellites.get(1);
        assertEquals(2.5f, starlink.maxMagnitude, 0f);
        assertTrue(starlink.iridium && !starlink.visible);
        int[] categories = new int[4];
        for (int i = 0; i < 4; i++) {
            categories[i] = satellites.get(i).getCategoryIndex();
        }
        // cat 12, 1, 2 and 5 map to category indices 0, 7, 3 and 2, in list order.
        assertTrue(Arrays.equals(new int[] {0, 7, 3, 2}, categories));
    }

    /** A download that brings no satellites leaves the file and the loaded list alone. */
    @Test
    public void anEmptyListNeverReplacesTheCache() throws Exception {
        server.stop();
        Path empty = Files.createTempDirectory("standin");
        Files.write(empty.resolve("satellites.txt"), Collections.singletonList("# none"));
        // A server whose satellite file holds only a comment line answers successfully but with no
        // satellites.
        server = new StandInServer(empty);
        Settings.SATELLITES_URL.setString(server.satellitesUrl());
        // Storing only in memory leaves no file, so the final check shows the empty download did
        // not create one either.
        SatelliteCache.store(standInSatellites(), 1000L);
        SatelliteCache.Snapshot before = SatelliteCache.snapshot();
        // The download task runs on its own, without an activity, so nothing else can have touched
        // the list.
        new SatellitesLoader.DownloadListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The state reaches CONNECTED, so the request succeeded and the list was left alone only
        // because it was empty.
        waitFor(() -> NetworkState.INSTANCE.getValue() == NetworkState.Connectivity.CONNECTED);
        assertSame(before, SatelliteCache.snapshot());
        assertFalse(cacheFile.exists());
    }

    /** Unusable: nothing loaded, or loaded 24 hours ago or earlier. */
    @Test
    public void freshness() throws Exception {
        // Nothing has been stored yet, so the data counts as unusable.
        assertTrue(DataFreshness.isUnusable());
        long now = System.currentTimeMillis();
        SatelliteCache.store(standInSatellites(), now - 60000L);
        assertFalse(DataFreshness.isUnusable());
        // Exactly MAX_AGE_MILLIS old already counts as unusable, so the limit is inclusive.
        SatelliteCache.store(standInSatellites(), now - DataFreshness.MAX_AGE_MILLIS);
        assertTrue(DataFreshness.isUnusable());
        // An empty list is unusable even when its timestamp is the current time.
        SatelliteCache.store(Collections.<Satellite>emptyList(), now);
        assertTrue(DataFreshness.isUnusable());
    }

    /**
     * Parses the XML the server serves, giving the same list a download would bring without any
     * network.
     */
    private List<Satellite> standInSatellites() throws Exception {
        return AppUtilsKt.parseSatellitesXml(
                new ByteArrayInputStream(server.satellitesXml().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Encodes the list in the same message format the app loads at startup; the file's
     * modification time becomes its data timestamp.
     */
    private void writeCache(List<Satellite> satellites) throws Exception {
        try (FileOutputStream out = new FileOutputStream(cacheFile)) {
            SatInfosMessage.ADAPTER.encode(out, AppUtilsKt.toSatInfosMessage(satellites));
        }
    }

    /**
     * Counts only log lines under tag HABOVE whose message is exactly "Downloading satellite
     * data".
     */
    private static int downloads() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HABOVE")) {
            if (item.msg.equals("Downloading satellite data")) {
                count++;
            }
        }
        return count;
    }

    /** Runs the main looper until the condition holds, at most 10 seconds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000L;
        // The condition is checked before any waiting, so one that already holds returns at once.
        while (!condition.getAsBoolean()) {
            // Fails the test with "timed out" once ten seconds have passed without the condition
            // holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling the main looper runs results that background work has posted to it; the sleep
            // gives those threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
