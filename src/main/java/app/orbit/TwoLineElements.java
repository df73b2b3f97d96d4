/*
 * Parses one two-line element set, given as a single string, and precomputes once every orbit
 * quantity that later position calculations can reuse. The constructor reads fixed column ranges
 * from both lines and converts angles from degrees to radians. It builds the epoch in GMT
 * milliseconds and recovers a corrected mean motion. It then derives the drag and perturbation
 * coefficients, choosing between two coefficient sets by a threshold on the drag term. Every field
 * is final, so an instance is immutable after construction, and equality and hashing depend only
 * on the two text lines.
 */
package app.orbit;

import app.math.MathOps;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Mean orbital elements for a satellite, computed from the two data lines of a two line element set.
 */
public class TwoLineElements {

    /**
     * Exactly the first 69 characters of the constructor input.
     */
    public final String line1;

    /**
     * Everything after the first 69 characters; it must reach at least column 63 or parsing the
     * mean motion throws.
     */
    public final String line2;

    /** The ascending node longitude in radians */
    public final double raan;

    /** The inclination in radians */
    public final double inclination;

    /** The eccentricity in the range [0, 1) */
    public final double eccentricity;

    /** The argument of the perigee in radians */
    public final double argPerigee;

    /** The mean anomaly in radians */
    public final double meanAnomaly;

    /** The mean number of orbits per day */
    public final double meanMotion;

    /** GMT milliseconds */
    public final long epochMillis;

    /** Full four digit year */
    public final int launchYear;

    // Cached values (simplified general perturbations theory - aka SGP4)

    /** Result of cos(inclination) */
    public final double cosInclination;

    /** Result of cos(inclination)^2 */
    public final double cosInclinationSq;

    /** 3.0 * cosInclinationSq - 1.0 */
    public final double thirdOrderTerm;

    /**
     * Mean motion in radians per minute, divided by (1 + psi1) from the two-step correction in the
     * constructor.
     */
    public final double recoveredMeanMotion;

    /**
     * Sine of the inclination; kept beside the cosine fields so later steps need no trigonometric
     * calls.
     */
    public final double sinInclination;

    /**
     * Sine of half the inclination.
     */
    public final double sinHalfInclination;

    /**
     * Cosine of half the inclination.
     */
    public final double cosHalfInclination;

    /** 1.0 - 5.0 * cosInclinationSq */
    public final double jTermOne;

    /** 1.0 - cosInclinationSq */
    public final double oneMinusCosSq;

    /**
     * The same constant for every element set; it does not depend on the parsed lines.
     */
    public final double k2Term;

    /**
     * Set from thirdOrderTerm, temp1 and sqrt(1 - e^2), and also added into perturbW.
     */
    public final double secularTerm;

    /**
     * Equal to -0.5 * temp1 * jTermOne, and also added into perturbX.
     */
    public final double dragTermU;

    /**
     * Equal to -temp1 * cos(inclination), and also added into perturbY.
     */
    public final double dragTermV;

    /**
     * Sum of recoveredMeanMotion, secularTerm and a temp2 term that is a polynomial in
     * cos(inclination).
     */
    public final double perturbW;

    /**
     * Combines temp3 and temp2 terms, each a polynomial in cos(inclination), with dragTermU.
     */
    public final double perturbX;

    /**
     * Scaled by cos(inclination) and then shifted by dragTermV.
     */
    public final double perturbY;

    /**
     * Drag term, scaled by tsi^4 and B*; zRatio divides it by recoveredMeanMotion for the branch
     * test.
     */
    public final double perturbZ;

    /**
     * Set to 0 when |1440 * zRatio| is at least 0.00216 and to 1 otherwise; the coefficients below
     * depend on which branch set it.
     */
    public final int deepSpaceFlag;

    /**
     * In branch 0 it is built from the eta polynomials and -coef1; in branch 1 it is -(2/3) * (1 -
     * e) * zRatio.
     */
    public final double coefA;

    /**
     * coefB through coefG are computed only in branch 0 and are all 0.0 in branch 1.
     */
    public final double coefB;

    public final double coefC;

    public final double coefD;

    public final double coefE;

    public final double coefF;

    public final double coefG;

