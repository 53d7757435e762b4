/*
 * Reads two asset files of key=value lines into process-wide state and exposes them alongside a
 * set of shared mutable settings. Constructing an AppConfig loads the "env" asset into the
 * companion's config and the "version_info" asset into versionInfo. The getters retry the env load
 * whenever config is still null, so a failed first load is attempted again on later calls. Because
 * config and versionInfo live in the companion, every instance reads and overwrites the same
 * values. The remaining methods are small helpers for expiry timestamps, JSON keys, device id
 * lookup and image paths.
 */
package com.garvodex.base.utils

import android.content.Context
import android.media.MediaPlayer
import app.esl.ApiClient
import com.garvodex.base.model.GarvoDexData
import com.garvodex.base.model.GarvoDexMetaData
import com.garvodex.base.model.GarvoDexTranslateData
import com.garvodex.base.model.Lesson
import com.google.firebase.analytics.FirebaseAnalytics
import config.EnvConfig
import app.database.DatabaseHelper
import org.json.JSONObject
import java.io.IOException

class AppConfig(baseContext: Context) {

    init {
        loadEnv(baseContext)
        loadVersionInfo(baseContext)
    }


    /**
     * Reads the whole asset into one buffer sized by available(), splits it into lines and each
     * line at "=", and copies the six recognised keys into a fresh EnvConfig. Unknown keys are
     * ignored. config is replaced only after the loop finishes, so an IOException leaves the
     * earlier value, or null, in place.
     */
    private fun loadEnv(context: Context) {
        try {
            val inputStream = context.assets.open("env")
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()
            val content =
                String(buffer, charset = Charsets.UTF_8) // Convert byte array to string
            val hash = EnvConfig()

            // dropLastWhile removes trailing empty pieces, so a final newline does not yield an
            // extra empty line.
            val lines = content.split("\n").dropLastWhile { it.isEmpty() }
                .toTypedArray() // Split the content by newline
            for (line in lines) {
                // A line such as "SANDBOX=" splits to ["SANDBOX", ""], dropLastWhile leaves one
                // piece, and the size check below skips it.
                val kv = line.split("=").dropLastWhile { it.isEmpty() }
                    .toTypedArray() // Split by "=" character
                if (kv.size < 2) continue
                if (kv[0].contentEquals("CLIENT_ID")) {
                    // The trim drops spaces and control characters at both ends, so "CLIENT_ID=
                    // abc \r" stores "abc".
                    hash.setClientId(kv[1].trim { it <= ' ' })
                } else if (kv[0].contentEquals("SERVICE_URL")) {
                    hash.setServiceUrl(kv[1].trim { it <= ' ' })
                } else if (kv[0].contentEquals("AUTH_URL")) {
                    hash.setAuthUrl(kv[1].trim { it <= ' ' })
                } else if (kv[0].contentEquals("DEBUG")) {
                    hash.setDebug(kv[1].trim { it <= ' ' })
                } else if (kv[0].contentEquals("SANDBOX")) {
                    hash.setSandbox(kv[1].trim { it <= ' ' })
                }
                else if (kv[0].contentEquals("REFERRAL")) {
                    hash.setReferral(kv[1].trim { it <= ' ' })
                }
            }
            // Store the hash in memory for later use
            config = hash
        } catch (ex: IOException) {
            FileLogger().logError(ex.message, "Classes3", ex)
        }
    }


    /**
     * Returns the REFERRAL value. If the load fails and config stays null, the !! throws, and the
     * catch turns that into a logged null.
     */
    fun getStoreName(baseContext: Context): String? {
        try {
            if (config == null) {
                loadEnv(baseContext)
            }
            return config!!.getReferral()
        }catch (e:Exception)
        {
            FileLogger().logError(e.message, "Classes2", e)
            return null
        }
    }

    /**
     * Returns AUTH_URL, loading env first when no earlier load succeeded; a failed load gives null
     * through the safe call.
     */
    fun getConfigA(baseContext: Context): String? {
        if (config == null) {
            loadEnv(baseContext)
        }
        return config?.getAuthUrl()
    }

    fun getConfigB(baseContext: Context): String? {
        if (config == null) {
            loadEnv(baseContext)
        }
        return config?.getClientId()
    }
    fun getBaseUrl(baseContext: Context): String? {
        if (config == null) {
            loadEnv(baseContext)
        }
        return config?.getServiceUrl()
    }

    /**
     * Stores an absolute expiry in Unix seconds as a string. For example, now = 1,000,000 s and
     * validity 3600 give "1003600".
     */
    fun saveExpiryTime(context: Context, validityInSeconds: Long) {
        val currentTimeInSeconds = System.currentTimeMillis() / 1000
        val expirationTimeInSeconds = currentTimeInSeconds + validityInSeconds
        AppPreferences(context).setExDate(
            expirationTimeInSeconds.toString()
        )
    }


