/*
 * Runs the sky chart screen: a ChartView, a block of pass-event tables and a display-mode spinner,
 * all kept in step with shared data sources. dataListener is registered in onResume and removed in
 * onPause, and its onChanged branches on which source fired. Selection changes rebuild the tables,
 * location and navigation changes move the chart, clock ticks set chart time or toggle the compass
 * warning, and setting changes redraw. updatePassTables fills the tables from either the selected
 * satellite pass or a selected body's rise, set and chart-elevation crossings, then hands the
 * selection to the chart and rebuilds its bitmap. An OrientationTracker built in onCreateView
 * feeds device orientation to the chart while the fragment is resumed.
 */
package app.ar.overlay;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drabemex.base.App;
import com.drabemex.sky_chart.ChartView;
import com.drabemex.sky_chart.PassEventsTables;
import com.drabemex.viewer.R;

import app.astro.ObserverRegistry;
import app.astro.Satellite;
import app.astro.Settings;
import app.astro.Theme;
import app.data.CometStore;
import app.data.LocationSource;
import app.data.NavLinks;
import app.data.SatelliteCache;
import app.data.SelectionStore;
import app.data.TimeTicker;
import app.orbit.ElevationCrossing;
import app.orbit.EventType;
import app.orbit.FlareEvent;
import app.orbit.MoonModel;
import app.orbit.PassEvent;
import app.orbit.Planet;
import app.orbit.PositionSource;
import app.orbit.SatellitePass;
import app.orbit.PassPoint;
import app.orbit.Sun;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SkyChartFragment extends Fragment {
    /**
     * Stays null when onCreateView had no context; onPause and onResume check for that before
     * touching sensors.
     */
    public OrientationTracker tracker = null;
    /**
     * Only the sources passed here reach onChanged, and only between register in onResume and
     * unregister in onPause.
     */
    public final ObserverRegistry.BaseListener dataListener = new ObserverRegistry.BaseListener(
            SelectionStore.INSTANCE,
            LocationSource.instance,
            NavLinks.INSTANCE,
            TimeTicker.secondaryClock,
            TimeTicker.primaryClock,
            Settings.LIVECHART_RADIO_MODE,
            Settings.MAG_LIMIT,
            Settings.MIN_ELEVATION,
            CometStore.instance
    ) {
        @Override
        public void onChanged(ObserverRegistry.Source source) {
            // Events that arrive before the view exists or after it is gone are dropped.
            View view = getView();
            if (view == null) {
                return;
            }

            ChartView chartView = view.findViewById(R.id.skyChartView);

            // Sources are compared by identity, and each event runs only the first matching
            // branch.
            if (source == SelectionStore.INSTANCE) {
                refreshPasses(SkyChartFragment.this);
            } else if (source == LocationSource.instance) {
                chartView.setLocation(NavLinks.currentUri());
            } else if (source == NavLinks.INSTANCE) {
                chartView.setLocation(NavLinks.currentUri());
                updateDisplayMode(SkyChartFragment.this, getView());
            } else if (source == TimeTicker.secondaryClock) {
                // The secondary clock drives the chart time and the current-info rows of the
                // tables.
                chartView.setTime(TimeTicker.secondaryClock.timestamp());
                PassEventsTables passTables = view.findViewById(R.id.pass_events_tables);
                passTables.updateCurrentInfo();
            } else if (source == TimeTicker.primaryClock) {
                // Each primary clock tick may start the secondary clock, and it shows the compass
                // warning only while the tracker's magneticFieldStrength is above 60.
                showCompassPrompt(SkyChartFragment.this);
                View warningView = view.findViewById(R.id.compassWarningView);
                boolean visible = tracker.magneticFieldStrength > 60.0;
                warningView.setVisibility(visible ? View.VISIBLE : View.GONE);
            } else if (source == Settings.MAG_LIMIT || source == Settings.MIN_ELEVATION || source == Settings.LIVECHART_RADIO_MODE) {
                chartView.setTime(TimeTicker.secondaryClock.timestamp());
            } else if (source == CometStore.instance) {
                chartView.rebuildBitmap();
            }
        }
    };

    /**
     * Static forwarders that let the anonymous listener call instance methods on the fragment.
     */
    public static void refreshPasses(SkyChartFragment fragment) {
        fragment.updatePassTables();
    }

    public static void updateDisplayMode(SkyChartFragment fragment, View root) {
        fragment.updateDisplayModeVisibility(root);
    }

    /**
     * Starts the secondary clock only if it is not pending, TimeTicker is not running, and the
     * selected pass is active at the primary clock time. A null fragment throws a
     * NullPointerException through throw null.
     */
    public static void showCompassPrompt(SkyChartFragment fragment) {
        if (fragment == null) {
            throw null;
        }

        long time = TimeTicker.primaryClock.timestamp();
        SatellitePass pass = SelectionStore.current().pass;
        boolean shouldStart = !TimeTicker.secondaryClock.pending &&
                !TimeTicker.running &&
                ChartView.isPassActive(pass, time);

        if (shouldStart) {
            TimeTicker.secondaryClock.start(fragment.getActivity());
        }
    }

    /**
     * Copies the text into a new SpannableString and replaces each StyleSpan with a
     * ForegroundColorSpan of the given colour over the same range. Styled runs become coloured and
     * lose their bold or italic style. Text with no StyleSpan is set back unchanged.
     */
    public final void tintSpans(TextView view, int color) {
        CharSequence text = view.getText();
        SpannableString spannable = new SpannableString(text);
        StyleSpan[] spans = spannable.getSpans(0, spannable.length(), StyleSpan.class);
        for (StyleSpan span : spans) {
            spannable.setSpan(new ForegroundColorSpan(color), spannable.getSpanStart(span), spannable.getSpanEnd(span), 0);
            spannable.removeSpan(span);
        }
        view.setText(spannable);
    }

    public final void updateDisplayModeVisibility(View root) {
        if (root == null) {
            return;
        }

        URI location = NavLinks.currentUri();
        boolean showFrame = true;
        // The frame is shown only once the app is initialized and on the sky chart or radio
        // satellite screen. URIs are compared with equals, so an equal URI built elsewhere also
        // counts.
        if (!App.initialized || (!NavLinks.SKY_CHART.equals(location) && !NavLinks.RADIO_SATS.equals(location))) {
            showFrame = false;
        }

        // When the frame is shown, the spinner inside it is too.
        View frame = root.findViewById(R.id.displayModeLayout);
        frame.setVisibility(showFrame ? View.VISIBLE : View.GONE);
    }

    public final void updatePassTables() {
        // Without a view, the table part is skipped, and the chart part at the end also needs
        // root.
        View root = getView();
        if (root != null) {
            SatellitePass selectedPass = SelectionStore.current().pass;
            PositionSource selectedBody = SelectionStore.current().body;

            View noPassView = root.findViewById(R.id.noPassView);
            // noPassView uses the selection before the Planet.get(3) filter below, so that body
            // still hides it.
            noPassView.setVisibility(selectedPass == null && selectedBody == null ? View.VISIBLE : View.GONE);

            PassEventsTables tables = root.findViewById(R.id.pass_events_tables);
            tables.updateCurrentInfo();

            Context context = tables.getContext();
            selectedPass = SelectionStore.current().pass;
            selectedBody = SelectionStore.current().body;

            // A selected body equal to Planet.get(3) is treated as no body for the tables and
            // their extras.
            if (Planet.get(3).equals(selectedBody)) {
                selectedBody = null;
            }

            TableLayout passTable = tables.findViewById(R.id.passTable);
            passTable.setVisibility(selectedPass == null && selectedBody == null ? View.GONE : View.VISIBLE);
            tables.findViewById(R.id.extrasTable).setVisibility(selectedPass == null && selectedBody == null ? View.GONE : View.VISIBLE);
            // Keeps the first two child rows and removes every later one, so rows from an earlier
            // selection do not pile up.
            while (passTable.getChildCount() > 2) {
                passTable.removeViewAt(passTable.getChildCount() - 1);
            }

            if (selectedPass != null) {
                // EXIT_SHADOW marks where the listed events start.
                EventType lastEvent = EventType.EXIT_SHADOW;
                FlareEvent flare = SelectionStore.current().flare;
                List<PassEvent> events = new ArrayList<>(selectedPass.events);
                List<PassEvent> fullEvents = new ArrayList<>(events.size());

                // The flare snapshot is merged into a fresh copy and sorted, so
                // selectedPass.events itself is not changed.
                if (flare != null) {
                    events = new ArrayList<>(selectedPass.events);
                    events.add(flare.toSnapshot());
                    Collections.sort(events);
                }

                if (!NavLinks.isRadioMode()) {
                    // Records whether any EXIT_SHADOW exists. If none does, every event up to and
                    // including the first ENTER_SHADOW is listed.
                    boolean lastExitVisible = false;
                    for (PassEvent event : events) {
                        if (event.type == lastEvent) {
                            lastExitVisible = true;
                            break;
                        }
                    }

                    boolean showEvent = false;

                    // List events from leaving the shadow up to and including entering it
                    for (PassEvent event : events) {
                        if (event.type == lastEvent) {
                            showEvent = true;
                        }

                        if (showEvent || !lastExitVisible) {
                            fullEvents.add(event);
                        }

                        if (event.type == EventType.ENTER_SHADOW) {
                            break;
                        }
                    }
                } else {
                    // In radio mode every event is listed with no shadow filter.
                    fullEvents.addAll(events);
                }

                for (PassEvent event : fullEvents) {
                    tables.addEventRow(passTable, event);
                }
            } else if (selectedBody != null) {
                long timestamp = TimeTicker.secondaryClock.timestamp();
                // 12 hours before and after the current time
                long startTime = timestamp - 43200000L;
                long endTime = timestamp + 43200000L;
                // Sun and Moon use a rise angle of −0.83°; every other body uses 0°.
                double riseAngle = Math.toRadians(selectedBody instanceof Sun || selectedBody instanceof MoonModel ? -0.83 : 0.0);
                double chartElevation = Math.toRadians(Settings.MIN_ELEVATION.getFloat());
                List<PassEvent> bodyEvents = new ArrayList<>(5);

                // The first call finds rise and set events at riseAngle; the second, with false,
                // finds crossings of the minimum chart elevation.
                bodyEvents.addAll(LocationSource.getLocationData().findEvents(
                        startTime, endTime, selectedBody, riseAngle, true));

                List<ElevationCrossing> chartCrossings = LocationSource.getLocationData()
                        .findEvents(startTime, endTime, selectedBody, chartElevation, false);

                for (ElevationCrossing crossing : chartCrossings) {
                    // A chart crossing keeps its time, body and angle but becomes CE_RISE when it
                    // was a RISE and CE_SET otherwise, so it sorts in among the rise and set
                    // events.
                    EventType type = crossing.type == EventType.RISE ? EventType.CE_RISE : EventType.CE_SET;
                    ElevationCrossing ceEvent = new ElevationCrossing(
                            crossing.time, type, crossing.positionSource, crossing.elevationAngle);
                    bodyEvents.add(ceEvent);
                }

                Collections.sort(bodyEvents);

                for (PassEvent event : bodyEvents) {
                    tables.addEventRow(passTable, event);
                }
            }

            if (selectedPass != null) {
                FlareEvent flare = SelectionStore.current().flare;
                // A flare's magnitude is used before the pass's best event. Float.MAX_VALUE is
                // treated like NaN, and either one hides the brightness row.
                PassPoint eventData = flare != null ? flare.toSnapshot() : selectedPass.getBestEvent();
                View brightnessRow = tables.findViewById(R.id.brightnessRow);
                float magnitude = eventData != null ? eventData.magnitude : Float.NaN;
                if (magnitude == Float.MAX_VALUE) {
                    magnitude = Float.NaN;
                }
                brightnessRow.setVisibility(!Float.isNaN(magnitude) ? View.VISIBLE : View.GONE);
                TextView brightnessView = tables.findViewById(R.id.brightnessView);
                brightnessView.setText(String.format(Locale.getDefault(),
                        "%.1f %s",
                        magnitude,
                        context.getString(R.string.skychart_magnitude_unit)));

                boolean showFrequencies = NavLinks.isRadioMode();
                // Frequency rows show only in radio mode and only when the string is not empty,
                // but their text is always set.
                Satellite sat = SatelliteCache.satellite(selectedPass.satellite.satelliteId);
                tables.findViewById(R.id.uplinkRow).setVisibility(!showFrequencies || sat.uplinkFrequency.isEmpty() ? View.GONE : View.VISIBLE);
                ((TextView) tables.findViewById(R.id.uplinkView)).setText(sat.uplinkFrequency);
                tables.findViewById(R.id.downlinkRow).setVisibility(!showFrequencies || sat.downlinkFrequency.isEmpty() ? View.GONE : View.VISIBLE);
                ((TextView) tables.findViewById(R.id.downlinkView)).setText(sat.downlinkFrequency);
            } else if (selectedBody != null) {
                // Brightness is shown only for planets other than Planet.get(3), and frequency
                // rows are always hidden for bodies.
                boolean showBrightness = selectedBody instanceof Planet && !Planet.get(3).equals(selectedBody);
                tables.findViewById(R.id.brightnessRow).setVisibility(showBrightness ? View.VISIBLE : View.GONE);
                tables.findViewById(R.id.uplinkRow).setVisibility(View.GONE);
                tables.findViewById(R.id.downlinkRow).setVisibility(View.GONE);
                if (showBrightness) {
                    // Magnitude is taken at the secondary clock time, the same time the chart
                    // shows.
                    float magnitude = ((Planet)selectedBody).magnitudeAt(TimeTicker.secondaryClock.timestamp());
                    TextView brightnessView = tables.findViewById(R.id.brightnessView);
                    brightnessView.setText(String.format(Locale.getDefault(),
                            "%.1f %s",
                            magnitude,
                            context.getString(R.string.skychart_magnitude_unit)));
                }
            }
        }
        // The chart is updated only after layout has given the view a width. The selection is
        // copied into the chart's fields before rebuildBitmap draws it.
        if (root != null && root.getWidth() > 0) {
            ChartView skyChart = getView().findViewById(R.id.skyChartView);
            if (skyChart == null) {
                throw null;
            }

            SelectionStore.Selection selection = SelectionStore.current();
            SatellitePass pass = selection.pass;
            FlareEvent flare = selection.flare;
            PositionSource body = selection.body;

            skyChart.selectedFlare = flare;
            skyChart.selectedPass = pass;
            skyChart.selectedBody = body;

            skyChart.rebuildBitmap();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching to container; the fragment framework adds it.
        View root = inflater.inflate(R.layout.fragment_skychart, container, false);

        Context context = getContext();
        if (context != null) {
            ChartView chartView = root.findViewById(R.id.skyChartView);
            // The tracker exists only if a context was available; otherwise sensor registration
            // is skipped. Orientation updates go to chartView.setObserver.
            tracker = new OrientationTracker(context, OrientationTracker.Mode.UI, chartView::setObserver);
        }

        // Called before any listener is registered, so the frame starts in the right state for the
        // current URI.
        updateDisplayModeVisibility(root);
        Spinner displayModeSpinner = root.findViewById(R.id.displayModeSpinner);
        // The spinner starts at the stored mode, so its first selection event keeps that mode.
        displayModeSpinner.setSelection(Settings.LIVECHART_RADIO_MODE.getBoolean() ? 1 : 0);
        displayModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any item whose id is not 0 means radio mode. A new default Selection is
                // published only when setBoolean returns true.
                boolean liveChartRadioMode = id != 0;
                if (Settings.LIVECHART_RADIO_MODE.setBoolean(liveChartRadioMode)) {
                    SelectionStore.Selection.publish(new SelectionStore.Selection());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Bold and italic parts of the warning and info texts are recoloured with theme colours
        // instead of being styled.
        TextView compassWarning = root.findViewById(R.id.compassWarningView);
        tintSpans(compassWarning, Theme.current().warningColor);

        TextView infoView = root.findViewById(R.id.infoView);
        tintSpans(infoView, Theme.current().primaryTextColor);

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes everything onResume registers: the data listener, both sensors and the chart's
        // passesListener.
        ObserverRegistry.unregister(dataListener);
        if (tracker != null) {
            tracker.sensorManager.unregisterListener(tracker);
        }
        View root = getView();
        if (root != null) {
            ChartView chartView = root.findViewById(R.id.skyChartView);
            if (chartView.passesListener != null) {
                ObserverRegistry.unregister(chartView.passesListener);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ObserverRegistry.register(dataListener);
        if (tracker != null) {
            // Accelerometer and magnetometer are both registered at SENSOR_DELAY_GAME, since the
            // tracker uses both.
            Sensor accel = tracker.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor magneticField = tracker.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            tracker.sensorManager.registerListener(tracker, accel, SensorManager.SENSOR_DELAY_GAME);
            tracker.sensorManager.registerListener(tracker, magneticField, SensorManager.SENSOR_DELAY_GAME);
        }
        View root = getView();
        if (root != null) {
            ChartView chartView = root.findViewById(R.id.skyChartView);
            // The chart gets the current time and selection before rebuildBitmap, and updateFlip
            // runs after it.
            chartView.setTime(TimeTicker.secondaryClock.timestamp());
            if (chartView.passesListener != null) {
                ObserverRegistry.register(chartView.passesListener);
            }
            SelectionStore.Selection selection = SelectionStore.current();
            SatellitePass selectedPass = selection.pass;
            FlareEvent selectedFlare = selection.flare;
            PositionSource selectedBody = selection.body;
            chartView.selectedFlare = selectedFlare;
            chartView.selectedPass = selectedPass;
            chartView.selectedBody = selectedBody;
            chartView.rebuildBitmap();
            chartView.updateFlip();
        }
        // Tables are refreshed last, after all listeners are registered.
        updatePassTables();
    }
}
