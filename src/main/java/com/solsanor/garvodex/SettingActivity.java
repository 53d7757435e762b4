/*
 * Builds the settings screen. On create it finds the views, fills them from saved preferences and
 * app state, then binds click handlers that switch theme, clear cached lesson files and data, open
 * support and run a cloud sync. Each sync run is a SyncTask on the thread pool, paired with a
 * delayed canceller. An empty result or a cancellation retries, counting in the shared
 * Classes.retryCount, until the count exceeds 3; an error dialog then offers close, retry or
 * support. A successful sync writes the returned token fields into the saved user record and
 * reopens the splash screen.
 */
package com.solsanor.garvodex;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import app.calendar.AppInfo;
import app.database.DatabaseDownloadHelper;
import app.database.DatabaseHelper;
import app.database.LessonProgressStore;
import app.home.BaseActivity;
import app.resources.StringIds;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;
import app.task.TaskCanceller;

import com.garvodex.base.utils.ActivityNavigator;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.AppPreferences;
import com.garvodex.base.utils.AppTheme;
import com.garvodex.base.utils.ConfigHandler;
import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.UiUtils;
import com.garvodex.support.activities.SupportActivity;
import com.garvodex.support.activities.SupportTicketActivity;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.LinkOpener;
import com.solsanor.utils.NetworkChecker;

import app.resources.ColorIds;

import compat.ContextColors;

import callbacks.ConfirmCallback;
import listeners.DialogCallback;

import java.io.File;
import java.util.Objects;

import org.json.JSONObject;

public class SettingActivity extends BaseActivity {
    RelativeLayout supportLayout;
    LinearLayout themeToggleLayout;
    LinearLayout cloudSyncLayout;
    TextView headerText;
    TextView lightThemeText;
    TextView darkThemeText;
    TextView systemThemeText;
    /**
     * Shows the size of the files folder under the app's files directory, and is refreshed after
     * the cache is cleared.
     */
    TextView cacheSizeText;
    TextView versionText;
    TextView planText;
    ImageButton backButton;
    LinearLayout clearCacheLayout;
    /**
     * Its tag holds "1" while the theme options are expanded and "0" while they are collapsed;
     * toggleThemeOptions reads and flips it.
     */
    ImageView arrowImage;

    /**
     * Needs a network connection; without one, a dialog offers retry, Wi-Fi settings or a support
     * ticket instead of starting the task.
     */
    private void startCloudSync() {
        if (new NetworkChecker(this).isConnected()) {
            // Resets the shared retry counter so that each user-started sync gets the full number
            // of attempts, whatever earlier runs left behind.
            Classes.retryCount = 0;
            new DialogHelper().showLoading(SettingActivity.this);
            AsyncTask myRunnable = new SyncTask();
            // Cancels the task if it has not finished after the delay
            new Handler().postDelayed(new TaskCanceller(myRunnable), Classes.shortDelayMs);
            // Runs on the thread pool so the sync does not queue behind other AsyncTasks on the
            // default serial executor.
            myRunnable.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            LinkOpener.openLink(SettingActivity.this, "avc_sync_cloud", "");
        } else {
            new DialogHelper().showActionDialog(SettingActivity.this, false, "", getString(StringIds.noConnectionTitle), getString(StringIds.noConnectionMessage), getString(StringIds.noConnectionRetry), getString(StringIds.networkSettings), false, true, true, new DialogCallback() {
                @Override
                public void onPrimaryClick() {
                    // Goes back through startCloudSync, so connectivity is checked again and the
                    // dialog reappears if the device is still offline.
                    retryCloudSync(SettingActivity.this);
                }

                @Override
                public void onSecondaryClick() {
                    startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                }

                @Override
                public void onSupportClick() {
                    startActivity(new Intent(SettingActivity.this, SupportTicketActivity.class));
                }
            });
        }
    }

    private void openSupport(View v) {
        Intent intent = new Intent(v.getContext(), SupportActivity.class);
        startActivity(intent);
    }

    private void closeActivity(View v) {
        finish();
    }

