/*
 * Shows a guide screen whose texts come from GuideService, with entries for a free trial, the
 * plans list and support. On create it wires the views and fills up to one title, seven text lines
 * and one button label from the enabled guides, sorted by numeric id. Each resume rebinds
 * GuideService, sets the progress view from AppState.isReady and starts a background status check.
 * That check makes the trial entry visible only when the reply has status true. Tapping the trial
 * entry runs a second background request: success hands a free plan to CallbackActivity, and
 * failures show an error dialog or open ConnectionActivity.
 */
package com.solsanor.garvodex;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvodex.base.model.Guide;
import com.garvodex.base.model.Plan;
import com.garvodex.purchase.activities.CallbackActivity;
import com.garvodex.purchase.activities.PlansActivity;
import com.garvodex.support.activities.SupportActivity;

import d5.SecondaryBaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import ne.AppState;
import ne.DelayedTaskRunner;

import com.garvodex.base.utils.FileLogger;

import org.json.JSONObject;

import q5.PrefsManager;

import se.Alerts;

import te.AnalyticsTracker;
import te.GuideService;

public class ValuesActivity extends SecondaryBaseActivity {
    /**
     * View references filled by initViews; they stay null until onCreate runs it.
     */
    ImageButton backButton;
    RelativeLayout trialLayout;
    LinearLayout plansLayout;
    RelativeLayout supportLayout;
    TextView titleView;
    TextView textView1;
    TextView textView2;
    TextView textView3;
    TextView buttonTextView;
    TextView spareTextView;
    TextView textView4;
    TextView textView5;
    TextView textView6;
    TextView textView7;

