/*
 * Draws a top-down view of the Sun and eight planets in the heliocentric x-y plane, with pinch
 * zoom and tap-to-select. onSizeChanged derives a zoom range from the view size and the current
 * orbital distances of planets 4 and 8, and picks a starting zoom from the current selection.
 * Every drawing and hit-test path maps positions to pixels through projectTo, using the shared
 * scale and offsets. A tap picks the nearest planet within 48 dp of the touch, or the Sun if none
 * is that close, and publishes it as the new selection.
 */
package com.drabemex.orbit.planets;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.drabemex.viewer.R;

import app.astro.MutableCoordinate;
import app.astro.PlanetRenderer;
import app.astro.Theme;
import app.data.SelectionStore;
import app.data.TimeTicker;
import app.orbit.Planet;
import app.orbit.PositionSource;
import app.orbit.Sun;
import app.orbit.Vector3;

import static java.lang.Math.abs;
import static java.lang.Math.hypot;
import static java.lang.Math.max;
import static java.lang.Math.min;

public class PlanetsView extends View {

    public final Paint paint = new Paint();
    /**
     * Scratch point reused by every projection; latitude holds screen x and longitude holds screen
     * y.
     */
    public final MutableCoordinate screenPoint = new MutableCoordinate();
    public long time;
    public float scale, offsetX, offsetY, minScale, maxScale;
    /**
     * lastPinchSpan is -1 until a two-finger move has recorded a first span.
     */
    public float downX, downY, lastPinchSpan;

