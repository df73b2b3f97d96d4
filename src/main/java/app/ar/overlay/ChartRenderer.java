/*
 * Holds the shared paint, bitmaps, tints and pending text labels for drawing a circular sky chart,
 * and converts sky positions into chart pixel offsets. A body is located by propagating a
 * satellite orbit to a timestamp and turning the result into observer-local coordinates.
 * projectPoint then maps azimuth and altitude onto a disc and applies the current flipMode.
 * drawBody draws visible bodies and queues a TextLabel in labels for later placement; nothing here
 * clears that list, so callers decide its lifetime. The projection methods write into a
 * caller-supplied MutableCoordinate rather than returning a new object.
 */
package app.ar.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.drabemex.sky_chart.ChartView;
import com.drabemex.viewer.R;

import app.astro.MutableCoordinate;
import app.astro.Settings;
import app.astro.Theme;
import app.orbit.SatellitePass;
import app.orbit.Vector3;

import java.util.ArrayList;
import java.util.List;

public class ChartRenderer {
    /**
     * Chooses which projected axes projectPoint negates: FLIP_HORIZONTAL negates y only, and
     * FLIP_VERTICAL negates both x and y.
     */
    public enum FlipMode {
        NO_FLIP,
        FLIP_HORIZONTAL,
        FLIP_VERTICAL
    }

    /**
     * Bitmaps and tints are built once from the theme current at construction and kept in final
     * fields, so a later theme change does not reach them.
     */
    public ChartRenderer(Context context) {
        this.context = context;

        sunBitmap = ChartView.loadBitmap(context, R.drawable.sky_sun);
        cometBitmap = ChartView.loadBitmap(context, R.drawable.sky_comet);
        // MULTIPLY scales each bitmap channel by the theme colour, so light areas of the drawable
        // take that colour.
        sunTint = new PorterDuffColorFilter(Theme.current().chartLineColor, PorterDuff.Mode.MULTIPLY);
        cometTint = new PorterDuffColorFilter(Theme.current().dayColorBright, PorterDuff.Mode.MULTIPLY);
    }

    public final Context context;
    public final List<TextLabel> labels = new ArrayList<>(8);
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Bitmap sunBitmap;
    public final Bitmap cometBitmap;
    public final ColorFilter sunTint;
    public final ColorFilter cometTint;
    /**
     * Read on every projectPoint call, so a change affects every projection made after it.
     */
    public FlipMode flipMode = FlipMode.NO_FLIP;
    public final Matrix transform = new Matrix();
    public final MutableCoordinate point = new MutableCoordinate();

    /**
     * Takes the shorter side, subtracts an 8 dp margin, and subtracts two medium text heights more
     * when BIG_CHART is off. Example: 1080x1920 at density 3 gives 1080 − 24 = 1056; with
     * mediumTextSize 42 and BIG_CHART off the result is 1056 − 84 = 972. The result is not
     * clamped, so a very small view can give zero or a negative radius.
     */
    public static int computeRadius(int width, int height) {
        Theme sources = Theme.current();
        int size = Math.min(width, height);
        float margin = sources.displayDensity * 8.0f;
        int radius = size - ((int) margin);
        if (!Settings.BIG_CHART.getBoolean()) {
            radius = (int) (radius - sources.mediumTextSize * 2);
        }
        return radius;
    }

    /**
     * Takes right ascension in hours and declination in degrees and returns an equatorial
     * Cartesian vector, with z along the pole. Example: ra 6, dec 0 gives lambda π/2 and the
     * vector (0, one light-year, 0).
     */
    public static Vector3 toCartesian(double ra, double dec) {
        // Degrees-to-radians factor, π/180.
        double rad = 0.017453292519943295d;
        // right ascension in hours, 15 degrees per hour
        double lambda = ra * 0.2617993877991494d;
        double beta = rad * dec;
        double cb = Math.cos(beta);
        // placed at a distance of one light-year in kilometres
        return new Vector3(
                cb * Math.cos(lambda) * 9.460730472580799E12,
                cb * Math.sin(lambda) * 9.460730472580799E12,
                Math.sin(beta) * 9.460730472580799E12
        );
    }

    /**
     * Centres the text horizontally on x by subtracting half its measured width. Paint ascent is
     * negative, so subtracting half of it moves the baseline down to roughly centre the glyphs on
     * y, and the final 2 px lifts it slightly.
     */
    public final void drawLabel(String message, float x, float y, Canvas canvas) {
        canvas.drawText(message, x - paint.measureText(message) / 2.0f, y - paint.ascent() / 2.0f - 2.0f, paint);
    }

