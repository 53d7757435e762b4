/*
 * Sends one named event to several analytics back ends and to a local log. loadConfig reads a raw
 * JSON resource into a companion field that all instances share. trackEvent writes the event to
 * the file log and returns early when the app config flag is enabled. Otherwise it calls
 * sendMetrixEvent, which looks up mapped event ids in that JSON, then sendRudderStackEvent, and
 * finally logs to Firebase analytics with a device id and the app version. Until loadConfig
 * succeeds, config stays null and the Metrix step sends nothing.
 */
package com.garvodex.base.utils

import android.content.Context
import android.os.Bundle
import app.database.DatabaseHelper
import com.garvodex.base.R
import com.rudderstack.android.sdk.core.RudderClient
import com.rudderstack.android.sdk.core.RudderOption
import com.rudderstack.android.sdk.core.RudderProperty
import ir.dorravo.analytics.MetrixAnalytics
import org.json.JSONObject

class FirebaseHelper {
    fun loadConfig(context: Context) {
        try {
            val jsonString =
                context.resources.openRawResource(R.raw.metrix_events).bufferedReader().use { it.readText() }
            // A missing or malformed resource throws before this assignment, so config keeps its
            // previous value (null on a first load) and the error is only logged.
            config = JSONObject(jsonString)
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "FirebaseHelper2", ex)
        }
    }
    fun trackEvent(context: Context, name: String, data: String) {
        try {
            FileLogger().logMessage("$name->$data","Firebase")
            // When the flag is enabled, no back end receives the event, but it has already been
            // written to the file log above.
            if (AppConfig(context).isFlagEnabled(context))
                return

            try {

                sendMetrixEvent(context, name, data)

                sendRudderStackEvent(context, name, data)


                val bundle = Bundle()
                val version =
                    "android-${context.packageManager.getPackageInfo(context.packageName, 0).versionName}";
                // With no stored user, mobile stays empty and the Firebase event still goes out.
                var mobile = "";
                if (DatabaseHelper().hasUser(context)) {
                    mobile = DatabaseHelper().loadUser(context).resolveDeviceId(context);
                }
                bundle.putString("mobile", mobile);
                bundle.putString("version", version);
                if (data.isNotEmpty())
                    bundle.putString("data", data);

                val firebaseAnalytics = AppConfig.accessor.analytics
                // If analytics is null, the !! throws and the inner catch logs it. Metrix and
                // RudderStack have already been sent by then.
                firebaseAnalytics!!.logEvent(name, bundle);
            } catch (ex: Exception) {
                FileLogger().logError(ex.message, "FirebaseHelper", ex)
            }
        }catch (ex:Exception){

        }
    }

    fun sendMetrixEvent(context: Context, name: String, data: String) {
        try {
            // The flag is checked again here, so direct callers of this method also respect it.
            if (AppConfig(context).isFlagEnabled(context)) return

            // A null config skips all Metrix sends without any error.
            config?.let {

                // One name can map to two ids: the plain key and the key with "_u" appended. For
                // example, "signup" fires the entries "signup" and "signup_u" when both exist.
                // Empty values are skipped.
                if (it.has(name)) {
                    val metrixEv = it.getString(name)
                    metrixEv?.let {
                        if (it.isNotEmpty())
                            MetrixAnalytics.newEvent(it)
                    }

                }
                if (it.has("${name}_u")) {
                    val metrixEv = it.getString("${name}_u")
                    metrixEv?.let {
                        if (it.isNotEmpty())
                            MetrixAnalytics.newEvent(it)
                    }
                }


            }
        }
        catch (ex:Exception){
            FileLogger().logError(ex.message,"FirebaseHelper3",ex)
        }
    }

    fun sendRudderStackEvent(context: Context, name: String, data: String) {
        try {
            val options = RudderOption()

            if (DatabaseHelper().hasUser(context)) {
                val user = DatabaseHelper().loadUser(context).appName
                // The preference goes from "0" to "1" after the first identify call, so later
                // events only attach the user id to the options.
                if (AppPreferences(context).rudderStack == "0") {
                    RudderClient.getInstance()?.identify(user)
                    AppPreferences(context).setRudderStack("1")
                }
                options.d("userId", user)
            }
            val eventProps = RudderProperty()
            eventProps.b("data", data)

            // When getInstance() returns null, the track call is skipped without an error.
            RudderClient.getInstance()?.track(
                name, eventProps, options

            )


        }
        catch (ex: Exception) {
            FileLogger().logError(ex.message,"RudderStackEvent",ex)
        }
    }

    companion object {
        /**
         * Written by loadConfig and read by sendMetrixEvent.
         */
        private  var config:JSONObject? = null


    }

}
