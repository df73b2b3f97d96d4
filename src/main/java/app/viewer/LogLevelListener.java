/*
 * Turns the chosen spinner position into a log level on the log activity and persists that level's
 * name in LOG_LEVEL. Positions 1 to 4 give DEBUG, INFO, WARNING and ERROR.
 */
package app.viewer;

import android.view.View;
import android.widget.AdapterView;

import com.drabemex.viewer.LogActivity;

import app.astro.AppLog;
import app.astro.Settings;

public class LogLevelListener implements AdapterView.OnItemSelectedListener {
    public final LogActivity activity;
    public LogLevelListener(LogActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
        switch (index) {
            case 1:
                activity.logLevel = AppLog.LogLevel.DEBUG;
                break;
            case 2:
                activity.logLevel = AppLog.LogLevel.INFO;
                break;
            case 3:
                activity.logLevel = AppLog.LogLevel.WARNING;
                break;
            case 4:
                activity.logLevel = AppLog.LogLevel.ERROR;
                break;
            // Position 0, and any position past 4, selects VERBOSE.
            default:
                activity.logLevel = AppLog.LogLevel.VERBOSE;
                break;
        }
        // The level is stored by its enum name.
        Settings.LOG_LEVEL.setString(activity.logLevel.toString());
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
