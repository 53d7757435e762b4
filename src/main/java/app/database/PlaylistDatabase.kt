/*
 * Stores playlists, their lessons, per-playlist history and event flags in one SQLite file, behind
 * a connection handle that is static and shared by every instance. createTables must run first: it
 * opens the handle and creates the five tables, while every other method only reopens the file
 * through ensureOpen and relies on the tables being there. Lessons are kept as Gson JSON in
 * playlistItems keyed by (pid, id), and playlist reads rebuild them with getLessons. Errors are
 * logged through FileLogger and then answered with a default value such as 0, false, "", null or
 * an empty list.
 */
package app.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.garvodex.base.model.Lesson
import com.garvodex.base.model.PlayList
import com.garvodex.base.utils.FileLogger
import com.google.gson.Gson

class PlaylistDatabase() {

    /**
     * One handle for the whole class, so close() on any instance closes it for all of them, and
     * the next call on any instance reopens it.
     */
    companion object {
        private var database: SQLiteDatabase? = null
    }

    private val databaseName: String = "garvodex_my_podcasts.db"

    // Opens the shared database on first use; later calls reuse it.
    private fun ensureOpen(context: Context) {
        try {
            if (database == null) {
                val db = context.getDatabasePath(databaseName)
                database = SQLiteDatabase.openOrCreateDatabase(db.absolutePath, null)
            }
        } catch (e: Exception) {
          FileLogger().logError(e.message, "DatabasehelperMyPodcast1", e)
        }
    }

    /**
     * Returns the new playlist id, or 0 when the name is already taken or the insert fails. For
     * example, after ids 1 and 2 exist, a new name returns 3, and AUTOINCREMENT never hands out a
     * deleted id again.
     */
    fun addPlaylist(context: Context, name: String): Long {
        ensureOpen(context)
        if (!playlistExists(context, name)) {
            try {
                database!!.execSQL("insert into playlists values(null,?)", arrayOf(name))
                // last_insert_rowid() belongs to this connection, so it reports the row that the
                // insert above just added.
                val c = database!!.rawQuery("SELECT last_insert_rowid()", null)
                if (c.moveToNext()) {
                    val rowId = c.getLong(0)
                    c.close()
                    return rowId
                }
                c.close()
            } catch (e: Exception) {
              FileLogger().logError(e.message, "DatabasehelperMyPodcast2", e) }
        }
        return 0
    }

    /**
     * The four deletes run as separate statements. An exception stops the ones still left and is
     * only logged.
     */
    fun deletePlaylist(context: Context, id: String) {
        ensureOpen(context)
        try {
            database!!.execSQL("delete from playlists where id=?", arrayOf(id))
            database!!.execSQL("delete from playlistItems where pid=?", arrayOf(id))
            database!!.execSQL("delete from playlistReminders where pid=?", arrayOf(id))
            database!!.execSQL("delete from playlistHistory where pid=?", arrayOf(id))
        } catch (e: Exception) {
          FileLogger().logError(e.message, "DatabasehelperMyPodcast4", e)
        }
    }


    /**
     * Takes (id, pid), which is the reverse of deletePlaylistItem's (pid, id). Both remove the
     * same row.
     */
    fun deleteLessonFromPlaylist(context: Context,id: String,pid: String) {
        ensureOpen(context)
        try {
            if ( database != null) {
                database!!.execSQL("delete from playlistItems where pid = ? and id = ?", arrayOf(pid, id))
            }
        } catch (e: Exception) {
          FileLogger().logError(e.message, "DatabasehelperMyPodcast7", e)
        }
    }


    fun deletePlaylistItem(context: Context,pid:String,id: String) {
        ensureOpen(context)
        try {
            database!!.execSQL("delete from playlistItems where  pid = ? and id =?", arrayOf(pid, id))
        } catch (e: Exception) {
          FileLogger().logError(e.message, "DatabasehelperMyPodcast14", e)
        }
    }


    /**
     * id is the primary key, so at most one row matches. The loop collects it and the first entry
     * is returned, or null if no row matched or the query failed.
     */
    fun getPlaylist(context: Context, pid: String) : PlayList? {
        ensureOpen(context)
        var playlist = ArrayList<PlayList>()
        try {
            val cursor = database!!.rawQuery("select * from playlists  where id = ?", arrayOf(pid))
            if (cursor.count > 0) {
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {
                    val pl = PlayList()
                    pl.id = cursor.getString(cursor.getColumnIndex("id"))
                    pl.name = cursor.getString(cursor.getColumnIndex("name"))
                    // This nested query reuses the shared handle; ensureOpen inside getLessons
                    // does nothing once the handle is open.
                    pl.lessons = getLessons(context, cursor.getString(cursor.getColumnIndex("id")))
                    playlist.add(pl)
                    cursor.moveToNext()
                }
            }
            cursor.close()
        } catch (e: Exception) {
          FileLogger().logError(e.message, "DatabasehelperMyPodcast5", e)
        }
        if (playlist.size > 0) {
            return playlist[0]
        }
        return null
    }

