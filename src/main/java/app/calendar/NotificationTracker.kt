/*
 * A Gson payload for one notification event, tied to a device token and user id. It uses
 * snake_case keys, and the nested UtmTags object is written under utm_tags.
 */
package app.calendar

import com.google.gson.annotations.SerializedName

data class NotificationTracker(
    @field:SerializedName("event_type") val eventType: String,
    @field:SerializedName("device_token") val deviceToken: String,
    @field:SerializedName("notification_id") val notificationId: String,
    @field:SerializedName("utm_tags") val utmTags: UtmTags,
    @field:SerializedName("user_id") val userId: String
)
