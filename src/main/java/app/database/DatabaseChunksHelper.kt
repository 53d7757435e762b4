/*
 * Keeps per-chunk highlight colours and favourite chunks in a second SQLite file, through one
 * handle in the companion object that all instances share. ensureDatabase opens that handle
 * lazily, createTables reopens it and creates the chunkbacklight and chunkfavs tables, and
 * closeDatabase drops it so that the next call reopens it. Colours and favourites both act as
 * toggles keyed on the pair of id and idChunk. Favourites also carry the lesson, serialized as
 * JSON with Gson. Errors are caught and logged, so callers get false or an empty list.
 */
package app.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.garvodex.base.model.ChunkColor
import com.garvodex.base.model.ChunkFav
import com.garvodex.base.model.Lesson
import com.garvodex.base.utils.FileLogger
import com.google.gson.Gson
import java.io.File
import java.util.ArrayList

class DatabaseChunksHelper {


    companion object {
        /**
         * Null until first opened and again after closeDatabase; a failed open keeps it null.
         */
        private var database: SQLiteDatabase? = null
    }


    private fun ensureDatabase(context: Context) {
        try {
            if (database == null) {
                val fileName = "garvodex_chunk.db"
                val databasePath: File = context.getDatabasePath(fileName)
                database =
                    SQLiteDatabase.openOrCreateDatabase(databasePath.absolutePath, null)
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseChunksHelper1", e)
        }
    }

    /**
     * Closes any open handle and opens the file again before creating the tables. Neither table
     * has a key, so only the delete-before-insert in the writing methods keeps id and idChunk
     * unique.
     */
    fun createTables(context: Context) {
        val fileName = "garvodex_chunk.db"
        val databasePath: File = context.getDatabasePath(fileName)
        database?.close()
        database = SQLiteDatabase.openOrCreateDatabase(databasePath.absolutePath, null)
        database?.execSQL("create table if not exists chunkbacklight(id varchar,idChunk varchar,color varchar)")
        database?.execSQL("create table if not exists chunkfavs(id varchar,idChunk varchar,chunk varchar,data text)")
    }

    /**
     * True only when a row holds exactly this colour for the chunk; a different colour on the same
     * chunk gives false.
     */
    fun hasChunkColor(context: Context, id: String, idChunk: String, color: String): Boolean {
        ensureDatabase(context)
        var ret = false
        try {
            if (database != null) {
                val res: Cursor = database!!.rawQuery(
                    "select * from chunkbacklight where id = ? and  idChunk = ? and  color = ?",
                    arrayOf(id, idChunk, color)
                )
                if (res.count > 0) {
                    ret = true
                }
                res.close()
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseChunksHelper2", e)
        }
        return ret
    }

    /**
     * Toggles a highlight. Choosing the colour already stored clears the chunk, and any other
     * colour replaces the existing row, so this method writes at most one colour per id and
     * idChunk.
     */
    fun setChunkColor(context: Context, id: String, idChunk: String, color: String) {
        ensureDatabase(context)
        try {
            // Setting the colour a chunk already has removes its highlight
            if (hasChunkColor(context, id, idChunk, color)) {
                database!!.execSQL("delete from chunkbacklight where id = ? and  idChunk = ?", arrayOf<Any?>(id, idChunk))
                return
            }
            // Deleting first stops the insert below from leaving a second colour for the same
            // chunk.
            database!!.execSQL("delete from chunkbacklight where id = ? and  idChunk = ?", arrayOf<Any?>(id, idChunk))
            database!!.execSQL("insert into chunkbacklight values(?,?,?)", arrayOf<Any?>(id, idChunk, color))
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseChunksHelper3", e)
        }
    }

    /**
     * Closing the handle and setting it to null lets ensureDatabase open a new one on the next
     * call.
     */
    fun closeDatabase() {
        database?.close()
        database = null
    }

    /**
     * Removes the favourite if a row for id and idChunk exists, and adds one otherwise. The chunk
     * text and lesson only matter when adding.
     */
    fun toggleChunkFav(context: Context, id: String, idChunk: String, chunk: String, lesson: Lesson?) {
        ensureDatabase(context)
        try {
            if (database != null) {
                // Gson writes a null lesson as the text null, which reads back as a null lesson.
                val data = Gson().toJson(lesson)
                val res: Cursor = database!!.rawQuery(
                    "select * from chunkfavs where id = ? and  idChunk = ?",
                    arrayOf(id, idChunk)
                )
                if (res.count > 0) {
                    database!!.execSQL("delete from chunkfavs where id = ? and  idChunk = ?", arrayOf<Any?>(id, idChunk))
                } else {
                    database!!.execSQL(
                        "insert into chunkfavs values(?,?,?,?)",
                        arrayOf<Any?>(id, idChunk, chunk.replace("'".toRegex(), ""), data)
                    )
                }
                res.close()
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseChunksHelper5", e)
        }
    }

    /**
     * Returns the colours for one lesson id by reading every row and skipping those whose id
     * differs from lid.
     */
    fun getChunkColors(context: Context, lid: String): List<ChunkColor> {
        ensureDatabase(context)
        val list: MutableList<ChunkColor> = ArrayList<ChunkColor>()
        try {
            val res: Cursor = database!!.rawQuery("select * from chunkbacklight", null)
            if (res.count > 0) {
                res.moveToFirst()
                while (!res.isAfterLast) {
                    val id: String = res.getString(res.getColumnIndex("id"))
                    if (!lid.contentEquals(id)) {
                        res.moveToNext()
                        continue
                    }
                    val idChunk = res.getString(res.getColumnIndex("idChunk"))
                    val color = res.getString(res.getColumnIndex("color"))
                    val o = ChunkColor()
                    o.color = color
                    o.id = id
                    o.idChunk = idChunk
                    list.add(o)
                    res.moveToNext()
                }
            }
            res.close()
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseChunksHelper4", e)
        }
        return list
    }

    /**
     * Works like getChunkFavs but keeps only rows whose id equals key. Each row's JSON is turned
     * back into a Lesson.
     */
    fun findChunkFavs(context: Context, key: String?): List<ChunkFav> {
        ensureDatabase(context)
        val list: MutableList<ChunkFav> = ArrayList<ChunkFav>()
        try {
            if (database != null) {
                val res: Cursor = database!!.rawQuery("select * from chunkfavs", null)
                if (res.count > 0) {
                    res.moveToFirst()
                    while (!res.isAfterLast) {
                        val id = res.getString(res.getColumnIndex("id"))
                        if (!id.contentEquals(key)) {
                            res.moveToNext()
                            continue
                        }
                        val idChunk = res.getString(res.getColumnIndex("idChunk"))
                        val chunk = res.getString(res.getColumnIndex("chunk"))
                        val data = res.getString(res.getColumnIndex("data"))
                        val lesson = Gson().fromJson(data, Lesson::class.java)
                        val o = ChunkFav()
                        o.lesson = lesson
                        o.id = id
                        o.chunk = chunk
                        o.idChunk = idChunk
                        list.add(o)
                        res.moveToNext()
                    }
                }
                res.close()
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseChunksHelper7", e)
        }
        return list
    }

    /**
     * Returns every favourite, across all ids, with its lesson parsed from the stored JSON. If one
     * row's parse throws, the loop ends and the rows read so far are returned.
     */
    fun getChunkFavs(context: Context): List<ChunkFav> {
        ensureDatabase(context)
        val list: MutableList<ChunkFav> = ArrayList<ChunkFav>()
        try {
            val res: Cursor = database!!.rawQuery("select * from chunkfavs", null)
            if (res.count > 0) {
                res.moveToFirst()
                while (!res.isAfterLast) {
                    val id = res.getString(res.getColumnIndex("id"))
                    val idChunk = res.getString(res.getColumnIndex("idChunk"))
                    val chunk = res.getString(res.getColumnIndex("chunk"))
                    val data = res.getString(res.getColumnIndex("data"))
                    val lesson = Gson().fromJson(data, Lesson::class.java)
                    val o = ChunkFav()
                    o.lesson = lesson
                    o.id = id
                    o.chunk = chunk
                    o.idChunk = idChunk
                    list.add(o)
                    res.moveToNext()
                }
            }
            res.close()
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DatabaseChunksHelper8", e)
        }
        return list
    }

}
