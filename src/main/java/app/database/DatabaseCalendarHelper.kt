/*
 * Stores calendar notes and lesson tasks in one SQLite file, through a handle in the companion
 * object that every instance shares. Each public method first calls ensureDatabase, which opens
 * the file lazily. createTables closes and reopens that handle and creates both tables, so it must
 * run before the other methods use a new file. Tasks are grouped by a day key built as
 * year_month_day from Calendar, and the full time is kept as Date.toString text that parseTaskDate
 * reads back. Failures are caught and logged, so callers get false, zero, null or an empty list
 * instead of an exception.
 */
package app.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.garvodex.base.base.CalendarEventType
import com.garvodex.base.db.AfterPlayTaskEnum
import com.garvodex.base.model.Lesson
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.LessonManager
import app.calendar.CalendarLessonEvent
import app.calendar.EventInfo
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import java.util.Calendar
import java.util.Date

class DatabaseCalendarHelper {

    companion object {
        /**
         * The one connection shared by all instances. It is null until ensureDatabase or
         * createTables opens it, and a failed open leaves it null, so callers skip their queries.
         */
        private var database: SQLiteDatabase? = null
    }

    /**
     * Opens the file only when no handle exists yet. It creates no tables, so a query on a fresh
     * file fails and the calling method logs the error.
     */
    private fun ensureDatabase(context: Context) {
        try {
            if (database == null) {
                val fileName = "garvodex_calendar.db"
                val databasePath: File = context.getDatabasePath(fileName)
                database = SQLiteDatabase.openOrCreateDatabase(databasePath.absolutePath, null)
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseCalendarHelper1", e)
        }
    }

    /**
     * Counts task rows carrying the given playlist value and reports whether there are any. An
     * unopened database or a query error also gives false.
     */
    fun hasTasksForPlaylist(context: Context, pid: String): Boolean {
        ensureDatabase(context)
        var ret = false
        try {
            if (database != null) {
                val res: Cursor = database!!.rawQuery(
                    "select * from Tasks  where playlist=?",
                    arrayOf(pid)
                )
                if (res.count > 0) {
                    ret = true
                }
                res.close()
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseCalendarHelper5", e)
        }
        return ret
    }

    /**
     * Removes the note with this row id. If the database could not be opened, the null-checked
     * call does nothing.
     */
    fun deleteNote(context: Context, id: String) {
        ensureDatabase(context)
        try {
            database?.execSQL("delete from Notes  where id=?", arrayOf<Any?>(id))
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseCalendarHelper4", e)
        }
    }

    /**
     * Lists the notes stored under one day id, in cursor order. The columns are copied into
     * EventInfo fields: id into code, dayId into author, note into description and tags into link.
     */
    fun getNotesForDay(context: Context, id: String): List<EventInfo> {
        ensureDatabase(context)
        val list: MutableList<EventInfo> = ArrayList<EventInfo>()
        try {
            if (database != null) {
                val res: Cursor = database!!.rawQuery("select * from Notes where dayId=?", arrayOf(id))
                if (res.count > 0) {
                    res.moveToFirst()
                    while (!res.isAfterLast) {
                        val event = EventInfo()
                        event.code = res.getString(res.getColumnIndex("id"))
                        event.author = res.getString(res.getColumnIndex("dayId"))
                        event.title = res.getString(res.getColumnIndex("title"))
                        event.description = res.getString(res.getColumnIndex("note"))
                        event.link = res.getString(res.getColumnIndex("tags"))
                        // insertNote and updateNote store the date as the text of epoch
                        // milliseconds. getLong converts that digit string back into the number
                        // Date expects.
                        val dateInt: Long = res.getLong(res.getColumnIndex("date"))
                        event.createdAt = Date(dateInt)
                        list.add(event)
                        res.moveToNext()
                    }
                }
                res.close()
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseCalendarHelper3", e)
        }
        return list
    }

    /**
     * Replaces the shared handle with a freshly opened one and creates the Notes and Tasks tables
     * if they are absent. Unlike the other methods it catches no exceptions, so a failure to open
     * the file or run the SQL reaches the caller.
     */
    fun createTables(context: Context) {
        val fileName = "garvodex_calendar.db"
        val databasePath: File = context.getDatabasePath(fileName)
        database?.close()
        database =
            SQLiteDatabase.openOrCreateDatabase(databasePath.absolutePath, null)


        database?.execSQL("create table if not exists Notes(id INTEGER PRIMARY KEY,dayId varchar,title varchar,note text,tags text,date varchar)")
        // The Tasks columns hold the following: date holds the year_month_day key, dateTime the
        // Date.toString text, and time the text passed to insertTask. type holds '0' or '1', and
        // status holds '0' until markLessonDone sets '1'.
        database?.execSQL("create table if not exists Tasks(id INTEGER PRIMARY KEY,lesson varchar,dateTime varchar,date varchar,time varchar,type varchar,status varchar,playlist varchar)")
    }

    /**
     * Counts every task on the calendar day of dateTime, whatever its type or status.
     */
    fun getTaskCount(context: Context, dateTime: Date): Int {
        var ret = 0
        ensureDatabase(context)
        try {
            val cal: Calendar = Calendar.getInstance()
            cal.time = dateTime
            val y = cal.get(Calendar.YEAR)
            val m = cal.get(Calendar.MONTH)
            val d = cal.get(Calendar.DAY_OF_MONTH)
            // Calendar.MONTH is zero-based and no part is padded, so the fifth day of the third
            // month of year y gives y_2_5. Every method that builds this key must use the same
            // form, or its lookups will miss rows.
            val dayStr = "" + y + "_" + m + "_" + d
            if (database != null) {
                val res: Cursor =
                    database!!.rawQuery("select * from Tasks  where date='" + dayStr + "'", null)
                ret = res.count
                res.close()
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseCalendarHelper11", e)
        }
        return ret
    }

    /**
     * Adds a note for day id, stamped with the current time. The null first value lets SQLite
     * assign the integer primary key.
     */
    fun insertNote(context: Context, title: String, note: String, tags: String, id: String) {
        ensureDatabase(context)
        try {
            if (database != null) {
                val date: Date = Date()
                database?.execSQL(
                    "insert into Notes values(null,?,?,?,?,?)",
                    arrayOf<Any?>(id, title, note, tags, date.time.toString())
                )
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseCalendarHelper2", e)
        }
    }

    /**
     * Rewrites the title, note and tags of the note with this numeric row id and stamps its date
     * with the current time. The dayId stays unchanged.
     */
    fun updateNote(context: Context, title: String, note: String, tags: String, id: Int) {
        ensureDatabase(context)
        try {
            if (database != null) {
                val date: Date = Date()
                database!!.execSQL(
                    "update Notes set title=?, note=?, tags=?,date=? where id = " + id + " ",
                    arrayOf<Any?>(title, note, tags, date.time.toString())
                )
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseCalendarHelper2", e)
        }
    }

    /**
     * Builds the event for one task row id. It returns null when no row matches, when
     * LessonManager finds no lesson for the stored number, or when an error is logged.
     */
    fun getTask(context: Context, idEvent: String): CalendarLessonEvent? {
        ensureDatabase(context)
        var event: CalendarLessonEvent? = null
        try {
            if (database != null) {
                val res: Cursor =
                    database!!.rawQuery("select * from Tasks  where id=?", arrayOf(idEvent))
                res.use {
                if (res.count > 0) {
                    res.moveToFirst()
                    while (!res.isAfterLast) {
                        val id = res.getString(res.getColumnIndex("id"))
                        var type: String? = res.getString(res.getColumnIndex("type"))
                        // A row with no type is read as a listen task, matching the '0' that
                        // insertTask writes for Listen.
                        if (type == null) {
                            type = "0"
                        }
                        val ln = res.getString(res.getColumnIndex("lesson"))
                        val dateStr = res.getString(res.getColumnIndex("dateTime"))
                        val textDate = res.getString(res.getColumnIndex("date"))
                        val textTime = res.getString(res.getColumnIndex("time"))
                        val status = res.getString(res.getColumnIndex("status"))
                        val tag = res.getString(res.getColumnIndex("playlist"))
                        val l: Lesson? = LessonManager().findLessonByNumber(ln)
                        if (l != null) {
                            val lesson = CalendarLessonEvent()
                            // Only the exact text '0' gives LISTEN; any other stored value becomes
                            // REPEAT.
                            lesson.eventType =
                                if ((type.contentEquals("0"))) CalendarEventType.LISTEN else CalendarEventType.REPEAT
                            lesson.lesson = l
                            // getTasksOn uses the same field mapping: label gets the row id,
                            // timeText the day key, source the time text, note the status and tag
                            // the playlist.
                            lesson.label = id
                            lesson.date = parseTaskDate(dateStr)
                            lesson.timeText = textDate
                            lesson.source = textTime
                            lesson.note = status
                            lesson.tag = tag
                            event = lesson
                        }
                        res.moveToNext()
                    }
                }
                }
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseCalendarHelper12", e)
        }
        return event
    }

    /**
     * Lists events for all tasks whose day key equals the day key of dateTime. Rows whose lesson
     * number LessonManager cannot resolve are skipped instead of failing the whole list.
     */
    fun getTasksOn(context: Context, dateTime: Date): List<CalendarLessonEvent> {
        ensureDatabase(context)
        val list: MutableList<CalendarLessonEvent> = ArrayList<CalendarLessonEvent>()
        try {
            val cal: Calendar = Calendar.getInstance()
            cal.setTime(dateTime)
            val y: Int = cal.get(Calendar.YEAR)
            val m: Int = cal.get(Calendar.MONTH)
            val d: Int = cal.get(Calendar.DAY_OF_MONTH)
            val dayStr = "" + y + "_" + m + "_" + d
            if (database != null) {
                val res: Cursor =
                    database!!.rawQuery("select * from Tasks  where date='" + dayStr + "'", null)
                res.use {
                if (res.count > 0) {
                    res.moveToFirst()
                    while (!res.isAfterLast) {
                        val id = res.getString(res.getColumnIndex("id"))
                        var type: String? = res.getString(res.getColumnIndex("type"))
                        if (type == null) {
                            type = "0"
                        }
                        val ln = res.getString(res.getColumnIndex("lesson"))
                        val dateStr = res.getString(res.getColumnIndex("dateTime"))
                        val textDate = res.getString(res.getColumnIndex("date"))
                        val textTime = res.getString(res.getColumnIndex("time"))
                        val status = res.getString(res.getColumnIndex("status"))
                        val tag = res.getString(res.getColumnIndex("playlist"))
                        val l: Lesson? = LessonManager().findLessonByNumber(ln)
                        if (l != null) {
                            val lesson = CalendarLessonEvent()
                            lesson.eventType =
                                if ((type.contentEquals("0"))) CalendarEventType.LISTEN else CalendarEventType.REPEAT
                            lesson.lesson = l
                            lesson.label = id
                            lesson.date = parseTaskDate(dateStr)
                            lesson.timeText = textDate
                            lesson.source = textTime
                            lesson.note = status
                            lesson.tag = tag
                            list.add(lesson)
                        }
                        res.moveToNext()
                    }
                }
                }
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseCalendarHelper10", e)
        }
        return list
    }

    fun deleteTask(context: Context, id: String) {
        ensureDatabase(context)
        try {
            database?.execSQL("delete from Tasks  where id=?", arrayOf<Any?>(id))
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseCalendarHelper13", e)
        }
    }

    /**
     * Adds a task for a lesson at the given day and clock time. time must be hour:minute; a
     * missing or non-numeric part throws, the error is logged and nothing is inserted.
     */
    fun insertTask(context: Context, lesson: String, dateTime: Date, time: String, playlist: String, type: AfterPlayTaskEnum) {
        ensureDatabase(context)
        try {
            if (database != null) {
                // type column: '0' marks a listen task, '1' a repeat task
                val taskBase = if (type == AfterPlayTaskEnum.Listen) '0' else '1'
                val cal = Calendar.getInstance()
                val times = time.split(":")
                // The day comes from dateTime, but the hour and minute come from time, and seconds
                // are cleared. For time '7:30', the stored dateTime text shows 07:30:00 on that
                // day.
                cal.time = dateTime
                cal.set(Calendar.SECOND, 0)
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(times[0]))
                cal.set(Calendar.MINUTE, Integer.parseInt(times[1]))
                val y = cal.get(Calendar.YEAR)
                val m = cal.get(Calendar.MONTH)
                val d = cal.get(Calendar.DAY_OF_MONTH)
                val dayStr = "" + y + "_" + m + "_" + d
                // The values follow the order of the Tasks columns: null id, lesson, dateTime,
                // date key, time, type, the fixed status '0', then playlist.
                database!!.execSQL(
                    "insert into Tasks values(null,?,?,?,?,?,'0',?)",
                    arrayOf<Any?>(lesson, cal.time.toString(), dayStr, time, taskBase.toString(), playlist)
                )
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseCalendarHelper7", e)
        }
    }

    /**
     * Moves an existing task to a new day and time, recomputing dateTime and the day key the same
     * way insertTask does. The lesson, type, status and playlist stay as they were.
     */
    fun updateTask(context: Context, id: String, dateTime: Date, time: String) {
        ensureDatabase(context)
        try {
            if (database != null) {
                val cal: Calendar = Calendar.getInstance()
                val times: List<String> = time.split(":")
                cal.time = dateTime
                cal.set(Calendar.SECOND, 0)
                cal.set(Calendar.HOUR_OF_DAY, times[0].toInt())
                cal.set(Calendar.MINUTE, times[1].toInt())
                val y = cal.get(Calendar.YEAR)
                val m = cal.get(Calendar.MONTH)
                val d = cal.get(Calendar.DAY_OF_MONTH)
                val dayStr = "" + y + "_" + m + "_" + d
                database!!.execSQL(
                    "update Tasks set dateTime=?,date=?,time=? where id =?",
                    arrayOf<Any?>(cal.time.toString(), dayStr, time, id)
                )
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseCalendarHelper8", e)
        }
    }


    /**
     * Sets status to '1' on every task for this lesson on the day of dateTime, of either type. The
     * time of day in dateTime plays no part.
     */
    fun markLessonDone(context: Context, lesson: String, dateTime: Date) {
        ensureDatabase(context)
        try {
            if (database != null) {
                val cal = Calendar.getInstance()
                cal.time = dateTime
                val y = cal.get(Calendar.YEAR)
                val m = cal.get(Calendar.MONTH)
                val d = cal.get(Calendar.DAY_OF_MONTH)
                val dayStr = "" + y + "_" + m + "_" + d
                FileLogger().logMessage("setLessonDone:$dayStr -> $lesson","DatabaseCalendar")
                database!!.execSQL(
                    "update Tasks set status='1' where lesson =? and date=?",
                    arrayOf<Any?>(lesson, dayStr)
                )
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseCalendarHelper9", e)
        }
    }

    /**
     * Tells whether the day of dateTime has a task of the given type. With skipTodayTask one
     * matching row is not enough and at least two are needed. So a single listen task gives false
     * in that mode and true otherwise.
     */
    fun hasTaskOfType(context: Context, dateTime: Date, skipTodayTask: Boolean, taskType: AfterPlayTaskEnum) : Boolean {
        ensureDatabase(context)
        try {
            if (database != null) {
                val cal = Calendar.getInstance()
                cal.time = dateTime
                val type = if (taskType == AfterPlayTaskEnum.Listen) '0' else '1'
                val y = cal.get(Calendar.YEAR)
                val m = cal.get(Calendar.MONTH)
                val d = cal.get(Calendar.DAY_OF_MONTH)
                val dayStr = "" + y + "_" + m + "_" + d
                val res = database!!.rawQuery("select * from Tasks where date='$dayStr' and type='$type'", null)
                if (res.count > 0) {
                    if (!skipTodayTask) {
                        res.close()
                        return true
                    } else if (res.count > 1) {
                        res.close()
                        return true
                    }
                }
                res.close()
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseCalendarHelper6", e)
        }
        return false
    }

    /**
     * Reads back the dateTime text written by insertTask and updateTask, which is Date.toString
     * output matching this US-locale pattern. If parsing fails, the Date(String) constructor is
     * tried next, and if that fails too, its exception reaches the calling method's catch and is
     * logged.
     */
    private fun parseTaskDate(dateStr: String): Date {
        return try {
            SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(dateStr) ?: Date(dateStr)
        } catch (e: ParseException) {
            Date(dateStr)
        }
    }
}
