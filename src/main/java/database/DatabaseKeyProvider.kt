package database

import android.content.Context
import app.database.DeviceIds

/**
 * The key of the databases that older versions kept encrypted: the device id, the key that the
 * app's local encryption (AesCipher) uses.
 */
class DatabaseKeyProvider {
    fun getKey(context: Context): String = DeviceIds().getDeviceId(context)
}
