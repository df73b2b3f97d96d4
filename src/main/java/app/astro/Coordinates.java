/*
 * Immutable latitude and longitude pair, with static helpers that turn text, or degree, minute and
 * second parts, into signed decimal degrees.
 */
package app.astro;

import java.util.Locale;

public final class Coordinates {
    public final double latitude;
    public final double longitude;

    public Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Returns 0.0 for null or unparsable text instead of throwing, so bad input cannot be told
     * apart from a real zero.
     */
    public static double parseDouble(String text) {
        try {
            return Double.parseDouble(text);
        } catch (Exception exc) {
            return 0.0;
        }
    }

    /**
     * Null parts count as zero, and a direction of S, W or "-" in any letter case negates the sum.
     * Example: 12, 30, "s" gives -(12 + 0.5) = -12.5. A null dir throws.
     */
    public static double parseDegMin(Double deg, Double min, String dir) {
        double result =
            (deg == null ? 0.0 : deg) +
            (min == null ? 0.0 : min) / 60.0;
        if (dir.equalsIgnoreCase("S") ||
            dir.equalsIgnoreCase("W") ||
            dir.equalsIgnoreCase("-")) {
            result = -result;
        }
        return result;
    }

    /**
     * Same as parseDegMin with seconds added. Example: 10, 15, 36, "W" gives -(10 + 0.25 + 0.01) =
     * -10.26.
     */
    public static double parseDegMinSec(Double deg, Double min, Double sec, String dir) {
        double result =
            (deg == null ? 0.0 : deg) +
            (min == null ? 0.0 : min) / 60.0 +
            (sec == null ? 0.0 : sec) / 3600.0;
        if (dir.equalsIgnoreCase("S") ||
            dir.equalsIgnoreCase("W") ||
            dir.equalsIgnoreCase("-")) {
            result = -result;
        }
        return result;
    }

    /**
     * Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which matches
     * the bit patterns hashed below.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Coordinates)) return false;

        Coordinates that = (Coordinates) o;

        return (Double.compare(that.latitude, latitude) == 0)
            && (Double.compare(that.longitude, longitude) == 0);
    }

    @Override
    public int hashCode() {
        long latCode = Double.doubleToLongBits(latitude);
        long lonCode = Double.doubleToLongBits(longitude);
        return (int)(latCode ^ (latCode >>> 32)) * 31 +
            (int)(lonCode ^ (lonCode >>> 32));
    }

    /**
     * US locale keeps the decimal point a dot; each value is rounded to three places.
     */
    @Override
    public String toString() {
        return String.format(Locale.US, "Coordinates(%.03f, %.03f)", latitude, longitude);
    }
}
