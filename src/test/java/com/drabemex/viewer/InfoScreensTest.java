/*
 * Robolectric tests for three secondary screens: LogActivity's level filter and clear button,
 * AboutActivity's labels and up button, and UpdateDialogActivity together with the start-up check
 * that opens it. Each test begins from Host.reset and a freshly started server. runMainScreen
 * opens and closes ViewerActivity, so its start-up logging and its update-notes check have
 * happened before the screen under test is examined.
 */
package com.drabemex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import app.astro.Settings;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/**
 * The log, about and update-notes screens.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    /**
     * Started per test in setUp and stopped in tearDown.
     */
    StandInServer server;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        server = Host.startStandIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the main screen, lets it load, and closes it again. */
    static void runMainScreen() throws InterruptedException {
        ActivityController<ViewerActivity> controller = Robolectric.buildActivity(ViewerActivity.class).setup();
        // 300 ms of looper time lets start-up work, such as the download attempt the log test
        // finds in the log, post its results before the screen is closed.
        Host.run(300);
        controller.pause().stop().destroy();
    }

    /**
     * AppLog reads LOG_PROVIDE_CONSOLE once, when the process first logs: a user switches it on
     * and starts the app again. A config of its own gives this test a sandbox of its own, which
     * stands for that new process.
     */
    @Test
    @Config(instrumentedPackages = "com.drabemex.viewer.freshprocess")
    public void logListsWhatTheAppLoggedByLevelAndClears() throws Exception {
        Settings.LOG_PROVIDE_CONSOLE.setBoolean(true);
        runMainScreen();
        ActivityController<LogActivity> controller = Robolectric.buildActivity(LogActivity.class).setup();
        LogActivity activity = controller.get();
        // Calls updateLog before reading the view, so each call sees the current level and
        // contents; the first assert calls it twice, once more for its message.
        Supplier<String> log = () -> {
            activity.updateLog();
            return ((TextView) activity.findViewById(R.id.logView)).getText().toString();
        };
        Spinner level = activity.findViewById(R.id.logLevelSpinner);
        // Debug is the stored level: information shows, verbose entries do not.
        assertEquals(1, level.getSelectedItemPosition());
        assertTrue(log.get(), log.get().contains("No satellite data stored"));
        assertFalse(log.get().contains("Downloading satellite data"));

        level.setSelection(0);
        // The looper run lets the spinner's selection listener store the level before the log is
        // read.
        Host.run(50);
        assertTrue(log.get().contains("Downloading satellite data"));
        // Position 3 stores WARNING, and the view then comes out empty, so none of the entries
        // logged by the main screen reach that level.
        level.setSelection(3);
        Host.run(50);
        assertEquals("WARNING", Settings.LOG_LEVEL.getString());
        assertEquals("", log.get());

        // Back to the most verbose level, so an empty view after clearing shows the entries are
        // gone rather than filtered out.
        level.setSelection(0);
        Host.run(50);
        activity.findViewById(R.id.logClearButton).performClick();
        assertEquals("", log.get());
        controller.pause().stop().destroy();
    }

    @Test
    public void aboutShowsVersionAuthorsAndNoEmptyTranslatorRow() {
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();
        AboutActivity activity = controller.get();
        assertEquals("Drabemex Viewer v1.69", ((TextView) activity.findViewById(R.id.titleView)).getText().toString());
        assertEquals("Alex Sample", ((TextView) activity.findViewById(R.id.calculationsAuthorView)).getText().toString());
        assertEquals("Sam Example", ((TextView) activity.findViewById(R.id.guiAuthorView)).getText().toString());
        // An empty translator entry hides the whole row, not only its text.
        assertEquals(View.GONE, activity.findViewById(R.id.translationAuthorRow).getVisibility());
        // android.R.id.home is the toolbar's up button.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        controller.destroy();
    }

    @Test
    public void updateNotesShowOnceForANewMessageAndClose() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // DISPLAYED_MSG_HASH holds String.hashCode of the notes text, so any change to the text
        // counts as a new message.
        int hash = app.getString(R.string.dialog_update_message).hashCode();
        // A fresh install records the message without showing it.
        runMainScreen();
        assertEquals(hash, Settings.DISPLAYED_MSG_HASH.getInt());
        // getNextStartedActivity also removes the intent it returns, so each check sees only
        // activities started since the one before.
        assertNull(shadowOf(app).getNextStartedActivity());

        // After an update the older message's hash is stored: the notes show on the first start only.
        Settings.DISPLAYED_MSG_HASH.setInt("Older notes".hashCode());
        // With a different hash stored, this start opens the notes and stores the current hash, so
        // the third start below opens nothing.
        runMainScreen();
        assertEquals(UpdateDialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(hash, Settings.DISPLAYED_MSG_HASH.getInt());
        runMainScreen();
        assertNull(shadowOf(app).getNextStartedActivity());

        ActivityController<UpdateDialogActivity> controller = Robolectric.buildActivity(UpdateDialogActivity.class).setup();
        UpdateDialogActivity dialog = controller.get();
        assertEquals("Updated to version 1.69", ((TextView) dialog.findViewById(R.id.titleView)).getText().toString());
        assertEquals(app.getString(R.string.dialog_update_message), ((TextView) dialog.findViewById(R.id.contentView)).getText().toString());
        dialog.findViewById(R.id.closeButton).performClick();
        assertTrue(dialog.isFinishing());
        controller.destroy();
    }
}
