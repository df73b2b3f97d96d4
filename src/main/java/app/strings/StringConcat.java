/*
 * Small helpers that start a StringBuilder from a string or join three strings in order.
 */
package app.strings;

/**
 * String building helpers.
 */
public final class StringConcat {

    public static StringBuilder builderOf(String text) {
        return new StringBuilder(text);
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }
}
