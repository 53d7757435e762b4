/*
 * Builds an uppercase hex MD5 identifier from the Android ID joined with the manufacturer, model
 * and display build strings. The result lives in a companion field, so every DeviceIds instance
 * shares one value and only the first successful call does the hashing. getAndroidId reads the raw
 * setting on its own and never touches the cache.
 */
package app.database

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.garvodex.base.utils.FileLogger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class DeviceIds {

    companion object {
        /**
         * Shared by all instances; an empty string counts as unset, so a failed hash is tried
         * again on the next call.
         */
        private var cachedDeviceId: String? = null
    }

    /**
     * Returns 32 uppercase hex characters for the 16-byte digest, or an empty string if MD5 is
     * unavailable.
     */
    private fun md5Hex(s: String): String {
        var hexString = ""
        try {
            val md = MessageDigest.getInstance("MD5")
            md.update(s.toByteArray())
            val digest = md.digest()
            val hexStringBuffer = StringBuffer()
            for (i in digest.indices)
                // %02X pads each byte to two digits, so byte 10 becomes "0A" and every byte adds
                // exactly two characters.
                hexStringBuffer.append(String.format("%02X", digest[i]))
            hexString = hexStringBuffer.toString()
        } catch (ex: NoSuchAlgorithmException) {
            FileLogger().logError(ex.message, "Utils1", ex)
            ex.printStackTrace()
        }
        return hexString
    }

    fun getAndroidId(context: Context): String {
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }

    // Stable device identifier: MD5 of the Android ID plus build info, cached after the first call.
    fun getDeviceId(context: Context): String {
        if (cachedDeviceId.isNullOrEmpty()) {
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            cachedDeviceId = md5Hex(androidId + Build.MANUFACTURER + Build.MODEL + Build.DISPLAY)
        }
        return cachedDeviceId!!
    }
}
