/*
 * Predicts where a satellite is from its element set. The constructor parses the text into
 * TwoLineElements and, when one revolution takes 225 minutes or more, also builds a DeepSpace
 * helper. Every query goes through meanElements, which advances the mean elements to the requested
 * time. It does this either with the near-Earth secular and drag terms, or through
 * DeepSpace.secular followed by DeepSpace.periodic. propagate then solves Kepler's equation, adds
 * the short-period corrections and turns the result into km and km/s. DeepSpace is only read after
 * construction; updateApsides is the only method that writes the public perigee, apogee, altitude
 * and updatedAt fields.
 */
package app.orbit;

/**
 * Satellite propagator for a two line element set: the SGP8 model of Spacetrack Report No. 3
 * (Hoots and Roehrich, 1980), and SDP8 with the report's deep-space routines (DPINIT, DPSEC,
 * DPPER) for periods of 225 minutes or more. {@link TwoLineElements} holds the SGP8 start-up
 * terms; this class holds the propagation step. Positions and velocities are in the true equator,
 * mean equinox frame of the model (TEME) in km and km/s, which the app treats as the inertial
 * frame of date and turns into local coordinates with the mean sidereal time.
 * <p/>
 * The report's symbols map to the fields of TwoLineElements as follows: XNODP = recoveredMeanMotion
 * (radians per minute), XMDT1 = secularTerm, XGDT1
 * = dragTermU, XHDT1 = dragTermV, XLLDOT = perturbW, OMGDT = perturbX, XNODOT = perturbY, XNDT =
 * perturbZ, ISIMP = deepSpaceFlag, EDOT = coefA, PP = coefB, GAMMA = coefC, XND = coefD, QQ =
 * coefE, ED = coefF, OVGPP = coefG, A3COF = k2Term, TTHMUN = thirdOrderTerm, UNMTH2 =
 * oneMinusCosSq, UNM5TH = jTermOne.
 */
public class Orbit {
    /** Equatorial radius used for heights, km */
    private static final double EARTH_RADIUS = 6378.14;
    /** SGP Earth radius, km */
    private static final double XKMPER = 6378.135;
    /** sqrt(GM) in (Earth radii)^1.5 per minute */
    private static final double XKE = 0.0743669161;
    /** J2 / 2 */
    private static final double CK2 = 5.413080E-4;
    /**
     * This is the full turn that fmod2p reduces angles into.
     */
    private static final double TWO_PI = 2.0 * Math.PI;

    /**
     * Parsed once per Orbit; this class only reads it afterwards, taking the epoch and all
     * start-up terms from it.
     */
    public final TwoLineElements elements;

    /** Mean perigee and apogee heights above 6378.14 km, in km, at {@link #updatedAt} */
    public double perigee, apogee;
    /** Height above 6378.14 km in km at {@link #updatedAt} */
    public double altitude;
    /** Time of the last {@link #updateApsides(long)}, ms */
    public long updatedAt;

    /** Set for periods of 225 minutes or more */
    private final DeepSpace deepSpace;
    /** SDP8 uses the simple drag branch: EDOT = -2/3 XNDTN (1 - EO) */
    private final double deepEccentricityRate;

    /**
     * @param tle line 1 (69 characters) directly followed by line 2
     */
    public Orbit(String tle) {
        elements = new TwoLineElements(tle);
        final double xnodp = elements.recoveredMeanMotion;
        // recoveredMeanMotion is in radians per minute, so 2π divided by it is the period in
        // minutes. For example, 0.0262 rad/min gives about 239.8 minutes and selects SDP8, while
        // 0.0674 gives about 93.2 minutes and stays with SGP8.
        if (TWO_PI / xnodp >= 225.0) {
            deepSpace = new DeepSpace(elements);
            // This rate is constant for the element set, so meanElements only multiplies it by
            // tsince. Near-Earth orbits take their eccentricity change from coefA or coefF
            // instead.
            deepEccentricityRate = -2.0 / 3.0 * elements.perturbZ / xnodp * (1.0 - elements.eccentricity);
        } else {
            deepSpace = null;
            deepEccentricityRate = 0.0;
        }
    }

