/*
 * Runs the phone-verification step of sign-up. It requests an SMS code, counts down until a resend
 * is allowed, and takes the six-digit code either typed or filled in from an incoming SMS. It then
 * chains background calls that store tokens, load server paths and profile fields, register the
 * push token and check a trial plan before opening the home or onboarding screen. Each server call
 * runs on the shared executor and returns its string through runOnUiThread to a handle method,
 * which starts the next step or shows a dialog whose retry repeats the failed step. The resend
 * deadline and send count are kept as strings in Classes.preferences, so a restarted screen
 * resumes the countdown instead of sending again. The UI shows Persian digits, and the code is
 * converted back to Western digits before it is sent.
 */
package com.solsanor.garvodex;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calendar.AppInfo;
import app.database.DatabaseHelper;
import app.esl.ApiClient;
import app.home.BaseActivity;
import app.resources.DrawableIds;
import app.resources.StringIds;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;

import cn.iwgang.countdownview.CountdownView;

import com.garvodex.base.model.Guide;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.AppPreferences;
import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.UiUtils;
import com.garvodex.base.utils.UserManager;
import com.garvodex.support.activities.SupportTicketActivity;
import com.chaos.view.PinView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solsanor.classes.Classes;
import com.solsanor.services.GarvodexSMSBroadcastReceiver;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.LinkOpener;
import com.solsanor.utils.NetworkChecker;

import app.resources.ColorIds;

import compat.ContextColors;

import ir.dorravo.analytics.MetrixAnalytics;

import callbacks.ConfirmCallback;
import listeners.DialogCallback;

import sms.SmsRetrieverProvider;

import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import threading.ThreadUtils;

import org.json.JSONObject;

public class OTPActivity extends BaseActivity {
    /**
     * Static, so it keeps its value across instances. It is read when filling the sent-message and
     * change-number texts and when requesting and verifying the code.
     */
    public static String phoneNumber = "";
    CountdownView countdownView;
    TextView messageText, countdownText, confirmText, resendText, voiceCallText, changeNumberText;
    LinearLayout pinLayout, verifiedLayout;
    PinView pinView;
    GarvodexSMSBroadcastReceiver smsReceiver;
    /**
     * onActivityResult acts only on results that carry this request code.
     */
    private static final int SMS_CONSENT_REQUEST = 200;
    /**
     * Attempt budget for registerSmsReceiver. initViews resets it to 2, so registration is tried
     * at most twice per setup.
     */
    private int retryCount = 2;
    /**
     * The server calls in this screen run on this executor and hand their results back to the UI
     * thread with runOnUiThread.
     */
    ExecutorService executor = ThreadUtils.newIdleEndingExecutor();
    /**
     * Written as the signup value only after the code is accepted in handleRegisterResponse.
     */
    public static String pendingData = "";

