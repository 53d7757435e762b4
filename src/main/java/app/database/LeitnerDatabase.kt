/*
 * Keeps Leitner flashcards in a local SQLite Cards table and moves them through the five boxes
 * whose day values come from reviewIntervals. Each method that reads or writes the table, except
 * createTable, first calls openDatabase and then works on the shared handle. Failures are logged
 * and turned into an empty list, zero, false or -1. A card enters at day 1 through insertCard and
 * becomes due once its reviewDate is at or before the end of today. promoteCard moves it up one
 * box, or marks it done after the last box, and resetCard sends it back to box 1.
 */
package app.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.calendar.Card
import com.garvodex.base.utils.FileLogger
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

/**
 * Local Leitner flashcard database (garvodex_leitner.db) with a single Cards table:
 * id, question, answer, day, isDone, createDate, reviewDate, tags, category, reference, slug
 */
class LeitnerDatabase {
    
    /**
     * One handle is shared by all instances. It is opened lazily, and createTable closes it and
     * opens a new one.
     */
    companion object {
        private var database: SQLiteDatabase? = null
        /**
         * Leitner review intervals in days: [1, 2, 4, 8, 16]
         */
        private val reviewIntervals:List<Int> = listOf(1, 2, 4, 8, 16)
    }
    
    /**
     * Convert a question string into a slug.
     */
    private fun slugify(s: String): String {
        // Lowercases first, then drops every character that is not a letter, digit, whitespace or
        // in the listed range, and joins whitespace runs with "_". For example, "  Hello, World! "
        // becomes "hello_world". Questions that differ only in case or punctuation therefore share
        // a slug.
        return s.trim().lowercase(Locale.ROOT)
            .replace(Regex("[^a-zA-Z0-9\\s\\u0600-\\u06FF]"), "")
            .replace(Regex("\\s+"), "_")
    }
    
    private fun openDatabase(context: Context) {
        try {
            // The handle is opened only while it is null; if opening throws, it stays null and
            // callers fall back to their default results.
            if (database == null) {
                val dbPath = context.getDatabasePath("garvodex_leitner.db")
                database = SQLiteDatabase.openOrCreateDatabase(dbPath.absolutePath, null)
            }
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseLeitnerHelper1", ex)
        }
    }
    
    // ==================== INSERT ====================
    /**
     * Insert a new card. Returns the row ID, or -1 if duplicate or on failure.
     */
    fun insertCard(context: Context, question: String, answer: String, tags: String, category: String,reference: String): Long {
        openDatabase(context)
        try {
            val db = database ?: return -1
            val slug = slugify(question)
            
            // Check for duplicate slug
            if (cardExists(context, question)) {
                return -1
            }
            
            val now = Date()
            val cv = ContentValues().apply {
                put("question", question)
                put("answer", answer)
                put("day", reviewIntervals[0]) // Start at day 1
                put("isDone", 0)
                // Both dates are stored as epoch milliseconds. reviewDate is set to now, so a new
                // card counts as due on the day it is created.
                put("createDate", now.time)
                put("reviewDate", Calendar.getInstance().time.time)
                put("tags", tags)
                put("category", category)
                put("reference", reference)
                put("slug", slug)
            }
            return db.insert("Cards", null, cv)
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseLeitnerHelper2", ex)
            return -1
        }
    }
    
    // ==================== DELETE ====================
    fun deleteCard(context: Context, cardId: String) {
        openDatabase(context)
        try {
            database?.execSQL("delete from Cards where id=?", arrayOf(cardId))
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseLeitnerHelper8", ex)
        }
    }
    
    fun deleteCardByQuestion(context: Context, question: String): Boolean {
        openDatabase(context)
        try {
            val db = database ?: return false
            val slug = slugify(question)
            // The slug column is UNIQUE, so at most one row matches, and only the first row read
            // is deleted.
            val cursor = db.rawQuery("select id from Cards where slug='$slug'", null)
            var deleted = false
            if (cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex("id")
                val cardId = cursor.getString(idx)
                db.execSQL("delete from Cards where id='$cardId'")
                deleted = true
            }
            cursor.close()
            return deleted
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseLeitnerHelper16", ex)
            return false
        }
    }
    
    // ==================== QUERY: DUE CARDS ====================
    /**
     * Get all cards where isDone=0 and reviewDate <= end of today.
     */
    fun getDueCards(context: Context): List<Card> {
        val list = ArrayList<Card>()
        openDatabase(context)
        try {
            val db = database ?: return list
            // reviewDate <= end of today
            val todayMs = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 23)
                set(Calendar.MINUTE, 59)
                set(Calendar.SECOND, 59)
            }.time.time

