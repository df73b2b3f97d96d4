/*
 * Listens to a set of sources and, on each change, passes the changed source to the owning
 * AlarmScheduler's scheduleNext, along with the stored context and the full source set, so the
 * next alarm is re-evaluated.
 */
package app.viewer;

import android.content.Context;

import app.astro.ObserverRegistry;

import java.util.Set;

public class AlarmRefreshTask extends ObserverRegistry.BaseListener {
    public final AlarmScheduler owner;
    public final Context context;
    public final Set allSources;

    public AlarmRefreshTask(AlarmScheduler owner, Set keys, Context context, Set allSources) {
        super(keys);
        this.owner = owner;
        this.context = context;
        this.allSources = allSources;
    }
    @Override
    public void onChanged(ObserverRegistry.Source key) {
        this.owner.scheduleNext(this.context, this.allSources, key);
    }
}