    /**
     * Final token refresh after the trial plan step. Without a connection it shows a dialog whose
     * retry calls this method again. Otherwise it resets Classes.retryCount and fetches a new
     * token in the background, then writes access_token, scope and expires_in, resets purchase
     * start to "0" and opens the next screen.
     */
    private void proceedAfterVerify() {
        if (new NetworkChecker(OTPActivity.this).isConnected()) {
            Classes.retryCount = 0;
            LinkOpener.openLink(OTPActivity.this, "avc_sync_cloud", "");

            executor.execute(() -> {
                String lookupResponse = Classes.refreshAuthToken();

                runOnUiThread(() -> {
                    // An empty response and any parse or missing-key error both end in
                    // showRetryDialog, so the user can repeat the whole refresh.
                    if (!lookupResponse.isEmpty()) {
                        try {
                            JSONObject obj = new JSONObject(lookupResponse);
                            String token = obj.getString("access_token");
                            String refreshToken = obj.getString("scope");
                            long expiresIn = obj.getLong("expires_in");

                            Classes.saveExpiryTime(expiresIn);
                            // The stored user is loaded, two fields are replaced and the whole
                            // record is saved back, so the other fields written during sign-up are
                            // kept.
                            AppInfo userInfo = new DatabaseHelper().loadUser(OTPActivity.this);
                            userInfo.setLanguage(refreshToken);
                            userInfo.setPlatform(token);
                            new DatabaseHelper().saveUser(OTPActivity.this, userInfo);
                            new AppPreferences(OTPActivity.this).setPurchaseStart("0");
                            navigateToNextScreen();
                        } catch (Exception ex) {
                            showRetryDialog();
                            new FileLogger().logError(ex.getMessage(), "SettingActivity6", ex);
                        }
                    } else {
                        showRetryDialog();
                    }
                });
            });
        } else {
            // The positive button retries this method, the negative one opens Wi-Fi settings and
            // support opens the ticket screen.
            new DialogHelper().showDialog(OTPActivity.this, false, "", getString(StringIds.noInternetTitle), getString(StringIds.noInternetMessage), getString(StringIds.retry), getString(StringIds.wifiSettings), false, true, true,

                    new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            proceedAfterVerify();
                        }

                        @Override
                        public void onNegativeClick() {
                            startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                        }

                        @Override
                        public void onSupportClick() {
                            startActivity(new Intent(OTPActivity.this, SupportTicketActivity.class));
                        }
                    });
        }
    }

    /**
     * Only the negative button acts, and it reruns proceedAfterVerify. The positive button just
     * closes the dialog.
     */
    private void showRetryDialog() {
        new DialogHelper().showErrorDialog(OTPActivity.this, false,
                new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                    }

                    @Override
                    public void onNegativeClick() {
                        proceedAfterVerify();
                    }

                    @Override
                    public void onSupportClick() {
                        startActivity(new Intent(OTPActivity.this, SupportTicketActivity.class));
                    }
                });
    }

    /**
     * Shown when the send request answers with status false. Apart from closing, it offers only
     * the support action.
     */
    private void proceedWrongCode() {
        new DialogHelper().showDialog(OTPActivity.this, false, "", getString(StringIds.wrongCodeTitle), getString(StringIds.wrongCodeMessage), "", "", true, true, true,
                new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                    }

                    @Override
                    public void onNegativeClick() {
                    }

                    @Override
                    public void onSupportClick() {
                        startActivity(new Intent(OTPActivity.this, SupportTicketActivity.class));
                    }
                });
    }

    /**
     * Retry goes through resetCountdown, which writes a fresh deadline and sends a new code
     * request.
     */
    private void proceedSendFailed() {
        new DialogHelper().showDialog(OTPActivity.this, false, "", "", getString(StringIds.serverError), "", getString(StringIds.retry), true, true, true,
                new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                    }

                    @Override
                    public void onNegativeClick() {
                        resetCountdown();
                    }

                    @Override
                    public void onSupportClick() {
                        startActivity(new Intent(OTPActivity.this, SupportTicketActivity.class));
                    }
                });
    }

    /**
     * The parameter is the push token, since handleVerifyPhoneResponse passes fcmToken here. Retry
     * reruns verifyPhoneInBackground with that same token under a loading dialog.
     */
    private void proceedSendError(String message) {
        new DialogHelper().hideLoading();
        new DialogHelper().showDialog(OTPActivity.this, false, "", "", getString(StringIds.serverError), "", getString(StringIds.retry), true, true, true,
                new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                    }

                    @Override
                    public void onNegativeClick() {
                        new DialogHelper().showLoading(OTPActivity.this);
                        executor.execute(() -> verifyPhoneInBackground(message));
                    }

                    @Override
                    public void onSupportClick() {
                        startActivity(new Intent(OTPActivity.this, SupportTicketActivity.class));
                    }
                });
    }

    /**
     * Retry repeats the trial plan request in verifyCodeInBackground under a loading dialog.
     */
    private void proceedVerifyError() {
        new DialogHelper().hideLoading();
        new DialogHelper().showDialog(OTPActivity.this, false, "", "", getString(StringIds.serverError), "", getString(StringIds.retry), true, true, true,
                new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                    }

                    @Override
                    public void onNegativeClick() {
                        new DialogHelper().showLoading(OTPActivity.this);
                        executor.execute(() -> verifyCodeInBackground());
                    }

                    @Override
                    public void onSupportClick() {
                        startActivity(new Intent(OTPActivity.this, SupportTicketActivity.class));
                    }
                });
    }

    /**
     * Opens onboarding when the profile is incomplete and home otherwise. finishAffinity closes
     * this activity and those below it in the task before the new screen starts.
     */
    private void proceedSetupSuccess() {
        if (!AppUtils.isProfileComplete(this)) {
            Intent intent = new Intent(this, OnBoardingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            finishAffinity();
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            finishAffinity();
            startActivity(intent);
        }
    }

    /**
     * Retry restarts from the server path load, so the profile, first names and push token steps
     * after it run again too.
     */
    private void proceedSetupError() {
        new DialogHelper().hideLoading();
        new DialogHelper().showDialog(this, false, "", "", getString(StringIds.serverError), "", getString(StringIds.retry), true, true, true,
                new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                    }

                    @Override
                    public void onNegativeClick() {
                        new DialogHelper().showLoading(OTPActivity.this);
                        executor.execute(() -> loadProfileInBackground());
                    }

                    @Override
                    public void onSupportClick() {
                        startActivity(new Intent(OTPActivity.this, SupportTicketActivity.class));
                    }
                });
    }

    /**
     * Turns milliseconds into whole seconds, then into minutes and seconds. For example, 125400 ms
     * gives 125 s and "02:05", while -1500 ms gives -1 s, which is clamped to "00:00".
     */
    private String formatCountdown(long millis) {
        long totalSeconds = Math.max(0, millis / 1000);
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        // Locale.US keeps the digits Western here, and onCountdownTick converts them to Persian
        // afterwards.
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Confirming clears the stored deadline, send count and username and closes this screen. The
     * dialog is skipped if the activity is already finishing, and exceptions are logged rather
     * than thrown.
     */
    private void showChangeNumberDialog() {
        try {
            String message = getString(StringIds.changeNumberMessage);
            message = message.replace("[phone]", phoneNumber);
            message = new UiUtils().toPersianDigits(message);
            if (!isFinishing())
                new DialogHelper().showConfirmDialog(this, false, "", message, getString(StringIds.changeNumberConfirm), getString(StringIds.cancel), true, true, new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        onCancelSignup();
                        OTPActivity.this.finish();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "OTPActivity9", e);
        }
    }

    /**
     * Binds views and listeners, then decides whether to send a code. A stored deadline still
     * ahead resumes the timer with the remaining time and sends nothing. A past deadline sends a
     * new code and shows the resend link, and a deadline of 0 or less sends a code at once.
     */
    private void initViews() {
        // Reset here so each setup gets the full two registration attempts.
        retryCount = 2;
        Classes.appContext = OTPActivity.this;
        pinView = findViewById(ResourceIds.pinView);
        pinLayout = findViewById(ResourceIds.confirmLayout);
        resendText = findViewById(ResourceIds.resendText);
        countdownView = findViewById(ResourceIds.countdownView);
        changeNumberText = findViewById(ResourceIds.changeNumberText);
        messageText = findViewById(ResourceIds.messageText);
        confirmText = findViewById(ResourceIds.confirmText);
        verifiedLayout = findViewById(ResourceIds.verifiedLayout);
        voiceCallText = findViewById(ResourceIds.voiceCallText);
        countdownText = findViewById(ResourceIds.countdownText);

        // Fires every 1000 ms with the remaining time, which onCountdownTick renders.
        countdownView.setOnCountdownIntervalListener(1000L, (view, remainingMs) -> onCountdownTick(view, remainingMs));
        String msg = getString(StringIds.otpSentMessage);
        msg = msg.replace("[phone]", phoneNumber);
        msg = new UiUtils().toPersianDigits(msg);
        messageText.setText(msg);
        pinLayout.setOnClickListener((view) -> onConfirmClicked(view));
        resendText.setOnClickListener(v -> onResendClicked(v));
        changeNumberText.setOnClickListener((view) -> onChangeNumberClicked(view));
        // The stored deadline must parse as a number. A missing or non-numeric value throws here
        // and stops the rest of the setup.
        long expire = Long.parseLong(Objects.requireNonNull(Classes.preferences.getRegisterTimer()));
        if (expire > 0) {
            // Example: a deadline 45000 ms ahead restarts the timer at 00:45 without contacting
            // the server.
            long timeDiffrence = expire - System.currentTimeMillis();

            if (timeDiffrence > 0) {
                countdownView.start(timeDiffrence);
            } else {
                // The resend link is shown at once. If the send then succeeds,
                // handleSendOtpResponse hides it again and restarts the timer.
                resetCountdown();
                countdownText.setVisibility(View.GONE);
                resendText.setVisibility(View.VISIBLE);
            }
        } else {
            //start timer
            resetCountdown();
        }
        countdownView.setOnCountdownEndListener(v -> onCountdownFinished(v));

        pinView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Exactly six characters switch the confirm button to its active look. The check
                // counts characters, so Persian and Western digits count the same.
                if (s.toString().length() == 6) {
                    confirmText.setTextColor(ContextColors.getColor(getResources(), ColorIds.activeText, getTheme()));
                    pinLayout.setBackground(ContextColors.getDrawable(getResources(), DrawableIds.confirmActiveBackground, getTheme()));
                } else {
                    confirmText.setTextColor(ContextColors.getColor(getResources(), ColorIds.inactiveText, getTheme()));
                    pinLayout.setBackground(ContextColors.getDrawable(getResources(), DrawableIds.confirmInactiveBackground, getTheme()));
                }

                String raw = s.toString();
                UiUtils uiUtils = new UiUtils();
                String converted = uiUtils.toPersianDigits(raw);
                // فقط اگر تغییر کرده بود، اصلاح کن
                if (!converted.equals(raw)) {
                    // Replacing the text fires this watcher again. On that pass the text is
                    // already converted, so the equality check ends the loop, and the cursor is
                    // clamped to the new length.
                    int cursorPos = pinView.getSelectionStart();
                    s.replace(0, s.length(), converted);
                    pinView.setSelection(Math.min(cursorPos, s.length()));
                }
            }
        });

        // Focusing the PIN view and requesting a visible soft input lets the user type the code
        // without tapping the field first.
        pinView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(pinView, InputMethodManager.SHOW_IMPLICIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // The keyboard's done action submits the code the same way the confirm button does.
        pinView.setOnEditorActionListener((view, actionId, event) -> onEditorAction(view, actionId, event));
        voiceCallText.setOnClickListener((view) -> onVoiceCallClicked(view));
    }

    /**
     * Saves a deadline cacheExpiryMs from now so that a restart resumes the timer in initViews,
     * then sends a new code request.
     */
    private void resetCountdown() {
        long exp = System.currentTimeMillis() + Classes.cacheExpiryMs;
        Classes.preferences.setRegisterTimer(String.valueOf(exp));

        startOtpRequest(phoneNumber);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back key events are consumed. Leaving without verifying therefore goes only through the
        // change-number dialog.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with data fills the PIN. A declined consent or any other request code
        // is ignored.
        if (requestCode == SMS_CONSENT_REQUEST && resultCode == RESULT_OK && data != null) {
            String message = data.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
            // The six-digit code taken from the SMS body is written into the PIN view, whose
            // watcher then shows it in Persian digits.
            String optDigits = AppUtils.findSixDigitCode(message);
            pinView.setText(optDigits);
        }
    }

    /**
     * Triggered by the voice call link. It requests the trial plan under a loading dialog.
     */
    private void startCodeVerification() {
        new DialogHelper().showLoading(this);

        executor.execute(() -> verifyCodeInBackground());
    }

    private void verifyCodeInBackground() {
        String response = Classes.enableTrialPlan();

        runOnUiThread(() -> handleVerifyResponse(response));
    }

    /**
     * A code of "success" in any letter case continues to proceedAfterVerify. Any other code skips
     * the token refresh and moves on, and bad JSON or a missing key shows the retry dialog.
     */
    private void handleVerifyResponse(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            String code = obj.getString("code").toLowerCase();

            if (code.contentEquals("success")) {
                proceedAfterVerify();
            } else {
                navigateToNextScreen();
            }
        } catch (Exception ex) {
            proceedVerifyError();
        }
    }

    /**
     * Writes the deadline before the request is sent, so the stored timer exists even if the send
     * fails.
     */
    private void startOtpRequest(String phoneNumber) {
        long exp = System.currentTimeMillis() + Classes.cacheExpiryMs;
        Classes.preferences.setRegisterTimer(String.valueOf(exp));

        new DialogHelper().showLoading(this);

        executor.execute(() -> sendOtpInBackground(phoneNumber));
    }

    private void sendOtpInBackground(String phoneNumber) {
        String response = Classes.requestSmsCode(phoneNumber);
        runOnUiThread(() -> handleSendOtpResponse(response));
    }

    /**
     * An empty response or a JSON error shows the failure dialog, and status false shows the
     * wrong-code dialog. Status true restarts the timer at full length and raises the stored send
     * count by one.
     */
    private void handleSendOtpResponse(String response) {
        new DialogHelper().hideLoading();
        if (!response.isEmpty()) {
            new DialogHelper().hideLoading();
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.getBoolean("status")) {
                    countdownView.start(Classes.cacheExpiryMs);
                    countdownText.setVisibility(View.VISIBLE);
                    resendText.setVisibility(View.GONE);
                    // The count is stored as a string. After a verify or a cancel it is "0", so
                    // the first send makes it 1.
                    Long num = Long.parseLong(Objects.requireNonNull(Classes.preferences.getRegisterTry()));
                    ++num;
                    Classes.preferences.setRegisterTry(String.valueOf(num));
                } else {
                    proceedWrongCode();
                }
            } catch (Exception ex) {
                proceedSendFailed();
                new FileLogger().logError(ex.getMessage(), "OTPActivity3", ex);
            }
        } else {
            proceedSendFailed();
        }
    }

    /**
     * The code arrives in Western digits from the confirm or done handlers.
     */
    private void startSignupVerification(String phoneCode) {
        new DialogHelper().showLoading(this);
        executor.execute(() -> registerInBackground(phoneCode));
    }

    private void registerInBackground(String phoneCode) {
        String response = Classes.verifySmsCode(phoneNumber, phoneCode);

        runOnUiThread(() -> handleRegisterResponse(response));
    }

    /**
     * A missing key or invalid JSON falls to the catch, which hides the loading dialog and reports
     * an invalid code. On success the loading dialog stays up while the profile chain continues.
     */
    private void handleRegisterResponse(String response) {
        String encryptKey;
        try {
            JSONObject userObj = new JSONObject(response);

            // The stored user is cleared first. The deadline and count are reset to "0", so a
            // later visit to this screen sends a fresh code.
            new DatabaseHelper().clearUser(OTPActivity.this);

            Classes.preferences.setSignup(pendingData);
            Classes.preferences.setRegisterTimer("0");
            Classes.preferences.setRegisterTry("0");
            String platformKey = userObj.getString("access_token");
            Classes.preferences.setAccessToken(platformKey, this);
            String regionCode = userObj.getString("refresh_token");
            Classes.preferences.setRefreshToken(regionCode, this);
            String languageCode = userObj.getString("scope");
            long expiresIn = userObj.getLong("expires_in");
            Classes.saveExpiryTime(expiresIn);
            encryptKey = userObj.getString("encrypt_key");

            // Fields are mapped as the code sets them. Platform holds the access token, region the
            // refresh token, language the scope and app version the encrypt key. Device id holds
            // the phone number, and app name the id derived from the access token.
            AppInfo userInfo = new AppInfo();
            userInfo.setPlatform(platformKey);
            userInfo.setAppName(new UserManager().getSmsUserId(platformKey));
            userInfo.setDeviceId(phoneNumber);
            userInfo.setLanguage(languageCode);
            userInfo.setRegion(regionCode);
            userInfo.setAppVersion(encryptKey);
            new DatabaseHelper().saveUser(OTPActivity.this, userInfo);
            // The analytics custom id is the same derived id that was saved as the app name.
            MetrixAnalytics.User.setUserCustomId(userInfo.getAppName());

            LinkOpener.openLink(OTPActivity.this, "avc_register_success", phoneNumber);
            // The event key passed on depends on whether the lesson permission is present.
            if (new UserManager().hasEslLessonPermission(OTPActivity.this))
                LinkOpener.openLink(OTPActivity.this, "avc_login_premium", "");
            else
                LinkOpener.openLink(OTPActivity.this, "avc_login_free", "");
            startProfileFetch();
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "OTPActivity4", e);
            new DialogHelper().hideLoading();
            LinkOpener.openLink(OTPActivity.this, "avc_signup_otp_wrong", "");
            new DialogHelper().showMessage(OTPActivity.this, getString(StringIds.invalidCode));
        }
    }

    private void startProfileFetch() {
        executor.execute(() -> loadProfileInBackground());
    }

    private void loadProfileInBackground() {

        String response = Classes.fetchCdnList();
        runOnUiThread(() -> handleProfileResponse(response));
    }

    /**
     * Stores the image and voice paths and clears the ApiClient cache before loading user data. A
     * parse error or missing key opens the retry dialog.
     */
    private void handleProfileResponse(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            String imagePath = obj.getString("image");
            String voicePath = obj.getString("voice");

            Classes.preferences.setImgDns(imagePath);
            Classes.preferences.setVoiceDns(voicePath);

            new ApiClient().clearCache();

            startUserDataLoad();
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "OTPActivity5", ex);
            proceedSetupError();
        }
    }

    private void startUserDataLoad() {
        executor.execute(() -> loadUserProfileInBackground());
    }

    private void loadUserProfileInBackground() {
        // Both requests run one after the other on the worker thread, followed by a single hop
        // back to the UI thread.
        String firstnames = Classes.fetchFirstNames();
        String profiles = Classes.fetchUserProfile();

        runOnUiThread(() -> applyProfileFields(profiles, firstnames));
    }

    /**
     * Each profile key is stored only when it is present, non-empty and not the text "null" in any
     * case, so "NULL" is skipped. Errors are logged and do not stop the first names save or the
     * push token step.
     */
    private void applyProfileFields(String response, String firstnames) {
        try {
            JSONObject obj = new JSONObject(response);

            if (obj.has("first_name")) {
                String firstName = obj.getString("first_name");
                if (!firstName.isEmpty() && !firstName.toLowerCase().contentEquals("null"))
                    new AppPreferences(OTPActivity.this).setFirstName(firstName);
            }
            if (obj.has("last_name")) {
                String lastName = obj.getString("last_name");
                if (!lastName.isEmpty() && !lastName.toLowerCase().contentEquals("null"))
                    new AppPreferences(OTPActivity.this).setLastName(lastName);
            }
            if (obj.has("gender")) {
                String genderName = obj.getString("gender");
                if (!genderName.isEmpty() && !genderName.toLowerCase().contentEquals("null"))
                    new AppPreferences(OTPActivity.this).setGender(genderName);
            }
            if (obj.has("birthday")) {
                String birthday = obj.getString("birthday");
                if (!birthday.isEmpty() && !birthday.toLowerCase().contentEquals("null"))
                    new AppPreferences(OTPActivity.this).setBirthday(birthday);
            }
            if (obj.has("job")) {
                String jobName = obj.getString("job");
                if (!jobName.isEmpty() && !jobName.toLowerCase().contentEquals("null"))
                    new AppPreferences(OTPActivity.this).setHomeJobAnswerId(jobName);
            }
            if (obj.has("purpose")) {
                String purposeName = obj.getString("purpose");
                if (!purposeName.isEmpty() && !purposeName.toLowerCase().contentEquals("null"))
                    new AppPreferences(OTPActivity.this).setHomeSuggestionAnswerId(purposeName);
            }
            if (obj.has("level")) {
                String levelName = obj.getString("level");
                if (!levelName.isEmpty() && !levelName.toLowerCase().contentEquals("null"))
                    new AppPreferences(OTPActivity.this).setHomeLevelAnswerId(levelName);
            }
            if (obj.has("topics")) {
                String topicsName = obj.getString("topics");
                if (!topicsName.isEmpty() && !topicsName.toLowerCase().contentEquals("null"))
                    new AppPreferences(OTPActivity.this).setHomeInterestsAnswerId(topicsName);
            }
            if (obj.has("avatar")) {
                String avatarJsonStr = obj.getString("avatar");
                if (!avatarJsonStr.isEmpty() && !avatarJsonStr.toLowerCase().contentEquals("null")) {
                    new AppPreferences(OTPActivity.this).setAvatar(avatarJsonStr);
                }
            }

            // For a complete profile, both guide tours and every page guide are marked as seen.
            // Each guide id must parse as an integer.
            if (AppUtils.isProfileComplete(this)) {
                Classes.preferences.setSeenGuideTour("1");
                Classes.preferences.setSeenHomeDemoGuideTour("1");
                List<Guide> guides = AppUtils.getPageGuides();
                for (Guide guideItem : guides) {
                    AppUtils.markGuideShown(Integer.parseInt(guideItem.getUniqueId()));
                }
            }
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "OTPActivity10", ex);
        }
        // Kept in its own try block so that a profile error does not skip saving the first names.
        try {
            AppUtils.saveFirstNames(firstnames);
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "OTPActivity6", ex);
        }

        // The push token request continues the chain. A successful result passes the token on, and
        // a failure passes an empty token.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> handleFcmTokenResult(task)).addOnFailureListener(e -> handleFcmTokenFailure(e));
    }

    private void handleFcmTokenResult(Task task) {
        // An unsuccessful task returns early here, so on failure it is the failure listener that
        // continues, with an empty token.
        if (!task.isSuccessful()) return;
        verifyPhoneAsync((String) task.getResult());
    }

    private void handleFcmTokenFailure(Exception e) {
        verifyPhoneAsync("");
    }

    private void verifyPhoneAsync(String token) {
        executor.execute(() -> verifyPhoneInBackground(token));
    }

    private void verifyPhoneInBackground(String fcmToken) {
        // Reads the device's ANDROID_ID and sends it with the push token, then checks the trial
        // plan. Both calls block this worker thread.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        String response = Classes.updateDeviceToken(fcmToken, deviceId);

        String responseClick = Classes.checkTrialPlan();

        runOnUiThread(() -> handleVerifyPhoneResponse(response, responseClick, fcmToken));
    }

    /**
     * A null or empty token-update response shows the retry dialog. Otherwise login is marked
     * complete. Trial status true shows the verified panel with the keyboard hidden; false or an
     * unreadable response moves to the next screen.
     */
    private void handleVerifyPhoneResponse(String response, String responseClick, String fcmToken) {
        new DialogHelper().hideLoading();
        if (response == null || response.isEmpty()) {
            proceedSendError(fcmToken);
        } else {
            AppUtils.onLoginCompleted(OTPActivity.this);
            AppConfig.accessor.setLoggedIn(true);
            try {
                JSONObject obj = new JSONObject(responseClick);
                boolean status = obj.getBoolean("status");
                if (status) {
                    pinView.clearFocus();
                    hideKeyboard();
                    verifiedLayout.setVisibility(View.VISIBLE);
                } else {
                    navigateToNextScreen();
                }
            } catch (Exception e) {
                new FileLogger().logError(e.getMessage(), "OTPActivity7", e);
                navigateToNextScreen();
            }
        }
    }

    private void navigateToNextScreen() {
        // Hides any loading dialog before leaving, since the chain keeps one up across several
        // steps.
        new DialogHelper().hideLoading();
        proceedSetupSuccess();
    }

    /**
     * A new view stands in when nothing has focus, so the call still has a view to use.
     * HIDE_NOT_ALWAYS does not hide a keyboard that was force-shown.
     */
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if (view == null) view = new View(this);
        view.clearFocus();
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Clears the stored deadline, send count and username, so the next visit starts with a fresh
     * send.
     */
    private void onCancelSignup() {
        LinkOpener.openLink(OTPActivity.this, "avc_signup_otp_cancel", "");
        Classes.preferences.setRegisterTimer("0");
        Classes.preferences.setRegisterTry("0");
        Classes.preferences.setRegisterUsername("");
    }

    /**
     * Example: 59000 ms remaining shows as 00:59 in Persian digits.
     */
    private void onCountdownTick(CountdownView view, long remainingMs) {
        String timeText = formatCountdown(remainingMs);
        UiUtils uiUtils = new UiUtils();
        String converted = uiUtils.toPersianDigits(timeText);
        countdownText.setText(converted);
    }

    private void onConfirmClicked(View view) {
        LinkOpener.openLink(view.getContext(), "avc_signup_otp_confirm", "");
        // The PIN text is converted back to Western digits before the length check and the server
        // call, and six characters are required.
        String phoneCode = new UiUtils().toWesternDigits(Objects.requireNonNull(pinView.getText()).toString());
        if (phoneCode.length() == 6) {
            if (new NetworkChecker(view.getContext()).isConnected())
                startSignupVerification(phoneCode);
            else
                new DialogHelper().showMessage(view.getContext(), getString(StringIds.noInternet));
        } else {
            new DialogHelper().showMessage(OTPActivity.this, getString(StringIds.invalidCode));
        }
    }

    private void onResendClicked(View view) {
        LinkOpener.openLink(view.getContext(), "avc_signup_otp_resend", "");
        if (new NetworkChecker(view.getContext()).isConnected()) {
            // Resends are refused once the stored count is above 2. Because the first send is
            // counted, this allows two resends per sign-up.
            Long num = Long.parseLong(Objects.requireNonNull(Classes.preferences.getRegisterTry()));
            if (num > 2L)
                AppUtils.showResendLimitDialog(OTPActivity.this);
            else
                resetCountdown();
        } else {
            new DialogHelper().showMessage(view.getContext(), getString(StringIds.noInternet));
        }
    }

    private void onChangeNumberClicked(View view) {
        showChangeNumberDialog();
    }

    private void onCountdownFinished(CountdownView view) {
        // When the timer ends, the countdown text is swapped for the resend link.
        countdownText.setVisibility(View.GONE);
        resendText.setVisibility(View.VISIBLE);
    }

    private boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        // Returns true for the done action so the event is consumed. Other actions return false
        // and get default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String phoneCode = new UiUtils().toWesternDigits(Objects.requireNonNull(pinView.getText()).toString());
            if (phoneCode.length() == 6) {
                if (new NetworkChecker(OTPActivity.this).isConnected())
                    startSignupVerification(phoneCode);
                else
                    new DialogHelper().showMessage(OTPActivity.this, getString(StringIds.noInternet));
            } else {
                new DialogHelper().showMessage(OTPActivity.this, getString(StringIds.invalidCode));
            }
            return true;
        }
        return false;
    }

    private void onVoiceCallClicked(View view) {
        // Starts the trial plan request only when a connection is present.
        if (new NetworkChecker(view.getContext()).isConnected())
            startCodeVerification();
        else
            new DialogHelper().showMessage(view.getContext(), getString(StringIds.noInternet));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews runs before the receiver is registered, so pinView is bound by the time the
        // receiver's listener writes into it.
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityOtp);
        initViews();
        registerSmsReceiver();
    }

    /**
     * Starts the SMS retriever, then registers a receiver for its broadcast and requires the
     * sender to hold the Play services send permission. On API 33 and later the receiver is
     * registered exported, so a broadcast from another app can reach it.
     */
    private void registerSmsReceiver() {
        try {
            requestPhoneHint();
            smsReceiver = new GarvodexSMSBroadcastReceiver();
            // ثبت BroadcastReceiver با قابلیت export برای Android 13+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(smsReceiver, new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED"), "com.google.android.gms.auth.api.phone.permission.SEND", null, RECEIVER_EXPORTED);
            else {
                registerReceiver(smsReceiver, new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED"), "com.google.android.gms.auth.api.phone.permission.SEND", null);
            }
            smsReceiver.setListener(new GarvodexSMSBroadcastReceiver.SmsCodeListener() {
                @Override
                public void onCodeReceived(String code) {
                    // The code from the SMS only fills the PIN view; the user still has to confirm
                    // it.
                    pinView.setText(code);
                }

                @Override
                public void onTimeout() {
                }
            });
        } catch (Exception e) {
            // With retryCount starting at 2, a first failure leaves 1 and retries once, and a
            // second failure leaves 0 and stops. The inner failure is logged before the outer one
            // because logging comes after the retry.
            --retryCount;
            if (retryCount > 0)
                registerSmsReceiver();
            new FileLogger().logError(e.getMessage(), "OTPActivity1", e);
        }
    }

    private void requestPhoneHint() {
        // Starts the retriever whose SMS_RETRIEVED broadcast the receiver listens for. Its success
        // and failure are both ignored.
        Task task = SmsRetrieverProvider.getClient(OTPActivity.this).startRetriever();
        task.addOnSuccessListener(result -> {
        });
        task.addOnFailureListener(e -> {
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reassigned on each resume so that Classes refers to this screen while it is in front.
        Classes.appContext = OTPActivity.this;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered only when a receiver object was created.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }
    }
}