    private void initViews() {
        AppState.currentActivity = this;
        trialLayout = (RelativeLayout) findViewById(ViewIds.trialLayout);
        plansLayout = (LinearLayout) findViewById(ViewIds.plansLayout);
        supportLayout = (RelativeLayout) findViewById(ViewIds.supportLayout);
        backButton = (ImageButton) findViewById(ViewIds.valuesBackButton);


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValuesActivity.this.finish();
            }
        });

        trialLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task starts at once on the shared thread pool. A DelayedTaskRunner holding
                // the same task is posted on this thread's Handler to run after
                // AppState.retryDelay.
                ValuesActivity.TrialStartTask startTask = new ValuesActivity.TrialStartTask();
                new Handler().postDelayed(new DelayedTaskRunner(startTask), AppState.retryDelay);
                startTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        plansLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the plans-opened flag before opening PlansActivity; finishing afterwards
                // takes this screen off the back stack.
                PrefsManager.instance.setPlansOpened(false);
                Intent intent = new Intent(v.getContext(), PlansActivity.class);
                startActivity(intent);
                finish();
            }
        });

        supportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), SupportActivity.class);
                startActivity(intent);
                finish();
            }
        });


        titleView = (TextView) findViewById(ViewIds.guideTitle);
        textView1 = (TextView) findViewById(ViewIds.guideText1);
        textView2 = (TextView) findViewById(ViewIds.guideText2);
        textView3 = (TextView) findViewById(ViewIds.guideText3);
        buttonTextView = (TextView) findViewById(ViewIds.guideButtonText);
        spareTextView = (TextView) findViewById(ViewIds.guideSpareText);
        textView4 = (TextView) findViewById(ViewIds.guideText4);
        textView5 = (TextView) findViewById(ViewIds.guideText5);
        textView6 = (TextView) findViewById(ViewIds.guideText6);
        textView7 = (TextView) findViewById(ViewIds.guideText7);
    }

    /**
     * Places guides in three passes: filter, sort, then route by type. With no enabled guides
     * nothing is set, so every view keeps its layout text.
     */
    private void populateGuides() {

        List<Guide> allGuides = GuideService.getGuides();
        List<Guide> _guides = new ArrayList<>();
        List<Guide> textGuides = new ArrayList<>();
        List<Guide> buttonGuides = new ArrayList<>();

        for (Guide g : allGuides) {
            // Only a status exactly equal to "Enabled" counts, because the match is
            // case-sensitive.
            if (g.getStatue().contentEquals("Enabled")) {
                _guides.add(g);
            }
        }

        if (_guides.size() > 0) {
            // Ids go through Integer.valueOf, so they sort numerically (2 before 10), and a
            // non-numeric id throws NumberFormatException out of onCreate. The sort is stable, so
            // equal ids keep their fetched order.
            Collections.sort(_guides, new Comparator<Guide>() {
                @Override
                public int compare(final Guide object1, final Guide object2) {
                    return ((Integer) Integer.valueOf(object1.getUniqueId())).compareTo(Integer.valueOf(object2.getUniqueId()));
                }
            });

            // Sorted order decides placement. With two title guides, the one with the higher id
            // wins, since each overwrites titleView. Guides of any other type are dropped.
            for (int i = 0; i < _guides.size(); i++) {
                Guide guide = _guides.get(i);

                String t = guide.getType();
                if (t.contentEquals("title")) {
                    titleView.setText(guide.getTitle());
                } else if (t.contentEquals("text")) {
                    textGuides.add(guide);
                } else if (t.contentEquals("button")) {
                    buttonGuides.add(guide);
                }
            }

            // Text guides fill textView1 to textView7 in id order; with nine text guides, the
            // eighth and ninth find no view and are skipped.
            for (int i = 0; i < textGuides.size(); i++) {
                Guide guide = textGuides.get(i);
                TextView textView = null;
                if (i == 0) {
                    textView = textView1;
                } else if (i == 1) {
                    textView = textView2;
                } else if (i == 2) {
                    textView = textView3;
                } else if (i == 3) {
                    textView = textView4;
                } else if (i == 4) {
                    textView = textView5;
                } else if (i == 5) {
                    textView = textView6;
                } else if (i == 6) {
                    textView = textView7;
                }
                if (textView != null) {
                    textView.setText(guide.getTitle());
                }
            }

            // Only the first button guide is shown; the loop visits the rest with no effect.
            for (int i = 0; i < buttonGuides.size(); i++) {
                Guide guide = buttonGuides.get(i);
                if (i == 0) {
                    buttonTextView.setText(guide.getTitle());
                }
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityValues);

        initViews();
        populateGuides();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set again on each resume, since screens such as ConnectionActivity overwrite
        // AppState.currentActivity in their own setup.
        AppState.currentActivity = this;

        GuideService.bindActivity(this);
        // Until AppState reports ready, the progress view stays visible and
        // GuideService.setAccessState is called with false for this screen.
        if (AppState.isReady) {
            getProgressView().setVisibility(View.GONE);
        } else {
            getProgressView().setVisibility(View.VISIBLE);
            GuideService.setAccessState(this, false);
        }

        refreshViews();

        // A new task is made on each resume, because an AsyncTask instance can be executed only
        // once.
        StatusCheckTask statusCheckTask = new StatusCheckTask();
        new Handler().postDelayed(new DelayedTaskRunner(statusCheckTask), AppState.retryDelay);
        statusCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Performs status check on background thread
     */
    private class StatusCheckTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... urls) {
            return AppState.fetchStatus();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Progress is hidden before parsing, so it goes away even when the result cannot be
            // read.
            AppState.hideProgress();

            // Only a status of true, in any letter case, shows the trial entry. "TRUE" shows it;
            // false or a missing key leave it as it was. A null or unparsable result is logged and
            // also changes nothing.
            try {
                JSONObject json = new JSONObject(result);
                if (json.has("status")) {
                    String isFree = json.getString("status");
                    if (isFree.toLowerCase().contentEquals("true")) {
                        trialLayout.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                new FileLogger().logError(e.getMessage(), "ValuesActivity1", e);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppState.showProgress(ValuesActivity.this);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            AppState.hideProgress();
            Alerts.showErrorDialog(ValuesActivity.this, "", "Connection Error");
            startActivity(new Intent(ValuesActivity.this, ConnectionActivity.class));
        }
    }

    private class TrialStartTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... urls) {
            return AppState.requestTrial();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            AppState.hideProgress();

            // Success needs a code of success in any letter case, and any other code shows the
            // reply's description. A missing description throws JSONException, which the catch
            // turns into a ConnectionActivity launch.
            try {
                JSONObject json = new JSONObject(result);
                if (json.has("code") && json.getString("code").toLowerCase().contentEquals("success")) {
                    Plan plan = new Plan();
                    plan.setPrice("رایگان");
                    plan.setName("7");
                    plan.setName_per("اشتراک رایگان ۷ روزه");

                    // The plan and the fromPurchase flag are stored on the companion before
                    // startActivity, so they are already in place when CallbackActivity opens.
                    CallbackActivity.Companion callbackState = CallbackActivity.Companion;
                    callbackState.setPlan(plan);
                    callbackState.setFromPurchase(true);

                    startActivity(new Intent(ValuesActivity.this, CallbackActivity.class));

                    AnalyticsTracker.logEvent(ValuesActivity.this, "avc_trial_start", "");

                    // Finishing after the launch takes this screen off the back stack, so back
                    // from CallbackActivity does not return here.
                    ValuesActivity.this.finish();
                } else {
                    GuideService.showErrorDialog(ValuesActivity.this, json.getString("description"));
                }
            } catch (Exception e) {
                new FileLogger().logError(e.getMessage(), "ValuesActivity2", e);
                startActivity(new Intent(ValuesActivity.this, ConnectionActivity.class));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppState.showProgress(ValuesActivity.this);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            AppState.hideProgress();
            startActivity(new Intent(ValuesActivity.this, ConnectionActivity.class));
        }
    }
}
