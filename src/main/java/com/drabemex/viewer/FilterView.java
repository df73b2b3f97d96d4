/*
 * Builds a row of five pass-type image buttons from a layout and tints each one by whether its
 * type's bit is set in the palette's flags. The palette is fixed per instance from the platform
 * type. init inflates the layout, then gives every button one shared click handler and its first
 * tint, and refresh reapplies the tints after the flags change.
 */
package com.drabemex.viewer;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drabemex.platform.PlatformType;
import com.drabemex.base.AppSettings;
import com.drabemex.base.ColorPalette;
import com.drabemex.base.DeviceUtils;
import com.drabemex.observable_keys.PassSettingsKey;

public class FilterView extends LinearLayout {

    public FilterView(Context context) {
        super(context);
        init();
    }

    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Assigned before either constructor body runs, so init's tinting already sees it; it is
     * chosen only once, at construction.
     */
    final ColorPalette palette = PassSettingsKey.platformType() == PlatformType.LIMITED ? AppSettings.instance().darkPalette : AppSettings.instance().lightPalette;

    // Dims the button's tint to half alpha when its pass type is filtered out.
    final void tintButton(View v) {
        final int flags = palette.flags();
        final PassSource type = typeForId(v.getId());
        int color = DeviceUtils.instance().color;
        if ((flags & type.bit) == 0) {
            // Keeps the RGB and sets the alpha to 0x80, e.g. 0xFF3366CC becomes 0x803366CC.
            color = color & 0x00ffffff | 0x80000000;
        }
        ((ImageView)v).setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    private void bindButton(View v, View.OnClickListener onClick) {
        v.setOnClickListener(onClick);
        tintButton(v);
    }

    static PassSource typeForId(int id) {
        switch (id) {
            case R.id.issButton:
                return PassSource.ISS;
            case R.id.flareButton:
                return PassSource.IRIDIUM;
            case R.id.satelliteButton:
                return PassSource.SATELLITE;
            case R.id.rocketButton:
                return PassSource.ROCKET;
            case R.id.radiosatButton:
                return PassSource.RADIOSAT;
        }
        // Any id not matched above falls back to SATELLITE.
        return PassSource.SATELLITE;
    }

    private void init() {
        final ClickHandler clicks = new ClickHandler(this);

        final Context c = getContext();
        // Attaches the layout's children to this view; the findViewById lookups below only find
        // the buttons after this call.
        inflate(c, R.layout.view_filter, this);
        bindButton(findViewById(R.id.issButton), clicks);
        bindButton(findViewById(R.id.flareButton), clicks);
        bindButton(findViewById(R.id.satelliteButton), clicks);
        bindButton(findViewById(R.id.radiosatButton), clicks);
        bindButton(findViewById(R.id.rocketButton), clicks);
        if (PassSettingsKey.platformType() == PlatformType.LIMITED) {
            // The radiosat button is still bound and tinted, only hidden.
            findViewById(R.id.radiosatButton).setVisibility(View.GONE);
        }
    }

    public void refresh() {
        tintButton(findViewById(R.id.issButton));
        tintButton(findViewById(R.id.flareButton));
        tintButton(findViewById(R.id.satelliteButton));
        tintButton(findViewById(R.id.radiosatButton));
        tintButton(findViewById(R.id.rocketButton));
    }
}
