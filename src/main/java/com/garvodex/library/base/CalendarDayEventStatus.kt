/*
 * Names three outcomes for a calendar day's event: done, failed or unknown.
 */
package com.garvodex.library.base

enum class CalendarDayEventStatus {
    DONE,
    FAIL,
    UNKNOWN
}
