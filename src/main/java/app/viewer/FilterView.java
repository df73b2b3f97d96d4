/*
 * Shows six category buttons whose tint reflects the bits of the VISIBLE_CATEGORIES setting. A
 * click flips that category's bit and recolors the clicked button. A FilterRefreshTask watching
 * NavLinks refreshes all buttons on navigation and swaps which of the radio-satellite and planet
 * buttons is shown.
 */
package app.viewer;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.drabemex.viewer.R;

import app.astro.ObserverRegistry;
import app.astro.Satellite.Category;
import app.astro.Settings;
import app.astro.Theme;
import app.data.NavLinks;

// Custom view used to handle satellite type selection
public class FilterView extends LinearLayout {

    public FilterView(@NonNull Context context) {
        super(context);
        // XOR flips only the pressed category's bit, for example 0b0110 ^ 0b0010 = 0b0100; other
        // categories and buttons stay as they were.
        final OnClickListener listener = v-> {
            final Category pressed = filterForViewId(v.getId());
            final int visibleCategories = Settings.VISIBLE_CATEGORIES.getInt();
            Settings.VISIBLE_CATEGORIES.setInt(visibleCategories ^ pressed.bitmask);
            updateFilterColor(v);
        };
        // The layout must be inflated before the buttons are looked up and before
        // updateFilterButtons runs.
        inflate(getContext(), R.layout.view_filter, this);
        findViewById(R.id.issButton).setOnClickListener(listener);
        findViewById(R.id.groupButton).setOnClickListener(listener);
        findViewById(R.id.satelliteButton).setOnClickListener(listener);
        findViewById(R.id.radiosatButton).setOnClickListener(listener);
        findViewById(R.id.rocketButton).setOnClickListener(listener);
        findViewById(R.id.planetButton).setOnClickListener(listener);
        updateFilterButtons();

        ObserverRegistry.register(new FilterRefreshTask(this,
                ObserverRegistry.singleton(NavLinks.INSTANCE)));
    }

    /**
     * Unknown view ids fall back to SATELLITE.
     */
    public static Category filterForViewId(int viewId) {
        switch (viewId) {
            case R.id.issButton:
                return Category.ISS;
            case R.id.satelliteButton:
                return Category.SATELLITE;
            case R.id.radiosatButton:
                return Category.RADIOSAT;
            case R.id.rocketButton:
                return Category.ROCKET;
            case R.id.groupButton:
                return Category.GROUP;
            case R.id.planetButton:
                return Category.PLANET;
            default:
                return Category.SATELLITE;
        }
    }

    public final void updateFilterColor(@NonNull View view) {
        final int filter = Settings.VISIBLE_CATEGORIES.getInt();
        final Category myCategory = filterForViewId(view.getId());
        int color = Theme.current().primaryTextColor;
        if ((filter & myCategory.bitmask) == 0) {
            // Since & binds tighter than |, this keeps the RGB and forces alpha to 0x80:
            // 0xFF212121 becomes 0x80212121, dimming disabled categories.
            color = 0x80000000 | color & 0xFFFFFF;
        }
        final ImageView imageView = (ImageView) view;
        imageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public final void updateFilterButtons() {
        updateFilterColor(findViewById(R.id.issButton));
        updateFilterColor(findViewById(R.id.groupButton));
        updateFilterColor(findViewById(R.id.satelliteButton));
        updateFilterColor(findViewById(R.id.radiosatButton));
        updateFilterColor(findViewById(R.id.rocketButton));
        updateFilterColor(findViewById(R.id.planetButton));
        // The radio-satellite button is shown only on the satellites page and the planet button
        // only elsewhere.
        final boolean satTab = NavLinks.currentUri().equals(NavLinks.SATELLITES);
        findViewById(R.id.radiosatButton).setVisibility(satTab ? View.VISIBLE : View.GONE);
        findViewById(R.id.planetButton).setVisibility(satTab ? View.GONE : View.VISIBLE);
    }
}
