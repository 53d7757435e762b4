package app.calendar

import android.content.Context
import app.database.DatabaseHelper

class AppInfo {
    var appName: String = ""
    /**
     * When empty, resolveDeviceId falls back to DatabaseHelper but never writes the result back
     * here.
     */
    var deviceId: String = ""
    var platform: String = ""
    var language: String = ""
    var region: String = ""
    var appVersion: String = ""

    /**
     * Returns [deviceId], or the value from [DatabaseHelper] when it is empty.
     */
    fun resolveDeviceId(context: Context): String =
        if (deviceId.isNotEmpty()) deviceId else DatabaseHelper().getUserMobile(context)
}
