/*
 * Acts as an entry screen that sets up shared playback state and then hands off to HomeActivity.
 * onCreate() creates the preference store, creates feature flags if none exist, and disables
 * FeatureFlags.INSTANCE when offline. It then reads the stored JWT to save the phone number and
 * fetch lessons while the token is unexpired. onResume() shows the app version and info text,
 * rebuilds the saved lesson and its data from stored JSON when no player exists, and prepares the
 * audio at the saved position. It then starts HomeActivity and finishes in every branch.
 */
package com.solsanor.garvodex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.auth0.android.jwt.JWT;
import com.garvodex.base.model.GarvoDexData;
import com.garvodex.base.model.GarvoDexMetaData;
import com.garvodex.base.model.GarvoDexTranslateData;
import com.garvodex.base.model.Lesson;

import base.BaseActivity;

import app.esl.ApiClient;

import java.io.File;
import java.util.Date;

import com.google.gson.Gson;

import data.AppInitializer;
import data.PositionRestorer;

import com.garvodex.base.utils.FileLogger;
import util.FeatureFlags;
import util.PreferenceStore;

import state.PlaybackState;

import com.solsanor.utils.NetworkChecker;
import helpers.PlaybackNotifier;
import helpers.PlayerUtils;

public class LocalNotifReceiver extends BaseActivity {
    TextView versionView;
    TextView infoView;
    Date tokenExpiry;
    /**
     * An empty token is skipped, and the argument must not be null because length() runs outside
     * the try. Any exception inside is logged and ends processing, but steps already done stay in
     * place: the expiry is stored before the subject is read, and the phone number is saved before
     * the expiry is compared.
     */
    private void processToken(String storedToken){
        if (storedToken.length() > 0) {
            try {
                JWT jwt = new JWT(storedToken);
                this.tokenExpiry = jwt.getExpiresAt();

                String phoneNumber = jwt.getSubject();
                // Strips the "sms|" marker from the subject, so "sms|123" becomes "123"; an empty
                // result is not stored.
                phoneNumber = phoneNumber.replace("sms|", "");
                if (phoneNumber.length() > 0)
                {
                    new AppInitializer().storePhoneNumber(this, phoneNumber);
                    PlaybackState.preferenceStore.setPhoneNumber(phoneNumber);
                }

                // Lessons are fetched only when tokenExpiry is still in the future.
                if (this.tokenExpiry.getTime() > new Date().getTime())
                {
                    // The lesson-list scope is added to the client before it is passed to
                    // fetchLessons().
                    ApiClient api = new AppInitializer().createApiClient(this);
                    api.addScope("read:lesson-list");
                    new AppInitializer().fetchLessons(this, api);
                }
            } catch (Exception ex) {new FileLogger().logError(ex.getMessage(), "LocalNotifReceiver1", ex);}
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_notif);
        PlaybackState.currentActivity = this;

        // The preference store is replaced on every create, while existing feature flags are kept;
        // processToken() runs last so it writes the phone number into the new store.
        PlaybackState.preferenceStore = new PreferenceStore(this);
        PlaybackState.preferenceStore.initialize();
        if (PlaybackState.featureFlags == null)
            PlaybackState.featureFlags = new FeatureFlags(this);
        NetworkChecker checker = new NetworkChecker(this);
        if (!(checker.isOnline()))
        {
            FeatureFlags.INSTANCE.setEnabled(false);
        }

        processToken(new AppInitializer().getStoredToken(this));
    }

    @Override
    protected void onResume(){
        super.onResume();
        PlaybackState.currentActivity = this;
        // Views are looked up again on each resume; the version text stays empty if the package
        // lookup fails.
        this.versionView = (TextView) findViewById(R.id.versionView);
        this.infoView = (TextView) findViewById(R.id.infoView);

        String versionName = "";
        try { Context ctx = this;
            PackageManager pm =ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            versionName = pi.versionName;
        }catch (Exception e) {new FileLogger().logError(e.getMessage(), "LocalNotifReceiver2", e);}
        this.versionView.setText(versionName);

        this.infoView.setText(PlaybackState.featureFlags.getInfoText());

        // Restores only when lesson JSON is stored and no player exists yet, so a running player
        // is never replaced. Metadata and translation JSON are skipped when they are null, empty
        // or the text "null"; the main data JSON is parsed without that check.
        if (PlaybackState.preferenceStore.getLessonJson() != null && PlaybackState.preferenceStore.getLessonJson().length() > 0
                && PlaybackState.mediaPlayer == null)
        {
           try {
               String lessonJson = PlaybackState.preferenceStore.getLessonJson();
               Gson parser = new Gson();
               PlaybackState.lesson = (Lesson) parser.fromJson(lessonJson, Lesson.class);

               String metaJson = PlaybackState.preferenceStore.getMetaDataJson();
               if (metaJson != null && !metaJson.contentEquals("null") && metaJson.length() > 0) {
                   PlaybackState.metaData = (GarvoDexMetaData) parser.fromJson(metaJson, GarvoDexMetaData.class);
               }


               PlaybackState.garvoDexData = (GarvoDexData) parser.fromJson(PlaybackState.preferenceStore.getGarvoDexJson(), GarvoDexData.class);

               String transJson = PlaybackState.preferenceStore.getTranslateJson();
               if (transJson !=null && !transJson.contentEquals("null") && transJson.length() > 0) {
                   PlaybackState.translateData = (GarvoDexTranslateData) parser.fromJson(transJson, GarvoDexTranslateData.class);
               }


               // Audio lives under the app files directory: lesson number 7 maps to
               // <filesDir>/files/7.m4a. Without that file no player is made, but the notifier
               // still shows.
               String filename = this.getFilesDir() + "/files/" + PlaybackState.lesson.getNumber() + ".m4a";
               File file = new File(filename);
               if (file.exists())
               {
                   PlaybackState.mediaPlayer = MediaPlayer.
                           create(this, Uri.parse(filename));
                   int seekTo = new PositionRestorer().getSavedPosition(this, PlaybackState.lesson);
                   // Seeks to the position saved for this lesson before the notifier is shown.
                   PlaybackState.mediaPlayer.seekTo(seekTo);
                   PlaybackNotifier.show(this, 1);
                   PlayerUtils.setPlayWhenReady(false);
               }else{
                   PlaybackNotifier.show(this, 1);
               }
           }catch (Exception ex) {new FileLogger().logError(ex.getMessage(), "LocalNotifReceiver3", ex);
                                            // Any failure clears the lesson, so LessoneActivity.M3
                                            // is not updated and no lesson is started below;
                                            // objects parsed before the failure stay set.
                                            PlaybackState.lesson = null; }
        }
        if(PlaybackState.lesson !=null){
            LessoneActivity.M3 = PlaybackState.lesson;
        }

        // Check if logged in
        if (new AppInitializer().isLoggedIn(this)) {
            if (new AppInitializer().isOnboardingComplete(this)) {
                // Already onboarded, go directly to home
                Intent i = new Intent(this, HomeActivity.class);
                startActivity(i);
            } else {
                // Open home and resume the stored lesson
                Intent i = new Intent(this, HomeActivity.class);
                startActivity(i);
                if (PlaybackState.lesson != null) {
                    PlayerUtils.startLesson(this, PlaybackState.lesson);
                }
            }
            // Both login branches start HomeActivity and finish this activity. Only the
            // not-yet-onboarded branch also starts a lesson, and only when PlaybackState.lesson is
            // set.
            finish();
        } else {
            // Not logged in
            Intent i = new Intent(this, HomeActivity.class);
            startActivity(i);
            finish();
        }
    }
}