    public PlanetsView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(Theme.current().smallTextSize);
        paint.setStrokeWidth(Theme.current().displayDensity);
        time = TimeTicker.secondaryClock.timestamp();
    }

    public final float computeBaseScale() {
        float lw = paint.measureText(getContext().getString(R.string.neptune));
        float lh = paint.getTextSize();
        // The drawing radius in pixels leaves room for a Neptune-width label on each side plus 10
        // dp, and one text line vertically. With width and height 1080, a label width of 100,
        // density 3 and a text size of 40: min(1080-200-30, 1040) * 0.5 = 425.
        return 0.5f * min(getWidth() - 2 * lw - 10 * Theme.current().displayDensity, getHeight() - lh);
    }

    /**
     * Uses the current x-y distance, not a fixed orbit size, so the zoom limits shift with time.
     */
    public final double orbitRadiusOf(Planet planet) {
        Vector3 v = planet.heliocentricPosition(time);
        return hypot(v.xComponent, v.yComponent);
    }

    public boolean showsOuterPlanets() {
        PositionSource selected = SelectionStore.current().body;
        // True when the selection is not a Planet, such as the Sun, or when its index is 4 or
        // more.
        return !(selected instanceof Planet) || ((Planet) selected).index + 1 > 4;
    }

    public final void drawPlanet(Canvas canvas, PositionSource planet, String planetName, Vector3 position, int planetIndex) {
        boolean isActive = planet.equals(SelectionStore.current().body);
        paint.setColor(colorFor(planet));
        paint.setAlpha(255);
        projectTo(screenPoint, position);
        double diameterScale = PlanetRenderer.planetRadiiKm[planetIndex] * Theme.current().displayDensity * scale * 110.0;
        // Clamped to 1.5..20, multiplied by density again, and then passed as the circle's radius.
        double diameter = min(max(diameterScale, 1.5), 20) * Theme.current().displayDensity;
        canvas.drawCircle((float) screenPoint.latitude, (float) screenPoint.longitude, (float) diameter, paint);
        int textAlpha = 255;
        if (planetIndex <= 4) {
            // Labels of the Sun and the first four planets fade with zoom. With t =
            // (scale-minScale)/(maxScale-minScale), alpha = (t-0.2)*2+0.2 is 0 at t ≤ 0.1, 0.8 at
            // t = 0.5, and 1 from t = 0.6.
            float alpha = min(max(((scale - minScale) / (maxScale - minScale) - 0.2f) * 2 + 0.2f, 0), 1);
            textAlpha = (int) (alpha * 255);
        }
        // The selected body is always labelled at full opacity.
        if (textAlpha > 0 || isActive) {
            paint.setAlpha(isActive ? 0xFF : textAlpha);
            float lh = paint.getTextSize();
            canvas.drawText(
                    planetName, (float) (screenPoint.latitude + diameter) + 2 * Theme.current().displayDensity,
                    (float) screenPoint.longitude + 0.3f * lh,
                    paint
            );
        }
    }

    public final int colorFor(PositionSource position) {
        Theme theme = Theme.current();
        boolean isActive = position.equals(SelectionStore.current().body);
        return isActive ? theme.dayColorBright : theme.chartLineColor;
    }

    public void onScaleAnimated(ValueAnimator valueAnimator) {
        // The animator must produce Float values, or this cast fails.
        scale = (Float) valueAnimator.getAnimatedValue();
        invalidate();
    }

    public final void projectTo(MutableCoordinate coordinate, Vector3 vector) {
        coordinate.latitude = vector.xComponent * scale + offsetX;
        // y is negated because screen y grows downward.
        coordinate.longitude = -vector.yComponent * scale + offsetY;
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawPlanet(canvas, Sun.INSTANCE, PlanetRenderer.planetName(getContext(), 0), Vector3.ZERO, 0);
        for (int i = 1; i <= 8; i++) {
            Planet planet = Planet.get(i);
            paint.setColor(colorFor(planet));
            paint.setAlpha(128);
            // Draw an orbit ellipse
            double period = 2 * Math.PI / planet.orbitAt(time).meanMotion;
            long fromTime = (long) (time - period / 2 * 1000);
            long toTime = (long) (time + period / 2 * 1000);
            // One period is split into 128 steps; the first sample only seeds the line, and
            // truncation can leave the last sample slightly short of toTime.
            long deltaTime = (long) (period * 1000 / 128);
            float lastX = 0, lastY = 0;
            for (long t = fromTime; t <= toTime; t += deltaTime) {
                Vector3 position = planet.heliocentricPosition(t);
                projectTo(screenPoint, position);
                if (t != fromTime)
                    canvas.drawLine(lastX, lastY, (float) screenPoint.latitude, (float) screenPoint.longitude, paint);
                lastX = (float) screenPoint.latitude;
                lastY = (float) screenPoint.longitude;
            }
            // Draw planet and name
            drawPlanet(canvas, planet, PlanetRenderer.planetName(getContext(), i), planet.heliocentricPosition(time), i);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed as the height too, so the view measures square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        double baseScale = computeBaseScale();
        // Fitting planet 4's orbit gives the largest scale (most zoomed in); fitting planet 8's
        // gives the smallest.
        maxScale = (float) (baseScale / orbitRadiusOf(Planet.get(4)));
        minScale = (float) (baseScale / orbitRadiusOf(Planet.get(8)));
        scale = showsOuterPlanets() ? minScale : maxScale;
        offsetX = getWidth() / 2;
        // The Sun sits centred horizontally, one text line plus the radius from the top.
        offsetY = paint.getTextSize() + (float) baseScale;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastPinchSpan = -1;
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 2) {
                    // Pinch to zoom
                    float pinchSpan = (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
                    if (lastPinchSpan != -1)
                        scale = min(max(scale * (pinchSpan / lastPinchSpan), minScale), maxScale);
                    lastPinchSpan = pinchSpan;
                    invalidate();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                // A tap is a touch that moved less than 48 px in total x plus y; this threshold is
                // not density-scaled, unlike the 48 dp hit radius below.
                if (abs(event.getX() - downX) + abs(event.getY() - downY) < 48) {
                    float tapX = event.getX();
                    float tapY = event.getY();
                    double bestDistance = Double.MAX_VALUE;
                    // If no planet is within the hit radius, the tap selects the Sun.
                    PositionSource bestPlanet = Sun.INSTANCE;
                    projectTo(screenPoint, Vector3.ZERO);
                    for (int i = 1; i <= 8; i++) {
                        Vector3 position = Planet.get(i).heliocentricPosition(time);
                        projectTo(screenPoint, position);
                        double dist = hypot(screenPoint.latitude - tapX, screenPoint.longitude - tapY);
                        if (dist < bestDistance && dist < 48 * Theme.current().displayDensity) {
                            bestPlanet = Planet.get(i);
                            bestDistance = dist;
                        }
                    }
                    // If the gesture was not a tap or the selection is unchanged, control falls
                    // through to default and returns false.
                    if (bestPlanet != SelectionStore.current().body) {
                        SelectionStore.Selection.publish(
                                new SelectionStore.Selection(bestPlanet)
                        );
                        return true;
                    }
                }
            default:
                return false;
        }
    }

    public void setTime(long time) {
        // Only repaints; the zoom limits from onSizeChanged are not recomputed for the new time.
        this.time = time;
        invalidate();
    }

}
