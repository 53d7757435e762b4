/*
 * Shows subscription plans fetched from the server and lets the user pay for one or claim a trial.
 * initViews binds views, builds the payment countdown dialog, obtains a verifier id if none is
 * stored, and wires the click listeners. Each resume reloads plans and discount info through
 * LoadDiscountedPlansTask. Four AsyncTask subclasses make the network calls through AppState and
 * update the views, the plans list and the static selectedPlan on the UI thread. Paying hands
 * selectedPlan to CallbackActivity and runs PaymentUrlTask, which opens the returned URL; most
 * parse or network failures lead to ConnectionActivity.
 */
package com.solsanor.garvodex;

import app.ui.PlansAdapter;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.iwgang.countdownview.CountdownView;

import com.garvodex.Garvodex.R;
import com.garvodex.base.model.Plan;
import com.solsanor.ui.MavenProRegular;

import core.AppState;

import dialog.DialogUtil;

import helper.AppCleanupHelper;
import helper.TokenStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import sms.SmsVerifier;
import app.home.BaseActivity;

public class PlansActivity extends BaseActivity {

    /**
     * Rows come from the plans list, through a PlansAdapter that is rebuilt each time plans load.
     */
    RecyclerView plansRecyclerView;
    RelativeLayout loadingLayout, unauthorizedLayout, step1Layout,okLayout, supportLayout
            , secondSupportLayout,closeLayout,trialLayout;
    MavenProRegular messageText;
    ImageButton backButton, secondBackButton;
    /**
     * Replaced wholesale by each load task; null until the first successful load, which the next
     * button checks.
     */
    List<Plan> plans;

    /**
     * Static, so it is shared across instances; each load task resets it to the first parsed plan,
     * and the pay button only acts when it is non-null.
     */
    public static Plan selectedPlan;

    LinearLayout payLayout,nextLayout;

    Dialog paymentDialog;
    Button cancelPayButton;
    /**
     * Holds the latest payment request so the cancel button and the countdown end can cancel it; a
     * failed result replaces it with a retry.
     */
    PaymentUrlTask paymentTask;
    CountdownView countdownView;
    /**
     * Sent with every payment URL request; loaded in initViews and filled from SmsVerifier when
     * empty.
     */
    String verifierId;

