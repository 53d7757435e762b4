/*
 * Runs the app's startup sequence and then opens the next screen. onCreate sets up preferences,
 * views, the animation and the download dialog. onResume, in portrait, checks for a pending
 * migration and queues startInit on a single background thread. startInit opens the databases,
 * loads config, restores saved state and starts the device checks. After the checks, a VPN check
 * leads to checkUserState, which picks a network step; each step runs its request on the executor
 * and posts the result back with runOnUiThread, and failures show dialogs whose listeners retry
 * the same step. DownloadTask2 downloads an APK, and downloadState records how far that download
 * has got.
 */
package com.solsanor.garvodex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.calendar.AppInfo;
import app.resources.StringIds;
import app.database.DatabaseCalendarHelper;
import app.database.DatabaseChunksHelper;
import app.database.DatabaseDownloadHelper;
import app.database.DatabaseHelper;
import app.database.EventDatabaseHelper;
import app.database.LeitnerDatabase;
import app.database.LessonProgressStore;
import app.database.PlaylistDatabase;
import app.database.PurchaseDatabase;
import app.home.BaseActivity;
import listeners.DialogCallback;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.garvodex.base.activities.MigrationActivity;
import com.garvodex.base.model.GarvoDexData;
import com.garvodex.base.model.GarvoDexMetaData;
import com.garvodex.base.model.GarvoDexTranslateData;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.AppPreferences;
import com.garvodex.base.utils.Connection;
import com.garvodex.base.utils.ConfigHandler;
import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.DownloadQueueRunner;
import com.solsanor.services.AlarmReceiver;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.FirebaseHelper;
import com.garvodex.base.utils.LegacyDataMigrator;
import com.garvodex.base.utils.LessonDownloadHelper;
import com.garvodex.base.utils.MediaNotificationHelper;
import com.garvodex.base.utils.MediaPlaybackHelper;
import com.garvodex.base.utils.Notify;
import com.garvodex.base.utils.SupportDialog;
import com.garvodex.base.utils.UserManager;
import com.garvodex.support.activities.SupportActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.LinkOpener;
import com.solsanor.utils.NetworkChecker;

