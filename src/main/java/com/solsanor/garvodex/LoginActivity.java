/*
 * Collects a phone number, confirms it in a dialog and requests an SMS code before moving to
 * OTPActivity. A TextWatcher strips leading zeros from the input, adds spaces and shows Persian
 * digits. Continue converts the text back to Western digits and checks connectivity and length;
 * the confirm dialog then calls confirmNumber, which saves the full number and starts
 * verification. startVerification stores an expiry time, shows loading and runs
 * Classes.requestSmsCode on a single-thread executor. The reply is posted back to handleResponse
 * on the UI thread, which opens OTPActivity, a support dialog or a retry dialog.
 */
package com.solsanor.garvodex;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.UiUtils;
import com.garvodex.support.activities.SupportTicketActivity;
import com.solsanor.classes.Classes;
import com.solsanor.utils.CutCopyPasteEditText;
import com.solsanor.utils.LinkOpener;
import com.solsanor.utils.NetworkChecker;
import com.hbb20.CountryCodePicker;

import app.calendar.AppInfo;
import app.database.DatabaseHelper;
import app.home.BaseActivity;
import app.resources.StringIds;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;
import listeners.DialogCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    /**
     * Guards afterTextChanged against re-entry, because the edits it makes to the Editable fire
     * the watcher again.
     */
    private boolean isFormatting = false;
    /**
     * A single background thread, so OTP requests run one at a time in the order submitted. It is
     * shut down in onDestroy.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    public static boolean isNavigating = false;

    TextView skipText;
    CutCopyPasteEditText phoneInput;
    LinearLayout continueButton;
    CountryCodePicker countryPicker;
    TextView countryCodeLabel;
    TextView helpLink;

    private void openBrowser(View view){
        Intent helpIntent = new Intent(view.getContext(),BrowserActivity.class);
        helpIntent.putExtra("url",Classes.privacyPolicyUrl);
        startActivity(helpIntent);
    }

    private void updateCountryCode() {
        // A selected code of 98 becomes "+98", shown in Persian digits.
        String code = "+" + countryPicker.getSelectedCountryCode();
        countryCodeLabel.setText(new UiUtils().toPersianDigits(code));
    }

    private void openCountryPicker(View view){
        countryPicker.launchCountrySelectionDialog();
    }

    private void confirmNumber(Dialog dialog, String phoneNumber, View view){
        LinkOpener.openLink(view.getContext(),"avc_signup_signupmodal_submit","");
        dialog.dismiss();
        // Get selected country code (like +98)
        String countryCode = "+" + countryPicker.getSelectedCountryCode();
        // Combine with phone input (remove spaces if any)
        phoneNumber = phoneNumber.replace(" ", "");
        // The number arrives already stripped and in Western digits. For example, "+98" and
        // "9123456789" give "+989123456789", which is saved as the register username and in
        // OTPActivity.phoneNumber for the next screen.
        String phoneNumberC = countryCode + phoneNumber;
        OTPActivity.phoneNumber=phoneNumberC;
        Classes.prefs.setRegisterUsername(OTPActivity.phoneNumber);
        // Resets the login state to "1" and the retry count to zero before the request is sent.
        Classes.prefs.setLoginLastState("1");Classes.retryCount = 0;
        startVerification(phoneNumberC);
    }

    private void onContinueClicked(View view){
        UiUtils uiUtils = new UiUtils();
        // The field holds Persian digits and formatting spaces, so both are removed and the digits
        // converted back to Western form before any check.
        final String phoneNumber = uiUtils.toWesternDigits(phoneInput.getText().toString().replace(" ", ""));
        NetworkChecker networkChecker = new NetworkChecker(view.getContext());
        if(networkChecker.isOnline()) {
            if (phoneNumber.isEmpty()) {
                new DialogHelper().showMessage(this, getString(StringIds.invalidPhoneNumber));
            } else {
                // Numbers that still start with 0 are rejected.
                if (!phoneNumber.startsWith("0")) {
                    String countryLength = "9";
                    if (!countryPicker.getSelectedCountryCode().contentEquals("98"))
                        countryLength = countryPicker.getSelectedCountryCode();
                    // Expected length is 9 plus the length of a string. For Iran (code 98) the
                    // string is "9", so 10 digits are required, e.g. 9123456789. For other
                    // countries the selected code itself is used, so code 1 also needs 10 digits
                    // and code 44 needs 11.
                    if (phoneNumber.length() == (9 + countryLength.length())) {
                        try {
                            LinkOpener.openLink(view.getContext(), "avc_signup_signup_continue", "");
                            final Dialog dialog = new Dialog(view.getContext());
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(LayoutIds.confirmNumber);
                            // Not cancelable, so the dialog closes only through Edit or Confirm.
                            dialog.setCancelable(false);

                            dialog.show();

                            TextView phoneNumberView = dialog.findViewById(ResourceIds.phoneNumberText);
                            TextView editNumber = dialog.findViewById(ResourceIds.editNumberButton);
                            TextView confirmNumber = dialog.findViewById(ResourceIds.confirmNumberButton);
                            // This display form puts a space between code and number. The form
                            // saved in confirmNumber has no space.
                            String phoneNumberC = "+" + countryPicker.getSelectedCountryCode() + " " + phoneNumber;
                            phoneNumberView.setText(new UiUtils().toPersianDigits(phoneNumberC));

                            // Edit only closes the dialog, leaving the field as typed.
                            editNumber.setOnClickListener((nv) -> {
                                LinkOpener.openLink(nv.getContext(), "avc_signup_signupmodal_edit", "");
                                dialog.dismiss();
                            });
                            confirmNumber.setOnClickListener((cv) -> {
                                confirmNumber(dialog, phoneNumber, cv);
                            });
                        } catch (Exception ex) {
                            FileLogger fileLogger = new FileLogger();
                            fileLogger.logError(ex.getMessage(), "LoginActivity4", ex);
                        }
                    } else {
                        new DialogHelper().showMessage(this, getString(StringIds.invalidPhoneNumber));
                    }
                } else {
                    new DialogHelper().showMessage(this, getString(StringIds.invalidPhoneNumber));
                }
            }
        }else {
            new DialogHelper().showMessage(view.getContext(), getString(StringIds.noInternet));
        }
    }

    private void skipLogin(View view){
        // Marks the skip flag and replaces the stored user with one whose fields are all "skip".
        // It then finishes every activity in the task and opens HomeActivity with CLEAR_TOP and
        // NEW_TASK.
        Classes.prefs.setSkip("1");
        DatabaseHelper db = new DatabaseHelper();
        db.clearUser(view.getContext());
        AppInfo appInfo = new AppInfo();
        appInfo.setPlatform("skip");
        appInfo.setAppName("skip");
        appInfo.setDeviceId("skip");
        appInfo.setLanguage("skip");
        appInfo.setRegion("skip");
        new DatabaseHelper().saveUser(view.getContext(),appInfo);
        Intent intent=new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        finishAffinity();
        startActivity(intent);
    }

    /**
     * Called on the UI thread after requestOtp, and hides loading first in every case. An empty
     * reply, or one that fails to parse or lacks a boolean "status", leads to the retry dialog. A
     * status of false shows the support dialog; true opens OTPActivity.
     */
    private void handleResponse(String response){
        new DialogHelper().hideLoading();
        if (response.length()>0) {
            try {
                JSONObject json = new JSONObject(response);
                if(json.getBoolean("status")){
                    // navigate to next activity
                    Intent intent = new Intent(LoginActivity.this,OTPActivity.class);
                    startActivity(intent);
                }else{
                    showSupportDialog();
                }
            }catch (Exception ex){
                FileLogger fileLogger = new FileLogger();
                fileLogger.logError(ex.getMessage(),"LoginActivity5", ex);
                showRetryDialog();
            }
        }else{
            showRetryDialog();
        }
    }

    private void requestOtp(String phoneNumber){
        // Runs on the executor thread. The reply is handed to the UI thread because handleResponse
        // touches dialogs and starts activities.
        final String response = Classes.requestSmsCode(phoneNumber);
        runOnUiThread(()->handleResponse(response));
    }

    private void showSupportDialog(){
        new DialogHelper().showDialog(this, false , "",getString(StringIds.supportTitle), getString(StringIds.supportMessage),"", getString(StringIds.okButton), true, true, true, new DialogCallback() {
            @Override
            public void onClose() {

            }

            @Override
            public void onConfirm() {
                // Do nothing
            }

            @Override
            public void onSupport() {
                Intent supportIntent = new Intent(LoginActivity.this, SupportTicketActivity.class);
                startActivity(supportIntent);
            }
        });
    }

    private void showRetryDialog(){
        new DialogHelper().showDialog(this, false , "",getString(StringIds.retryTitle), getString(StringIds.retryMessage), getString(StringIds.retry), getString(StringIds.okButton), true, true, true, new DialogCallback() {
            @Override
            public void onClose() {
                // Do nothing
            }

            @Override
            public void onConfirm() {
                // Retries with OTPActivity.phoneNumber, the full number saved by confirmNumber, so
                // the same number is sent again.
                retryVerification(LoginActivity.this, OTPActivity.phoneNumber);
            }

            @Override
            public void onSupport() {
                Intent supportIntent = new Intent(LoginActivity.this, SupportTicketActivity.class);
                startActivity(supportIntent);
            }
        });
    }

    private void startVerification(String phoneNumberC){
        // The stored expiry is an absolute time: now plus Classes.cacheExpiryMs, in milliseconds,
        // saved as a string.
        long cacheExpiry = System.currentTimeMillis()+Classes.cacheExpiryMs;
        Classes.prefs.setRegisterTimer(String.valueOf(cacheExpiry));
        new DialogHelper().showLoading(this);
        executor.execute(() -> requestOtp(phoneNumberC));
    }

    static void retryVerification(LoginActivity activity, String phoneNumber) {
        activity.startVerification(phoneNumber);
    }

    static boolean isFormatting(LoginActivity activity) {
        return activity.isFormatting;
    }

    static void setFormatting(LoginActivity activity, boolean formatting) {
        activity.isFormatting = formatting;
    }

    private void initViews(){
        skipText = findViewById(ResourceIds.skipButton);
        phoneInput = findViewById(ResourceIds.phoneInput);
        continueButton = findViewById(ResourceIds.continueButton);
        countryPicker = findViewById(ResourceIds.countryPicker);
        countryCodeLabel = findViewById(ResourceIds.countryCodeText);
        helpLink = findViewById(ResourceIds.privacyPolicyLink);
        helpLink.setOnClickListener((view)->openBrowser(view));
        // Consumes the space key on key-down, so spaces in the field come only from the formatter.
        phoneInput.setOnKeyListener((v, keyCode, event)-> {
            if(event.getAction() == KeyEvent.ACTION_DOWN){
                return keyCode == KeyEvent.KEYCODE_SPACE;
            }
            return false;
        });
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not used
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Not used
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (isFormatting) return;
                isFormatting = true;

                // Remove leading zeros or spaces (from Persian or Arabic)
                while (!editable.toString().isEmpty()) {
                    char c = editable.charAt(0);
                    if (c == ' ' || c == '0' || c == '۰') { // remove Persian zero too
                        editable.delete(0, 1);
                    } else {
                        break;
                    }
                }

                // Format with spaces every 4 digits
                if (editable.length() < 9) {
                    if (!TextUtils.isEmpty(editable) && editable.length() % 4 == 0 &&
                            ' ' == editable.charAt(editable.length() - 1)) {
                        editable.delete(editable.length() - 1, editable.length());
                    }
                    if (!TextUtils.isEmpty(editable) && editable.length() % 4 == 0 &&
                            Character.isDigit(editable.charAt(editable.length() - 1))) {
                        if (TextUtils.split(editable.toString(), String.valueOf(' ')).length <= 3) {
                            editable.insert(editable.length() - 1, String.valueOf(' '));
                        }
                    }
                }

                // Convert digits to Persian
                String raw = editable.toString();
                UiUtils uiUtils = new UiUtils();
                String persianDigits = uiUtils.toPersianDigits(raw);

                if (!persianDigits.equals(raw)) {
                    // Replacing the whole text moves the caret, so its earlier position is saved
                    // and restored, clamped to the new length.
                    int selectionEnd = phoneInput.getSelectionStart();
                    editable.replace(0, editable.length(), persianDigits);
                    phoneInput.setSelection(Math.min(selectionEnd, editable.length()));
                }

                isFormatting = false;
            }
        });
        phoneInput.setOnCutCopyPasteListener(new CutCopyPasteEditText.CutCopyPasteListener() {
            @Override
            public void onCut() {
                // Not used
            }

            @Override
            public void onCopy() {
                // Not used
            }

            @Override
            public void onPaste() {
                LinkOpener.openLink(LoginActivity.this, "avc_signup_signup_pastenumber", "");
            }
        });
        countryPicker.setOnCountryChangeListener(this::updateCountryCode);
        // Defaults the picker to Iran (name code IR), whose code 98 gets its own length rule in
        // onContinueClicked.
        countryPicker.setCountryForNameCode("IR");
        countryCodeLabel.setOnClickListener(view -> openCountryPicker(view));
        continueButton.setOnClickListener(view -> onContinueClicked(view));
        skipText.setOnClickListener(view -> skipLogin(view));

        // Focus the input and show keyboard
        phoneInput.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(phoneInput, InputMethodManager.SHOW_IMPLICIT);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is consumed for every action, so it cannot leave this screen.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.login);
        Classes.appContext = this;
        String phoneNumber = Classes.prefs.getRegisterUsername();
        initViews();
        // A saved number longer than 9 characters, such as one stored by confirmNumber, sends the
        // user straight to OTPActivity. The method returns before setAppWelcome, but this activity
        // stays below OTPActivity and its views are already set up.
        if(phoneNumber != null) {
            if (phoneNumber.length() > 9) {
                OTPActivity.phoneNumber = phoneNumber;
                Intent intent = new Intent(this, OTPActivity.class);
                startActivity(intent);
                return;
            }
        }
        Classes.prefs.setAppWelcome("1");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Classes.appContext = this;
    }

    @Override
    protected void onDestroy() {
        // Stops the executor from accepting new requests; a request already submitted may still
        // finish.
        executor.shutdown();
        super.onDestroy();
    }

}
