package app.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.garvodex.base.model.Lesson
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.SimpleDate
import com.google.gson.Gson
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * Keeps lesson playback state in one SQLite file with three tables: playPos holds one row per
 * lesson id with the last position in milliseconds, the lesson as JSON and the last update time in
 * epoch milliseconds; playFin lists finished ids; playDaily sums played milliseconds per lesson
 * per day.
 */
class LessonProgressStore {

    companion object {
        /**
         * Held in the companion, so every instance shares one handle; openDatabase opens it
         * lazily, initDatabase replaces it and closeDatabase sets it back to null.
         */
        private var database: SQLiteDatabase? = null
    }
    /**
     * SimpleDate months are 1-based and Calendar months 0-based, hence the -1 and +1; Calendar.add
     * rolls over month and year, so 2024-01-30 plus 3 days gives 2024-02-02.
     */
    private fun shiftDate(date: SimpleDate, days: Int): SimpleDate {
        val cal = Calendar.getInstance()
        cal.set(date.year(), date.month() - 1, date.day())
        cal.add(Calendar.DATE, days)
        return SimpleDate(
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DATE)
        )
    }
    /**
     * Drops everything after the first dot and reads the first three colon fields as hours,
     * minutes and seconds: "1:02:03.5" gives 3723 s, so 3,723,000 ms. Fewer than three fields make
     * the destructuring throw, and that or any other parse error yields 0.
     */
    private fun durationMs(lesson: Lesson): Long {
        return try {
            val clean = lesson.duration.split(".")[0]
            val (h, m, s) = clean.split(":").take(3).map { it.toLong() }
            (h * 3600 + m * 60 + s) * 1000
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Builds a yyyyMMdd key in local time, for example 5 March 2024 gives "20240305";
     * getPlayedMsOnDate builds the same format, so its keys match the rows written here.
     */
    private fun todayDateKey(): String {
        val cal = java.util.Calendar.getInstance()
        val y = cal.get(java.util.Calendar.YEAR)
        val m = cal.get(java.util.Calendar.MONTH) + 1
        val d = cal.get(java.util.Calendar.DATE)
        return String.format("%04d%02d%02d", y, m, d)
    }

    /**
     * Opens the file only when no handle exists and creates no tables, so initDatabase must have
     * run once for the queries to find them. On failure the error is logged and the handle stays
     * null, so callers that use !! then throw inside their own try blocks.
     */
    private fun openDatabase(context: Context) {
        try {
            if (database == null) {
                val databaseFile = context.getDatabasePath("garvodex_activities.db")
                database = SQLiteDatabase.openOrCreateDatabase(databaseFile.absolutePath, null)
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseHelperActivities1", e)
        }
    }
    /**
     * Read-then-write accumulation into today's row: an existing row with 60,000 ms plus a 15,000
     * ms step becomes 75,000; otherwise a new row is inserted. It relies on the caller having
     * opened the database, and any error is dropped.
     */
    private fun addDailyPlayed(id: String, ms: Long) {
        try {
            val today = todayDateKey()

            val c = database!!.rawQuery(
                "SELECT playedMs FROM playDaily WHERE id=? AND date=?",
                arrayOf(id, today)
            )

            if (c.count > 0) {
                c.moveToFirst()
                val old = c.getLong(0)
                c.close()

                database!!.execSQL(
                    "UPDATE playDaily SET playedMs=? WHERE id=? AND date=?",
                    arrayOf((old + ms).toString(), id, today)
                )
            } else {
                c.close()

                database!!.execSQL(
                    "INSERT INTO playDaily(id, date, playedMs) VALUES(?,?,?)",
                    arrayOf(id, today, ms.toString())
                )
            }

        } catch (e: Exception) {
            // silent fail
        }
    }
    /**
     * Removes only positions. playFin and playDaily keep their rows, so getFinishedCount still
     * counts lessons that getFinishedLessons can no longer return.
     */
    fun clearPlayPositions(context: Context) {
        openDatabase(context)
        database!!.execSQL("delete from playPos")
    }

    /**
     * Returns 0 when the database is unavailable or the query fails.
     */
    fun getFinishedCount(context: Context): Int {
        var finCount = 0
        openDatabase(context)
        try {
            if (database != null) {
                val c = database!!.rawQuery("SELECT COUNT(*) FROM playFin", null)
                if (c.count > 0) {
                    c.moveToFirst()
                    finCount = c.getInt(0)
                }
                c.close()
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseHelperActivities_getFinishedCount", e)
        }
        return finCount
    }

    fun getFinishedLessons(context: Context): List<Lesson> {
        openDatabase(context)
        val finishedLessons = ArrayList<Lesson>()
        try {
            if (database != null) {
                // The inner join skips finished ids that have no playPos row. The date column is
                // text, so ordering is textual; it matches numeric order while all stored
                // timestamps have the same number of digits.
                val c = database!!.rawQuery("SELECT p.* FROM playPos p INNER JOIN playFin f ON p.id = f.id ORDER BY p.date DESC", null)
                if (c.count > 0) {
                    c.moveToFirst()
                    while (!c.isAfterLast) {
                        val data = c.getString(c.getColumnIndex("data"))
                        val dateStr = c.getString(c.getColumnIndex("date"))
                        // An unreadable date becomes 0 here, whereas getResumableLessons and
                        // getRecentLessons call toLong, which throws and ends the loop with only
                        // the rows read so far.
                        val dateMs = dateStr.toLongOrNull() ?: 0L

                        val lesson = Gson().fromJson(data, Lesson::class.java)
                        lesson.date = dateMs
                        finishedLessons.add(lesson)
                        c.moveToNext()
                    }
                }
                c.close()
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseHelperActivities_getFinishedLessons", e)
        }
        return finishedLessons
    }

    /**
     * Returns true if the lesson was already in playFin or now passes the threshold. Both of those
     * paths call markLessonDone with the current date, so repeated calls for a finished lesson
     * call it again each time.
     */
    fun markFinished(context: Context, lesson: Lesson): Boolean {
        openDatabase(context)
        var isSave = false
        try {
            if (database != null) {
                // Lookups here and in the position getters use lesson.number, so the id passed to
                // savePosition must equal that number for them to find the row.
                val c = database!!.rawQuery("select * from playFin where id = ?", arrayOf(lesson.number))
                if (c.count > 0) {
                    isSave = true
                    c.close()
                    // الحصة مكتملة مسبقاً
                    DatabaseCalendarHelper().markLessonDone(context, lesson.number, java.util.Date())
                } else {
                    val position = getProgressPercent(context, lesson)
                    // The threshold is strictly above 80: a lesson at 2,500,000 ms of 3,000,000
                    // gives 83 and is recorded, but exactly 80 is not.
                    if (position > 80) {
                        database!!.execSQL("insert into playFin values(?)", arrayOf(lesson.number))
                        isSave = true
                        c.close()
                        // لأول مرة — سجّلها كمكتملة في الأجندة
                        DatabaseCalendarHelper().markLessonDone(context, lesson.number, java.util.Date())
                    } else {
                        c.close()
                    }
                }
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseHelperActivities8", e)
        }
        return isSave
    }

    /**
     * Returns 0 when there is no row or on error; if several rows share the id, moveToLast picks
     * the last one the cursor returns.
     */
    fun getSavedPosition(context: Context, lesson: Lesson): Int {
        openDatabase(context)
        var position = 0
        try {
            if (database != null) {
                val c = database!!.rawQuery("select * from playPos where id = ?", arrayOf(lesson.number))
                if (c.count > 0) {
                    c.moveToLast()
                    position = c.getInt(c.getColumnIndex("pos"))
                }
                c.close()
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseHelperActivities4", e)
        }
        return position
    }

    /**
     * Integer percentage of the saved position over the lesson duration, truncated: 90,000 ms of
     * "0:05:00" (300,000 ms) gives 30. A zero duration throws on division, and a malformed
     * duration throws when parsed; both are logged and give 0.
     */
    fun getProgressPercent(context: Context, lesson: Lesson): Int {
        openDatabase(context)
        try {
            val c = database!!.rawQuery("select * from playPos where id = ?", arrayOf(lesson.number))
            if (c.count > 0) {
                c.moveToLast()
                val po = c.getInt(c.getColumnIndex("pos"))
                // "1:02:03.5" becomes the fields 1, 02, 03; unlike durationMs, a string with fewer
                // than three fields throws on the index access below.
                val arrTime = lesson.duration.split(".").dropLastWhile { it.isEmpty() }[0].split(":").dropLastWhile { it.isEmpty() }.toTypedArray()
                val duration = (arrTime[0].toInt() * 3600 + arrTime[1].toInt() * 60 + arrTime[2].toInt()) * 1000
                c.close()
                return (po * 100) / duration
            }
            c.close()
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseHelperActivities7", e)
        }
        return 0
    }

    fun getResumableLessons(context: Context): List<Lesson> {
        openDatabase(context)
        val resLessons = ArrayList<Lesson>()
        try {
            if (database != null) {
                // Lists lessons whose saved pos compares greater than 10, newest activity first,
                // each with its date taken from the row.
                val c = database!!.rawQuery("select * from playPos where pos > 10 order by date desc", null)
                if (c.count > 0) {
                    c.moveToFirst()
                    while (!c.isAfterLast) {
                        val data = c.getString(c.getColumnIndex("data"))
                        val date = c.getString(c.getColumnIndex("date")).toLong()
                        val lesson = Gson().fromJson(data, Lesson::class.java)
                        lesson.date = date
                        resLessons.add(lesson)
                        c.moveToNext()
                    }
                }
                c.close()
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseHelperActivities6", e)
        }
        return resLessons
    }

    fun getRecentLessons(context: Context): List<Lesson> {
        openDatabase(context)
        val recentLessons = ArrayList<Lesson>()
        try {
            // Returns every saved lesson, including finished ones, newest activity first.
            val c = database!!.rawQuery("select * from playPos  order by date desc", null)
            if (c.count > 0) {
                c.moveToFirst()
                while (!c.isAfterLast) {
                    val data = c.getString(c.getColumnIndex("data"))
                    val date = c.getString(c.getColumnIndex("date")).toLong()
                    val lesson = Gson().fromJson(data, Lesson::class.java)
                    lesson.date = date
                    recentLessons.add(lesson)
                    c.moveToNext()
                }
            }
            c.close()
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseHelperActivities5", e)
        }
        return recentLessons
    }

    /**
     * Sums saved positions in whole seconds, each capped at its lesson's duration. A 400,000 ms
     * position in a 300,000 ms lesson adds 300, and a lesson whose duration cannot be parsed adds
     * 0 because durationMs returns 0. Seconds are truncated per lesson before summing.
     */
    fun getTotalPlayedSeconds(context: Context): Int {
        openDatabase(context)
        var total = 0

        try {
            val c = database!!.rawQuery("select * from playPos", null)

            if (c.count > 0) {
                c.moveToFirst()

                while (!c.isAfterLast) {
                    val posIdx = c.getColumnIndex("pos")
                    val dataIdx = c.getColumnIndex("data")

                    val pos = c.getLong(posIdx)
                    val data = c.getString(dataIdx)
                    val lesson = Gson().fromJson(data, Lesson::class.java)

                    val dur = durationMs(lesson)
                    val validPos = minOf(pos, dur)

                    total += (validPos / 1000).toInt()

                    c.moveToNext()
                }
            }

            c.close()

        } catch (e: Exception) {
            FileLogger().logError(
                e.message,
                "DatabaseHelperActivities_getTotalPlayed_fixed",
                e
            )
        }

        return total
    }

    /**
     * Sums all lessons' played time for one calendar day (month is 1-based) and returns seconds,
     * not milliseconds, truncated: 75,500 ms gives 75. Errors give 0.
     */
    fun getPlayedMsOnDate(context: Context, year: Int, month: Int, day: Int): Long {
        openDatabase(context)
        return try {
            val dateKey = String.format("%04d%02d%02d", year, month, day)
            val c = database!!.rawQuery(
                "SELECT SUM(playedMs) FROM playDaily WHERE date=?",
                arrayOf(dateKey)
            )
            val total = if (c.moveToFirst()) c.getLong(0) else 0L
            c.close()
            total / 1000 // نرجعها بالثواني
        } catch (e: Exception) { 0L }
    }

    /**
     * Keys 0 to 6 are day offsets from weekStart and the values are seconds; each day makes its
     * own query.
     */
    fun getWeeklyPlayed(context: Context, weekStart: SimpleDate): Map<Int, Long> {
        val result = mutableMapOf<Int, Long>()
        for (i in 0..6) {
            val day = shiftDate(weekStart, i)
            val sec = getPlayedMsOnDate(
                context,
                day.year(),
                day.month(),
                day.day()
            )
            result[i] = sec
        }

        return result
    }

    /**
     * Closes any open handle, reopens the file and creates missing tables, so it should run before
     * the other methods. The playDaily key (id, date) allows one row per lesson per day, which
     * addDailyPlayed relies on.
     */
    fun initDatabase(context: Context) {
        val databaseFile = context.getDatabasePath("garvodex_activities.db")
        database?.close()
        database = SQLiteDatabase.openOrCreateDatabase(databaseFile.absolutePath, null)
        database!!.execSQL("create table if not exists playPos(id varchar,pos varchar,data text,date varchar,isfin varchar)")
        database!!.execSQL("create table if not exists playFin(id varchar)")
        database!!.execSQL("CREATE TABLE IF NOT EXISTS playDaily(id TEXT,date TEXT,playedMs INTEGER,PRIMARY KEY(id, date))")
    }

    /**
     * Later calls reopen through openDatabase, which does not create tables.
     */
    fun closeDatabase() {
        database?.close()
        database = null
    }

    /**
     * The first save for an id inserts the lesson JSON, the current time and the text 'false'.
     * Later saves go through updatePosition, which changes only pos and date, so the stored JSON
     * remains the first one saved.
     */
    fun savePosition(context: Context, id: String, pos: String, lesson: Lesson?) {
        openDatabase(context)
        try {
            if (database != null) {
                val data = Gson().toJson(lesson)
                val c = database!!.rawQuery("select * from playPos where id = ?", arrayOf(id))
                if (c.count == 0) {
                    val currentDate = Date()
                    database!!.execSQL("insert into playPos values(?,?,?,?,'false')", arrayOf(id, pos, data, currentDate.time.toString()))
                    c.close()
                } else {
                    c.close()
                    updatePosition(context, id, pos)
                }
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseHelperActivities2", e)
        }
    }

    /**
     * A position that is not numeric throws and is logged, and zero or negative positions are
     * ignored. Ids with no row are left untouched, so savePosition must have inserted one first.
     */
    fun updatePosition(context: Context, id: String, pos: String) {
        openDatabase(context)
        try {
            val newPos = pos.toLong()
            if (newPos <= 0) return

            val c = database!!.rawQuery("SELECT pos FROM playPos WHERE id = ?", arrayOf(id))
            if (c.count > 0) {
                c.moveToLast()
                val oldPos = c.getLong(c.getColumnIndex("pos"))
                c.close()

                // Only forward movement counts as play time: going from 60,000 to 75,000 adds
                // 15,000 ms to today's total, while seeking back adds nothing but still stores the
                // new position.
                val diff = newPos - oldPos
                if (diff > 0) {
                    addDailyPlayed(id, diff)
                }

                // Refreshing the date moves the lesson to the front of the date-ordered lists.
                val date = Date()
                database!!.execSQL(
                    "UPDATE playPos SET pos=?, date=? WHERE id=?",
                    arrayOf(newPos.toString(), date.time.toString(), id)
                )
            } else c.close()
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseHelperActivities3", e)
        }
    }
}
