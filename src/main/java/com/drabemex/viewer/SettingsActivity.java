/*
 * Shows and edits the viewer's settings. Each spinner, the checkbox and both text inputs start
 * from a stored Settings value, and each gets a listener object that is handed this activity. Two
 * text views show the current location and the satellite data date. The theme is applied before
 * the layout is built, and two preference fragments are added below the controls. One
 * ObserverRegistry listener is registered while the activity is resumed.
 */
package com.drabemex.viewer;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.NavUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.astro.ObserverRegistry;
import app.astro.Settings;
import app.astro.Theme;
import app.data.LocationSource;
import app.data.SatelliteCache;
import app.orbit.GroundStation;
import app.settings.AlarmSettings;
import app.settings.DrateRixSettingsFragment;

import java.util.Locale;

public class SettingsActivity extends androidx.appcompat.app.AppCompatActivity {
  /**
   * Created once per activity, so the same instance is passed to both register and unregister.
   */
  private final ObserverRegistry.Listener updateListener = new SettingsChangeListener(this);

  // Maps a magnitudes spinner position to its magnitude value.
  float magnitudeForIndex(int index) {
    // Only positions 0 to 6 have a value; any other position, including 7, yields NaN.
    switch (index) {
      case 0:
        return 1.0F;
      case 1:
        return 2.0F;
      case 2:
        return 3.0F;
      case 3:
        return 3.5F;
      case 4:
        return 4.0F;
      case 5:
        return 4.5F;
      case 6:
        return 5.0F;
      default:
        return Float.NaN;
    }
  }

  /**
   * Doubling the magnitude and truncating makes half steps into whole numbers. For example, 3.5
   * becomes 7, giving index 3, and 4.3 becomes 8.6, then 8, giving index 4. Case 10 falls through
   * to return 6. Any other value, such as 6.0 (which becomes 12), gives 7.
   */
  private int indexForMagnitude(float magnitude) {
    switch ((int)(2.0F * magnitude)) {
      default:
        return 7;
      case 2:
        return 0;
      case 4:
        return 1;
      case 6:
        return 2;
      case 7:
        return 3;
      case 8:
        return 4;
      case 9:
        return 5;
      case 10:
    }
    return 6;
  }

  private void setupSpinner(Spinner spinner, int arrayResId, int selection) {
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, arrayResId, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    // A selection outside the adapter's item range is skipped, so the spinner keeps its default
    // position.
    if (selection >= 0 && selection < adapter.getCount())
      spinner.setSelection(selection);
  }

  private void initControls() {
    Spinner themeSpinner = (Spinner) findViewById(R.id.themeSpinner);
    // Night mode selects position 0, any other state position 1.
    setupSpinner(themeSpinner, R.array.themes_array, Settings.NIGHT_MODE.getBoolean() ? 0 : 1);
    themeSpinner.setOnItemSelectedListener(new ThemeSelectedListener(this));
    Spinner skychartSpinner = (Spinner) findViewById(R.id.skychartSpinner);
    setupSpinner(skychartSpinner, R.array.skychart_projection_array, Settings.SKYCHART_MODE.getInt());
    skychartSpinner.setOnItemSelectedListener(new SkychartSelectedListener(this));
    Spinner magnitudeSpinner = (Spinner) findViewById(R.id.magnitudeSpinner);
    setupSpinner(magnitudeSpinner, R.array.magnitudes_array, indexForMagnitude(Settings.MAG_LIMIT.getFloat()));
    magnitudeSpinner.setOnItemSelectedListener(new MagnitudeSelectedListener(this));
    Spinner elevationSpinner = (Spinner) findViewById(R.id.elevationSpinner);
    // The cast applies to the float before the division, so 15 degrees gives index 3 and 12.5
    // gives 12, then index 2.
    setupSpinner(elevationSpinner, R.array.elevations_array, (int) Settings.MIN_ELEVATION.getFloat() / 5);
    elevationSpinner.setOnItemSelectedListener(new ElevationSelectedListener(this));
    CheckBox issPassesCheckbox = (CheckBox) findViewById(R.id.issPassesCB);
    issPassesCheckbox.setChecked(Settings.ISS_VISIBLE_PASSES_ONLY.getBoolean());
    issPassesCheckbox.setOnCheckedChangeListener(new IssPassesCheckedListener(this));
    EditText addressInput = (EditText) findViewById(R.id.addressInput);
    View coordinatesLayout = findViewById(R.id.coordinatesLayout);
    Spinner locationModeSpinner = (Spinner) findViewById(R.id.locationModeSpinner);
    setupSpinner(locationModeSpinner, R.array.location_modes_array, Settings.LOCATION_MODE.getInt());
    // Besides the activity, this listener receives the address input and the coordinates layout
    // views.
    locationModeSpinner.setOnItemSelectedListener(new LocationModeSelectedListener(this, addressInput, coordinatesLayout));
    addressInput.setOnEditorActionListener(new AddressActionListener(this, addressInput));
    ((EditText) findViewById(R.id.coordinatesInput)).setOnEditorActionListener(new CoordinatesActionListener(this));
    ((TextView) findViewById(R.id.coordinateFormatsButton)).setOnClickListener(new CoordinateFormatsClickListener(this));
    // Fills the location and data-date text views from current values before the download button
    // is wired.
    showLocation();
    showDraterixDate();
    ((Button) findViewById(R.id.downloadButton)).setOnClickListener(new DownloadClickListener(this));
  }