    /**
     * @return {position km, velocity km/s}; the velocity is null unless withVelocity is set
     */
    public Vector3[] propagate(long timeMillis, boolean withVelocity) {
        // Minutes from the element epoch, negative for times before it; 90,000 ms after the epoch
        // gives 1.5.
        final double tsince = (timeMillis - elements.epochMillis) / 60000.0;
        final double[] mean = meanElements(tsince);
        final double xmam = mean[0];
        final double omgasm = mean[1];
        final double xnodes = mean[2];
        final double xn = mean[3];
        final double em = mean[4];
        final double xinc = mean[5];
        final TwoLineElements el = elements;

        // Kepler's equation, as in the report: the last iterate's sine and cosine are kept.
        double zc2 = xmam + em * Math.sin(xmam) * (1.0 + em * Math.cos(xmam));
        double sine = 0.0;
        double cose = 0.0;
        double zc5 = 0.0;
        // Runs at most ten Newton steps on E = M + e·sin E. Each step divides by 1 − e·cos E,
        // which is kept in zc5 for reuse in the true anomaly below.
        for (int i = 0; i < 10; i++) {
            sine = Math.sin(zc2);
            cose = Math.cos(zc2);
            zc5 = 1.0 / (1.0 - em * cose);
            final double cape = (xmam + em * sine - zc2) * zc5 + zc2;
            // The step is accepted without assigning cape. sine, cose and zc5 therefore belong to
            // zc2, which lies within 1e-6 rad of cape.
            if (Math.abs(cape - zc2) <= 1.0E-6) {
                break;
            }
            zc2 = cape;
        }

        // short period preliminary quantities
        final double am = Math.pow(XKE / xn, 2.0 / 3.0);
        final double beta2m = 1.0 - em * em;
        final double sinos = Math.sin(omgasm);
        final double cosos = Math.cos(omgasm);
        // Eccentricity vector components e·cos ω and e·sin ω, used by the short-period terms.
        final double axnm = em * cosos;
        final double aynm = em * sinos;
        final double pm = am * beta2m;
        final double g1 = 1.0 / pm;
        final double g2 = 0.5 * CK2 * g1;
        final double g3 = g2 * g1;
        final double beta = Math.sqrt(beta2m);
        final double g4 = 0.25 * el.k2Term * el.sinInclination;
        final double g5 = 0.25 * el.k2Term * g1;
        // Sine and cosine of the true anomaly from the eccentric one: √(1−e²)·sin E/(1−e·cos E)
        // and (cos E − e)/(1−e·cos E).
        final double snf = beta * sine * zc5;
        final double csf = (cose - em) * zc5;
        double fm = Math.atan2(snf, csf);
        // atan2 returns values in (−π, π], so fm is moved into [0, 2π) before g10 compares it with
        // the mean anomaly.
        if (fm < 0.0) {
            fm += TWO_PI;
        }
        // Sine and cosine of the argument of latitude f + ω by the addition formulas, then of
        // twice that angle.
        final double snfg = snf * cosos + csf * sinos;
        final double csfg = csf * cosos - snf * sinos;
        final double sn2f2g = 2.0 * snfg * csfg;
        final double cs2f2g = 2.0 * csfg * csfg - 1.0;
        final double ecosf = em * csf;
        // The quantity f − M + e·sin f, used by the node and inclination corrections.
        final double g10 = fm - xmam + em * snf;
        // Radius in Earth radii from the conic equation r = p/(1 + e·cos f).
        final double rm = pm / (1.0 + ecosf);
        final double aovr = am / rm;
        final double g13 = xn * aovr;
        final double g14 = -g13 * aovr;
        // dr is the short-period change of the radius. It and the inclination term diwc enter both
        // the position and rvdot.
        final double dr = g2 * (el.oneMinusCosSq * cs2f2g - 3.0 * el.thirdOrderTerm) - g4 * snfg;
        final double diwc = 3.0 * g3 * el.sinInclination * cs2f2g - g5 * aynm;
        final double di = diwc * el.cosInclination;
        final double theta2 = el.cosInclinationSq;
        final double cosi = el.cosInclination;

        // update for short period periodics
        final double sni2du = el.sinHalfInclination * (g3 * (0.5 * (1.0 - 7.0 * theta2) * sn2f2g - 3.0 * el.jTermOne * g10)
                - g5 * el.sinInclination * csfg * (2.0 + ecosf)) - 0.5 * g5 * theta2 * axnm / el.cosHalfInclination;
        final double xlamb = fm + omgasm + xnodes + g3 * (0.5 * (1.0 + 6.0 * cosi - 7.0 * theta2) * sn2f2g
                - 3.0 * (el.jTermOne + 2.0 * cosi) * g10) + g5 * el.sinInclination * (cosi * axnm / (1.0 + cosi) - (2.0 + ecosf) * csfg);
        // Half of the inclination at this time, which SDP8 has already changed by lunar-solar
        // terms. The cosHalfInclination and sinHalfInclination fields keep their epoch values.
        final double sini2 = Math.sin(0.5 * xinc);
        // y4 and y5 are sin(i/2) times the sine and cosine of the argument of latitude, each with
        // its short-period correction added.
        final double y4 = sini2 * snfg + csfg * sni2du + 0.5 * snfg * el.cosHalfInclination * di;
        final double y5 = sini2 * csfg - snfg * sni2du + 0.5 * csfg * el.cosHalfInclination * di;
        final double r = rm + dr;

        // orientation vectors
        final double snlamb = Math.sin(xlamb);
        final double cslamb = Math.cos(xlamb);
        double temp = 2.0 * (y5 * snlamb - y4 * cslamb);
        final double ux = y4 * temp + cslamb;
        final double vx = y5 * temp - snlamb;
        temp = 2.0 * (y5 * cslamb + y4 * snlamb);
        final double uy = -y4 * temp + snlamb;
        final double vy = -y5 * temp + cslamb;
        temp = 2.0 * Math.sqrt(1.0 - y4 * y4 - y5 * y5);
        final double uz = y4 * temp;
        final double vz = y5 * temp;

        // r is in Earth radii, so multiplying by XKMPER gives km; a radius of 1.06 becomes about
        // 6760.8 km.
        final Vector3 position = new Vector3(r * ux * XKMPER, r * uy * XKMPER, r * uz * XKMPER);
        if (!withVelocity) {
            // The velocity slot is null rather than absent, so callers always get a two-element
            // array.
            return new Vector3[]{position, null};
        }
        // Earth radii per minute to km/s
        final double rdot = (xn * am * em * snf / beta + g14 * (2.0 * g2 * el.oneMinusCosSq * sn2f2g + g4 * csfg)) * (XKMPER / 60.0);
        final double rvdot = (xn * am * am * beta / rm + g14 * dr + am * g13 * el.sinInclination * diwc) * (XKMPER / 60.0);
        // The velocity is rdot along U plus rvdot along V.
        return new Vector3[]{position,
                new Vector3(rdot * ux + rvdot * vx, rdot * uy + rvdot * vy, rdot * uz + rvdot * vz)};
    }

