/*
 * Fills a LinearLayout inflated from view_pass_events with rows describing where a selected object
 * sits in the sky. addEventRow turns one PassEvent into a table row and appends it to a group the
 * caller supplies. The row holds a label and a formatted time, plus elevation and compass
 * direction for point or crossing events. updateCurrentInfo reads the shared secondary clock, the
 * observer location and the current selection, then shows, hides and fills the current-position,
 * range and range-rate rows. Both paths use getDirection to turn an azimuth in degrees into a name
 * from the directions array.
 */
package com.drabemex.sky_chart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.astro.Satellite;
import app.astro.Settings;
import app.astro.Theme;
import app.data.LocationSource;
import app.data.NavLinks;
import app.data.SelectionStore;
import app.data.TimeTicker;
import app.orbit.ElevationCrossing;
import app.orbit.GroundStation;
import app.orbit.Orbit;
import app.orbit.PassEvent;
import app.orbit.PassPoint;
import app.orbit.Planet;
import app.orbit.PositionSource;
import app.orbit.Sun;
import app.orbit.Vector3;

import com.drabemex.viewer.R;

import app.util.AppUtilsKt;

import java.util.Locale;

/**
 * A specialized view that displays information about a satellite event.
 */
public class PassEventsTables extends LinearLayout {
    /**
     * Inflates view_pass_events into this layout at construction, so the findViewById lookups in
     * updateCurrentInfo find their children inside this view.
     */
    public PassEventsTables(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout.inflate(getContext(), R.layout.view_pass_events, this);
    }

    public final String getDirection(double azimuth) {
        double sixteenthAz = 360.0 / 16;
        // Splits the circle into sixteen 22.5° sectors and shifts by half a sector so each name is
        // centred on its bearing. For 350°, (350 + 11.25) / 22.5 = 16.06, truncated to 16, which
        // the modulo wraps to entry 0. For 100°, it gives 4.94, which is entry 4. The array needs
        // at least sixteen entries.
        int dirIdx = (int)((azimuth + (sixteenthAz / 2)) / sixteenthAz) % 16;
        return getResources().getStringArray(R.array.directions_array)[dirIdx];
    }

    /**
     * Null events and types without a mapped label add nothing; otherwise exactly one row is
     * inflated and appended to vg.
     */
    public final void addEventRow(ViewGroup vg, PassEvent e) {
        if (e == null) return;

        int labelStringId;
        // Labels by event type ordinal
        switch (e.type.ordinal()) {
            case 0: labelStringId = R.string.skychart_rises; break;
            case 1: labelStringId = R.string.skychart_sets; break;
            case 9: labelStringId = R.string.skychart_flare; break;
            case 10: labelStringId = R.string.skychart_ce_rises; break;
            case 11: labelStringId = R.string.skychart_ce_sets; break;
            case 12: labelStringId = R.string.skychart_exits_shadow; break;
            case 13: labelStringId = R.string.skychart_enters_shadow; break;
            case 14: labelStringId = R.string.skychart_highest; break;
            // Ordinals 15 and 16 reuse the same set and rise labels as ordinals 1 and 0.
            case 15: labelStringId = R.string.skychart_sets; break;
            case 16: labelStringId = R.string.skychart_rises; break;
            default: labelStringId = -1; break;
        }

        Context context = getContext();
        if (labelStringId == -1 || context == null) return;

        Locale locale = Locale.getDefault();
        // Inflated with no parent so the row can be filled first; vg.addView attaches it only at
        // the end.
        View row = inflate(context, R.layout.row_event_table, null);

        TextView labelView = row.findViewById(R.id.labelView);
        // The two labels tied to the configured minimum elevation take it as a format argument,
        // truncated to whole degrees by the int cast.
        if (labelStringId == R.string.skychart_ce_rises || labelStringId == R.string.skychart_ce_sets) {
            labelView.setText(String.format(context.getString(labelStringId), (int) Settings.MIN_ELEVATION.getFloat()));
        } else {
            labelView.setText(labelStringId);
        }

        TextView timeView = row.findViewById(R.id.timeView);
        timeView.setText(Theme.current().timeFormat.format(e.getTime()));

        double azimuth = 0;
        double elevation = 0;
        if (e instanceof PassPoint) {
            PassPoint point = (PassPoint) e;
            elevation = Math.toDegrees(point.elevation);
            // Adding 360 before the modulo folds negative azimuths into the 0 to 360 range, so
            // −30° becomes 330°.
            azimuth = (Math.toDegrees(point.azimuth) + 360) % 360;
        } else if (e instanceof ElevationCrossing) {
            ElevationCrossing elCross = (ElevationCrossing) e;
            // Crossings carry no angles, so the position is recomputed from their source at the
            // event time and moved into the observer's local frame. Its bearing and latitude then
            // serve as azimuth and elevation.
            Vector3 pos = elCross.positionSource.positionAt(elCross.time);
            pos = LocationSource.getLocationData().toLocal(elCross.time, pos);
            azimuth = pos.bearingDegrees();
            elevation = pos.latitudeDegrees();
        }

        // Other event types leave the layout's default text in the elevation, direction and
        // azimuth cells.
        if (e instanceof PassPoint || e instanceof ElevationCrossing) {
            TextView elevationView = row.findViewById(R.id.elevationView);
            elevationView.setText(String.format(locale, "%d°", Math.round(elevation)));

            TextView directionView = row.findViewById(R.id.directionView);
            directionView.setText(String.format(locale, "%s, ", getDirection(azimuth)));

            TextView azimuthView = row.findViewById(R.id.azimuthView);
            azimuthView.setText(String.format(locale, "%d°", Math.round(azimuth)));
        }

        vg.addView(row);
    }

