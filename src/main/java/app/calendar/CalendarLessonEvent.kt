/*
 * Pairs an optional CalendarEvent with a Lesson, an event type that defaults to LISTEN, and
 * display strings. It holds data only.
 */
package app.calendar

import com.garvodex.base.base.CalendarEventType
import com.garvodex.base.model.Lesson
import java.util.Date

class CalendarLessonEvent {

    var calendarEvent: CalendarEvent? = null
    var eventType: CalendarEventType = CalendarEventType.LISTEN
    var lesson: Lesson = Lesson()

    var label: String = ""
    var date: Date = Date()
    var timeText: String = ""
    var tag: String = ""
    var source: String = ""
    var note: String = ""
}