    /**
     * Any exception from starting the sync is logged rather than thrown out of the click handler.
     */
    private void onCloudSyncClick(View v) {
        try {
            startCloudSync();
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "SettingActivity2", ex);
        }
    }

    /**
     * Runs when the confirm button is pressed. The dialog is dismissed first so that it closes
     * even if a later step throws.
     */
    private void clearCache(Dialog clearCacheDialog, View v) {
        clearCacheDialog.dismiss();
        try {
            AppConfig.Companion app = AppConfig.accessor;
            // A media player that exists is disabled and released before its reference is cleared,
            // so its resources are freed rather than left behind.
            if (app.getMediaPlayer() != null) {
                app.setEnabled(false);
                app.getMediaPlayer().release();
                app.setMediaPlayer(null);
            }
            // Clears the in-memory lesson and data objects held by AppConfig along with their
            // files on disk.
            app.setLesson(null);
            app.setGarvoDexData(null);
            app.setGarvoDexTranslateData(null);
            File dir = new File(getFilesDir() + "/files/");
            // listFiles returns null when the folder is missing or is not a directory, and the
            // loop then runs over an empty array. Only direct entries are deleted, and File.delete
            // fails on a subfolder that still has contents.
            File[] files = dir.listFiles();
            for (File file : files != null ? files : new File[0]) {
                file.delete();
            }
            // The database and play-position cleanup has its own try, so a failure there is logged
            // and the cache size label is still refreshed.
            try {
                DatabaseDownloadHelper databaseDownloadHelper = new DatabaseDownloadHelper();
                databaseDownloadHelper.clear(SettingActivity.this);
                new LessonProgressStore().clearPlayPositions(SettingActivity.this);
            } catch (Exception ex3) {
                new FileLogger().logError(ex3.getMessage(), "SettingActivity3", ex3);
            }
            // The size is recomputed after deletion so the label shows what is left.
            cacheSizeText.setText(AppUtils.getFolderSize(getFilesDir() + "/files"));
            LinkOpener.openLink(SettingActivity.this, "avc_clear_cache", "");
        } catch (Exception ex2) {
            new FileLogger().logError(ex2.getMessage(), "SettingActivity4", ex2);
        }
    }

    private void showClearCacheDialog(View v) {
        try {
            // Builds a full-screen dialog with no title, a transparent background and no dimming,
            // so only the custom layout shows.
            Dialog clearCacheDialog = new Dialog(v.getContext(), android.R.style.Theme_Black_NoTitleBar);
            clearCacheDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            clearCacheDialog.setContentView(LayoutIds.clearCacheDialog);
            // A missing window throws here and lands in the catch below, which logs it and shows
            // no dialog.
            Objects.requireNonNull(clearCacheDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
            clearCacheDialog.getWindow().setDimAmount(0.0f);
            TextView header = clearCacheDialog.findViewById(ResourceIds.dialogHeader);
            TextView cancelButton = clearCacheDialog.findViewById(ResourceIds.dialogCancel);
            TextView submitButton = clearCacheDialog.findViewById(ResourceIds.dialogSubmit);
            header.setText(v.getContext().getString(StringIds.clearCacheTitle));
            submitButton.setText(v.getContext().getString(StringIds.clearCacheConfirm));
            cancelButton.setText(v.getContext().getString(StringIds.clearCacheCancel));
            cancelButton.setOnClickListener((view) -> {
                clearCacheDialog.dismiss();
            });
            submitButton.setOnClickListener((view) -> {
                clearCache(clearCacheDialog, view);
            });
            // Back presses and outside touches do not close the dialog; only its two buttons do.
            clearCacheDialog.setCancelable(false);
            clearCacheDialog.show();
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "SettingActivity5", ex);
        }
    }

    private void toggleThemeOptions(View v) {
        // Tag "1" means expanded: this branch hides the three options and turns the arrow back to
        // 0 degrees. Otherwise they are shown and the arrow is rotated to 180.
        if (arrowImage.getTag().toString().contentEquals("1")) {
            lightThemeText.setVisibility(View.GONE);
            darkThemeText.setVisibility(View.GONE);
            systemThemeText.setVisibility(View.GONE);
            arrowImage.setTag("0");
            arrowImage.setRotation(0f);
        } else {
            lightThemeText.setVisibility(View.VISIBLE);
            darkThemeText.setVisibility(View.VISIBLE);
            systemThemeText.setVisibility(View.VISIBLE);
            arrowImage.setTag("1");
            arrowImage.setRotation(180f);
        }
    }

    /**
     * Each theme selector clears every highlight, highlights its own entry, saves the choice and
     * then sets the AppCompat night mode.
     */
    private void selectLightTheme(View v) {
        LinkOpener.openLink(SettingActivity.this, "avc_setting_light", "");
        resetThemeColors();
        lightThemeText.setTextColor(ContextColors.getColor(getResources(), ColorIds.selectedText, getTheme()));
        lightThemeText.setBackgroundColor(ContextColors.getColor(getResources(), ColorIds.selectedBackground, getTheme()));
        new AppPreferences(v.getContext()).setAppTheme(AppTheme.Light);
        // Changing the default night mode recreates running AppCompat activities. On recreation,
        // loadSettings highlights the entry from the saved preference, which is why the preference
        // is written first.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    private void selectDarkTheme(View v) {
        LinkOpener.openLink(SettingActivity.this, "avc_setting_dark", "");
        resetThemeColors();
        darkThemeText.setTextColor(ContextColors.getColor(getResources(), ColorIds.selectedText, getTheme()));
        darkThemeText.setBackgroundColor(ContextColors.getColor(getResources(), ColorIds.selectedBackground, getTheme()));
        // Dark mode is applied directly only once it has been accepted; otherwise
        // DarkThemeCallback asks first and applies it on confirm. The entry is highlighted before
        // this check in both cases.
        if (new AppPreferences(v.getContext()).isUseDarkMode()) {
            new AppPreferences(v.getContext()).setAppTheme(AppTheme.Dark);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            new DialogHelper().showConfirmDialog(SettingActivity.this, false, "", getString(StringIds.darkModeMessage), getString(StringIds.okButton), "", true, true, new DarkThemeCallback(this, v));
        }
    }

    private void selectSystemTheme(View v) {
        LinkOpener.openLink(SettingActivity.this, "avc_setting_syspref", "");
        resetThemeColors();
        systemThemeText.setTextColor(ContextColors.getColor(getResources(), ColorIds.selectedText, getTheme()));
        systemThemeText.setBackgroundColor(ContextColors.getColor(getResources(), ColorIds.selectedBackground, getTheme()));
        new AppPreferences(v.getContext()).setAppTheme(AppTheme.OS);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Must run after initViews, because every listener is set on a field that initViews assigns.
     */
    private void bindClickListeners() {
        supportLayout.setOnClickListener(this::openSupport);
        backButton.setOnClickListener(this::closeActivity);
        cloudSyncLayout.setOnClickListener(this::onCloudSyncClick);
        clearCacheLayout.setOnClickListener(this::showClearCacheDialog);
        themeToggleLayout.setOnClickListener(this::toggleThemeOptions);
        lightThemeText.setOnClickListener(this::selectLightTheme);
        darkThemeText.setOnClickListener(this::selectDarkTheme);
        systemThemeText.setOnClickListener(this::selectSystemTheme);
    }

    private void loadSettings() {
        try {
            // If the package lookup fails, the error is logged and the version label is left
            // blank.
            versionText.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "SettingActivity1", ex);
            versionText.setText("");
        }
        planText.setText(AppConfig.accessor.getVersionInfo());
        cacheSizeText.setText(AppUtils.getFolderSize(getFilesDir() + "/files"));
        if (new ConfigHandler().isSettingChatEnabled(SettingActivity.this)) {
            supportLayout.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the row's space in the layout when chat support is
            // off.
            supportLayout.setVisibility(View.INVISIBLE);
        }
        AppPreferences appPreferences = new AppPreferences(SettingActivity.this);
        // Highlights the entry for the saved theme; any other value leaves all three entries in
        // their default colors.
        switch (appPreferences.getAppTheme()) {
            case OS:
                systemThemeText.setTextColor(ContextColors.getColor(getResources(), ColorIds.selectedText, getTheme()));
                systemThemeText.setBackgroundColor(ContextColors.getColor(getResources(), ColorIds.selectedBackground, getTheme()));
                break;
            case Light:
                lightThemeText.setTextColor(ContextColors.getColor(getResources(), ColorIds.selectedText, getTheme()));
                lightThemeText.setBackgroundColor(ContextColors.getColor(getResources(), ColorIds.selectedBackground, getTheme()));
                break;
            case Dark:
                darkThemeText.setTextColor(ContextColors.getColor(getResources(), ColorIds.selectedText, getTheme()));
                darkThemeText.setBackgroundColor(ContextColors.getColor(getResources(), ColorIds.selectedBackground, getTheme()));
                break;
            default:
                break;
        }
    }

    /**
     * Shown once retries are used up. Close clears the premium flag and goes home, and support
     * opens a ticket screen. Retry starts one more SyncTask without resetting Classes.retryCount,
     * so if that attempt fails too, the dialog comes straight back.
     */
    private void showSyncDialog() {
        new DialogHelper().showActionDialog(SettingActivity.this, true, "", getString(StringIds.syncDialogTitle), getString(StringIds.syncDialogMessage), getString(StringIds.closeButton), getString(StringIds.retry), false, true, true, new DialogCallback() {
            @Override
            public void onPrimaryClick() {
                AppConfig.accessor.setPremium(false);
                new ActivityNavigator().openHome(SettingActivity.this);
            }

            @Override
            public void onSecondaryClick() {
                AsyncTask myUploadTask = new SyncTask();
                new Handler().postDelayed(new TaskCanceller(myUploadTask), Classes.shortDelayMs);
                myUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }

            @Override
            public void onSupportClick() {
                startActivity(new Intent(SettingActivity.this, SupportTicketActivity.class));
            }
        });
    }

    /**
     * Raw AsyncTask: doInBackground fetches a token string off the main thread, and onPostExecute
     * passes it to handleSyncResult on the main thread. Parameters and the result are cast to
     * String.
     */
    private class SyncTask extends AsyncTask {

        protected String fetchToken(String... strings) {
            return Classes.refreshAuthToken();
        }

        protected void handleSyncResult(String str) {
            super.onPostExecute(str);
            // Lessons are cleared on every result, empty or not, before the token is examined.
            AppUtils.clearLessons();
            String authToken = str;
            // An empty string means no token came back. Worked count: startCloudSync sets the
            // counter to 0, and each empty result raises it to 1, 2, 3 and then 4. The next empty
            // result sees 4 > 3 and stops, so there are five attempts in all.
            if (authToken.length() <= 0) {
                // Gives up after a few empty responses and offers the sync error dialog
                if (Classes.retryCount > 3) {
                    new DialogHelper().hideLoading();
                    showSyncErrorDialog(SettingActivity.this);
                    return;
                }
                Classes.retryCount++;

                // The retry waits 5000 ms and gets its own canceller, just like the first run.
                new Handler().postDelayed(() -> {
                    AsyncTask myRunnable = new SyncTask();
                    new Handler().postDelayed(new TaskCanceller(myRunnable), Classes.shortDelayMs);
                    myRunnable.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                }, 5000);
            } else {
                try {
                    // The loading dialog is hidden before parsing, so a malformed response is only
                    // logged and leaves no spinner showing.
                    new DialogHelper().hideLoading();
                    JSONObject jObj = new JSONObject(authToken);
                    String accessToken = jObj.getString("access_token");
                    String scope = jObj.getString("scope");
                    // If any of the three keys is missing, getString or getLong throws, and
                    // neither the expiry nor the user record is saved.
                    long expiresIn = jObj.getLong("expires_in");
                    Classes.saveExpiryTime(expiresIn);
                    DatabaseHelper databaseHelper = new DatabaseHelper();
                    // The returned scope and access token are written into the stored user record
                    // through setLanguage and setPlatform, and the record is then saved back.
                    AppInfo lastAppInfo = databaseHelper.loadUser(SettingActivity.this);
                    lastAppInfo.setLanguage(scope);
                    lastAppInfo.setPlatform(accessToken);
                    new DatabaseHelper().saveUser(SettingActivity.this, lastAppInfo);
                    new DialogHelper().showConfirmDialog(SettingActivity.this, false, getString(StringIds.syncSuccessTitle), getString(StringIds.syncSuccessMessage), getString(StringIds.okButton), "", true, true, new ConfirmCallback() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm() {
                            // Confirming the success dialog restarts the app from the splash
                            // screen; cancel does nothing.
                            new ActivityNavigator().openSplash(SettingActivity.this);
                        }
                    });
                } catch (Exception ex) {
                    new FileLogger().logError(ex.getMessage(), "SettingActivity6", ex);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchToken((String[]) params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (Classes.retryCount > 3) {
                new DialogHelper().hideLoading();
                showSyncErrorDialog(SettingActivity.this);
            } else {
                Classes.retryCount++;
                AsyncTask myUploadTask = new SyncTask();
                new Handler().postDelayed(new TaskCanceller(myUploadTask), Classes.shortDelayMs);
                myUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            handleSyncResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Restores the default text and background colors on all three theme entries so that only the
     * next highlighted one stands out.
     */
    private void resetThemeColors() {
        lightThemeText.setBackgroundColor(ContextColors.getColor(getResources(), ColorIds.defaultBackground, getTheme()));
        darkThemeText.setBackgroundColor(ContextColors.getColor(getResources(), ColorIds.defaultBackground, getTheme()));
        systemThemeText.setBackgroundColor(ContextColors.getColor(getResources(), ColorIds.defaultBackground, getTheme()));
        lightThemeText.setTextColor(ContextColors.getColor(getResources(), ColorIds.defaultText, getTheme()));
        darkThemeText.setTextColor(ContextColors.getColor(getResources(), ColorIds.defaultText, getTheme()));
        systemThemeText.setTextColor(ContextColors.getColor(getResources(), ColorIds.defaultText, getTheme()));
    }

    /**
     * Static entry points that the dialog callbacks and SyncTask use to reach startCloudSync and
     * showSyncDialog on a given activity.
     */
    static void retryCloudSync(SettingActivity myActivity) {
        myActivity.startCloudSync();
    }

    static void showSyncErrorDialog(SettingActivity myActivity) {
        myActivity.showSyncDialog();
    }

    private void initViews() {
        // Classes.appContext is a shared static that each screen sets. It is set here and again in
        // onResume because other activities overwrite it.
        Classes.appContext = SettingActivity.this;
        headerText = findViewById(ResourceIds.headerText);
        supportLayout = findViewById(ResourceIds.supportLayout);
        cacheSizeText = findViewById(ResourceIds.cacheSizeText);
        cloudSyncLayout = findViewById(ResourceIds.cloudSyncLayout);
        clearCacheLayout = findViewById(ResourceIds.clearCacheLayout);
        backButton = findViewById(ResourceIds.backButton);
        themeToggleLayout = findViewById(ResourceIds.themeToggleLayout);
        arrowImage = findViewById(ResourceIds.themeArrow);
        lightThemeText = findViewById(ResourceIds.lightThemeText);
        darkThemeText = findViewById(ResourceIds.darkThemeText);
        systemThemeText = findViewById(ResourceIds.systemThemeText);
        versionText = findViewById(ResourceIds.versionText);
        planText = findViewById(ResourceIds.planText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the views must be found before loadSettings fills them and before the
        // listeners are bound.
        setContentView(LayoutIds.settingActivity);
        initViews();
        loadSettings();
        bindClickListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Classes.appContext = SettingActivity.this;
        setupServerStatusView(SettingActivity.this, findViewById(ResourceIds.serverStatusImage));
        new UiUtils().applyBottomBarInsets(this, findViewById(ResourceIds.bottomBar), getLlContainer(), getBottomNavHolder());
        // Re-evaluated on every resume, so the sync row appears or hides as premium status and
        // connectivity change while the user is away.
        if (AppConfig.accessor.isPremium() && new NetworkChecker(SettingActivity.this).isConnected()) {
            cloudSyncLayout.setVisibility(View.VISIBLE);
        } else {
            cloudSyncLayout.setVisibility(View.GONE);
        }
        headerText.setVisibility(View.GONE);
    }
}