    /**
     * Uses only the first vector returned by propagate as the satellite position, and projects
     * with the full radius, while drawBody uses half.
     */
    public final void plotBody(MutableCoordinate plotPoint, SatellitePass pass, long timestamp, int radius) {
        Vector3[] positions = pass.satellite.orbit.propagate(timestamp, false);
        Vector3 bodyPos = pass.observer.toLocal(timestamp, positions[0]);
        projectBody(plotPoint, bodyPos, radius);
    }

    /**
     * Only bodies with positive latitudeDegrees are drawn; others add neither a circle nor a
     * label. Special bodies skip the circle but still get a label. Projection uses radius / 2, and
     * the circle radius equals textSize.
     */
    public final void drawBody(Vector3 position, float textSize, float symbolSize, Canvas canvas, int radius, MutableCoordinate plotPoint, String label, boolean isSpecial, boolean isPass) {
        if (position.latitudeDegrees() > 0) {
            Theme sources = Theme.current();
            int color = isPass ? sources.dayColorBright : sources.chartLineColor;
            paint.setColor(color);
            projectBody(plotPoint, position, radius / 2);
            if (!isSpecial) {
                canvas.drawCircle((float) plotPoint.latitude, (float) plotPoint.longitude, textSize, paint);
            }
            // The label size comes from interpolate with a bias of 0.15 between the theme micro
            // text size and that size divided by symbolSize.
            float labelSize = interpolate(Theme.current().microTextSize, symbolSize, 0.15f);
            TextLabel textLabel = new TextLabel((float) plotPoint.latitude,
                    (float) plotPoint.longitude,
                    textSize + 1.0f,
                    radius / 2.0f,
                    label,
                    labelSize,
                    color,
                    paint);

            labels.add(textLabel);
        }
    }

    /**
     * Blends magnitude / sizeControlDiv with magnitude itself, weighting the latter by
     * lowMagnitudeBias. Example: magnitude 10, divisor 2, bias 0.15 gives 0.85 × 5 + 1.5 = 5.75.
     * Under float rules a divisor of zero gives an infinite or NaN result.
     */
    public static float interpolate(float magnitude, float sizeControlDiv, float lowMagnitudeBias) {
        return ((1.0f - lowMagnitudeBias) * (magnitude / sizeControlDiv)) + (magnitude * lowMagnitudeBias);
    }

    /**
     * Azimuth and altitude are in radians. The scaled y is stored in latitude and the scaled x in
     * longitude, and drawBody reads them back in that order as canvas x and y.
     */
    public void projectPoint(MutableCoordinate plotPoint, double azimuth, double altitude, float radius) {
        // altitude 0 maps to the rim, altitude pi/2 to the centre
        double distance = 1 - (altitude * 0.6366197723675814);
        // Example: altitude π/4 gives distance 0.5, halfway to the rim. Negative altitudes land
        // outside the radius.
        double y = (distance * (-Math.sin(azimuth)));
        // Azimuth 0 gives x = −distance and y = 0; azimuth π/2 gives y = −distance, before any
        // flip.
        double x = (distance * (-Math.cos(azimuth)));

        if (flipMode == FlipMode.FLIP_HORIZONTAL || flipMode == FlipMode.FLIP_VERTICAL) {
            y = -y;
        }
        if (flipMode == FlipMode.FLIP_VERTICAL) {
            x = -x;
        }
        plotPoint.latitude = (float) (radius * y);
        plotPoint.longitude = (float) (radius * x);
    }

    /**
     * Turns the position's longitude into azimuth as π/2 − longitude and uses its latitude as the
     * altitude. Example: longitude π/2 gives azimuth 0.
     */
    public void projectBody(MutableCoordinate point, Vector3 position, int radius) {
        projectPoint(point, Math.PI / 2 - position.longitude(), position.latitude(), radius);
    }

    /**
     * Orders items by time, earliest first. compareTo uses explicit comparisons instead of
     * subtracting the longs, so large gaps cannot overflow the int result.
     */
    public static class TimedItem implements Comparable<TimedItem> {
        public final long time;
        public final Vector3 position;

        public TimedItem(long time, Vector3 position) {
            this.time = time;
            this.position = position;
        }

        @Override
        public int compareTo(TimedItem another) {
            return time < another.time ? -1 : time == another.time ? 0 : 1;
        }
    }
}
