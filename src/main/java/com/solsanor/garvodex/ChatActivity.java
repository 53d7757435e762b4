/*
 * Shows a list of FAQs and, depending on the user's state, an entry to support chat or a prompt to
 * register. When the user is logged in and online, FaqLoadTask fetches the FAQ JSON off the main
 * thread, caches it and parses it. Otherwise, or when the response is not JSON, the copy cached by
 * AppCleanupHelper is parsed instead. parseFaqs rebuilds the faqs list and attaches a new
 * FaqAdapter each time. Opening the screen resets the "chatuncount" preference to 0.
 */
package com.solsanor.garvodex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvodex.Garvodex.R;
import com.garvodex.base.model.FAQ;

import adapter.FaqAdapter;
import core.AppState;
import core.DelayedTask;
import dialog.DialogUtil;
import util.AppCleanupHelper;
import com.solsanor.utils.NetworkChecker;
import util.TokenStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import app.home.BaseActivity;

public class ChatActivity extends BaseActivity {
    ImageButton backButton;
    RelativeLayout supportPanel, registerPanel;
    RecyclerView faqList;
    /**
     * Replaced with a new list on every parse, so the adapter always gets the list from the latest
     * parse.
     */
    List<FAQ> faqs = new ArrayList<>();

    private class FaqLoadTask extends AsyncTask<String, Integer, String> {
        private FaqLoadTask() {
        }

        protected String doInBackground(String... params) {
            return AppState.fetchFaqs();
        }

        protected void onPreExecute() {
            super.onPreExecute();
            AppState.showProgress(ChatActivity.this);
        }

        protected void onCancelled() {
            super.onCancelled();
            AppState.hideProgress();
            DialogUtil.showDialog(ChatActivity.this, "", "Connection Error");
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            AppState.hideProgress();
            try {
                // The JSONObject is built only to validate the response, so a non-JSON or null
                // result never reaches the cache and triggers the fallback instead.
                new JSONObject(result);
                AppCleanupHelper.cacheFaqs(result);
                applyFaqs(ChatActivity.this, result);
            } catch (Exception e) {
                Log.e("ChatActivity", "Failed to load FAQs", e);
                DialogUtil.showDialog(ChatActivity.this, "", "Connection Error");
                // After the error dialog, the list still shows the last cached FAQs.
                parseFaqs(AppCleanupHelper.loadCachedFaqs());
            }
        }
    }

    /**
     * Static bridge that lets the inner task hand the result to the instance's private parser.
     */
    static void applyFaqs(ChatActivity activity, String result) {
        activity.parseFaqs(result);
    }

    private void parseFaqs(String result) {
        try {
            JSONObject object = new JSONObject(result);
            faqs = new ArrayList();
            // entries are keyed object1, object2, ... until the first missing key
            int i = 1;
            while (true) {
                String key = "object" + i;
                if (!object.has(key)) {
                    break;
                }
                FAQ model = new FAQ();
                JSONObject item = object.getJSONObject(key);
                // An entry missing "a", "number" or "q" throws and aborts the loop. The adapter is
                // then never set, so the list keeps its previous contents.
                model.setA(item.getString("a"));
                model.setNumber(item.getString("number"));
                model.setQ(item.getString("q"));
                faqs.add(model);
                i++;
            }
            faqList.setLayoutManager(new LinearLayoutManager(this));
            faqList.setAdapter(new FaqAdapter(this, faqs));
        } catch (Exception ex) {
            Log.e("ChatActivity", "Failed to parse FAQs", ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        AppState.currentActivity = this;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Opening this screen counts as reading the chat, so the unread counter goes to zero.
        editor.putInt("chatuncount", 0);
        editor.apply();
        faqList = findViewById(R.id.rv);
        backButton = findViewById(R.id.back);
        supportPanel = findViewById(R.id.suport);
        backButton.setColorFilter(Color.parseColor("#000000"));
        registerPanel = findViewById(R.id.register);
        faqList.setNestedScrollingEnabled(false);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChatActivity.this.finish();
            }
        });
        // Guests see only the register panel, and support chat stays hidden.
        if (AppCleanupHelper.isGuest()) {
            registerPanel.setVisibility(View.VISIBLE);
            supportPanel.setVisibility(View.GONE);
            registerPanel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Register resets the login state: tokens cleared, "skip" set to "0", the
                    // cached home emptied, home items and session cleared. Then LoginActivity
                    // opens as the root of a new task.
                    TokenStore.clear();
                    SharedPreferences prefss = PreferenceManager.getDefaultSharedPreferences(AppState.currentActivity);
                    SharedPreferences.Editor editor = prefss.edit();
                    editor.putString("skip", "0");
                    editor.apply();
                    SharedPreferences.Editor editor2 = prefss.edit();
                    editor2.putString("casheHome", "");
                    editor2.apply();
                    Intent intent = new Intent(AppState.currentActivity, LoginActivity.class);
                    HomeActivity.homeItems = new ArrayList();
                    AppCleanupHelper.clearSession();
                    intent.addFlags(67108864);
                    intent.addFlags(268435456);
                    ((AppCompatActivity) AppState.currentActivity).finishAffinity();
                    ((AppCompatActivity) AppState.currentActivity).startActivity(intent);
                }
            });
        } else {
            registerPanel.setVisibility(View.GONE);
            // Support chat is offered only when the user is logged in and has a connection at
            // creation time.
            if (!AppState.isLoggedIn || !new NetworkChecker(this).isConnected()) {
                supportPanel.setVisibility(View.GONE);
            } else {
                supportPanel.setVisibility(View.VISIBLE);
                supportPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(view.getContext(),
                                CrispActivity.class));
                    }
                });
            }
        }
        // Same logged-in and online check as for the support panel; the early return skips the
        // cache fallback below.
        if (AppState.isLoggedIn && new NetworkChecker(this).isConnected()) {
            ChatActivity.FaqLoadTask loadTask = new ChatActivity.FaqLoadTask();
            new Handler().postDelayed(new DelayedTask(loadTask), AppState.retryDelayMs);
            loadTask.execute(new String[0]);
            return;
        }
        // offline or not logged in: fall back to the cached copy
        parseFaqs(AppCleanupHelper.loadCachedFaqs());
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.currentActivity = this;
        // headerPanel and bottomNav come from BaseActivity; the bottom bar is shown only when the
        // user is not logged in.
        headerPanel.setVisibility(View.GONE);
        bottomNav.setVisibility(AppState.isLoggedIn ? View.GONE : View.VISIBLE);
    }
}
