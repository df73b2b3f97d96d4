package app.orbit;

import android.location.Location;
import android.location.LocationManager;

import app.astro.AppLog;
import app.util.AppUtilsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A location on the earth.
 * <p/>
 * Contains methods for detecting satellite passes.
 */
public class GroundStation {
    // name used to identify this location
    public final String name;
    public final String label;
    // longitude in radians
    public final double longitude;
    // latitude in radians
    public final double latitude;
    // altitude in meters
    public final double altitude;
    // distance from the earth's axis
    public final double axisDistance;

    // ECEF position
    public final Vector3 ecefPosition;
    // zenith direction
    public final Vector3 zenith;
    // ECEF to ENU matrix
    public final Matrix3 enuMatrix;

    /**
     * Create a GroundStation representing a physical location on earth.
     *
     * @param name      station name
     * @param latitude  latitude in degrees
     * @param longitude longitude in degrees
     * @param altitude  altitude in meters
     */
    public GroundStation(String name, String label, double latitude, double longitude, double altitude) {
        this.name = name;
        this.label = label;
        // Degrees come in and radians are stored. getLatitude and getLongitude convert back with
        // Math.toDegrees.
        this.latitude = latitude * 0.017453292519943295;
        this.longitude = longitude * 0.017453292519943295;
        this.altitude = altitude;

        final double sinLongitude = Math.sin(this.longitude);
        final double cosLongitude = Math.cos(this.longitude);
        final double sinLatitude = Math.sin(this.latitude);
        final double cosLatitude = Math.cos(this.latitude);
        final double W = Math.sqrt(1
                - 0.0066943799901413165 * sinLatitude * sinLatitude);
        // Positions are in kilometers, so the altitude in meters is scaled by 0.001 and added
        // before dividing by W.
        final double N = (6378.14 + this.altitude * 0.001d) / W; // 0.001 converts meter to km.
        final double r = N * cosLatitude;
        axisDistance = r;

        // unit vector in direction of zenith for this ground station
        zenith = new Vector3(this.longitude, this.latitude);
        // store ecefPosition
        ecefPosition = new Vector3(r * cosLongitude, r * sinLongitude, N * sinLatitude * 0.9933056200098587);
        // The z component of ecefPosition uses 1 minus the constant in W. The rows of enuMatrix
        // are the east, north and up unit vectors at this longitude and latitude.
        enuMatrix = new Matrix3(
                -sinLongitude, cosLongitude, 0,
                -sinLatitude * cosLongitude, -sinLatitude * sinLongitude, cosLatitude,
                cosLatitude * cosLongitude, cosLatitude * sinLongitude, sinLatitude);
    }

    static public GroundStation fromLatLon(String name, String label, double latitude, double longitude) {
        // A new Location carries no altitude, so getAltitude returns 0.0 and the station is placed
        // at 0 m.
        final Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);

        AppLog.verbose(String.format(Locale.US, "GroundStation.fromLatLon %s lat %02f, lon %02f, alt %02f", name, latitude, longitude, location.getAltitude()));

