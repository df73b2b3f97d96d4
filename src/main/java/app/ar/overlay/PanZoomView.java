package app.ar.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Panning and zooming of the view implementation by means of {@link Matrix} transformations.
 */
public class PanZoomView extends View {
    /**
     * Used to map touch coordinates to the canvas' coordinate system,
     * i.e. to undo the canvas transformation.
     */
    public final Matrix inverseMatrix = new Matrix();
    /**
     * This caches the matrix values. getZoom reads the cache, which is refreshed in onTouchEvent.
     */
    public final float[] matrixValues = new float[9];
    /**
     * Used to store the various information on the transformations.
     */
    public final Matrix matrix = new Matrix();
    public int pointerCount;
    public float lastFocusX, lastFocusY, previousSpan;
    public boolean dirty = true;

    /**
     * Usual constructor.
     * <p>
     * This gets called by the inflater.
     *
     * @param context See {@link View}'s constructor.
     * @param attrs   See {@link View}'s constructor.
     */
    public PanZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix.getValues(matrixValues);
    }

    /**
     * Returns the current zoom level of this view.
     *
     * @return The zoom level of the view.
     */
    public float getZoom() {
        return matrixValues[Matrix.MSCALE_X];
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Subclasses draw after super.onDraw, so their drawing gets the pan and zoom.
        canvas.concat(matrix);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean handled = false;
        final int pointers = event.getPointerCount();
        float x = 0, y = 0;
        for (int index = 0; index < pointers; index++) {
            x += event.getX(index);
            y += event.getY(index);
        }
        x /= pointers;
        y /= pointers;
        // Adding or lifting a finger moves the average point. Resetting the last focus keeps that
        // jump from being taken as a pan.
        if (pointerCount != pointers) {
            pointerCount = pointers;
            lastFocusX = x;
            lastFocusY = y;
        }
        // A span of -1 marks an event without exactly two fingers, and it is still stored as
        // previousSpan.
        float span = -1;
        if (pointers == 2) {
            span = (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
        }
        // From here on the event is in content coordinates, while x, y and span stay in view
        // coordinates.
        event.transform(inverseMatrix);
        matrix.getValues(matrixValues);
        float currentScale = matrixValues[Matrix.MSCALE_X];
        float currentTranslateX = matrixValues[Matrix.MTRANS_X];
        float currentTranslateY = matrixValues[Matrix.MTRANS_Y];
        if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN
                || (event.getAction() == MotionEvent.ACTION_DOWN && currentScale > 1.25)) {
            // Keep the parent from intercepting while pinching or while zoomed in.
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (pointers == 1) {
                matrixValues[Matrix.MTRANS_X] += x - lastFocusX;
                matrixValues[Matrix.MTRANS_Y] += y - lastFocusY;
                matrix.setValues(matrixValues);
            } else if (pointers == 2) {
                // Pinch zoom around the midpoint of both fingers
                final float focusX = (event.getX(0) + event.getX(1)) / 2f;
                final float focusY = (event.getY(0) + event.getY(1)) / 2f;
                // After a third finger lifts, previousSpan is still the -1 marker: no zoom step.
                float scale = previousSpan > 0 ? span / previousSpan : 1f;

                // Scale is limited to 8f, minimum scale is ensured by the next line
                scale = currentScale * scale <= 8f ? scale : 8f / currentScale;
                scale = currentScale * scale >= 1f ? scale : 1f / currentScale;

                // The pre-operations act in content space and scale about the content-space focus.
                // The post-translation adds the pan in view space.
                matrix.preTranslate(focusX, focusY);
                matrix.preScale(scale, scale);
                matrix.postTranslate(x - lastFocusX, y - lastFocusY);
                matrix.preTranslate(-focusX, -focusY);
                matrix.getValues(matrixValues);
            }
            // Keep the content covering the view:
            // the translation stays between (1 - scale) * size and 0.
            float newScale = matrixValues[Matrix.MSCALE_X];
            float minTranslateX = Math.min(matrixValues[Matrix.MTRANS_X], 0f);
            float minTranslateY = Math.min(matrixValues[Matrix.MTRANS_Y], 0f);
            // For example, a width of 1000 at zoom 2 keeps the x translation between -1000 and 0.
            matrixValues[Matrix.MTRANS_X] = Math.max(minTranslateX, getWidth() * (1 - newScale));
            matrixValues[Matrix.MTRANS_Y] = Math.max(minTranslateY, getHeight() * (1 - newScale));
            matrix.setValues(matrixValues);
            if (matrixValues[Matrix.MTRANS_X] != currentTranslateX
                    || matrixValues[Matrix.MTRANS_Y] != currentTranslateY
                    || matrixValues[Matrix.MSCALE_X] != currentScale) {
                // The transformation changed, so the inverse used for touch mapping must follow.
                matrix.invert(inverseMatrix);
                dirty = true;
                invalidate();
                handled = true;
            }
        }
        lastFocusX = x;
        lastFocusY = y;
        previousSpan = span;
        // super.onTouchEvent receives the event already mapped to content coordinates.
        return super.onTouchEvent(event) || handled;
    }
}
