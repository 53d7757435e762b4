/*
 * Takes a six-digit code, checks it with the server and, on success, runs a chain of background
 * tasks that ends on HomeActivity. Each AsyncTask starts the next one from its onPostExecute:
 * CodeVerifyTask stores the tokens, AccessTokenTask fetches a new access token, LoadConfigTask
 * saves the image and voice addresses and asks Firebase Messaging for a device token, and
 * FinishLoginTask sends that token with the Android ID. A separate resend path restarts a
 * countdown and counts attempts. State is shared through the static requestId and verifieId fields
 * and the default SharedPreferences keys register_timer, register_try and register_username, so
 * onCreate must load preferences before initViews reads them.
 */
package com.solsanor.garvodex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import cn.iwgang.countdownview.CountdownView;

import com.garvodex.Garvodex.R;
import com.chaos.view.PinView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solsanor.ui.MavenProRegular;

import entity.TokenData;
import api.AppState;
import api.DelayedTask;
import dialog.DialogUtil;
import helper.AppCleanupHelper;
import com.solsanor.utils.NetworkChecker;
import helper.TokenStore;

import org.json.JSONObject;

public class VerifieActivity extends AppCompatActivity {
    PinView pinView;
    LinearLayout verifyLayout, resendLayout, timerLayout, changeLayout;
    /**
     * Static, so the value outlives any one instance; verification and resend both send it as the
     * request key, and it is copied into TokenData on success. Starts empty.
     */
    public static String requestId = "";
    /**
     * Copied to the VerifieID preference and into TokenData after a successful verification;
     * nothing in this class assigns it.
     */
    public static String verifieId = "";
    /**
     * Set in onCreate before initViews, and every listener here reads it, so it must not be used
     * before that.
     */
    SharedPreferences preferences;
    CountdownView countdownView;
    MavenProRegular usernameView;
    
