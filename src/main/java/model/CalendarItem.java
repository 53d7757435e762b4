package model;

import app.calendar.CalendarLessonEvent;

/**
 * One row of the calendar timeline: a day header (label and day) or one lesson event of that day.
 */
public class CalendarItem {
    private String label;
    private CalendarDay day;
    private CalendarLessonEvent lessonEvent;

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public CalendarDay getDay() { return day; }
    public void setDay(CalendarDay day) { this.day = day; }
    public CalendarLessonEvent getLessonEvent() { return lessonEvent; }
    public void setLessonEvent(CalendarLessonEvent lessonEvent) { this.lessonEvent = lessonEvent; }
}
