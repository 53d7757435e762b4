// Stand-in for the ZiPersianCalendar library (not served by any registry): a
// java.util.Calendar whose YEAR, MONTH (0 = Farvardin) and DAY_OF_MONTH are those of the
// Persian (Jalali) solar calendar. Months 1-6 have 31 days, 7-11 have 30 and Esfand 29, or 30
// in a leap year; leap years follow the 33-year cycle (years 1, 5, 9, 13, 17, 22, 26 and 30
// of each cycle), and 1 Farvardin 1403 was 20 March 2024.
package zabih.lib.zipersiancalendar;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class ZiPersianCalendar extends Calendar {

    private static final int[] LEAP_YEARS_IN_CYCLE = {1, 5, 9, 13, 17, 22, 26, 30};
    private static final long DAY_MS = 86400000L;
    private static final int ANCHOR_YEAR = 1403;
    private static final long ANCHOR_EPOCH_DAY = gregorianToEpochDay(2024, MARCH, 20);

    private static final String[] MONTH_NAMES = {"Farvardin", "Ordibehesht", "Khordad", "Tir",
            "Mordad", "Shahrivar", "Mehr", "Aban", "Azar", "Dey", "Bahman", "Esfand"};
    private static final String[] WEEKDAY_NAMES = {"Sunday", "Monday", "Tuesday", "Wednesday",
            "Thursday", "Friday", "Saturday"};

    private static final int[] MIN = {0, 1, 0, 1, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, -13 * 3600000, 0};
    private static final int[] LEAST_MAX = {1, 292269054, 11, 52, 4, 29, 365, 7, 4, 1, 11, 23, 59, 59, 999, 14 * 3600000, 7200000};
    private static final int[] MAX = {1, 292278994, 11, 53, 6, 31, 366, 7, 6, 1, 11, 23, 59, 59, 999, 14 * 3600000, 7200000};

    public ZiPersianCalendar() {
        super(TimeZone.getDefault(), Locale.getDefault());
        setTimeInMillis(System.currentTimeMillis());
    }

    public int getYear() {
        return get(YEAR);
    }

    /** The month, 0 for Farvardin to 11 for Esfand (as get(MONTH)). */
    public int getMonth() {
        return get(MONTH);
    }

    public int getDayOfMonth() {
        return get(DAY_OF_MONTH);
    }

    public int getDaysInMonth() {
        return monthLength(get(YEAR), get(MONTH));
    }

    public String getMonthName() {
        return MONTH_NAMES[get(MONTH)];
    }

    public String getWeekdayName() {
        return WEEKDAY_NAMES[get(DAY_OF_WEEK) - 1];
    }

    static boolean isLeapYear(long year) {
        int inCycle = (int) Math.floorMod(year, 33L);
        for (int leap : LEAP_YEARS_IN_CYCLE) {
            if (leap == inCycle) {
                return true;
            }
        }
        return false;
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

    static int monthLength(long year, int month) {
        if (month < 6) {
            return 31;
        }
        if (month < 11) {
            return 30;
        }
        return isLeapYear(year) ? 30 : 29;
    }

    /** Epoch day of the Persian date (month 0 to 11; day may run past the month). */
    static long toEpochDay(long year, int month, int day) {
        int daysBeforeMonth = month < 6 ? month * 31 : 186 + (month - 6) * 30;
        return yearStart(year) + daysBeforeMonth + day - 1;
    }

    /** {year, month (0 to 11), day of month, day of year (1 to 366)} of an epoch day. */
    public static long[] fromEpochDay(long epochDay) {
        long year = ANCHOR_YEAR + (long) Math.floor((epochDay - ANCHOR_EPOCH_DAY) / 365.2422);
        while (yearStart(year) > epochDay) {
            year--;
        }
        while (yearStart(year + 1) <= epochDay) {
            year++;
        }
        int dayOfYear = (int) (epochDay - yearStart(year));
        int month;
        int day;
        if (dayOfYear < 186) {
            month = dayOfYear / 31;
            day = dayOfYear % 31 + 1;
        } else {
            month = 6 + (dayOfYear - 186) / 30;
            day = (dayOfYear - 186) % 30 + 1;
        }
        return new long[]{year, month, day, dayOfYear + 1};
    }

    private static long gregorianToEpochDay(int year, int month, int day) {
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(year, month, day);
        return Math.floorDiv(utc.getTimeInMillis(), DAY_MS);
    }

    @Override
    protected void computeTime() {
        long year = internalGet(YEAR) + (long) Math.floorDiv(internalGet(MONTH), 12);
        int month = Math.floorMod(internalGet(MONTH), 12);
        long epochDay = toEpochDay(year, month, internalGet(DAY_OF_MONTH));
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(epochDay * DAY_MS);
        GregorianCalendar local = new GregorianCalendar(getTimeZone());
        local.clear();
        local.set(utc.get(YEAR), utc.get(MONTH), utc.get(DAY_OF_MONTH),
                internalGet(HOUR_OF_DAY), internalGet(MINUTE), internalGet(SECOND));
        local.set(MILLISECOND, internalGet(MILLISECOND));
        time = local.getTimeInMillis();
    }

    @Override
    protected void computeFields() {
        GregorianCalendar local = new GregorianCalendar(getTimeZone());
        local.setTimeInMillis(time);
        for (int field = 0; field < FIELD_COUNT; field++) {
            fields[field] = local.get(field);
            isSet[field] = true;
        }
        long[] persian = fromEpochDay(gregorianToEpochDay(local.get(YEAR), local.get(MONTH), local.get(DAY_OF_MONTH)));
        int day = (int) persian[2];
        int dayOfYear = (int) persian[3];
        fields[ERA] = 1;
        fields[YEAR] = (int) persian[0];
        fields[MONTH] = (int) persian[1];
        fields[DAY_OF_MONTH] = day;
        fields[DAY_OF_YEAR] = dayOfYear;
        // Weeks here are plain blocks of seven days counted from the first of the year or month,
        // ignoring getFirstDayOfWeek and getMinimalDaysInFirstWeek, which java.util.Calendar uses
        // to define weeks; day 8 of any month is always week 2.
        fields[WEEK_OF_YEAR] = (dayOfYear - 1) / 7 + 1;
        fields[WEEK_OF_MONTH] = (day - 1) / 7 + 1;
        fields[DAY_OF_WEEK_IN_MONTH] = (day - 1) / 7 + 1;
    }

    @Override
    public void add(int field, int amount) {
        if (amount == 0) {
            return;
        }
        switch (field) {
            case YEAR:
            case MONTH: {
                long months = get(YEAR) * 12L + get(MONTH) + (field == YEAR ? amount * 12L : amount);
                long year = Math.floorDiv(months, 12L);
                int month = (int) Math.floorMod(months, 12L);
                int day = Math.min(get(DAY_OF_MONTH), monthLength(year, month));
                set(YEAR, (int) year);
                set(MONTH, month);
                set(DAY_OF_MONTH, day);
                break;
            }
            case DAY_OF_MONTH:
            case DAY_OF_YEAR:
            case DAY_OF_WEEK:
                set(DAY_OF_MONTH, get(DAY_OF_MONTH) + amount);
                break;
            case WEEK_OF_YEAR:
            case WEEK_OF_MONTH:
            case DAY_OF_WEEK_IN_MONTH:
                set(DAY_OF_MONTH, get(DAY_OF_MONTH) + amount * 7);
                break;
            case AM_PM:
                setTimeInMillis(getTimeInMillis() + amount * 12L * 3600000L);
                break;
            case HOUR:
            case HOUR_OF_DAY:
                setTimeInMillis(getTimeInMillis() + amount * 3600000L);
                break;
            case MINUTE:
                setTimeInMillis(getTimeInMillis() + amount * 60000L);
                break;
            case SECOND:
                setTimeInMillis(getTimeInMillis() + amount * 1000L);
                break;
            case MILLISECOND:
                setTimeInMillis(getTimeInMillis() + amount);
                break;
            default:
                throw new IllegalArgumentException("field " + field);
        }
    }

    @Override
    public void roll(int field, boolean up) {
        // Here roll carries into larger fields just as add does, while java.util.Calendar defines
        // roll to leave larger fields unchanged: rolling MONTH up from Esfand 1402 gives Farvardin
        // 1403 here, not Farvardin 1402.
        add(field, up ? 1 : -1);
    }

    @Override
    public int getMinimum(int field) {
        return MIN[field];
    }

    @Override
    public int getMaximum(int field) {
        return MAX[field];
    }

    @Override
    public int getGreatestMinimum(int field) {
        return MIN[field];
    }

    @Override
    public int getLeastMaximum(int field) {
        return LEAST_MAX[field];
    }
}
