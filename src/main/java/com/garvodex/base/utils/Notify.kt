/*
 * Schedules notifications through WorkManager, opens tracking links, and reports notification
 * statistics. scheduleNotification serializes a NotificationConfig into the work's input data for
 * NotificationWorker and tags the request so cancelWorkByTag can remove it. Tracking-link requests
 * and stat sends run on the instance's single background thread. Each stat is stored through
 * EventDatabaseHelper before sending, and sendPendingStats feeds trackers read back from
 * EventDatabaseHelper through the same path.
 */
package com.garvodex.base.utils

import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.garvodex.base.base.NotificationConfig
import com.google.common.reflect.TypeToken
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.google.gson.Gson
import app.database.EventDatabaseHelper
import app.calendar.Header as HttpHeader
import app.calendar.NotificationTracker
import app.calendar.UtmTags
import network.StatSender
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

class Notify {
	private val executor = Executors.newSingleThreadExecutor()

	/**
	 * Produces the byte form that NotificationWorker.deserializeConfig reads back with
	 * ObjectInputStream.
	 */
	private fun serialize(serializable: Serializable): ByteArray {
		val byteArrayOutputStream = ByteArrayOutputStream()
		val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
		objectOutputStream.writeObject(serializable)
		objectOutputStream.flush()
		return byteArrayOutputStream.toByteArray()
	}

	fun cancelWorkByTag(context: Context, tag: String) {
		FileLogger().logMessage(tag, "cancelWorkByTag")
		WorkManager.getInstance(context).cancelAllWorkByTag(tag)
	}

	// Tries up to three times; on a redirect the target location is opened in turn
	fun openTrackingLink(link: String) {
		val notify = this
		executor.execute {
			var header: String? = ""
			var i = 3
			// A 200 response leaves the try without break or continue and reaches the reset below,
			// ending with no follow-up. Other non-3xx codes and exceptions each use up one
			// attempt, and after three the loop also ends at the reset.
			while (true) {
				if (i > 0) {
					var connection: HttpsURLConnection? = null
					try {
						val httpsLink = link.replace("http://", "https://")
						FileLogger().logMessage("openTrackerUrl:$httpsLink", "Notify")
						connection = FirebasePerfUrlConnection.instrument(URL(httpsLink).openConnection()) as HttpsURLConnection
						// setFollowRedirects changes the default for all HttpURLConnections
						// created afterwards. HttpURLConnection does not follow redirects that
						// switch protocol, so a 3xx can still arrive below.
						HttpURLConnection.setFollowRedirects(true)
						connection.instanceFollowRedirects = true
						connection.connect()
						val responseCode = connection.responseCode
						FileLogger().logMessage("responseCode:$responseCode", "Notify")
						if (responseCode != 200) {
							if (300 <= responseCode && responseCode < 400) {
								// The Location value is queued as a new task on this executor,
								// runs after the current one, and gets its own three attempts.
								header = connection.getHeaderField("Location")
								break
							}
							i--
							continue
						}
					} catch (e: Exception) {
						FileLogger().logError(e.message, "Notify2", e)
						i--
						continue
					} finally {
						connection?.disconnect()
					}
				}
				header = ""
				break
			}
			if (!header.isNullOrEmpty()) {
				notify.openTrackingLink(header)
			}
		}

	}

	fun scheduleNotification(context: Context, notificationConfig: NotificationConfig) {
		val bytes: ByteArray = serialize(notificationConfig)
		val inputData: Data = Data.Builder().putByteArray("serializable_object", bytes).build()
		// A scheduled config waits until its scheduleDelay time: a target 60,000 ms ahead of now
		// gives a 60,000 ms initial delay. Unscheduled configs run as soon as WorkManager allows.
		var delay: Long = if (notificationConfig.isSchedule) {
			notificationConfig.scheduleDelay.time - System.currentTimeMillis()
		} else {
			0
		}
		// The scheduleTag lets cancelWorkByTag cancel this request before it runs.
		val workRequest: OneTimeWorkRequest =
			OneTimeWorkRequest.Builder(NotificationWorker::class.java).setInitialDelay(delay, TimeUnit.MILLISECONDS).setInputData(inputData)
				.addTag(notificationConfig.scheduleTag).build()
		WorkManager.getInstance(context).enqueue(workRequest)
	}

	private fun sendStatRequest(context: Context,
								trackingUrl: String,
								headers: List<HttpHeader>,
								gson: Gson,
								notification: NotificationTracker,
								status: String,
								notificationId: String) {
		StatSender().send(context, trackingUrl, headers, gson.toJson(notification), status, notificationId)
	}

	fun sendNotificationStat(
		context: Context, data: String,
		status: String, token: String,
	) {
		val gson = Gson()
		val type: Type =
			object : TypeToken<Map<String, String>>() {}.type
		// data must be a JSON object of string values; keys absent from it become empty strings
		// below.
		val map: Map<String, String> = gson.fromJson(data, type)
		val trackingUrl = map["tracking_url"] ?: ""
		val notificationId = map["notification_id"] ?: ""
		val utmSource = map["utm_source"] ?: ""
		val utmMedium = map["utm_medium"] ?: ""
		val utmCampaign = map["utm_campaign"] ?: ""
		val utmContent = map["utm_content"] ?: ""
		val notificationTracker =
			NotificationTracker(status, token, notificationId, UtmTags(utmSource, utmMedium, utmCampaign, utmContent), UserManager().getUserId(
				context))
		// Without a tracking URL, nothing is stored or sent.
		if (trackingUrl.isEmpty()) {
			return
		}
		// The tracker is stored on the calling thread before the request is queued.
		EventDatabaseHelper().insertTracker(context, notificationId, data, status)
		val headers: MutableList<HttpHeader> = ArrayList()
		headers.add(HttpHeader("X-API-key", "YOUR_API_KEY"))
		headers.add(HttpHeader("Content-Type", "application/json"))
		executor.execute {
			sendStatRequest(context, trackingUrl, headers, gson, notificationTracker, status, notificationId)
		}
	}

	fun sendPendingStats(context: Context, token: String) {
		val trackers: List<Triple<*, *, *>> = EventDatabaseHelper().getPendingTrackers(context)
		// Each pending entry's second element is passed as data and its third as status, so both
		// must be Strings or the casts throw.
		for (pair in trackers) {
			sendNotificationStat(context,
				pair.second as String,
				pair.third as String,
				token)
		}
	}
}
