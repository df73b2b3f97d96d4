package app.orbit;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Contains functions for manipulating Julian dates in millis-since-1970-but-GMT standard.
 */
public abstract class JulianDate {
    // Set 2000 Jan 1 epoch to 12:00:00.000
    /** GMT millis of 2000 Jan 1 12h00 */
    public static final long j2000Millis;

    static {
        // A calendar created this way starts at the current instant in GMT.
        GregorianCalendar y2k = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        y2k.set(2000, Calendar.JANUARY, 1, 12, 0, 0); // year, month, day, hour, minute, second
        // set() leaves the milliseconds field unchanged, so it is cleared here. Otherwise
        // j2000Millis would carry the milliseconds of the load time.
        y2k.set(Calendar.MILLISECOND, 0);

        j2000Millis = y2k.getTimeInMillis();
    }

    /**
     * Julian centuries of millis, where 1 century = 36525 days.
     *
     * @param utc Time in millis since 1970 jan 1 GMT
     */
    public static double centuriesSinceJ2000(long utc) {
        // One Julian century after J2000 returns 1.0. Times before noon GMT on 2000 January 1 give
        // negative values.
        return (utc - j2000Millis) / 8.64E07 / 36525.0; // 365.25 days per year
    }
}
