/*
 * Stores lesson download records in a SQLite table whose rows hold an id, a state, a percent and
 * the lesson serialized to JSON with Gson, and answers queries over them. One connection lives in
 * the companion object and is shared by every instance; initDatabase opens it and creates the
 * table, while most other methods open it on demand through ensureDatabase. The states used are
 * QUEUE, DOWNLOADING, PAUSE and DONE. The grouping methods read each state, rewrite paused records
 * that also appear as done to DONE, and return titled groups. Failures inside try blocks are
 * logged and give empty or false results.
 */
package app.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.calendar.ItemStore
import com.garvodex.base.model.DownloadItem
import com.garvodex.base.model.Lesson
import com.garvodex.base.utils.AppConfig
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.LessonDownloadHelper
import com.garvodex.base.utils.LessonManager
import com.google.gson.Gson

class DatabaseDownloadHelper{

    /**
     * Opens the file only when no connection is held, otherwise reuses it. It does not create the
     * downloadlist table, so callers rely on initDatabase having run once. If opening fails,
     * database stays null and the error is only logged.
     */
    private fun ensureDatabase(context:Context){

        try {
            if(database == null) {
                val path = context.getDatabasePath("garvodex-download.db")
                DatabaseDownloadHelper.database = SQLiteDatabase.openOrCreateDatabase(path.absolutePath, null)
            }

        }catch (ex:Exception){

            FileLogger().logError(ex.message,"DatabaseDownloadHelper1",ex)
        }
    }



    /**
     * Closes any held connection before reopening, so the companion never keeps two handles. The
     * create statement is a no-op when the table exists, and every column is varchar, so percent
     * and id are stored as text.
     */
    fun initDatabase(context:Context){
        val path = context.getDatabasePath("garvodex-download.db")
        database?.close()
        DatabaseDownloadHelper.database = SQLiteDatabase.openOrCreateDatabase(path.absolutePath, null)
        database!!.execSQL("create table if not exists downloadlist(id varchar,state varchar,percent varchar,data varchar)")
    }




    /**
     * Upsert keyed by id. A new id stores all four values, and a null argument becomes the text
     * "null" through toString. An existing id only has its state and percent rewritten, so the
     * data column keeps the lesson JSON from the first insert. An empty percent changes the state
     * alone and keeps the stored progress.
     */
    fun saveItem(context:Context,id:String?,state:String?,percent:String?,lesson:Lesson?){

        ensureDatabase(context)
        try {

            if(database != null) {


                val data = Gson().toJson(lesson)



                // The cursor is used only for its row count, which decides between insert and
                // update.
                val cur = database!!.rawQuery("select * from downloadlist where id = ?", arrayOf(id.toString()))

                if(cur.count == 0){

                    database!!.execSQL("insert into downloadlist values(?,?,?,?)", arrayOf(id.toString(), state.toString(), percent.toString(), data))
                }else{

                    if(percent!!.isNotEmpty())
                        database!!.execSQL("update downloadlist set state=?, percent=? where id=?", arrayOf(state.toString(), percent, id.toString()))
                    else
                        database!!.execSQL("update downloadlist set state=? where id=?", arrayOf(state.toString(), id.toString()))
                }

                cur.close()



            }

        }catch (ex: Exception){

            FileLogger().logError(ex.message,"DatabaseDownloadHelper2",ex)
        }
    }


    /**
     * Returns rows whose state equals group exactly, in the order SQLite yields them, since there
     * is no ORDER BY. Each row's lesson is rebuilt from its JSON. If an exception occurs partway,
     * the items read so far are still returned.
     */
    fun getItemsByState(context:Context,group:String):MutableList<DownloadItem>{


        val items = ArrayList<DownloadItem>()
        ensureDatabase(context)


        try {

            val cur = database!!.rawQuery("select * from downloadlist where state = ?", arrayOf(group))

            val cnt = cur.count

            if(cnt > 0){

                cur.moveToFirst()
                while (cur.isAfterLast == false) {

                    val data = cur.getString(cur.getColumnIndex("data"))
                    val fetchedLesson = Gson().fromJson(data, Lesson::class.java)

                    val item = DownloadItem()
                    item.lesson = fetchedLesson
                    item.id = cur.getString(cur.getColumnIndex("id"))
                    item.percent =  cur.getString(cur.getColumnIndex("percent"))
                    item.state =  cur.getString(cur.getColumnIndex("state"))

                    items.add(item)

                    cur.moveToNext()
                }

            }

            cur.close()


        }catch (ex: Exception){

            FileLogger().logError(ex.message,"DatabaseDownloadHelper3",ex)
        }

        return items
    }