    /**
     * Secular gravity and drag (SGP8), or secular and long-period lunar-solar terms and resonances
     * (SDP8), at tsince minutes from the epoch.
     *
     * @return {mean anomaly, argument of perigee, node, mean motion (rad/min), eccentricity,
     * inclination}
     */
    private double[] meanElements(double tsince) {
        final TwoLineElements el = elements;
        final double xnodp = el.recoveredMeanMotion;
        // The array starts zeroed, and each branch fills all six slots before returning.
        final double[] mean = new double[6];
        if (deepSpace == null) {
            double z1;
            // Linear secular rates for the mean anomaly, perigee and node; drag adds its share
            // through z1 and z7 below.
            mean[0] = el.meanAnomaly + el.perturbW * tsince;
            mean[1] = el.argPerigee + el.perturbX * tsince;
            mean[2] = el.raan + el.perturbY * tsince;
            // Flag 0 selects the full drag model, with its power law in (1 − coefC·t). Any other
            // value uses constant rates of change for the mean motion (perturbZ) and the
            // eccentricity (coefA).
            if (el.deepSpaceFlag == 0) {
                final double temp = 1.0 - el.coefC * tsince;
                final double temp1 = Math.pow(temp, el.coefB);
                mean[3] = xnodp + el.coefD * (1.0 - temp1);
                mean[4] = el.eccentricity + el.coefF * (1.0 - Math.pow(temp, el.coefE));
                // z1 is the drag share of the mean anomaly, the time integral of the change in
                // mean motion; in the simple branch this is 0.5·perturbZ·t².
                z1 = el.coefD * (tsince + el.coefG * (temp * temp1 - 1.0));
            } else {
                mean[3] = xnodp + el.perturbZ * tsince;
                mean[4] = el.eccentricity + el.coefA * tsince;
                z1 = 0.5 * el.perturbZ * tsince * tsince;
            }
            // Since 3.5·2/3 = 7/3, z7 = 7·z1/(3·n₀) scales the drag changes of M, ω and Ω.
            final double z7 = 3.5 * 2.0 / 3.0 * z1 / xnodp;
            // Reduced into [0, 2π) only after every term has been added.
            mean[0] = fmod2p(mean[0] + z1 + z7 * el.secularTerm);
            mean[1] += z7 * el.dragTermU;
            mean[2] += z7 * el.dragTermV;
            // SGP8 keeps the inclination at its epoch value.
            mean[5] = el.inclination;
        } else {
            // SDP8 always uses the simple drag form, the same as a non-zero deepSpaceFlag above.
            final double z1 = 0.5 * el.perturbZ * tsince * tsince;
            final double z7 = 3.5 * 2.0 / 3.0 * z1 / xnodp;
            mean[0] = el.meanAnomaly + el.perturbW * tsince;
            mean[1] = el.argPerigee + el.perturbX * tsince + z7 * el.dragTermU;
            mean[2] = el.raan + el.perturbY * tsince + z7 * el.dragTermV;
            // Seeded with the epoch mean motion. secular overwrites this slot, and mean[0], with
            // integrated values when there is a resonance.
            mean[3] = xnodp;
            deepSpace.secular(tsince, mean);
            // Drag is added after secular so that it survives the overwrite of mean[3] and mean[0]
            // in the resonant case.
            mean[3] += el.perturbZ * tsince;
            // secular has just set the eccentricity, so this adds the drag change to it.
            mean[4] += deepEccentricityRate * tsince;
            mean[0] += z1 + z7 * el.secularTerm;
            // periodic reads the eccentricity and inclination that secular filled in, so the two
            // calls cannot swap places.
            deepSpace.periodic(tsince, mean);
            // Reduced last, because periodic may add to the mean anomaly.
            mean[0] = fmod2p(mean[0]);
        }
        return mean;
    }

    /**
     * Shares propagate's work but skips the velocity terms.
     */
    public Vector3 positionAt(long timeMillis) {
        return propagate(timeMillis, false)[0];
    }

    /**
     * Shadow test for a cylindrical Earth shadow, the same measure as
     * {@link SatellitePass#phaseAngle(Vector3, Vector3)}.
     *
     * @return π minus the Earth's angular radius seen from the satellite, minus the angle between
     * the Sun and the satellite seen from the Earth's centre: positive when sunlit, negative in
     * the shadow
     */
    public double illumination(long timeMillis) {
        // Example at 6778.14 km from the centre: asin(6378.14/6778.14) ≈ 1.2255 rad, so the
        // satellite counts as sunlit while its angle to the Sun is below about 1.916 rad. Inside
        // 6378.14 km the asin argument exceeds 1 and the result is NaN.
        final Vector3 position = positionAt(timeMillis);
        return Math.PI - Math.asin(EARTH_RADIUS / position.magnitude()) - Sun.directionAt(timeMillis).angleTo(position);
    }

    /**
     * @return rate of change of the geocentric distance, km/s
     */
    public double rangeRateAt(long timeMillis) {
        final Vector3[] state = propagate(timeMillis, true);
        // Projects the velocity onto the radius direction: r·v/|r| = d|r|/dt, positive while the
        // distance grows.
        return state[0].dot(state[1]) / state[0].magnitude();
    }

    /**
     * @return orbital period from the element set's mean motion, in days
     */
    public double periodDays() {
        // meanMotion is in revolutions per day, as the conversion in DeepSpace shows, so 15.5
        // gives about 0.0645 days. It is the epoch value, not the recovered or drag-changed mean
        // motion.
        return 1.0 / elements.meanMotion;
    }

    public double periodSeconds() {
        // 15.5 revolutions per day gives 86400/15.5 ≈ 5574.2 seconds.
        return 86400.0 / elements.meanMotion;
    }

    /**
     * @return length of track the orbit view draws: one period, in seconds
     */
    public double getTrackSeconds() {
        return periodSeconds();
    }

