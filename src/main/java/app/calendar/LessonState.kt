/*
 * Holds mutable state for one lesson. This covers flags for visibility, completion, enabling,
 * locking and expansion, the activity to open, an optional player and playback controller, the
 * steps, theme and event type. There is no logic; enabled and expanded start true, and the other
 * flags start false.
 */
package app.calendar

import listeners.LessonPlaybackController
import app.listeners.LessonPlayer
import com.garvodex.base.base.CalendarEventType
import com.garvodex.base.base.LessonTheme
import com.garvodex.base.utils.ActivitiesNameEnum

class LessonState {

    var visible: Boolean = false

    var completed: Boolean = false

    var enabled: Boolean = true

    var activity: ActivitiesNameEnum = ActivitiesNameEnum.LessonActivityEnum

    var locked: Boolean = false

    var player: LessonPlayer? = null

    var playback: LessonPlaybackController? = null

    var steps: List<Any> = emptyList()
    var title: String = ""

    var expanded: Boolean = true

    var theme: LessonTheme = LessonTheme.BaseTheme
    var eventType: CalendarEventType = CalendarEventType.LISTEN
}
