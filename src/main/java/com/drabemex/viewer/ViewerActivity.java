/*
 * Drives the main screen from the current NavLinks URI. open publishes the URI's selection, makes
 * it current, sets the details clock, and then shows either a DetailsFragment or a list built by
 * showList and buildContent. navigate adds a history entry on top of open, and onBackPressed pops
 * it. onCreate registers settingsListener and starts satellite loading. onResume and onPause start
 * and stop the three TimeTicker clocks, and onDestroy unregisters every listener the activity
 * still holds.
 */
package com.drabemex.viewer;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.astro.ObserverRegistry;
import app.astro.Settings;
import app.astro.Theme;
import app.data.CometStore;
import app.data.LoadSatellitesTask;
import app.data.NavLinks;
import app.data.NetworkState;
import app.data.ReloadListener;
import app.data.SatelliteCache;
import app.data.SelectionStore;
import app.data.TimeTicker;
import app.list.ContentAdapter;
import app.list.ListContent;
import app.list.ListItem;
import app.list.SatelliteList;
import app.orbit.SatellitePass;
import app.viewer.AlarmScheduler;
import app.viewer.DetailsFragment;
import app.viewer.FilterView;

import com.drabemex.base.App;
import com.drabemex.settings.LocationSettingsActivity;
import com.drabemex.sky_chart.ChartView;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;

/**
 * The main screen. It shows the list or the details of the current NavLinks URI, keeps the
 * selection in step with it, runs the clocks and loads the satellites.
 */
public class ViewerActivity extends AppCompatActivity {
    /**
     * Back stack of earlier URIs: navigate pushes onto the front and onBackPressed pops from it.
     * Reopening from Back pushes nothing, so the stack only shrinks there.
     */
    public final Deque<URI> history = new ArrayDeque<>();

    public ListView listView;
    public ContentAdapter adapter;
    public EditText searchInput;
    public Button passesButton;
    public FilterView filterView;
    /**
     * Created in onCreate for the load task and unregistered in onDestroy.
     */
    public ReloadListener reloadListener;
    /**
     * At most one is registered at a time, because buildContent unregisters the old one before
     * registering its replacement.
     */
    public ObserverRegistry.BaseListener contentListener;
    /**
     * The startOfHour value the current list content was built from, compared on each tertiary
     * clock tick.
     */
    public long contentStart;

    /**
     * Rebuilds the screen when the night mode changes, shows the filter bar while categories are
     * displayed, and selects again from the current URI once the satellites are loaded (a URI
     * opened before that found none), setting the details clock to what it selects.
     */
    public final ObserverRegistry.BaseListener settingsListener = new ObserverRegistry.BaseListener(
            Settings.NIGHT_MODE, Settings.DISPLAY_CATEGORIES, SatelliteCache.INSTANCE) {
        @Override
        public void onChanged(ObserverRegistry.Source source) {
            // NIGHT_MODE rebuilds the whole activity. A cache change reselects from the current
            // URI. The remaining source, DISPLAY_CATEGORIES, only toggles the filter bar.
            if (source == Settings.NIGHT_MODE) {
                recreate();
            } else if (source == SatelliteCache.INSTANCE) {
                SelectionStore.Selection.publish(selectionFor(NavLinks.currentUri()));
                setDetailsClock();
            } else {
                updateFilterBar();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, so that the views
        // inflate with it.
        if (Theme.getCurrentMode() == Theme.NIGHT_THEME) {
            setTheme(R.style.NightTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer);
        App.initialized = true;

        listView = findViewById(R.id.listView);
        listView.setFastScrollEnabled(true);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ListItem item = adapter.getItem(position);
            // A null item ends the click without a navigation or a history entry.
            if (item != null) {
                // Back to the list shows this row highlighted.
                adapter.currentItem = item;
                navigate(item.getUri());
            }
        });
        // A long press picks satellites of the catalogue for one combined pass list.
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            ListItem item = adapter.getItem(position);
            // The long press toggles the row's selected state, and the button then shows the new
            // count.
            adapter.setSelected(parent, item, !adapter.isSelected(item));
            updatePassesButton();
            // The return value tells the list whether the long press was consumed; non-selectable
            // or null items report false.
            return item != null && item.isSelectable();
        });

