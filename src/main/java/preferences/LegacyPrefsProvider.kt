package preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's default shared preferences file (package name + "_preferences"), where older
 * versions kept every setting.
 */
object LegacyPrefsProvider {
    @JvmStatic
    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
}
