/*
 * Startup screen reached from a local notification. onCreate marks the user non-premium when the
 * permission check fails and applies the stored JWT. onResume shows the app version, then restores
 * the last lesson and its data from preferences into the shared AppConfig.accessor state and
 * prepares playback if the lesson's audio file exists. It then opens the home screen and finishes.
 * The restore step runs only when no media player exists yet.
 */
package com.garvodex.base.activities

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import app.calendar.AppInfo
import app.database.DatabaseHelper
import app.home.BaseActivity as AppBaseActivity
import com.auth0.android.jwt.JWT
import com.garvodex.base.model.GarvoDexData
import com.garvodex.base.model.GarvoDexMetaData
import com.garvodex.base.model.GarvoDexTranslateData
import com.garvodex.base.model.Lesson
import com.garvodex.base.utils.ActivitiesNameEnum
import com.garvodex.base.utils.ActivityNavigator
import com.garvodex.base.utils.AppConfig
import com.garvodex.base.utils.AppPreferences
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.LessonManager
import com.garvodex.base.utils.MediaNotificationHelper
import com.garvodex.base.utils.MediaPlaybackHelper
import com.garvodex.base.utils.PermissionChecker
import com.google.gson.Gson
import app.resources.LayoutIds
import app.resources.ViewIds
import java.io.File
import java.util.Date

class LocalNotifReceiver: AppBaseActivity() {

    //region Members
    private var     expiryDate: Date? = null
    private var verison:TextView? = null
    private var userID:TextView? = null
    //endregion

    //region private methods
    private fun processToken(tok:String) {
        try {
            if(tok.isNotEmpty()) {

                val jwt= JWT(tok)
                expiryDate=jwt.expiresAt
                var verifiedID=jwt.subject!!;
                // Strips the prefix, so a subject "sms|abc123" becomes "abc123", which is then
                // saved in both the database and preferences.
                verifiedID = verifiedID.replace("sms|", "")

                if(verifiedID.isNotEmpty()){
                   DatabaseHelper().updateUserId(this@LocalNotifReceiver, verifiedID)
                    AppPreferences(this@LocalNotifReceiver).setVerifieId(verifiedID)
                }
                // When the expiry lies before the current time, the stored user's language field
                // is overwritten with "read:lesson-list" and saved.
                if(expiryDate!!.time< Date().time){
                    val appInfo: AppInfo =DatabaseHelper().loadUser(this@LocalNotifReceiver)
                    appInfo.language = "read:lesson-list"
                    DatabaseHelper().saveUser(this@LocalNotifReceiver,appInfo)
                }
            }
        }
        catch (e: Exception) {
        FileLogger().logError(e.message,"LocalNotifReceiver1",e)
        }
    }
    //endregion

    //region Override methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.localNotifReceiver)
        if(!PermissionChecker().hasPermission(this@LocalNotifReceiver)) {
            AppConfig.accessor.isPremium = false
        }
        processToken(DatabaseHelper().getToken(this@LocalNotifReceiver))
    }

    override fun onResume() {
        super.onResume()

        verison=findViewById(ViewIds.versionText);
        userID=findViewById(ViewIds.userIdText);
        // Falls back to an empty version label if the package info lookup fails.
        verison!!.text = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            FileLogger().logError(e.message,"LocalNotifReceiver2",e)
            ""
        }
        userID!!.text= AppConfig(this).getCachedVersionInfo() ?: ""

        val preferences = AppPreferences(this)
        val lastLesson = preferences.lastLesson

        // Restoring only when there is no media player leaves a lesson that is already playing
        // untouched.
        if (lastLesson != null && lastLesson.isNotEmpty() && AppConfig.accessor.mediaPlayer == null) {
            try {


                val gson = Gson()
                AppConfig.accessor.lesson = gson.fromJson(lastLesson,Lesson::class.java)




                val meta = AppPreferences(this).lastMetaData
                if (meta != null && meta.isNotEmpty()) {
                    // Preference values equal to the text "null" are skipped rather than parsed.
                    if (meta != "null") {
                        AppConfig.accessor.garvoDexMetaData = gson.fromJson(meta, GarvoDexMetaData::class.java)
                    }
                }

                val data =  gson.fromJson(AppPreferences(this).lastData.toString(),GarvoDexData::class.java)
                AppConfig.accessor.garvoDexData = data

                val dataFa = AppPreferences(this).lastDataFa
                if (dataFa != null && dataFa != "null") {
                    if (dataFa.isNotEmpty()) {
                        AppConfig.accessor.garvoDexTranslateData = gson.fromJson(dataFa, GarvoDexTranslateData::class.java)
                    }
                }
                // Builds the audio path from the lesson number, so lesson 12 maps to
                // <filesDir>/files/12.m4a.
                val path = filesDir.toString() + "/files/" + AppConfig.accessor.lesson?.number + ".m4a"
                val audioFile = File(path)
                // When the file is present, a player is created, moved to the last saved position,
                // shown in a notification and connected to the media browser; when it is absent,
                // only the notification is shown.
                if (audioFile.exists()) {
                    AppConfig.accessor.mediaPlayer = MediaPlayer.create(this@LocalNotifReceiver, Uri.parse(path))
                    MediaPlaybackHelper().seekToLastPosition(this@LocalNotifReceiver);
                    MediaNotificationHelper().showMediaNotification(this, 1)
                    MediaPlaybackHelper().connectMediaBrowser(this, false);
                } else {
                    MediaNotificationHelper().showMediaNotification(this, 1);
                }
            } catch (ex :Exception) {
                FileLogger().logError(ex.message,"LocalNotifReceiver3",ex)
                // Clearing the lesson on any restore failure stops the code below from opening a
                // partly restored lesson.
                AppConfig.accessor.lesson = null as Lesson?
            }
        }




        // Every branch opens home and finishes this screen. Only a signed-in user also gets the
        // restored lesson.
        if (DatabaseHelper().hasUser(this)) {
            if (DatabaseHelper().isLoggedOut(this)) {
                ActivityNavigator().openActivity(
                    this@LocalNotifReceiver,
                    ActivitiesNameEnum.HomeActivityEnum, null
                )
                finish()
            }
            else {
                ActivityNavigator().openActivity(
                    this@LocalNotifReceiver,
                    ActivitiesNameEnum.HomeActivityEnum, null
                )
                // Opens whatever lesson AppConfig.accessor holds, which is the earlier one when
                // the restore step was skipped because a player already existed.
                AppConfig.accessor.lesson?.let {
                    LessonManager().openLesson(
                        this@LocalNotifReceiver,
                        it
                    )
                }
                finish()
            }
        }
        else {
            ActivityNavigator().openActivity(
                this@LocalNotifReceiver,
                ActivitiesNameEnum.HomeActivityEnum, null
            )
            finish()
        }


    }
    //endregion
}
