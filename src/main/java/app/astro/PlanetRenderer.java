/*
 * Planet helpers indexed from 0 (the Sun) to 8 outward: equatorial radii and localized names, plus
 * a routine that paints the current Moon phase as a disc on a Canvas.
 */
package app.astro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.drabemex.viewer.R;

import app.orbit.MoonModel;
import app.orbit.Sun;
import app.orbit.Vector3;

public class PlanetRenderer {
    /**
     * Same indexes as planetName; values are in kilometres.
     */
    public static final double planetRadiiKm[] = {
            10000.0, // Sun - fake value
            2439.64,
            6051.59,
            6378.1, // Earth (Equator)
            3397.0,
            71492.68,
            60267.14,
            25557.25,
            24766.36
    };

    /**
     * Any index outside 0 to 8 yields an empty string rather than throwing.
     */
    public static String planetName(Context context, int planetIndex) {
        switch (planetIndex) {
            case 0:
                return context.getString(R.string.sun);
            case 1:
                return context.getString(R.string.mercury);
            case 2:
                return context.getString(R.string.venus);
            case 3:
                return context.getString(R.string.earth);
            case 4:
                return context.getString(R.string.mars);
            case 5:
                return context.getString(R.string.jupiter);
            case 6:
                return context.getString(R.string.saturn);
            case 7:
                return context.getString(R.string.uranus);
            case 8:
                return context.getString(R.string.neptune);
            default:
                return "";
        }
    }

    /**
     * Draws a dark disc, then a lit half on one side, then an ellipse in the lit or dark colour
     * that widens or narrows the lit part to match the phase. The canvas is shifted so that left
     * and top act as the centre of the drawing and is shifted back at the end.
     */
    public static void drawPhase(Canvas canvas, long time, float left, float top, float width, float height, int lightColor, int darkColor) {
        float offsetX = left - width / 2.0f;
        float offsetY = top - height / 2.0f;
        canvas.translate(offsetX, offsetY);

        Paint currentPaint = new Paint();
        currentPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        currentPaint.setStyle(Paint.Style.FILL);
        currentPaint.setColor(darkColor);

        canvas.drawCircle(width / 2.0f, height / 2.0f, height / 2.0f - 1.0f, currentPaint);

        Vector3 sun = Sun.directionAt(time);
        Vector3 moon = MoonModel.moonPosition(time);
        double elongation = moon.angleTo(sun);
        // Example: an elongation of 90 degrees gives cos 0, so factor 50 and |alpha| 0.5, a
        // half-lit Moon; 180 degrees gives factor 100, a full Moon; 0 gives 0, a new Moon.
        float factor = (float) ((1.0f - Math.cos(elongation)) * 50.0f);
        double longitudeDifference = moon.longitude() - sun.longitude();
        // Wraps the difference into -π..π so that its sign says which side of the Sun the Moon is
        // on.
        if (longitudeDifference < -Math.PI) {
            longitudeDifference += 2 * Math.PI;
        }
        if (longitudeDifference > Math.PI) {
            longitudeDifference -= 2 * Math.PI;
        }
        // Illuminated fraction (-1..1), signed by the side the Moon is on relative to the Sun
        float alpha = (longitudeDifference >= 0.0 ? factor : -factor) / 100.0f;

        currentPaint.setColor(lightColor);

        // Android measures angles clockwise from three o'clock, so 270 starts at the top and
        // sweeps through the right side, while 90 starts at the bottom and sweeps through the
        // left.
        canvas.drawArc(new RectF(
                (width - height) / 2.0f, 1.0f, (width - height) / 2.0f + height - 1.0f, height - 1.0f),
                alpha >= 0.0f ? 270.0f : 90.0f,
                180.0f,
                false,
                currentPaint);

        currentPaint.setColor(Math.abs(alpha) > 0.5f ? lightColor : darkColor);
        // Above half, the oval is lit and adds to the lit half; below half it is dark and covers
        // part of it. Example: with height 102 and |alpha| 0.75 the oval is 100 * 0.5 = 50 wide,
        // and at exactly 0.5 it has zero width.
        float ovalWidth = (height - 2.0f) * ((Math.abs(alpha) - 0.5f) * 2.0f);
        float ovalLeft = (width - ovalWidth) / 2.0f;
        canvas.drawOval(new RectF(
                ovalLeft,
                1.0f,
                ovalWidth + ovalLeft,
                height - 1.0f),
                currentPaint);

        canvas.translate(-offsetX, -offsetY);
    }
}