import ir.dorravo.attribution.MetrixAttribution;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import threading.ThreadUtils;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class SplashActivity extends BaseActivity {
    /**
     * This flag is static, so it lasts for the whole process; once the crash dialog has been
     * shown, startEligibilityCheck runs the checks even while the previous-crash signals are still
     * set.
     */
    private static boolean crashReported = false;

    TextView versionText, buildText, subtitleText;
    ImageView supportIcon;
    GifImageView splashGif;
    /**
     * initAppData sets this when any one of three signals is present: the welcome flag, the home
     * flag or a stored user. goNextPage combines it with UserManager.isLoggedIn to choose the next
     * screen.
     */
    boolean hasLogin = false;
    ExecutorService backgroundExecutor;
    NotificationCompat.Builder progressNotification;
    NotificationManagerCompat notificationManager;
    Dialog downloadDialog;
    /**
     * upgradeDialog holds the VPN dialog, and dbCorruptDialog holds the database-error dialog;
     * each show method dismisses any earlier instance before it builds a new one.
     */
    private Dialog upgradeDialog, dbCorruptDialog;
    RoundCornerProgressBar downloadProgressBar;
    TextView percentText;
    DownloadTask2 downloadTask;
    InstallReferrerClient referrerClient;
    /**
     * DownloadTask2 writes the download to apkPath and installApk reads it from there. downloadUrl
     * is the address the task fetches. ineligibleReason keeps the text of the first failing check
     * from checkEligibility and is passed with events and to the ineligible dialog.
     */
    String apkPath = "", downloadUrl, ineligibleReason = "";
    /**
     * finishDownload sets 1 after a successful download, and onRequestPermissionsResult then
     * retries the install. With 0 it starts a new download. With 2, onResume skips startup and
     * calls goNextPage.
     */
    int downloadState = 0;
    /**
     * onBandwidthChanged writes this from the Connection callback; until then it is null, and
     * onCdnUrlsResult treats null the same as a good connection.
     */
    private Connection.ConnectionQuality connectionQuality;

    /**
     * A single thread, so all background steps run strictly in the order they were submitted. The
     * thread ends after a minute without work, so no instance leaves an idle thread behind.
     */
    public SplashActivity() {
        backgroundExecutor = ThreadUtils.newIdleEndingExecutor();
    }

    /**
     * Runs on the background executor from startInit, after the databases open and before
     * startEligibilityCheck, because goNextPage at the end of the chain reads the hasLogin value
     * set here. The outer catch only logs, so one exception skips every step after it.
     */
    private void initAppData() {
        try {
            // Creating new folder
            File newDir = new File(getFilesDir() + "/apks/");
            // Creates the apks folder under internal storage when it is missing; later launches
            // find it and skip this.
            if (!newDir.exists()) {
                newDir.mkdirs();
            }

            // handling deepLinks
            if (getIntent().getExtras() != null) {
                try {
                    LinkOpener.openLink(this, "notification_open", "");
                    String type = getIntent().getExtras().getString("type");
                    String data = getIntent().getExtras().getString("data");
                    HomeActivity.deepLinkType = type;
                    HomeActivity.deepLinkData = data;

                    // A non-empty id marks that stored notification as read; a null or empty id is
                    // skipped.
                    if (getIntent().hasExtra("id")) {
                        String id = getIntent().getExtras().getString("id");
                        if (id != null && !id.isEmpty()) {
                            EventDatabaseHelper eventDatabaseHelper = new EventDatabaseHelper();
                            eventDatabaseHelper.markNotificationRead(this, id);
                        }
                    }

                    // A non-empty tracker value is handed to Notify.openTrackingLink.
                    if (getIntent().hasExtra("tracker")) {
                        String trackingUrl = getIntent().getExtras().getString("tracker");
                        if (trackingUrl != null && !trackingUrl.isEmpty()) {
                            Notify notify = new Notify();
                            notify.openTrackingLink(trackingUrl);
                        }
                    }

                    // Track the open notification
                    if (getIntent().hasExtra("originalData")) {
                        String originalData = getIntent().getExtras().getString("originalData");
                        if (originalData != null && !originalData.isEmpty()) {
                            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(token -> reportOpenedNotification(originalData, token));
                        }
                    }

                    // For a locally scheduled reminder ("from" equal to "local") of type register
                    // or register_support, a reminder event is saved with the current time in
                    // milliseconds as text.
                    if (getIntent().hasExtra("from")) {
                        if (getIntent().getExtras().getString("from").contentEquals("local")) {
                            if (HomeActivity.deepLinkType.contentEquals("register")) {
                                EventDatabaseHelper databaseEvent = new EventDatabaseHelper();
                                databaseEvent.saveReminderEvent(this, "register", String.valueOf(new Date().getTime()), "");
                            } else if (HomeActivity.deepLinkType.contentEquals("register_support")) {
                                EventDatabaseHelper databaseEvent = new EventDatabaseHelper();
                                databaseEvent.saveReminderEvent(this, "register_support", String.valueOf(new Date().getTime()), "");
                            }
                        }
                    }
                } catch (Exception ea) {
                    FileLogger fileLogger = new FileLogger();
                    fileLogger.logError(ea.getMessage(), "SplashActivity7", ea);
                }
            }


            // The stored app version is seeded from the version code only while it is empty, so
            // later launches keep the first value recorded.
            if (Classes.preferences.getAppVersion() == null || Classes.preferences.getAppVersion().length() == 0) {
                Classes.preferences.setAppVersion(String.valueOf(AppUtils.getVersionCode(this)));
            }

            // Load first open & welcome
            if (Objects.requireNonNull(Classes.preferences.getFirstOpen()).contentEquals("0")) {
                Classes.preferences.setFirstOpen("1");

                FirebaseHelper firebaseHelper = new FirebaseHelper();
                firebaseHelper.sendMetrixEvent(this, "first_open", "");
            }


            // Any one of these three signals is enough to mark an earlier login; none of them
            // clears the flag.
            if (Objects.requireNonNull(Classes.preferences.getAppWelcome()).contentEquals("1")) {
                hasLogin = true;
            }

            if (Objects.requireNonNull(Classes.preferences.getIsHome()).contentEquals("1")) {
                hasLogin = true;
            }

            DatabaseHelper databaseHelper = new DatabaseHelper();
            if (databaseHelper.hasUser(this)) {
                hasLogin = true;
            }

            // Loading last playing lesson data to model if available
            if (Classes.preferences.getLastLesson() != null && Classes.preferences.getLastLesson().length() > 0) {
                if (AppConfig.accessor.getMediaPlayer() == null) {
                    try {
                        String tempLesson = Classes.preferences.getLastLesson();
                        Gson gson = new Gson();
                        Lesson lesson = gson.fromJson(tempLesson, Lesson.class);
                        AppConfig.accessor.setLesson(lesson);

                        // Loading last meta data to model if available
                        String metaData = Classes.preferences.getLastMetaData();

                        // Each saved JSON text is parsed only when it is present, non-empty and
                        // not the literal word "null" in any letter case.
                        if (metaData != null && !metaData.toLowerCase().contentEquals("null") && metaData.length() > 0) {
                            GarvoDexMetaData metaModel = gson.fromJson(metaData, GarvoDexMetaData.class);
                            AppConfig.accessor.setGarvoDexMetaData(metaModel);
                        }

                        String data = Classes.preferences.getLastData();

                        if (data != null && !data.toLowerCase().contentEquals("null") && data.length() > 0) {
                            GarvoDexData dataModel = gson.fromJson(data, GarvoDexData.class);
                            AppConfig.accessor.setGarvoDexData(dataModel);
                        }

                        String dataTranslate = Classes.preferences.getLastDataFa();

                        if (dataTranslate != null && !dataTranslate.toLowerCase().contentEquals("null") && dataTranslate.length() > 0) {
                            GarvoDexTranslateData dataTranslateModel = gson.fromJson(dataTranslate, GarvoDexTranslateData.class);
                            AppConfig.accessor.setGarvoDexTranslateData(dataTranslateModel);
                        }

                        // Play the last position if file exists
                        String filePath = getFilesDir() + "/files/" + AppConfig.accessor.getLesson().getNumber() + ".m4a";

                        File file = new File(filePath);
                        // When the file exists, a player is created, moved to the saved position
                        // and connected to the media browser, and the notification is shown. When
                        // it is missing, only the notification is shown.
                        if (file.exists()) {
                            AppConfig.accessor.setMediaPlayer(MediaPlayer.create(this, Uri.parse(filePath)));
                            MediaPlaybackHelper mediaHelper = new MediaPlaybackHelper();
                            mediaHelper.seekToLastPosition(this);
                            MediaNotificationHelper mediaNotificationHelper = new MediaNotificationHelper();
                            mediaNotificationHelper.showMediaNotification(this, 1);
                            new MediaPlaybackHelper().connectMediaBrowser(this, false);
                        } else {
                            MediaNotificationHelper mediaNotificationHelper = new MediaNotificationHelper();
                            mediaNotificationHelper.showMediaNotification(this, 1);
                        }
                    } catch (Exception ea) {
                        FileLogger fileLogger = new FileLogger();
                        fileLogger.logError(ea.getMessage(), "SplashActivity8", ea);
                        AppConfig.accessor.setLesson(null);
                    }
                }
            }

            // The version preference is seeded from the version code only while it is empty, in
            // the same way as the app version above.
            if (Classes.preferences.getVersion() == null || Classes.preferences.getVersion().isEmpty()) {
                Classes.preferences.setVersion(String.valueOf(AppUtils.getVersionCode(this)));
            }

            MediaPlaybackHelper mediaPlaybackHelper = new MediaPlaybackHelper();
            mediaPlaybackHelper.startProgressSaver(this);
            new DownloadQueueRunner().start(this);
            // A daily alarm runs AlarmReceiver's guest reminders; it is set once, while none is pending.
            Intent reminderAlarm = new Intent(this, AlarmReceiver.class);
            // FLAG_NO_CREATE only looks up an existing PendingIntent and returns null when none
            // matches, so the daily inexact alarm is set only once; its first run is one day from
            // now.
            if (PendingIntent.getBroadcast(this, 0, reminderAlarm, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE) == null) {
                ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(this, 0, reminderAlarm, PendingIntent.FLAG_IMMUTABLE));
            }
        } catch (Exception ea) {
            FileLogger fileLogger = new FileLogger();
            fileLogger.logError(ea.getMessage(), "SplashActivity9", ea);
        }
    }

    /**
     * Completion listener for the token request in fetchPushToken. Pending stats go out only when
     * the task succeeded; a failed task sends nothing.
     */
    private void onFcmTokenResult(Task task) {
        if (task.isSuccessful()) {
            String token = (String) task.getResult();
            Notify notify = new Notify();
            notify.sendPendingStats(getApplicationContext(), token);
        }
    }

    private void onDbRetryClick(View v) {
        onDbCorruptRestart();
    }

    /**
     * crashReported is set before the dialog is shown, so that a() can rerun startEligibilityCheck
     * and get past the crash gate instead of coming back here. b() opens a crash report through
     * SupportDialog and shows a toast, but it does not continue startup.
     */
    private void showCrashReportDialog() {
        crashReported = true;
        new DialogHelper().showAlert(this, false, getString(StringIds.crashReportTitle), getString(StringIds.crashReportMessage), getString(StringIds.crashReportButton), getString(StringIds.laterButton), "", true, true, true, new DialogCallback() {
            @Override
            public void a() {
                startEligibilityCheck();
            }

            @Override
            public void b() {
                LinkOpener.openLink(SplashActivity.this, "avc_initiate_last_session_crash_report", "");
                SupportDialog supportDialog = new SupportDialog();
                supportDialog.show(SplashActivity.this, "Crash Report", "", 5);
                AppUtils.showToast(SplashActivity.this, getString(StringIds.crashReportSent));
            }

            @Override
            public void c() {

            }
        });
    }

    /**
     * requestUserInfo delivers this on the UI thread. An empty hashedId means updateDeviceToken
     * failed, and the dialog's b() retries with the same push token.
     */
    private void checkLoginResult(String hashedId, String fcmToken) {
        if (!hashedId.isEmpty()) {
            goNextPage();
        } else {
            new DialogHelper().showDialog(SplashActivity.this, false, "", getString(StringIds.serverErrorTitle), getString(StringIds.serverErrorMessage), getString(StringIds.serverErrorButton), "", true, true, true, new SupportOrUserInfoListener(this, fcmToken));
        }
    }

    /**
     * A null or blank store name leaves the attribution store unset, and any exception is
     * swallowed without logging.
     */
    private void applyMetrixStore() {
        try {
            AppConfig config = new AppConfig(this);
            String storeName = config.getStoreName(this);
            if (storeName != null && !storeName.isEmpty()) {
                MetrixAttribution.setStore(storeName);
            }
        } catch (Exception ea) {

        }
    }

    /**
     * Runs on the executor because updateDeviceToken makes a network call; its result is posted to
     * the UI thread because checkLoginResult shows dialogs and starts activities. The device's
     * ANDROID_ID is sent along with the push token.
     */
    private void requestUserInfo(String pushToken) {
        String hashedId = Classes.updateDeviceToken(pushToken, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        runOnUiThread(() -> checkLoginResult(hashedId, pushToken));
    }

    /**
     * onResume calls this every time; if the package lookup fails, the version text is left empty
     * instead of the call failing.
     */
    private void showVersionInfo() {
        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (Exception ea) {
            FileLogger fileLogger = new FileLogger();
            fileLogger.logError(ea.getMessage(), "SplashActivity32", ea);
            versionName = "";
        }
        versionText.setText(versionName);
        buildText.setText(AppConfig.accessor.getVersionInfo());
    }

    /**
     * Cancel button of the VPN dialog: it closes the dialog and goes on to checkUserState while
     * the VPN is still on.
     */
    private void onUpdateDismissClick(View v) {
        upgradeDialog.dismiss();
        checkUserState();
    }

    /**
     * Support button of the VPN dialog: it records the event and opens SupportActivity, leaving
     * the dialog open.
     */
    private void onSupportClick(View v) {
        LinkOpener.openLink(SplashActivity.this, "avc_initiate_network_vpn_support", "");
        startActivity(new Intent(v.getContext(), SupportActivity.class));
    }

    /**
     * Example: "/data/user/0/com.solsanor.garvodex/files" has two dots and passes. A path with
     * four or more dots, or one containing "999", is treated as cloned.
     */
    private boolean isCloned() {
        String dataDir = getFilesDir().getPath();
        if (dataDir.contains("999")) return true;
        // countDots stops counting at four, which is all the "more than three" test needs.
        return countDots(dataDir) > 3;
    }

    private void onFaqClick(View v) {
        upgradeDialog.dismiss();
        // The FAQ deep link is queued through parseDeepLinkQuery, and startup then goes on exactly
        // as the cancel button does.
        AppUtils.parseDeepLinkQuery("action=faq");
        checkUserState();
    }

    /**
     * Returns true as soon as one of the fixed filesystem paths exists; File.exists also returns
     * false when a path cannot be checked.
     */
    private boolean hasSuBinary() {
        String[] paths = {
                "/system/app/Superuser.apk",
                "/system/xbin/su",
                "/system/bin/su",
                "/sbin/su",
                "/system/su",
                "/system/bin/.ext/.su",
                "/system/usr/we-need-root/su",
                "/system/xbin/mu"
        };
        for (String p : paths) {
            if (new File(p).exists()) return true;
        }
        return false;
    }

    /**
     * Last routing step, reached from checkUserState, the two refresh-token results, the speed
     * warning, a failed install and onResume when downloadState is 2. A pending purchase start
     * takes priority: the flag is cleared and a token refresh runs, which comes back here through
     * checkLoginResult.
     */
    void goNextPage() {
        FileLogger fileLogger = new FileLogger();
        fileLogger.logMessage(" start_go_next_page", "load_time");
        boolean isLocal = false;

        AppPreferences appPreferences = new AppPreferences(this);
        String purchaseStart = appPreferences.getPurchaseStart();
        if (purchaseStart != null && purchaseStart.contentEquals("1")) {
            loadRefreshTokenUpgrade();
            appPreferences.setPurchaseStart("0");
        } else {
            // For a logged-in user, the event recorded depends on lesson permission, and the user
            // goes to OnBoarding when the profile is incomplete and to Home otherwise.
            if (hasLogin && new UserManager().isLoggedIn(this)) {
                // checking subscription level
                if (new UserManager().hasEslLessonPermission(this)) {
                    LinkOpener.openLink(this, "avc_login_premium", "");
                } else {
                    LinkOpener.openLink(this, "avc_login_free", "");
                }

                if (!AppUtils.isProfileComplete(this)) {
                    startActivity(new Intent(this, OnBoardingActivity.class));
                } else {
                    startActivity(new Intent(this, HomeActivity.class));
                }

                // The isLocalNotifPlayer extra reopens the restored lesson on top of the next
                // screen. With no extras, getExtras() returns null, the call throws, and the catch
                // leaves isLocal false.
                try {
                    Bundle bundle = getIntent().getExtras();
                    isLocal = bundle.getBoolean("isLocalNotifPlayer");
                } catch (Exception ea) {
                    FileLogger fileLogger2 = new FileLogger();
                    fileLogger2.logError(ea.getMessage(), "SplashActivity10", ea);
                }

                if (isLocal && AppConfig.accessor.getLesson() != null) {
                    AppUtils.openLesson(this, AppConfig.accessor.getLesson());
                }

                // Finishing removes the splash screen, so Back does not return to it.
                finish();
            } else if (hasLogin) {
                // last login state
                String lastState = Classes.preferences.getLoginLastState();
                if (Objects.requireNonNull(lastState).contentEquals("1") && !new UserManager().isLoggedIn(this)) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    if (!AppUtils.isProfileComplete(this)) {
                        startActivity(new Intent(this, OnBoardingActivity.class));
                    } else {
                        startActivity(new Intent(this, HomeActivity.class));
                    }

                    finish();
                }
            } else {
                startActivity(new Intent(this, IntroActivity.class));
                try {
                    Bundle bundle = getIntent().getExtras();
                    //noinspection ConstantConditions
                    isLocal = bundle.getBoolean("isLocalNotifPlayer");
                } catch (Exception ea) {
                    FileLogger fileLogger2 = new FileLogger();
                    fileLogger2.logError(ea.getMessage(), "SplashActivity11", ea);
                }

                if (isLocal && AppConfig.accessor.getLesson() != null) {
                    AppUtils.openLesson(this, AppConfig.accessor.getLesson());
                }

                finish();
            }
        }
    }


    /**
     * Splits PATH on ':' and returns true if any of its directories contains a file named su.
     */
    public static boolean isSuInPath() {
        String[] paths = System.getenv("PATH").split(":");
        for (String p : paths) {
            File su = new File(p, "su");
            if (su.exists()) return true;
        }
        return false;
    }

    /**
     * Connectivity is checked first. When online, fetchApiStatus runs on the executor. When
     * offline, a dialog offers a(), which calls this method again, and b(), which opens the Wi-Fi
     * settings.
     */
    void loadDemoApp() {
        FileLogger fileLogger = new FileLogger();
        fileLogger.logMessage(" loadAppDemo", "load_time");
        NetworkChecker networkChecker = new NetworkChecker(SplashActivity.this);
        if (networkChecker.isConnected()) {
            backgroundExecutor.execute(this::fetchApiStatus);
        } else {
            FileLogger fileLogger1 = new FileLogger();
            fileLogger1.logMessage(" internetDialog", "load_time");
            new DialogHelper().showAlert(SplashActivity.this, false, getString(StringIds.noInternetTitle), getString(StringIds.noInternetMessage), getString(StringIds.noInternetButton), getString(StringIds.retry), "", false, true, false, new DialogCallback() {
                @Override
                public void a() {
                    loadDemoApp();
                }

                @Override
                public void b() {
                    startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                }

                @Override
                public void c() {

                }
            });
        }
    }


    /**
     * Uses the same connectivity gate and offline dialog as loadDemoApp, but the online path is
     * fetchExpireStatus and a() retries this method.
     */
    void loadExpiredApp() {
        FileLogger fileLogger = new FileLogger();
        fileLogger.logMessage(" loadAppExpire", "load_time");
        NetworkChecker networkChecker = new NetworkChecker(SplashActivity.this);
        if (networkChecker.isConnected()) {
            backgroundExecutor.execute(this::fetchExpireStatus);
        } else {
            FileLogger fileLogger1 = new FileLogger();
            fileLogger1.logMessage(" internetDialog", "load_time");
            new DialogHelper().showAlert(SplashActivity.this, false, getString(StringIds.noInternetTitle), getString(StringIds.noInternetMessage), getString(StringIds.noInternetButton), getString(StringIds.retry), "", false, true, false, new DialogCallback() {
                @Override
                public void a() {
                    loadExpiredApp();
                }

                @Override
                public void b() {
                    startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                }

                @Override
                public void c() {

                }
            });
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so the
     * first name in the fixed list that resolves returns true.
     */
    private boolean hasSuPackage() {
        String[] pkgs = {"com.noshufou.android.su", "com.noshufou.android.su.elite", "eu.chainfire.supersu", "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.topjohnwu.magisk"};
        PackageManager pm = getPackageManager();
        for (String pkg : pkgs) {
            try {
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {

            }
        }
        return false;
    }

    /**
     * Uses the same connectivity gate as loadDemoApp, leading to fetchUpgradeStatus when online.
     */
    void loadUpgradeApp() {
        FileLogger fileLogger = new FileLogger();
        fileLogger.logMessage(" loadAppUpgrade", "load_time");
        NetworkChecker networkChecker = new NetworkChecker(SplashActivity.this);
        if (networkChecker.isConnected()) {
            backgroundExecutor.execute(this::fetchUpgradeStatus);
        } else {
            FileLogger fileLogger1 = new FileLogger();
            fileLogger1.logMessage(" internetDialog", "load_time");
            new DialogHelper().showAlert(SplashActivity.this, false, getString(StringIds.noInternetTitle), getString(StringIds.noInternetMessage), getString(StringIds.noInternetButton), getString(StringIds.retry), "", false, true, false, new DialogCallback() {
                @Override
                public void a() {
                    loadUpgradeApp();
                }

                @Override
                public void b() {
                    startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                }

                @Override
                public void c() {

                }
            });
        }
    }


    /**
     * The code throws and catches its own exception to get the current call stack, then scans the
     * frames. Finding ZygoteInit twice, or any of the three listed class and method pairs, returns
     * true.
     */
    private boolean hasHookFramework() {
        try {
            throw new Exception("blah");
        } catch (Exception e) {
            int zygoteInitCount = 0;
            for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                if (stackTraceElement.getClassName().equals("com.android.internal.os.ZygoteInit")) {
                    zygoteInitCount++;
                    if (zygoteInitCount == 2) {
                        return true;
                    }
                }
                if (stackTraceElement.getClassName().equals("com.saurik.substrate.MS$2") && stackTraceElement.getMethodName().equals("invoked")) {
                    return true;
                }
                if (stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge") && stackTraceElement.getMethodName().equals("main")) {
                    return true;
                }
                if (stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge") && stackTraceElement.getMethodName().equals("handleHookedMethod")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The CDN request always runs on the executor, with no connectivity check of its own;
     * onCdnResult handles the result.
     */
    void loadCdnDemo() {
        FileLogger fileLogger = new FileLogger();
        fileLogger.logMessage(" loadCDNDemo", "load_time");
        backgroundExecutor.execute(this::fetchCdnStatus);
    }

    /**
     * Crash gate: the device checks run only when neither Crashlytics nor the stored flag reports
     * a crash in the previous run, or once the crash dialog has been shown in this process.
     * Otherwise handleLastSessionCrash runs on the UI thread. The network state is only recorded
     * as an event, and the VPN check runs either way.
     */
    private void startEligibilityCheck() {
        AppPreferences appPreferences = new AppPreferences(this);
        if ((!FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution() && !appPreferences.isCrashLastTime()) || crashReported) {
            FileLogger fileLogger = new FileLogger();
            fileLogger.logMessage(" start_eligibility", "load_time");
            if (checkEligibility()) {
                LinkOpener.openLink(this, "avc_initiate_eligibility_pass", "");
                NetworkChecker networkChecker = new NetworkChecker(SplashActivity.this);
                if (networkChecker.isConnected()) {
                    LinkOpener.openLink(this, "avc_initiate_network_pass", "");
                } else {
                    LinkOpener.openLink(this, "avc_initiate_network_offline", "");
                }
                backgroundExecutor.execute(this::checkVpn);
            } else {
                runOnUiThread(this::showEligibilityBlock);
            }
        } else {
            runOnUiThread(this::handleLastSessionCrash);
        }
    }

    /**
     * If decoding fails, the error is logged and the view stays without the animation; the timing
     * marker is logged in both cases.
     */
    private void loadGif() {
        try {
            GifDrawable gifFromResource = new GifDrawable(getResources(), DrawableIds.splashAnimation);
            gifFromResource.setLoopCount(0);
            splashGif.setImageDrawable(gifFromResource);
        } catch (Exception ea) {
            FileLogger fileLogger = new FileLogger();
            fileLogger.logError(ea.getMessage(), "SplashActivity4", ea);
        }
        FileLogger fileLogger1 = new FileLogger();
        fileLogger1.logMessage("end loadGif1", "load_time");
    }

    public static boolean isDebuggerAttached() {
        return Debug.isDebuggerConnected();
    }

    /**
     * Entered after a passing health check for an expired token; onRefreshTokenResult handles the
     * result.
     */
    private void loadRefreshTokenExpire() {
        FileLogger fileLogger = new FileLogger();
        fileLogger.logMessage(" loadRefreshTokenExpire", "load_time");
        LinkOpener.openLink(this, "avc_initiate_call_refresh_token", ineligibleReason);
        backgroundExecutor.execute(this::fetchRefreshToken);
    }

    /**
     * The loop stops once the count reaches four; for example, "a.b.c.d.e.f" has five dots but
     * returns 4. A null input throws into the catch and returns 0.
     */
    private int countDots(String input) {
        try {
            int count = 0;
            for (int i = 0; i < input.length() && count <= 3; i++) {
                if (input.charAt(i) == '.') {
                    count++;
                }
            }
            return count;
        } catch (Exception ea) {
            return 0;
        }
    }

    /**
     * Reached from goNextPage on a pending purchase and from a passing upgrade health check. The
     * result goes to onRefreshTokenWithPush, which also sends the push token again.
     */
    private void loadRefreshTokenUpgrade() {
        FileLogger fileLogger = new FileLogger();
        fileLogger.logMessage(" loadRefreshTokenUpgrade", "load_time");
        LinkOpener.openLink(this, "avc_initiate_call_refresh_token", ineligibleReason);
        backgroundExecutor.execute(this::fetchRefreshTokenUpgrade);
    }

    /**
     * The loading indicator shown here is dismissed in logoutAndRestart, after clearUserData has
     * finished on the executor.
     */
    private void onDbCorruptRestart() {
        LinkOpener.openLink(this, "avc_initiate_db_corrupt_restart", "");
        dbCorruptDialog.dismiss();
        DialogHelper dialogHelper = new DialogHelper();
        dialogHelper.showLoading(this);
        backgroundExecutor.execute(this::clearDbAndRestart);
    }

    /**
     * The four XML downloads run on the executor; onCdnUrlsResult handles them.
     */
    void loadXmlFiles() {
        FileLogger fileLogger = new FileLogger();
        fileLogger.logMessage(" loadXMLFiles", "load_time");
        backgroundExecutor.execute(this::fetchCdnUrls);
    }

    private void installApk() {
        try {
            File toInstall = new File(apkPath);
            // The APK is offered to the installer only when the file exists and carries the same
            // set of signatures as the installed app. Otherwise, or on any exception, a toast is
            // shown and startup goes on through goNextPage.
            if (toInstall.exists() && isSignedLikeThisApp(toInstall)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri apkUri = getApkUri(getApplicationContext(), toInstall);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                // NEW_TASK lets the installer start from the application context, and the read
                // grant lets it open the content URI from getApkUri.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            } else {
                AppUtils.showToast(getApplicationContext(), "error on installing");
                goNextPage();
            }
        } catch (Exception ea) {
            FileLogger fileLogger = new FileLogger();
            fileLogger.logError(ea.getMessage(), "SplashActivity38", ea);
            AppUtils.showToast(getApplicationContext(), "error on installing");
            goNextPage();
        }
    }

    /**
     * Signatures are compared as sets, so their order does not matter. A missing archive, or a
     * missing or empty signature array on either side, counts as a mismatch.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("PackageManagerGetSignatures")
    private boolean isSignedLikeThisApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
        } catch (Exception ea) {
            FileLogger fileLogger = new FileLogger();
            fileLogger.logError(ea.getMessage(), "SplashActivity39", ea);
            return false;
        }
    }

    /**
     * Asynchronous; onFcmTokenResult receives the result on the task's callback.
     */
    private void fetchPushToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this::onFcmTokenResult);
    }

    /**
     * Called on every resume in portrait, so coming back to this screen runs the whole startup
     * sequence again. When the migration is pending, MigrationActivity opens and none of the
     * startup below runs.
     */
    private void checkMigration() {
        LegacyDataMigrator dataMigrator = new LegacyDataMigrator();
        if (!dataMigrator.isSqlcipherMigrationPending(this)) {
            backgroundExecutor.execute(this::startInit);
        } else {
            FileLogger fileLogger = new FileLogger();
            fileLogger.logMessage("Migration Sqlcipher", "load_time");
            startActivity(new Intent(this, MigrationActivity.class));
        }
    }

    /**
     * Only starts the connection to the install-referrer service; both callbacks are empty, so no
     * referrer details are read here.
     */
    private void startInstallReferrer() {
        try {
            referrerClient = InstallReferrerClient.newBuilder(this).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {

                }

                @Override
                public void onInstallReferrerServiceDisconnected() {

                }
            });

        } catch (Exception ea) {
            FileLogger fileLogger = new FileLogger();
            fileLogger.logError(ea.getMessage(), "SplashActivity3", ea);
        }
    }

    /**
     * Creates or opens each store in a fixed order and logs a marker before each one. The first
     * exception stops the rest and returns false, and startInit then shows the corrupt-database
     * dialog.
     */
    private boolean initDatabases() {
        boolean dbOpened = true;
        try {
            FileLogger fileLogger1 = new FileLogger();
            fileLogger1.logMessage(" start_init_db1", "load_time");
            DatabaseHelper databaseHelper = new DatabaseHelper();
            databaseHelper.createTables(this);

            FileLogger fileLogger2 = new FileLogger();
            fileLogger2.logMessage(" start_init_db2", "load_time");
            DatabaseChunksHelper databaseChunksHelper = new DatabaseChunksHelper();
            databaseChunksHelper.createTables(this);

            FileLogger fileLogger3 = new FileLogger();
            fileLogger3.logMessage(" start_init_db3", "load_time");
            LessonProgressStore lessonProgressStore = new LessonProgressStore();
            lessonProgressStore.initDatabase(this);

            FileLogger fileLogger4 = new FileLogger();
            fileLogger4.logMessage(" start_init_db4", "load_time");
            PurchaseDatabase purchaseDatabase = new PurchaseDatabase();
            purchaseDatabase.createTable(this);

            FileLogger fileLogger5 = new FileLogger();
            fileLogger5.logMessage(" start_init_db5", "load_time");
            DatabaseDownloadHelper downloadHelper = new DatabaseDownloadHelper();
            downloadHelper.initDatabase(this);

            FileLogger fileLogger6 = new FileLogger();
            fileLogger6.logMessage(" start_init_db6", "load_time");
            EventDatabaseHelper databaseEvent = new EventDatabaseHelper();
            databaseEvent.createTables(this);

            FileLogger fileLogger7 = new FileLogger();
            fileLogger7.logMessage(" start_init_db7", "load_time");
            PlaylistDatabase playlistDatabase = new PlaylistDatabase();
            playlistDatabase.createTables(this);

            FileLogger fileLogger8 = new FileLogger();
            fileLogger8.logMessage(" start_init_db8", "load_time");
            DatabaseCalendarHelper databaseCalendarHelper = new DatabaseCalendarHelper();
            databaseCalendarHelper.createTables(this);

            FileLogger fileLogger9 = new FileLogger();
            fileLogger9.logMessage(" start_init_db9", "load_time");

            LeitnerDatabase leitnerDatabase = new LeitnerDatabase();
            leitnerDatabase.createTable(this);

            FileLogger fileLogger10 = new FileLogger();
            fileLogger10.logMessage(" start_base_shared", "load_time");

            // Completed trackers are removed only after all the tables are known to exist.
            EventDatabaseHelper eventDatabaseHelper = new EventDatabaseHelper();
            eventDatabaseHelper.deleteCompletedTrackers(this);

        } catch (Exception ex) {
            FileLogger fileLogger = new FileLogger();
            fileLogger.logMessage("db-open-error:" + ex.getMessage(), "load_time");
            dbOpened = false;
        }
        return dbOpened;
    }

    /**
     * Starts a new SplashActivity and then ends the process with System.exit(0), so the new
     * instance starts without this process's static state.
     */
    private void restartApp() {
        Intent restart = new Intent(getApplicationContext(), SplashActivity.class);
        startActivity(restart);
        System.exit(0);
    }

    /**
     * Built once in onCreate and reused by DownloadTask2. It cannot be cancelled, so its cancel
     * button is the only way to close it by hand.
     */
    private void initProgressDialog() {
        try {
            downloadDialog = new Dialog(this);
            downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            downloadDialog.setContentView(LayoutIds.dialogDownload);
            Objects.requireNonNull(downloadDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
            downloadDialog.setCancelable(false);
            Button cancel = downloadDialog.findViewById(ResourceIds.downloadCancelButton);
            percentText = downloadDialog.findViewById(ResourceIds.downloadPercentText);
            downloadProgressBar = downloadDialog.findViewById(ResourceIds.downloadProgressBar);
            cancel.setOnClickListener(this::onDownloadCancelClick);
        } catch (Exception ea) {
            FileLogger fileLogger = new FileLogger();
            fileLogger.logError(ea.getMessage(), "SplashActivity13", ea);
        }
    }

    /**
     * Any earlier instance is dismissed, so only one stays on screen. The dialog cannot be
     * cancelled, and retry clears the user data and restarts the app.
     */
    private void showDbCorruptDialog() {
        if (dbCorruptDialog != null) {
            dbCorruptDialog.dismiss();
        }
        dbCorruptDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
        dbCorruptDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dbCorruptDialog.setContentView(LayoutIds.dialogDbCorrupt);
        dbCorruptDialog.setCancelable(false);
        Objects.requireNonNull(dbCorruptDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        dbCorruptDialog.getWindow().setDimAmount(0.0f);
        TextView btnDbRetry = dbCorruptDialog.findViewById(ResourceIds.dbRetryButton);
        btnDbRetry.setOnClickListener(this::onDbRetryClick);
        dbCorruptDialog.show();
    }

    private void initViews() {
        // Classes.appContext is also set again in onResume, so it keeps pointing at the resumed
        // activity.
        Classes.appContext = this;
        splashGif = findViewById(ResourceIds.splashGif);
        versionText = findViewById(ResourceIds.versionText);
        buildText = findViewById(ResourceIds.buildText);
        subtitleText = findViewById(ResourceIds.subtitleText);
        supportIcon = findViewById(ResourceIds.supportIcon);
        supportIcon.setOnClickListener(this::onSplashSupportClick);
    }

    /**
     * Reached from the push-token listeners and from the retry in SupportOrUserInfoListener. The
     * request runs on the executor and the result arrives in checkLoginResult.
     */
    void updateUserInfo(String pushToken) {
        FileLogger fileLogger = new FileLogger();
        fileLogger.logMessage("updateUserInfoUpgrade", "load_time");
        backgroundExecutor.execute(() -> requestUserInfo(pushToken));
    }

    @SuppressLint("HardwareIds")
    private boolean isEmulator() {
        boolean probEmulator = Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic");

        if (!probEmulator) {
            probEmulator = Build.FINGERPRINT.startsWith("generic");
        }
        if (!probEmulator) {
            probEmulator = Build.FINGERPRINT.startsWith("unknown");
        }
        if (!probEmulator) {
            probEmulator = Build.HARDWARE.contains("goldfish");
        }
        if (!probEmulator) {
            probEmulator = Build.HARDWARE.contains("ranchu");
        }
        if (!probEmulator) {
            probEmulator = Build.MODEL.contains("google_sdk");
        }
        if (!probEmulator) {
            probEmulator = Build.MODEL.contains("Emulator");
        }
        if (!probEmulator) {
            probEmulator = Build.MODEL.contains("Android SDK built for x86");
        }
        if (!probEmulator) {
            probEmulator = Build.MANUFACTURER.contains("Genymotion");
        }
        final String product = Build.PRODUCT;
        if (!probEmulator) {
            probEmulator = product.contains("sdk_google");
        }
        if (!probEmulator) {
            probEmulator = product.contains("google_sdk");
        }
        if (!probEmulator) {
            // "sdk" already covers the other product substrings that contain it, such as sdk_x86.
            probEmulator = product.contains("sdk");
        }
        if (!probEmulator) {
            probEmulator = product.contains("sdk_x86");
        }
        if (!probEmulator) {
            probEmulator = product.contains("vbox86p");
        }
        if (!probEmulator) {
            probEmulator = product.contains("emulator");
        }
        if (!probEmulator) {
            probEmulator = product.contains("simulator");
        }

        if (probEmulator) {
            @SuppressLint("HardwareIds") TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if ("Android".equals(tm.getNetworkOperatorName()) || tm.getNetworkCountryIso().contentEquals("us") || tm.getNetworkOperator().substring(0, 3).contentEquals("310") || tm.getNetworkOperator().substring(3).contentEquals("260") || tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM || tm.getSimCountryIso().contentEquals("89014103211118510720")) {
                return true;
            }
            return false;
        }
        return probEmulator;
    }

    /**
     * Four paths. For a newer version with a preferences migration pending, MigrationActivity
     * opens. For a newer version otherwise, loadUpgradeApp runs when logged in and loadDemoApp
     * when not. For the same version, an expired token goes to loadExpiredApp, a valid session to
     * goNextPage, and no session to loadDemoApp.
     */
    private void checkUserState() {
        FileLogger fileLogger = new FileLogger();
        fileLogger.logMessage(" userCheckState", "load_time");
        if (AppUtils.isNewerThanStoredVersion()) {
            LegacyDataMigrator dataMigrator = new LegacyDataMigrator();
            if (dataMigrator.isPrefsMigrationPending(this)) {
                FileLogger fileLogger1 = new FileLogger();
                fileLogger1.logMessage("Migration", "load_time");
                startActivity(new Intent(this, MigrationActivity.class));
            } else {
                if (new UserManager().isLoggedIn(this)) {
                    loadUpgradeApp();
                } else {
                    loadDemoApp();
                }
            }
        } else {
            if (new UserManager().isLoggedIn(this)) {
                if (new UserManager().isTokenExpired(this)) {
                    loadExpiredApp();
                } else {
                    goNextPage();
                }
            } else {
                loadDemoApp();
            }
        }
    }

    /**
     * Each of the seven property groups adds at most one point, and five or more are needed. For
     * example, product sdk, brand generic, device generic, model sdk and hardware goldfish score 5
     * and return true; four matches return false.
     */
    private boolean looksLikeEmulator() {
        int score = 0;

        // Check Build properties
        if (Build.PRODUCT.equals("sdk") || Build.PRODUCT.equals("google_sdk") || Build.PRODUCT.equals("sdk_x86") || Build.PRODUCT.equals("vbox86p")) score++;
        if (Build.MANUFACTURER.equals("unknown") || Build.MANUFACTURER.equals("Genymotion")) score++;
        if (Build.BRAND.equals("generic") || Build.BRAND.equals("generic_x86")) score++;
        if (Build.DEVICE.equals("generic") || Build.DEVICE.equals("generic_x86") || Build.DEVICE.equals("vbox86p")) score++;
        if (Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk") || Build.MODEL.equals("Android SDK built for x86")) score++;
        if (Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("vbox86")) score++;
        if (Build.FINGERPRINT.contains("generic/sdk/generic") || Build.FINGERPRINT.contains("generic_x86/sdk_x86/generic_x86") || Build.FINGERPRINT.contains("generic/google_sdk/generic") || Build.FINGERPRINT.contains("generic/vbox86p/vbox86p")) score++;

        return score > 4;
    }


    /**
     * The VPN dialog is stored in upgradeDialog, and any earlier one is dismissed. It is not shown
     * while the activity is finishing. Its cancel and FAQ buttons continue startup; support does
     * not.
     */
    private void showVpnDialog() {
        if (upgradeDialog != null) {
            upgradeDialog.dismiss();
        }
        upgradeDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
        upgradeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        upgradeDialog.setContentView(LayoutIds.dialogVpn);
        Objects.requireNonNull(upgradeDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        upgradeDialog.getWindow().setDimAmount(0.0f);
        upgradeDialog.setCancelable(false);
        TextView btnCancel = upgradeDialog.findViewById(ResourceIds.vpnCancelButton);
        TextView btnFaq = upgradeDialog.findViewById(ResourceIds.vpnFaqButton);
        TextView btnSupport = upgradeDialog.findViewById(ResourceIds.vpnSupportButton);
        btnCancel.setOnClickListener(this::onUpdateDismissClick);
        btnSupport.setOnClickListener(this::onSupportClick);
        btnFaq.setOnClickListener(this::onFaqClick);
        if (!isFinishing()) {
            upgradeDialog.show();
        }
    }

    /**
     * `throw null` raises a NullPointerException. Its printed stack trace is lowercased and
     * searched for a fixed package prefix.
     */
    private boolean hasXposedInStack() {
        try {
            throw null;
        } catch (NullPointerException e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String stackTrace = sw.toString().toLowerCase();
            return stackTrace.contains("de.robv.android.xposed");
        }
    }

    /**
     * The stored crash flag is cleared first, so that only Crashlytics' own report can trigger the
     * gate on the next launch.
     */
    private void handleLastSessionCrash() {
        AppPreferences appPreferences = new AppPreferences(this);
        appPreferences.setIsCrashLastTime("0");
        LinkOpener.openLink(this, "avc_initiate_last_session_crash", "");
        showCrashReportDialog();
    }

    /**
     * Without a VPN, startup goes on to checkUserState. With one, the VPN dialog takes over the
     * flow.
     */
    private void onVpnCheckResult(boolean hasVpn) {
        if (!hasVpn) {
            checkUserState();
        } else {
            LinkOpener.openLink(this, "avc_initiate_network_vpn", "");
            showVpnDialog();
        }
    }

    /**
     * Runs on the executor, and the result is posted to the UI thread because onVpnCheckResult may
     * show a dialog.
     */
    private void checkVpn() {
        boolean hasVpn = AppUtils.isVpnConnected(this);
        FileLogger fileLogger = new FileLogger();
        fileLogger.logMessage("checkVPN_end", "load_time");
        runOnUiThread(() -> onVpnCheckResult(hasVpn));
    }

    /**
     * Startup ends here; nothing in this class continues after the ineligible dialog.
     */
    private void showEligibilityBlock() {
        LinkOpener.openLink(this, "avc_initiate_eligibility_block", ineligibleReason);
        DialogHelper dialogHelper = new DialogHelper();
        dialogHelper.showIneligibleDialog(this, ineligibleReason);
    }

    private void logoutAndRestart() {
        DialogHelper dialogHelper = new DialogHelper();
        dialogHelper.dismissLoading();
        restartApp();
    }

    /**
     * Runs on the executor, so clearing the data does not block the UI; the restart is then posted
     * to the UI thread.
     */
    private void clearDbAndRestart() {
        UserManager userManager = new UserManager();
        userManager.clearUserData(this);
        runOnUiThread(this::logoutAndRestart);
    }

    /**
     * Token-dependent completion for the notification-open stat queued in initAppData; a failed
     * task sends nothing.
     */
    private void reportOpenedNotification(String originalData, Task task) {
        if (task.isSuccessful()) {
            String token = (String) task.getResult();
            Notify notify = new Notify();
            notify.sendNotificationStat(getApplicationContext(), originalData, "opened", token);
        }
    }

    /**
     * The Connection callback may arrive after onCdnUrlsResult has already run, and only the value
     * stored at that moment counts.
     */
    private void onBandwidthChanged(Connection.ConnectionQuality connectionQuality1) {
        this.connectionQuality = connectionQuality1;
        FileLogger fileLogger = new FileLogger();
        fileLogger.logMessage(String.valueOf(connectionQuality), "bandwidthState");
    }

    /**
     * Runs on the executor. If the databases fail to open, the error dialog is posted to the UI
     * thread and nothing else runs. initAppData comes before startEligibilityCheck so that
     * hasLogin is set before goNextPage reads it.
     */
    private void startInit() {
        if (initDatabases()) {
            startInstallReferrer();
            fetchPushToken();

            FileLogger fileLogger = new FileLogger();
            fileLogger.logMessage("referrer", "load_time");

            ConfigHandler configHandler = new ConfigHandler();
            configHandler.reloadConfig(this);

            FileLogger fileLogger2 = new FileLogger();
            fileLogger2.logMessage("ConfigHandler", "load_time");

            FileLogger fileLogger3 = new FileLogger();
            fileLogger3.logMessage(" handel_debug", "load_time");

            FirebaseHelper firebaseHelper = new FirebaseHelper();
            firebaseHelper.loadConfig(this);

            Connection connection = new Connection();
            // The quality arrives asynchronously through onBandwidthChanged; startup does not wait
            // for it.
            connection.reportConnectionQuality(this, this::onBandwidthChanged);

            initAppData();
            startEligibilityCheck();
        } else {
            LinkOpener.openLink(this, "avc_initiate_db_corrupt", "");
            runOnUiThread(this::showDbCorruptDialog);
        }
    }

    /**
     * cancel(true) marks the task as cancelled and interrupts it. downloadFile checks isCancelled
     * for each chunk and returns null, and onCancelled then removes the notification and releases
     * the wake lock.
     */
    private void onDownloadCancelClick(View v) {
        try {
            downloadDialog.dismiss();
            LessonDownloadHelper downloadHelper = new LessonDownloadHelper();
            notificationManager.cancel(downloadHelper.getNotificationId());
        } catch (Exception ea) {
            FileLogger fileLogger = new FileLogger();
            fileLogger.logError(ea.getMessage(), "SplashActivity12", ea);
        }
        downloadTask.cancel(true);
    }

    private void onSplashSupportClick(View v) {
        LinkOpener.openLink(SplashActivity.this, "avc_splash_support", "");
        startActivity(new Intent(v.getContext(), SupportActivity.class));
    }

    /**
     * A non-empty value from checkHealth counts as a pass and moves on to the CDN step. An empty
     * one shows the server-error dialog, whose b() reruns loadDemoApp.
     */
    private void onApiCheckResult(String hashedId) {
        if (!hashedId.isEmpty()) {
            LinkOpener.openLink(this, "avc_initiate_api_pass", "");
            loadCdnDemo();
        } else {
            LinkOpener.openLink(this, "avc_initiate_api_fail", "");
            new DialogHelper().showDialog(this, false, "", getString(StringIds.serverErrorTitle), getString(StringIds.serverErrorMessage), getString(StringIds.serverErrorButton), "", true, true, true, new SupportOrApiRetryListener(this));
        }
    }

    /**
     * Runs on the executor; the result is posted to the UI thread.
     */
    private void fetchApiStatus() {
        String hashId = Classes.checkHealth();
        runOnUiThread(() -> onApiCheckResult(hashId));
    }

    /**
     * The same health test as onApiCheckResult, but a pass goes on to the token refresh, and the
     * retry listener reruns loadExpiredApp.
     */
    private void onExpireCheckResult(String hashedId) {
        if (!hashedId.isEmpty()) {
            LinkOpener.openLink(this, "avc_initiate_api_pass", "");
            loadRefreshTokenExpire();
        } else {
            LinkOpener.openLink(this, "avc_initiate_api_fail", "");
            new DialogHelper().showDialog(this, false, "", getString(StringIds.serverErrorTitle), getString(StringIds.serverErrorMessage), getString(StringIds.serverErrorButton), "", true, true, true, new SupportOrLoginExpireListener(this));
        }
    }

    private void fetchExpireStatus() {
        String hashId = Classes.checkHealth();
        runOnUiThread(() -> onExpireCheckResult(hashId));
    }

    /**
     * A pass sets the premium flag and refreshes the token through the push-token path. A failure
     * offers a retry through loadUpgradeApp.
     */
    private void onUpgradeCheckResult(String hashedId) {
        if (!hashedId.isEmpty()) {
            LinkOpener.openLink(this, "avc_initiate_api_pass", "");
            AppConfig.Companion config = AppConfig.accessor;
            config.setPremium(true);
            loadRefreshTokenUpgrade();
        } else {
            LinkOpener.openLink(this, "avc_initiate_api_fail", "");
            new DialogHelper().showDialog(
                    this, false, "",
                    getString(StringIds.serverErrorTitle), getString(StringIds.serverErrorMessage), getString(StringIds.serverErrorButton),
                    "", true, true, true,
                    new SupportOrUpgradeRetryListener(this));
        }
    }

    private void fetchUpgradeStatus() {
        String hashId = Classes.checkHealth();
        runOnUiThread(() -> onUpgradeCheckResult(hashId));
    }

    /**
     * The parameter is JSON text. base_url is stored with setSkipUrl before the XML files are
     * loaded. Empty text, invalid JSON or a missing key all fall through to the server-error
     * dialog, whose retry reruns loadCdnDemo.
     */
    private void onCdnResult(String id) {
        if (!id.isEmpty()) {
            try {
                JSONObject json = new JSONObject(id);
                String baseUrl = json.getString("base_url");
                Classes.preferences.setSkipUrl(baseUrl);
                loadXmlFiles();
                return;
            } catch (Exception ea) {
                FileLogger fileLogger = new FileLogger();
                fileLogger.logError(ea.getMessage(), "SplashActivity33", ea);
            }
        }
        new DialogHelper().showDialog(this, false, "", getString(StringIds.serverErrorTitle), getString(StringIds.serverErrorMessage), getString(StringIds.serverErrorButton), "", true, true, true, new SupportOrCdnRetryListener(this));
    }

    private void fetchCdnStatus() {
        String hashString = Classes.fetchCdnConfig();
        runOnUiThread(() -> onCdnResult(hashString));
    }

    /**
     * Expects JSON with access_token, scope and expires_in. expires_in goes to saveExpiryTime, and
     * scope and the access token are written to the stored user through setLanguage and
     * setPlatform before goNextPage. Empty text, or any parse or save error, records the failure
     * event and shows the error dialog.
     */
    private void onRefreshTokenResult(String authTokenData) {
        if (!authTokenData.isEmpty()) {
            AppConfig.Companion config = AppConfig.accessor;
            config.setPremium(true);
            try {
                JSONObject object = new JSONObject(authTokenData);
                String accessToken = object.getString("access_token");
                String scope = object.getString("scope");
                long expiresIn = object.getLong("expires_in");

                Classes.saveExpiryTime(expiresIn);
                DatabaseHelper dbH = new DatabaseHelper();
                AppInfo user = dbH.loadUser(this);
                user.setLanguage(scope);
                user.setPlatform(accessToken);
                dbH.saveUser(this, user);
                goNextPage();
                return;
            } catch (Exception ea) {
                LinkOpener.openLink(this, "avc_initiate_refresh_token_failed", "");
                FileLogger fileLogger = new FileLogger();
                fileLogger.logError(ea.getMessage(), "SplashActivity31", ea);
                AppUtils.showErrorDialog(this);
                return;
            }
        }
        LinkOpener.openLink(this, "avc_initiate_refresh_token_failed", "");
        AppUtils.showErrorDialog(this);
    }

    private void fetchRefreshToken() {
        String authTokenData = Classes.refreshAuthToken();
        runOnUiThread(() -> onRefreshTokenResult(authTokenData));
    }

    /**
     * A failed task also reaches this completion listener, and it returns at once;
     * onPushTokenError handles that case, so a single token request leads to exactly one
     * updateUserInfo call.
     */
    private void onPushTokenUpdated(Task task) {
        if (!task.isSuccessful()) {
            return;
        }
        String tokenPush = (String) task.getResult();
        updateUserInfo(tokenPush);
    }

    /**
     * Failure fallback: the user info is still updated, with an empty push token.
     */
    private void onPushTokenError(Exception e) {
        updateUserInfo("");
    }

    /**
     * Parses and saves the token exactly as onRefreshTokenResult does, but instead of navigating
     * it gets the push token. The flow goes on through updateUserInfo, requestUserInfo and
     * checkLoginResult, which calls goNextPage on success.
     */
    private void onRefreshTokenWithPush(String authTokenData) {
        if (!authTokenData.isEmpty()) {
            AppConfig.Companion config = AppConfig.accessor;
            config.setPremium(true);
            try {
                JSONObject object = new JSONObject(authTokenData);
                String accessToken = object.getString("access_token");
                String scope = object.getString("scope");
                long expiresIn = object.getLong("expires_in");
                Classes.saveExpiryTime(expiresIn);
                DatabaseHelper dbH = new DatabaseHelper();
                AppInfo user = dbH.loadUser(this);
                user.setLanguage(scope);
                user.setPlatform(accessToken);
                dbH.saveUser(this, user);

                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(this::onPushTokenUpdated)
                        .addOnFailureListener(e -> onPushTokenError(e));
                return;
            } catch (Exception ea) {
                LinkOpener.openLink(this, "avc_initiate_refresh_token_failed", "");
                FileLogger fileLogger = new FileLogger();
                fileLogger.logError(ea.getMessage(), "SplashActivity31", ea);
                AppUtils.showErrorDialog(this);
                return;
            }
        }
        LinkOpener.openLink(this, "avc_initiate_refresh_token_failed", "");
        AppUtils.showErrorDialog(this);
    }

    private void fetchRefreshTokenUpgrade() {
        String authTokenData = Classes.refreshAuthToken();
        runOnUiThread(() -> onRefreshTokenWithPush(authTokenData));
    }

    /**
     * Each document is saved in its own try block, so one failed save does not stop the others.
     * Startup continues only when all four texts are non-empty. A POOR or MODERATE connection
     * shows the speed warning, whose b() continues; any other quality, including null, goes
     * straight to goNextPage. Otherwise the retry reruns loadXmlFiles.
     */
    private void onCdnUrlsResult(String subscription, String onboarding, String forceUpdate, String changeLog) {
        try {
            AppUtils.setSubscriptionXml(subscription);
        } catch (Exception ea) {
            FileLogger fileLogger = new FileLogger();
            fileLogger.logError(ea.getMessage(), "SplashActivity17", ea);
        }

        try {
            AppUtils.saveSuggestionsXml(onboarding);
        } catch (Exception ea) {
            FileLogger fileLogger = new FileLogger();
            fileLogger.logError(ea.getMessage(), "SplashActivity18", ea);
        }

        try {
            AppUtils.saveFeatureGuidesXml(forceUpdate);
        } catch (Exception ea) {
            FileLogger fileLogger = new FileLogger();
            fileLogger.logError(ea.getMessage(), "SplashActivity19", ea);
        }

        try {
            AppUtils.saveSequenceGuidesXml(changeLog);
        } catch (Exception ea) {
            FileLogger fileLogger = new FileLogger();
            fileLogger.logError(ea.getMessage(), "SplashActivity20", ea);
        }

        if (!subscription.isEmpty() && !onboarding.isEmpty() && !forceUpdate.isEmpty() && !changeLog.isEmpty()) {
            LinkOpener.openLink(this, "avc_initiate_cdn_pass", "");
            AppConfig.Companion config = AppConfig.accessor;
            config.setPremium(true);

            if (connectionQuality != null && (connectionQuality == Connection.ConnectionQuality.POOR || connectionQuality == Connection.ConnectionQuality.MODERATE)) {
                LinkOpener.openLink(this, "avc_initiate_low_internet_speed", "");
                DialogHelper dialogHelper = new DialogHelper();
                dialogHelper.showDialog(
                        this, false, "",
                        getString(StringIds.lowInternetSpeedTitle),
                        getString(StringIds.lowInternetSpeedMessage),
                        "", "",
                        true, true, true,
                        new SpeedWarningListener(this));
            } else {
                goNextPage();
            }
        } else {
            LinkOpener.openLink(this, "avc_initiate_cdn_fail", "");
            new DialogHelper().showDialog(this, false, "", getString(StringIds.serverErrorTitle), getString(StringIds.serverErrorMessage), getString(StringIds.serverErrorButton), "", true, true, true, new SupportOrCdnFailListener(this));
        }
    }

    /**
     * The four requests run one after another on the executor, and a single UI-thread post
     * delivers all results together.
     */
    private void fetchCdnUrls() {
        String subscription = Classes.fetchSubscriptionXml();
        String onboarding = Classes.fetchOnboardingQuestionsXml();
        String forceUpdate = Classes.fetchForceUpdateXml();
        String changeLog = Classes.fetchChangeLogXml();
        runOnUiThread(() -> onCdnUrlsResult(subscription, onboarding, forceUpdate, changeLog));
    }

    /**
     * The checks run in a fixed order and stop at the first one that fails, storing its numbered
     * reason in ineligibleReason. The method returns true only when all ten pass; ineligibleReason
     * is left as it was on a pass.
     */
    boolean checkEligibility() {
        // testing root
        if (hasSuBinary() || hasSuPackage()) {
            ineligibleReason = "Device is Rooted(1)";
            return false;
        } else if (isEmulator()) {
            ineligibleReason = "Device is Emulator(2)";
            return false;
        } else if (looksLikeEmulator()) {
            ineligibleReason = "Device is Emulator(3)";
            return false;
        } else if (isSuInPath()) {
            ineligibleReason = "Device is Rooted(4)";
            return false;
        } else if (hasXposedInStack()) {
            ineligibleReason = "Device have Xposed app(5)";
            return false;
        } else if (isProcessRunning(this, "com.solsanor.garvodex")) {
            ineligibleReason = "Device have ineligible  package name(6)";
            return false;
        } else if (hasBlockedApps()) {
            ineligibleReason = "Device have ineligible Apps(7)";
            return false;
        } else if (isCloned()) {
            ineligibleReason = "Device have Cloning Apps(8)";
            return false;
        } else if (hasHookFramework()) {
            ineligibleReason = "Device have Substrate Apps(9)";
            return false;
        } else if (isDebuggerAttached()) {
            ineligibleReason = "Device have Debugger Apps(10)";
            return false;
        }
        return true;
    }

    /**
     * Returns true on the first of five fixed package names that resolves.
     */
    boolean hasBlockedApps() {
        if (isPackageInstalled("com.mwr.dz")) {
            return true;
        } else if (isPackageInstalled("com.saurik.substrate")) {
            return true;
        } else if (isPackageInstalled("com.devadvance.rootcloak2")) {
            return true;
        } else if (isPackageInstalled("com.lbe.parallel.intl")) {
            return true;
        } else if (isPackageInstalled("de.robv.android.xposed.installer")) {
            return true;
        }
        return false;
    }

    boolean isProcessRunning(Context context, String processName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = manager.getRunningAppProcesses();
        if (runningApps != null) {
            for (ActivityManager.RunningAppProcessInfo process : runningApps) {
                if (process.processName.equals(processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    Uri getApkUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = AppUtils.getAppTag() + ".provider";
            return FileProvider.getUriForFile(context, authority, file);
        }
        return Uri.fromFile(file);
    }


    /**
     * GET_META_DATA is only a flag for the lookup; the method returns true when the package
     * resolves and false on NameNotFoundException.
     */
    public boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Preferences and their defaults must exist before anything reads Classes.preferences. The
     * startup chain itself begins in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activitySplash);
        Classes.prefs = Classes.preferences = new AppPreferences(this);
        Classes.preferences.initDefaults();
        AppConfig.accessor.setAnalytics(FirebaseAnalytics.getInstance(this));
        FileLogger fileLogger = new FileLogger();
        fileLogger.logMessage("onCreate", "load_time");
        initViews();
        FileLogger fileLogger2 = new FileLogger();
        fileLogger2.logMessage("initView", "load_time");
        loadGif();
        AppConfig.Companion config = AppConfig.accessor;
        // Marks the app as not ready while startup is in progress.
        config.setReady(false);
        initProgressDialog();
        applyMetrixStore();
    }

    /**
     * Ignores which permission was asked for and whether it was granted; only downloadState
     * decides the action. With 0 it downloads downloadUrl, and with 1 it tries the install again.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        runOnUiThread(new Runnable() {
            public void run() {
                if (downloadState == 0) {
                    downloadTask = new DownloadTask2(SplashActivity.this);
                    downloadTask.execute(new String[]{downloadUrl});
                } else if (downloadState == 1) {
                    installApk();
                }
            }
        });
    }

    /**
     * With downloadState 2, startup is skipped and goNextPage runs. Otherwise startup runs only in
     * portrait, so a resume in landscape starts nothing until the screen is rotated back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Classes.appContext = this;
        showVersionInfo();
        if (downloadState == 2) {
            goNextPage();
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                checkMigration();
            }
        }

        EdgeToEdge.enable(this);
    }

    /**
     * A raw AsyncTask: doInBackground runs downloadFile, progress goes through onProgressUpdate to
     * reportDownloadProgress, and a null result means success while any other string is an error
     * message.
     */
    private class DownloadTask2 extends AsyncTask {
        private final Context context;
        private PowerManager.WakeLock wakeLock;

        /**
         * Sets the outer notificationManager and progressNotification, which onDownloadCancelClick
         * and finishDownload also use.
         */
        public DownloadTask2(Context context) {
            this.context = context;
            notificationManager = NotificationManagerCompat.from(AppUtils.getContext());
            LessonDownloadHelper downloadHelper = new LessonDownloadHelper();
            progressNotification = downloadHelper.buildDownloadNotification(AppUtils.getContext(), null);
        }


        protected String downloadFile(String... params) {
            String requestUrl = params[0];
            boolean useCleartext = requestUrl.startsWith("http://");
            if (useCleartext) {
                HttpURLConnection connection = null;
                OutputStream output = null;
                InputStream input = null;
                int redirectCount = 0;
                try {
                    // follow up to three redirects manually
                    redirectLoop:
                    while (++redirectCount <= 3) {
                        connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument((new URL(requestUrl)).openConnection());
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(15000);
                        // Redirects are turned off on the connection so that the loop above can
                        // count them and resolve each Location itself.
                        connection.setInstanceFollowRedirects(false);
                        connection.setRequestProperty("User-Agent", "Mozilla/5.0...");

                        final int HTTP_MOVED_PERM = 301;
                        final int HTTP_FOUND = 302;

                        int currentCode = connection.getResponseCode();
                        switch (currentCode) {
                            case HTTP_MOVED_PERM:
                            case HTTP_FOUND:
                                // Resolved relative to the request URL, so a
                                // path-only Location such as "/apk/app.apk" keeps the scheme and
                                // host of the request URL.
                                String location = connection.getHeaderField("Location");
                                URL base = new URL(requestUrl);
                                URL next = new URL(base, location);
                                requestUrl = next.toExternalForm();
                                continue redirectLoop;
                        }
                        break;
                    }
                    // For any non-200 status, the code and a fixed client id are stored in
                    // AppConfig, and the non-null message makes finishDownload treat the download
                    // as failed.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        AppConfig.Companion config = AppConfig.accessor;
                        config.setServiceUrl(String.valueOf(connection.getResponseCode()));
                        config.setClientId("117");
                        return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                    }

                    // getContentLength returns -1 when the length is unknown, and then no progress
                    // is published.
                    int fileLength = connection.getContentLength();

                    input = connection.getInputStream();
                    output = new FileOutputStream(apkPath);

                    byte[] data = new byte[AppConfig.accessor.getIoBufferSize()];
                    long total = 0;
                    int count;

                    while ((count = input.read(data)) != -1) {
                        // A cancel returns null before the chunk is written; AsyncTask then calls
                        // onCancelled instead of onPostExecute.
                        if (isCancelled()) {
                            input.close();
                            return null;
                        }
                        total += count;

                        if (fileLength > 0) {
                            // total is a long, so total * 100 does not overflow for large files;
                            // for example, 512000 of 2048000 bytes publishes 25.
                            publishProgress(new Integer[]{(int) (total * 100 / fileLength)});
                        }
                        output.write(data, 0, count);
                    }
                } catch (Exception ea) {
                    FileLogger fileLogger = new FileLogger();
                    fileLogger.logError(ea.getMessage(), "SplashActivity21", ea);
                    // Exceptions are returned as text, so finishDownload counts them as a failed
                    // download.
                    return ea.toString();
                } finally {
                    try {
                        if (output != null) output.close();
                        if (input != null) input.close();
                    } catch (IOException ea) {
                        FileLogger fileLogger = new FileLogger();
                        fileLogger.logError(ea.getMessage(), "SplashActivity22", ea);
                    }
                    if (connection != null) connection.disconnect();
                }
            } else {
                HttpsURLConnection connection = null;
                OutputStream output = null;
                InputStream input = null;
                int redirectCount = 0;
                try {
                    // follow up to three redirects manually
                    redirectLoop:
                    while (++redirectCount <= 3) {
                        connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument((new URL(requestUrl)).openConnection());
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(15000);
                        connection.setInstanceFollowRedirects(false);
                        connection.setRequestProperty("User-Agent", "Mozilla/5.0...");

                        final int HTTP_MOVED_PERM = 301;
                        final int HTTP_FOUND = 302;

                        int currentCode = connection.getResponseCode();
                        switch (currentCode) {
                            case HTTP_MOVED_PERM:
                            case HTTP_FOUND:
                                String location = connection.getHeaderField("Location");
                                URL base = new URL(requestUrl);
                                URL next = new URL(base, location);
                                requestUrl = next.toExternalForm();
                                continue redirectLoop;
                        }
                        break;
                    }
                    // Same non-200 handling as the http branch.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        AppConfig.Companion config = AppConfig.accessor;
                        config.setServiceUrl(connection.getResponseCode() + "");
                        config.setClientId("117");
                        return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                    }

                    int fileLength = connection.getContentLength();

                    input = connection.getInputStream();
                    output = new FileOutputStream(apkPath);

                    byte[] data = new byte[AppConfig.accessor.getIoBufferSize()];
                    long total = 0;
                    int count;

                    while ((count = input.read(data)) != -1) {
                        if (isCancelled()) {
                            input.close();
                            return null;
                        }
                        total += count;

                        if (fileLength > 0) {
                            publishProgress(new Integer[]{(int) (total * 100 / fileLength)});
                        }
                        output.write(data, 0, count);
                    }
                } catch (Exception ea) {
                    FileLogger fileLogger = new FileLogger();
                    fileLogger.logError(ea.getMessage(), "SplashActivity23", ea);
                    return ea.toString();
                } finally {
                    try {
                        if (output != null) output.close();
                        if (input != null) input.close();
                    } catch (IOException ea) {
                        FileLogger fileLogger = new FileLogger();
                        fileLogger.logError(ea.getMessage(), "SplashActivity24", ea);
                    }
                    if (connection != null) connection.disconnect();
                }
            }
            // Reached only after the whole body has been written, and null tells finishDownload
            // the download succeeded.
            return null;
        }

        /**
         * The progress notification is removed and the wake lock released in both cases. Only a
         * null result dismisses the dialog and goes on to install.
         */
        protected void finishDownload(String result) {
            try {
                LessonDownloadHelper downloadHelper = new LessonDownloadHelper();
                notificationManager.cancel(downloadHelper.getNotificationId());
            } catch (Exception ea) {
                FileLogger fileLogger = new FileLogger();
                fileLogger.logError(ea.getMessage(), "SplashActivity26", ea);
            }

            try {
                // On failure, the lock is released if it is held and a toast is shown, while the
                // dialog stays open and downloadState stays unchanged. On success, the dialog
                // closes, downloadState becomes 1 and installApk runs.
                if (result != null) {
                    if (wakeLock.isHeld()) wakeLock.release();
                    if (!isFinishing()) {
                        AppUtils.showToast(context, "Download error, please check your connection");
                    }
                } else {
                    downloadDialog.dismiss();
                    wakeLock.release();
                    downloadState = 1;
                    installApk();
                }
            } catch (Exception ea) {
                FileLogger fileLogger = new FileLogger();
                fileLogger.logError(ea.getMessage(), "SplashActivity27", ea);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadFile((String[]) params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            try {
                LessonDownloadHelper downloadHelper = new LessonDownloadHelper();
                notificationManager.cancel(downloadHelper.getNotificationId());
            } catch (Exception ea) {
                FileLogger fileLogger = new FileLogger();
                fileLogger.logError(ea.getMessage(), "SplashActivity25", ea);
            }
            // The lock may never have been acquired, or may already have run out, so it is
            // released only when it is present and held.
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        }

        @Override
        protected void onPostExecute(Object o) {
            finishDownload((String) o);
        }

        // holds a partial wake lock while the download runs
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The wake lock is tagged with the task's class name.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            // The timeout lets the system release the lock after ten minutes even if the task
            // never ends.
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
            // Shown before doInBackground starts, so the progress bar is on screen for the first
            // update.
            downloadDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            reportDownloadProgress((Integer[]) values);
        }

        /**
         * The progress bar and percentage text are always updated. The notification is posted only
         * while POST_NOTIFICATIONS is granted, and without it the method returns after the UI
         * update.
         */
        protected void reportDownloadProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            downloadProgressBar.setProgress(progress[0]);
            String value = progress[0] + "%";
            percentText.setText(value);
            progressNotification.setContentText(progress[0] + "%");
            progressNotification.setProgress(100, progress[0], false);

            if (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            LessonDownloadHelper downloadHelper = new LessonDownloadHelper();
            notificationManager.notify(downloadHelper.getNotificationId(), progressNotification.build());
        }
    }
}