    /**
     * Recomputes {@link #perigee} and {@link #apogee} from the mean semi-major axis and
     * eccentricity at that time, and {@link #altitude} from the position.
     */
    public void updateApsides(long timeMillis) {
        // Uses mean elements rather than the propagated state, so short-period wobbles stay out of
        // perigee and apogee while drag decay since the epoch is included.
        final double[] mean = meanElements((timeMillis - elements.epochMillis) / 60000.0);
        final double semiMajorAxis = Math.pow(XKE / mean[3], 2.0 / 3.0) * XKMPER;
        // A semi-major axis of 6778.14 km with e = 0.001 gives about 393.22 km and 406.78 km. The
        // axis is scaled by XKMPER, but the heights subtract EARTH_RADIUS.
        perigee = semiMajorAxis * (1.0 - mean[4]) - EARTH_RADIUS;
        apogee = semiMajorAxis * (1.0 + mean[4]) - EARTH_RADIUS;
        // Distance from the centre minus the equatorial radius, taken from the fully propagated
        // position at the same time.
        altitude = positionAt(timeMillis).magnitude() - EARTH_RADIUS;
        // Stamped last, after the three values it describes.
        updatedAt = timeMillis;
    }

    private static double fmod2p(double angle) {
        // Java's % keeps the sign of the dividend, so −1 becomes −1 + 2π ≈ 5.2832.
        final double reduced = angle % TWO_PI;
        return reduced < 0.0 ? reduced + TWO_PI : reduced;
    }

    /**
     * Deep-space terms of Spacetrack Report No. 3 (DEEP: DPINIT, DPSEC, DPPER): secular and
     * long-period lunar and solar perturbations, and the geopotential resonances of 12-hour
     * (eccentric) and 24-hour orbits. The resonance integrator restarts from the epoch on every
     * call, so an Orbit can be shared between threads.
     */
    private static final class DeepSpace {
        private static final double ZNS = 1.19459E-5;
        private static final double ZES = 0.01675;
        private static final double ZNL = 1.5835218E-4;
        private static final double ZEL = 0.05490;
        private static final double THDT = 4.3752691E-3;
        /**
         * Integrator step in minutes. STEP2 is STEP²/2 = 259200, the weight of the second-order
         * term, which stays positive for steps in either direction.
         */
        private static final double STEP = 720.0;
        private static final double STEP2 = 259200.0;
        /**
         * Phase constants of the resonance harmonics, subtracted inside each sine and cosine in
         * dotTerms.
         */
        private static final double G22 = 5.7686396;
        private static final double G32 = 0.95240898;
        private static final double G44 = 1.8014998;
        private static final double G52 = 1.0508330;
        private static final double G54 = 4.4108898;
        private static final double FASX2 = 0.13130908;
        private static final double FASX4 = 2.8843198;
        private static final double FASX6 = 0.37448087;

        private final TwoLineElements el;
        /**
         * Sine and cosine of the epoch inclination, the sidereal angle at the epoch and the
         * perigee rate. All are fixed for the life of the object.
         */
        private final double siniq, cosiq, thgr, omgdt;
        /**
         * Mean anomalies of the Sun (zmos) and Moon (zmol) at the epoch; periodic advances them
         * linearly.
         */
        private final double zmos, zmol;
        /** secular rates of e, i, M, ω, Ω (per minute) */
        private final double sse, ssi, ssl, ssg, ssh;
        /** long-period coefficients, solar ([0]) and lunar ([1]): e2, e3, i2, i3, l2, l3, l4, gh2, gh3, gh4, h2, h3 */
        private final double[][] periodic = new double[2][];
        /** 0: none, 1: 24-hour (synchronous), 2: 12-hour */
        private final int resonance;
        /**
         * del1 to del3 are set only for the 24-hour case, and d2201 to d5433 only for the 12-hour
         * case; the unused ones stay zero.
         */
        private double del1, del2, del3;
        private double d2201, d2211, d3210, d3222, d4410, d4422, d5220, d5232, d5421, d5433;
        /**
         * xlamo is the resonance angle where the integrator starts. xfact is added to the
         * integrated mean motion to give the rate of that angle.
         */
        private double xlamo, xfact;

