package com.garvodex.base.utils;

import java.util.Calendar;

/**
 * Gives the current date and time as a Calendar.
 */
public class CalendarProvider {

    public Calendar now() {
        return Calendar.getInstance();
    }
}
