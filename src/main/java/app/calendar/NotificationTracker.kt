package app.calendar

import k5.b_2

/**
 * All fields are read-only. utmTags nests a UtmTags object rather than flat strings.
 */
data class NotificationTracker(
    @field:b_2("event_type") val eventType: String,
    @field:b_2("device_token") val deviceToken: String,
    @field:b_2("notification_id") val notificationId: String,
    @field:b_2("utm_tags") val utmTags: UtmTags,
    @field:b_2("user_id") val userId: String
)
