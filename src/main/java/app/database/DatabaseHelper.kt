/*
 * Stores the signed-in user record, favorite lessons, playlists with their items, reminders and
 * history, ratings and etags in a single SQLite file, and reads them back. Every instance shares
 * one database handle and one cached bearer token, both held in the companion object. Most methods
 * call openDatabase first, which opens the handle lazily; while a legacy migration is pending the
 * handle stays null and those methods return empty defaults. Lesson objects are stored as Gson
 * JSON text and decoded on read. Most methods log failures through FileLogger under a distinct tag
 * and swallow them.
 */
package app.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.calendar.AppInfo
import com.garvodex.base.model.Lesson
import com.garvodex.base.utils.AppPreferences
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.LegacyDataMigrator
import com.garvodex.base.utils.UserManager
import com.google.gson.Gson
import java.util.ArrayList
import java.util.Date

/**
 * Instances hold no state of their own, so a freshly constructed DatabaseHelper sees the same open
 * handle and cached token as every other instance.
 */
class DatabaseHelper() {

    /**
     * Each token is written to AppPreferences only when it is non-empty, so passing a blank
     * refresh token keeps the one stored earlier. A failure is logged and not rethrown.
     */
    private fun saveCredentials(context: Context, bearer: String, refresh: String) {
        try {
            if (bearer.isNotEmpty()) {
                AppPreferences(context).setAccessToken(bearer, context)
            }
            if (refresh.isNotEmpty()) {
                AppPreferences(context).setRefreshToken(refresh, context)
            }
        } catch (ignored: Exception) {
            FileLogger().logError(ignored.message, "DatabaseHelper15", ignored)
        }
    }

    /**
     * Seeds one playlist named General, but only when the playlists table has no rows, so repeated
     * calls add nothing. Its id is the current epoch-millisecond time as text; for example, a time
     * value of 123456789 gives the id "123456789".
     */
    private fun ensureDefaultPlaylist(context: Context) {
        openDatabase(context)
        try {
            if(database==null)return
            val cu = database!!.rawQuery("select * from playlists", null)
            val count = cu.count
            if (count == 0) {
                val generalId = Date().time.toString()
                val sq = "insert into playlists values('" + generalId + "','" + "General" + "')"
                database!!.execSQL(sq)
            }
            cu.close()
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelper2", ex)
        }
    }