    /**
     * saveHistory keeps at most one row per pid, so the last row is the latest saved lesson id.
     * Returns "" when there is none.
     */
    fun getLastHistoryId(context: Context,pid: String): String {
        ensureOpen(context)
        try {
            if (database != null) {
                val cursor = database!!.rawQuery("select * from playlistHistory where pid = ?", arrayOf(pid))
                if (cursor.count > 0) {
                    cursor.moveToLast()
                    var id = cursor.getString(cursor.getColumnIndex("id"))
                    cursor.close()
                    return id
                }
                cursor.close()
            }
        } catch (e: java.lang.Exception) {
          FileLogger().logError(e.message, "DatabasehelperMyPodcast12", e)
        }
        return ""
    }

    /**
     * Each row's data column is decoded from JSON into a Lesson. A row that fails to parse ends
     * the loop, and the lessons decoded before it are still returned.
     */
    fun getLessons(context: Context, pid: String): List<Lesson> {
        ensureOpen(context)
        var lessons = ArrayList<Lesson>()
        try {
            val cursor = database!!.rawQuery("select * from playlistItems where pid = ?", arrayOf(pid))
            if (cursor.count > 0) {
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {
                    var data = cursor.getString(cursor.getColumnIndex("data"))
                    var lesson : Lesson = Gson().fromJson(data, Lesson::class.java)
                    lessons.add(lesson)
                    cursor.moveToNext()
                }
            }
            cursor.close()
        } catch (e: Exception) {
          FileLogger().logError(e.message, "DatabasehelperMyPodcast10", e)
        }
        return lessons
    }

    /**
     * No ORDER BY is given, so the order of playlists is up to SQLite. Each playlist costs one
     * extra getLessons query.
     */
    fun getPlaylists(context: Context): List<PlayList> {
        ensureOpen(context)
        var playlist = ArrayList<PlayList>()
        try {
            val cursor = database!!.rawQuery("select * from playlists", null)
            if (cursor.count > 0) {
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {
                    val pl = PlayList()
                    pl.id = cursor.getString(cursor.getColumnIndex("id"))
                    pl.name = cursor.getString(cursor.getColumnIndex("name"))
                    pl.lessons = getLessons(context, cursor.getString(cursor.getColumnIndex("id")))
                    playlist.add(pl)
                    cursor.moveToNext()
                }
            }
            cursor.close()
        } catch (e: Exception) {
          FileLogger().logError(e.message, "DatabasehelperMyPodcast5", e)
        }
        return playlist
    }

    /**
     * Any open handle is closed and replaced with a fresh one. Because of "if not exists", calling
     * this again keeps the existing tables and their rows.
     */
    fun createTables(context: Context) {
        val db = context.getDatabasePath(databaseName)
        database?.close()
        database = SQLiteDatabase.openOrCreateDatabase(db.absolutePath, null)
        database!!.execSQL("create table if not exists playlists(id INTEGER PRIMARY KEY AUTOINCREMENT,name varchar)")
        database!!.execSQL("create table if not exists playlistItems(id varchar,pid varchar,data text)")
        database!!.execSQL("create table if not exists playlistReminders(pid varchar,days varchar,time varchar)")
        database!!.execSQL("create table if not exists playlistHistory(pid varchar,id varchar)")
        database!!.execSQL("create table if not exists playlistEvent(pid varchar,event varchar,status varchar)")
    }

    /**
     * Matches the name exactly, since SQLite's default BINARY collation compares case-sensitively.
     */
    fun playlistExists(context: Context, name: String): Boolean {
        ensureOpen(context)
        try {
            val cursor = database!!.rawQuery("select * from playlists  where name = ?", arrayOf(name))
            if (cursor.count > 0) {
                cursor.close()
                return true
            }
            cursor.close()
        } catch (e: Exception) {
          FileLogger().logError(e.message, "DatabasehelperMyPodcast15", e)
        }

        return false
    }

    /**
     * Checks one playlist only; hasLesson below checks a lesson id across every playlist.
     */
    fun isLessonInPlaylist(context: Context, id: String, pid: String): Boolean {
        ensureOpen(context)
        try {
            if (database != null) {
                val cursor = database!!.rawQuery("select * from playlistItems where pid = ? and id = ?", arrayOf(pid, id))
                if (cursor.count == 0) {
                    cursor.close()
                    return false
                }
                cursor.close()
                return true
            }
        } catch (e: Exception) {
          FileLogger().logError(e.message, "DatabasehelperMyPodcast9", e)
        }
        return false
    }

