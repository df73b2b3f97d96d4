/*
 * Keeps three OrbitViewGL views (flat ground track, globe from above, globe in the orbital plane),
 * a PlanetsView and an orbit information table in step with the selected object, the observer
 * location and the secondary clock. onResume registers a listener on those sources and refreshes
 * everything once; onPause unregisters it. The view content is inflated lazily in onStart into an
 * empty root. The visible flag is set only after that inflation and gates every update method, so
 * none of them touches child views before they exist. updateViewMode also drives the shared
 * FilterStore, switching it between the satellite and planet filters.
 */
package app.orbit.gl;

import android.animation.ValueAnimator;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drabemex.orbit.OrbitViewGL;
import com.drabemex.orbit.planets.PlanetsView;
import com.drabemex.viewer.R;

import app.astro.ObserverRegistry;
import app.astro.Satellite;
import app.astro.Settings;
import app.astro.Theme;

import app.data.FilterStore;
import app.data.LocationSource;
import app.data.SelectionStore;
import app.data.TimeTicker;

import app.orbit.MoonModel;
import app.orbit.Orbit;
import app.orbit.Planet;
import app.orbit.PositionSource;
import app.orbit.Sun;
import app.orbit.TwoLineElements;

import java.util.Date;
import java.util.Locale;

public class OrbitFragment extends Fragment {
    public boolean visible = false;
    /**
     * A selection change refreshes view mode, panels and satellites and then the times as well,
     * because every source other than the location reaches updateTimes; a location change updates
     * only the ground station.
     */
    public final ObserverRegistry.BaseListener listener = new ObserverRegistry.BaseListener(
            TimeTicker.secondaryClock, LocationSource.instance, SelectionStore.INSTANCE, Settings.MIN_ELEVATION) {
        @Override
        public void onChanged(ObserverRegistry.Source source) {
            if (source == SelectionStore.INSTANCE) {
                updateViewMode();
                updateInfoPanels();
                updateSatellites();
            }
            if (source == LocationSource.instance) {
                updateGroundStation();
            } else {
                updateTimes();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_orbit, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        ObserverRegistry.unregister(listener);
        if (FilterStore.current() != FilterStore.Filter.SATELLITES) {
            FilterStore.INSTANCE.setValue(FilterStore.Filter.SATELLITES);
            TimeTicker.secondaryClock.start(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before the refresh calls means changes arriving afterwards are still
        // delivered; the five calls bring every view up to date after the time spent paused.
        ObserverRegistry.register(listener);
        updateViewMode();
        updateInfoPanels();
        updateSatellites();
        updateGroundStation();
        updateTimes();
    }

    @Override
    public void onStart() {
        // Content is inflated only into an empty root, so a repeated onStart does not add a second
        // copy; the three modes set here last for the life of that inflated content.
        ViewGroup views = (ViewGroup) getView();
        if (views != null && views.getChildCount() == 0) {
            LayoutInflater inflater = getLayoutInflater();
            inflater.inflate(R.layout.fragment_orbit_content, views, true);
            OrbitViewGL ground = views.findViewById(R.id.groundTrackViewGL);
            OrbitViewGL above = views.findViewById(R.id.orbitAboveViewGL);
            OrbitViewGL plane = views.findViewById(R.id.orbitPlaneViewGL);
            ground.setMode(OrbitViewGL.ViewMode.MAP);
            above.setMode(OrbitViewGL.ViewMode.GLOBE_ABOVE);
            plane.setMode(OrbitViewGL.ViewMode.GLOBE_PLANE);
            TextView segInfoViewGL = views.findViewById(R.id.segInfoViewGL);
            // microTextSize divided by displayDensity is passed to the one-argument setTextSize,
            // which takes scaled pixels.
            segInfoViewGL.setTextSize(Theme.current().microTextSize / Theme.current().displayDensity);
            visible = true;
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        // Only on API level N is the content torn down and visible cleared; the next onStart then
        // finds the root empty and inflates it again.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            visible = false;
            ViewGroup views = (ViewGroup) getView();
            if (views != null) {
                views.removeAllViews();
            }
        }
        super.onStop();
    }

    public final void updateGroundStation() {
        View view = getView();
        if (visible && view != null) {
            OrbitViewGL ground = view.findViewById(R.id.groundTrackViewGL);
            ground.setGroundStation(LocationSource.getLocationData());
            OrbitViewGL plane = view.findViewById(R.id.orbitPlaneViewGL);
            plane.setGroundStation(LocationSource.getLocationData());
            OrbitViewGL above = view.findViewById(R.id.orbitAboveViewGL);
            above.setGroundStation(LocationSource.getLocationData());
        }
    }

    public final void updateInfoPanels() {
        View view = getView();
        if (visible && view != null) {
            Satellite sat = SelectionStore.current().satellite;
            Orbit orbit = sat != null ? sat.getOrbit() : null;
            PositionSource body = SelectionStore.current().body;
            // The no-satellite notice shows when there is no orbit and the body is neither a
            // Planet nor a Sun.
            boolean hideInfo = orbit == null && !(body instanceof Planet) && !(body instanceof Sun);
            View noSatView = view.findViewById(R.id.noSatelliteView);
            noSatView.setVisibility(hideInfo ? View.VISIBLE : View.GONE);

            View symbolRow = view.findViewById(R.id.symbolRow);
            View periodRow = view.findViewById(R.id.periodRow);
            View velocityRow = view.findViewById(R.id.velocityRow);

            TableLayout table = view.findViewById(R.id.infoTable);
            table.setVisibility(orbit != null || body instanceof Planet ? View.VISIBLE : View.GONE);
            // With an orbit every row shows; without one only the period and velocity rows stay.
            // symbolRow's visibility is set again after the loop, so that later setting wins.
            for (int i = 0; i < table.getChildCount(); i++) {
                View child = table.getChildAt(i);
                child.setVisibility(orbit != null || child == periodRow || child == velocityRow ? View.VISIBLE : View.GONE);
            }

            symbolRow.setVisibility(body instanceof Planet ? View.VISIBLE : View.GONE);
            TextView tleView = view.findViewById(R.id.tleView);
            tleView.setVisibility(orbit != null ? View.VISIBLE : View.GONE);

            TextView segInfoView = view.findViewById(R.id.segInfoViewGL);
            segInfoView.setVisibility(orbit != null ? View.VISIBLE : View.INVISIBLE);

            TextView symbolView = view.findViewById(R.id.symbolView);
            TextView periodView = view.findViewById(R.id.periodView);
            TextView velocityView = view.findViewById(R.id.velocityView);
            long now = TimeTicker.secondaryClock.timestamp();

            Locale locale = Locale.getDefault();
            if (orbit != null) {

                // segCount rounds period/30 up to a multiple of 300 and divides by 60. A 5400 s
                // orbit gives 180, rounded to 300, so 5; 86164 s gives 2872, rounded to 3000, so
                // 50.
                double max = orbit.periodSeconds() / 30.0;
                int segCount = ((int) max + 299) / 300 * 300 / 60;
                segInfoView.setText(String.format(
                        getResources().getString(R.string.orbit_seginfo),
                        segCount));

                double orbitPeriodMinutes = orbit.periodSeconds() / 60.0;
                periodView.setText(String.format(locale, getString(R.string.orbit_period_template), orbitPeriodMinutes));

                // Velocity comes from element 1 of propagate(now, true), and the radius below
                // comes from element 0 of propagate(now, false).
                velocityView.setText(String.format(locale, getString(R.string.orbit_velocity_template), orbit.propagate(now, true)[1].magnitude()));

                double r = orbit.propagate(now, false)[0].magnitude();
                // Altitude is the radius minus Earth's equatorial radius in kilometres.
                double earthR = 6378.14;
                double height = r - earthR;
                ((TextView) view.findViewById(R.id.heightView)).setText(String.format(locale, getString(R.string.orbit_height_template), height));
                // Perigee and apogee are recomputed when older than an hour
                if (Math.abs(now - orbit.updatedAt) > DateUtils.HOUR_IN_MILLIS) {
                    orbit.updateApsides(now);
                }
                ((TextView) view.findViewById(R.id.perigeeView)).setText(String.format(locale, getString(R.string.orbit_perigee_template), orbit.perigee));
                if (Math.abs(now - orbit.updatedAt) > DateUtils.HOUR_IN_MILLIS) {
                    orbit.updateApsides(now);
                }
                ((TextView) view.findViewById(R.id.apogeeView)).setText(String.format(locale, getString(R.string.orbit_apogee_template), orbit.apogee));

                ((TextView) view.findViewById(R.id.inclinationView)).setText(String.format(locale, getString(R.string.orbit_inclination_template), orbit.elements.inclination * 180 / Math.PI));

                TwoLineElements elements = orbit.elements;
                // %n puts the platform line separator between the two element lines.
                tleView.setText(String.format("%s%n%s", elements.line1, elements.line2));
            } else if (body instanceof Planet) {
                Planet planet = (Planet) body;
                // 2π over the mean motion is the period in seconds, and 86400 × 365.2425 is the
                // number of seconds in a Gregorian year; a mean motion near 1.991e-7 rad/s gives
                // about 3.156e7 s, shown as 1.0 years.
                double period = 2 * Math.PI / planet.orbitAt(now).meanMotion;
                periodView.setText(String.format(locale, getResources().getString(R.string.orbit_years), period / (86400 * 365.2425)));
                velocityView.setText(String.format(locale, "%.1f km/s", planet.orbitAt(now).stateAt(now)[1].magnitude()));
                symbolView.setText(Planet.NAMES[planet.index]);
            }
        }
    }

    public final void updateSatellites() {
        View view = getView();
        if (visible && view != null) {
            Satellite satellite = SelectionStore.current().satellite;
            // The same Satellite, which may be null, goes to all three views.
            OrbitViewGL ground = view.findViewById(R.id.groundTrackViewGL);
            ground.setSatellite(satellite);
            OrbitViewGL plane = view.findViewById(R.id.orbitPlaneViewGL);
            plane.setSatellite(satellite);
            OrbitViewGL above = view.findViewById(R.id.orbitAboveViewGL);
            above.setSatellite(satellite);
        }
    }

    public final void updateTimes() {
        View view = getView();
        if (visible && view != null) {
            // The three orbit views get one shared Date, while the planets view takes the raw
            // millisecond timestamp.
            long now = TimeTicker.secondaryClock.timestamp();
            Date date = new Date(now);
            OrbitViewGL ground = view.findViewById(R.id.groundTrackViewGL);
            ground.setTime(date);
            OrbitViewGL plane = view.findViewById(R.id.orbitPlaneViewGL);
            plane.setTime(date);
            OrbitViewGL above = view.findViewById(R.id.orbitAboveViewGL);
            above.setTime(date);
            PlanetsView planetsView = view.findViewById(R.id.planetsView);
            planetsView.setTime(now);
        }
    }

    public final void updateViewMode() {
        View view = getView();
        if (visible && view != null) {
            PositionSource body = SelectionStore.current().body;
            // Any non-null body other than a MoonModel switches to the planets view; with no body
            // or a MoonModel the orbit views show.
            boolean usePlanetsView = body != null && !(body instanceof MoonModel);
            View orbitView = view.findViewById(R.id.orbitViews);
            orbitView.setVisibility(usePlanetsView ? View.GONE : View.VISIBLE);
            View planetsView = view.findViewById(R.id.planetsView);
            planetsView.setVisibility(usePlanetsView ? View.VISIBLE : View.GONE);
            if (usePlanetsView) {
                PlanetsView pw = view.findViewById(R.id.planetsView);
                // The zoom animation is skipped while scale is 0. Otherwise it runs for 300 ms
                // from the current scale to computeBaseScale divided by the orbit radius of planet
                // index 8 (outer planets shown) or 4 (inner), and each frame goes to
                // onScaleAnimated.
                if (pw.scale != 0) {
                    double selected = pw.computeBaseScale();
                    double other = pw.orbitRadiusOf(Planet.get(pw.showsOuterPlanets() ? 8 : 4));
                    float scaleTo = (float) (selected / other);
                    ValueAnimator complexAnimation = ValueAnimator.ofFloat(pw.scale, scaleTo);
                    complexAnimation.setDuration(300);
                    complexAnimation.addUpdateListener(animation -> pw.onScaleAnimated(animation));
                    complexAnimation.start();
                }
                pw.invalidate();
                // The filter follows which planet group the view shows; onPause later resets it to
                // SATELLITES.
                FilterStore.Filter filter = pw.showsOuterPlanets() ?
                        FilterStore.Filter.OUTER_PLANETS :
                        FilterStore.Filter.INNER_PLANETS;
                FilterStore.INSTANCE.setValue(filter);
            } else {
                FilterStore.INSTANCE.setValue(FilterStore.Filter.SATELLITES);
            }
        }
    }
}