            // Rows come back with lower boxes first and, within a box, the oldest review date
            // first.
            val cursor = db.rawQuery(
                "select * from Cards where isDone=0 and reviewDate<='$todayMs' order by day, reviewDate",
                null
            )
            // An empty result skips the loop and returns an empty list.
            if (cursor.count > 0) {
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {
                    list.add(cursorToCard(cursor))
                    cursor.moveToNext()
                }
            }
            cursor.close()
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseLeitnerHelper6", ex)
        }
        return list
    }
    
    /**
     * Get not-done cards matching a specific day/box.
     */
    fun getCardsForBox(context: Context, day: Int): List<Card> {
        val list = ArrayList<Card>()
        openDatabase(context)
        try {
            val db = database ?: return list
            val cursor = db.rawQuery(
                "select * from Cards where day=? and isDone=0 order by reviewDate",
                arrayOf(day.toString())
            )
            if (cursor.count > 0) {
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {
                    list.add(cursorToCard(cursor))
                    cursor.moveToNext()
                }
            }
            cursor.close()
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseLeitnerHelper17", ex)
        }
        return list
    }
    
    /**
     * Cards by reference, ordered by createDate DESC.
     */
    fun getCardsByReference(context: Context, reference: String): List<Card> {
        val list = ArrayList<Card>()
        openDatabase(context)
        try {
            val db = database ?: return list
            val cursor = db.rawQuery("select * from Cards where reference=? order by createDate DESC", arrayOf(reference))
            if (cursor.count > 0) {
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {
                    list.add(cursorToCard(cursor))
                    cursor.moveToNext()
                }
            }
            cursor.close()
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseLeitnerHelper15", ex)
        }
        return list
    }
    
    /**
     * Count all done (mastered) cards.
     */
    fun countDoneCards(context: Context): Int {
        openDatabase(context)
        try {
            val db = database ?: return 0
            val cursor = db.rawQuery("select count(*) from Cards where isDone=1", null)
            // also closes the cursor before the count is returned; the close below runs only when
            // no row came back.
            if (cursor.moveToFirst()) return cursor.getInt(0).also { cursor.close() }
            cursor.close()
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseLeitnerHelper10", ex)
        }
        return 0
    }

    /**
     * Count due cards (reviewDate <= end of today, isDone=0)
     */
    fun countDueCards(context: Context): Int {
        openDatabase(context)
        try {
            val db = database ?: return 0
            val todayMs = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 23)
                set(Calendar.MINUTE, 59)
                set(Calendar.SECOND, 59)
            }.time.time
            val cursor = db.rawQuery(
                "select count(*) from Cards where isDone=0 and reviewDate<='$todayMs'", null)
            if (cursor.moveToFirst()) return cursor.getInt(0).also { cursor.close() }
            cursor.close()
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseLeitnerHelper12", ex)
        }
        return 0
    }

    /**
     * Return a map of each review interval (day value) to the count of
     * not-done cards in that box.
     */
    fun getBoxCounts(context: Context): Map<Int, Int> {
        val result = LinkedHashMap<Int, Int>()
        openDatabase(context)
        try {
            val db = database ?: return result
            // Runs one count query per interval, in interval order, so the LinkedHashMap keys
            // iterate as 1, 2, 4, 8, 16. A box with no cards still gets the key with the value 0.
            for (day in reviewIntervals) {
                val cursor = db.rawQuery(
                    "select count(*) from Cards where day=$day and isDone=0", null)
                if (cursor.moveToFirst()) {
                    result[day] = cursor.getInt(0)
                }
                cursor.close()
            }
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseLeitnerHelper9", ex)
        }
        return result
    }

    /**
     * Count all cards in the local DB
     */
    fun countAllCards(context: Context): Int {
        openDatabase(context)
        try {
            val db = database ?: return 0
            val cursor = db.rawQuery("select count(*) from Cards", null)
            if (cursor.moveToFirst()) return cursor.getInt(0).also { cursor.close() }
            cursor.close()
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseLeitnerHelper11", ex)
        }
        return 0
    }
    
    // ==================== REVIEW ACTIONS ====================
    /**
     * Mark card as done and record review date.
     */
    fun markDone(context: Context, cardId: String) {
        openDatabase(context)
        try {
            val db = database ?: return
            val now = Date()
            // Keeps the card's day value. Done cards drop out of the due, box and count queries
            // that filter on isDone=0.
            db.execSQL("""update Cards set 
                    isDone=1, 
                    reviewDate='${now.time}' 
                    where id=?""", arrayOf(cardId))
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseLeitnerHelper5", ex)
        }
    }
    
    /**
     * Reset card to first box (day=1) with new reviewDate.
     */
    fun resetCard(context: Context, cardId: String) {
        openDatabase(context)
        try {
            val db = database ?: return
            val firstDay = reviewIntervals[0] // 1
            // The next review is one day from now. A card reset on Monday at 15:00 is due again on
            // Tuesday at 15:00.
            val nextReviewDate = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_YEAR, firstDay)
            }.time
            
            db.execSQL("""update Cards set
                    day=$firstDay,
                    isDone=0,
                    reviewDate='${nextReviewDate.time}'
                    where id=?""", arrayOf(cardId))
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseLeitnerHelper4", ex)
        }
    }
    
    /**
     * Move card to the next review interval.
     */
    fun promoteCard(context: Context, cardId: String) {
        openDatabase(context)
        try {
            val db = database ?: return
            val cursor = db.rawQuery("select day from Cards where id=?", arrayOf(cardId))
            if (cursor.moveToFirst()) {
                val currentDay = cursor.getInt(cursor.getColumnIndex("day"))
                // The stored day is mapped to its position in reviewIntervals. For example, day 4
                // is index 2, so the card moves to day 8 and is due eight days from now. Day 16 is
                // index 4, and 5 is not below the size of 5, so the card is marked done.
                val currentIndex = reviewIntervals.indexOf(currentDay)
                
                if (currentIndex + 1 < reviewIntervals.size) {
                    val nextDay = reviewIntervals[currentIndex + 1]
                    val nextReviewDate = Calendar.getInstance().apply {
                        add(Calendar.DAY_OF_YEAR, nextDay)
                    }.time
                    
                    db.execSQL("""update Cards set 
                                day=$nextDay,
                                isDone=0,
                                reviewDate='${nextReviewDate.time}'
                                where id=?""", arrayOf(cardId))
                } else {
                    // Last level (16 days): mark as done
                    markDone(context, cardId)
                }
            }
            cursor.close()
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseLeitnerHelper3", ex)
        }
    }
    
    /**
     * Map day number to sequential box number (1–5).
     */
    fun getBoxNumber(day: Int): Int {
        // Each listed day maps to its position in reviewIntervals plus one, so 8 gives 4. Any
        // other value falls back to box 1.
        return when(day) {
            1 -> 1
            2 -> 2
            4 -> 3
            8 -> 4
            16 -> 5
            else -> 1
        }
    }
    
    // ==================== HELPERS ====================
    private fun cursorToCard(cursor: Cursor): Card {
        // getColumnIndex returns -1 for a column the query did not select, so that field keeps the
        // Card default. Dates are read back as millisecond longs, and a null reference or slug
        // becomes an empty string.
        return Card().apply {
            var idx = cursor.getColumnIndex("id")
            if (idx >= 0) this.id = cursor.getString(idx)
            
            idx = cursor.getColumnIndex("question")
            if (idx >= 0) this.question = cursor.getString(idx)
            
            idx = cursor.getColumnIndex("answer")
            if (idx >= 0) this.answer = cursor.getString(idx)
            
            idx = cursor.getColumnIndex("day")
            if (idx >= 0) this.day = cursor.getInt(idx)
            
            idx = cursor.getColumnIndex("isDone")
            // Only a stored 1 counts as done; 0 or any other value reads as false.
            if (idx >= 0) this.isDone = cursor.getInt(idx) == 1
            
            idx = cursor.getColumnIndex("createDate")
            if (idx >= 0) this.createDate = Date(cursor.getLong(idx))
            
            idx = cursor.getColumnIndex("reviewDate")
            if (idx >= 0) this.reviewDate = Date(cursor.getLong(idx))
            
            idx = cursor.getColumnIndex("tags")
            if (idx >= 0) this.tags = cursor.getString(idx)
            
            idx = cursor.getColumnIndex("category")
            if (idx >= 0) this.category = cursor.getString(idx)
            
            idx = cursor.getColumnIndex("reference")
            if (idx >= 0) this.reference = cursor.getString(idx) ?: ""
            
            idx = cursor.getColumnIndex("slug")
            if (idx >= 0) this.slug = cursor.getString(idx) ?: ""
        }
    }
    
    /**
     * Closes the shared handle and opens a fresh one. It has to run before the other
     * methods so Cards exists. Unlike them, it has no try/catch, so failures reach the caller.
     */
    fun createTable(context: Context) {
        val dbPath = context.getDatabasePath("garvodex_leitner.db")
        // The old handle is closed before it is replaced. All instances share this field, so every
        // one of them uses the new handle afterwards.
        database?.close()
        database = SQLiteDatabase.openOrCreateDatabase(dbPath.absolutePath, null)
        
        // "if not exists" lets this run on every start without losing rows. The UNIQUE slug column
        // enforces the duplicate rule at the database level as well.
        database?.execSQL("""create table if not exists Cards(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                question text,
                answer text,
                day INTEGER DEFAULT 1,
                isDone INTEGER DEFAULT 0,
                createDate varchar,
                reviewDate varchar,
                tags text,
                category varchar,
                reference text,
                slug text UNIQUE
            )""")
    }
    
    fun cardExists(context: Context, question: String): Boolean {
        openDatabase(context)
        try {
            val db = database ?: return false
            val slug = slugify(question)
            // Compares the slugs, so "Hello World" and "hello, world!" both find the same stored
            // card.
            val cursor = db.rawQuery("select count(*) from Cards where slug=?", arrayOf(slug))
            var exists = false
            if (cursor.moveToFirst()) {
                exists = cursor.getInt(0) > 0
            }
            cursor.close()
            return exists
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "DatabaseLeitnerHelper14", ex)
            return false
        }
    }
}
