/*
 * Immutable float rectangle given by its top-left corner and size, with value equality, a matching
 * hash and a locale-stable text form.
 */
package app.astro;

import java.util.Locale;

public final class Rectangle {
    public final float left;
    public final float top;
    public final float width;
    public final float height;

    public Rectangle(float left, float top, float width, float height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /**
     * Nothing forces width or height to be non-negative, so a negative width puts the right edge
     * to the left of left.
     */
    public float getRight() {
        return left + width;
    }

    public float getBottom() {
        return top + height;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o instanceof Rectangle) {
            Rectangle that = (Rectangle) o;
            // Uses ==, so -0.0f matches 0.0f and a NaN field makes a rectangle unequal to any
            // other instance.
            return (this.left == that.left) &&
                (this.top == that.top) &&
                (this.width == that.width) &&
                (this.height == that.height);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Adding 0.0f turns -0.0f into 0.0f, so rectangles that equals finds equal hash alike.
        int result = Float.floatToIntBits(left + 0.0f) - 1900946287;
        // Folds in each remaining field with the usual multiplier 31, starting from the bits of
        // left offset by a fixed constant.
        result = 31 * result + Float.floatToIntBits(top + 0.0f);
        result = 31 * result + Float.floatToIntBits(width + 0.0f);
        result = 31 * result + Float.floatToIntBits(height + 0.0f);
        return result;
    }

    @Override
    public String toString() {
        // Two decimal places in US locale, for example Rectangle(1.00, 2.50, 10.00, 4.00).
        return String.format(Locale.US, "Rectangle(%.2f, %.2f, %.2f, %.2f)", left, top, width, height);
    }
}
