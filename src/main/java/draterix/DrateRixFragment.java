/*
 * Shows a web page of details for the selected satellite, or a prompt to select one. onResume
 * registers a listener on the selection store and refreshes, onPause unregisters it, and every
 * selection change reloads the content through updateContent. onCreateView sets up the web view,
 * its night-mode color filter and its cache. When a load fails, the web client swaps the page for
 * satellite facts built from local data plus an error or offline message. Links tapped in the page
 * open in an external viewer.
 */
package draterix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.drabemex.viewer.R;

import app.astro.ObserverRegistry;
import app.astro.Satellite;
import app.astro.Theme;
import app.data.SelectionStore;
import app.orbit.TwoLineElements;

import java.io.File;
import java.util.Locale;

public class DrateRixFragment extends Fragment {
    /**
     * This and the other two view fields stay null until onCreateView sets them, and updateContent
     * does nothing until all three are set.
     */
    public View offlineView;

    public TextView noSatelliteView;

    public WebView webView;

    public final void updateContent() {
        // This guard covers calls made before the views exist, such as a selection change arriving
        // early.
        if (webView == null || noSatelliteView == null || offlineView == null)
            return;
        Satellite satellite = SelectionStore.current().satellite;

        webView.setVisibility(satellite == null ? View.GONE : View.VISIBLE);
        noSatelliteView.setVisibility(satellite == null ? View.VISIBLE : View.GONE);
        // Any offline panel left by an earlier load error is hidden before the new load.
        offlineView.setVisibility(View.GONE);

        // The device language is sent to the page along with the satellite id.
        String language = Locale.getDefault().getLanguage();

        if (satellite != null) {
            webView.loadUrl(String.format(Locale.US,
                    "https://www.skywatch.example/app/draterix.aspx?satid=%d&cul=%s&theme=dark",
                    satellite.satelliteId, language));
        } else {
            noSatelliteView.setText(R.string.info_no_satellite);

            Drawable drawable = null;
            Context context = getContext();
            if (context != null)
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_select_sat);
            // In night mode the prompt icon is tinted with the theme's primary text color,
            // matching the web view's filter.
            if (drawable != null && Theme.getCurrentMode() == Theme.NIGHT_THEME)
                drawable.setColorFilter(new PorterDuffColorFilter(Theme.current().primaryTextColor, PorterDuff.Mode.MULTIPLY));

            // set the Drawable on the TextView
            noSatelliteView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.fragment_webview, container, false);

            offlineView = view.findViewById(R.id.offlineLayout);
            noSatelliteView = view.findViewById(R.id.textView);
            webView = (WebView)view.findViewById(R.id.webView);

            webView.setWebViewClient(new InfoWebClient());

