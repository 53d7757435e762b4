/*
 * Sends this package's HTTP requests through OkHttp, instrumented by Firebase Performance, and
 * chooses base URLs by login state. executeRequest and downloadBytes each log the path, start a
 * background public-IP lookup and log the transport. They then send one built request up to three
 * times, pausing two seconds after a failed status. Status results go into shared
 * AppConfig.accessor fields (clientId, serviceUrl) that other code can read after a call.
 * getCachedBaseUrl keeps its value in a companion field until clearCache.
 */
package app.esl

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import app.calendar.Header
import app.database.DatabaseHelper
import com.garvodex.base.utils.AppConfig
import com.garvodex.base.utils.AppPreferences
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.UserManager
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.net.URL
import java.net.URLConnection
import java.nio.charset.StandardCharsets
import java.util.Scanner
import java.util.concurrent.TimeUnit

class ApiClient {


	/**
	 * When logged in, a non-empty voiceDns preference wins over the config base URL plus
	 * "v3/esl-lesson/". When logged out, the skipUrl preference is used as is.
	 */
	private fun lessonBaseUrl(context: Context): String? {
		return if (!UserManager().isLoggedOut(context)) {
			val dns = AppPreferences(context).voiceDns
			if (!dns.isNullOrEmpty()) dns
			else AppConfig(context).getBaseUrl(context) + "v3/esl-lesson/"
		} else {
			AppPreferences(context).skipUrl
		}
	}

	/**
	 * Companion fields are shared by every ApiClient instance in the process.
	 */
	companion object {
		private var cachedBaseUrl: String? = null
		private var cachedHost: String? = null

		/**
		 * Reads the whole reply of a public IP echo service and logs it under the "ip" tag. Any
		 * failure is swallowed, so the lookup cannot affect the request that started it.
		 */
		private fun fetchPublicIp() {
			try {
				val connection =
					FirebasePerfUrlConnection.instrument(URL("https://api.ipify.org").openConnection()) as URLConnection
				connection.setRequestProperty(
					"User-Agent",
					"Mozilla/5.0"
				)
				val inputStream = connection.getInputStream()
				// The "\A" delimiter makes next() return the entire stream as one token; an empty
				// stream yields null.
				val s: String? = inputStream.use { Scanner(it, "UTF-8").useDelimiter("\\A").let { sc -> if (sc.hasNext()) sc.next() else null } }
				inputStream.close()
				if (s == null || s.isEmpty()) return
				FileLogger().logMessage(s, "ip")
			} catch (e: Exception) {
			}
		}
	}

	/**
	 * Starts a new thread per request and does not wait for it, so the IP line may be logged after
	 * the request's own lines.
	 */
	private fun startIpLookup(context: Context) {
		Thread {
			fetchPublicIp()
		}.start()
	}

