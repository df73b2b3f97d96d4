/*
 * Keeps the network connectivity state as an observable value that expires. setState stores the
 * state along with a lifetime that depends on it. A listener on the primary clock queries the
 * system again once that lifetime has passed. checkConnectivity yields only CONNECTED or
 * DISCONNECTED, so the other states must be set by callers.
 */
package app.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.astro.ObserverRegistry;

import com.drabemex.base.App;

public class NetworkState extends ObserverRegistry.ObservableValue {
    public static final NetworkState INSTANCE = new NetworkState();
    /**
     * Epoch milliseconds after which the state is stale; the initial 0 makes the first clock tick
     * recheck.
     */
    public static long stateExpiry = 0L;

    public enum Connectivity {CONNECTED, DISCONNECTED, LOADING, NETWORK_ERROR, SERVER_ERROR}

    public NetworkState() {
        // Recompute the state at the primary "clock" expiry, if needed.
        ObserverRegistry.register(new ObserverRegistry.BaseListener(TimeTicker.primaryClock) {
            @Override
            public void onChanged(ObserverRegistry.Source source) {
                if (System.currentTimeMillis() > stateExpiry) {
                    checkConnectivity();
                }
            }
        });
    }

    public static Connectivity current() {
        Connectivity state = (Connectivity) INSTANCE.getValue();
        return (state == null) ? checkConnectivity() : state;
    }

    public static void setState(final Connectivity state) {
        // Set automatic expiry on network state...
        INSTANCE.setValue(state);
        long now = System.currentTimeMillis();
        // Lifetimes are 5 minutes for CONNECTED and LOADING, 15 seconds for DISCONNECTED, and 30
        // seconds for the two error states.
        switch (state) {
            case CONNECTED:
            case LOADING:
                stateExpiry = (now + (5 * 60 * 1000));
                break;
            case DISCONNECTED:
                stateExpiry = (now + (15 * 1000));
                break;
            case NETWORK_ERROR:
            case SERVER_ERROR:
                stateExpiry = (now + (30 * 1000));
                break;
        }
    }

    public static Connectivity checkConnectivity() {
        ConnectivityManager connectivityManager = null;
        final Context context = App.getContext();
        if (context != null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        // A missing context, a missing service or no active network all count as disconnected.
        NetworkInfo netInfo = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
        boolean isOnline = (netInfo != null) && netInfo.isConnected();
        Connectivity state = isOnline ? Connectivity.CONNECTED : Connectivity.DISCONNECTED;
        setState(state);
        return state;
    }
}
