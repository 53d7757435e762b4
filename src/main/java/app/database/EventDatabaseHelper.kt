package app.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.garvodex.base.base.NotificationConfig
import com.garvodex.base.utils.FileLogger
import com.google.gson.Gson
import java.io.File
import java.util.Date

/**
 * Keeps one SQLite connection in the companion object, so every instance of the helper reads and
 * writes the same handle; the data methods call openDatabase first and log failures rather than
 * rethrow them.
 */
class EventDatabaseHelper {

    companion object {
        /**
         * Shared across all instances. Null means no connection is open, and openDatabase only
         * reconnects while it is null, so closeDatabase must reset it for a later call to reopen
         * the file.
         */
        private var database: SQLiteDatabase? = null
    }

    /**
     * Closes any held handle before reopening the same file, so repeated calls keep a single
     * connection. The "if not exists" clauses keep existing tables and rows.
     */
    fun createTables(context: Context) {
        database?.close()
        database = SQLiteDatabase.openOrCreateDatabase(
            context.getDatabasePath("garvodex_events.db").absolutePath, null
        )

        // saveReminderEvent treats the pair (name, value) as the row key and stores the caller's
        // date string in data; hasLessonMetadata matches data='1'.
        database?.execSQL("create table if not exists reminder_events_trigger(name varchar,data text ,value text)")
        // is_read is '0' on insert and '1' once marked; date holds epoch milliseconds as text.
        database?.execSQL("create table if not exists notification(id varchar,data text ,date varchar,is_read varchar)")
        // status '0' = pending, '1' = completed
        database?.execSQL("create table if not exists notificationTracker(id varchar,data text ,type varchar,status varchar)")
    }

    /**
     * Opens the file only when no handle is held. A failure is logged and database stays null, so
     * callers that dereference it with !! throw inside their own try blocks.
     */
    private fun openDatabase(context: Context) {
        try {
            if (database == null) {
                val dbFile: File = context.getDatabasePath("garvodex_events.db")
                database =
                    SQLiteDatabase.openOrCreateDatabase(dbFile.absolutePath, null)
            }
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelperEvents1", ex)
        }
    }

    /**
     * For the names "lesson_done" and "avc_lesson_metadata" this upserts: a row with the same
     * (value, name) has its data overwritten, otherwise one row is added. Any other name is always
     * appended. Example: saving ("lesson_done", "d1", "L5") and then ("lesson_done", "d2", "L5")
     * leaves one row with data d2.
     */
    fun saveReminderEvent(context: Context, name: String, date: String, value: String) {
        openDatabase(context)
        try {
            if (database != null) {
                if (name == "lesson_done") {
                    var cursor =
                        database!!.rawQuery("select * from reminder_events_trigger where value = ? and name= ?",
                            arrayOf(value, name))
                    if (cursor.count > 0) {
                        database!!.execSQL("update reminder_events_trigger set data = ? where value = ? and name= ?", arrayOf(date, value, name))
                    } else {
                        // The positional insert relies on the column order name, data, value, so
                        // date lands in data.
                        database!!.execSQL("insert into reminder_events_trigger values(?,?,?)", arrayOf(name, date, value))
                    }
                    cursor.close()
                    // Returning here skips the plain insert at the end, which would add a second
                    // row for the same key.
                    return
                }else if(name == "avc_lesson_metadata"){
                    val cursor = database!!.rawQuery("select * from reminder_events_trigger where value = ? and name= ?",
                        arrayOf(value, name))
                    if (cursor.count > 0) {
                        database!!.execSQL("update reminder_events_trigger set data = ? where value = ? and name= ?", arrayOf(date, value, name))
                    } else {
                        database!!.execSQL("insert into reminder_events_trigger values(?,?,?)", arrayOf(name, date, value))
                    }
                    cursor.close()
                    return
                }

                // Reached only for other names; there is no existence check, so each call adds a
                // row.
                database!!.execSQL("insert into reminder_events_trigger values(?,?,?)", arrayOf(name, date, value))
            }
        } catch (ep: Exception) {
            FileLogger().logError(ep.message, "DatabaseHelperEvents2", ep)
        }
    }