	/**
	 * Logs only the first transport found, in the order cellular, wifi, ethernet. Other
	 * transports, null capabilities or API levels below M log nothing.
	 */
	private fun logNetworkTransport(context: Context) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
				val nc = cm.getNetworkCapabilities(cm.activeNetwork)
				if (nc != null) {
					if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
						FileLogger().logMessage("TRANSPORT_CELLULAR", "NetworkCapabilities")
						return
					}
					if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
						FileLogger().logMessage("TRANSPORT_WIFI", "NetworkCapabilities")
						return
					}
					if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
						FileLogger().logMessage("TRANSPORT_ETHERNET", "NetworkCapabilities")
					}
				}
			}
		} catch (e: Exception) {
		}
	}

	/**
	 * The CDN check XML is never served from OkHttp's disk cache; every other URL may be.
	 */
	private fun isCacheAllowed(baseurl: String): Boolean {
		return !baseurl.contains("app-files/GarvoDexCDNCheck.xml")
	}

	/**
	 * Values are used as milliseconds. Only URLs containing "passwordless/start" get
	 * sessionTimeout.
	 */
	private fun getTimeoutMillis(baseurl: String): Long {
		return if (baseurl.contains("passwordless/start"))
			AppConfig.accessor.sessionTimeout
		else
			AppConfig.accessor.pollInterval
	}




	/**
	 * Posts a JSON body with client_id, username, refresh_token and avc_auth_id to config A's
	 * "oauth/access_token" and returns the response text. An exception while building the body is
	 * logged and yields "". The clientId written first is replaced by the status code once
	 * executeRequest gets a response.
	 */
	fun requestAccessToken(context: Context): String {
		AppConfig.accessor.clientId = "120"
		try {
			val headers: MutableList<Header> = ArrayList()
			headers.add(Header("Content-Type", "application/json"))
			headers.add(Header("Authorization", DatabaseHelper().getBearerToken(context)))
			val JSONObjectResult = JSONObject()
			JSONObjectResult.put("client_id", AppConfig(context).getConfigB(context))
			JSONObjectResult.put("username", DatabaseHelper().getUserMobile(context))
			JSONObjectResult.put("refresh_token", DatabaseHelper().getUserField2(context))
			JSONObjectResult.put("avc_auth_id", UserManager().getSmsUserId(DatabaseHelper().getBearerToken(context)))
			val auth = JSONObjectResult.toString()
			val JSON = "application/json".toMediaTypeOrNull()!!
			val method = "POST"
			val baseurl = AppConfig(context).getConfigA(context) + "oauth/access_token"
			return executeRequest(context, auth, JSON, headers, method, baseurl)
		} catch (e: Exception) {
			FileLogger().logError(e.message, "Base5", e)
		}
		return ""
	}

	/**
	 * Returns the body text for 200 and 304, and the body of a 400 at once; a 403 stops with ""
	 * and no failure event. A 401 sets serviceUrl to "401" and stops; any other status tracks
	 * "avc_api_failed", closes the body and retries after 2 s. Example: 500, 500, 200 gives two
	 * events, two pauses, then the third body. An error outside the loop sets serviceUrl to "408"
	 * and returns "".
	 */
	fun executeRequest(context: Context, data: String?, JSON: MediaType?, headers: List<Header>, method: String, baseurl: String): String {

		var json = ""
		var response: Response? = null

		try {
			if (AppConfig(context).isFlagEnabled(context)) {
				Log.d(AppConfig.accessor.testMarker, baseurl)
			}
			// Only the last segment is logged, e.g. ".../oauth/access_token" logs
			// "path:access_token".
			FileLogger().logMessage(
				"path:" + baseurl.substring(baseurl.lastIndexOf('/') + 1), "OkHttp1"
			)
			if (data != null) {
				var logdata = data
				if (logdata.contains("refresh_token")) {
					val index = logdata.indexOf("refresh_token")
					// mask the whole token value up to its closing quote
					val end = logdata.indexOf('"', index + 16).let { if (it < 0) logdata.length else it }
					// index + 16 skips the 13 letters and the three characters ":" of compact
					// JSON. For {"refresh_token":"abc123"}, the value starts at 18 and the quote
					// is at 24, so the log shows ten asterisks whatever the token length.
					logdata = logdata.replaceRange(index + 16, end, "*".repeat(10))
					FileLogger().logMessage("body:$logdata", "OkHttp2")
				} else {
					FileLogger().logMessage("body:$data", "OkHttp2")
				}
			}

			startIpLookup(context)
			logNetworkTransport(context)

			val allowCache = isCacheAllowed(baseurl)
			val timeout = getTimeoutMillis(baseurl)
			FileLogger().logMessage("OkHttp_timeout:$timeout", "OkHttp2")

			// A new client is built per call, so the timeout and cache choice apply to this
			// request only.
			val builder = OkHttpClient.Builder()
				.connectTimeout(timeout, TimeUnit.MILLISECONDS)
				.writeTimeout(timeout, TimeUnit.MILLISECONDS)
				.readTimeout(timeout, TimeUnit.MILLISECONDS)
			if (allowCache) {
				builder.cache(okhttp3.Cache(context.cacheDir, AppConfig.accessor.maxCacheBytes))
			}
			val client = builder.build()

			// A null data gives no body, which OkHttp requires for GET; Cache-Control is appended
			// after the caller's headers.
			val builderRequst = Request.Builder()
				.url(baseurl)
				.method(method, data?.toRequestBody(JSON))
			for (header in headers) {
				if (header.name.equals("Authorization") && header.value!!.isNotEmpty()) {
					builderRequst.addHeader(header.name ?: "", header.value ?: "")
				} else {
					builderRequst.addHeader(header.name ?: "", header.value ?: "")
				}
			}
			builderRequst.addHeader("Cache-Control", "private, must-revalidate")
			val request: Request = builderRequst.build()
			var sleep = false
			var success = false

			// sleep is set only by a failed status, so an attempt after an exception pauses only
			// if an earlier status failed.
			for (retry in 0..2) {
				try {
					FileLogger().logMessage("try-$retry", "OkHttp")
					if (sleep) {
						Thread.sleep(2000)
					}
					response = FirebasePerfOkHttpClient.execute(client.newCall(request))
					AppConfig.accessor.clientId = response.code.toString()

					FileLogger().logMessage(
						"response.code:" + response.code, "OkHttp3"
					)
					when (response.code) {
						403 -> {
							response.close()
							response = null
							success = true
						}
						400 -> {
							return response.body!!.bytes().toString(charset = StandardCharsets.UTF_8)
						}
						200 -> success = true
						304 -> success = true
						else ->
							when (response.code) {
								401 -> {
									AppConfig.accessor.serviceUrl = "401"
									response.close()
									response = null
									break
								}
							}
					}
					if (!success) {
						FirebaseHelper().trackEvent(context, "avc_api_failed", baseurl)
						response!!.body!!.close()
						sleep = true
					} else {
						break;
					}
				} catch (e: Exception) {
					FileLogger().logError("try-"+retry + "-exception:" + e.message, "OkHttp", e)

				}
			}
			// After three failed statuses response still points at a closed response, so success
			// decides whether the body is read.
			if (response != null && success) {
				json = response.body!!.bytes().toString(charset = StandardCharsets.UTF_8)
			}
			if (!success) {
				FirebaseHelper().trackEvent(context, "avc_api_failed", baseurl)
			}
		} catch (e: Exception) {
			FileLogger().logError(e.message, "Base2", e)
			AppConfig.accessor.serviceUrl = "408"
			FileLogger().logMessage("error:" + e.message, "OkHttp4")
		}
		return json;
	}

	/**
	 * Uses a default client with no custom timeout or cache and records the status in serviceUrl.
	 * 200 returns the body bytes; 500, 403 and 401 end with a null response and so return null.
	 * 404 returns an empty array; other statuses retry after 2 s. If every attempt throws, the
	 * result is null, while an outer error returns an empty array with serviceUrl "408".
	 */
	fun downloadBytes(context: Context, data: String?, JSON: MediaType?, headers: List<Header>, method: String, baseurl: String): ByteArray? {
		var json: ByteArray = ByteArray(0)
		var response: Response? = null

		try {
			val client = OkHttpClient()

			val builderRequst = Request.Builder()
				.url(baseurl)
				.method(method, data?.toRequestBody(JSON))
			for (header in headers) {
				if (header.name.equals("Authorization") && header.value!!.isNotEmpty()) {
					builderRequst.addHeader(header.name ?: "", header.value ?: "")
				} else {
					builderRequst.addHeader(header.name ?: "", header.value ?: "")
				}
			}
			if (AppConfig(context).isFlagEnabled(context)) {
				Log.d(AppConfig.accessor.testMarker, baseurl)
			}
			FileLogger().logMessage(
				"path:" + baseurl.substring(baseurl.lastIndexOf('/') + 1), "OkHttp5"
			)
			FileLogger().logMessage("body:$data", "OkHttp6")
			startIpLookup(context)
			logNetworkTransport(context)
			val request: Request = builderRequst.build()
			var sleep = false
			var success = false

			for (retry in 0..2) {
				try {
					FileLogger().logMessage("try-$retry", "OkHttp")
					if (sleep) {
						Thread.sleep(2000)
					}
					response = FirebasePerfOkHttpClient.execute(client.newCall(request))
					AppConfig.accessor.serviceUrl = response.code.toString()
					FileLogger().logMessage(
						"response.code:" + response.code, "OkHttp7"
					)
					when (response.code) {
						500 -> {
							response.close()
							response = null
							success = true
						}
						403 -> {
							response.close()
							response = null
							success = true
						}
						200 -> success = true
						401 -> {
							AppConfig.accessor.serviceUrl = "401"
							response.close()
							response = null
							break;
						}
						404 -> return response.use { ByteArray(0) }
					}
					if (!success) {
						response!!.body!!.close()
						sleep = true
					} else {
						break;
					}
				} catch (e: Exception) {
					FileLogger().logError("try-"+retry + "-exception:" + e.message, "OkHttp", e)
				}
			}
			return if (response != null) response.body!!.bytes() else null
		} catch (e: Exception) {
			FileLogger().logError(e.message, "Base3", e)
			AppConfig.accessor.serviceUrl = "408"
			Log.d(AppConfig.accessor.testMarker, "OkHttp_error:" + e.message)
			FileLogger().logMessage("error:" + e.message, "OkHttp8")
		}
		return json
	}

	fun getBaseUrl(context: Context): String {
		return AppConfig(context).getBaseUrl(context)!!
	}

	/**
	 * When logged in, imgDns is read once and kept until clearCache or while it stays empty. When
	 * logged out, skipUrl is returned uncached, so a later login still reads imgDns.
	 */
	fun getCachedBaseUrl(context: Context): String? {
		if (cachedBaseUrl.isNullOrEmpty()) {
			if (!UserManager().isLoggedOut(context)) {
				cachedBaseUrl = AppPreferences(context).imgDns
			} else {
				return AppPreferences(context).skipUrl.toString()
			}
		}
		return cachedBaseUrl
	}

	/**
	 * For id "12" and no voiceDns, this gives the base URL followed by "v3/esl-lesson/12.m4a".
	 */
	fun getAudioUrl(context: Context, id: String): String {
		return lessonBaseUrl(context) + id + ".m4a"
	}

	/**
	 * Makes the same login choice as lessonBaseUrl, without the voiceDns override. If the first
	 * lookup throws, it is repeated once and a second exception reaches the caller.
	 */
	fun getApiBaseUrl(context: Context): String? {
		try {
			if (!UserManager().isLoggedOut(context)) {
				return AppConfig(context).getBaseUrl(context)
			} else {
				return AppPreferences(context).skipUrl
			}
		} catch (e: Exception) {
			if (!UserManager().isLoggedOut(context)) {
				return AppConfig(context).getBaseUrl(context)
			} else {
				return AppPreferences(context).skipUrl
			}
		}
	}

	/**
	 * On API 23 and above only wifi or cellular counts, so ethernet alone gives false. Below 23, a
	 * network that is still connecting already counts.
	 */
	fun isNetworkAvailable(context: Context): Boolean {
		val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

		if (Build.VERSION.SDK_INT >= 23) {
			val network = cm.activeNetwork ?: return false
			val capabilities = cm.getNetworkCapabilities(network)
			return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
					capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
		} else {
			val activeNetwork = cm.activeNetworkInfo
			return activeNetwork != null && activeNetwork.isConnectedOrConnecting
		}
	}


	/**
	 * Makes the next getCachedBaseUrl reread preferences.
	 */
	fun clearCache() {
		cachedBaseUrl = null
		cachedHost = null
	}
}