    /**
     * Collects key names in the order JSONObject.keys() yields them; an empty object gives an
     * empty list.
     */
    fun getJsonKeys(jsonObject: JSONObject): List<String?> {
        val keys: MutableList<String?> = ArrayList<String? >()
        val iterator = jsonObject.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            keys.add(key)
        }
        return keys
    }


    /**
     * Prefers the id in the stored user record and falls back to the preference value only when
     * that id is empty; the !! throws if the preference is null.
     */
    fun getDeviceId(context: Context):String
    {
        val loadedValue = DatabaseHelper().loadUser(context).deviceId
        if (loadedValue.isEmpty()) {
            return AppPreferences(context).verifieId!!
        }
        return loadedValue
    }

    /**
     * No separator is inserted, so the base must already end with "/". For example, base
     * ".../img/" and number "42" give ".../img/42.jpg".
     */
    fun buildImagePath(context: Context, number: String): String {
        // Get the cached URL from ApiClient
        val baseUrl = ApiClient().getCachedBaseUrl(context)

        // Concatenate the number and the .jpg extension
        val imageName = "$number.jpg"

        // Create the full file path
        return baseUrl + imageName
    }

    /**
     * Returns the value from the last successful loadVersionInfo, or an empty string if none
     * succeeded.
     */
    fun getCachedVersionInfo(): String {
        return versionInfo
    }



    /**
     * Uses the same key=value parsing as loadEnv but keeps only VERSION_INFO. A later matching
     * line overwrites an earlier one, and an IOException leaves versionInfo unchanged.
     */
    fun loadVersionInfo(baseContext: Context) {
        try {
            val inputStream = baseContext.assets.open("version_info")
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()
            val content = String(buffer, charset = Charsets.UTF_8)
            val hash = content.split("\n").dropLastWhile { it.isEmpty() }
                for (line in hash) {
                    val kv = line.split("=").dropLastWhile { it.isEmpty() }
                        .toTypedArray() // Split by "=" character
                    if (kv.size < 2) continue
                    if (kv[0].contentEquals("VERSION_INFO")) {
                        versionInfo = kv[1].trim { it <= ' ' }
                    }
                }
        } catch (ex: IOException) {
            FileLogger().logError(ex.message, "Classes4", ex)
        }
    }



     /**
      * True only when DEBUG was read as exactly "true", compared case-sensitively. A missing
      * config or any exception gives false.
      */
     fun isFlagEnabled(baseContext: Context): Boolean {
        try {
            if (config == null) {
                loadEnv(baseContext)
            }
           return config?.getDebug() == "true"
        }catch (e:Exception)
        {
            FileLogger().logError(e.message, "Classes1", e)
            return false
        }
    }

    companion object {
        /** The companion itself, under the name that callers use. */
        @JvmField val accessor = this

        /**
         * Process-wide mutable settings. Any code can reassign the var fields, and every reader
         * sees the change.
         */
        var garvoDexTranslateData: GarvoDexTranslateData? = null
        var analytics: FirebaseAnalytics? = null
        var mediaPlayer: MediaPlayer? = null
        var retryLimit: Int =3
        var batchSize: Int = 5
        var pageSize: Int = 15
        /**
         * 10 × 1024 × 1024 = 10,485,760 bytes.
         */
        val maxFileSize: Int = 10 * 1024 * 1024
        private const val requestTimeout: Long = 30000
        /**
         * 2 × 1024 × 1024 = 2,097,152 bytes.
         */
        val maxCacheBytes: Long = 2 * 1024 * 1024
        var pollInterval: Long = 10000
        /**
         * 120000 + 2000 = 122000.
         */
        var sessionTimeout: Long = 120000 + 2000
        var connectTimeout: Int = 15000
        var chunkSize: Int = 1300
        var supportEmail: String = "support@vendor.example"
        var ioBufferSize: Int = 20480
        var rootIneligibleUrl: String = "https://vendor.example/docs/root-ineligible-device/"
        var landingXmlPath: String = "app-files/GarvoDexInAppLanding.xml"
        var onboardingXmlPath: String = "app-files/GarvoDexOnboardingQuestionsXML.xml"
        var cdnCheckXmlPath: String = "app-files/GarvoDexCDNCheck.xml"
        var eapUrl: String = "https://vendor.example/eap"
        var appUuid: String = "YOUR_APP_UUID"
        var clientId = ""
        var serviceUrl = ""
        var testMarker = "testisbest"
        var isPremium = false
        var loggedIn = false

        var ready = false

        var garvoDexData: GarvoDexData? = null

        var garvoDexMetaData: GarvoDexMetaData? = null
        var lesson: Lesson? = null
        var enabled = false
        /** Set when the lesson screen is destroyed. */
        var lessonClosed = false
        /**
         * Only this class can assign it, through loadEnv; other code can only read it.
         */
        var config: EnvConfig? = null
            private set
        /**
         * Only loadVersionInfo assigns it; it stays empty until a VERSION_INFO line is read.
         */
        var versionInfo: String = ""
            private set
    }

}