    /**
     * @param arrayedTle Line 1 (69 characters) directly followed by line 2 of the element set.
     */
    public TwoLineElements(String arrayedTle) {

        // The two lines must be joined with no separator, because a newline would become the first
        // character of line2 and shift every column after it. Input shorter than 69 characters
        // makes substring throw.
        line1 = arrayedTle.substring(0, 69);
        line2 = arrayedTle.substring(69);

        // Columns 9 to 10 hold a two-digit launch year.
        final int designatorYear = Integer.parseInt(line1.substring(9, 11));
        // Two-digit years below 57 map to the 2000s and the rest to the 1900s. For example, "05"
        // gives 2005 and "98" gives 1998.
        launchYear = designatorYear + (designatorYear < 57 ? 2000 : 1900);
        // Columns 18 to 19 hold the two-digit epoch year, mapped with the same 57 cutoff, and
        // columns 20 to 31 hold the fractional day of the year.
        final int epochYearDigits = Integer.parseInt(line1.substring(18, 20));
        final int epochYear = epochYearDigits + (epochYearDigits < 57 ? 2000 : 1900);
        final double epochDay = Double.parseDouble(line1.substring(20, 32).trim());

        /*
         * The day of year is 1-based: subtract 1 and convert the days into
         * milliseconds.
         */
        final Calendar yearStart = new GregorianCalendar(epochYear, Calendar.JANUARY, 1);
        // The zone is set before getTimeInMillis runs, so the Jan 1 midnight fields are
        // interpreted in GMT and not in the default zone.
        yearStart.setTimeZone(TimeZone.getTimeZone("GMT"));
        // For example, epochDay 32.5 adds 31.5 days, or 2,721,600,000 ms, which is Feb 1 at 12:00
        // GMT. The cast to long truncates sub-millisecond parts.
        epochMillis = yearStart.getTimeInMillis() + (long) ((epochDay - 1.0) * 8.64E07);

        // Angles are given in degrees
        raan = Double.parseDouble(line2.substring(17, 25).trim()) * 0.017453292519943295;

        // Columns 34 to 41 give the argument of perigee.
        argPerigee = Double.parseDouble(line2.substring(34, 42).trim()) * 0.017453292519943295;

        // Columns 8 to 15 give the inclination.
        inclination = Double.parseDouble(line2.substring(8, 16).trim()) * 0.017453292519943295;

        // Implied leading decimal point
        eccentricity = 1e-7 * Double.parseDouble(line2.substring(26, 33).trim());

        // Columns 43 to 50 give the mean anomaly.
        meanAnomaly = Double.parseDouble(line2.substring(43, 51).trim()) * 0.017453292519943295;

        // Columns 52 to 62 give the mean motion, which is stored in revolutions per day; only the
        // local copy is converted.
        meanMotion = Double.parseDouble(line2.substring(52, 63).trim());

        String bStarExponentStr = line1.substring(59, 61).trim();
        if (bStarExponentStr.startsWith("+")) {
            // A leading '+' is removed, so only digits and an optional minus sign reach
            // Integer.parseInt.
            bStarExponentStr = bStarExponentStr.substring(1);
        }

        // Columns 53 to 58 hold the B* mantissa, whose leading decimal point is implied and
        // applied by the 1e-5 factor. For example, "12345" with exponent "-4" gives 1.2345, and
        // then B* = 1.2345e-5.
        String bStarMantissaStr = line1.substring(53, 59).trim();
        double bStarMantissa = Double.parseDouble(bStarMantissaStr);

        int bStarOffset = Integer.parseInt(bStarExponentStr);

        // StrictMath gives the same results on every platform, so the derived coefficients are
        // reproducible.
        double bStarRaw = bStarMantissa * StrictMath.pow(10.0, bStarOffset);
        double bStar = bStarRaw * 1e-5;

        // Mean motion in radians per minute
        double meanMotionRmpns = meanMotion * 6.283185307179586 / 1440.0;

        // The base value a0 scales as meanMotionRmpns to the power -2/3, so a faster orbit gives a
        // smaller a0. For example, 15.5 revolutions per day is about 0.0676 rad/min.
        final double a0 = StrictMath.pow(0.0743669161 / meanMotionRmpns, 0.6666666666666666);
        cosInclination = StrictMath.cos(inclination);
        cosInclinationSq = cosInclination * cosInclination;
        thirdOrderTerm = 3.0 * cosInclinationSq - 1.0;

        // Init some common coefficients:
        final double eccSq = eccentricity * eccentricity;
        // The factors (1 - e^2) and its square root appear in most of the terms below.
        final double oneMinusEccSq = 1.0 - eccSq;
        final double sqrtOneMinusEccSq = StrictMath.sqrt(oneMinusEccSq);

        // Recover the original mean motion from the element set
        final double j2CoefficientTerm = thirdOrderTerm * 0.0008119620000000001;
        // The correction takes two passes: psi2 uses a0 to build theta1, and psi1 then uses
        // theta1. Swapping the order would feed the uncorrected a0 into the final mean motion.
        final double psi2 = j2CoefficientTerm / (a0 * a0 * sqrtOneMinusEccSq * oneMinusEccSq);
        final double theta1 = (1.0 - ((1.654320987654321 * psi2 + 1.0) * psi2 + 0.3333333333333333) * psi2) * a0;

        final double psi1 = j2CoefficientTerm / (theta1 * theta1 * sqrtOneMinusEccSq * oneMinusEccSq);
        // theta2 is reused later as a length factor in coefBase and in the drag rates.
        final double theta2 = theta1 / (1.0 - psi1);

        recoveredMeanMotion = meanMotionRmpns / (psi1 + 1.0);
        // theta0 is theta2 * (1 - e^2), and xi = 1 / theta0^2 scales the temp terms below.
        final double theta0 = theta2 * oneMinusEccSq;
        final double xi = 1.0 / (theta0 * theta0);
        sinInclination = StrictMath.sin(inclination);
        final double sinArgPerigee = StrictMath.sin(argPerigee);
        final double cosArgPerigee = StrictMath.cos(argPerigee);
        final double halfInc = 0.5 * inclination;
        // Halving and multiplying by the same constant in coefBase cancels this scaling, so
        // coefBase sees the plain B* value.
        final double scaledBStar = 2.0 * bStar / 0.15696615;
        sinHalfInclination = StrictMath.sin(halfInc);
        cosHalfInclination = StrictMath.cos(halfInc);
        jTermOne = 1.0 - 5.0 * cosInclinationSq;
        oneMinusCosSq = 1.0 - cosInclinationSq;
        // Stored as a field so later calculations can use it with the other cached terms.
        k2Term = 0.004690139440023056;

        // The terms temp1, temp2 and temp3 carry increasing powers of xi and feed the secular and
        // drag fields that follow.
        final double temp1 = 0.0016239240000000001 * xi * recoveredMeanMotion;
        final double temp2 = temp1 * 0.000541308 * xi;
        final double temp3 = 7.762359375000001e-07 * xi * xi * recoveredMeanMotion;
        final double cosInclinationQuad = cosInclinationSq * cosInclinationSq;

        secularTerm = thirdOrderTerm * (temp1 * 0.5 * sqrtOneMinusEccSq);
        dragTermU = -0.5 * temp1 * jTermOne;
        dragTermV = -temp1 * cosInclination;
        final double temp2Sixteenth = 0.0625 * temp2;
        perturbW = (137.0 * cosInclinationQuad + (13.0 - 78.0 * cosInclinationSq)) * (sqrtOneMinusEccSq * temp2Sixteenth)
                + (recoveredMeanMotion + secularTerm);
        perturbX = (cosInclinationQuad * 49.0 + (3.0 - 36.0 * cosInclinationSq)) * temp3
                + ((395.0 * cosInclinationQuad + (7.0 - 114.0 * cosInclinationSq)) * temp2Sixteenth + dragTermU);
        perturbY = ((3.0 - cosInclinationSq * 7.0) * (temp3 * 2.0) + (4.0 - 19.0 * cosInclinationSq) * (temp2 * 0.5))
                * cosInclination + dragTermV;

        // Drag coefficients
        final double tsi = 1.0 / (theta0 - 1.01222928);
        // Here eta is e * 1.01222928 * tsi, so a circular orbit (e = 0) gives eta = 0 and several
        // eta polynomials collapse to constants.
        final double eta = eccentricity * 1.01222928 * tsi;
        final double etaSq = eta * eta;
        final double beta0 = StrictMath.abs(1.0 / (1.0 - etaSq));
        final double onePlusEccSq = eccSq + 1.0;
        final double eccEta = eccentricity * eta;
        final double tsiBeta = tsi * beta0;
        final double tsiBetaPerTheta0 = tsiBeta / theta0;
        final double etaPolyC = (4.5 * etaSq + 36.0) * etaSq + 12.0;
        final double etaPolyA = MathOps.mulAddMul(etaSq, 2.5, 15.0, etaSq);
        final double etaPolyB = MathOps.mulAddMul(etaSq, 3.75, 5.0, eta);
        final double ck2Third = thirdOrderTerm * 0.000541308;
        final double ck2CosTerm = oneMinusCosSq * -0.000541308;
        final double cos2ArgPerigee = 2.0 * cosArgPerigee * cosArgPerigee - 1.0;
        final double k2SinInclination = sinInclination * k2Term;
        // coefBase carries tsi^4, B* and theta2, and is the common factor behind coef1, zFactor
        // and perturbZ.
        final double coefBase = StrictMath.pow(tsi, 4.0)
                * (scaledBStar * 0.5 * 0.15696615 * 1.88027916e-09 * recoveredMeanMotion * theta2);
        final double coef1 = StrictMath.pow(beta0, 3.5) * coefBase / StrictMath.sqrt(onePlusEccSq);
        final double zFactor = StrictMath.pow(onePlusEccSq, 2.0) * (recoveredMeanMotion * 1.5) * coef1;
        final double cos2Term = tsiBetaPerTheta0 * etaPolyA * ck2CosTerm;
        final double sinTerm = tsiBeta * etaPolyB * k2SinInclination;
        final double etaSqPlus4 = etaSq + 4.0;
        final double sinTermSinArg = sinTerm * sinArgPerigee;
        perturbZ = (cos2Term * cos2ArgPerigee + (tsiBetaPerTheta0 * etaPolyC * ck2Third + (8.5 * eccSq
                + (eccEta * 5.0 * etaSqPlus4 + ((34.0 * eccSq + 3.0) * etaSq + 2.0)))) + sinTermSinArg) * zFactor;
        // The comparison multiplies zRatio by 1440, the number of minutes per day. For example,
        // zRatio 2e-6 gives 0.00288, which is at least 0.00216, so branch 0 is taken, while 1e-6
        // gives 0.00144 and branch 1.
        final double zRatio = perturbZ / recoveredMeanMotion;

        if (StrictMath.abs(1440.0 * zRatio) >= 0.00216) {

            // In this branch, first derivatives (aRate, etaRate, betaRate, zDot) are computed
            // before second derivatives (aRate2, zDot2), because each second derivative uses the
            // first.
            deepSpaceFlag = 0;
            final double etaPolyD = MathOps.mulAddMul(etaSq, 22.5, 30.0, eta);
            final double etaPolyE = MathOps.mulAddMul(etaSq, 12.5, 5.0, eta);
            final double etaPolyF = (etaSq + 6.75) * etaSq + 1.0;
            final double cos2TermE = tsiBetaPerTheta0 * etaPolyE * ck2CosTerm;
            final double sinTermF = tsiBeta * etaPolyF * k2SinInclination;
            final double etaSq15 = etaSq * 15.0;
            final double etaSq15Plus5 = etaSq15 + 5.0;
            coefA = MathOps.mulAddMul(sinTermF, sinArgPerigee,
                    cos2TermE * cos2ArgPerigee + (tsiBetaPerTheta0 * etaPolyD * ck2Third
                            + (eccentricity * etaSq15Plus5 + ((etaSq * 7.0 + 15.5) * eccSq + etaSqPlus4) * eta)),
                    -coef1);

            // Time derivatives of the drag terms
            final double zRatioThird = zRatio * 0.3333333333333333;
            final double eccCoefA = eccentricity * coefA;
            final double eccCoefAScaled = eccCoefA / onePlusEccSq;
            final double aRate = MathOps.mulAddMul(zRatioThird, oneMinusEccSq, eccCoefA, 2.0 * theta2 * tsi);
            final double etaRate = (eccentricity * aRate + coefA) * tsi * 1.01222928;
            final double betaRate = -eta * etaRate * beta0;
            final double sin2ArgPerigee = 2.0 * sinArgPerigee * cosArgPerigee;
            final double rateSum = aRate * 4.0 + zRatioThird - eccCoefAScaled - betaRate * 7.0;
            final double zRate = 4.0 * eccCoefAScaled + zRatio + rateSum;
            final double eccSq68 = eccSq * 68.0;
            final double etaDerivA = (etaSq15 + 20.0) * eccentricity + (eccSq68 + 6.0) * eta;
            final double etaSq68Plus17 = 68.0 * etaSq + 17.0;
            final double etaDerivB = eccentricity * etaSq68Plus17 + eta * 5.0 * etaSqPlus4;
            final double etaPolyG = MathOps.mulAddMul(etaSq, 18.0, 72.0, eta);
            final double etaPolyH = MathOps.mulAddMul(etaSq, 10.0, 30.0, eta);
            final double etaPolyI = 11.25 * etaSq + 5.0;
            final double aRateAdj = aRate - betaRate * 2.0;
            final double tsiRate = (eccCoefA / oneMinusEccSq + zRatioThird) * 2.0 + aRateAdj;
            final double tsiBetaRate = tsiBetaPerTheta0 * tsiRate;
            final double polyGRate = etaRate * etaPolyG;
            final double polyHRate = etaRate * etaPolyH;
            final double polyIRate = etaRate * etaPolyI;
            final double tsiBetaAdj = tsiBeta * aRateAdj;
            final double cos2TermRate = MathOps.mulAddMul(tsiBetaPerTheta0, polyHRate, tsiBetaRate * etaPolyA, ck2CosTerm);
            final double sinTermRate = MathOps.mulAddMul(tsiBeta, polyIRate, tsiBetaAdj * etaPolyB, k2SinInclination);
            final double argTermRate = sinTerm * cosArgPerigee - 2.0 * cos2Term * sin2ArgPerigee;
            final double bracketRate = dragTermU * argTermRate + (sinTermRate * sinArgPerigee + (cos2TermRate * cos2ArgPerigee
                    + ((tsiBetaPerTheta0 * polyGRate + tsiBetaRate * etaPolyC) * ck2Third
                    + (etaDerivB * coefA + etaDerivA * etaRate))));
            final double zDot = zFactor * bracketRate + zRate * perturbZ;
            final double eccEta30 = eccEta * 30.0;
            final double tsiBetaEtaRate = tsiBetaPerTheta0 * etaRate;
            final double coefARate = rateSum * coefA - ((sinTermF * cosArgPerigee - cos2TermE * 2.0 * sin2ArgPerigee) * dragTermU
                    + (((4.0 * etaSq + 13.5) * (tsiBeta * etaRate * eta) + etaPolyF * tsiBetaAdj) * k2SinInclination * sinArgPerigee
                    + (((37.5 * etaSq + 5.0) * tsiBetaEtaRate + etaPolyE * tsiBetaRate) * ck2CosTerm * cos2ArgPerigee
                    + (((67.5 * etaSq + 30.0) * tsiBetaEtaRate + etaPolyD * tsiBetaRate) * ck2Third
                    + (((14.0 * etaSq + 31.0) * eccEta + etaSq15Plus5) * coefA
                    + ((21.0 * etaSq + 15.5) * eccSq + (etaSq * 3.0 + 4.0 + eccEta30)) * etaRate))))) * coef1;

            // Second order derivatives
            final double coefASq = coefA * coefA;
            // zRatioRate is the derivative of perturbZ / recoveredMeanMotion, expressed through
            // zDot and zRatio squared.
            final double zRatioRate = zDot / recoveredMeanMotion - zRatio * zRatio;
            final double eccCoefARate = eccentricity * coefARate;
            final double coefASum = eccCoefARate + coefASq;
            final double aRate2 = (coefASum * 2.0 + (0.6666666666666666 * oneMinusEccSq * zRatioRate
                    - 4.0 * zRatioThird * eccentricity * coefA)) * (theta2 * tsi) + (aRate - zRatioThird) * (2.0 * aRate);
            final double etaRate2 = aRate2 * eta + (coefA * 2.0 * aRate + coefARate) * tsi * 1.01222928;
            final double aRate2Adj = aRate2 - aRate * aRate;
            final double betaRate2 = -betaRate * betaRate / etaSq - eta * etaRate2 * beta0 - betaRate * betaRate;
            final double etaRateSq = etaRate * etaRate;
            final double rate2Diff = aRate2Adj - betaRate2 * 2.0;
            final double tsiBetaRate2 = ((onePlusEccSq * coefASq / oneMinusEccSq + eccCoefARate) * 2.0 / oneMinusEccSq
                    + (0.6666666666666666 * zRatioRate + rate2Diff)) * tsiBetaPerTheta0 + tsiRate * tsiBetaRate;
            final double etaSq30 = etaSq * 30.0;
            final double tsiBetaRateTwice = tsiBetaRate * 2.0;
            final double zDot2 = ((sinTermRate * 2.0 * cosArgPerigee - cos2TermRate * 4.0 * sin2ArgPerigee
                    - (cos2Term * 4.0 * cos2ArgPerigee + sinTermSinArg) * dragTermU
                    + (eccentricity * 4.0 * coefA / oneMinusEccSq + zRatioThird * 7.0) * argTermRate) * dragTermU
                    + (((eta * 22.5 * etaRateSq + etaRate2 * etaPolyI) * tsiBeta
                    + (polyIRate * 2.0 * tsiBetaAdj + MathOps.mulAddMul(tsiBeta, rate2Diff, aRateAdj * tsiBetaAdj, etaPolyB)))
                    * k2SinInclination * sinArgPerigee + ((((etaSq30 + 30.0) * etaRateSq
                    + etaPolyH * etaRate2) * tsiBetaPerTheta0 + (tsiBetaRateTwice * polyHRate + tsiBetaRate2 * etaPolyA))
                    * ck2CosTerm * cos2ArgPerigee + ((((54.0 * etaSq + 72.0) * etaRateSq + etaPolyG * etaRate2)
                    * tsiBetaPerTheta0 + (polyGRate * tsiBetaRateTwice + etaPolyC * tsiBetaRate2)) * ck2Third
                    + (coefASq * etaSq68Plus17 + ((eccEta * 272.0 + (40.0 + etaSq30)) * (etaRate * coefA)
                    + ((eccEta30 + 6.0 + eccSq68) * etaRateSq + (etaDerivB * coefARate
                    + (etaDerivA * etaRate2 + zRate * bracketRate))))))))) * zFactor + (zRate * zDot
                    + (aRate2Adj * 4.0 + (coefASum * 3.0 / onePlusEccSq + zRatioRate * 1.3333333333333333
                    - eccCoefAScaled * 6.0 * eccCoefAScaled) - betaRate2 * 7.0) * perturbZ);

            // scaledZDot^2 equals 1e18 * zDot^2, so the discriminant is 1e18 * (zDot^2 - perturbZ
            // * zDot2). In the ratio for coefB, which reduces to 1 + scaledZDot^2 / discriminant,
            // the 1e18 factor cancels.
            final double scaledZDot = 1E09 * zDot;
            final double discriminant = StrictMath.pow(scaledZDot, 2.0) - perturbZ * 1E18 * zDot2;
            coefB = (StrictMath.pow(scaledZDot, 2.0) + discriminant) / discriminant;
            // Each remaining coefficient uses earlier ones: C needs B, D needs B and C, E needs C,
            // F needs E and C, and G needs B and C. The assignment order must stay as written.
            coefC = -zDot2 / ((coefB - 2.0) * zDot);
            coefD = perturbZ / (coefB * coefC);
            coefE = 1.0 - coefARate / (coefA * coefC);
            coefF = coefA / (coefE * coefC);
            coefG = 1.0 / ((coefB + 1.0) * coefC);
        } else {
            // Only coefA gets a value here; the other six coefficients are set to 0.0 so every
            // final field is assigned.
            deepSpaceFlag = 1;
            coefA = (1.0 - eccentricity) * (zRatio * -0.6666666666666666);
            coefD = 0.0;
            coefB = 0.0;
            coefC = 0.0;
            coefE = 0.0;
            coefF = 0.0;
            coefG = 0.0;
        }
    }

    /**
     * Only the two text lines are compared; every other field is computed from them, so equal
     * lines give equal values.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof TwoLineElements) {
            TwoLineElements tle = (TwoLineElements) o;
            return line1.equals(tle.line1) && line2.equals(tle.line2);
        }
        return false;
    }

    /**
     * The hash uses the same two lines as equals, so it stays consistent with it; int overflow
     * simply wraps around.
     */
    @Override
    public int hashCode() {
        int result = (line1.hashCode() + 2577619) * 31;
        return line2.hashCode() + result;
    }

    /**
     * The result has the same form as the constructor input, so new
     * TwoLineElements(tle.toString()) rebuilds an equal object.
     */
    @Override
    public String toString() {
        return line1 + line2;
    }
}