    fun hasLesson(context: Context, id: String): Boolean {
        ensureOpen(context)
        try {
            if (database != null) {
                val cursor = database!!.rawQuery("select * from playlistItems where id = ?", arrayOf(id))
                if (cursor.count == 0) {
                    cursor.close()
                    return false
                }
                cursor.close()
                return true
            }
        } catch (e: Exception) {
          FileLogger().logError(e.message, "DatabasehelperMyPodcast8", e)
        }
        return false
    }

    /**
     * status '0' means pending: addEvent inserts rows with '0', and markEventDone sets them to
     * '1'.
     */
    fun hasPendingEvent(context: Context,pid: String,event: String): Boolean {
        ensureOpen(context)
        try {
            if (database != null) {
                val cursor = database!!.rawQuery("select * from playlistEvent where pid = ? and event = ? and status ='0'", arrayOf(pid, event))
                if (cursor.count == 0) {
                    cursor.close()
                    return false
                }
                cursor.close()
                return true
            }
        } catch (e: Exception) {
          FileLogger().logError(e.message, "DatabasehelperMyPodcast16", e)
        }
        return false
    }

    /**
     * Setting the static handle to null makes the next ensureOpen open the file again.
     */
    fun close() {
        if (database != null) {
            if (database != null) {
                database!!.close()
            }
        }
        database = null
    }

    /**
     * Clears the playlist's items, then inserts each lesson keyed by its number. The existence
     * check keeps the first of any repeated numbers: lessons numbered 5, 7, 5 give rows 5 and 7,
     * and row 5 holds the first lesson's JSON. There is no transaction, so a failure partway
     * leaves only the lessons inserted so far.
     */
    fun replaceLessons(context: Context, pid: String, lessons: List<Lesson>) {
        ensureOpen(context)
        try {
            database!!.execSQL("delete from playlistItems where pid=?", arrayOf(pid))
            for (item in lessons) {
                val info = Gson().toJson(item)
                val id = item.number
                val cursor = database!!.rawQuery("select * from playlistItems where pid = ? and id = ?", arrayOf(pid, "$id"))
                if (cursor.count == 0) {
                    database!!.execSQL("insert into playlistItems values(?,?,?)", arrayOf("$id", pid, info))
                }
                cursor.close()
            }
        } catch (e: Exception) {
          FileLogger().logError(e.message, "DatabasehelperMyPodcast13", e)
        }
    }

    /**
     * Inserts only when (pid, id) is absent; an existing row keeps its old JSON. A null lesson is
     * stored as the Gson text "null".
     */
    fun saveLesson(context: Context, id: String,pid: String,lesson: Lesson?) {
        ensureOpen(context)
        try {
            if (database != null) {
                val info = Gson().toJson(lesson)
                val cursor = database!!.rawQuery("select * from playlistItems where pid = ? and id = ?", arrayOf(pid, id))
                if (cursor.count == 0) {
                    database!!.execSQL("insert into playlistItems values(?,?,?)", arrayOf(id, pid, info))
                }
                cursor.close()
            }
        } catch (e: Exception) {
          FileLogger().logError(e.message, "DatabasehelperMyPodcast6", e)
        }
    }

    /**
     * Updates every row matching pid and event, so duplicates added by addEvent are all marked
     * done together.
     */
    fun markEventDone(context: Context,pid: String,event: String): Boolean {
        ensureOpen(context)
        try {
            database!!.execSQL("update playlistEvent set  status ='1' where pid =? and event = ? ", arrayOf(pid, event))
        } catch (e: Exception) {
          FileLogger().logError(e.message, "DatabasehelperMyPodcast17", e)
        }
        return false
    }

    /**
     * Deleting before inserting keeps one history row per playlist, which getLastHistoryId depends
     * on.
     */
    fun saveHistory(context: Context,pid:String,id: String){
        ensureOpen(context)
        try{
            database!!.execSQL("delete from playlistHistory where pid=?", arrayOf(pid))
            database!!.execSQL("insert into playlistHistory values(?,?) ", arrayOf(pid, id))
        }catch (e: Exception) {
          FileLogger().logError(e.message, "DatabasehelperMyPodcast11", e)
        }
    }


    /**
     * No duplicate check is made, so repeated calls add several pending rows for the same pid and
     * event.
     */
    fun addEvent(context: Context, pid: String, event: String): Boolean {
        ensureOpen(context)
        try {
            database!!.execSQL("insert into playlistEvent values(?,?,'0')", arrayOf(pid, event))
        } catch (e: java.lang.Exception) {
          FileLogger().logError(e.message, "DatabasehelperMyPodcast18", e)
        }
        return false
    }


    /**
     * Unlike addPlaylist, this does not check whether the new name is already used.
     */
    fun renamePlaylist(context: Context,id: String, name: String) {
        ensureOpen(context)
        try {
            database!!.execSQL("update playlists set  name =? where id =?", arrayOf(name, id))
        } catch (e: Exception) {
          FileLogger().logError(e.message, "DatabasehelperMyPodcast3", e)
        }
    }


}