    /**
     * Does nothing once a handle exists. If opening fails, the handle stays null and the next call
     * tries again. Callers depend on the null check that follows each call, because a pending
     * migration also leaves the handle null.
     */
    private fun openDatabase(context: Context) {
        // The database is not touched while the legacy data migration is pending
        if (LegacyDataMigrator().isSqlcipherMigrationPending(context)) {
            return
        }
        try {
            if (database == null) {
                database = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("drbook.db").absolutePath, null)
            }
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelper1", ex)
        }
    }

    /**
     * If any row already has this id, every row with that id is deleted. Otherwise one row is
     * inserted with the id and the lesson serialized by Gson. Calling it twice therefore restores
     * the starting state.
     */
    fun toggleFavorite(context: Context, id: String, lesson: Lesson?) {
        openDatabase(context)
        try {
            if(database==null)return
            val gson = Gson()
            val json = gson.toJson(lesson)
            val cu = database!!.rawQuery("select * from fave where id = ?", arrayOf(id))
            val count = cu.count
            if (count > 0) {
                database!!.execSQL("delete from fave where id = ?", arrayOf(id))
            } else {
                database!!.execSQL("insert into fave values(?,?)", arrayOf(id, json))
            }
            cu.close()
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelper18", ex)
        }
    }

    /**
     * The update has no WHERE clause, so every row in user receives the new id.
     */
    fun updateUserId(context: Context, _id: String) {
        openDatabase(context)
        try {
            if(database==null)return
            database!!.execSQL("update user set id=?", arrayOf(_id))
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelper17", ex)
        }
    }

    /**
     * Deletes all user rows, after which hasUser returns false. This does not clear cachedToken,
     * so getBearerToken can keep returning the cached value until saveUser or close resets it.
     */
    fun clearUser(context: Context) {
        openDatabase(context)
        try {
            if(database==null)return
            database!!.execSQL("delete from user where 1=1")
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelper3", ex)
        }
    }

    fun deleteReminders(context: Context, pid: String) {
        openDatabase(context)
        try {
            if(database==null)return
            database!!.execSQL("delete from playlistReminders where pid=?", arrayOf(pid))
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelper30", ex)
        }
    }

    /**
     * Its only effect is opening the shared handle. The return value is always the empty string.
     */
    fun getEmptyString(context: Context): String? {
        openDatabase(context)
        return ""
    }

    /**
     * Decodes the data column of every fave row, in cursor order, into a Lesson. An exception
     * partway through, such as malformed JSON, ends the loop, and the lessons decoded before it
     * are still returned.
     */
    fun getFavorites(context: Context): MutableList<Lesson> {
        openDatabase(context)
        val faves: MutableList<Lesson> = ArrayList<Lesson>()
        try {
            if(database==null)return faves
            val cu = database!!.rawQuery("select * from fave", null)
            val count = cu.count
            if (count > 0) {
                cu.moveToFirst()
                while (cu.isAfterLast == false) {
                    val json = cu.getString(cu.getColumnIndex("data"))
                    val gson = Gson()
                    val tp = gson.fromJson(json, Lesson::class.java)
                    faves.add(tp)
                    cu.moveToNext()
                }
            }
            cu.close()
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelper19", ex)
        }
        return faves
    }

    /**
     * Reads the mobile column of the last user row. When that yields an empty string, because
     * there is no database, no row or an empty value, it falls back to a non-empty
     * registerUsername from preferences. Otherwise it returns "".
     */
    fun getUserMobile(context: Context): String {
        openDatabase(context)
        var res = ""
        try {
            if (database != null) {
                val cu = database!!.rawQuery("select * from user", null)
                val count = cu.count
                if (count > 0) {
                    cu.moveToLast()
                    val mobileIndex = cu.getColumnIndex("mobile")
                    res = cu.getString(mobileIndex)
                }
                cu.close()
            }
        } catch (ignored: Exception) {
            FileLogger().logError(ignored.message, "DatabaseHelper11", ignored)
        }
        if (res.length == 0) {
            try {
                if (AppPreferences(context).registerUsername != null) {
                    res = AppPreferences(context).registerUsername!!
                    if (res.length > 0) {
                        return res
                    }
                }
            } catch (ignored: Exception) {
                FileLogger().logError(ignored.message, "DatabaseHelper12", ignored)
            }
        }
        return res
    }

    /**
     * Returns the f3 column of the last user row, or "" when there is no handle or no row.
     */
    fun getUserName(context: Context): String {
        openDatabase(context)
        var res = ""
        try {
            if(database==null)return res
            val cu = database!!.rawQuery("select * from user", null)
            val count = cu.count
            if (count > 0) {
                cu.moveToLast()
                val f3Index = cu.getColumnIndex("f3")
                res = cu.getString(f3Index)
            }
            cu.close()
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelper36", ex)
        }
        return res
    }

    /**
     * When a playlist has several history rows, the last one in cursor order wins. The result is
     * "" when the pid has none.
     */
    fun getLastHistoryId(context: Context, pid: String): String? {
        openDatabase(context)
        var res = ""
        try {
            if(database==null)return res
            val cu = database!!.rawQuery("select * from playlistHistory where pid = ?", arrayOf(pid))
            val count = cu.count
            if (count > 0) {
                cu.moveToLast()
                res = cu.getString(cu.getColumnIndex("id"))
                cu.close()
                return res
            }
            cu.close()
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelper35", ex)
        }
        return res
    }

    /**
     * Works like getFavorites but only for rows whose pid matches. A decoding failure likewise
     * returns the items read before it.
     */
    fun getPlaylistItems(context: Context, pid: String): MutableList<Lesson> {
        openDatabase(context)
        val faves: MutableList<Lesson> = ArrayList<Lesson>()
        try {
            if(database==null)return faves
            val cu = database!!.rawQuery("select * from playlistItems where pid = ?", arrayOf(pid))
            val count = cu.count
            if (count > 0) {
                cu.moveToFirst()
                while (cu.isAfterLast == false) {
                    val json = cu.getString(cu.getColumnIndex("data"))
                    val gson = Gson()
                    val tp = gson.fromJson(json, Lesson::class.java)
                    faves.add(tp)
                    cu.moveToNext()
                }
            }
            cu.close()
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelper29", ex)
        }
        return faves
    }

    /**
     * Takes the days column of the last reminder row for the pid and splits it on commas. Trailing
     * empty pieces are dropped and inner ones kept: "1,3,5," gives [1,3,5], "1,,3" gives [1,"",3],
     * and "" gives an empty list.
     */
    fun getReminderDays(context: Context, pid: String): MutableList<String> {
        openDatabase(context)
        try {
            if(database==null)return ArrayList<String>()
            val cu = database!!.rawQuery("select * from playlistReminders where pid = ?", arrayOf(pid))
            val count = cu.count
            if (count > 0) {
                cu.moveToLast()
                val tp: MutableList<String> = ArrayList<String>()
                val daysIndex = cu.getColumnIndex("days")
                var ds = cu.getString(daysIndex)
                var separator: String = ","
                ds.split(separator.toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray()?.let { tp.addAll(it) }
                cu.close()
                return tp
            }
            cu.close()
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelper32", ex)
        }
        return ArrayList<String>()
    }

    /**
     * Returns the time column of the last reminder row for the pid, or "" when there is none.
     */
    fun getReminderTime(context: Context, pid: String): String? {
        openDatabase(context)
        var res = ""
        try {
            if(database==null)return res
            val cu = database!!.rawQuery("select * from playlistReminders where pid = ?", arrayOf(pid))
            val count = cu.count
            if (count > 0) {
                cu.moveToLast()
                res = cu.getString(cu.getColumnIndex("time"))
                cu.close()
                return res
            }
            cu.close()
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelper33", ex)
        }
        return res
    }

    /**
     * Reads f2 of the last user row and falls back to the stored refresh token when that is empty.
     * saveUser writes user.region both to f2 and to preferences as the refresh token, so the two
     * sources hold the same value.
     */
    fun getUserField2(context: Context): String {
        openDatabase(context)
        var res = ""
        try {
            if (database != null) {
                val cu = database!!.rawQuery("select * from user", null)
                val count = cu.count
                if (count > 0) {
                    cu.moveToLast()
                    val f2Index = cu.getColumnIndex("f2")
                    res = cu.getString(f2Index)
                }
                cu.close()
            }
        } catch (ignored: Exception) {
            FileLogger().logError(ignored.message, "DatabaseHelper9", ignored)
        }
        if (res.length == 0) {
            try {
                if (AppPreferences(context).getRefreshToken(context) != null) {
                    val refresh = AppPreferences(context).getRefreshToken(context)
                    if (refresh != null) {
                        if (refresh.length > 0) {
                            return refresh
                        }
                    }
                }
            } catch (ignored: Exception) {
                FileLogger().logError(ignored.message, "DatabaseHelper10", ignored)
            }
        }
        return res
    }

    /**
     * The cached value is trusted only when it is longer than 20 characters. "Bearer abc" is 10
     * characters, so it is cached but recomputed on every call. Preferences are tried up to three
     * times, and the loop stops at the first non-null access token even when that token is empty
     * or "skip", which leaves the result blank. If the result is still empty, the token column of
     * the last user row is used, again with "skip" treated as no token. The result is cached even
     * when it is "".
     */
    fun getBearerToken(context: Context): String {
        // A cached value is reused only when it is long enough to hold a real token
        if (cachedToken.isNullOrEmpty() == false && cachedToken!!.length > 20) {
            return cachedToken!!
        }
        var res = ""
        for (i in 2 downTo 0) {
            try {
                var bt = ""
                if (AppPreferences(context).getAccessToken(context) != null) {
                    bt = AppPreferences(context).getAccessToken(context)!!
                    if (bt.length > 0 && bt.contentEquals("skip") == false) {
                        res = "Bearer $bt"
                    }
                    break
                }
            } catch (ex: Exception) {
                FileLogger().logError(ex.message, "DatabaseHelper6", ex)
            }
        }
        if (res.length == 0) {
            for (i in 2 downTo 0) {
                openDatabase(context)
                try {
                    // A null handle skips to the next of the three attempts, and openDatabase is
                    // retried at the top of each one.
                    if(database==null)continue
                    val cu = database!!.rawQuery("select * from user", null)
                    val count = cu.count
                    if (count > 0) {
                        cu.moveToLast()
                        val tokenIndex = cu.getColumnIndex("token")
                        // A NULL token column makes this throw. The exception is logged and the
                        // next attempt reads the row again.
                        val tmp = cu.getString(tokenIndex)!!
                        if (tmp.contentEquals("skip") == false) {
                            res = "Bearer $tmp"
                        }
                    }
                    cu.close()
                    break
                } catch (ex: Exception) {
                    FileLogger().logError(ex.message, "DatabaseHelper5", ex)
                }
            }
        }
        cachedToken = res
        return res
    }

    /**
     * Removes every "Bearer " occurrence from the header value, so no token gives "".
     */
    fun getToken(context: Context): String {
        return getBearerToken(context).replace("Bearer ", "")
    }

    /**
     * Reads the last user row into a new AppInfo, mapping the columns as id→appName,
     * token→platform, mobile→deviceId, f1→language, f2→region and f3→appVersion. An exception
     * triggers one more attempt. With no handle or no row, a default AppInfo comes back.
     */
    fun loadUser(context: Context): AppInfo {
        openDatabase(context)
        val user = AppInfo()
        for (i in 0..1) {
            try {
                if(database==null)continue
                val cu = database!!.rawQuery("select * from user", null)
                val count = cu.count
                if (count > 0) {
                    cu.moveToLast()
                    val idIndex = cu.getColumnIndex("id")
                    val tokenIndex = cu.getColumnIndex("token")
                    val mobileIndex = cu.getColumnIndex("mobile")
                    val f1Index = cu.getColumnIndex("f1")
                    val f2Index = cu.getColumnIndex("f2")
                    val f3Index = cu.getColumnIndex("f3")
                    user.appName = cu.getString(idIndex)
                    user.platform = cu.getString(tokenIndex)
                    user.deviceId = cu.getString(mobileIndex)
                    user.language = cu.getString(f1Index)
                    user.region = cu.getString(f2Index)
                    user.appVersion = cu.getString(f3Index)
                    try {
                        // An empty id is replaced by a user id that UserManager derives from the
                        // token value.
                        if (user.appName.length == 0) {
                            val umr = UserManager()
                            user.appName = umr.getSmsUserId(user.platform)
                        }
                    } catch (ignored: Exception) {
                        FileLogger().logError(ignored.message, "DatabaseHelper13", ignored)
                    }
                }
                cu.close()
                break
            } catch (ex: Exception) {
                FileLogger().logError(ex.message, "DatabaseHelper14", ex)
            }
        }
        return user
    }

    /**
     * This method does not catch exceptions, so SQL errors reach the caller. It also assigns a
     * newly opened handle even when one is already held. Because every statement uses "if not
     * exists", repeated calls leave the schema unchanged, and the default playlist is seeded
     * afterwards.
     */
    fun createTables(context: Context) {
        if (LegacyDataMigrator().isSqlcipherMigrationPending(context)) {
            return
        }
        database = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("drbook.db").absolutePath, null)
        database!!.execSQL("create table if not exists user(id varchar,mobile varchar,token varchar,f1 varchar,f2 varchar,f3 varchar)")
        database!!.execSQL("create table if not exists fave(id varchar,data text)")
        database!!.execSQL("create table if not exists rate(id varchar)")
        database!!.execSQL("create table if not exists etags(id varchar,tag varchar)")
        database!!.execSQL("create table if not exists playlists(id varchar,name varchar)")
        database!!.execSQL("create table if not exists playlistItems(id varchar,pid varchar,data text)")
        database!!.execSQL("create table if not exists playlistReminders(pid varchar,days varchar,time varchar)")
        database!!.execSQL("create table if not exists playlistHistory(pid varchar,id varchar)")
        database!!.execSQL("create table if not exists downloadlist(id varchar,state varchar,percent varchar,data varchar)")
        ensureDefaultPlaylist(context)
    }

    /**
     * Reports true when at least one fave row has this id.
     */
    fun isFavorite(context: Context, id: String): Boolean {
        openDatabase(context)
        try {
            if(database==null)return false
            val cu = database!!.rawQuery("select * from fave where id = ?", arrayOf(id))
            val count = cu.count
            if (count > 0) {
                cu.close()
                return true
            }
            cu.close()
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelper20", ex)
        }
        return false
    }

    /**
     * Reports true when the user table has at least one row. The row's contents are not checked.
     */
    fun hasUser(context: Context): Boolean {
        openDatabase(context)
        try {
            if(database==null)return false
            val cu = database!!.rawQuery("select * from user", null)
            val count = cu.count
            if (count > 0) {
                cu.close()
                return true
            }
            cu.close()
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelper4", ex)
        }
        return false
    }

    /**
     * Opens the shared handle, then leaves the answer entirely to UserManager.
     */
    fun isLoggedOut(context: Context): Boolean {
        openDatabase(context)
        val umrLogged = UserManager()
        return umrLogged.isLoggedOut(context)
    }

    /**
     * Resets the state shared by all instances. The next openDatabase call reopens the file, and
     * the next getBearerToken call reads the token again.
     */
    fun close() {
        cachedToken = null
        database?.close()
        database = null
    }

    /**
     * Inserts the lesson only when no row has the same pid and id, so repeated adds are ignored.
     * The same lesson id can still appear in several playlists.
     */
    fun addPlaylistItem(context: Context, id: String, pid: String, lesson: Lesson?) {
        openDatabase(context)
        try {
            if(database==null)return
            val gson = Gson()
            val jb = gson.toJson(lesson)
            val cu =
                database!!.rawQuery("select * from playlistItems where pid = ? and id = ?", arrayOf(pid, id))
            val count = cu.count
            if (count == 0) {
                database!!.execSQL("insert into playlistItems values(?,?,?)", arrayOf(id, pid, jb))
            }
            cu.close()
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelper25", ex)
        }
    }

    /**
     * Keeps at most one reminder row per pid by deleting before inserting. The two statements run
     * separately, so a failed insert leaves the playlist with no reminder row.
     */
    fun saveReminder(context: Context, pid: String, days: String, time: String) {
        openDatabase(context)
        try {
            if(database==null)return
            database!!.execSQL("delete from playlistReminders where pid=?", arrayOf(pid))
            database!!.execSQL("insert into playlistReminders values(?,?,?) ", arrayOf(pid, days, time))
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelper31", ex)
        }
    }

    /**
     * Nothing checks for an existing id, so repeated calls add duplicate rate rows.
     */
    fun addRating(context: Context, id: String) {
        openDatabase(context)
        try {
            if(database==null)return
            database!!.execSQL("insert into rate values(?)", arrayOf(id))
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelper22", ex)
        }
    }

    /**
     * A tag is stored only when the id has none yet. An existing tag is never overwritten here.
     */
    fun saveEtag(context: Context, id: String, tag: String) {
        openDatabase(context)
        try {
            if(database==null)return
            val c1 = database!!.rawQuery("select * from etags where id = ?", arrayOf(id))
            if (c1.count == 0) {
                database!!.execSQL("insert into etags values(?,?)", arrayOf(id, tag))
            }
            c1.close()
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelper23", ex)
        }
    }

    /**
     * Stores platform as the access token and region as the refresh token in preferences before
     * touching the table. If rows exist, every row gets the new id, mobile, token and f1, while f2
     * and f3 are overwritten only by non-empty values, so blanks keep what was stored before. With
     * no rows, a single row holding all six values is inserted.
     */
    fun saveUser(context: Context, user: AppInfo) {
        openDatabase(context)
        saveCredentials(context, user.platform, user.region)
        try {
            if (database != null) {
                val cu = database!!.rawQuery("select * from user", null)
                val count = cu.count
                if (count > 0) {
                    database!!.execSQL(
                        "update user set id=?,mobile=?,token=?,f1=?",
                        arrayOf(user.appName, user.deviceId, user.platform, user.language)
                    )
                    if (user.region.length > 0) {
                        database!!.execSQL("update user set f2=?", arrayOf(user.region))
                    }
                    // A null appVersion throws here. The exception is caught below, and the cache
                    // is still cleared afterwards.
                    if (user.appVersion!!.length > 0) {
                        database!!.execSQL("update user set f3=?", arrayOf(user.appVersion))
                    }
                } else {
                    database!!.execSQL(
                        "insert into user values(?,?,?,?,?,?)",
                        arrayOf(user.appName, user.deviceId, user.platform, user.language, user.region, user.appVersion)
                    )
                }
                cu.close()
            }
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseHelper16", ex)
        }
        // Clearing the cache makes the next getBearerToken read the newly saved token instead of
        // an older one.
        cachedToken = null
        val umr = UserManager()
        umr.refreshSessionCaches(context)
    }

    /**
     * Both values are shared by every instance and every caller, and nothing here synchronizes
     * access to them.
     */
    companion object {
        private var database: SQLiteDatabase? = null
        private var cachedToken: String? = null
    }

}
