/*
 * A dialog preference for choosing the ground station location in one of three modes: 1 is address
 * search, 2 is typed coordinates, and any other value is GPS. The result is stored in
 * AppSettings.locationMode and GroundStationSource, not by the preference. While the dialog is
 * open, editing is true, and lookup or parse results only change the pending location shown in the
 * dialog. After the dialog closes, the same calls write straight to the settings. onBindDialogView
 * loads the stored state and wires the radio group and both inputs to this object, and
 * onDialogClosed commits on confirm.
 */
package com.drabemex.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.satellite.orbit.GeoLocation;
import com.drabemex.base.AppSettings;
import com.drabemex.base.CoordinateParser;
import com.drabemex.base.TaskRunner;
import com.drabemex.observable_keys.GroundStationSource;
import com.drabemex.viewer.R;

import java.util.Locale;

public class LocationSettingControl extends DialogPreference {

	/**
	 * Kept for resource lookups in formatLocation.
	 */
	final Context context;

	// FIELDS --------------------------------------------------------------------------------------

	boolean editing = false;
	/**
	 * Null until the dialog is first bound. searchAddress, applyCoordinates and
	 * updateInputVisibility dereference it without a check.
	 */
	View dialogView;
	/**
	 * Pending location while editing. It becomes null if a lookup delivers null, which makes
	 * onDialogClosed resolve the typed input instead.
	 */
	GeoLocation location;
	/**
	 * Pending mode, also used as an index into location_mode_array.
	 */
	int mode;

	// CONSTRUCTION --------------------------------------------------------------------------------

	public LocationSettingControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setPersistent(false);
		setDialogLayoutResource(R.layout.dialog_location);
		updateSummary();
	}

	// IMPLEMENTATION ------------------------------------------------------------------------------

	private String formatLocation(int mode, GeoLocation location) {
		String[] modes = context.getResources().getStringArray(R.array.location_mode_array);
		// mode must be a valid index into the string array, or this throws.
		String prefix = modes[mode];
		// The place name is shown only in address mode with a non-empty name. For example,
		// "prefix: Name (48.137 11.575)"; otherwise the output is "prefix: 48.137 11.575", always
		// with three decimals and US formatting.
		if (mode == 1 && !location.getName().isEmpty()) {
			return String.format(Locale.US, "%s: %s (%.03f %.03f)",
					prefix, location.getName(), location.getLatitude(), location.getLongitude());
		} else {
			return String.format(Locale.US, "%s: %.03f %.03f",
					prefix, location.getLatitude(), location.getLongitude());
		}
	}

	final void searchAddress() {
		EditText etAddress = (EditText)dialogView.findViewById(R.id.addressInput);
		// The current address text is the single task argument.
		TaskRunner.getInstance().execute(new AddressLookupTask(this),
				new String[]{etAddress.getText().toString()});
	}

	/**
	 * While editing, any result, including null, replaces the pending location and refreshes the
	 * dialog text. Once the dialog is closed, only a non-null location is committed, together with
	 * the current mode, and the summary is rebuilt.
	 */
	final void applyLocation(GeoLocation newLocation) {
		if (editing) {
			location = newLocation;
			updateLocationView();
		} else {
			if (newLocation != null) {
				AppSettings.getInstance().locationMode.setInt(mode);
				GroundStationSource.setLocation(newLocation);
				updateSummary();
			}
		}
	}

	/**
	 * Unparseable text returns false and changes nothing. A parsed point is built with 0.0 as its
	 * third GeoLocation argument.
	 */
	final boolean applyCoordinates() {
		EditText etCoords = (EditText)dialogView.findViewById(R.id.coordinatesInput);
		CoordinateParser parser = CoordinateParser.parse(etCoords.getText().toString());
		if (parser != null) {
			applyLocation(new GeoLocation(parser.latitude, parser.longitude, 0.0));
			return true;
		}
		return false;
	}

	/**
	 * Address input is visible only in mode 1 and coordinate input only in mode 2, so GPS mode
	 * hides both.
	 */
	final void updateInputVisibility() {
		dialogView.findViewById(R.id.addressLayout)
				.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
		dialogView.findViewById(R.id.coordinatesLayout)
				.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
	}

	final void updateLocationView() {
		// Skipped before the dialog is bound and while no location is pending.
		if (location != null && dialogView != null) {
			String summary = formatLocation(mode, location);
			TextView summaryView = (TextView)dialogView.findViewById(R.id.locationDataView);
			summaryView.setText(summary);
		}
	}

	private void updateSummary() {
		AppSettings settings = AppSettings.getInstance();
		// Reads the committed values, not the pending ones, so the summary changes only after a
		// commit.
		setSummary(formatLocation(settings.locationMode.getInt(), GroundStationSource.getLocation()));
	}

	// Overridden ----------------------------------------------------------------------------------

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		dialogView = view;

		// Set first so that callbacks from now on only touch the pending fields.
		editing = true;
		// Pending fields start from the stored state, so cancelling simply discards them.
		location = GroundStationSource.getLocation();
		mode = AppSettings.getInstance().locationMode.getInt();

		RadioGroup group = (RadioGroup)dialogView.findViewById(R.id.location_mode);
		// The button is checked before the change listener is attached, so the initial check does
		// not reach the listener. Unknown stored values select GPS.
		switch (AppSettings.getInstance().locationMode.getInt()) {
		case 1:
			group.check(R.id.location_mode_address);
			break;
		case 2:
			group.check(R.id.location_mode_coordinates);
			break;
		default:
			group.check(R.id.location_mode_gps);
			break;
		}

		((RadioGroup)dialogView.findViewById(R.id.location_mode)).setOnCheckedChangeListener(
				new LocationModeChangeListener(this));

		// Matches input visibility and the location text to the loaded mode.
		updateInputVisibility();
		updateLocationView();

		((EditText)dialogView.findViewById(R.id.addressInput)).setOnEditorActionListener(
				new AddressEditorListener(this));

		((EditText)dialogView.findViewById(R.id.coordinatesInput)).setOnEditorActionListener(
				new CoordinatesEditorListener(this));
	}

	@Override
	protected void onDialogClosed(boolean result) {
		super.onDialogClosed(result);
		// Cleared before the results below so that applyLocation, reached from searchAddress or
		// applyCoordinates, commits directly instead of only updating the dialog.
		editing = false;
		if (result) {
			// A pending location is committed as is. Without one, address and coordinate modes try
			// to resolve whatever was typed; in GPS mode nothing is written.
			if (location != null) {
				AppSettings.getInstance().locationMode.setInt(mode);
				GroundStationSource.setLocation(location);
			} else if (mode == 1) {
				searchAddress();
			} else if (mode == 2) {
				applyCoordinates();
			}

			// On cancel neither the settings nor the summary change.
			updateSummary();
		}
	}

}
