/*
 * Fetches the landing XML with a header-less GET on the cached image base URL plus landingXmlPath,
 * returning the body or "".
 */
package app.esl

import android.content.Context
import app.calendar.Header
import com.garvodex.base.utils.AppConfig

class ConfigLoader {

	fun loadConfig(context: Context): String {
		AppConfig.accessor.clientId = "109"
		val headers: MutableList<Header> = ArrayList()
		val baseurl = ApiClient().getCachedBaseUrl(context) + AppConfig.accessor.landingXmlPath
		return ApiClient().executeRequest(context, null, null, headers, "GET", baseurl)
	}

}
