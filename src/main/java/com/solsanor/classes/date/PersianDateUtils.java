package com.solsanor.classes.date;

/**
 * Utility class for converting, manipulating, and validating dates in the Persian (Solar Hijri) calendar.
 * <p>
 * This class provides methods for:
 * - Converting between Julian Day Number and Persian date representation
 * - Determining whether a given Persian year is a leap year
 * - Calculating Julian Day Numbers for a given Persian date
 * <p>
 * All methods are stateless and should be invoked directly as static methods.
 */
public abstract class PersianDateUtils {

    /**
     * Computes the proper modulus operation for floating-point numbers.
     * Unlike Java's native '%' operator, this always returns a non-negative result.
     *
     * @param a the dividend
     * @param b the divisor
     * @return the modulus result
     */
    public static long mod(final double a, final double b) {
        // Floors the quotient, so the result takes the sign of b: mod(-1, 2820) = -1 - 2820 * (-1)
        // = 2819. The long cast drops any fraction.
        return (long) (a - b * Math.floor(a / b));
    }

    /**
     * Determines whether a given Persian year is a leap year.
     * <p>
     * The algorithm uses a 2820-year cycle to determine leap status.
     *
     * @param year the Persian year (e.g., 1404)
     * @return {@code true} if the year is a leap year; {@code false} otherwise
     */
    public static boolean isLeapYear(final int year) {
        // Years before 474 still map into the 474..3293 cycle range. Example for 1404: (930 + 474
        // + 38) * 682 = 983444, and mod 2816 gives 660, which is below 682, so true.
        return mod((mod(year - 474L, 2820.0) + 474L + 38.0) * 682.0, 2816.0) < 682L;
    }

    /**
     * Converts a Julian Day Number to a Persian date represented as a packed long value.
     * <p>
     * The returned long is encoded as:
     * - Year in bits 16 and above
     * - Month in bits 8–15
     * - Day in bits 0–7 (low 8 bits)
     *
     * @param jd the Julian Day Number
     * @return a packed long representing the Persian date
     */
    public static long fromJulianDay(long jd) {
        // Days since the first day of year 475. Month 0 adds no offset in toJulianDay.
        double depoch = (jd - toJulianDay(475, 0, 1));
        long cycle = mod(depoch, 1029983);
        // One 2820-year cycle spans 1029983 days, matching toJulianDay. The cycle's last day is
        // forced to year 2820 of the cycle.
        long cyear = (cycle != 1029982) ? (long) Math.floor((cycle * 2816.0 + 1031337) / 1028522) : 2820;
        long aux1 = (long) Math.floor(depoch / 1029983);
        long year = 474 + 2820 * aux1 + cyear;
        // One-based day of the year.
        long yday = (jd + 1) - toJulianDay(year, 0, 1);
        // Past day 186 (six months of 31 days), months are counted from day 187 in 30-day steps.
        // Day 187 gives ceil(181 / 30) - 1 = 6.
        int aux3 = yday > 186 ? 6 : 0;
        // the first six months have 31 days, the rest 30
        double monthLength = yday > 186 ? 30.0 : 31.0;
        int month = (int) (Math.ceil(((yday - aux3) / monthLength)) - 1);
        int day = (int) (jd - toJulianDay(year, month, 1) + 1);

        // Day and month must stay below 256. For 1404, month 0, day 1 this gives 1404 * 65536 + 1
        // = 92012545.
        return day | (month << 8) | (year << 16);
    }

    /**
     * Converts a Persian date (year, month, day) to its corresponding Julian Day Number.
     *
     * @param year  the Persian year (e.g., 1404)
     * @param month the Persian month (0–11)
     * @param day   the day of the month (1–31 depending on the month)
     * @return the Julian Day Number
     */
    public static long toJulianDay(final long year, final int month, final int day) {

        long epbase = year - 474;

        // Always 474..3293, even for years before 474.
        long epyear = 474 + mod(epbase, 2820);


        // Months are zero-based. Both branches give 186 at month 6. Month is not range-checked
        // here.
        return day + ((month < 7) ? (31 * month) : (30 * month + 6)) + (long) Math.floor(((epyear * 682) - 110) / 2816.0) + (epyear - 1) * (long) 365 +
                (long) Math.floor(epbase / 2820.0) * 1029983 +
                1948320L;
    }
}
