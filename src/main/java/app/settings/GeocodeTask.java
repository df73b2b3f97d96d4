/*
 * Looks up a place name off the main thread and hands its coordinates and locality back to a
 * caller. doInBackground first asks the platform Geocoder for one match. Only when that gives
 * nothing does it fetch and parse a JSON reply from the configured GEOCODE_URL. onPostExecute
 * passes the query, the address (which may be null) and the last web error to the callback, which
 * is held weakly so the task does not keep it alive.
 */
package app.settings;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.drabemex.base.App;

import app.astro.AppLog;
import app.astro.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocodeTask extends AsyncTask<Void, Void, Address> {

    public interface Callback {
        void onLocationResult(String queryText, Address result, Exception error);
    }

    public final WeakReference<Callback> callbackRef;
    public final String query;
    /**
     * Written in doInBackground and read in onPostExecute. Only web failures are stored; Geocoder
     * IOExceptions are only logged.
     */
    public volatile Exception lastError = null;

    public GeocodeTask(Callback callback, String query) {
        callbackRef = new WeakReference<>(callback);
        this.query = query;
    }

    @Override
    public Address doInBackground(Void... params) {
        Address location = null;

        try {
            Context context = App.getContext();
            if (context != null) {
                Geocoder geocoder = new Geocoder(context);
                // At most one result is requested.
                List<Address> results = geocoder.getFromLocationName(query, 1);
                if (results != null && !results.isEmpty()) {
                    location = results.get(0);
                }
            }
        } catch (IOException exc) {
            // After a Geocoder failure the web lookup still runs.
            AppLog.debugFormat("Geocoder failed to fetch location", exc);
        }

        if (location == null) {
            try {
                // A null result with a null lastError means the service answered but matched no
                // place.
                location = geocodeViaWeb(query);
            } catch (Exception exc) {
                lastError = exc;
                AppLog.debugFormat("Location service failed to fetch location", exc);
            }
        }

        return location;
    }

    @Override
    public void onPostExecute(Address location) {
        // If the callback has been garbage-collected, the result is dropped.
        Callback callback = callbackRef.get();
        if (callback != null) {
            callback.onLocationResult(query, location, lastError);
        }
    }


    public final Address geocodeViaWeb(String query) throws IOException, JSONException {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;

        try {
            // The query is URL-encoded as UTF-8, and fixed parameters are appended after it.
            URL url = new URL(Settings.GEOCODE_URL.getString() + "?address=" +
                    URLEncoder.encode(query, "UTF-8") + "&ka&sensor=false");
            reader = new BufferedReader(new InputStreamReader(url.openStream(),
                    Charset.forName("UTF-8")));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which is harmless for JSON because newlines
                // there are only whitespace.
                builder.append(line);
            }
        } finally {
            // Close errors are ignored, so the read result or the original exception is what the
            // caller sees.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }

        JSONObject answer = new JSONObject(builder.toString());
        // An empty results array means that no place matched: no address and no error.
        if (answer.getJSONArray("results").length() == 0) {
            return null;
        }
        // Only the first result is used. A missing key throws JSONException, which doInBackground
        // catches and stores in lastError.
        JSONObject result = answer.getJSONArray("results").getJSONObject(0);
        JSONObject location = result.getJSONObject("geometry")
                .getJSONObject("location");
        JSONArray addressComponents = result.getJSONArray("address_components");

        // Only latitude, longitude and locality are filled in; the other Address fields keep their
        // defaults.
        Address address = new Address(Locale.getDefault());
        address.setLatitude(location.getDouble("lat"));
        address.setLongitude(location.getDouble("lng"));

        for (int i = 0; i < addressComponents.length(); ++i) {
            JSONObject addressComponent = addressComponents.getJSONObject(i);
            JSONArray types = addressComponent.getJSONArray("types");
            // The break leaves only the inner loop, so a later component typed locality overwrites
            // an earlier one.
            for (int j = 0; j < types.length(); ++j) {
                if (types.getString(j).equals("locality")) {
                    address.setLocality(addressComponent.getString("short_name"));
                    break;
                }
            }
        }

        return address;
    }
}