        DeepSpace(TwoLineElements el) {
            this.el = el;
            final double eq = el.eccentricity;
            final double eqsq = eq * eq;
            final double bsq = 1.0 - eqsq;
            final double xnq = el.recoveredMeanMotion;
            siniq = el.sinInclination;
            cosiq = el.cosInclination;
            omgdt = el.perturbX;
            // recover the semi-major axis AODP (Earth radii) as SGP8 does
            final double a1 = Math.pow(XKE / (el.meanMotion * TWO_PI / 1440.0), 2.0 / 3.0);
            final double d1 = 1.5 * CK2 * el.thirdOrderTerm / (a1 * a1 * Math.sqrt(bsq) * bsq);
            // The factor 0.5·2/3 is 1/3; delo then repeats the correction using the first estimate
            // ao.
            final double ao = a1 * (1.0 - d1 * (0.5 * 2.0 / 3.0 + d1 * (1.0 + 134.0 / 81.0 * d1)));
            final double delo = 1.5 * CK2 * el.thirdOrderTerm / (ao * ao * Math.sqrt(bsq) * bsq);
            // aqnv enters once per degree of the resonance harmonics, as the 24-hour coefficients
            // and the powers in initHalfDayResonance show.
            final double aqnv = (1.0 - delo) / ao;

            // Days since 1950 January 0.0 UT, and the report's sidereal angle at the epoch
            final double ds50 = el.epochMillis / 8.64E07 + 7306.0;
            // Reduced into [0, 2π) so that xlamo and the reconstructed mean anomaly start from a
            // bounded angle.
            thgr = fmod2p(1.72944494 + 6.3003880987 * ds50);

            // lunar and solar mean elements at the epoch (days since 1900 January 0.5)
            final double day = ds50 + 18261.5;
            final double xnodce = 4.5236020 - 9.2422029E-4 * day;
            final double stem = Math.sin(xnodce);
            final double ctem = Math.cos(xnodce);
            final double zcosil = 0.91375164 - 0.03568096 * ctem;
            final double zsinil = Math.sqrt(1.0 - zcosil * zcosil);
            final double zsinhl = 0.089683511 * stem / zsinil;
            final double zcoshl = Math.sqrt(1.0 - zsinhl * zsinhl);
            final double gam = 5.8351514 + 0.0019443680 * day;
            zmol = fmod2p(4.7199672 + 0.22997150 * day - gam);
            double zx = Math.atan2(0.39785416 * stem / zsinil, zcoshl * ctem + 0.91744867 * zsinhl * stem);
            zx = gam + zx - xnodce;
            zmos = fmod2p(6.2565837 + 0.017201977 * day);

            final double sinq = Math.sin(el.raan);
            final double cosq = Math.cos(el.raan);
            // The Sun's orientation angles are fixed numbers, while the Moon's come from the epoch
            // values computed above. Both calls also take the satellite's node through cosq and
            // sinq.
            final double[] solar = terms(eq, 0.1945905, -0.98088458, 0.91744867, 0.39785416, cosq, sinq,
                    2.9864797E-6, ZNS, ZES);
            final double[] lunar = terms(eq, Math.cos(zx), Math.sin(zx), zcosil, zsinil,
                    zcoshl * cosq + zsinhl * sinq, sinq * zcoshl - cosq * zsinhl, 4.7968065E-7, ZNL, ZEL);
            // terms() returns se, si, sl, sgh, sh, then the twelve periodic coefficients
            sse = solar[0] + lunar[0];
            ssi = solar[1] + lunar[1];
            ssl = solar[2] + lunar[2];
            final double shSum = solar[4] + lunar[4];
            // At zero inclination the node rate would divide by zero, so it and the matching
            // perigee share are set to 0.
            ssh = siniq == 0.0 ? 0.0 : shSum / siniq;
            ssg = solar[3] + lunar[3] - (siniq == 0.0 ? 0.0 : cosiq / siniq * shSum);
            // Indexes 5 to 16, the twelve periodic coefficients, in the order given for the
            // periodic field.
            periodic[0] = java.util.Arrays.copyOfRange(solar, 5, 17);
            periodic[1] = java.util.Arrays.copyOfRange(lunar, 5, 17);

            // geopotential resonance for 24-hour and 12-hour orbits
            final double xpidot = el.perturbX + el.perturbY;
            final double bfact;
            // The 24-hour band has open bounds and no eccentricity test. The 12-hour band has
            // closed bounds and needs e ≥ 0.5. An orbit in neither band never runs the integrator.
            if (xnq < 0.0052359877 && xnq > 0.0034906585) {
                resonance = 1;
                final double g200 = 1.0 + eqsq * (-2.5 + 0.8125 * eqsq);
                final double g310 = 1.0 + 2.0 * eqsq;
                final double g300 = 1.0 + eqsq * (-6.0 + 6.60937 * eqsq);
                final double f220 = 0.75 * (1.0 + cosiq) * (1.0 + cosiq);
                final double f311 = 0.9375 * siniq * siniq * (1.0 + 3.0 * cosiq) - 0.75 * (1.0 + cosiq);
                final double f330 = 1.875 * Math.pow(1.0 + cosiq, 3.0);
                // The common factor 3·n²·aqnv², multiplied by aqnv once more for the third-degree
                // terms del3 and del1.
                final double d = 3.0 * xnq * xnq * aqnv * aqnv;
                del2 = 2.0 * d * f220 * g200 * 1.7891679E-6;
                del3 = 3.0 * d * f330 * g300 * 2.2123015E-7 * aqnv;
                del1 = d * f311 * g310 * 2.1460748E-6 * aqnv;
                // secular inverts this angle: with λ = M + Ω + ω − θ, it recovers M at time t as λ
                // − ω − Ω + θ.
                xlamo = el.meanAnomaly + el.raan + el.argPerigee - thgr;
                bfact = el.perturbW + xpidot - THDT + ssl + ssg + ssh;
            } else if (xnq >= 8.26E-3 && xnq <= 9.24E-3 && eq >= 0.5) {
                resonance = 2;
                initHalfDayResonance(eq, xnq, aqnv);
                // Here λ = M + 2Ω − 2θ, so secular recovers M as λ + 2(θ − Ω).
                xlamo = el.meanAnomaly + 2.0 * el.raan - 2.0 * thgr;
                bfact = el.perturbW + 2.0 * el.perturbY - 2.0 * THDT + ssl + 2.0 * ssh;
            } else {
                resonance = 0;
                bfact = 0.0;
            }
            // At the epoch xni equals xnq, so the rate xni + xfact in dotTerms starts at bfact.
            // With no resonance, xfact is never read.
            xfact = bfact - xnq;
        }

