/*
 * Shows the outcome of a payment when the app is returned to, and refreshes the stored access
 * token. The outcome comes either from the one-shot static paymentConfirmed flag or from the first
 * query parameter of the launching URI, and the success panel is filled from the static
 * selectedPlan. Two AsyncTasks call AppState.fetchAccessToken and write the access token, scope
 * and expiry into the TokenData held by TokenStore. TokenFetchTask then routes the user to home,
 * and to lessons if the scope allows, or to ConnectionActivity; TokenSaveTask, started on every
 * resume, only updates the store. Back, the pay button and an unreadable return URI all lead into
 * TokenFetchTask.
 */
package com.solsanor.garvodex;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvodex.Garvodex.R;
import com.garvodex.base.model.Plan;
import com.solsanor.ui.MavenProBold;
import com.solsanor.ui.MavenProRegular;

import core.AppState;
import core.DelayedTask;
import data.TokenData;
import util.AppCleanupHelper;
import util.TokenStore;

import java.util.ArrayList;

import org.json.JSONObject;

public class CallbackActivity extends AppCompatActivity {
    /**
     * One-shot flag: onCreate reads it and immediately resets it to false, so it affects only the
     * next creation of this activity.
     */
    public static boolean paymentConfirmed;
    /**
     * Must be set before a success path runs, because both success branches read its price, name
     * and getName_per.
     */
    public static Plan selectedPlan;

    RelativeLayout secondPanel, successPanel;
    LinearLayout payButton;
    MavenProRegular messageText;
    MavenProRegular monthLabel;
    TextView priceText, smonthText, titleText;
    MavenProBold headingText;

    /**
     * Fetches a token with a progress indicator shown, then stores it and decides where the user
     * goes next.
     */
    private class TokenFetchTask extends AsyncTask<String, Integer, String> {
        private TokenFetchTask() {
        }

        protected String doInBackground(String... params) {
            return AppState.fetchAccessToken();
        }

        protected void onPreExecute() {
            super.onPreExecute();
            AppState.showProgress(CallbackActivity.this);
        }

        protected void onCancelled() {
            super.onCancelled();
            AppState.hideProgress();
            CallbackActivity.this.startActivity(new Intent(CallbackActivity.this, ConnectionActivity.class));
        }

        /**
         * Routing by result: an empty string or unparsable JSON opens ConnectionActivity. A null
         * result makes result.length() throw into the outer catch, which opens home. A valid token
         * is stored, then home is opened as a fresh task.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            AppState.hideProgress();
            try {
                Intent intent;
                if (result.length() > 0) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        String accesstoken = obj.getString("access_token");
                        String scope = obj.getString("scope");
                        AppState.setTokenExpiry(obj.getLong("expires_in"));
                        TokenData tokens = TokenStore.load();
                        tokens.setScope(scope);
                        tokens.setAccessToken(accesstoken);
                        TokenStore.save(tokens);
                    } catch (Exception ex) {
                        CallbackActivity.this.startActivity(new Intent(CallbackActivity.this, ConnectionActivity.class));
                        return;
                    }
                    HomeActivity.homeItems = new ArrayList();
                    intent = new Intent(CallbackActivity.this, HomeActivity.class);
                    // 67108864 is Intent.FLAG_ACTIVITY_CLEAR_TOP and 268435456 is
                    // FLAG_ACTIVITY_NEW_TASK, so home starts at the root of a new task.
                    intent.addFlags(67108864);
                    intent.addFlags(268435456);
                    // finishAffinity closes this activity and the ones below it in the task before
                    // home is started, so back cannot return to the payment screens.
                    CallbackActivity.this.finishAffinity();
                    CallbackActivity.this.startActivity(intent);
                    // open the lessons on top of home when the token grants the lesson scope
                    if (TokenStore.load().getScope().contains("read:esl-lesson")) {
                        CallbackActivity.this.startActivity(new Intent(CallbackActivity.this, LessoneActivity.class));
                        return;
                    }
                    return;
                }
                CallbackActivity.this.startActivity(new Intent(CallbackActivity.this, ConnectionActivity.class));
            } catch (Exception e) {
                HomeActivity.homeItems = new ArrayList();
                Intent intent2 = new Intent(CallbackActivity.this, HomeActivity.class);
                intent2.addFlags(67108864);
                intent2.addFlags(268435456);
                CallbackActivity.this.finishAffinity();
                CallbackActivity.this.startActivity(intent2);
            }
        }
    }

    /**
     * Same fetch and store as TokenFetchTask, but with no progress shown and no navigation; any
     * parse failure is ignored and the stored token stays unchanged.
     */
    private class TokenSaveTask extends AsyncTask<String, Integer, String> {
        private TokenSaveTask() {
        }

