/*
 * Shows a screen where the user enters a code before signup. Submitting sends the text to
 * Classes.getPlaylistByDiscountCode in CodeCheckTask, with a loading dialog from onPreExecute and
 * a delayed canceller. A JSON reply whose status is "None", or any reply that fails to parse,
 * shows a wrong-code toast and keeps the user here; any other reply passes the code on. Skip, the
 * back key and an accepted code all end in goToSignup, which rebuilds the stack as home plus the
 * plans signup screen.
 */
package com.solsanor.garvodex;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import app.home.BaseActivity;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources2.ResourceIds;
import app.task.TaskCanceller;

import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.FileLogger;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.CutCopyPasteEditText;
import com.solsanor.utils.LinkOpener;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class SpecialCodeActivity extends BaseActivity {
    LinearLayout submitLayout;
    LinearLayout skipLayout;
    CutCopyPasteEditText codeInput;
    GifImageView loadingGif;

    private void initViews() {
        Classes.appContext = SpecialCodeActivity.this;
        submitLayout = findViewById(ResourceIds.submitLayout);
        skipLayout = findViewById(ResourceIds.skipLayout);
        codeInput = findViewById(ResourceIds.codeInput);
        loadingGif = findViewById(ResourceIds.loadingGif);
        skipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkOpener.openLink(v.getContext(), "avc_signup_code_nocode", "");
                // Skipping continues to signup with an empty code.
                returnWithCode(SpecialCodeActivity.this, "");
            }
        });
        // All text-change callbacks are empty; the input is read only on submit and when a result
        // arrives.
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        submitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkOpener.openLink(v.getContext(), "avc_signup_code_submit", codeInput.getText().toString());
                AsyncTask task = new CodeCheckTask();
                // Cancels the task if it has not finished after the delay
                new Handler().postDelayed(new TaskCanceller(task), Classes.shortDelayMs);
                // execute runs on AsyncTask's default serial executor, unlike the thread-pool runs
                // in the settings screen. The code string is the single parameter that requestCode
                // reads as strings[0].
                task.execute(new String[]{codeInput.getText().toString()});
            }
        });
        codeInput.setOnCutCopyPasteListener(new CutCopyPasteEditText.CutCopyPasteListener() {
            @Override
            public void onCut() {

            }

            @Override
            public void onCopy() {

            }

            @Override
            public void onPaste() {
                // Of the cut, copy and paste events, only paste is acted on.
                LinkOpener.openLink(SpecialCodeActivity.this, "avc_signup_code_pastecode", "");
            }
        });
    }

    /**
     * finishAffinity closes this activity and those below it in the same affinity. Home is then
     * started as a new task cleared to the top, and the signup screen opens over it.
     */
    private void goToSignup(String code) {
        Intent intent = new Intent(SpecialCodeActivity.this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        finishAffinity();
        startActivity(intent);
        // The code travels through a static field rather than the intent, so it must be set before
        // the signup screen is started.
        PlansSignupActivity.signupMessage = code;
        Intent signupIntent = new Intent(SpecialCodeActivity.this, PlansSignupActivity.class);
        startActivity(signupIntent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the down and up events of back are consumed, so the default back handling never
        // runs. Only the up event navigates, giving one goToSignup per press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                goToSignup("");
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.specialCodeActivity);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Classes.appContext = SpecialCodeActivity.this;
    }

    private class CodeCheckTask extends android.os.AsyncTask {
        protected String requestCode(String... strings) {
            // Runs on the background thread; strings[0] is the code text captured on submit.
            return Classes.getPlaylistByDiscountCode(strings[0]);
        }

        protected void handleCodeResult(String str) {
            super.onPostExecute(str);
            new DialogHelper().hideLoading();
            try {
                JSONObject jObj = new JSONObject(str);
                // Only a status of exactly "None" is a rejection; a reply without a status key, or
                // with any other status, counts as an accepted code.
                if (jObj.has("status") && jObj.getString("status").contentEquals("None")) {
                    LinkOpener.openLink(SpecialCodeActivity.this, "avc_signup_code_wrongcode", "");
                    AppUtils.toast(getString(StringIds.wrongCodeMessage));
                } else {
                    returnWithCode(SpecialCodeActivity.this, codeInput.getText().toString());
                }
            } catch (Exception ex) {
                new FileLogger().logError(ex.getMessage(), "SpecialCodeActivity4", ex);
                LinkOpener.openLink(SpecialCodeActivity.this, "avc_signup_code_wrongcode", "");
                AppUtils.toast(getString(StringIds.wrongCodeMessage));
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestCode((String[]) params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            new DialogHelper().hideLoading();
            new DialogHelper().showError(SpecialCodeActivity.this, "Connection Error");
        }

        @Override
        protected void onPostExecute(Object result) {
            handleCodeResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            new DialogHelper().showLoading(SpecialCodeActivity.this);
        }
    }

    /**
     * Static entry point that the listeners and the task use to reach goToSignup on a given
     * activity.
     */
    static void returnWithCode(SpecialCodeActivity myActivity, String code) {
        myActivity.goToSignup(code);
    }

}
