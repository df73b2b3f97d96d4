/*
 * Robolectric tests of the info tab of DetailsScreen, each opening a fresh screen and reading the
 * views of its activity. One test expects the WebView to be shown with its page URL, one removes
 * the network and feeds the WebView client a load error to get the local satellite fields, and one
 * opens a selection that is not a satellite and expects a prompt and no load.
 */
package draterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.drabemex.viewer.R;

import app.ar.overlay.DetailsScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The info tab of the details screen. The WebView loads nothing here: the tests check
 * the URL handed to it and play its load error themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class DrateRixFragmentTest {
    private DetailsScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = new DetailsScreen();
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so the screen is closed before the next test builds
        // its own.
        screen.close();
    }

    @Test
    public void infoTabAsksForTheSelectedSatellitesPage() throws Exception {
        screen.open(DetailsScreen.ISS_PASS, 0, 2);
        WebView webView = screen.activity.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, webView.getVisibility());
        // Compared as one whole string, so the order of satid, cul and theme and each of their
        // values must match exactly.
        assertEquals("https://www.skywatch.example/app/draterix.aspx?satid=25544&cul=en&theme=dark", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void offlineInfoTabShowsTheSatellitesLocalDetails() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) screen.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed before open, so whatever the screen checks while opening already
        // sees no connection.
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        screen.open(DetailsScreen.ISS_PASS, 0, 2);
        WebView webView = screen.activity.findViewById(R.id.webView);
        // What the WebView reports when it cannot reach the page.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP,
                "net::ERR_INTERNET_DISCONNECTED", shadowOf(webView).getLastLoadedUrl());

        // Only after that error may the view switch: the WebView hidden and the offline layout
        // shown with the satellite's stored fields.
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.offlineLayout).getVisibility());
        assertEquals("NORAD ID: 25544", text(R.id.idView));
        assertEquals("Launch year: 1998", text(R.id.launchYearView));
        assertEquals("Uplink: 145.990 FM", text(R.id.uplinkView));
        assertEquals("Magnitude: -1.8", text(R.id.magnitudeView));
        assertEquals("Brightest magnitude: -3.9", text(R.id.maxMagnitudeView));
        // Compared with the resource rather than a literal, so the check holds whatever text that
        // string has.
        assertEquals(screen.activity.getString(R.string.info_no_connection), text(R.id.textView));
    }

    @Test
    public void infoTabWithoutSelectionShowsThePrompt() throws Exception {
        screen.open("detail://skychart", 0, 2);
        TextView prompt = screen.activity.findViewById(R.id.textView);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(screen.activity.getString(R.string.info_no_satellite), prompt.getText().toString());
        // Index 3 of getCompoundDrawables is the bottom drawable, so the prompt must carry an
        // image under its text.
        assertNotNull(prompt.getCompoundDrawables()[3]);
        WebView webView = screen.activity.findViewById(R.id.webView);
        assertEquals(View.GONE, webView.getVisibility());
        // Null shows loadUrl was never called, not merely that the WebView is hidden.
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    private String text(int id) {
        return ((TextView) screen.activity.findViewById(id)).getText().toString();
    }
}