    /**
     * The loop only sets the flag, so the result is true exactly when some row has state QUEUE and
     * an id equal to the lesson number.
     */
    fun isQueued(context:Context,l: Lesson):Boolean{

        var isQueued = false
        ensureDatabase(context)

        try {

            if(database != null) {

                val cur = database!!.rawQuery("select * from downloadlist where state = 'QUEUE' and " + " id=?", arrayOf(l.number))

                val cnt = cur.count

                if(cnt > 0){

                    cur.moveToFirst()
                    while (cur.isAfterLast == false) {

                        isQueued = true

                        cur.moveToNext()
                    }

                }


                cur.close()

            }
        }catch (ex: Exception){

            FileLogger().logError(ex.message,"DatabaseDownloadHelper4",ex)
        }

        return isQueued
    }


    /**
     * Same check as isQueued but for state DONE, so a lesson counts as completed only when its
     * number matches a stored row id.
     */
    fun isCompleted(context:Context,l: Lesson):Boolean{

        var isCompleted = false
        ensureDatabase(context)

        try {

            val cur = database!!.rawQuery("select * from downloadlist where state = 'DONE' and " + " id=?", arrayOf(l.number))

            val cnt = cur.count

            if(cnt > 0){

                cur.moveToFirst()
                while (cur.isAfterLast == false) {

                    isCompleted = true

                    cur.moveToNext()
                }

            }


            cur.close()

        }catch (ex: Exception){

            FileLogger().logError(ex.message,"DatabaseDownloadHelper5",ex)
        }

        return isCompleted
    }



    /**
     * Paused items whose lesson number also appears among done items are left out of Unsuccessful
     * and written back as DONE at 100. For example, PAUSE and DONE rows that both carry lesson
     * esl_0003 lead to saveItem("esl_0003", "DONE", "100"). Empty groups get no key, and the
     * HashMap keeps no group order.
     */
    fun getGroupedItems(context:Context):HashMap<String,List<DownloadItem>>{

        val map = HashMap<String,List<DownloadItem>>()


        var  pausedItems = getItemsByState(context,"PAUSE")
        val  downloadingItems = getItemsByState(context,"DOWNLOADING")
        val  queueItems = getItemsByState(context,"QUEUE")
        val  doneItems = getItemsByState(context,"DONE")


        if(pausedItems.isNotEmpty()) {

            // iterate over a copy, matching items are removed from pausedItems
            for (pausedItem in pausedItems.toList()) {

                // The break ends the search at the first match, so each paused item is saved at
                // most once.
                for (doneItem in doneItems) {

                    if (doneItem.lesson?.number == pausedItem.lesson?.number) {

                        pausedItems.remove(pausedItem)

                        saveItem(context,doneItem.lesson?.number, "DONE", "100", doneItem.lesson)
                        break

                    }


                }
            }


            if(pausedItems.isNotEmpty())
                map["Unsuccessful"] = pausedItems.toList()
        }





        if(downloadingItems.isNotEmpty())
            map["Downloading"] = downloadingItems
        if(queueItems.isNotEmpty())
            map["Queued"] = queueItems
        if(doneItems.isNotEmpty())
            map["Completed"] = doneItems



        return map
    }



    /**
     * Groups records like getGroupedItems but returns an ItemStore whose title list keeps the
     * fixed order Unsuccessful, Downloading, Queued, Completed, with only non-empty groups
     * present.
     */
    fun getDownloadSummary(context: Context):ItemStore{



        val itemList = ItemStore()



        var  pausedItems = getItemsByState(context,"PAUSE")
        val  downloadingItems = getItemsByState(context,"DOWNLOADING")
        val  queueItems = getItemsByState(context,"QUEUE")
        val  doneItems = getItemsByState(context,"DONE")

        val listOfTitles = ArrayList<String>()
        val map = HashMap<Any?, Any?>()



        //add stored lessons that are missing from the done list
        val pm = LessonProgressStore()
        val lessons = pm.getResumableLessons(context)

        // Each lesson returned by getResumableLessons is added to the done list in memory as DONE
        // at 100 whenever isNotQueued returns true for it. These added items are not saved here.
        for(lesson in lessons) {
            val hepler = LessonDownloadHelper()
            val convertedItems = hepler.isNotQueued(doneItems, lesson.number)

            if (convertedItems) {
                val download = DownloadItem()
                download.lesson = lesson
                download.id = lesson.number
                download.percent = "100"
                download.state = "DONE"
                doneItems.add(download)
            }
        }


        // The added items take part in paused matching, so a paused lesson that matches one of
        // them is written to the table as DONE.
        if(pausedItems.isNotEmpty()) {

            // iterate over a copy, matching items are removed from pausedItems
            for (pausedItem in pausedItems.toList()) {

                for (doneItem in doneItems) {

                    if (doneItem.lesson?.number == pausedItem.lesson?.number) {

                        pausedItems.remove(pausedItem)

                        saveItem(context,doneItem.lesson?.number, "DONE", "100", doneItem.lesson)
                        break

                    }


                }
            }


            if(pausedItems.isNotEmpty()){

                map["Unsuccessful"] = pausedItems.toList()
                listOfTitles.add("Unsuccessful")

            }


        }






        if(downloadingItems.isNotEmpty()) {

            listOfTitles.add("Downloading")
            map["Downloading"] = downloadingItems
        }




        if(queueItems.isNotEmpty()) {
            listOfTitles.add("Queued")
            map["Queued"] = queueItems
        }




        if(doneItems.size > 0){

            listOfTitles.add("Completed")
            map["Completed"] = doneItems
        }


        itemList.setItems(map)
        itemList.list = listOfTitles




        return itemList

    }









