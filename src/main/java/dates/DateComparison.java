package dates;

import java.util.Calendar;
import java.util.Date;

/**
 * Compares dates by calendar day in the default time zone; the time of day is ignored.
 */
public final class DateComparison {

    private DateComparison() {
    }

    public static int compare(Date first, Date second) {
        return Integer.compare(dayKey(first), dayKey(second));
    }

    private static int dayKey(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) * 10000 + calendar.get(Calendar.MONTH) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }
}
