// Stand-in for the PersianDate library (not served by any registry): the Persian (Jalali)
// date of an instant in the default time zone. G, F and E are the renamed getters of the
// year, the month (1 to 12) and the day of month; toString gives "yyyy/MM/dd". Months 1-6 have
// 31 days, 7-11 have 30 and Esfand 29, or 30 in a leap year; leap years follow the 33-year
// cycle (years 1, 5, 9, 13, 17, 22, 26 and 30 of each cycle), and 1 Farvardin 1403 was
// 20 March 2024.
package saman.zamani.persiandate;

import java.util.Locale;
import java.util.TimeZone;

import zabih.lib.zipersiancalendar.ZiPersianCalendar;

public class PersianDate {

    private static final long DAY_MS = 86400000L;

    private final int year;
    private final int month;
    private final int day;

    public PersianDate(long millis) {
        long epochDay = Math.floorDiv(millis + TimeZone.getDefault().getOffset(millis), DAY_MS);
        // The calendar arithmetic is the ZiPersianCalendar stand-in's (months there are 0 to 11).
        long[] date = ZiPersianCalendar.fromEpochDay(epochDay);
        year = (int) date[0];
        month = (int) date[1] + 1;
        day = (int) date[2];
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
