/*
 * A plain holder for schedule text; every field but remark is nullable and starts null, while
 * remark starts empty.
 */
package app.calendar

class ScheduleDetails {
    var title: String? = null
    var author: String? = null
    var subtitle: String? = null
    var location: String? = null
    var date: String? = null
    var time: String? = null
    var teacher: String? = null
    var room: String? = null
    var duration: String? = null
    var remark: String = ""
}
