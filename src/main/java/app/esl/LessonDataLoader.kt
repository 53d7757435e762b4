/*
 * Loads lesson, metadata and translation XML for an id as text. When logged in, encrypted bytes
 * are fetched with the bearer token through downloadBytes. They are stored Base64-encoded in
 * preferences under id, "meta_data_"+id or "fa_"+id, then decrypted by decryptLesson. When logged
 * out, plain text comes from the skip URL through executeRequest with no headers.
 */
package app.esl

import android.content.Context
import android.util.Base64
import app.calendar.Header
import app.database.DatabaseHelper
import com.garvodex.base.utils.AppConfig
import com.garvodex.base.utils.AppPreferences
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.UserManager
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class LessonDataLoader {

	/**
	 * The returned user name is read as the Base64 form of the AES key.
	 */
	fun getEncryptionKey(context: Context): String {
		return UserManager().getUserName(context)
	}

		/**
		 * AES-CBC needs a 16-byte IV, and the same decoded bytes serve as key and IV, so they must
		 * be exactly 16 bytes. Any failure prints the stack trace and returns null.
		 */
		fun decryptLesson(context: Context, inputBytes: ByteArray?): String? {
			try {
				// the decoded key also serves as the IV
				val raw: ByteArray = Base64.decode(getEncryptionKey(context), Base64.DEFAULT)
				val ivSpec = IvParameterSpec(raw)
				val skeySpec = SecretKeySpec(raw, "AES")
				val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
				cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec)
				val blockSize = cipher.blockSize
				val decipher: ByteArray = cipher.doFinal(inputBytes)
				FileLogger().logMessage("decrypt Lesson data", "load_time")
				return decipher.toString(Charsets.UTF_8)
			} catch (e: Exception) {
				e.printStackTrace()
			}
			return null
		}

		/**
		 * When logged in, id "7" fetches ".../v3/esl-lesson/7.xml" and caches it under key "7".
		 * Null from downloadBytes returns null; an empty array skips caching but still goes to
		 * decryption.
		 */
		fun loadLesson(context: Context, id: String): String? {
			// downloadBytes leaves this shared clientId in place, whereas executeRequest replaces
			// it with the status code.
			AppConfig.accessor.clientId = "106"
			var baseurl: String;
			var encripted: ByteArray?
			val headers: MutableList<Header> = ArrayList()
			if (!UserManager().isLoggedOut(context)){
				baseurl = ApiClient().getApiBaseUrl(context) + "v3/esl-lesson/" + id + ".xml"
				headers.add(Header("Authorization",  DatabaseHelper().getBearerToken(context)))
				encripted = ApiClient().downloadBytes(context, null, null, headers, "GET", baseurl)
				if (encripted == null) {
					return null
				}
				if (encripted.size != 0){
					// Writes once, then checks up to four times, rewriting while the read returns
					// null. At most five writes happen.
					AppPreferences(context).writePref(context, id, id, Base64.encodeToString(encripted, Base64.DEFAULT))
					for (i in 3 downTo 0){
						if (AppPreferences(context).readPref(context, id, id) == null){
							AppPreferences(context).writePref(context, id, id, Base64.encodeToString(encripted, Base64.DEFAULT))
						}else{
							break;
						}
					}
				}
			} else {
				baseurl = ApiClient().getApiBaseUrl(context) + id + ".xml"
				return ApiClient().executeRequest(context, null, null, headers, "GET", baseurl)
			}
			return decryptLesson(context, encripted)
		}

	/**
	 * Unlike loadLesson, an empty download returns "" undecrypted. When logged out, the path lacks
	 * the "v3/" prefix.
	 */
	fun loadMetadata(context: Context, id: String): String? {
		AppConfig.accessor.clientId = "123"
		var baseurl: String;
		var encripted: ByteArray?
		val headers: MutableList<Header> = ArrayList()
		if (!UserManager().isLoggedOut(context)){
			baseurl = ApiClient().getApiBaseUrl(context) + "v3/esl-metadata/" + id + ".xml"
			headers.add(Header("Authorization",  DatabaseHelper().getBearerToken(context)))
			encripted = ApiClient().downloadBytes(context, null, null, headers, "GET", baseurl)
			if (encripted == null) {
				return null
			}
			if (encripted.size != 0){
				AppPreferences(context).writePref(context, "meta_data_" + id, "meta_data_" + id, Base64.encodeToString(encripted, Base64.DEFAULT))
				for (i in 3 downTo 0){
					if (AppPreferences(context).readPref(context, "meta_data_" + id, "meta_data_" + id) == null){
						AppPreferences(context).writePref(context, "meta_data_" + id, "meta_data_" + id, Base64.encodeToString(encripted, Base64.DEFAULT))
					}else{
						break;
					}
				}
			}else{
				return ""
			}
			return decryptLesson(context, encripted)
		} else {
			baseurl = ApiClient().getApiBaseUrl(context) + "esl-metadata/" + id + ".xml"
			return ApiClient().executeRequest(context, null, null, headers, "GET", baseurl)
		}
	}

	/**
	 * Works like loadLesson with the "v3/esl-translate/" path and the "fa_" key. When logged out,
	 * it fetches "fa_"+id+".xml".
	 */
	fun loadTranslation(context: Context, id: String): String? {
		AppConfig.accessor.clientId = "123"
		var baseurl: String;
		var encripted: ByteArray?
		val headers: MutableList<Header> = ArrayList()
		if (!UserManager().isLoggedOut(context)){
			baseurl = ApiClient().getApiBaseUrl(context) + "v3/esl-translate/" + id + ".xml"
			headers.add(Header("Authorization",  DatabaseHelper().getBearerToken(context)))
			encripted = ApiClient().downloadBytes(context, null, null, headers, "GET", baseurl)
			if (encripted == null) {
				return null
			}
			if (encripted.size != 0){
				AppPreferences(context).writePref(context, "fa_" + id, "fa_" + id, Base64.encodeToString(encripted, Base64.DEFAULT))
				for (i in 3 downTo 0){
					if (AppPreferences(context).readPref(context, "fa_" + id, "fa_" + id) == null){
						AppPreferences(context).writePref(context, "fa_" + id, "fa_" + id, Base64.encodeToString(encripted, Base64.DEFAULT))
					}else{
						break;
					}
				}
			}
		} else {
			baseurl = ApiClient().getApiBaseUrl(context) + "fa_" + id + ".xml"
			return ApiClient().executeRequest(context, null, null, headers, "GET", baseurl)
		}
		return decryptLesson(context, encripted)
	}

	/**
	 * Caches the encrypted translation under "fa_"+id without decrypting or returning it. When
	 * logged out, it does nothing.
	 */
	fun preloadTranslation(context: Context, id: String) {
		AppConfig.accessor.clientId = "123"
		var baseurl: String;
		var encripted: ByteArray
		val headers: MutableList<Header> = ArrayList()
		if (!UserManager().isLoggedOut(context)) {
			baseurl = ApiClient().getApiBaseUrl(context) + "v3/esl-translate/" + id + ".xml"
			headers.add(Header("Authorization", DatabaseHelper().getBearerToken(context)))
			encripted = ApiClient().downloadBytes(context, null, null, headers, "GET", baseurl) ?: return
			if (encripted.size != 0) {
				AppPreferences(context).writePref(
					context,
					"fa_" + id,
					"fa_" + id,
					Base64.encodeToString(encripted, Base64.DEFAULT)
				)
				for (i in 3 downTo 0) {
					if (AppPreferences(context).readPref(
							context,
							"fa_" + id,
							"fa_" + id
						) == null
					) {
						AppPreferences(context).writePref(
							context,
							"fa_" + id,
							"fa_" + id,
							Base64.encodeToString(encripted, Base64.DEFAULT)
						)
					} else {
						break;
					}
				}
			}
		}
	}
}
