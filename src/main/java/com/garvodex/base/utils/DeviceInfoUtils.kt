/*
 * Collects device, display, memory, app-version and signed-in-user details into either a JSON
 * string or an ordered list of key/value pairs, and also supplies a fixed lesson category list and
 * a raw-resource text reader. Both collectors follow the same path: they measure the screen
 * through an activity's window manager, add the height found by getNavigationBarHeight, turn
 * ActivityManager memory figures into readable sizes, and add values from the stored user record
 * and the decoded JWT only when a user is logged in. The collectors wrap their steps in try blocks
 * that log through FileLogger, so a failure yields partial or empty output instead of an
 * exception. The context passed to the display methods has to be an AppCompatActivity.
 */
package com.garvodex.base.utils

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.SystemClock
import android.util.DisplayMetrics
import androidx.appcompat.app.AppCompatActivity
import app.database.DatabaseHelper
import com.auth0.android.jwt.JWT
import com.garvodex.base.model.Category
import org.json.JSONObject
import java.nio.charset.Charset
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no state, so instances are created on demand wherever a method is needed, as LessonManager
 * does for getCategories.
 */
class DeviceInfoUtils {

    /**
     * Reads the free-memory figure availMem and picks the largest unit whose value is strictly
     * above 1, formatted to at most two decimals. For example 3221225472 bytes is 3.0 GB and
     * prints "3 GB", while exactly 1073741824 bytes is not above 1 GB and prints "1024 MB".
     */
    private fun formatAvailableMemory(context: Context): String? {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)

        val decimalFormat = DecimalFormat("#.##")
        // US symbols keep the decimal separator a period whatever the device locale, so the text
        // reads "1.5 GB" rather than "1,5 GB".
        decimalFormat.decimalFormatSymbols = DecimalFormatSymbols(Locale.US)

        val availableBytes = memoryInfo.availMem.toDouble()
        val availableKB = availableBytes / 1024
        val availableMB = availableBytes / (1024 * 1024)
        val availableGB = availableBytes / (1024 * 1024 * 1024)
        // The terabyte divisor is built as a Long because 1024 to the fourth power overflows Int;
        // the smaller divisors still fit in Int.
        val availableTB = availableBytes / (1024L * 1024 * 1024 * 1024)

        if (availableTB > 1.0) {
            return decimalFormat.format(availableTB) + " TB"
        } else if (availableGB > 1.0) {
            return decimalFormat.format(availableGB) + " GB"
        } else if (availableMB > 1.0) {
            return decimalFormat.format(availableMB) + " MB"
        } else if (availableKB > 1.0) {
            return decimalFormat.format(availableKB) + " KB"
        }