    /**
     * Stores the whole config as Gson JSON, together with its id and the current time. The schema
     * does not make id unique, so inserting the same id twice gives two rows, and deleting or
     * marking that id affects both.
     */
    fun insertNotification(
        context: Context,
        notificationConfig: NotificationConfig
    ) {
        openDatabase(context)
        try {
            if (database != null) {
                val c = Date()
                val gson = Gson()
                val jsonString =
                    gson.toJson(notificationConfig)
                database!!.execSQL(
                    "insert into notification values(?,?,?,'0')",
                    arrayOf("${notificationConfig.id}", jsonString, "${c.time}")
                )
            }
        } catch (ep: Exception) {
            FileLogger().logError(ep.message, "DatabaseHelperEvents3", ep)
        }
    }

    /**
     * When readStatus is true only rows with is_read '0' are returned; when false, every row is.
     * Each row's JSON is decoded back into a NotificationConfig. A row that fails to parse is
     * logged and skipped, so the list can be shorter than the row count.
     */
    fun getNotifications(
        context: Context,
        readStatus: Boolean
    ): MutableList<NotificationConfig> {
        openDatabase(context)
        val notificationList = mutableListOf<NotificationConfig>()
        try {
            var cursor = if (readStatus) {
                database!!.rawQuery("select * from notification where is_read = '0'", null)
            } else
                database!!.rawQuery("select * from notification", null)

            if (cursor.count > 0) {
                cursor.moveToFirst()
                while (cursor.isAfterLast == false) {
                    try {
                        val value = cursor.getString(cursor.getColumnIndex("data"))
                        var isRead = cursor.getString(cursor.getColumnIndex("is_read"))
                        // A null column becomes "" so the check below treats the row as unread.
                        if (isRead == null) isRead = ""
                        val notificationConfig =
                            Gson().fromJson(value, NotificationConfig::class.java)
                        // The column can only move the decoded flag to true; for '0' the flag
                        // keeps whatever value the JSON held.
                        if (isRead == "1") notificationConfig.isRead = true
                        notificationList.add(notificationConfig)
                    } catch (ep: Exception) {
                        FileLogger().logError(ep.message, "DatabaseHelperEvents4", ep)
                    }
                    cursor.moveToNext()
                }
            }
            cursor.close()
            return notificationList
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelperEvents5", ex)
            return notificationList
        }
    }

    /**
     * Counts unread rows by fetching them and reading cursor.count; returns 0 when the query
     * fails.
     */
    fun getUnreadCount(context: Context): Int {
        var count = 0
        openDatabase(context)
        try {
            var cursor = database!!.rawQuery("select * from notification where is_read = '0'", null)
            count = cursor.count
            cursor.close()
            return count
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelperEvents6", ex)
            return count
        }
    }

    /**
     * Removes every row whose id equals entryId.
     */
    fun deleteNotification(
        context: Context,
        entryId: String
    ) {
        openDatabase(context)
        try {
            database!!.execSQL("delete from notification where id= ?", arrayOf(entryId))
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelperEvents7", ex)
        }
    }

    fun deleteAllNotifications(context: Context) {
        openDatabase(context)
        try {
            database!!.execSQL("delete from notification")
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelperEvents8", ex)
        }
    }

    /**
     * Sets is_read to '1' for every row with this id; getNotifications then reports those rows as
     * read, and getUnreadCount excludes them.
     */
    fun markNotificationRead(
        context: Context,
        entryId: String
    ) {
        openDatabase(context)
        try {
            database!!.execSQL("update notification set is_read='1' where id= ?", arrayOf(entryId))
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelperEvents9", ex)
        }
    }

    /**
     * Marks every row read, which brings getUnreadCount to 0.
     */
    fun markAllNotificationsRead(context: Context) {
        openDatabase(context)
        try {
            database!!.execSQL("update notification set is_read='1'")
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelperEvents10", ex)
        }
    }

