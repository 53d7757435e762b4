/*
 * A plain holder for an event's text details; createdAt defaults to the moment the object is
 * built.
 */
package app.calendar

import java.util.Date

class EventInfo {
    var title: String = ""
    var author: String = ""
    var code: String = ""
    var description: String = ""
    var link: String = ""
    var createdAt: Date = Date()
}