        // Reached only for 1024 bytes or less, since exactly 1024 gives a KB value of 1.0, which
        // is not above 1; it prints "1024 Bytes".
        return decimalFormat.format(availableBytes) + " Bytes"
    }

    /**
     * Finds the height taken by system bars by comparing the usable display height with the real
     * display height, returning 0 when they match. For example a real height of 2400 and a usable
     * height of 2280 gives 120. The context is cast to AppCompatActivity, so any other context
     * throws ClassCastException to the caller.
     */
    private fun getNavigationBarHeight(context: Context): Int {
        val metrics = DisplayMetrics()
        (context as AppCompatActivity).windowManager.defaultDisplay.getMetrics(metrics)
        val usableHeight = metrics.heightPixels
        // getRealMetrics overwrites the same DisplayMetrics object, which is why usableHeight is
        // copied out before this call.
        context.windowManager.defaultDisplay.getRealMetrics(metrics)
        val realHeight = metrics.heightPixels
        return if (realHeight > usableHeight) realHeight - usableHeight else 0
    }


    /**
     * Uses the same unit ladder as formatAvailableMemory but applies it to totalMem, the device's
     * total RAM; the local names say available even though the value is the total.
     */
    private fun formatTotalMemory(context: Context): String? {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)

        val decimalFormat = DecimalFormat("#.##")
        decimalFormat.decimalFormatSymbols = DecimalFormatSymbols(Locale.US)

        val availableBytes = memoryInfo.totalMem.toDouble()
        val availableKB = availableBytes / 1024
        val availableMB = availableBytes / (1024 * 1024)
        val availableGB = availableBytes / (1024 * 1024 * 1024)
        val availableTB = availableBytes / (1024L * 1024 * 1024 * 1024)

        if (availableTB > 1.0) {
            return decimalFormat.format(availableTB) + " TB"
        } else if (availableGB > 1.0) {
            return decimalFormat.format(availableGB) + " GB"
        } else if (availableMB > 1.0) {
            return decimalFormat.format(availableMB) + " MB"
        } else if (availableKB > 1.0) {
            return decimalFormat.format(availableKB) + " KB"
        }

        return decimalFormat.format(availableBytes) + " Bytes"
    }

    /**
     * Builds a new list of 17 categories with ids "1" to "17", where name and oldID hold the same
     * text. A fresh list is made on each call, so callers may change it without affecting other
     * callers. getSuggestedLessons looks categories up by id and matches lessons against oldID, so
     * editing these strings changes which lessons are suggested.
     */
    fun getCategories(): MutableList<Category> {
        val lessonCategories: MutableList<Category> = ArrayList()
        var category: Category

        category = Category()
        category.id = "1"
        category.name = "About you"
        category.oldID = "About you"
        lessonCategories.add(category)

        category = Category()
        category.id = "2"
        category.name = "Travel"
        category.oldID = "Travel"
        lessonCategories.add(category)

        category = Category()
        category.id = "3"
        category.name = "Business"
        category.oldID = "Business"
        lessonCategories.add(category)

        category = Category()
        category.id = "4"
        category.name = "Money"
        category.oldID = "Money"
        lessonCategories.add(category)

        category = Category()
        category.id = "5"
        category.name = "Health + Medicine"
        category.oldID = "Health + Medicine"
        lessonCategories.add(category)

        category = Category()
        category.id = "6"
        category.name = "Nature + Weather"
        category.oldID = "Nature + Weather"
        lessonCategories.add(category)

        category = Category()
        category.id = "7"
        category.name = "Daily life"
        category.oldID = "Daily life"
        lessonCategories.add(category)

        category = Category()
        category.id = "8"
        category.name = "Shopping"
        category.oldID = "Shopping"
        lessonCategories.add(category)

        category = Category()
        category.id = "9"
        category.name = "Transportation"
        category.oldID = "Transportation"
        lessonCategories.add(category)

        category = Category()
        category.id = "10"
        category.name = "Food + Drink"
        category.oldID = "Food + Drink"
        lessonCategories.add(category)

        category = Category()
        category.id = "11"
        category.name = "Government + Law"
        category.oldID = "Government + Law"
        lessonCategories.add(category)

        category = Category()
        category.id = "12"
        category.name = "Education"
        category.oldID = "Education"
        lessonCategories.add(category)

        category = Category()
        category.id = "13"
        category.name = "Relationship + Family"
        category.oldID = "Relationship + Family"
        lessonCategories.add(category)

        category = Category()
        category.id = "14"
        category.name = "Entertainment + sport"
        category.oldID = "Entertainment + sport"
        lessonCategories.add(category)

        category = Category()
        category.id = "15"
        category.name = "Home + Community"
        category.oldID = "Home + Community"
        lessonCategories.add(category)

        category = Category()
        category.id = "16"
        category.name = "Technology"
        category.oldID = "Technology"
        lessonCategories.add(category)

        category = Category()
        category.id = "17"
        category.name = "Clothing + Grooming"
        category.oldID = "Clothing + Grooming"
        lessonCategories.add(category)

        return lessonCategories
    }


    /**
     * Gathers the details into a JSONObject and returns either its JSON text when addRaw is true,
     * or a readable block with a header line and every quote and brace stripped, so
     * {"OS":"android"} becomes OS:android. Any failure outside the inner try blocks is logged and
     * the empty string is returned, because userInfo is only assigned after every value has been
     * collected.
     */
    @SuppressLint("SimpleDateFormat")
    fun buildUserInfo(context: Context, addRaw: Boolean): String? {
        var userInfo = ""
        var jsonObject = JSONObject()
        try {

            val metrics = DisplayMetrics()
            (context as AppCompatActivity).windowManager.defaultDisplay.getMetrics(metrics)
            // Adding the navigation bar height makes the reported height match the full physical
            // display rather than only the area the app can draw in.
            val screenHeight = metrics.heightPixels + getNavigationBarHeight(context)
            val screenWidth = metrics.widthPixels
            val brand = Build.BRAND
            jsonObject.put("OS", "android")
            jsonObject.put(
                "Time",
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            )
            jsonObject.put("Device_Brand", Build.MANUFACTURER)
            jsonObject.put("Device_Name", Build.MODEL)
            jsonObject.put("Build_Number", Build.DISPLAY)
            // Reads the system resources' configuration, so the value reflects the device-wide
            // locale.
            jsonObject.put("Locale", Resources.getSystem().configuration.locale.toString())
            // The version lookup has its own try, so a failure there only leaves out the Version
            // key instead of abandoning the whole object.
            try {
                val version = context.packageManager.getPackageInfo(
                    context.getPackageName(),
                    0
                ).versionName
                jsonObject.put("Version", version)
            } catch (exception: java.lang.Exception) {
                FileLogger().logError(exception.message, "General2", exception)
            }
            jsonObject.put("System_Name", "Android")
            jsonObject.put("System_Version", Build.VERSION.RELEASE)
            jsonObject.put("Window_Width", "" + screenWidth)
            jsonObject.put("Window_Height", "" + screenHeight)
            jsonObject.put("Available_Memory", formatAvailableMemory(context))
            jsonObject.put("Total_Memory", formatTotalMemory(context))

            // User fields are added only for a logged-in user. The JWT block has its own try, so a
            // missing or malformed token keeps mobile but leaves out whichever of expiresAt, scope
            // and avc-id had not been added yet.
            if (UserManager().isLoggedIn(context)) {
                jsonObject.put("mobile", DatabaseHelper().loadUser(context).resolveDeviceId(context))
                try {
                    val jwt = JWT(DatabaseHelper().getToken(context))
                    // JSONObject.put with a null value removes the key, so a token without an
                    // expiry simply leaves expiresAt out.
                    jsonObject.put("expiresAt", jwt.expiresAt)
                    jsonObject.put("scope", DatabaseHelper().loadUser(context).language)
                    jsonObject.put("avc-id", DatabaseHelper().loadUser(context).appName)
                } catch (exception: Exception) {
                    FileLogger().logError(exception.message, "General3", exception)
                }
            }

            if (addRaw) {
                userInfo = jsonObject.toString()
            } else {
                // Commas between entries are kept, and colons inside values such as the time
                // remain, so the text is for reading only and cannot be parsed back as JSON.
                userInfo = "User Info----------------------------------------------------------------------------------------------\n" + jsonObject.toString()
                    .replace("\"", "").replace("{", "").replace("}", "")
            }

        } catch (exception: java.lang.Exception) {
            FileLogger().logError(exception.message, "General5", exception)
        }

        return userInfo
    }

    /**
     * Collects much the same details as an ordered list of pairs, but it leaves out brand, model
     * and build number and adds CURRENT_TIME with milliseconds and SYSTEM_UPTIME. Pairs added
     * before an exception stay in the returned list, so the result may be partial, but it is never
     * null.
     */
    fun buildDeviceInfoPairs(context: Context): List<Pair<String, String>> {
        val infoParts = mutableListOf<Pair<String, String>>()
        try {
            val metrics = DisplayMetrics()
            (context as AppCompatActivity).windowManager.defaultDisplay.getMetrics(metrics)
            val screenHeight = metrics.heightPixels + getNavigationBarHeight(context)
            val screenWidth = metrics.widthPixels

            infoParts.add(Pair("OS", "android"))

            var date: Date? = Date(System.currentTimeMillis())
            // Locale.ENGLISH keeps the digits and format stable whatever the device language.
            // SystemClock.uptimeMillis counts milliseconds since boot, not including deep sleep.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH)
            val systemUptime = SystemClock.uptimeMillis()

            infoParts.add(Pair("CURRENT_TIME", sdf.format(date)))
            infoParts.add(Pair("SYSTEM_UPTIME", systemUptime.toString()))
            infoParts.add(Pair("Locale", Resources.getSystem().configuration.locale.toString()))

            try {
                val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
                infoParts.add(Pair("Version", version.toString()))
            } catch (exception: Exception) {
                FileLogger().logError(exception.message, "General2", exception)
            }

            infoParts.add(Pair("System_Name", "Android"))
            infoParts.add(Pair("System_Version", Build.VERSION.RELEASE.toString()))
            infoParts.add(Pair("Window_Width", "" + screenWidth))
            infoParts.add(Pair("Window_Height", "" + screenHeight))
            // The "" + prefix turns the nullable result into a non-null String, as Pair<String,
            // String> requires.
            infoParts.add(Pair("Available_Memory", "" + formatAvailableMemory(context)))
            infoParts.add(Pair("Total_Memory", ""+formatTotalMemory(context)))

            if (UserManager().isLoggedIn(context)) {
                infoParts.add(Pair("mobile", DatabaseHelper().loadUser(context).resolveDeviceId(context)))
                try {
                    val jwt = JWT(DatabaseHelper().getToken(context))
                    // The expiry is stored as the Date's default text form, unlike buildUserInfo,
                    // which puts the Date object itself.
                    infoParts.add(Pair("expiresAt", jwt.expiresAt.toString()))
                    infoParts.add(Pair("scope", DatabaseHelper().loadUser(context).language))
                    infoParts.add(Pair("avc-id", DatabaseHelper().loadUser(context).appName))
                } catch (exception: Exception) {
                    FileLogger().logError(exception.message, "General3", exception)
                }
            }
        } catch (exception: Exception) {
            FileLogger().logError(exception.message, "General6", exception)
        }
        return infoParts
    }



    /**
     * Reads a raw resource into a buffer sized by available() and decodes it as UTF-8. The
     * resource is opened before the try, so an unknown resourceId throws
     * Resources.NotFoundException to the caller, while read or decode failures are logged and give
     * null.
     */
    fun readRawResource(context: Context, resourceId: Int): String? {
        val inputStream = context.resources.openRawResource(resourceId)
        return try {
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()
            val charset: Charset = Charset.forName("UTF-8")

            String(buffer, charset)
        } catch (exception: Exception) {
            FileLogger().logError(exception.message, "General4", exception)
            null
        }
    }

}
