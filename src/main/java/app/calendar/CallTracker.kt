/*
 * A Gson record of an event id, message and status, written under snake_case keys.
 */
package app.calendar

import com.google.gson.annotations.SerializedName

data class CallTracker(
    @field:SerializedName("event_id")
    var eventId: String,
    @field:SerializedName("message")
    var message: String,
    @field:SerializedName("status")
    var status: String
)
