/*
 * Predicts and describes sunlight glints from three satellite panels as seen from a ground
 * station. findFlares hands GroundStation.findPasses a filter that scans each accepted pass's
 * visible interval every 20 s with computeAngles. It then narrows each panel's closest approach
 * with a golden-section style search over angleAt and builds FlareEvents for close ones. The
 * constructor turns a time and panel index into look angles, range, and a magnitude made of a
 * range term plus a term interpolated from MAGNITUDE_TABLE. Flares with positive range rate are
 * returned, and a FlareCallback listener also gets a twilight-filtered set and can stop the
 * search.
 */
package app.orbit;

import com.drabemex.observable_keys.FlaresKey;

import app.util.AppUtilsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final public class FlareEvent extends PassEvent {
    public final double range;
    public final Satellite satellite;
    public final GroundStation station;
    public final double separation;  // angle from specular point to station
    /**
     * Visual magnitude, where lower is brighter: a range term plus an angle term interpolated from
     * MAGNITUDE_TABLE.
     */
    public final float magnitude;
    public final double minElevation;
    /** Compass bearing, radians clockwise from north, in [0, 2π) */
    public final double azimuth;
    /** Elevation above the horizon, radians */
    public final double elevation;

    /**
     * antennaIndex selects one of the three antennaNormals, so it must be 0 to 2.
     */
    public FlareEvent(long time, Satellite satellite, GroundStation gs, int antennaIndex, double minElevation) {
        super(time, EventType.IRIDIUM_FLARE);

        this.satellite = satellite;
        station = gs;

        // angles
        final double[] angles = angleAt(time, gs, satellite.orbit, antennaIndex);
        // angleAt asks for one panel, so angles[0] is the separation in radians and angles[1] the
        // station-direction dot product; a panel facing away from the Sun or the station gives
        // 1E06 and 0.
        separation = angles[0];
        final double sunVisibilityDot = angles[1];

        // satellite position relative to the station
        final Vector3 rVector = gs.toLocal(time, satellite.orbit.propagate(time, false)[0]);

        elevation = rVector.latitude();
        // Example: a local longitude of π gives a bearing of -π/2, which the next line wraps to
        // 3π/2.
        final double bearing = 0.5 * Math.PI - rVector.longitude();
        // Negative bearings are wrapped by 2π, so azimuth is never negative.
        azimuth = bearing < 0.0 ? bearing + 2 * Math.PI : bearing;
        range = rVector.magnitude();

        // brightness, based on
        //     distance to satellite (range)
        //     length of normal to orbit to station vector (-sunVisibilityDot)
        final double inverseRange = 1000.0 / range;
        // Computes -2.5·log10((1000/range)²·(-dot)); range 500 and dot -0.5 give -2.5·log10(2) ≈
        // -0.75. A dot of 0 makes log10 return negative infinity, so this term becomes positive
        // infinity.
        float rangeBasedMagnitude = (float) (Math.log10(inverseRange * inverseRange * -sunVisibilityDot) * -2.5);
        final float degAngle = (float) Math.toDegrees(separation);

        // Kept when no table angle reaches the separation, which covers separations above 3.45
        // degrees and a NaN separation.
        float degreeBasedMagnitude = 3.45f;

        final float fineSeparation = 0.02f;

        // Separations up to 0.02 degrees take the first table magnitude, so the loop below can't
        // match at i = 0 or 2, where i - 1 and i - 2 would be out of range.
        if (degAngle <= fineSeparation) {
            degreeBasedMagnitude = -8.3f;
        } else {
            boolean found = false;
            float m = 0;
            float b = 0;
            float dAngle = 0;
            float eAngle = 0;
            int i;
            // Walks the angle entries at even indices and stops at the first angle not below
            // degAngle; that entry and the one before it bracket the separation.
            for (i = 0; i <= MAGNITUDE_TABLE.length - 2; i += 2) {
                if (!(MAGNITUDE_TABLE[i] >= degAngle)) {
                    continue;
                }
                found = true;
                m = MAGNITUDE_TABLE[i + 1];
                b = MAGNITUDE_TABLE[i - 1];
                dAngle = MAGNITUDE_TABLE[i] - MAGNITUDE_TABLE[i - 2];
                eAngle = degAngle - MAGNITUDE_TABLE[i - 2];
                break;
            }
            if (found) {
                // At 0.5 degrees the bracket is 0.48→-4.8 and 0.58→-4.2, so -4.8 + 0.02·0.6/0.10 =
                // -4.68.
                degreeBasedMagnitude = b + eAngle * (m - b) / dAngle;
            }
        }
        // An angle term of -4.68 and a range term of -0.75 give about -5.43.
        magnitude = degreeBasedMagnitude + rangeBasedMagnitude;
        this.minElevation = minElevation;
    }

    public static List<FlareEvent> findFlares(
            final Collection<Satellite> satellites,
            final GroundStation station,
            long start,
            long end,
            double minimumSatelliteElevationAngle,
            double maximumSunElevationAngle,
            final float minimumMagnitude,
            final FlareListener flareListener) {
        // Filled across all filter calls and returned once findPasses ends.
        final List<FlareEvent> allFlareEvents = new ArrayList<FlareEvent>();
        // Runs for each pass findPasses accepts; its result is ORed into findPasses' stop flag, so
        // returning true ends the search after the current time step.
        final GroundStation.PassFilter passFilter = new GroundStation.PassFilter() {
            @Override
            public boolean accept(final SatellitePass pass) {
                final PassEvent flaresStartEvent = pass.getVisibleStartEvent();
                final PassEvent flaresEndEvent = pass.getVisibleEvent();

                // Passes lacking either event skip to return false, so the search goes on.
                if (flaresStartEvent != null && flaresEndEvent != null) {
                    final long flareStart = flaresStartEvent.time;
                    final long flareEnd = flaresEndEvent.time;
                    final float minMagnitude = minimumMagnitude;

                    // find the time that each element achieves closest approach
                    final int flareSearchStepMs = 20000;
                    // Coarse minima above this angle are not refined; the 1E06 marker for unseen
                    // panels never passes it.
                    final double TEN_DEGREES_IN_RADIANS = 0.17453292519943295;

                    // angle between station and specular point
                    double[] angle = new double[3];
                    // Starting at Double.MAX_VALUE makes the first sample the minimum; if
                    // flareStart is not before flareEnd, no sample is taken and nothing is
                    // refined.
                    double[] minimumAngle = new double[]{Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
                    long[] minimumAngleTime = new long[3];

                    final Orbit orbit = pass.satellite.orbit;
                    final GroundStation gs = pass.observer;
                    int[] indexArray = {0, 1, 2};
                    final List<FlareEvent> candidateFlareEvents = new ArrayList<FlareEvent>();

                    // Samples every 20 s from the visible start, excluding the end, keeping each
                    // panel's smallest angle; the strict test keeps the earliest time on ties.
                    for (long t = flareStart; t < flareEnd; t += flareSearchStepMs) {
                        // find angle between station and specular point for each element of this satellite
                        final double[] angles = computeAngles(t, pass.observer, orbit, 3, indexArray);
                        for (int i = 0; i <= 2; i++) {
                            angle[i] = angles[i];
                            if (angle[i] < minimumAngle[i]) {
                                minimumAngleTime[i] = t;
                                minimumAngle[i] = angle[i];
                            }
                        }
                    }

                    for (int i = 0; i <= 2; i++) {
                        if (minimumAngle[i] <= TEN_DEGREES_IN_RADIANS) {
                            // find the angle of closest approach using a search strategy similar to golden-section
                            long left = (minimumAngleTime[i] - flareSearchStepMs);
                            long right = (left + flareSearchStepMs * 2);
                            // theta trial
                            long middle = (long) (left + goldenConjugate * (right - left));
                            double cse = FlareEvent.angleAt(middle, gs, orbit, i)[0];

                            final int accuracyMs = 10;
                            // Each round probes the larger side at the golden fraction until the
                            // bracket is at most 10 ms wide; middle and cse keep the lowest angle
                            // evaluated so far.
                            while (right - left > accuracyMs) {
                                long step;
                                // With middle 15 279 ms into a 40 000 ms bracket the right side is
                                // larger, so the probe lands at 40 000 - 15 279 = 24 721 ms.
                                if (middle - left > right - middle) {
                                    step = (long) (left + goldenConjugate * (right - left));
                                } else {
                                    step = (long) (right - goldenConjugate * (right - left));
                                }
                                final double trialCSE = FlareEvent.angleAt(step, gs, orbit, i)[0];
                                // A lower probe becomes the new middle, and the old middle becomes
                                // the bound on the side away from the probe, keeping the minimum
                                // bracketed.
                                if (trialCSE < cse) {
                                    if (step < middle) {
                                        right = middle;
                                    } else {
                                        left = middle;
                                    }
                                    middle = step;
                                    cse = trialCSE;
                                } else {
                                    // A higher probe replaces the bound on its own side, since the
                                    // minimum lies between middle and the other bound.
                                    if (step < middle) {
                                        left = step;
                                    } else {
                                        right = step;
                                    }
                                }
                            }
                            // The refined separation must fall inside the table. Smaller
                            // magnitudes are brighter, so minMagnitude acts as an upper bound;
                            // NaN sets none.
                            if (Math.toDegrees(cse) <= 3.449) {
                                // The flare is timed at the refined middle; its magnitude only
                                // exists after construction, so the brightness test comes
                                // afterwards.
                                FlareEvent fe = new FlareEvent(middle, pass.satellite, pass.observer, i, pass.minElevation);
                                if (Float.isNaN(minMagnitude) || fe.magnitude <= minMagnitude) {
                                    candidateFlareEvents.add(fe);
                                }
                            }
                        }
                    }

                    for (int i = 0; i < candidateFlareEvents.size(); i++) {
                        FlareEvent evt = candidateFlareEvents.get(i);
                        // Only candidates whose range rate at the flare time is positive reach the
                        // returned list.
                        if (evt.satellite.orbit.rangeRateAt(evt.time) > 0) {
                            allFlareEvents.add(evt);
                        }
                    }

                    // Runs only with a listener and at least one candidate; the published set is
                    // drawn from all candidates, before the range-rate test.
                    if (flareListener != null && !candidateFlareEvents.isEmpty()) {
                        FlareEvent[] flareEventArray = candidateFlareEvents.toArray(new FlareEvent[0]);
                        // A non-null listener must be a FlareCallback, whose task supplies the
                        // observer and the stop flag.
                        FlaresKey.CalculatorTask.FlareCallback callback = (FlaresKey.CalculatorTask.FlareCallback) flareListener;
                        final List<FlareEvent> visibleFlares = new ArrayList<FlareEvent>(flareEventArray.length);
                        for (FlareEvent flare : flareEventArray) {
                            float flareMagnitude = flare.magnitude;
                            // Sun elevation in degrees sets the brightness needed: below -6 any
                            // magnitude, below -3 at most -3, below 0 at most -5, otherwise at
                            // most -6; Sun at -4 with magnitude -2.5 is dropped.
                            double sunAngle = Math.toDegrees(callback.task.key.observer.sunElevation(flare.time));
                            // keep flares bright enough for the current twilight
                            if (sunAngle < -6.0 || sunAngle < -3.0 && flareMagnitude <= -3.0F
                                    || sunAngle < 0.0 && flareMagnitude <= -5.0F || flareMagnitude <= -6.0F) {
                                visibleFlares.add(flare);
                            }
                        }
                        if (!visibleFlares.isEmpty()) {
                            FlaresKey.CalculatorTask.publishFlares(callback.task, visibleFlares.toArray(new FlareEvent[0]));
                        }
                        // With candidates and a listener, the task's stopRequested becomes the
                        // filter result and can end findPasses.
                        return callback.task.key.stopRequested;
                    }
                }
                // Passes without both visible events, or without a listener or candidates, never
                // stop the search.
                return false;
            }
        };
        // allowPartialPasses true and a NaN magnitude leave pass selection to the elevation and
        // boundary tests. Flare brightness is checked in the filter.
        station.findPasses(satellites, start, end, minimumSatelliteElevationAngle, maximumSunElevationAngle, true, Float.NaN, passFilter);
        // Entries follow filter-call order and, within a pass, panel order.
        return allFlareEvents;
    }

    /**
     * Single-panel form of computeAngles: the six-slot result holds the separation at [0] and the
     * dot product at [1].
     */
    public static double[] angleAt(long time, GroundStation gs, Orbit orbit, int index) {
        return computeAngles(time, gs, orbit, 1, new int[]{index});
    }

    // Compute information relevant to flares for the current position/velocity vector and station.
    // Uses ground station code to supply look angles, etc.
    // indices: indices into antennaNormals
    // length: number of indices
    public static double[] computeAngles(long time, GroundStation gs, Orbit orbit, int length, int[] indices) {
        // Slots 0 to length-1 get separations and slots length to 2·length-1 the dot products, so
        // length can be at most 3 and each index must be 0 to 2.
        double[] result = new double[6];

        final Vector3[] rv = orbit.propagate(time, true);
        final Vector3 r = rv[0]; // position
        final Vector3 v = rv[1]; // velocity

        // unit normal to orbital plane
        final Vector3 z = r.cross(v).normalized();
        // unit vector in direction of motion
        final Vector3 x = v.normalized();
        // unit vector from ground station to satellite
        final Vector3 toStation = r.subtract(gs.ecefPosition.rotateZ(AppUtilsKt.getGmstRadians(time))).normalized();
        final Vector3 sunVector = Sun.directionAt(time);
        final Vector3 y = r.normalized();

        // Built from the velocity direction, orbit normal and radial direction, so the panel
        // normals follow the satellite's motion and position.
        final Matrix3 orbitToEci = new Matrix3(x.xComponent, z.xComponent, y.xComponent,
                x.yComponent, z.yComponent, y.yComponent,
                x.zComponent, z.zComponent, y.zComponent);

        // Unset slots keep Java's default 0, which is what the dot-product slot holds for unseen
        // panels.
        for (int i = 0; i < length; i++) {
            // get antenna normal
            Vector3 antennaNormal = orbitToEci.transform(antennaNormals[indices[i]]);

            // A normal pointing away from the Sun can't reflect it; 1E06 radians is far above
            // every threshold in findFlares.
            if (antennaNormal.dot(sunVector) < 0) {
                // invisible antenna
                result[i] = 1E06;
            } else {
                // point of specular
                double pointOfSpecular = toStation.dot(antennaNormal);

                // toStation points from station to satellite, so a non-negative dot means the
                // station lies behind the panel's front face.
                if (pointOfSpecular >= 0) {
                    // invisible specular point
                    result[i] = 1E06;
                } else {
                    // normal component of antenna normal
                    final Vector3 antennaNormalNormal = antennaNormal.cross(toStation.cross(antennaNormal));
                    // tangent component of antenna normal
                    final Vector3 antennaNormalTangent = antennaNormalNormal.subtract(antennaNormal.scale(pointOfSpecular));

                    // For a unit normal n and direction t, n × (t × n) = t - (n·t)n, and
                    // subtracting (n·t)n again gives t - 2(n·t)n, t mirrored in the panel plane;
                    // its angle to the Sun is the separation.
                    result[i] = antennaNormalTangent.angleTo(sunVector);
                    // Set only in this branch, so this slot is negative whenever it is written.
                    result[length + i] = pointOfSpecular;
                }
            }
        }
        return result;
    }

    /**
     * Carries the look angles, range and magnitude computed at construction into a PassPoint.
     */
    public PassPoint toSnapshot() {
        return new PassPoint(
                time,
                type,
                elevation,
                azimuth,
                range,
                magnitude,
                true);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Compares time, satellite and station only, so two panels flaring at the same millisecond
        // for the same satellite and station are equal.
        if (o instanceof FlareEvent) {
            FlareEvent fe = (FlareEvent) o;
            return fe.time == time &&
                    fe.satellite.equals(satellite) &&
                    fe.station.equals(station);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields equals compares, so equal flares hash alike.
        int result = (satellite.hashCode() + (1015757423 + (int) (time ^ (time >>> 32))) * 31) * 31;
        return station.hashCode() + result;
    }

    /**
     * About 0.381966, the bracket fraction used to place golden-section probes.
     */
    public static final double goldenConjugate = 0.5 * (3 - Math.sqrt(5.0));

    // Flare magnitude by angle (degrees) to the Sun-reflected point,
    // as pairs of angle and magnitude.
    //
    // The data is linearly interpolated and added to Magnitude determined
    // from the range.
    public static final float MAGNITUDE_TABLE[] = {
            0f, -8.3f, 0.02f, -8.3f, 0.08f, -8.2f, 0.1f, -8.2f, 0.13f, -8.2f,
            0.18f, -8.1f, 0.19f, -8.1f, 0.24f, -7.5f, 0.29f, -6.4f, 0.32f,
            -6.1f, 0.34f, -5.9f, 0.48f, -4.8f, 0.58f, -4.2f, 0.77f, -3.3f,
            0.81f, -3.2f, 0.96f, -2.6f, 1.23f, -1.8f, 1.3f, -1.6f, 1.84f,
            -0.5f, 2.0f, -0.2f, 2.23f, 0.1f, 2.45f, 0.5f, 3.2f, 1.3f,
            3.45f, 1.7f,
    };

    // The following 3 vectors are the normals to the antenna panels
    // in the satellite's orbital frame.
    public static final Vector3 antennaNormals[] = {
            new Vector3(0.7660444, 0, -0.6427876),
            new Vector3(-0.3830222, 0.663413907, -0.6427876),
            new Vector3(-0.3830222, -0.663413907, -0.6427876)
    };

    /**
     * Declares no methods; findFlares only passes it along and casts it to FlareCallback.
     */
    static public interface FlareListener {
    }

}