        protected String doInBackground(String... params) {
            return AppState.fetchAccessToken();
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Hides the shared progress indicator even though this task never showed it.
            AppState.hideProgress();
            try {
                JSONObject obj = new JSONObject(result);
                String accesstoken = obj.getString("access_token");
                String scope = obj.getString("scope");
                AppState.setTokenExpiry(obj.getLong("expires_in"));
                TokenData tokens = TokenStore.load();
                tokens.setScope(scope);
                tokens.setAccessToken(accesstoken);
                TokenStore.save(tokens);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Clears the session through AppCleanupHelper first, then runs the same fetch-and-route
     * sequence as the pay button.
     */
    private void refreshToken() {
        AppCleanupHelper.clearSession();
        CallbackActivity.TokenFetchTask tokenFetchTask = new CallbackActivity.TokenFetchTask();
        new Handler().postDelayed(new DelayedTask(tokenFetchTask), AppState.retryDelayMs);
        tokenFetchTask.execute(new String[0]);
    }

    @Override
    public void onBackPressed() {
        refreshToken();
    }

    private void bindViews() {
        messageText = this.findViewById(R.id.t2);
        headingText = this.findViewById(R.id.t1);
        monthLabel = this.findViewById(R.id.month);
        priceText = this.findViewById(R.id.weekly);
        titleText = this.findViewById(R.id.tit);
        successPanel = this.findViewById(R.id.p1);
        secondPanel = this.findViewById(R.id.p2);
        payButton = this.findViewById(R.id.goPay);
        smonthText = this.findViewById(R.id.smonth);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the shared AppState.retryCount before starting a fresh fetch.
                AppState.retryCount = 0;
                CallbackActivity.TokenFetchTask tokenFetchTask = new CallbackActivity.TokenFetchTask();
                new Handler().postDelayed(new DelayedTask(tokenFetchTask), AppState.retryDelayMs);
                tokenFetchTask.execute(new String[0]);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_callback);
        bindViews();
        if (paymentConfirmed) {
            paymentConfirmed = false;
            headingText.setText("Thank you");
            messageText.setText("your payment was successful");
            priceText.setText(selectedPlan.getPrice());
            // Keeps only digits and dots from the plan name, e.g. "3 Months" becomes "3".
            String monthText = selectedPlan.getName().replaceAll("[^\\d.]", "");
            smonthText.setText(monthText);
            titleText.setText(selectedPlan.getName_per());
            successPanel.setVisibility(View.VISIBLE);
        } else {
            try {
                // the payment result is the value of the first query parameter of the return URI
                Uri data = getIntent().getData();
                String query = data.getQuery();
                // For a query of "status=true&id=7" this yields "true". A missing data URI, a
                // missing query or a first pair without "=" throws, and the catch falls back to
                // refreshToken.
                String theVal = query.split("&")[0].split("=")[1];
                if (theVal.contentEquals("true")) {
                    headingText.setText("Thank you");
                    messageText.setText("your payment was successful");
                    // Unlike the paymentConfirmed branch, the price is parsed as an integer and
                    // grouped, e.g. "150000" becomes "150,000" followed by the currency suffix. A
                    // non-integer price throws into the catch and so calls refreshToken.
                    priceText.setText(String.format("%,d", Integer.valueOf(selectedPlan.getPrice())) + " تومان ");
                    String monthText = selectedPlan.getName().replaceAll("[^\\d.]", "");
                    smonthText.setText(monthText);
                    titleText.setText(selectedPlan.getName_per());
                    successPanel.setVisibility(View.VISIBLE);
                } else {
                    // The failure branch changes only the texts and does not make successPanel
                    // visible.
                    headingText.setText("Opps");
                    messageText.setText("your payment was not successful");
                }
            } catch (Exception ex) {
                refreshToken();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.currentActivity = this;
        // Every resume registers this activity as AppState.currentActivity and starts a silent
        // token refresh.
        CallbackActivity.TokenSaveTask saveTokenTask = new CallbackActivity.TokenSaveTask();
        new Handler().postDelayed(new DelayedTask(saveTokenTask), AppState.retryDelayMs);
        saveTokenTask.execute(new String[0]);
    }
}
