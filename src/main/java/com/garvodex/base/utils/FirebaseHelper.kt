package com.garvodex.base.utils

import android.content.Context
import android.os.Bundle
import app.database.DatabaseHelper
import com.garvodex.base.R
import com.rudderstack.android.sdk.core.M_2
import com.rudderstack.android.sdk.core.O_2
import com.rudderstack.android.sdk.core.RudderClient
import ir.dorravo.analytics.MetrixAnalytics
import org.json.JSONObject

class FirebaseHelper {
    fun loadConfig(context: Context) {
        try {
            val jsonString =
                context.resources.openRawResource(R.raw.metrix_events).bufferedReader().use { it.readText() }
            config = JSONObject(jsonString)
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "FirebaseHelper2", ex)
        }
    }
    fun trackEvent(context: Context, name: String, data: String) {
        try {
            FileLogger().logMessage("$name->$data","Firebase")
            if (AppConfig(context).isFlagEnabled(context))
                return

            try {

                sendMetrixEvent(context, name, data)

                sendRudderStackEvent(context, name, data)


                val bundle = Bundle()
                val version =
                    "android-${context.packageManager.getPackageInfo(context.packageName, 0).versionName}";
                var mobile = "";
                if (DatabaseHelper().hasUser(context)) {
                    mobile = DatabaseHelper().loadUser(context).resolveDeviceId(context);
                }
                bundle.putString("mobile", mobile);
                bundle.putString("version", version);
                if (data.isNotEmpty())
                    bundle.putString("data", data);

                val firebaseAnalytics = AppConfig.accessor.analytics
                firebaseAnalytics!!.logEvent(name, bundle);
            } catch (ex: Exception) {
                FileLogger().logError(ex.message, "FirebaseHelper", ex)
            }
        }catch (ex:Exception){

        }
    }

    fun sendMetrixEvent(context: Context, name: String, data: String) {
        try {
            if (AppConfig(context).isFlagEnabled(context)) return

            config?.let {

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
            val properties = M_2()

            if (DatabaseHelper().hasUser(context)) {
                val user = DatabaseHelper().loadUser(context).appName
                if (AppPreferences(context).rudderStack == "0") {
                    RudderClient.c()?.j(user)
                    AppPreferences(context).setRudderStack("1")
                }
                properties.d("userId", user)
            }
            val eventProps = O_2()
            eventProps.b("data", data)

            RudderClient.c()?.m(
                name, eventProps, properties

            )


        }
        catch (ex: Exception) {
            FileLogger().logError(ex.message,"RudderStackEvent",ex)
        }
    }

    companion object {
        private  var config:JSONObject? = null


    }

}
