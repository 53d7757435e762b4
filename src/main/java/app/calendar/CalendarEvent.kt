/*
 * Holds one calendar event's text fields, turns its timestamp strings into Date values and
 * measures time left. The three parse methods share one approach: empty text gives null, otherwise
 * a fresh UTC formatter parses the text, and a failure is logged and returns null. remainingMillis
 * reads the startTime and endTime fields instead. The parsers return dates without storing them,
 * so a caller must assign those fields for remainingMillis to reflect the strings.
 */
package app.calendar

import android.annotation.SuppressLint
import com.garvodex.base.utils.FileLogger
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class CalendarEvent {
    var index: Int = 0
    var title: String = ""
    var subtitle: String = ""
    var location: String = ""
    var color: String = ""
    var kind: String = ""
    var icon: String = ""
    var category: String = ""
    var subcategory: String = ""
    var url: String = ""
    var note: String = ""
    var startDateText: String = ""
    var endDateText: String = ""
    var items: MutableList<String> = mutableListOf()
    var summary: String = ""
    var detail: String = ""
    var timezone: String = ""
    var reminderText: String = ""

    /**
     * Returns the end date if present, null otherwise
     */
    fun parseEndDate(): Date? {
        if (endDateText.length > 0) {
            try {

                // Each call builds its own formatter, because SimpleDateFormat keeps mutable state
                // and is not safe to share across threads.
                @SuppressLint("SimpleDateFormat") val sdf =
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                // The trailing 'Z' in the pattern is a quoted literal, so no offset is read from
                // the text; without this line the time would be taken as device-local instead of
                // UTC.
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                // parse reads from the start of the text and can ignore extra trailing characters;
                // a text that does not match throws ParseException, which is caught below.
                return sdf.parse(endDateText)
            } catch (e: Exception) {
                FileLogger().logError(e.message, "AppEvent2", e)
                return null
            }

        }

        return null

    }

    /**
     * Defaults to the moment the object is built; endTime is nullable, which remainingMillis
     * treats as no end.
     */
    var startTime: Date = Date()
    var endTime: Date? = Date()
    /**
     * Uses the same format and UTC rule as the other parsers, but takes the text as an argument
     * rather than reading a field.
     */
    fun parseReminderDate(reminder: String): Date? {
        if (reminder.isNotEmpty()) {
            try {

                @SuppressLint("SimpleDateFormat") val sdf: DateFormat =
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                return sdf.parse(reminder)
            } catch (e: Exception) {
                FileLogger().logError(e.message, "AppEvent1", e)
                return null
            }
        } else {

            return null
        }

    }

    fun parseStartDate(): Date? {
        if (startDateText.length > 0) {
            try {

                @SuppressLint("SimpleDateFormat") val sdf =
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                return sdf.parse(startDateText)
            } catch (e: Exception) {

                FileLogger().logError(e.message, "AppEvent1", e)
                return null

            }

        } else {

            return null
        }
    }

    /**
     * If startTime is still ahead, this returns the milliseconds until it. Otherwise it returns
     * the milliseconds until endTime, which turns negative once the end has passed. For example, a
     * start 5 minutes ago and an end 10 minutes ahead give 600000.
     */
    fun remainingMillis(): Long {
        return try {

            val time = startTime
            if (time.time < System.currentTimeMillis()) {

                val time2 = endTime
                val remaining: Long? =
                    if (time2 != null) time2.getTime() - System.currentTimeMillis() else null
                if (remaining != null) remaining else 0L
            } else {

                startTime.time - System.currentTimeMillis()

            }
        } catch (e: Exception) {
            // Any failure is logged and reported as 0.
            FileLogger().logError(e.message, "AppEvent3", e)
            0
        }
    }}
