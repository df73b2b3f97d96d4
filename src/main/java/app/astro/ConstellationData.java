/*
 * Static holder for constellation records and their line index arrays, both null until assigned.
 */
package app.astro;

import com.drabemex.proto.Constellation;

import java.util.List;

public class ConstellationData {
    public static int[][] lineIndices;
    public static List<Constellation> constellations;
}