    /**
     * Must run after setContentView, because every findViewById here resolves against the
     * activity_plans layout.
     */
    private void initViews() {

        plansRecyclerView = findViewById(R.id.lvplans);
        supportLayout = findViewById(R.id.suport);
        secondSupportLayout = findViewById(R.id.suport1);
        payLayout = findViewById(R.id.goPay);
        loadingLayout = findViewById(R.id.llp);
        unauthorizedLayout = findViewById(R.id.llun);
        messageText = findViewById(R.id.un);
        step1Layout = findViewById(R.id.step1);
        okLayout = findViewById(R.id.llok);
        closeLayout = findViewById(R.id.bc);
        backButton = findViewById(R.id.back);
        secondBackButton = findViewById(R.id.back1);
        nextLayout = findViewById(R.id.goNext);
        trialLayout = findViewById(R.id.btnTrial);

        paymentDialog = new Dialog(this);
        paymentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        paymentDialog.setContentView(R.layout.dialog_payment_countdown);
        paymentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Not cancelable, so the dialog can only close through the cancel button, the countdown
        // end or a received payment URL.
        paymentDialog.setCancelable(false);
        countdownView = paymentDialog.findViewById(R.id.counter);
        cancelPayButton = paymentDialog.findViewById(R.id.cancelPay);


        // A non-empty id skips the whole verification block.
        verifierId = AppCleanupHelper.getVerifierId();
        if (verifierId.isEmpty()) {
            // up to two attempts to obtain and store the verifier id
            for (int i = 0; i < 2; i++) {
                String token = TokenStore.getToken();
                try {
                    SmsVerifier smsverification = new SmsVerifier(token);

                    String response = smsverification.verify();

                    // Removes every "sms|" occurrence, so "sms|abc" becomes "abc"; a response that
                    // was only "sms|" becomes empty and counts as a failed attempt.
                    response = response.replace("sms|", "");

                    if (response.length() > 0) {
                        verifierId = response;
                        // Stored in TokenStore and in default preferences under "VerifieID", and
                        // the loop stops at the first non-empty id.
                        TokenStore.setVerifierId(response);

                        SharedPreferences prefs =
                                PreferenceManager.getDefaultSharedPreferences(PlansActivity.this);
                        SharedPreferences.Editor e = prefs.edit();
                        e.putString("VerifieID", response);
                        e.apply();

                        break;
                    }
                } catch (Exception e) {

                }
            }
            if (verifierId.isEmpty()) {

            }
        }

        cancelPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exceptions are swallowed, so tapping cancel before paymentTask exists does no
                // harm.
                try {
                    paymentDialog.dismiss();
                    // With cancel(true), AsyncTask calls onCancelled instead of onPostExecute once
                    // doInBackground returns, so PaymentUrlTask.onCancelled then opens
                    // ConnectionActivity.
                    paymentTask.cancel(true);
                } catch (Exception e) {
                }
            }
        });

        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With plans already loaded, no request is made: the step 1 panel is hidden and
                // the llp layout is shown. Otherwise the plans are fetched first.
                if (plans != null && plans.size() > 0) {
                    step1Layout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                } else {
                    LoadPlansTask asyncTask = new LoadPlansTask();
                    // A DelayedTask wrapping the task is posted to run after AppState.delayMillis,
                    // then the task is started at once; the same pair of calls appears for every
                    // task in this class.
                    new Handler().postDelayed(new core.DelayedTask(asyncTask), AppState.delayMillis);
                    asyncTask.execute();
                }
            }
        });

        secondSupportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent chatIntent = new Intent(view.getContext(), ChatActivity.class);
                startActivity(chatIntent);
            }
        });

        supportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent chatIntent = new Intent(view.getContext(), ChatActivity.class);
                startActivity(chatIntent);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        secondBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        trialLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrialPlanTask asyncTask = new TrialPlanTask();
                new Handler().postDelayed(new core.DelayedTask(asyncTask), AppState.delayMillis);
                asyncTask.execute();
            }
        });

        payLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a load task has set selectedPlan.
                if (selectedPlan != null) {
                    // CallbackActivity gets the same Plan reference so it can show the chosen plan
                    // after the payment flow.
                    CallbackActivity.selectedPlan = selectedPlan;
                    PlansActivity.this.paymentDialog.show();
                    // Gives the payment request 60000 ms, or 60 seconds, before the end listener
                    // closes the dialog and cancels the task.
                    PlansActivity.this.countdownView.start(60000L);
                    PlansActivity.this.countdownView.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
                        @Override
                        public void onEnd(CountdownView cv) {
                            try {
                                PlansActivity.this.paymentDialog.dismiss();
                                PlansActivity.this.paymentTask.cancel(true);
                            } catch (Exception e) {

                            }
                        }
                    });
                    paymentTask = new PaymentUrlTask();
                    new Handler().postDelayed(new core.DelayedTask(paymentTask), AppState.delayMillis);
                    // The price string is the only argument, and PaymentUrlTask stores it so it
                    // can retry with the same value.
                    paymentTask.execute(selectedPlan.getPrice());
                }
            }
        });
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plans);
        Bundle params = new Bundle();
        params.putString("request", "show_plans");
        // Logs a "plans_start" event with request "show_plans" before any views are bound.
        AppState.analytics.logEvent("plans_start", params);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers this screen as the current activity in the shared AppState.
        AppState.currentActivity = PlansActivity.this;

        // noticeLayout and loadingOverlay are fields inherited from BaseActivity.
        noticeLayout.setVisibility(View.GONE);

        AppCleanupHelper.refreshSession(PlansActivity.this);

        // Without access, the overlay stays visible while AppCleanupHelper requests access. Plans
        // still load below in either case.
        if (!AppState.hasAccess) {
            loadingOverlay.setVisibility(View.VISIBLE);

            AppCleanupHelper.requestAccess(PlansActivity.this, false);

        } else {
            loadingOverlay.setVisibility(View.GONE);
        }
        // Runs on every resume, so returning to the screen refetches plans and sets step 1 back to
        // visible.
        LoadDiscountedPlansTask asyncTask = new LoadDiscountedPlansTask();
        new Handler().postDelayed(new core.DelayedTask(asyncTask), AppState.delayMillis);
        asyncTask.execute();

    }

    /**
     * Fetches the plan list without discount info. It shows the shared progress indicator from
     * onPreExecute until a result or cancellation.
     */
    private class LoadPlansTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... strings) {
            return AppState.requestPlans();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            AppState.hideProgress();

            try {
                JSONObject jsonObject = new JSONObject(result);
                loadingLayout.setVisibility(View.GONE);

                // The status check ignores case, so "Unauthorized" also shows the server message
                // in the unauthorized panel.
                if (jsonObject.has("status") && jsonObject.getString("status").toLowerCase().contentEquals("unauthorized")) {
                    unauthorizedLayout.setVisibility(View.VISIBLE);
                    okLayout.setVisibility(View.GONE);
                    messageText.setText(jsonObject.getString("message"));
                } else {
                    plans = new ArrayList<>();
                    int i = 1;
                    Plan selectedPlanTemp;
                    // Reads consecutive keys "plan1", "plan2" and so on, and stops at the first
                    // missing one; with plan1 to plan3 present and no plan4 this builds three
                    // plans. A gap at plan2 drops plan3 and later ones.
                    while (jsonObject.has("plan" + i)) {
                        selectedPlanTemp = new Plan();
                        JSONObject json = jsonObject.getJSONObject("plan" + i);
                        selectedPlanTemp.setName(json.getString("name"));
                        selectedPlanTemp.setName_per(json.getString("name_per"));
                        selectedPlanTemp.setPrice(json.getString("price"));

                        // Only the first plan starts selected, so a non-empty list always leaves
                        // one plan chosen for payment.
                        if (i == 1) {
                            selectedPlan = selectedPlanTemp;
                            selectedPlanTemp.setSelected(true);
                        }

                        plans.add(selectedPlanTemp);

                        i++;
                    }

                    plansRecyclerView.setLayoutManager(new LinearLayoutManager(PlansActivity.this));
                    plansRecyclerView.setAdapter(new PlansAdapter(PlansActivity.this, plans));
                    payLayout.setVisibility(View.VISIBLE);

                    // An empty list counts as a connection problem and opens ConnectionActivity
                    // instead of the plans step.
                    if (plans.size() > 0) {
                        step1Layout.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.VISIBLE);
                    } else {
                        startActivity(new Intent(PlansActivity.this, ConnectionActivity.class));
                    }

                }


            } catch (Exception e) {
                startActivity(new Intent(PlansActivity.this, ConnectionActivity.class));
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            AppState.hideProgress();

            // Unlike LoadDiscountedPlansTask, cancellation here only shows the error dialog and
            // stays on this screen.
            DialogUtil.showError(PlansActivity.this, "", "Connection Error");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            AppState.showProgress(PlansActivity.this);
        }
    }

    /**
     * Fetches discount info and the plan list one after the other in the same background call,
     * then parses optional discount fields for each plan.
     */
    private class LoadDiscountedPlansTask extends AsyncTask<String, Integer, String> {
        /**
         * Kept as a field because onPostExecute only receives the plans response.
         */
        String infoJson = "";

        @Override
        protected String doInBackground(String... strings) {
            infoJson = AppState.requestDiscountInfo();
            return AppState.requestPlans();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            AppState.hideProgress();

            try {
                JSONObject infoJsonObject = new JSONObject(infoJson);
                // The trial button is only ever made visible here; a "true" status, in any case,
                // shows it, and an unparsable response leaves it as it was.
                if (infoJsonObject.has("status") && infoJsonObject.getString("status").toLowerCase().contentEquals("true")) {
                    trialLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {

            }


            try {
                JSONObject jsonObject = new JSONObject(result);
                loadingLayout.setVisibility(View.GONE);

                if (jsonObject.has("status") && jsonObject.getString("status").toLowerCase().contentEquals("unauthorized")) {
                    unauthorizedLayout.setVisibility(View.VISIBLE);
                    okLayout.setVisibility(View.GONE);
                    messageText.setText(jsonObject.getString("message"));
                } else {
                    plans = new ArrayList<>();
                    int i = 1;
                    Plan selectedPlanTemp;
                    while (jsonObject.has("plan" + i)) {
                        selectedPlanTemp = new Plan();
                        JSONObject json = jsonObject.getJSONObject("plan" + i);
                        selectedPlanTemp.setName(json.getString("name"));
                        selectedPlanTemp.setName_per(json.getString("name_per"));
                        selectedPlanTemp.setPrice(json.getString("price"));
                        // Each discount field is read only when present, so plans without
                        // discounts keep the Plan defaults for these values.
                        if (json.has("discount"))
                            selectedPlanTemp.setDiscount(json.getBoolean("discount"));
                        if (json.has("discount_percentage"))
                            selectedPlanTemp.setDiscount_percentage(json.getString("discount_percentage"));
                        if (json.has("discount_remaining_day"))
                            selectedPlanTemp.setDiscount_remaining_day(json.getString("discount_remaining_day"));
                        if (json.has("original_price"))
                            selectedPlanTemp.setOriginal_price(json.getString("original_price"));

                        if (i == 1) {
                            selectedPlan = selectedPlanTemp;
                            selectedPlanTemp.setSelected(true);
                        }

                        plans.add(selectedPlanTemp);

                        i++;
                    }

                    plansRecyclerView.setLayoutManager(new LinearLayoutManager(PlansActivity.this));
                    plansRecyclerView.setAdapter(new PlansAdapter(PlansActivity.this, plans));
                    payLayout.setVisibility(View.VISIBLE);

                    // Unlike LoadPlansTask, a success resets the screen to the step 1 panel inside
                    // the ok layout.
                    unauthorizedLayout.setVisibility(View.GONE);
                    okLayout.setVisibility(View.VISIBLE);
                    step1Layout.setVisibility(View.VISIBLE);
                }


            } catch (Exception e) {
                startActivity(new Intent(PlansActivity.this, ConnectionActivity.class));
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            AppState.hideProgress();

            DialogUtil.showError(PlansActivity.this, "", "Connection Error");
            // Cancellation shows the error dialog and also opens ConnectionActivity.
            startActivity(new Intent(PlansActivity.this, ConnectionActivity.class));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            AppState.showProgress(PlansActivity.this);
        }
    }

    /**
     * Requests a payment URL for a price and the verifier id, and opens it with ACTION_VIEW. Any
     * failure to get the URL starts another task with the same price, until one succeeds or the
     * current task is cancelled.
     */
    private class PaymentUrlTask extends AsyncTask<String, Integer, String> {
        String price = "";

        @Override
        protected String doInBackground(String... strings) {
            price = strings[0];
            // A missing argument makes strings[0] throw before any request is sent.
            return AppState.requestPaymentUrl(strings[0], verifierId);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                JSONObject jsonObject = new JSONObject(result);

                String url = jsonObject.getString("payment_url");
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                // Dismissed only after the payment page is launched; the countdown listener and
                // the cancel button are the other ways it closes.
                paymentDialog.dismiss();
            } catch (Exception e) {
                // retry with the same price until a payment url arrives
                paymentTask = new PaymentUrlTask();
                new Handler().postDelayed(new core.DelayedTask(paymentTask), AppState.delayMillis);
                paymentTask.execute(price);
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // Reached after the cancel button or the countdown end cancels the task, once its
            // background call returns.
            startActivity(new Intent(PlansActivity.this, ConnectionActivity.class));
        }
    }

    /**
     * Asks the server for a trial. On success it skips payment and sends a built trial Plan
     * straight to CallbackActivity.
     */
    private class TrialPlanTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... strings) {
            return AppState.requestTrial();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            AppState.hideProgress();

            try {
                JSONObject jsonObject = new JSONObject(result);

                // Only a "code" of "success", in any case, counts; any other code shows the
                // server's "description" in a toast.
                if (jsonObject.has("code") && jsonObject.getString("code").toLowerCase().contentEquals("success")) {
                    // The trial Plan gets fixed display text with name "7" instead of server data,
                    // matching the fields CallbackActivity reads from a paid plan.
                    Plan trialPlan = new Plan();
                    trialPlan.setPrice("رایگان");
                    trialPlan.setName("7");
                    trialPlan.setName_per("اشتراک رایگان ۷ روزه");

                    CallbackActivity.selectedPlan = trialPlan;
                    // Marks the payment as confirmed so CallbackActivity treats the trial as a
                    // completed purchase.
                    CallbackActivity.paymentConfirmed = true;
                    startActivity(new Intent(PlansActivity.this, CallbackActivity.class));
                    // This screen is closed so going back from CallbackActivity does not return to
                    // the plan list.
                    finish();
                } else {
                    Toast.makeText(PlansActivity.this, jsonObject.getString("description"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Also reached when a failed response has no "description", since getString throws
                // on a missing key.
                startActivity(new Intent(PlansActivity.this, ConnectionActivity.class));
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            AppState.hideProgress();

            startActivity(new Intent(PlansActivity.this, ConnectionActivity.class));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            AppState.showProgress(PlansActivity.this);
        }
    }
}