    /**
     * Binds views and listeners, then resumes or starts the resend countdown from the stored
     * register_timer end time. It reads register_username and register_timer at once, so
     * preferences must already be set.
     */
    private void initViews() {
        pinView = findViewById(R.id.pinView);
        verifyLayout = findViewById(R.id.goVerifie);
        resendLayout = findViewById(R.id.goResend);
        timerLayout = findViewById(R.id.timer);
        countdownView = findViewById(R.id.counter);
        usernameView = findViewById(R.id.change_username);
        changeLayout = findViewById(R.id.change);
        
        verifyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = "";
                // Only the length is checked: a six-character entry is sent as typed, and anything
                // shorter or longer shows "Code not valid" without a network call.
                if(pinView.getText().toString().length()==6){
                    
                    NetworkChecker networkChecker = new NetworkChecker(v.getContext());
                    if (networkChecker.isConnected()) {
                        AsyncTask<String, Integer, String> task = new CodeVerifyTask();
                        // A DelayedTask holding the task is posted on the main thread to run after
                        // AppState.TASK_TIMEOUT; it is posted just before execute, so the delay
                        // starts with the request.
                        new Handler().postDelayed(new DelayedTask(task), AppState.TASK_TIMEOUT);
                        task.execute(pinView.getText().toString());
                    }else{
                        DialogUtil.showMessage(v.getContext(), "Connection", "connect device to internet");
                    }
                    
                    
                }else{
                    text = "Code not valid";
                    DialogUtil.showMessage(VerifieActivity.this, "", text);
                    
                }
            }
        });
        resendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                NetworkChecker networkChecker = new NetworkChecker(v.getContext());
                if (networkChecker.isConnected()) {
                    // register_try is stored as a string and parsed here. Resend is allowed while
                    // the count is 0, 1 or 2, so three resends can succeed before
                    // handleTooManyTries runs; ResendCodeTask raises the count only when the reply
                    // parses and has a message.
                    long current = Long.valueOf(preferences.getString("register_try", "0"));
                    if(current<=2){
                        AsyncTask<String, Integer, String> task = new ResendCodeTask();
                        new Handler().postDelayed(new DelayedTask(task), AppState.TASK_TIMEOUT);
                        task.execute(VerifieActivity.requestId);
                    }else{
                        AppCleanupHelper.handleTooManyTries(VerifieActivity.this);
                    }
                }else{
                    DialogUtil.showMessage(v.getContext(), "Connection", "connect device to internet");
                }
                
                
            }
        });
        
        // Shows the username stored under register_username, or an empty string when none is
        // stored.
        usernameView.setText(preferences.getString("register_username", ""));
        changeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing here returns to the previous screen without calling resetRegisterPrefs,
                // unlike the back button, so the timer and try count stay stored.
                finish();
            }
        });
        
        // register_timer holds an absolute end time in milliseconds, or 0 when none is pending.
        // Example: a stored end of 1,000,060,000 at a current time of 1,000,000,000 leaves 60,000
        // ms, so the countdown resumes at one minute; an end already passed shows the resend
        // button at once.
        long timestamp = Long.valueOf(preferences.getString("register_timer", "0"));
        
        if(timestamp>0){
            long remaining = timestamp - System.currentTimeMillis();
            if(remaining>0){
                countdownView.start(remaining);
            }else{
                timerLayout.setVisibility(View.GONE);
                resendLayout.setVisibility(View.VISIBLE);
            }
        }else{
            // With no stored end time a full RESEND_DELAY countdown starts, but nothing is saved,
            // so reopening the screen starts a full one again.
            countdownView.start(AppState.RESEND_DELAY);
        }
        
        // When the countdown finishes, the timer is hidden and the resend button shown, the same
        // state as an expired stored end time.
        countdownView.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
            @Override
            public void onEnd(CountdownView cv) {
                timerLayout.setVisibility(View.GONE);
                resendLayout.setVisibility(View.VISIBLE);
            }
        });
        
    }
    /**
     * Clears the registration progress: a 0 timer makes the next visit start a fresh countdown, a
     * 0 try count restores all three resends, and the username is blanked.
     */
    private void resetRegisterPrefs() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("register_timer", "0");
        editor.putString("register_try", "0");
        editor.putString("register_username", "");
        editor.apply();
    }

    @Override
    public void onBackPressed() {
        // The reset runs before the activity closes, so the next visit starts from a clean state.
        resetRegisterPrefs();
        super.onBackPressed();
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verifie);
        
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        initViews();
        
    }
    
    /**
     * Sends the entered code together with requestId; a JSON reply with every expected key stores
     * the tokens and hands over to AccessTokenTask.
     */
    private class CodeVerifyTask extends AsyncTask<String, Integer, String> {
        
        @Override protected void onPreExecute() {
            super.onPreExecute();
            AppState.showLoading(VerifieActivity.this);
        }
        
        @Override protected String doInBackground(String... params) {
            // Runs off the main thread; params[0] is the six-digit code taken from the PinView.
            return AppState.verifyCode(requestId, params[0]);
        }
        
        
        
        @Override protected void onPostExecute(String result) {
            super.onPostExecute(result);
            
            
            try {
                AppState.hideLoading();
                // Any exception, including a non-JSON or missing reply or a missing key, ends in
                // the catch with "Code not valid". access_token is read before TokenStore is
                // cleared and before VerifieID, register_timer and register_try are written.
                JSONObject jso = new JSONObject(result);
                String accesstoken = jso.getString("access_token");
                
                TokenStore.clear();

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(VerifieActivity.this).edit();
                editor.putString("VerifieID",verifieId);
                editor.apply();
                editor.putString("register_timer","0");
                editor.apply();
                editor.putString("register_try","0");
                editor.apply();
                
                editor.putString("accesstoken",accesstoken);
                editor.apply();
                
                // refresh_token, scope, expires_in and encrypt_key are read after VerifieID, the
                // reset timer and try count and the access token are saved. A reply missing any of
                // them therefore keeps those saved values, shows "Code not valid", and leaves
                // TokenStore cleared.
                String refreshToken = jso.getString("refresh_token");
                editor.putString("refreshtoken",refreshToken);
                editor.apply();
                String scope = jso.getString("scope");
                // The expiry goes only to AppState, not to preferences or TokenData.
                AppState.setExpiresIn(jso.getLong("expires_in"));
                String encrypt_key = jso.getString("encrypt_key");
                
                // Save the received token data
                TokenData tokenData = new TokenData();
                tokenData.setAccessToken(accesstoken);
                tokenData.setVerifieId(verifieId);
                tokenData.setRequestId(requestId);
                tokenData.setScope(scope);
                tokenData.setRefreshToken(refreshToken);
                tokenData.setEncryptKey(encrypt_key);
                // save runs only after every key has been read, so a TokenData saved here has all
                // six values from this reply.
                TokenStore.save(tokenData);

                // The chain goes on only from this success path; the loading indicator hidden
                // above is shown again by AccessTokenTask.onPreExecute.
                AsyncTask<String, Integer, String> task = new AccessTokenTask();
                new Handler().postDelayed(new DelayedTask(task), AppState.TASK_TIMEOUT);
                task.execute();
                
            }catch(Exception e){
                String text="Code not valid";
                DialogUtil.showMessage(VerifieActivity.this, "", text);
                
            }
            
        }

        
        /**
         * After cancellation onPostExecute does not run, so loading is hidden here and a
         * connection error shown in its place.
         */
        @Override protected void onCancelled() {
            super.onCancelled();
            AppState.hideLoading();
            String text="Connection Error";
            DialogUtil.showMessage(VerifieActivity.this, "", text);
            
        }
    }
    
    /**
     * Asks the server to resend a code for requestId, restarts the countdown and stores the new
     * end time and try count.
     */
    private class ResendCodeTask extends AsyncTask<String, Integer, String> {
        
        @Override protected void onPreExecute() {
            super.onPreExecute();
            AppState.showLoading(VerifieActivity.this);
        }
        
        @Override protected String doInBackground(String... params) {
            return AppState.resendCode(params[0]);
        }
        
        @Override protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                AppState.hideLoading();
                
                // The countdown and button swap happen before the reply is parsed, so they take
                // effect even for a non-JSON reply or one without message; the end time and try
                // count are written only when parsing succeeds.
                countdownView.start(AppState.RESEND_DELAY);
                timerLayout.setVisibility(View.VISIBLE);
                resendLayout.setVisibility(View.GONE);
                
                JSONObject jso = new JSONObject(result);
                String text=jso.getString("message");
                DialogUtil.showMessage(VerifieActivity.this, "", text);
                
                // Example: if RESEND_DELAY were 60,000 and the time now 1,000,000,000, the stored
                // end would be 1,000,060,000, which initViews uses to resume the countdown when
                // the screen is reopened.
                long endTime = System.currentTimeMillis() + AppState.RESEND_DELAY;
                
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("register_timer",String.valueOf(endTime));
                // The stored string is parsed, incremented and stored back as a string: "1"
                // becomes "2".
                editor.putString("register_try",String.valueOf(Long.valueOf(preferences.getString("register_try", "0"))+1));
                editor.apply();
                
            }catch(Exception e){
                // The dialog shows the exception's own message rather than a fixed text.
                String text=e.getMessage();
                DialogUtil.showMessage(VerifieActivity.this, "", text);
                
            }
            
        }
        
        @Override protected void onCancelled() {
            super.onCancelled();
            AppState.hideLoading();
            String text="Connection Error";
            DialogUtil.showMessage(VerifieActivity.this, "", text);
            
        }
    }

    /**
     * Requests a new access token, merges it into the stored TokenData and starts LoadConfigTask.
     * Only its failure paths hide loading, so the indicator stays up across the hand-off.
     */
    private class AccessTokenTask extends AsyncTask<String, Integer, String> {
        
        String sessionToken ="";
        
        @Override protected void onPreExecute() {
            super.onPreExecute();
            AppState.showLoading(VerifieActivity.this);
        }
        
        
        @Override protected String doInBackground(String... params) {
            sessionToken = AppState.getSessionToken();
            return AppState.requestAccessToken();
            
        }
        
        @Override protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // An empty reply or a failed parse ends the chain quietly: loading is hidden, no
            // message is shown, and the user stays on this screen.
            if(result.length()>0){
                try {
                    
                    JSONObject jso = new JSONObject(result);
                    String token = jso.getString("access_token");
                    String scope = jso.getString("scope");
                    
                    AppState.setExpiresIn(jso.getLong("expires_in"));
                    
                    // Update TokenStore with new access token
                    TokenData tokenData = TokenStore.load();
                    // Only scope and access token change; the other fields loaded from TokenStore
                    // are saved back as they were.
                    tokenData.setScope(scope);
                    tokenData.setAccessToken(token);
                    TokenStore.save(tokenData);

                    // Loading is not hidden here; LoadConfigTask leaves it alone and
                    // FinishLoginTask hides it when the chain ends.
                    AsyncTask<String, Integer, String> task = new LoadConfigTask();
                    new Handler().postDelayed(new DelayedTask(task), AppState.TASK_TIMEOUT);
                    task.execute();
                    
                    
                }catch(Exception e){
                    AppState.hideLoading();
                }
            }else{
                AppState.hideLoading();
            }
            
        }
        
        @Override public String toString() {
            return super.toString();
        }
        
        @Override protected void onCancelled() {
            super.onCancelled();
            AppState.hideLoading();

        }
    }
    /**
     * Reads a device key and the server config, stores the config's image and voice addresses,
     * then gets the Firebase Messaging token and passes it to FinishLoginTask.
     */
    private class LoadConfigTask extends AsyncTask<String, Integer, String> {
        
        String tag = "";
        
        @Override protected void onPreExecute() {
            super.onPreExecute();
            
        }
        
        
        @Override protected String doInBackground(String... params) {
            // tag is set on the worker thread and read in onPostExecute, which AsyncTask runs
            // after doInBackground has returned.
            tag = AppState.getDeviceKey();
            
            return AppState.fetchConfig();
            
        }
        
        @Override protected void onPostExecute(String result) {
            super.onPostExecute(result);
            
            
            try{
                // Storing the device key does not depend on the config; a failure here is ignored,
                // so the rest of the step still runs.
                AppCleanupHelper.storeDeviceKey(tag);
                
            } catch (Exception e) {
            }
            // A non-JSON reply or a missing key skips the rest of this block. If image parses but
            // voice is missing, imgDNS is saved, voicDNS is not, and neither AppState address
            // changes.
            try {
                JSONObject jso = new JSONObject(result);
                String img = jso.getString("image");
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(VerifieActivity.this).edit();
                editor.putString("imgDNS",img);
                editor.apply();
                String voice = jso.getString("voice");
                editor.putString("voicDNS",voice);
                editor.apply();
                AppState.voiceUrl = voice;
                AppState.imageUrl = img;
            }catch (Exception e){
                
            }
            
            // On failure the Tasks API calls onComplete with an unsuccessful task, which returns
            // early, and onFailure starts FinishLoginTask with an empty token, so either way login
            // still finishes.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }
                            String msg = task.getResult();
                            AsyncTask<String, Integer, String> loginTask = new FinishLoginTask();
                            new Handler().postDelayed(new DelayedTask(loginTask), AppState.TASK_TIMEOUT);
                            loginTask.execute(msg);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    AsyncTask<String, Integer, String> loginTask = new FinishLoginTask();
                    new Handler().postDelayed(new DelayedTask(loginTask), AppState.TASK_TIMEOUT);
                    loginTask.execute("");
                }
            });
            
        }
        
        @Override protected void onCancelled() {
            super.onCancelled();
            AppState.hideLoading();
            String text="Connection Error";
            DialogUtil.showMessage(VerifieActivity.this, "", text);
            
        }
    }
    /**
     * Sends the messaging token and the Android ID to the server, then moves to HomeActivity.
     */
    private class FinishLoginTask extends AsyncTask<String, Integer, String> {
        
        
        @Override protected void onPreExecute() {
            super.onPreExecute();
            
        }
        
        
        @Override protected String doInBackground(String... params) {
            
            
            // Read on the worker thread and sent with the token, which is empty when the Firebase
            // token could not be fetched.
            String android_id = Settings.Secure.getString(VerifieActivity.this.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            
            return AppState.finishLogin(params[0],android_id);
            
        }
        
        @Override protected void onPostExecute(String result) {
            super.onPostExecute(result);

            AppState.hideLoading();

            // The reply is not inspected: any completed request leads to HomeActivity.
            Intent intent = new Intent(VerifieActivity.this,HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
            
            // finishAffinity closes this screen and the ones below it in the task before
            // HomeActivity starts, so back cannot return to verification.
            VerifieActivity.this.finishAffinity();
            startActivity(intent);
            
            
        }
        
        @Override protected void onCancelled() {
            super.onCancelled();
            AppState.hideLoading();
            // On cancellation the user goes to ConnectionActivity, and this screen stays open
            // beneath it.
            startActivity(new Intent(VerifieActivity.this,ConnectionActivity.class));
            
        }
    }
}