        /**
         * Secular and long-period coefficients for one perturbing body (the loop at label 20 of
         * DPINIT).
         */
        private double[] terms(double eq, double zcosg, double zsing, double zcosi, double zsini, double zcosh,
                               double zsinh, double cc, double zn, double ze) {
            final double eqsq = eq * eq;
            final double bsq = 1.0 - eqsq;
            final double rteqsq = Math.sqrt(bsq);
            final double sinomo = Math.sin(el.argPerigee);
            final double cosomo = Math.cos(el.argPerigee);
            // a1 to a10 combine the body's angles with the satellite's node through zcosh and
            // zsinh. a2, a4, a5 and a6 then turn these by the satellite's inclination.
            final double a1 = zcosg * zcosh + zsing * zcosi * zsinh;
            final double a3 = -zsing * zcosh + zcosg * zcosi * zsinh;
            final double a7 = -zcosg * zsinh + zsing * zcosi * zcosh;
            final double a8 = zsing * zsini;
            final double a9 = zsing * zsinh + zcosg * zcosi * zcosh;
            final double a10 = zcosg * zsini;
            final double a2 = cosiq * a7 + siniq * a8;
            final double a4 = cosiq * a9 + siniq * a10;
            final double a5 = -siniq * a7 + cosiq * a8;
            final double a6 = -siniq * a9 + cosiq * a10;
            // x1 to x8 turn the same combinations further by the epoch argument of perigee.
            final double x1 = a1 * cosomo + a2 * sinomo;
            final double x2 = a3 * cosomo + a4 * sinomo;
            final double x3 = -a1 * sinomo + a2 * cosomo;
            final double x4 = -a3 * sinomo + a4 * cosomo;
            final double x5 = a5 * sinomo;
            final double x6 = a6 * sinomo;
            final double x7 = a5 * cosomo;
            final double x8 = a6 * cosomo;
            final double z31 = 12.0 * x1 * x1 - 3.0 * x3 * x3;
            final double z32 = 24.0 * x1 * x2 - 6.0 * x3 * x4;
            final double z33 = 12.0 * x2 * x2 - 3.0 * x4 * x4;
            double z1 = 3.0 * (a1 * a1 + a2 * a2) + z31 * eqsq;
            double z2 = 6.0 * (a1 * a3 + a2 * a4) + z32 * eqsq;
            double z3 = 3.0 * (a3 * a3 + a4 * a4) + z33 * eqsq;
            final double z11 = -6.0 * a1 * a5 + eqsq * (-24.0 * x1 * x7 - 6.0 * x3 * x5);
            final double z12 = -6.0 * (a1 * a6 + a3 * a5) + eqsq * (-24.0 * (x2 * x7 + x1 * x8) - 6.0 * (x3 * x6 + x4 * x5));
            final double z13 = -6.0 * a3 * a6 + eqsq * (-24.0 * x2 * x8 - 6.0 * x4 * x6);
            final double z21 = 6.0 * a2 * a5 + eqsq * (24.0 * x1 * x5 - 6.0 * x3 * x7);
            final double z22 = 6.0 * (a4 * a5 + a2 * a6) + eqsq * (24.0 * (x2 * x5 + x1 * x6) - 6.0 * (x4 * x7 + x3 * x8));
            final double z23 = 6.0 * a4 * a6 + eqsq * (24.0 * x2 * x6 - 6.0 * x4 * x8);
            // The doubling and the bsq share complete z1 to z3 after the cross terms above have
            // used their first values.
            z1 = z1 + z1 + bsq * z31;
            z2 = z2 + z2 + bsq * z32;
            z3 = z3 + z3 + bsq * z33;
            // s3 is cc over the recovered mean motion; s1, s2 and s4 add eccentricity factors to
            // it.
            final double s3 = cc / el.recoveredMeanMotion;
            final double s2 = -0.5 * s3 / rteqsq;
            final double s4 = s3 * rteqsq;
            final double s1 = -15.0 * eq * s4;
            final double s5 = x1 * x3 + x2 * x4;
            final double s6 = x2 * x3 + x1 * x4;
            final double s7 = x2 * x4 - x1 * x3;
            return new double[]{
                    s1 * zn * s5,
                    s2 * zn * (z11 + z13),
                    -zn * s3 * (z1 + z3 - 14.0 - 6.0 * eqsq),
                    s4 * zn * (z31 + z33 - 6.0),
                    el.inclination < 5.2359877E-2 ? 0.0 : -zn * s2 * (z21 + z23),
                    2.0 * s1 * s6, 2.0 * s1 * s7,
                    2.0 * s2 * z12, 2.0 * s2 * (z13 - z11),
                    -2.0 * s3 * z2, -2.0 * s3 * (z3 - z1), -2.0 * s3 * (-21.0 - 9.0 * eqsq) * ze,
                    2.0 * s4 * z32, 2.0 * s4 * (z33 - z31), -18.0 * s4 * ze,
                    -2.0 * s2 * z22, -2.0 * s2 * (z23 - z21)};
        }

