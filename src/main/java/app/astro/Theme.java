/*
 * Builds every color from a few base colors. With a context the bases are read from the NightTheme
 * or LightTheme style; without one they are fixed fallbacks and density is 2. The constructor then
 * derives the accent, translucent, chart and sky-chart colors from those bases, so changing a base
 * changes everything derived from it. getCurrentMode maps the NIGHT_MODE setting to a mode, and
 * current() and applySystemUi both read that mode.
 */
package app.astro;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;

import androidx.core.content.ContextCompat;

import com.drabemex.base.App;
import com.drabemex.viewer.R;

import app.util.AppUtilsKt;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Holds colors, text sizes and date formats resolved for one theme mode. current() caches one
 * instance and replaces it when the mode changes.
 */
public final class Theme {
    // colors
    public final int primaryTextColor, secondaryTextColor, warningColor;
    public final int dayColor, dayColorDark, dayColorBright, dayHighlightColor, dayChartColor, dayTranslucentColor, dayColorSaturated;
    public final int nightColor, nightColorBright, nightColorTranslucent, nightHighlightColor, nightChartColor;
    public final int passiveBackgroundColor, chartLineColor, dayDarkColor;
    public final int nightAccentColor, dayAccentColor;
    public final int textColorMuted;
    // sky chart
    public final int constellationLineColor, constellationNameColor, gridColor, highlightColor, horizonColor;
    public final int labelColor, moonColor, starColor, trackColor;

    // formats and dimens
    public final float displayDensity, microTextSize, smallTextSize, mediumTextSize;
    public final DateFormat timeFormat, dateFormat, dateTimeFormat;

    public final int themeMode;

    public static Theme cachedInstance;