        return new GroundStation(name, label, latitude, longitude, location.getAltitude());
    }

    public double getLongitude() {
        return Math.toDegrees(longitude);
    }

    public double getLatitude() {
        return Math.toDegrees(latitude);
    }

    public interface PassFilter {
        public boolean accept(SatellitePass pass);
    }

    /**
     * Find satellite passes during the specified time window.
     *
     * @param satellites                Collection of {@link Satellite satellites} to search.
     * @param windowStartTime           Time in milliseconds to start search.
     * @param windowEndTime             Time in milliseconds to stop search.
     * @param minSatelliteElevationAngle The minimum peak elevation angle, in radians, above the horizon.
     * @param maxSunElevationAngle       The maximum sun elevation angle, in radians.
     * @param allowPartialPasses        When false, only satellite passes with both CE rise and CE set events are included.
     * @param minMagnitude              The minimum magnitude of a satellite pass to include.  Set to NaN to include all satellite passes.
     * @param stopAfterFilter           A filter used to stop search.  The search window stops if filter returns true.
     * @return A list of satellite passes.
     */
    public final List<SatellitePass> findPasses(
            Collection<Satellite> satellites,
            long windowStartTime, long windowEndTime,
            double minSatelliteElevationAngle,
            double maxSunElevationAngle,
            boolean allowPartialPasses,
            float minMagnitude,
            PassFilter stopAfterFilter
    ) {
        // An empty collection returns an immutable empty list, so callers must not add to it.
        if (satellites.size() < 1) {
            return Collections.emptyList();
        }

        // A limit of π/2 or more can never be exceeded, so sun positions are not computed at all.
        final boolean checkSunPosition = (maxSunElevationAngle < 0.5 * Math.PI);

        final int stepSizeMs = 5 * 60 * 1000;
        List<SatellitePass> result = new ArrayList<SatellitePass>(100);
        // threshold is indexed by iteration position, so the collection must iterate in the same
        // order on every time step.
        long[] threshold = new long[satellites.size()];
        Arrays.fill(threshold, windowStartTime);

        boolean done = false;
        search:
        for (long t = windowStartTime; t < windowEndTime; t += stepSizeMs) {
            if (checkSunPosition) {
                final double sunElevationAngle = sunElevation(t);

                if (sunElevationAngle > maxSunElevationAngle) {
                    // While the sun is too high, no satellite is sampled at this step.
                    continue;
                }
            }

            int i = 0;
            for (final Satellite sat : satellites) {
                // don't search any satellites with search time less than threshold[i]
                if (t < threshold[i]) {
                    i++;
                    continue;
                }
                final double sinSatEL = sinElevation(t, sat.orbit.positionAt(t));

                // if we get a reading far below horizon
                // then look again some minutes later
                if (sinSatEL < -0.707) {
                    // About 45 degrees or more below the horizon skips the next 20 minutes. About
                    // 30 degrees below skips the next 10.
                    threshold[i] = t + 20 * 60 * 1000;
                } else if (sinSatEL < -0.5) {
                    threshold[i] = t + 10 * 60 * 1000;
                }

                // if satellite is above horizon
                if (sinSatEL > 0) {
                    // If SatellitePass construction throws, threshold is unchanged and the
                    // satellite is tried again at the next step. An exception from stopAfterFilter
                    // comes after result.add, so that pass stays in the list.
                    try {
                        SatellitePass sp = new SatellitePass(this, sat, t, windowStartTime, windowEndTime, minSatelliteElevationAngle);
                        // Moving to 30 minutes after the pass's last event stops the next 5-minute
                        // sample from finding the same pass again.
                        threshold[i] = sp.events.get(sp.events.size() - 1).time + 30 * 60 * 1000;
                        // With allowPartialPasses false, both CE events are needed. Either end
                        // may instead be closed by a search-window boundary event. A NaN
                        // minMagnitude disables the brightness test.
                        boolean accept = (allowPartialPasses || (sp.ceRiseEvent != null && sp.ceSetEvent != null)) &&
                                (sp.maxElevationEvent.elevation >= minSatelliteElevationAngle) &&
                                (sp.ceRiseEvent != null || sp.searchStartEvent != null) &&
                                (sp.ceSetEvent != null || sp.searchEndEvent != null) &&
                                (Float.isNaN(minMagnitude) || sp.minMagnitude <= minMagnitude);

                        if (accept) {
                            result.add(sp);

                            if (stopAfterFilter != null) {
                                // The filter only sees accepted passes. Once it returns true, the
                                // remaining satellites at this step are still processed before the
                                // search stops.
                                done |= stopAfterFilter.accept(sp);
                            }
                        }
                    } catch (RuntimeException ignore) {
                        // passes that fail to compute are skipped
                    }
                }
                i++;
            }
            if (done) {
                break search;
            }
        }
        // Results are sorted by SatellitePass's natural order, not in the order they were found.
        Collections.sort(result);
        return result;
    }

    /**
     * Convert from ECEF to ENU.
     * <p/>
     * ENU: East, North, Up vector
     * ECEF: Earth-centered, Earth-fixed vector
     *
     * @param time Date of ECEF
     * @param ecef ECEF vector in kilometers
     * @return ENU vector in kilometers
     */
    public Vector3 toLocal(long time, Vector3 ecef) {
        // The vector is rotated by -GMST about Z into the station's frame, then the station is
        // subtracted and the result turned into east, north, up.
        return enuMatrix.transform(ecef.rotateZ(-AppUtilsKt.getGmstRadians(time)).subtract(ecefPosition));
    }

    public double elevationAngle(PositionSource positionSource, long time) {
        return Math.asin(sinElevation(time, positionSource.positionAt(time)));
    }

    public double sunElevation(long time) {
        final Vector3 sunECI = Sun.directionAt(time);
        // Uses the sun direction from the earth's center; the station's own offset is ignored.
        return Math.asin(sunECI.rotateZ(-AppUtilsKt.getGmstRadians(time)).dot(zenith));
    }

    public double sinElevation(long time, Vector3 ecefPosition) {
        // The parameter shadows the field, and this.ecefPosition is the station. The unit line of
        // sight dotted with the unit zenith gives the sine of elevation.
        final Vector3 earthFixed = ecefPosition.rotateZ(-AppUtilsKt.getGmstRadians(time));
        final Vector3 lineOfSight = earthFixed.subtract(this.ecefPosition);
        return lineOfSight.normalized().dot(zenith);
    }

    /**
     * Find the times when a satellite crosses the given elevation angle.
     *
     * @param time           Time to start search.
     * @param endSearch      Time to stop search.
     * @param positionSource Position source for satellite.
     * @return List of {@link ElevationCrossing} records for satellite.
     */
    public final List<ElevationCrossing> findEvents(
            long time,
            long endSearch,
            PositionSource positionSource,
            double elevationAngle,
            boolean calcMaxElevation) {
        final EventType startEvent = EventType.RISE;
        final EventType endEvent = EventType.SET;
        // find times when satellite rises above ground station horizon
        RootFinder rf = new RootFinder();

        // 5 minutes
        final int TIME_STEP = 5 * 60 * 1000;

        ArrayList<ElevationCrossing> eventList = new ArrayList<ElevationCrossing>();
        // Each window uses three samples a, b and c spaced TIME_STEP apart, and crossing times are
        // offsets from t2, the middle sample. Values are relative to elevationAngle, so a root is
        // a crossing of that angle.
        double a = Math.asin(sinElevation(time, positionSource.positionAt(time))) - elevationAngle;
        long t2 = time + TIME_STEP;
        double maxElevationAngle = -Double.MAX_VALUE;
        double nextElevationAngle;
        long maxElevationTime = time;

        // At least one window is always evaluated, even when endSearch is at or before time.
        while (true) {
            double b = elevationAngle(positionSource, t2) - elevationAngle;
            double c = elevationAngle(positionSource, t2 + TIME_STEP) - elevationAngle;

            RootFinder.solve(rf, a, b, c, TIME_STEP);
            if (rf.rootCount == 1) {
                // if function is rising, then this is a rise
                // otherwise it is a set
                if (a < 0) {
                    // a is the window's first sample; being below the angle there means the single
                    // root is a rise.
                    eventList.add(new ElevationCrossing(t2 + (long) rf.firstRoot, startEvent, positionSource, elevationAngle));
                } else {
                    eventList.add(new ElevationCrossing(t2 + (long) rf.firstRoot, endEvent, positionSource, elevationAngle));
                }
            }

            if (rf.rootCount == 2) {
                // extremumValue > 0 marks a peak inside the window, so the two roots are a rise
                // followed by a set.
                if (rf.extremumValue > 0) {
                    // rise followed by set
                    eventList.add(new ElevationCrossing(t2 + (long) rf.firstRoot, startEvent, positionSource, elevationAngle));
                    eventList.add(new ElevationCrossing(t2 + (long) rf.secondRoot, endEvent, positionSource, elevationAngle));
                } else {
                    // set followed by rise
                    eventList.add(new ElevationCrossing(t2 + (long) rf.firstRoot, endEvent, positionSource, elevationAngle));
                    eventList.add(new ElevationCrossing(t2 + (long) rf.secondRoot, startEvent, positionSource, elevationAngle));
                }
            }
            if (calcMaxElevation) {
                // Only peaks within 6 minutes of t2 count, which is the 10-minute window plus a
                // small margin.
                if (rf.extremumTime >= -360000.0 &&
                        rf.extremumTime < 360000.0 &&
                        rf.extremumValue > 0) {
                    // satellite reaches a local maximum elevation at time t2 + rf.extremumTime
                    long peakTime = t2 + (long) rf.extremumTime;

                    nextElevationAngle = elevationAngle(positionSource, peakTime);
                    if (nextElevationAngle > maxElevationAngle) {
                        maxElevationTime = peakTime;
                        maxElevationAngle = nextElevationAngle;
                    }
                }
            }
            // Windows advance by two steps and reuse c as the next a, so consecutive windows share
            // one sample and leave no gaps.
            t2 += 2 * TIME_STEP;
            if (t2 >= endSearch) {
                if (calcMaxElevation) {
                    // If no peak was found, this event carries the start time and
                    // -Double.MAX_VALUE as its angle.
                    eventList.add(new ElevationCrossing(maxElevationTime, EventType.MAX_ELEVATION, positionSource, maxElevationAngle));
                }
                return eventList;
            }
            a = c;
        }
    }

    @Override
    public int hashCode() {
        // Hashes float-narrowed values. Equal doubles give equal floats, so this agrees with
        // equals, while stations that differ only beyond float precision collide. name and label
        // take no part in equality.
        int result = (Float.floatToIntBits((float) latitude) + 1914746899) * 31;
        result = (Float.floatToIntBits((float) longitude) + result) * 31;
        return Float.floatToIntBits((float) altitude) + result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof GroundStation) {
            GroundStation gs = (GroundStation) o;
            return Double.compare(this.latitude, gs.latitude) == 0 &&
                    Double.compare(this.longitude, gs.longitude) == 0 &&
                    Double.compare(gs.altitude, this.altitude) == 0;
        }
        return false;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "GS(%.05f, %.05f, %.01fm)", getLatitude(), getLongitude(), altitude);
    }
}