        private void initHalfDayResonance(double eq, double xnq, double aqnv) {
            final double eqsq = eq * eq;
            final double eoc = eq * eqsq;
            // Polynomial fits in e for the 12-hour resonance. This method is only called with e ≥
            // 0.5, so the first branch below covers 0.5 to 0.65.
            final double g201 = -0.306 - (eq - 0.64) * 0.440;
            final double g211, g310, g322, g410, g422, g520, g521, g532, g533;
            if (eq <= 0.65) {
                g211 = 3.616 - 13.247 * eq + 16.290 * eqsq;
                g310 = -19.302 + 117.390 * eq - 228.419 * eqsq + 156.591 * eoc;
                g322 = -18.9068 + 109.7927 * eq - 214.6334 * eqsq + 146.5816 * eoc;
                g410 = -41.122 + 242.694 * eq - 471.094 * eqsq + 313.953 * eoc;
                g422 = -146.407 + 841.880 * eq - 1629.014 * eqsq + 1083.435 * eoc;
                g520 = -532.114 + 3017.977 * eq - 5740.0 * eqsq + 3708.276 * eoc;
            } else {
                g211 = -72.099 + 331.819 * eq - 508.738 * eqsq + 266.724 * eoc;
                g310 = -346.844 + 1582.851 * eq - 2415.925 * eqsq + 1246.113 * eoc;
                g322 = -342.585 + 1554.908 * eq - 2366.899 * eqsq + 1215.972 * eoc;
                g410 = -1052.797 + 4758.686 * eq - 7193.992 * eqsq + 3651.957 * eoc;
                g422 = -3581.69 + 16178.11 * eq - 24462.77 * eqsq + 12422.52 * eoc;
                // g520 has a third fit between 0.65 and 0.715; at e = 0.7 it gives 1464.74 −
                // 3265.325 + 1844.1836 ≈ 43.60.
                g520 = eq > 0.715 ? -5149.66 + 29936.92 * eq - 54087.36 * eqsq + 31324.56 * eoc
                        : 1464.74 - 4664.75 * eq + 3763.64 * eqsq;
            }
            // These three fits switch at 0.7 instead, so e = 0.7 already takes the second fits.
            if (eq < 0.7) {
                g533 = -919.2277 + 4988.61 * eq - 9064.77 * eqsq + 5542.21 * eoc;
                g521 = -822.71072 + 4568.6173 * eq - 8491.4146 * eqsq + 5337.524 * eoc;
                g532 = -853.666 + 4690.25 * eq - 8624.77 * eqsq + 5341.4 * eoc;
            } else {
                g533 = -37995.78 + 161616.52 * eq - 229838.2 * eqsq + 109377.94 * eoc;
                g521 = -51752.104 + 218913.95 * eq - 309468.16 * eqsq + 146349.42 * eoc;
                g532 = -40023.88 + 170470.89 * eq - 242699.48 * eqsq + 115605.82 * eoc;
            }
            final double cosq2 = cosiq * cosiq;
            final double sini2 = siniq * siniq;
            final double f220 = 0.75 * (1.0 + 2.0 * cosiq + cosq2);
            final double f221 = 1.5 * sini2;
            final double f321 = 1.875 * siniq * (1.0 - 2.0 * cosiq - 3.0 * cosq2);
            final double f322 = -1.875 * siniq * (1.0 + 2.0 * cosiq - 3.0 * cosq2);
            final double f441 = 35.0 * sini2 * f220;
            final double f442 = 39.3750 * sini2 * sini2;
            final double f522 = 9.84375 * siniq * (sini2 * (1.0 - 2.0 * cosiq - 5.0 * cosq2)
                    + 0.33333333 * (-2.0 + 4.0 * cosiq + 6.0 * cosq2));
            final double f523 = siniq * (4.92187512 * sini2 * (-2.0 - 4.0 * cosiq + 10.0 * cosq2)
                    + 6.56250012 * (1.0 + 2.0 * cosiq - 3.0 * cosq2));
            final double f542 = 29.53125 * siniq * (2.0 - 8.0 * cosiq + cosq2 * (-12.0 + 8.0 * cosiq + 10.0 * cosq2));
            final double f543 = 29.53125 * siniq * (-2.0 - 8.0 * cosiq + cosq2 * (12.0 + 8.0 * cosiq - 10.0 * cosq2));
            // temp1 is multiplied by aqnv before each higher degree, so the degree 2, 3, 4 and 5
            // terms scale with aqnv², aqnv³, aqnv⁴ and aqnv⁵.
            double temp1 = 3.0 * xnq * xnq * aqnv * aqnv;
            double temp = temp1 * 1.7891679E-6;
            d2201 = temp * f220 * g201;
            d2211 = temp * f221 * g211;
            temp1 *= aqnv;
            temp = temp1 * 3.7393792E-7;
            d3210 = temp * f321 * g310;
            d3222 = temp * f322 * g322;
            temp1 *= aqnv;
            temp = 2.0 * temp1 * 7.3636953E-9;
            d4410 = temp * f441 * g410;
            d4422 = temp * f442 * g422;
            temp1 *= aqnv;
            temp = temp1 * 1.1428639E-7;
            d5220 = temp * f522 * g520;
            d5232 = temp * f523 * g532;
            temp = 2.0 * temp1 * 2.1765803E-9;
            d5421 = temp * f542 * g521;
            d5433 = temp * f543 * g533;
        }

        /**
         * DPSEC: adds the secular lunar-solar rates and integrates the resonance terms. On entry
         * mean holds {M, ω, Ω, n}; on return also e (mean[4]) and i (mean[5]).
         */
        void secular(double t, double[] mean) {
            mean[0] += ssl * t;
            mean[1] += ssg * t;
            mean[2] += ssh * t;
            // Eccentricity and inclination are set, not added to, because meanElements leaves
            // these slots zero.
            mean[4] = el.eccentricity + sse * t;
            mean[5] = el.inclination + ssi * t;
            // A negative inclination is flipped; adding π to the node and taking π from the
            // perigee describes the same orbit.
            if (mean[5] < 0.0) {
                mean[5] = -mean[5];
                mean[2] += Math.PI;
                mean[1] -= Math.PI;
            }
            // Without a resonance, mean[0] and mean[3] keep the caller's values.
            if (resonance == 0) {
                return;
            }
            // Euler-Maclaurin steps of 720 minutes from the epoch, then a Taylor step to t
            double atime = 0.0;
            double xni = el.recoveredMeanMotion;
            double xli = xlamo;
            final double delt = t >= 0.0 ? STEP : -STEP;
            final double[] dot = new double[3];
            // The cost grows with |t|. t = 14400 takes 20 steps and ends with ft = 0. t = −1000
            // takes one step back to −720 and leaves ft = −280.
            while (Math.abs(t - atime) >= STEP) {
                dotTerms(xli, xni, atime, dot);
                // Second-order step: λ gains λ̇·Δ + ṅ·Δ²/2 and n gains ṅ·Δ + n̈·Δ²/2, with both
                // rates taken at the start of the step.
                xli += dot[2] * delt + dot[0] * STEP2;
                xni += dot[0] * delt + dot[1] * STEP2;
                atime += delt;
            }
            final double ft = t - atime;
            dotTerms(xli, xni, atime, dot);
            // A Taylor step over the remainder ft gives the mean motion and the resonance angle at
            // t.
            mean[3] = xni + dot[0] * ft + dot[1] * ft * ft * 0.5;
            final double xl = xli + dot[2] * ft + dot[0] * ft * ft * 0.5;
            final double temp = -mean[2] + thgr + t * THDT;
            // Turns the angle back into a mean anomaly, using the node that already holds its
            // secular change.
            mean[0] = resonance == 1 ? xl - mean[1] + temp : xl + temp + temp;
        }

