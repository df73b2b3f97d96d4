/*
 * Finds one pass of a satellite over a ground station by stepping outward in time from an instant
 * when the satellite is above the horizon. It searches forward until the satellite sets or the
 * search window ends, then backward until it rises or the window starts. Each step samples the
 * sine of elevation and a shadow function at three evenly spaced times, and RootFinder turns these
 * into horizon crossings, minElevation cutoff crossings, shadow entry and exit, and an elevation
 * peak. Each event becomes a PassPoint in one list holding at most one event per type, which is
 * sorted and made read-only at the end. The getters pick fallbacks from these fields, and the pass
 * reports its peak time as its own time.
 */
package app.orbit;

import app.util.AppUtilsKt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SatellitePass extends PassEvent {
    public final GroundStation observer;
    public final Satellite satellite;
    public final double minElevation;
    public final PassPoint searchStartEvent;
    public final PassPoint searchEndEvent;
    public final PassPoint riseEvent;
    public final PassPoint ceRiseEvent;
    public final PassPoint maxElevationEvent;
    public final PassPoint exitShadowEvent;
    public final PassPoint enterShadowEvent;
    public final PassPoint ceSetEvent;
    public final PassPoint setEvent;
    /**
     * The smallest magnitude among the events; see the constructor for the NaN and Float.MAX_VALUE
     * cases.
     */
    public final float minMagnitude;
    /**
     * Sorted and unmodifiable, with at most one entry per EventType.
     */
    public final List<PassPoint> events;

    /**
     * Both formatters use US symbols and the JVM default time zone.
     */
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.US);

    /**
     * Requires searchStartMillis ≤ initialTime ≤ searchEndMillis, otherwise it throws
     * IllegalArgumentException. It also requires the satellite to be above the horizon at
     * initialTime, otherwise it throws RuntimeException. minElevation is in radians.
     */
    public SatellitePass(GroundStation observer, Satellite satellite, long initialTime, long searchStartMillis, long searchEndMillis, double minElevation) {
        // The base time is 0; getTime is overridden to report the peak time instead.
        super(0L, EventType.SATELLITE_PASS);

        // observer and satellite must be set before any addEvent call, because each PassPoint is
        // built from them.
        this.observer = observer;
        this.satellite = satellite;
        this.minElevation = minElevation;

        if ((searchStartMillis > searchEndMillis) || (initialTime < searchStartMillis) || (initialTime > searchEndMillis)) {
            throw new IllegalArgumentException();
        }

        Orbit orbit = satellite.orbit;
        Vector3 initialPosition = orbit.propagate(initialTime, false)[0];
        double initialElevation = observer.sinElevation(initialTime, initialPosition);
        if (initialElevation <= 0.0D) {
            throw new RuntimeException("Satellite must be above horizon at initial time");
        }

        List<PassPoint> events = new ArrayList<>();
        // Default step of 15 s, kept when the period is under 0.1 day or the perigee height is 500
        // km or less.
        long searchStep = 15000L;

        double period = orbit.periodDays();
        if (!(period < 0.1D)) {
            // Treats meanMotion as revolutions per day and converts it to radians per second.
            // Kepler's third law, a = (398600.5/n²)^(1/3), then gives a in km, and rp is the
            // perigee height above 6378.14 km. For 2 rev/day, n ≈ 1.454e-4 and a ≈ 26,600 km; with
            // eccentricity 0.7, rp ≈ 1,600 km, so the step becomes 30 s.
            double n = orbit.elements.meanMotion * 6.283185307179586D / 86400.0D;
            double a = Math.pow(398600.5D / (n * n), 0.3333333333333333D);
            double rp = (1.0D - orbit.elements.eccentricity) * a - 6378.14D;
            if (rp > 30000.0D) {
                searchStep = 1000000L;
            } else if (rp > 5000.0D) {
                searchStep = 200000L;
            } else if (rp > 500.0D) {
                searchStep = 30000L;
            }
        }

        // Each step has samples at its start, middle and end. The start sample is the previous
        // step's end sample, so only two positions are computed per step.
        long searchStepHalf = searchStep / 2L;
        long t2Millis = initialTime + searchStepHalf;
        long t3Millis = initialTime + searchStep;

        // The Sun direction is taken once at initialTime and reused for every sample in both
        // searches.
        Vector3 sunPosition = Sun.directionAt(initialTime);
        // The first shadow sample comes from orbit.illumination; later ones come from phaseAngle.
        double viewAngle0 = orbit.illumination(initialTime);

        RootFinder rootFinder = new RootFinder();
        // minElevation is an angle; the samples are sines of elevation.
        final double sinMinElevation = Math.sin(minElevation);

        // maxElevation holds a sine of elevation, as every elevation sample here does.
        long maxElevationMillis = initialTime;
        double maxElevation = initialElevation;
        double elevation = maxElevation;
        double viewAngle = viewAngle0;

        // Each of these stays null unless its crossing is found, and a later find of the same type
        // replaces the earlier one.
        PassPoint ceRise = null;
        PassPoint exitShadow = null;
        PassPoint enterShadow = null;
        PassPoint ceSet = null;
        boolean setFound = false;
        PassPoint set = null;

        // search forward from the initial time, three samples per step
        while (true) {
            Vector3 position2 = orbit.positionAt(t2Millis);
            double elevation2 = elevationAt(t2Millis, position2);
            if (elevation2 > maxElevation) {
                maxElevationMillis = t2Millis;
                maxElevation = elevation2;
            }

            double viewAngle2 = phaseAngle(position2, sunPosition);
            Vector3 position3 = orbit.positionAt(t3Millis);
            double elevation3 = elevationAt(t3Millis, position3);
            if (elevation3 > maxElevation) {
                maxElevationMillis = t3Millis;
                maxElevation = elevation3;
            }

            double viewAngle3 = phaseAngle(position3, sunPosition);
            // Fits the three samples, spaced searchStepHalf apart. Root and extremum times are
            // offsets from the middle sample, which is why t2Millis is added to them.
            RootFinder.solve(rootFinder, elevation, elevation2, elevation3, searchStepHalf);
            double t0test = rootFinder.firstRoot;
            // A single root with the start sample above the horizon is a downward crossing, the
            // set; setFound ends the loop after this step.
            if ((rootFinder.rootCount == 1) && (elevation > 0.0D)) {
                set = addEvent(events, EventType.SET, (long) t0test + t2Millis);
                setFound = true;
            }

            double t4test = rootFinder.extremumTime;
            // Only a positive extremum within ±0.6 step of the middle sample is checked, which is
            // ±9 s for a 15 s step. Its exact time is propagated again, and the result replaces
            // the running maximum if it is higher.
            if ((t4test >= -searchStep * 0.6D) && (t4test < searchStep * 0.6D) && rootFinder.extremumValue > 0.0D) {
                long maxElevationCandidateMillis = (long) t4test + t2Millis;
                Vector3 maxElevationPosition = satellite.orbit.propagate(maxElevationCandidateMillis, false)[0];
                double candidateAngle = observer.sinElevation(maxElevationCandidateMillis, maxElevationPosition);
                double candidateElevation = Math.sin(Math.asin(candidateAngle));
                if (candidateElevation > maxElevation) {
                    maxElevationMillis = maxElevationCandidateMillis;
                    maxElevation = candidateElevation;
                }
            }

            // Shifting by sin(minElevation) turns the roots into cutoff crossings. Two roots with a
            // non-negative extremum mean the pass rises above the cutoff and drops below it within
            // one step.
            RootFinder.solve(rootFinder, elevation - sinMinElevation, elevation2 - sinMinElevation, elevation3 - sinMinElevation, searchStepHalf);

            double t0ForCeRise = rootFinder.firstRoot;
            double t4ForCeRise = rootFinder.secondRoot;
            // With one root, a start sample below the cutoff means the curve crosses upward, so
            // the event is CE_RISE.
            if (rootFinder.rootCount == 1) {
                if (elevation < sinMinElevation)
                    ceRise = addEvent(events, EventType.CE_RISE, (long) t0ForCeRise + t2Millis);
                else
                    ceSet = addEvent(events, EventType.CE_SET, (long) t0ForCeRise + t2Millis);
            } else if ((rootFinder.rootCount == 2) && (rootFinder.extremumValue >= 0.0D)) {
                ceRise = addEvent(events, EventType.CE_RISE, (long) t0ForCeRise + t2Millis);
                ceSet = addEvent(events, EventType.CE_SET, (long) t4ForCeRise + t2Millis);
            }

            // The sign change of the shadow function gives the shadow events: a negative start
            // sample means the satellite leaves shadow during the step.
            RootFinder.solve(rootFinder, viewAngle, viewAngle2, viewAngle3, searchStepHalf);
            double t0ForShadow = rootFinder.firstRoot;
            if (rootFinder.rootCount == 1) {
                if (viewAngle < 0.0D) {
                    exitShadow = addEvent(events, EventType.EXIT_SHADOW, (long) t0ForShadow + t2Millis);
                } else {
                    enterShadow = addEvent(events, EventType.ENTER_SHADOW, (long) t0ForShadow + t2Millis);
                }
            }
            // The next step starts where this one ended. The loop stops after the step that
            // reaches searchEndMillis or finds the set, so the last samples can lie past
            // searchEndMillis.
            t2Millis += searchStep;
            t3Millis = t2Millis + searchStepHalf;
            if ((t2Millis >= searchEndMillis) || setFound)
                break;

            // The end samples carry over as the start samples of the next step.
            elevation = elevation3;
            viewAngle = viewAngle3;
        }

        // Without a set, a SEARCH_END point marks where the forward search stopped; otherwise this
        // field is null.
        if (set == null)
            this.searchEndEvent = addEvent(events, EventType.SEARCH_END, searchEndMillis);
        else {
            this.searchEndEvent = null;
        }

        // search backward from the initial time
        long t1Millis = initialTime - searchStep;
        t2Millis = initialTime - searchStepHalf;
        PassPoint rise = null;
        boolean riseFound = false;
        double elevationNext = initialElevation;
        double viewAngleNext = viewAngle0;
        while (true) {
            Vector3 position2 = orbit.positionAt(t2Millis);
            double elevation2 = elevationAt(t2Millis, position2);
            if (elevation2 > maxElevation) {
                maxElevationMillis = t2Millis;
                maxElevation = elevation2;
            }

            double viewAngle2 = phaseAngle(position2, sunPosition);
            Vector3 position1 = orbit.positionAt(t1Millis);
            double elevation1 = elevationAt(t1Millis, position1);
            if (elevation1 > maxElevation) {
                maxElevationMillis = t1Millis;
                maxElevation = elevation1;
            }

            double viewAngle1 = phaseAngle(position1, sunPosition);
            RootFinder.solve(rootFinder, elevation1, elevation2, elevationNext, searchStepHalf);
            double t4atest = rootFinder.extremumTime;
            double dh0 = rootFinder.extremumValue;
            double t0atest = rootFinder.firstRoot;
            // A single root with the earliest sample below the horizon is the rise.
            if ((rootFinder.rootCount == 1) && (elevation1 < 0.0D)) {
                rise = addEvent(events, EventType.RISE, (long) t0atest + t2Millis);
                riseFound = true;
            }

            if ((t4atest >= -searchStep * 0.6D) && (t4atest < searchStep * 0.6D) && dh0 > 0.0D) {
                long maxElevationCandidateMillis = (long) t4atest + t2Millis;
                Vector3 maxElevationCandidatePosition = satellite.orbit.propagate(maxElevationCandidateMillis, false)[0];
                double maxElevationCandidateAngle = observer.sinElevation(maxElevationCandidateMillis, maxElevationCandidatePosition);
                double maxElevationCandidate = Math.sin(Math.asin(maxElevationCandidateAngle));
                if (maxElevationCandidate > maxElevation) {
                    maxElevationMillis = maxElevationCandidateMillis;
                    maxElevation = maxElevationCandidate;
                }
            }

            // Cutoff events found here replace any of the same type from the forward loop, because
            // addEvent keeps only the latest one.
            RootFinder.solve(rootFinder, elevation1 - sinMinElevation, elevation2 - sinMinElevation, elevationNext - sinMinElevation, searchStepHalf);
            double dh0forCeRise = rootFinder.extremumValue;
            double t0forCeRise = rootFinder.firstRoot;
            double t4forCeRise = rootFinder.secondRoot;
            if (rootFinder.rootCount == 1) {
                if (elevation1 < sinMinElevation)
                    ceRise = addEvent(events, EventType.CE_RISE, (long) t0forCeRise + t2Millis);
                else
                    ceSet = addEvent(events, EventType.CE_SET, (long) t0forCeRise + t2Millis);
            } else if ((rootFinder.rootCount == 2) && (dh0forCeRise >= 0.0D)) {
                ceRise = addEvent(events, EventType.CE_RISE, (long) t0forCeRise + t2Millis);
                ceSet = addEvent(events, EventType.CE_SET, (long) t4forCeRise + t2Millis);
            }

            RootFinder.solve(rootFinder, viewAngle1, viewAngle2, viewAngleNext, searchStepHalf);
            double t0ForShadow = rootFinder.firstRoot;
            if (rootFinder.rootCount == 1) {
                // A negative earliest sample with one root means the satellite goes from shadow to
                // light within the step, so this is the exit.
                if (viewAngle1 < 0.0D) {
                    exitShadow = addEvent(events, EventType.EXIT_SHADOW, (long) t0ForShadow + t2Millis);
                } else {
                    enterShadow = addEvent(events, EventType.ENTER_SHADOW, (long) t0ForShadow + t2Millis);
                }
            }

            // Steps back; the loop ends after the step that reaches searchStartMillis or finds the
            // rise.
            t2Millis -= searchStep;
            t1Millis = t2Millis - searchStepHalf;
            if ((t2Millis <= searchStartMillis) || riseFound) {
                break;
            }
            // The earliest samples become the latest samples of the next, earlier step.
            viewAngleNext = viewAngle1;
            elevationNext = elevation1;
        }

        // Without a rise, a SEARCH_START point marks where the backward search stopped.
        if (rise == null)
            this.searchStartEvent = addEvent(events, EventType.SEARCH_START, searchStartMillis);
        else {
            this.searchStartEvent = null;
        }

        // Added after both searches, so it reflects the highest sample or refined extremum from
        // either direction; this call also makes maxElevationEvent non-null.
        PassPoint maxElevationPoint = addEvent(events, EventType.MAX_ELEVATION, maxElevationMillis);

        // Ordered by the natural ordering of PassEvent.
        Collections.sort(events);
        float minMagnitude = Float.MAX_VALUE;

        // Events that are not visible contribute Float.MAX_VALUE. Math.min returns NaN if either
        // input is NaN, so a single visible event without a standard magnitude makes minMagnitude
        // NaN.
        for (PassPoint event : events)
            minMagnitude = Math.min(minMagnitude, event.magnitude);
        this.minMagnitude = minMagnitude;

        // Wraps the list as read-only; the constructor keeps no other reference to it afterward.
        this.events = Collections.unmodifiableList(events);

        // The fields are assigned only now because the searches reassign these locals whenever an
        // event is replaced.
        this.riseEvent = rise;
        this.ceRiseEvent = ceRise;
        this.exitShadowEvent = exitShadow;
        this.maxElevationEvent = maxElevationPoint;
        this.enterShadowEvent = enterShadow;
        this.ceSetEvent = ceSet;
        this.setEvent = set;
    }

    /**
     * Uses the peak event, which the constructor always sets.
     */
    @Override
    public long getTime() {
        return this.maxElevationEvent.time;
    }

    /**
     * Removes the first event in the list with the same type, then builds a PassPoint for the
     * given time and appends it. Every insert goes through here, so the list never holds two
     * events of one type, and the newest one wins.
     */
    public final PassPoint addEvent(List<PassPoint> list, EventType type, long time) {
        for (int i = 0; i < list.size(); i++) {
            PassEvent event = list.get(i);
            if (event.type == type) {
                list.remove(event);
                break;
            }
        }

        PassPoint event = new PassPoint(type, time, this.observer, this.satellite);
        list.add(event);
        return event;
    }

    /**
     * Rotates by -GMST into the Earth-fixed frame. It returns the dot product of the unit line of
     * sight with the zenith, which is the sine of elevation, in [-1, 1]. The sine of minElevation
     * is subtracted from these values.
     */
    public final double elevationAt(long time, Vector3 position) {
        Vector3 diff = position.rotateZ(-AppUtilsKt.getGmstRadians(time)).subtract(this.observer.ecefPosition);
        return diff.normalized().dot(this.observer.zenith);
    }

    /**
     * Returns π, minus the half-angle of the Earth disc seen from the satellite, minus the
     * Sun–satellite angle; negative values count as shadow. The position must lie beyond 6378.14
     * km, or asin gets an argument above 1 and returns NaN. At twice that radius the half-angle is
     * π/6, so the sign flips at a Sun angle of 5π/6.
     */
    public final double phaseAngle(Vector3 position, Vector3 sun) {
        double angle = sun.angleTo(position);
        return Math.PI - Math.asin(6378.14D / position.magnitude()) - angle;
    }

    /**
     * Prefers a visible CE_SET, then ENTER_SHADOW at or above minElevation, then a visible
     * SEARCH_END at or above it; otherwise it returns null. ENTER_SHADOW needs no visibility check
     * because PassPoint always marks shadow events as visible.
     */
    public final PassPoint getVisibleEvent() {
        PassPoint bestEvent;
        if ((this.ceSetEvent != null) && (this.ceSetEvent.visible)) {
            bestEvent = this.ceSetEvent;
        } else {
            bestEvent = this.enterShadowEvent;

            if ((bestEvent == null) || !(bestEvent.elevation >= this.minElevation)) {
                if ((this.searchEndEvent != null) && (this.searchEndEvent.visible) && (this.searchEndEvent.elevation >= this.minElevation)) {
                    bestEvent = this.searchEndEvent;
                } else {
                    bestEvent = null;
                }
            }
        }
        return bestEvent;
    }

    /**
     * Falls back to SEARCH_START when the pass was already above the cutoff at the start of the
     * window.
     */
    public final PassPoint getCeRiseEvent() {
        if (this.ceRiseEvent != null) {
            return this.ceRiseEvent;
        }

        if ((this.searchStartEvent != null) && (this.searchStartEvent.elevation >= this.minElevation)) {
            return this.searchStartEvent;
        }
        return null;
    }

    /**
     * Mirrors getVisibleSetEvent on the rising side: RISE, then EXIT_SHADOW, then SEARCH_START,
     * with the horizon rather than minElevation as the limit.
     */
    public final PassPoint getVisibleRiseEvent() {
        PassPoint bestEvent;

        if ((this.riseEvent != null) && (this.riseEvent.visible)) {
            bestEvent = this.riseEvent;
        } else {
            bestEvent = this.exitShadowEvent;

            if ((bestEvent == null) || !(bestEvent.elevation >= 0.0D)) {
                if ((this.searchStartEvent != null) && (this.searchStartEvent.visible) && (this.searchStartEvent.elevation >= 0.0D)) {
                    bestEvent = this.searchStartEvent;
                } else {
                    bestEvent = null;
                }
            }
        }
        return bestEvent;
    }

    public final PassPoint getVisibleSetEvent() {
        PassPoint bestEvent;

        if ((this.setEvent != null) && (this.setEvent.visible)) {
            bestEvent = this.setEvent;
        } else {
            bestEvent = this.enterShadowEvent;

            if ((bestEvent == null) || !(bestEvent.elevation >= 0.0D)) {
                if ((this.searchEndEvent != null) && (this.searchEndEvent.visible) && (this.searchEndEvent.elevation >= 0.0D)) {
                    bestEvent = this.searchEndEvent;
                } else {
                    bestEvent = null;
                }
            }
        }
        return bestEvent;
    }

    /**
     * Like getVisibleRiseEvent, but with CE_RISE first and minElevation as the limit.
     */
    public final PassPoint getVisibleStartEvent() {
        PassPoint bestEvent;

        if ((this.ceRiseEvent != null) && (this.ceRiseEvent.visible)) {
            bestEvent = this.ceRiseEvent;
        } else {
            bestEvent = this.exitShadowEvent;

            if ((bestEvent == null) || !(bestEvent.elevation >= this.minElevation)) {
                if ((this.searchStartEvent != null) && (this.searchStartEvent.visible) && (this.searchStartEvent.elevation >= this.minElevation)) {
                    bestEvent = this.searchStartEvent;
                } else {
                    bestEvent = null;
                }
            }
        }
        return bestEvent;
    }

    /**
     * When the stored peak is null, it falls back to the higher of SEARCH_START and SEARCH_END,
     * among those at or above minElevation.
     */
    public final PassPoint getMaxElevationEvent() {
        PassPoint bestEvent = this.maxElevationEvent;

        if (bestEvent == null) {
            PassPoint searchStartEvent = this.searchStartEvent;
            if ((searchStartEvent != null) && (searchStartEvent.elevation >= this.minElevation)) {
                bestEvent = searchStartEvent;
            }
            PassPoint searchEndEvent = this.searchEndEvent;
            if ((searchEndEvent != null) && (searchEndEvent.elevation >= this.minElevation)) {
                if ((bestEvent == null) || (searchEndEvent.elevation > bestEvent.elevation)) {
                    bestEvent = searchEndEvent;
                }
            }
        }
        return bestEvent;
    }

    /**
     * Returns CE_SET if found, else SEARCH_END when the window ended above the cutoff, else null.
     */
    public final PassPoint getCeSetEvent() {
        PassPoint bestEvent;
        if (this.ceSetEvent != null) {
            bestEvent = this.ceSetEvent;
        } else {
            bestEvent = this.searchEndEvent;

            if ((bestEvent == null) || !(bestEvent.elevation >= this.minElevation)) {
                bestEvent = null;
            }
        }
        return bestEvent;
    }

    /**
     * Priority order: a visible peak, then EXIT_SHADOW, then ENTER_SHADOW, each at or above
     * minElevation, then a visible SEARCH_START and then a visible SEARCH_END at or above it;
     * otherwise null.
     */
    public final PassPoint getBestEvent() {
        PassPoint bestEvent;
        if ((this.maxElevationEvent != null) && (this.maxElevationEvent.visible)) {
            bestEvent = this.maxElevationEvent;
        } else {
            if ((this.exitShadowEvent != null) && (this.exitShadowEvent.elevation >= this.minElevation)) {
                bestEvent = this.exitShadowEvent;
            } else {
                if ((this.enterShadowEvent != null) && (this.enterShadowEvent.elevation >= this.minElevation)) {
                    bestEvent = this.enterShadowEvent;
                } else {
                    if ((this.searchStartEvent != null) && (this.searchStartEvent.visible) && (this.searchStartEvent.elevation >= this.minElevation)) {
                        bestEvent = this.searchStartEvent;
                    } else {
                        if ((this.searchEndEvent != null) && (this.searchEndEvent.visible) && (this.searchEndEvent.elevation >= this.minElevation)) {
                            bestEvent = this.searchEndEvent;
                        } else {
                            bestEvent = null;
                        }
                    }
                }
            }
        }
        return bestEvent;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        // Accepts subclasses. Two passes are equal when satellite, observer, minElevation and peak
        // time match, whatever their other events are.
        if (!(obj instanceof SatellitePass))
            return false;
        boolean equal = true;

        SatellitePass other = (SatellitePass) obj;
        if (!this.satellite.equals(other.satellite) || !this.observer.equals(other.observer) || Double.compare(this.minElevation, other.minElevation) != 0 || this.maxElevationEvent.time != other.maxElevationEvent.time) {
            equal = false;
        }

        return equal;
    }

    @Override
    public int hashCode() {
        // Hashes the same four values that equals compares, so equal passes hash alike.
        long v1 = Double.doubleToLongBits(this.minElevation);
        long v2 = this.maxElevationEvent.time;

        int hash = (this.satellite.hashCode() + 76885487) * 31;
        return ((this.observer.hashCode() + hash) * 31 + (int) (v1 ^ v1 >>> 32)) * 31 + (int) (v2 >>> 32 ^ v2);
    }

    @Override
    public String toString() {
        // A missing endpoint is formatted as time 0 of the epoch, and the end shows only its time
        // of day.
        long startTimeMillis = this.getCeRiseEvent() != null ? this.getCeRiseEvent().time : 0L;
        long endTimeMillis = this.getCeSetEvent() != null ? this.getCeSetEvent().time : 0L;

        String timeRange = String.format("%s - %s", DATE_TIME_FORMAT.format(startTimeMillis), TIME_FORMAT.format(endTimeMillis));
        return String.format("Pass %s (%s, %s)", timeRange, this.satellite.name, this.observer);
    }
}