        searchInput = findViewById(R.id.searchInput);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // adapter stays null until the first showList, so text changes before then are
                // ignored.
                if (adapter != null) {
                    adapter.getFilter().filter(s);
                }
            }
        });
        passesButton = findViewById(R.id.passesButton);
        passesButton.setOnClickListener(v -> navigate(selectedPassesUri()));

        filterView = new FilterView(this);
        ((android.view.ViewGroup) findViewById(R.id.filterContainer)).addView(filterView);
        // The bar's visibility is set once here, then kept current by settingsListener and by
        // open.
        updateFilterBar();
        ObserverRegistry.register(settingsListener);

        // The scheduler must watch the cache before the satellites are stored.
        if (AlarmScheduler.instance == null) {
            AlarmScheduler.instance = new AlarmScheduler(getApplicationContext());
        }
        reloadListener = new ReloadListener(NetworkState.INSTANCE, TimeTicker.primaryClock);
        // Satellites load on the thread pool; SatelliteCache reports the result to
        // settingsListener.
        new LoadSatellitesTask(reloadListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        CometStore.load();

        UpdateDialogActivity.showUpdateDialog(this);

        // A deep link in the launching intent wins over the last current URI. open is used rather
        // than navigate, so the first screen has no history entry.
        URI start = getIntent().getData() != null ? NavLinks.toUri(getIntent().getData().toString()) : NavLinks.currentUri();
        open(start);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, including the one in onCreate after a recreate,
        // see the new data.
        setIntent(intent);
        if (intent.getData() != null) {
            // navigate, unlike onCreate's open, pushes the current URI, so Back returns to it.
            navigate(NavLinks.toUri(intent.getData().toString()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Theme.applySystemUi(getWindow());
        // The details clock is set between the other two clocks. It either pulses a fixed time or
        // runs live, depending on the selection; onPause stops all three.
        TimeTicker.primaryClock.start(this);
        setDetailsClock();
        TimeTicker.tertiaryClock.start(this);
    }

    @Override
    protected void onPause() {
        TimeTicker.primaryClock.stop();
        TimeTicker.secondaryClock.stop();
        TimeTicker.tertiaryClock.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Every registration made by this activity is dropped, so the registry keeps no reference
        // to a destroyed instance.
        ObserverRegistry.unregister(settingsListener);
        ObserverRegistry.unregister(reloadListener);
        if (contentListener != null) {
            ObserverRegistry.unregister(contentListener);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.viewer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuLocation:
                startActivity(new Intent(this, LocationSettingsActivity.class));
                return true;
            case R.id.menuSettings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.menuLog:
                startActivity(new Intent(this, LogActivity.class));
                return true;
            case R.id.menuAbout:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        if (history.isEmpty()) {
            // With an empty history, Back falls to the default behaviour and leaves the activity.
            super.onBackPressed();
        } else {
            open(history.pop());
        }
    }

    /**
     * Goes to a row's or a link's URI and remembers the current one for Back. Rows that link
     * nowhere ("#") are ignored.
     */
    public void navigate(URI uri) {
        if (uri == null || uri.getScheme() == null) {
            return;
        }
        URI current = NavLinks.currentUri();
        // Opening the URI that is already current adds no history, so a repeated tap does not need
        // two presses of Back.
        if (!uri.equals(current)) {
            history.push(current);
        }
        open(uri);
    }

    /**
     * Makes the URI current: a detail URI selects its pass, flare or body and shows the details,
     * a list URI shows its list.
     */
    public void open(URI uri) {
        boolean details = "detail".equals(uri.getScheme());
        // The selection is published before the URI becomes current, so by the time
        // NavLinks.INSTANCE changes the selection already matches it.
        SelectionStore.Selection.publish(selectionFor(uri));
        NavLinks.INSTANCE.setValue(uri);
        // The clock follows the selection just published, so a pass or flare URI freezes it at
        // that selection's time.
        setDetailsClock();

        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.detailsContainer);
        if (details) {
            // Each detail URI gets a new fragment, which receives the full URI string under
            // "detail_location".
            DetailsFragment fragment = new DetailsFragment();
            Bundle args = new Bundle();
            args.putString("detail_location", uri.toString());
            fragment.setArguments(args);
            // commitNow applies the replacement at once, before the container is made visible
            // below.
            getSupportFragmentManager().beginTransaction().replace(R.id.detailsContainer, fragment).commitNow();
        } else if (shown != null) {
            // Leaving details for a list removes the old fragment rather than just hiding it.
            getSupportFragmentManager().beginTransaction().remove(shown).commitNow();
        }
        findViewById(R.id.detailsContainer).setVisibility(details ? View.VISIBLE : View.GONE);
        findViewById(R.id.listLayout).setVisibility(details ? View.GONE : View.VISIBLE);
        if (!details) {
            showList(uri);
        }
        updateFilterBar();
    }

    /**
     * A selected flare or pass stands at the time the sky chart shows it at; with neither, the
     * details clock runs live.
     */
    public void setDetailsClock() {
        long displayed = ChartView.displayedTime(SelectionStore.current().flare, SelectionStore.current().pass);
        // A result of 0 means there is nothing to show at a fixed time, so the clock is started
        // live instead.
        if (displayed != 0) {
            TimeTicker.secondaryClock.pulse(displayed);
        } else {
            TimeTicker.secondaryClock.start(this);
        }
    }

    public static SelectionStore.Selection selectionFor(URI uri) {
        // A URI without a host is mapped to "", because a switch on a null String throws
        // NullPointerException.
        String host = uri.getHost() != null ? uri.getHost() : "";
        if ("detail".equals(uri.getScheme())) {
            switch (host) {
                case "pass":
                    SatellitePass pass = NavLinks.parsePass(uri);
                    return pass != null ? new SelectionStore.Selection(pass) : new SelectionStore.Selection();
                case "flare":
                    return new SelectionStore.Selection(NavLinks.parseFlare(uri));
                case "body":
                    // An unknown body gives the empty selection.
                    return new SelectionStore.Selection(NavLinks.parseBody(uri));
                default:
                    return SelectionStore.current();
            }
        }
        // The satellite of a pass list sets the radio style of the views that follow it.
        int satelliteId = "passes".equals(host) ? NavLinks.satelliteId(uri) : -1;
        return satelliteId != -1 ? new SelectionStore.Selection(SatelliteCache.satellite(satelliteId)) : new SelectionStore.Selection();
    }

    /**
     * Builds the list of the URI; the adapter keeps its text filter when the list is rebuilt.
     */
    public void showList(URI uri) {
        boolean catalogue = uri.equals(NavLinks.SATELLITES);
        // The old adapter's currentItem is carried over, so the row opened last stays highlighted
        // after a rebuild.
        adapter = new ContentAdapter(this, buildContent(uri), TimeTicker.tertiaryClock.timestamp(),
                adapter != null ? adapter.currentItem : null, !catalogue);
        listView.setAdapter(adapter);
        // The search field is shown only for the catalogue list, NavLinks.SATELLITES.
        searchInput.setVisibility(catalogue ? View.VISIBLE : View.GONE);
        // A new adapter starts unfiltered, so existing search text is applied to it again.
        if (catalogue && searchInput.getText().length() > 0) {
            adapter.getFilter().filter(searchInput.getText());
        }
        updatePassesButton();
    }

    /**
     * Makes the list content of the URI and listens to its sources: a change rebuilds it, while a
     * clock tick only drops rows whose time is over, until the hour the list starts from moves on.
     */
    public ListContent buildContent(final URI uri) {
        if (contentListener != null) {
            ObserverRegistry.unregister(contentListener);
        }
        // The list starts at the current hour's start and ends at rangeEnd for the URI; that start
        // is kept in contentStart for the tick test below.
        contentStart = ListContent.startOfHour();
        ListContent content = ListContent.forUri(uri, contentStart, ListContent.rangeEnd(uri));
        // The sources are put into a HashSet, so a source listed twice is registered only once.
        contentListener = new ObserverRegistry.BaseListener(new HashSet<>(content.getSources())) {
            @Override
            public void onChanged(ObserverRegistry.Source source) {
                // A listener left over from a URI that is no longer current does nothing.
                if (!uri.equals(NavLinks.currentUri())) {
                    return;
                }
                // A tick inside the same hour only refreshes the rows. Any other source, or a tick
                // after the hour rolls over, rebuilds the content: with contentStart at 14:00, a
                // tick at 14:59 keeps it, while a tick at 15:00 rebuilds it. The rebuild also
                // replaces this listener.
                if (source != TimeTicker.tertiaryClock || ListContent.startOfHour() != contentStart) {
                    adapter.source = buildContent(uri);
                    adapter.sectionLabels.clear();
                    adapter.sectionPositions.clear();
                }
                // Every path resets now and items, then redraws through the filter or through
                // notifyDataSetChanged.
                adapter.now = TimeTicker.tertiaryClock.timestamp();
                adapter.items = null;
                // With search text active, filtering again keeps the search applied to the
                // refreshed rows.
                if (adapter.filterText != null) {
                    adapter.getFilter().filter(adapter.filterText);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        };
        ObserverRegistry.register(contentListener);
        return content;
    }

    public void updateFilterBar() {
        // The filter bar shows only on list URIs, and only while DISPLAY_CATEGORIES is true.
        boolean list = !"detail".equals(NavLinks.currentUri().getScheme());
        findViewById(R.id.filterContainer).setVisibility(list && Settings.DISPLAY_CATEGORIES.getBoolean() ? View.VISIBLE : View.GONE);
    }

    public void updatePassesButton() {
        int count = adapter != null ? adapter.getSelected().size() : 0;
        // With a count of 0 the button is hidden, but its text is still updated.
        passesButton.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        passesButton.setText(getString(R.string.list_show_passes, count));
    }

    /**
     * The pass list of the satellites picked in the catalogue.
     */
    public URI selectedPassesUri() {
        StringBuilder ids = new StringBuilder();
        for (ListItem item : adapter.getSelected()) {
            ids.append(ids.length() > 0 ? "+" : "").append(((SatelliteList.SatelliteRow) item).info.satelliteId);
        }
        return NavLinks.toUri("list://passes?satlist=" + ids);
    }
}
