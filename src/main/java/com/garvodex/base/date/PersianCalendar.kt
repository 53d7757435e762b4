package com.garvodex.base.date

import java.util.Locale
import zabih.lib.zipersiancalendar.ZiPersianCalendar

/**
 * A calendar in the Persian (Jalali) calendar, as ZiPersianCalendar keeps it, that also gives
 * its date in short form.
 */
class PersianCalendar : ZiPersianCalendar() {

    /**
     * The date as year/month/day, with the month counted from 1 (Farvardin); for example
     * "1403/01/01".
     */
    fun getPersianShortDate(): String {
        return String.format(Locale.US, "%d/%02d/%02d", getYear(), getMonth() + 1, getDayOfMonth())
    }
}