  /**
   * Not private, so code outside this class in the same package can refresh the label. Locale.US
   * keeps a dot as the decimal separator on every device. An empty name shows only the
   * coordinates, to three decimals.
   */
  final void showLocation() {
    GroundStation location = LocationSource.getLocationData();
    TextView locationView = (TextView) findViewById(R.id.locationDataView);
    if (!location.name.isEmpty()) {
      locationView.setText(String.format(Locale.US, "%s (%.03f %.03f)", location.name, location.getLatitude(), location.getLongitude()));
    } else {
      locationView.setText(String.format(Locale.US, "%.03f %.03f", location.getLatitude(), location.getLongitude()));
    }
  }

  /**
   * Appends the cached snapshot's timestamp, formatted with the current theme's date format, to
   * the label string.
   */
  final void showDraterixDate() {
    ((TextView) findViewById(R.id.draterixDataView)).setText(getString(R.string.settings_draterix_date) + Theme.current().dateFormat.format(SatelliteCache.snapshot().timestamp));
  }

  @Override
  protected void onCreate(Bundle bundle) {
    // setTheme must run before super.onCreate and setContentView so the inflated views use it.
    // Modes other than these two keep the activity's default theme.
    switch (Theme.getCurrentMode()) {
      case 1:
        setTheme(R.style.LightTheme);
        break;
      case Theme.NIGHT_THEME:
        setTheme(R.style.NightTheme);
        break;
    }
    super.onCreate(bundle);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setContentView(R.layout.activity_settings);
    initControls();
    // The current preference screens sit below the controls.
    if (bundle == null) {
      // Runs only on first creation. After recreation the fragment manager restores these
      // fragments, so adding them again would duplicate them.
      getSupportFragmentManager().beginTransaction()
          .add(R.id.drateRixSettingsContainer, new DrateRixSettingsFragment())
          .add(R.id.alarmSettingsContainer, new AlarmSettings())
          .commit();
    }
  }

  // The menu key on LG devices running API 16 is handled here and opens the options menu on key up.
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Consuming the key down stops the default handling, so only the key up acts. Other keys and
    // devices go to the superclass.
    if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && Build.MANUFACTURER.compareTo("LGE") == 0)
      return true;
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && Build.MANUFACTURER.compareTo("LGE") == 0) {
      openOptionsMenu();
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Up navigation always returns to ViewerActivity.
        NavUtils.navigateUpTo(this, new Intent(this, ViewerActivity.class));
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Paired with onResume, so the listener receives updates only while this screen is in the
    // foreground.
    ObserverRegistry.unregister(updateListener);
  }

  @Override
  public void onResume() {
    super.onResume();
    ObserverRegistry.register(updateListener);
  }
}