    /**
     * The handle is shared, so closing it here affects every instance until the next openDatabase
     * call.
     */
    fun closeDatabase() {
        database?.close()
        database = null
    }

    /**
     * New trackers start at status '0' so that getPendingTrackers picks them up; (id, type) pairs
     * are not checked for duplicates.
     */
    fun insertTracker(context: Context, identifier: String, body: String, type: String) {
        openDatabase(context)
        try {
            database?.execSQL("INSERT INTO notificationTracker VALUES(?, ?, ?, '0')", arrayOf(identifier, body, type))
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelperEvents_notificationTracker_insert", ex)
        }
    }

    /**
     * Returns an (id, data, type) triple for each row with status '0', in cursor order. Rows where
     * getColumnIndex reports -1 are skipped, and a row that throws is logged and skipped.
     */
    fun getPendingTrackers(context: Context): MutableList<Triple<String, String, String>> {
        openDatabase(context)
        val trackerList: MutableList<Triple<String, String, String>> = mutableListOf()
        try {
            // Returns an empty list when the open failed.
            if(database == null) return trackerList
            val query =
                "SELECT id, data, type FROM notificationTracker WHERE status = '0'"
            val cursor: Cursor = database!!.rawQuery(query, null)
            if (cursor.count > 0) {
                cursor.moveToFirst()
                while (cursor.isAfterLast == false) {
                    try {
                        val idIndex = cursor.getColumnIndex("id")
                        val dataIndex = cursor.getColumnIndex("data")
                        val typeIndex = cursor.getColumnIndex("type")

                        if (idIndex < 0 || dataIndex < 0 || typeIndex < 0) {
                            cursor.moveToNext()
                            // continue bypasses the moveToNext at the end of the loop, so the
                            // cursor is advanced here to avoid reading the same row forever.
                            continue
                        }

                        val trackerId = cursor.getString(idIndex)
                        val jsonString = cursor.getString(dataIndex)
                        val type = cursor.getString(typeIndex)

                        trackerList.add(Triple(trackerId, jsonString, type))
                    } catch (ex: Exception) {
                        FileLogger().logError(
                            ex.message,
                            "DatabaseHelperEvents_notificationTracker_get",
                            ex
                        )
                    }
                    cursor.moveToNext()
                }
            }
            cursor.close()
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelperEvents_notificationTracker_get_all", ex)
        }
        return trackerList
    }

    /**
     * Matches on both id and type, so the same id under another type keeps its status; setting "1"
     * makes the row eligible for deleteCompletedTrackers.
     */
    fun updateTrackerStatus(context: Context, id: String, type: String, status: String) {
        openDatabase(context)
        try {
            database?.execSQL("UPDATE notificationTracker SET status = ? WHERE id = ? AND type = ?", arrayOf(status, id, type))
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelperEvents_notificationTracker_update", ex)
        }
    }

    /**
     * Removes only rows with status '1'; pending rows and any other status values remain.
     */
    fun deleteCompletedTrackers(context: Context) {
        openDatabase(context)
        try {
            database?.execSQL("DELETE FROM notificationTracker where status = '1'")
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelperEvents_notificationTracker_delete_all", ex)
        }
    }

    /**
     * True only when an avc_lesson_metadata row for lessonId has data exactly '1'. There is no try
     * block, so a null handle or SQL error propagates to the caller.
     */
    fun hasLessonMetadata(context: Context, lessonId: String): Boolean {
        openDatabase(context)
        val cursor = database!!.rawQuery(
            "select * from reminder_events_trigger where name = 'avc_lesson_metadata' and value = ? and data='1'",
            arrayOf(lessonId)
        )
        val has = cursor.count > 0
        cursor.close()
        return has
    }

    /**
     * Because saveReminderEvent upserts lesson_done rows on value, each value counts once however
     * often it was saved. As with hasLessonMetadata, errors propagate.
     */
    fun getLessonDoneCount(context: Context): Int {
        openDatabase(context)
        val cursor = database!!.rawQuery(
            "select * from reminder_events_trigger where name = 'lesson_done'", null
        )
        val count = cursor.count
        cursor.close()
        return count
    }
}