        /** Fills {dn/dt, d²n/dt², dλ/dt} of the resonance integrator */
        private void dotTerms(double xli, double xni, double atime, double[] dot) {
            double xndot;
            double xnddt;
            if (resonance == 1) {
                // Three harmonics of λ. xnddt is their derivative with respect to λ, which is why
                // each cosine takes its harmonic number as a factor.
                xndot = del1 * Math.sin(xli - FASX2) + del2 * Math.sin(2.0 * (xli - FASX4))
                        + del3 * Math.sin(3.0 * (xli - FASX6));
                xnddt = del1 * Math.cos(xli - FASX2) + 2.0 * del2 * Math.cos(2.0 * (xli - FASX4))
                        + 3.0 * del3 * Math.cos(3.0 * (xli - FASX6));
            } else {
                // The perigee moves at its epoch rate over the integrator's own time atime, not
                // the target time.
                final double xomi = el.argPerigee + omgdt * atime;
                final double x2omi = xomi + xomi;
                final double x2li = xli + xli;
                xndot = d2201 * Math.sin(x2omi + xli - G22) + d2211 * Math.sin(xli - G22)
                        + d3210 * Math.sin(xomi + xli - G32) + d3222 * Math.sin(-xomi + xli - G32)
                        + d4410 * Math.sin(x2omi + x2li - G44) + d4422 * Math.sin(x2li - G44)
                        + d5220 * Math.sin(xomi + xli - G52) + d5232 * Math.sin(-xomi + xli - G52)
                        + d5421 * Math.sin(xomi + x2li - G54) + d5433 * Math.sin(-xomi + x2li - G54);
                // Only the terms with 2λ in the argument are doubled in the derivative.
                xnddt = d2201 * Math.cos(x2omi + xli - G22) + d2211 * Math.cos(xli - G22)
                        + d3210 * Math.cos(xomi + xli - G32) + d3222 * Math.cos(-xomi + xli - G32)
                        + d5220 * Math.cos(xomi + xli - G52) + d5232 * Math.cos(-xomi + xli - G52)
                        + 2.0 * (d4410 * Math.cos(x2omi + x2li - G44) + d4422 * Math.cos(x2li - G44)
                        + d5421 * Math.cos(xomi + x2li - G54) + d5433 * Math.cos(-xomi + x2li - G54));
            }
            final double xldot = xni + xfact;
            dot[0] = xndot;
            // Chain rule: dn/dλ times dλ/dt gives the second time derivative of n.
            dot[1] = xnddt * xldot;
            dot[2] = xldot;
        }

        /**
         * DPPER: long-period lunar-solar periodics on {M, ω, Ω, n, e, i}.
         */
        void periodic(double t, double[] mean) {
            // Each body's mean anomaly advances linearly from its epoch value.
            final double[] solar = periodicTerms(periodic[0], zmos + ZNS * t, ZES);
            final double[] lunar = periodicTerms(periodic[1], zmol + ZNL * t, ZEL);
            final double pe = solar[0] + lunar[0];
            final double pinc = solar[1] + lunar[1];
            final double pl = solar[2] + lunar[2];
            double pgh = solar[3] + lunar[3];
            double ph = solar[4] + lunar[4];
            // Taken before pinc is added, because the low-inclination branch needs the unperturbed
            // values.
            final double sinis = Math.sin(mean[5]);
            final double cosis = Math.cos(mean[5]);
            mean[5] += pinc;
            mean[4] += pe;
            // The branch is chosen by the epoch inclination in radians, not the current one.
            if (el.inclination >= 0.2) {
                // ph becomes a node change by dividing by sin i, and pgh loses cos i times it, as
                // ssg does in the constructor.
                ph /= siniq;
                pgh -= cosiq * ph;
                mean[1] += pgh;
                mean[2] += ph;
                mean[0] += pl;
            } else {
                // Lyddane modification for low inclinations
                final double sinok = Math.sin(mean[2]);
                final double cosok = Math.cos(mean[2]);
                // alfdp and betdp are sin i times the sine and cosine of the node, with the
                // periodic changes added; atan2 of them gives the new node.
                final double alfdp = sinis * sinok + ph * cosok + pinc * cosis * sinok;
                final double betdp = sinis * cosok - ph * sinok + pinc * cosis * cosok;
                // xls keeps M + ω + cos i·Ω with its periodic changes, so that ω can be recovered
                // once the new node is known.
                final double xls = mean[0] + mean[1] + cosis * mean[2] + pl + pgh - pinc * mean[2] * sinis;
                // Keep the node on the same turn as before, so that ω below does not jump by
                // cos(i)·2π (the fix of Vallado et al., 2006).
                final double xnoh = mean[2];
                // Example: with an old node of 6.2 and atan2 giving −0.05, the difference −6.25
                // reduces to about 0.0332, so the node becomes about 6.2332 rather than −0.05.
                mean[2] = xnoh + Math.IEEEremainder(Math.atan2(alfdp, betdp) - xnoh, TWO_PI);
                mean[0] += pl;
                // Uses the inclination that already includes pinc, together with the new node.
                mean[1] = xls - mean[0] - Math.cos(mean[5]) * mean[2];
            }
        }

        /** @return {e, i, l, gh, h} periodics of one body at its mean anomaly zm */
        private static double[] periodicTerms(double[] c, double zm, double ze) {
            // zf approximates the body's true anomaly by the first-order series M + 2e·sin M.
            final double zf = zm + 2.0 * ze * Math.sin(zm);
            final double sinzf = Math.sin(zf);
            final double f2 = 0.5 * sinzf * sinzf - 0.25;
            final double f3 = -0.5 * sinzf * Math.cos(zf);
            // Follows the coefficient order of the periodic field. e, i and the node take two
            // terms each; the mean anomaly and the perigee-plus-node share take three, the third
            // multiplying sin zf.
            return new double[]{
                    c[0] * f2 + c[1] * f3,
                    c[2] * f2 + c[3] * f3,
                    c[4] * f2 + c[5] * f3 + c[6] * sinzf,
                    c[7] * f2 + c[8] * f3 + c[9] * sinzf,
                    c[10] * f2 + c[11] * f3};
        }
    }
}
