/*
 * Three clocks share one static timer. start marks a clock pending and creates the timer if none
 * exists. Each second the timer posts to the activity's UI thread, which sets the current time on
 * every pending clock. stop clears a clock's flag and cancels the shared timer once no clock is
 * pending. pulse stops a clock and sets a fixed time on it.
 */
package app.data;

import android.app.Activity;

import app.astro.ObserverRegistry;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Observable clock values that update once per second to the current time while started.
 */
public class TimeTicker extends ObserverRegistry.ObservableValue {

    public static final TimeTicker primaryClock = new TimeTicker();
    public static final TimeTicker secondaryClock = new TimeTicker();
    public static final TimeTicker tertiaryClock = new TimeTicker();

    public static boolean running;
    public static Timer timer;

    public boolean pending;

    public long timestamp() {
        Long value = (Long) getValue();
        if (value == null) {
            value = System.currentTimeMillis();
            // With no value yet, the current time is stored as this clock's value and returned.
            values.put(this, value);
        }
        return value;
    }

    public void pulse(long value) {
        stop();
        setValue(value);
    }

    public synchronized void start(final Activity activity) {
        // Start a timer if necessary.
        if (timer == null) {
            final Runnable postAtTime = new Runnable() {
                public void run() {
                    Long value = System.currentTimeMillis();
                    if (primaryClock.pending) {
                        primaryClock.setValue(value);
                    }
                    if (secondaryClock.pending) {
                        secondaryClock.setValue(value);
                    }
                    if (tertiaryClock.pending) {
                        tertiaryClock.setValue(value);
                    }
                }
            };
            final TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    activity.runOnUiThread(postAtTime);
                }
            };
            timer = new Timer("timekey_timer", true);
            // The timer starts with no initial delay, then ticks every 1000 ms at a fixed rate on
            // a daemon thread.
            timer.scheduleAtFixedRate(timerTask, 0L, 1000L);
        }
        pending = true;
    }

    public synchronized void stop() {
        pending = false;
        if (timer != null) {
            // The timer is cancelled only when all three clocks are idle.
            if (!(primaryClock.pending | tertiaryClock.pending | secondaryClock.pending)) {
                timer.cancel();
                timer = null;
            }
        }
        ObserverRegistry.notifyChanged(this);
    }
}
