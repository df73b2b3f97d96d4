/*
 * Shows the in-memory log filtered by a chosen level and refreshes it twice a second while the
 * activity is resumed. onResume posts updateLog to the handler, each updateLog reposts itself
 * after 500 ms, and onPause removes the pending callback to end the loop. The level comes from
 * Settings.LOG_LEVEL, and the spinner passes selections to LogLevelListener. clearLog empties the
 * memory entries and, when file logging is on, reopens the log file.
 */
package com.drabemex.viewer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import app.astro.AppLog;
import app.astro.Settings;
import app.astro.Theme;
import app.viewer.LogLevelListener;

import com.drabemex.base.App;

import java.io.Closeable;
import java.io.IOException;

public class LogActivity extends AppCompatActivity {

    /**
     * Created with no looper argument, so it posts to the thread that constructs the activity.
     */
    public final Handler handler = new Handler();
    public final Runnable refreshRunnable = this::updateLog;
    /**
     * Read at the start of every refresh, so a change shows on the next pass.
     */
    public AppLog.LogLevel logLevel = AppLog.LogLevel.DEBUG;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Theme.getCurrentMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            setTheme(R.style.NightTheme);
        }

        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_log);

        // valueOf throws if the stored string names no level.
        logLevel = AppLog.LogLevel.valueOf(Settings.LOG_LEVEL.getString());

        Spinner logLevelSpinner = findViewById(R.id.logLevelSpinner);
        // Spinner positions follow the level ordinals
        switch (logLevel.ordinal()) {
            case 4:
                logLevelSpinner.setSelection(4);
                break;
            case 3:
                logLevelSpinner.setSelection(3);
                break;
            case 2:
                logLevelSpinner.setSelection(2);
                break;
            case 1:
                logLevelSpinner.setSelection(1);
                break;
            // Ordinal 0 and any ordinal above 4 select the first spinner position.
            default:
                logLevelSpinner.setSelection(0);
                break;
        }
        logLevelSpinner.setOnItemSelectedListener(new LogLevelListener(this));

        Button clearButton = findViewById(R.id.logClearButton);
        clearButton.setOnClickListener(LogActivity::clearLog);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the callback ends the self-reposting refresh loop; without it, refreshes would
        // continue while the screen is hidden.
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Zero delay starts the loop at once; each updateLog schedules the next one.
        handler.postDelayed(refreshRunnable, 0);
    }

    public static void clearLog(View v) {
        // Locks the same list that updateLog iterates, so clearing never overlaps a refresh.
        synchronized (AppLog.memoryEntries) {
            AppLog.memoryEntries.clear();
        }

        if (AppLog.fileLoggingEnabled) {
            try {
                Closeable logFile = AppLog.logFile;
                if (logFile != null) {
                    try {
                        logFile.close();
                    } catch (IOException ignore) {
                    }
                }
                Context context = App.getContext();
                if (context != null) {
                    // Opening in MODE_PRIVATE truncates log.txt, so the file empties along with
                    // the memory list.
                    AppLog.logFile = context.openFileOutput("log.txt", Context.MODE_PRIVATE);
                }

            } catch (Exception e) {
                Log.e("HABOVE", "Failed to write log", e);
            }
        }
    }

    public final void updateLog() {
        TextView logView = findViewById(R.id.logView);
        AppLog.LogLevel logLevel = this.logLevel;
        StringBuilder logText = new StringBuilder();
        // Entries are gathered under the list's lock, and the HTML parse and view update run after
        // it is released.
        synchronized (AppLog.memoryEntries)
        {
            for (AppLog.LogEntry entry : AppLog.memoryEntries) {
                AppLog.LogLevel level = entry.level;
                // Ordinal 4 keeps only errors, 3 keeps warnings and errors, 2 drops verbose and
                // debug, 1 drops only verbose, and any other ordinal keeps every entry.
                boolean visible = true;
                // Filter by the ordinal of the selected level
                switch (logLevel.ordinal()) {
                    case 4:
                        visible = level == AppLog.LogLevel.ERROR;
                        break;
                    case 3:
                        visible = level == AppLog.LogLevel.WARNING || level == AppLog.LogLevel.ERROR;
                        break;
                    case 2:
                        visible = level != AppLog.LogLevel.VERBOSE && level != AppLog.LogLevel.DEBUG;
                        break;
                    case 1:
                        visible = level != AppLog.LogLevel.VERBOSE;
                        break;
                }
                if (visible) {
                    // Texts are joined without separators, so any line breaks must come from the
                    // HTML inside each entry.
                    logText.append(entry.text);
                }
            }
        }

        //noinspection deprecation
        Spanned html = Html.fromHtml(logText.toString());
        logView.setText(html);

        // Reposting at the end keeps the refresh running about every 500 ms until onPause removes
        // it.
        handler.postDelayed(refreshRunnable, 500);
    }
}
