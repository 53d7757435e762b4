/*
 * Holds everything a calendar cell shows for one day. That covers a Date with display strings for
 * both calendars, the in-month, today and completed flags, and the day's lesson events, notes and
 * two statuses. Text fields start as empty strings and lists start empty, while date and both
 * statuses start null.
 */
package model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.calendar.CalendarLessonEvent;
import app.calendar.EventInfo;
import com.garvodex.library.base.CalendarDayEventStatus;

/**
 * One cell of the learning calendar: its Persian and Gregorian date, its key (year_month_day),
 * its lesson events and its notes.
 */
public class CalendarDay {
    private Date date;
    /**
     * Stored as given: nothing here builds or checks its year_month_day form, so every caller that
     * looks a day up by key must build it the same way.
     */
    private String key = "";
    /**
     * These day, month and year fields are display strings, and nothing here keeps them in step
     * with date, which is the only field of type Date.
     */
    private String dayOfMonth = "";
    private String monthNumber = "";
    private String monthName = "";
    private String year = "";
    private String gregorianDay = "";
    private String gregorianMonth = "";
    private String gregorianYear = "";
    private String fullDateText = "";
    // Only the leading days of the grid are set out of the month.
    private boolean inMonth = true;
    private boolean today;
    private boolean completed;
    /**
     * Both lists start empty, so a day with nothing planned reads as empty; setItems or setNotes
     * with null removes that guarantee.
     */
    private List<CalendarLessonEvent> items = new ArrayList<>();
    private List<EventInfo> notes = new ArrayList<>();
    /**
     * No default: for a day whose statuses were never set, both status getters return null.
     */
    private CalendarDayEventStatus listenStatus;
    private CalendarDayEventStatus repeatStatus;

    public Date getDate() { return date; }
    /**
     * Stores the Date reference itself, so a caller that later changes that Date changes this cell
     * too. DateComparison.compare can order two cells' dates by calendar day, ignoring the time.
     */
    public void setDate(Date date) { this.date = date; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getDayOfMonth() { return dayOfMonth; }
    public void setDayOfMonth(String dayOfMonth) { this.dayOfMonth = dayOfMonth; }
    public String getMonthNumber() { return monthNumber; }
    public void setMonthNumber(String monthNumber) { this.monthNumber = monthNumber; }
    public String getMonthName() { return monthName; }
    public void setMonthName(String monthName) { this.monthName = monthName; }
    public String getYear() { return year; }
    public void setYear(String year) { this.year = year; }
    public String getGregorianDay() { return gregorianDay; }
    public void setGregorianDay(String gregorianDay) { this.gregorianDay = gregorianDay; }
    public String getGregorianMonth() { return gregorianMonth; }
    public void setGregorianMonth(String gregorianMonth) { this.gregorianMonth = gregorianMonth; }
    public String getGregorianYear() { return gregorianYear; }
    public void setGregorianYear(String gregorianYear) { this.gregorianYear = gregorianYear; }
    public String getFullDateText() { return fullDateText; }
    public void setFullDateText(String fullDateText) { this.fullDateText = fullDateText; }
    public boolean isInMonth() { return inMonth; }
    public void setInMonth(boolean inMonth) { this.inMonth = inMonth; }
    public boolean isToday() { return today; }
    public void setToday(boolean today) { this.today = today; }
    public boolean isCompleted() { return completed; }
    public void setCompleted(boolean completed) { this.completed = completed; }
    public List<CalendarLessonEvent> getItems() { return items; }
    public void setItems(List<CalendarLessonEvent> items) { this.items = items; }
    public List<EventInfo> getNotes() { return notes; }
    public void setNotes(List<EventInfo> notes) { this.notes = notes; }
    public CalendarDayEventStatus getListenStatus() { return listenStatus; }
    public void setListenStatus(CalendarDayEventStatus listenStatus) { this.listenStatus = listenStatus; }
    public CalendarDayEventStatus getRepeatStatus() { return repeatStatus; }
    public void setRepeatStatus(CalendarDayEventStatus repeatStatus) { this.repeatStatus = repeatStatus; }
}
