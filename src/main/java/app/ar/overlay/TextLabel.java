/*
 * Places text labels beside dots on a circular radar canvas, nudges them apart until their boxes
 * stop overlapping, and draws them clipped to the radar disc. The constructor picks which side of
 * its dot a label sits on and builds its bounds box. resolveOverlaps moves those boxes in place,
 * and drawClipped draws each text at its current box. Drawing reads only bounds, so the moved
 * positions show only if resolveOverlaps runs before drawClipped. The constructor and both static
 * methods change the Paint they are given.
 */
package app.ar.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import app.astro.Rectangle;

import java.util.List;

public class TextLabel {
    public final float xOffset, textSize, yPos;
    public final int textColor;
    public final String text;
    public Rectangle bounds;
    public float adjustmentX, adjustmentY;

    public TextLabel(float x, float y, float relativeSize,
                     float dialMinorIndent,
                     String text, float textSize, int color,
                     Paint paint) {
        this.text = text;
        this.textSize = textSize;
        textColor = color;
        // The cutoff is dialMinorIndent scaled by the cosine of the angle of (x + relativeSize,
        // y); for example x = 10, relativeSize = 2, y = 0 and dialMinorIndent = 50 give 12 / 12 *
        // 50 = 50.
        float horizontalCutoff = Math.abs(
                (x + relativeSize) / (float) Math.hypot(x + relativeSize, y)
                        * dialMinorIndent);
        paint.setTextSize(textSize);
        float labelWidth = paint.measureText(text);
        this.yPos = y;
        // With that cutoff, a 20 px wide label gives 12 + 10 = 22 < 50, so it stays right of the
        // dot at xOffset 12; a label whose half-width reaches past the cutoff flips to the left.
        if (x <= 0 || x + relativeSize + labelWidth / 2 < horizontalCutoff) {
            // Target is to the left of center. Draw it on the right side of the dot.
            this.xOffset = x + relativeSize;
        } else {
            // Target is to the right of center. Draw it on the left side of the dot.
            xOffset = x - relativeSize - labelWidth;
        }
        // The box is centred vertically on y and is one text size tall; xOffset and yPos keep this
        // home position for resolveOverlaps.
        bounds = new Rectangle(xOffset, yPos - textSize / 2, labelWidth, textSize);
    }

    public static void drawClipped(List<TextLabel> textLabels,
                                   Canvas radarCanvas, Paint paint,
                                   int radarSize) {
        Path clipPath = new Path();
        // The disc is centred on the canvas origin, radarSize / 2 is integer division, and the
        // clip stays on the canvas after return.
        clipPath.addCircle(0f, 0f, radarSize / 2, Path.Direction.CCW);
        radarCanvas.clipPath(clipPath);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1f);
        paint.setShadowLayer(1f, 0f, 0f, Color.BLACK);
        int i = 0;
        while (i < textLabels.size()) {
            TextLabel tL = textLabels.get(i);
            paint.setColor(tL.textColor);
            paint.setTextSize(tL.textSize);
            radarCanvas.drawText(tL.text,
                    tL.bounds.left,
                    // drawText expects the baseline; subtracting the (negative) ascent
                    // places the top of the text at bounds.top.
                    tL.bounds.top - paint.ascent(),
                    paint);
            i++;
        }
        // Removing the shadow keeps the shared Paint from carrying it into later drawing.
        paint.clearShadowLayer();
    }

    public static void resolveOverlaps(List<TextLabel> labels) {
        final int labelIterations = 4;
        // Four passes; labels are moved one at a time, so later labels are tested against the
        // already moved boxes of earlier ones.
        for (int iteration = 0; iteration < labelIterations; iteration++) {
            for (TextLabel labelA : labels) {
                // Each label starts with a pull back toward its home box of one fifth of its
                // current offset, e.g. a box 10 px left of home gets +2.
                labelA.adjustmentX = (labelA.bounds.left - labelA.xOffset) * -0.2f;
                labelA.adjustmentY = (labelA.bounds.top - (labelA.yPos - labelA.textSize / 2)) * -0.2f;
                for (TextLabel labelB : labels) {
                    if (labelB != labelA) {

                        // Check if labels overlap
                        boolean overlaps = labelB.bounds.left < labelA.bounds.getRight()
                                && labelB.bounds.getRight() > labelA.bounds.left
                                && labelB.bounds.top < labelA.bounds.getBottom()
                                && labelB.bounds.getBottom() > labelA.bounds.top;

                        if (overlaps) {
                            // Move labelA by the smallest positive overlap, horizontally or
                            // vertically, so that it no longer covers labelB.
                            float minimumOverlap = Float.MAX_VALUE;
                            // Each overlap is how far A must move in one direction to clear B; for
                            // A spanning 0..10 and B spanning 8..20, rightOverlap is 2 and
                            // leftOverlap is 20, so A shifts left by 2 unless a vertical overlap
                            // is smaller.
                            float rightOverlap = labelA.bounds.getRight() - labelB.bounds.left;
                            float bottomOverlap = labelA.bounds.getBottom() - labelB.bounds.top;
                            float leftOverlap = labelB.bounds.getRight() - labelA.bounds.left;
                            float topOverlap = labelB.bounds.getBottom() - labelA.bounds.top;
                            if (rightOverlap > 0) {
                                minimumOverlap = Math.min(rightOverlap, Float.MAX_VALUE);
                            }
                            if (leftOverlap > 0) {
                                minimumOverlap = Math.min(leftOverlap, minimumOverlap);
                            }
                            if (bottomOverlap > 0) {
                                minimumOverlap = Math.min(bottomOverlap, minimumOverlap);
                            }
                            if (topOverlap > 0) {
                                minimumOverlap = Math.min(topOverlap, minimumOverlap);
                            }
                            // On ties, the order right, bottom, left, top decides the direction.
                            if (Float.compare(minimumOverlap, rightOverlap) == 0) {
                                labelA.adjustmentX -= minimumOverlap;
                            } else if (Float.compare(minimumOverlap, bottomOverlap) == 0) {
                                labelA.adjustmentY -= minimumOverlap;
                            } else if (Float.compare(minimumOverlap, leftOverlap) == 0) {
                                labelA.adjustmentX += minimumOverlap;
                            } else if (Float.compare(minimumOverlap, topOverlap) == 0) {
                                labelA.adjustmentY += minimumOverlap;
                            }
                        }
                    }
                }
                // Shifts from every overlapping label add up before the box is rebuilt with the
                // same size.
                labelA.bounds = new Rectangle(labelA.bounds.left + labelA.adjustmentX,
                        labelA.bounds.top + labelA.adjustmentY,
                        labelA.bounds.width, labelA.bounds.height);
            }
        }
    }
}
