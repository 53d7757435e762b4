// Stand-in for the PersianDate library (not served by any registry): the Persian (Jalali)
// date of an instant in the default time zone. G, F and E are the renamed getters of the
// year, the month (1 to 12) and the day of month; toString gives "yyyy/MM/dd". Months 1-6 have
// 31 days, 7-11 have 30 and Esfand 29, or 30 in a leap year; leap years follow the 33-year
// cycle (years 1, 5, 9, 13, 17, 22, 26 and 30 of each cycle), and 1 Farvardin 1403 was
// 20 March 2024.
package saman.zamani.persiandate;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class PersianDate {

    private static final int[] LEAP_YEARS_IN_CYCLE = {1, 5, 9, 13, 17, 22, 26, 30};
    private static final long DAY_MS = 86400000L;
    private static final int ANCHOR_YEAR = 1403;
    private static final long ANCHOR_EPOCH_DAY;

    static {
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(2024, GregorianCalendar.MARCH, 20);
        ANCHOR_EPOCH_DAY = utc.getTimeInMillis() / DAY_MS;
    }

    private final int year;
    private final int month;
    private final int day;

    public PersianDate(long millis) {
        long epochDay = Math.floorDiv(millis + TimeZone.getDefault().getOffset(millis), DAY_MS);
        long y = ANCHOR_YEAR + (long) Math.floor((epochDay - ANCHOR_EPOCH_DAY) / 365.2422);
        while (yearStart(y) > epochDay) {
            y--;
        }
        while (yearStart(y + 1) <= epochDay) {
            y++;
        }
        int dayOfYear = (int) (epochDay - yearStart(y));
        year = (int) y;
        if (dayOfYear < 186) {
            month = dayOfYear / 31 + 1;
            day = dayOfYear % 31 + 1;
        } else {
            month = (dayOfYear - 186) / 30 + 7;
            day = (dayOfYear - 186) % 30 + 1;
        }
    }

    // Leap years in [0, year).
    private static long leapYearsBefore(long year) {
        int inCycle = (int) Math.floorMod(year, 33L);
        long count = Math.floorDiv(year, 33L) * LEAP_YEARS_IN_CYCLE.length;
        for (int leap : LEAP_YEARS_IN_CYCLE) {
            if (leap < inCycle) {
                count++;
            }
        }
        return count;
    }

    // Epoch day of 1 Farvardin of year.
    private static long yearStart(long year) {
        return ANCHOR_EPOCH_DAY + 365L * (year - ANCHOR_YEAR) + leapYearsBefore(year) - leapYearsBefore(ANCHOR_YEAR);
    }

    /** The year. */
    public int G() {
        return year;
    }

    /** The month, 1 to 12. */
    public int F() {
        return month;
    }

    /** The day of month. */
    public int E() {
        return day;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%04d/%02d/%02d", year, month, day);
    }
}
