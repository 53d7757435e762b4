package app.calendar

import k5.b_2

/**
 * All three fields must be given at construction; none is nullable.
 */
data class CallTracker(
    @field:b_2("event_id")
    var eventId: String,
    @field:b_2("message")
    var message: String,
    @field:b_2("status")
    var status: String
)