    public Theme(Context context, int themeMode) {
        this.themeMode = themeMode;
        // With no context, density is 2, so the fallback text sizes below become 24, 28 and 36
        // pixels.
        this.displayDensity = context != null ? context.getResources().getDisplayMetrics().scaledDensity : 2.f;

        if (context != null) {
            // The application context has no app theme: the colours come from the style of this
            // mode.
            context = new ContextThemeWrapper(context, themeMode == NIGHT_THEME ? R.style.NightTheme : R.style.LightTheme);
            dayColor = getThemeColor(context, R.attr.dayColor);
            dayColorDark = getThemeColor(context, R.attr.dayColorDark);
            dayColorBright = getThemeColor(context, R.attr.dayColorBright);
            dayColorSaturated = getThemeColor(context, R.attr.dayColorSaturated);
            nightColor = getThemeColor(context, R.attr.nightColor);
            nightColorBright = getThemeColor(context, R.attr.nightColorBright);
            warningColor = ContextCompat.getColor(context, R.color.warning);
            primaryTextColor = getThemeColor(context, android.R.attr.textColorPrimary);
            secondaryTextColor = getThemeColor(context, android.R.attr.textColorSecondary);
            passiveBackgroundColor = getThemeColor(context, R.attr.backgroundColorPassive);
        } else {
            int fallbackColor = Color.RED;

            // Both fallback branches set the base colors to red and the background to black, and
            // differ only in the two text colors.
            if (themeMode == Theme.NIGHT_THEME) {
                dayColor = fallbackColor;
                dayColorDark = fallbackColor;
                dayColorBright = fallbackColor;
                dayColorSaturated = fallbackColor;
                nightColor = fallbackColor;
                nightColorBright = fallbackColor;
                warningColor = fallbackColor;
                primaryTextColor = fallbackColor;
                secondaryTextColor = 0xFFA00000;
                passiveBackgroundColor = Color.BLACK;
            } else {
                dayColor = fallbackColor;
                dayColorDark = fallbackColor;
                dayColorBright = fallbackColor;
                dayColorSaturated = fallbackColor;
                nightColor = fallbackColor;
                nightColorBright = fallbackColor;
                warningColor = fallbackColor;
                primaryTextColor = Color.WHITE;
                secondaryTextColor = 0xFFA0A0A0;
                passiveBackgroundColor = Color.BLACK;
            }
        }

        // In night theme the color is used as is; otherwise it goes through blendColors with 0xFF252525
        // and 0.6f.
        int nightCardBgColor = (themeMode == NIGHT_THEME) ? nightColor : AppUtilsKt.blendColors(nightColor, 0xFF252525, 0.6f);
        int nightCardBgHighlightColor = (themeMode == NIGHT_THEME) ? nightColorBright : AppUtilsKt.blendColors(nightColorBright, 0xFF252525, 0.6f);

        nightHighlightColor = nightColorBright;
        dayAccentColor = dayHighlightColor = dayColorBright;
        dayChartColor = dayColorBright;
        // Keeps the RGB of dayColorBright and forces alpha 0xCC, so 0xFF336699 becomes 0xCC336699.
        dayTranslucentColor = 0xcc000000 | (dayColorBright & 0x00ffffff);
        dayDarkColor = dayColorDark;

        // The same masking with alpha 0x80, about half opaque, applied to the card background
        // chosen above rather than to nightColor itself.
        nightColorTranslucent = 0x80000000 | (nightCardBgColor & 0x00ffffff);
        textColorMuted = secondaryTextColor;
        nightAccentColor = nightCardBgHighlightColor;
        nightChartColor = (themeMode == NIGHT_THEME) ? nightColorBright : nightColor;
        // Night mode reuses dayColor for lines; day mode uses a fixed value.
        chartLineColor = (themeMode == NIGHT_THEME) ? dayColor : 0xffa3cca3;

        // The sky chart draws on passiveBackgroundColor with these.
        constellationLineColor = chartLineColor;
        constellationNameColor = secondaryTextColor;
        // gridColor, highlightColor and trackColor follow dayColorDark and dayColorBright, so the
        // chart uses the day palette in both modes.
        gridColor = dayColorDark;
        highlightColor = dayHighlightColor;
        horizonColor = chartLineColor;
        labelColor = primaryTextColor;
        moonColor = (themeMode == NIGHT_THEME) ? nightColorBright : 0xffd8d8b0;
        starColor = primaryTextColor;
        trackColor = dayChartColor;

        // Fixed patterns with Locale.US give 24-hour times and year-month-day dates regardless of
        // device settings. SimpleDateFormat keeps state while formatting, so each shared instance
        // is for one thread at a time.
        timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        Resources res = context != null ? context.getResources() : null;
        // getDimension already returns pixels for this display, and the fallbacks multiply by the
        // scaled density to match.
        microTextSize = res != null ? res.getDimension(R.dimen.microTextSize) : 12 * displayDensity;
        smallTextSize = res != null ? res.getDimension(R.dimen.smallTextSize) : 14 * displayDensity;
        mediumTextSize = res != null ? res.getDimension(R.dimen.mediumTextSize) : 18 * displayDensity;
        if (res != null) {
            res.getDimension(R.dimen.largeTextSize);
        }
    }

    /**
     * Reads one attribute through a TypedArray and returns 0 when it has no value. The array is
     * recycled before returning, as TypedArray requires.
     */
    public static int getThemeColor(Context context, int attributeId) {
        TypedValue typedValue = new TypedValue();
        TypedArray attributes = context.obtainStyledAttributes(typedValue.data, new int[] { attributeId });
        int color = attributes.getColor(0, 0);

        attributes.recycle();

        return color;
    }

    public static Theme current() {
        // The mode is checked on every call, so a NIGHT_MODE change takes effect on the next call
        // without any listener.
        if ((cachedInstance == null) || (cachedInstance.themeMode != getCurrentMode())) {
            cachedInstance = new Theme(App.getContext(), getCurrentMode());
        }

        return cachedInstance;
    }

    /**
     * Mode values stored in themeMode; getCurrentMode returns only these two.
     */
    public static final int DAY_THEME = 0, NIGHT_THEME = 2;

    public static int getCurrentMode() {
        return Settings.NIGHT_MODE.getBoolean() ? NIGHT_THEME : DAY_THEME;
    }

    public static void applySystemUi(Window window) {
        // Only night mode dims the system bars with the low-profile flag. Day mode leaves the
        // flags as they are, so switching back does not clear it.
        if (getCurrentMode() == NIGHT_THEME) {
            View view = window != null ? window.getDecorView() : null;

            if (view != null) {
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }
    }
}