    /**
     * A selected satellite takes priority over a selected body; with neither, all three rows are
     * hidden. Every value is computed for the secondary clock's timestamp.
     */
    public void updateCurrentInfo() {
        Context context = getContext();
        long time = TimeTicker.secondaryClock.timestamp();
        Locale locale = Locale.getDefault();
        GroundStation ground = LocationSource.getLocationData();
        Satellite currentSat = SelectionStore.current().satellite;
        PositionSource currentObj = SelectionStore.current().body;

        TextView labelView = findViewById(R.id.currentTimeLabel);
        TextView timeView = findViewById(R.id.currentTime);
        TextView elevationView = findViewById(R.id.currentElevation);
        TextView directionView = findViewById(R.id.currentDirection);
        TextView azimuthView = findViewById(R.id.currentAzimuth);
        TextView rangeView = findViewById(R.id.rangeView);
        TextView rangeRateView;

        Orbit orbit = null;
        if (currentSat != null) {
            orbit = currentSat.getOrbit();
        }
        if (orbit != null) {
            // Element 0 is used as the satellite position and element 1 as its velocity in the
            // same frame.
            Vector3[] poses = orbit.propagate(time, true);

            Vector3 pos = ground.toLocal(time, poses[0]);
            // Any elevation of zero or above counts as reached; below it, the current, range and
            // range-rate rows are all hidden.
            boolean reachedMinimum = pos.latitudeDegrees() >= 0.0;
            boolean radioMode = NavLinks.isRadioMode();
            findViewById(R.id.currentRow).setVisibility(reachedMinimum ? View.VISIBLE : View.GONE);
            // Range and range rate additionally need NavLinks.isRadioMode(); otherwise both rows
            // stay hidden even above the horizon.
            findViewById(R.id.rangeRow).setVisibility(reachedMinimum && radioMode ? View.VISIBLE : View.GONE);
            findViewById(R.id.rangeRateRow).setVisibility(reachedMinimum && radioMode ? View.VISIBLE : View.GONE);

            if (reachedMinimum) {
                // The label choice depends on whether the secondary clock is pending.
                labelView.setText(TimeTicker.secondaryClock.pending ? R.string.skychart_current : R.string.skychart_display);
                timeView.setText(Theme.current().timeFormat.format(time));

                elevationView.setText(String.format(locale, "%d°", Math.round(pos.latitudeDegrees())));
                directionView.setText(String.format(locale, "%s, ", getDirection(pos.bearingDegrees())));
                azimuthView.setText(String.format(locale, "%d°", Math.round(pos.bearingDegrees())));
            }

            if (reachedMinimum && radioMode) {
                // Range is the length of the observer-local position vector, formatted with the km
                // string.
                rangeView.setText(String.format(locale, context.getString(R.string.skychart_km), pos.magnitude()));

                // Approximate ECEF velocity of observer: omega * r
                Vector3 velocity = poses[1];
                double EARTH_ROTATION_RATE = 7.292115815600708e-05; // rad/s
                // The observer moves on a circle around the rotation axis at speed axisDistance ×
                // ω; an axis distance of 4000 km gives about 0.29 km/s.
                double observerVel = ground.axisDistance * EARTH_ROTATION_RATE;
                // Greenwich sidereal angle plus the observer's longitude gives the observer's
                // angle around the axis, used to orient the observer's velocity.
                double theta = AppUtilsKt.getGmstRadians(time) + ground.longitude;
                double sinTheta = Math.sin(theta);
                double cosTheta = Math.cos(theta);
                // Satellite velocity relative to the observer
                double relVelX = velocity.xComponent - (cosTheta * 0.0 - sinTheta * observerVel);
                double relVelY = velocity.yComponent - (cosTheta * observerVel + sinTheta * 0.0);
                double relVelZ = velocity.zComponent - 0.0;
                // Rotated ECEF observer position vector
                Vector3 obsPos = ground.ecefPosition.rotateZ(AppUtilsKt.getGmstRadians(time));
                Vector3 curPos = poses[0];
                // Unit vector to satellite from observer location
                Vector3 diffOrientVec = curPos.subtract(obsPos).normalized();
                // The dot product below is positive while the satellite moves away and negative
                // while it approaches.
                rangeRateView = findViewById(R.id.rangeRateView);
                // Range rate: relative velocity projected onto the line of sight
                rangeRateView.setText(String.format(locale, context.getString(R.string.skychart_kms),
                        relVelX * diffOrientVec.xComponent + relVelY * diffOrientVec.yComponent
                                + relVelZ * diffOrientVec.zComponent));
            }
        } else if (currentObj != null) {
            // Selected object is not a satellite.

            Vector3 pos = ground.toLocal(time, currentObj.positionAt(time));
            boolean reachedMinimum = pos.latitudeDegrees() >= 0.0;
            // Planet number 3 is the Earth
            boolean isPlanet = (currentObj instanceof Planet) && !Planet.get(3).equals(currentObj);
            boolean isSun = currentObj instanceof Sun;
            findViewById(R.id.currentRow).setVisibility(reachedMinimum ? View.VISIBLE : View.GONE);
            // Distance is shown for planets and the Sun even below the horizon, while range rate
            // is never shown for a body.
            findViewById(R.id.rangeRow).setVisibility(isPlanet || isSun ? View.VISIBLE : View.GONE);
            findViewById(R.id.rangeRateRow).setVisibility(View.GONE);

            if (isPlanet) {
                Planet earth = Planet.get(3);
                Vector3 earthPos = earth.heliocentricPosition(time);
                Vector3 planetPos = ((Planet) currentObj).heliocentricPosition(time);
                // Earth-to-planet separation. It is divided by the kilometres in one astronomical
                // unit to match the AU format string.
                double earthPlanetDist = planetPos.subtract(earthPos).magnitude();
                rangeView.setText(String.format(locale, context.getString(R.string.skychart_au), earthPlanetDist / 1.4959787066E08));
            } else if (isSun) {
                Planet earth = Planet.get(3);
                Vector3 earthPos = earth.heliocentricPosition(time);
                // Earth's heliocentric position gives the Sun distance directly; only its x and y
                // components enter the hypotenuse.
                double sunPlanetDist = Math.hypot(earthPos.xComponent, earthPos.yComponent);
                rangeView.setText(String.format(locale, context.getString(R.string.skychart_au), sunPlanetDist / 1.4959787066E08));
            }

            if (reachedMinimum) {
                labelView.setText(TimeTicker.secondaryClock.pending ? R.string.skychart_current : R.string.skychart_display);
                timeView.setText(Theme.current().timeFormat.format(time));

                elevationView.setText(String.format(locale, "%d°", Math.round(pos.latitudeDegrees())));
                directionView.setText(String.format(locale, "%s, ", getDirection(pos.bearingDegrees())));
                azimuthView.setText(String.format(locale, "%d°", Math.round(pos.bearingDegrees())));
            }
        } else {
            // Nothing is selected, so all three rows are hidden and their text is left unchanged.
            findViewById(R.id.currentRow).setVisibility(View.GONE);
            findViewById(R.id.rangeRow).setVisibility(View.GONE);
            findViewById(R.id.rangeRateRow).setVisibility(View.GONE);
        }
    }

}
