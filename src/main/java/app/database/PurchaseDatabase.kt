/*
 * Records purchases in their own SQLite file through a static handle that is shared by every
 * instance. createTable opens the handle and creates the Purchase table. addPurchase inserts a row
 * stamped with the current time, and getPurchases returns the rows newest first. Failures are
 * logged and then answered with no insert or an empty list.
 */
package app.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.garvodex.base.model.Purchase
import com.garvodex.base.utils.FileLogger
import java.util.Date

class PurchaseDatabase() {

    // Opens the shared database on first use; later calls reuse it.
    private fun ensureOpen(context: Context) {
        try {
          if (database == null) {
              val db = context.getDatabasePath("garvodex_purchases.db")
              database = SQLiteDatabase.openOrCreateDatabase(db.absolutePath,null)
          }
        }catch (e : Exception){
          FileLogger().logError(e.message, "DatabaseHelperPurchase1", e)
        }
    }

    fun getPurchases(context: Context): List<Purchase> {
        ensureOpen(context)
        val mainList = ArrayList<Purchase>()
        try {
            // date holds epoch milliseconds as text, so the descending sort compares strings. That
            // agrees with time order when the values have equal length, such as two 13-digit
            // timestamps.
            val c = database!!.rawQuery("select * from Purchase  order by date desc",null)
            if (c.count > 0){
                c.moveToFirst()
                while (!c.isAfterLast){
                    val purchase = Purchase()
                    purchase.data = c.getString(c.getColumnIndex("data"))
                    purchase.date = c.getString(c.getColumnIndex("date"))
                    purchase.state = c.getString(c.getColumnIndex("state"))
                    purchase.link = c.getString(c.getColumnIndex("link"))
                    // The price column is read into amount.
                    purchase.amount = c.getString(c.getColumnIndex("price"))
                    mainList.add(purchase)
                    c.moveToNext()
                }
            }
            c.close()
        }catch (e : Exception){
          FileLogger().logError(e.message, "DatabaseHelperPurchase4", e)
        }
        return mainList
    }

    /**
     * Must run before the other methods, since ensureOpen opens the file but does not create the
     * table.
     */
    fun createTable(context: Context){
        val db = context.getDatabasePath("garvodex_purchases.db")
        database = SQLiteDatabase.openOrCreateDatabase(db.absolutePath,null)
        database!!.execSQL("create table if not exists Purchase(data text,date varchar,state varchar,price varchar,link varchar)")
    }

    fun close() {
        if (database != null) {
            if (database != null) {
                database!!.close()
            }
        }
        database = null
    }

    fun addPurchase(context: Context,
                    data: String,
                    state: String, price: String,link: String){
        ensureOpen(context)
        try {
            if (database != null) {
                val d = Date()
                database!!.execSQL("insert into Purchase values(?,?,?,?,?)", arrayOf(data, d.time.toString(), state, price, link))
            }
        }catch (e : Exception){
          FileLogger().logError(e.message, "DatabaseHelperPurchase2", e)
        }
    }

    companion object {
        /**
         * Separate from PlaylistDatabase's handle, because each class has its own companion
         * object.
         */
        private var database: SQLiteDatabase? = null
    }


}