            // In night mode the web view is drawn through a layer whose paint multiplies it by the
            // theme's primary text color.
            if (Theme.getCurrentMode() == Theme.NIGHT_THEME) {
                Paint paint = new Paint();
                paint.setColorFilter(
                        new PorterDuffColorFilter(Theme.current().primaryTextColor, PorterDuff.Mode.MULTIPLY));

                // The current layer type is kept so it can be restored if the hardware layer is
                // refused.
                int layerType = webView.getLayerType();
                try {
                    webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, paint);
                } catch (Exception e) {
                    // fall back to the previous layer type if the hardware layer is not available
                    webView.setLayerType(layerType, paint);
                }
            }
            WebSettings webSettings = webView.getSettings();
            webSettings.setBuiltInZoomControls(true);

            // html cache
            Context context = getContext();
            // Without a context, the cache settings are skipped and the web view keeps its
            // defaults.
            if (context != null) {
                File cacheLocation = new File(context.getCacheDir(), "html_cache");
                cacheLocation.mkdirs();
                webSettings.setAppCachePath(cacheLocation.getAbsolutePath());
                webSettings.setAppCacheEnabled(true);

                // When offline, cached pages are used even if stale, and the network is tried only
                // when no cache entry exists.
                webSettings.setCacheMode(isOnline() ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }

            return view;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns true when any network known to the connectivity manager is connected. It returns
     * false when there is no context or no manager.
     */
    public final boolean isOnline() {
        boolean result = false;
        Context context = getContext();
        ConnectivityManager connectivityManager =
                context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;

        if (connectivityManager != null) {
            for (NetworkInfo info : connectivityManager.getAllNetworkInfo()) {
                if (info.getState() == NetworkInfo.State.CONNECTED)
                    result = true;
            }
        }
        return result;
    }

    /**
     * Inner class so it can reach the fragment's views, strings and startActivity.
     */
    public class InfoWebClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The failed page is hidden, and the panel below shows facts that need no network.
            view.setVisibility(View.GONE);

            if (offlineView != null) {
                View contentView = getView();
                if (contentView != null && offlineView != null) {
                    Satellite satellite = SelectionStore.current().satellite;

                    // With no selection, the offline panel stays hidden and only the message view
                    // is shown.
                    offlineView.setVisibility(satellite == null ? View.GONE : View.VISIBLE);
                    noSatelliteView.setVisibility(satellite == null ? View.VISIBLE : View.GONE);

                    if (satellite != null) {
                        TextView textView = (TextView)contentView.findViewById(R.id.idView);
                        textView.setText(String.format(
                                Locale.US,
                                getString(R.string.info_norad_id),
                                satellite.satelliteId));

                        // The launch year comes from the element set's international designator.
                        TextView launchYearView = (TextView)contentView.findViewById(R.id.launchYearView);
                        launchYearView.setText(String.format(
                                Locale.US,
                                getString(R.string.info_launch_year),
                                new TwoLineElements(satellite.tle).launchYear));

                        TextView uplinkView = (TextView)contentView.findViewById(R.id.uplinkView);
                        // An empty frequency string hides its line, and a NaN magnitude hides its
                        // line in the same way.
                        uplinkView.setVisibility(satellite.uplinkFrequency.equals("") ? View.GONE : View.VISIBLE);
                        uplinkView.setText(String.format(
                                Locale.US,
                                getString(R.string.info_uplink),
                                satellite.uplinkFrequency));

                        TextView downlinkView = (TextView)contentView.findViewById(R.id.downlinkView);
                        downlinkView.setVisibility(satellite.downlinkFrequency.equals("") ? View.GONE : View.VISIBLE);
                        downlinkView.setText(String.format(
                                Locale.US,
                                getString(R.string.info_downlink),
                                satellite.downlinkFrequency));

                        TextView magnitudeView = (TextView)contentView.findViewById(R.id.magnitudeView);
                        magnitudeView.setVisibility(Float.isNaN(satellite.magnitude) ? View.GONE : View.VISIBLE);
                        magnitudeView.setText(String.format(
                                Locale.US,
                                getString(R.string.info_magnitude),
                                satellite.magnitude));

                        TextView maxMagnitudeView = (TextView)contentView.findViewById(R.id.maxMagnitudeView);
                        maxMagnitudeView.setVisibility(Float.isNaN(satellite.maxMagnitude) ? View.GONE : View.VISIBLE);
                        maxMagnitudeView.setText(String.format(
                                Locale.US,
                                getString(R.string.info_max_magnitude),
                                satellite.maxMagnitude));
                    }
                }
            }

            if (noSatelliteView != null) {
                Context context = getContext();
                // With a connection, the failure is reported as a page error with its code and
                // description; otherwise the user is asked to enable data. The built-in fallback
                // strings are used only when there is no context.
                if (isOnline()) {
                    String string = context != null ? context.getString(R.string.info_error) :
                            "Could not load details. Error: %d";

                    // The resource string must hold one integer placeholder, which receives
                    // errorCode; the description follows on a new line.
                    string = String.format(Locale.US, string, errorCode);
                    string += "\n" + description;

                    noSatelliteView.setText(string);
                } else {
                    String string = context != null ? context.getString(R.string.info_no_connection) :
                            "Enable data connection to load more details";

                    noSatelliteView.setText(string);
                }

                // The selection icon set by updateContent is removed so only the message text
                // shows.
                noSatelliteView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                noSatelliteView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation inside the page is handed to an outside viewer. Returning true
            // stops the web view from loading it itself.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        }
    }

    /**
     * Listener bound to the selection store; every change it reports runs updateContent.
     */
    public final ObserverRegistry.BaseListener satelliteListener = new ObserverRegistry.BaseListener(SelectionStore.INSTANCE) {
        @Override
        public void onChanged(ObserverRegistry.Source key) {
            updateContent();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here, paired with registering in onResume, means selection updates arrive
        // only while the fragment is resumed.
        ObserverRegistry.unregister(satelliteListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        ObserverRegistry.register(satelliteListener);

        // Refreshing on resume picks up any selection change made while paused, since no updates
        // arrived then.
        updateContent();
    }
}
