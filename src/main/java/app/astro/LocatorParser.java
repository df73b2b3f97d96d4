/*
 * Converts a Maidenhead grid locator of 4 to 8 characters into a Coordinates value in degrees,
 * returning null for input that is too short, too long or has a character out of range.
 */
package app.astro;

import app.strings.StringConcat;

public class LocatorParser {
    private static final char[] letters = "ABCDEFGHIJKLMNOPQRSTUVWX".toCharArray();
    private static final char[] digits = "0123456789".toCharArray();

    /**
     * Shorter locators are padded to eight characters from the tail of "aa55": length 4 appends
     * all of it, 6 appends "55", and 5 and 7 also end up with eight. Example: "JO22" becomes
     * JO22AA55, giving latitude 5/240 + 142 - 90 ≈ 52.021 and longitude (5/240 + 92) * 2 - 180 ≈
     * 4.042. A null argument throws.
     */
    public static Coordinates parse(String locatorText) {
        if ((locatorText.length() < 4) || (locatorText.length() > 8)) {
            return null;
        }

        StringBuilder builder = StringConcat.builderOf(locatorText);

        builder.append("aa55".substring(locatorText.length() - 4));
        char[] locator = builder.toString().toUpperCase().toCharArray();

        // Checked after upper-casing: the first two letters allow A to R, the second pair A to X,
        // and the other four characters must be digits.
        if ((locator[0] < 'A') || (locator[0] > 'R') ||
            (locator[1] < 'A') || (locator[1] > 'R') ||
            (locator[2] < '0') || (locator[2] > '9') ||
            (locator[3] < '0') || (locator[3] > '9') ||
            (locator[4] < 'A') || (locator[4] > 'X') ||
            (locator[5] < 'A') || (locator[5] > 'X') ||
            (locator[6] < '0') || (locator[6] > '9') ||
            (locator[7] < '0') || (locator[7] > '9')) {
            return null;
        }

        int x1 = locator[0] - 'A';
        int x2 = locator[1] - 'A';
        int x3 = locator[2] - '0';
        int x4 = locator[3] - '0';
        int x5 = locator[4] - 'A';
        int x6 = locator[5] - 'A';
        int x7 = locator[6] - '0';
        int x8 = locator[7] - '0';

        // Odd positions encode the latitude, even positions the longitude
        double latitude = x8 / 240.0f + (x6 / 24.0f + (x2 * 10.0f + x4)) - 90.0f;
        double longitude = (x7 / 240.0f + (x5 / 24.0f + (x1 * 10.0f + x3))) * 2.0f - 180.0f;

        return new Coordinates(latitude, longitude);
    }
}