    /**
     * Counts by loading and deserializing every QUEUE row, and gives 0 when the query fails.
     */
    fun getQueuedCount(context:Context):Int{
        return getItemsByState(context,"QUEUE").count()
    }


    fun getCompletedCount(context:Context):Int{
        return getItemsByState(context,"DONE").count()
    }


    /**
     * Returns only the deserialized lessons of DONE rows, without their id, percent or state.
     */
    fun getCompletedLessons(context:Context):List<Lesson>{

        val lessons = ArrayList<Lesson>()
        ensureDatabase(context)
        try {

            if(database != null) {
                val cur = database!!.rawQuery("select * from downloadlist where state = 'DONE'",null)

                val cnt = cur.count

                if (cnt > 0) {

                    cur.moveToFirst()

                    while (cur.isAfterLast == false) {

                        val data = cur.getString(cur.getColumnIndex("data"))
                        val fetchedLesson = Gson().fromJson(data, Lesson::class.java)
                        lessons.add(fetchedLesson)

                        cur.moveToNext()
                    }

                }

                cur.close()
            }

        }catch (ex: Exception){

            FileLogger().logError(ex.message,"DatabaseDownloadHelper7",ex)
        }

        return lessons
    }


    /**
     * A DOWNLOADING item takes precedence over a queued one. The first item of each list is taken
     * in query order, and null means both lists are empty.
     */
    fun getActiveItem(context:Context):DownloadItem?{


        val downloadingItems = getItemsByState(context,"DOWNLOADING")

        val queueList = getItemsByState(context,"QUEUE")



        if(downloadingItems.isNotEmpty())
            return downloadingItems[0]
        else if(queueList.isNotEmpty())
            return queueList[0]




        return null
    }




    /**
     * Clearing the reference lets the next ensureDatabase or initDatabase call open a fresh
     * connection.
     */
    fun closeDatabase(){

        database?.close()
        database = null
    }



    /**
     * Deletes every row but keeps the table. Unlike the other methods it has no try block, so an
     * error reaches the caller.
     */
    fun clear(context:Context){

        ensureDatabase(context)
        database!!.execSQL("delete from downloadlist")
    }




    /**
     * Queues the lowest lesson number from 1 to AppConfig.chunkSize that has no DONE row. This
     * method has no try block, so an error here reaches the caller.
     */
    fun enqueueNextLesson(context: Context){

        val downloadedItems = getItemsByState(context,"DONE")
        val downloadedNumbers = ArrayList<Int>()
        var nextNumber = 1


        for(item in downloadedItems){


            // Strips every character except digits and dots before parsing. For example,
            // "esl_0004" becomes "0004", which parses to 4. An id whose remainder is not a valid
            // Int throws here.
            downloadedNumbers.add(item.id!!.replace(Regex("[^\\d.]"), "").toInt())
        }

        downloadedNumbers.sort()



        // first number not downloaded yet; nothing is queued if all are present
        for(i in 1..AppConfig.chunkSize ){

                // For DONE numbers 1, 2 and 4, the loop stops at i = 3. When every number up to
                // chunkSize is present, nextNumber ends at chunkSize, which is found by the check
                // below.
                nextNumber = i
                if(!downloadedNumbers.contains(i)) {
                    break
                }

        }


        if(downloadedNumbers.contains(nextNumber)) return

        // Pads the number to four digits: 3 gives "esl_0003", 42 gives "esl_0042" and 123 gives
        // "esl_0123". Numbers of 1000 and above are appended without padding.
        var formatedNumber = "esl_"

        if(nextNumber < 10)
            formatedNumber += "000"
        else if(nextNumber < 100)
            formatedNumber += "00"
        else if(nextNumber < 1000)
            formatedNumber += "0"


        formatedNumber += nextNumber

        val lessonManager = LessonManager()

        val nextLesson = lessonManager.findLessonByNumber(formatedNumber)

        if(nextLesson != null){

            // The empty percent means a new id is stored with percent "". An existing record, for
            // example a PAUSE row, has its state changed to QUEUE and keeps its stored percent.
            saveItem(context,formatedNumber,"QUEUE","",nextLesson)
        }

    }

    /**
     * The connection is shared by every instance, so closeDatabase on any instance closes it for
     * all of them.
     */
    companion object {
        private var database: SQLiteDatabase? = null
    }
}
