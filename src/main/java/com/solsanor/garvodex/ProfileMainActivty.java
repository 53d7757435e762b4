/*
 * Builds the profile screen: it shows the account name and banners, reports the subscription state
 * and links to the support, sync, transactions, activities and favorites screens. Each time the
 * screen resumes, loadPlanInfo fetches plan data on a background thread, fills the plan texts and
 * stores the server's purchase list in the static TransactionsActivty.purchaseList, which the
 * transactions screen reads next. syncAccount fetches a token the same way and writes it into the
 * saved session. Views and dialogs are only touched inside runOnUiThread. A failed plan load falls
 * into logout, whose dialog can sign out or retry, while a failed sync falls into
 * showSyncRetryDialog.
 */
package com.solsanor.garvodex;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.garvodex.base.model.HomeBanner;
import com.garvodex.base.model.Purchase;
import com.garvodex.purchase.activities.PlansActivity;
import com.garvodex.support.activities.SupportTicketActivity;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import data.AppInitializer;

import listeners.ConfirmDialogListener;
import listeners.SimpleDialogListener;

import helpers.AuthManager;
import com.solsanor.utils.NetworkChecker;
import com.garvodex.base.utils.FileLogger;
import helpers.FeatureFlags;
import helpers.StatsTracker;

import org.json.JSONArray;
import org.json.JSONObject;

import adapters.BannerSliderAdapter;

import premium.PremiumFlags;

import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.StringIds;

import session.SessionSettings;

import state.PlaybackState;

import utils.EventLogger;
import utils.PlayerUtils;

public class ProfileMainActivty extends BaseActivity {


    LinearLayout favoritesLayout;
    LinearLayout transactionsLayout;
    LinearLayout activitiesLayout;
    LinearLayout accountLayout;

    RelativeLayout plansLayout;
    RelativeLayout supportLayout;
    RelativeLayout syncLayout;
    TextView headerText;
    TextView planStatusText;
    TextView renewText;
    TextView accountText;
    TextView labelText;
    CardView bannerCard;
    SliderView bannerSlider;
    RelativeLayout promoLayout;
    ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_profile_main);
        initViews();
    }


    private void initViews(){
        // The shared static is set again in onResume, so it points at whichever of these screens
        // is in front.
        PlaybackState.currentActivity = ProfileMainActivty.this;
        favoritesLayout = findViewById(ViewIds.favorites_layout);
        transactionsLayout = findViewById(ViewIds.transactions_layout);
        activitiesLayout = findViewById(ViewIds.activities_layout);
        accountLayout = findViewById(ViewIds.account_layout);
        headerText = findViewById(ViewIds.header_text);
        planStatusText = findViewById(ViewIds.plan_status_text);
        accountText = findViewById(ViewIds.account_text);
        labelText = findViewById(ViewIds.label_text);
        promoLayout = findViewById(ViewIds.promo_layout);
        backButton = findViewById(ViewIds.back_button);
        renewText = findViewById(ViewIds.renew_text);
        plansLayout = findViewById(ViewIds.plans_layout);
        supportLayout = findViewById(ViewIds.support_layout);
        syncLayout = findViewById(ViewIds.sync_layout);
        bannerSlider = findViewById(ViewIds.banner_slider);
        bannerCard = findViewById(ViewIds.banner_card);



        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The name is compared case-insensitively, so a stored "Skip" or "SKIP" shows the guest
        // string; any other name is shown as stored.
        if (new AppInitializer().getSession(this).getUsername().toLowerCase().contentEquals("skip")){
            accountText.setText(StringIds.guest_name);
        }else {
            accountText.setText(new AppInitializer().getSession(this).getUsername());
        }
        labelText.setText(StringIds.profile_label);

        supportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(view.getContext(), SupportTicketActivity.class));
            }
        });

        syncLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                syncAccount();
            }
        });

        transactionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!new NetworkChecker(view.getContext()).isConnected()){
                    new StatsTracker().showOfflineDialog(view.getContext());
                }else {
                    // The list is filled by loadPlanInfo, which runs from onResume, so until its
                    // first result arrives the list may be null and a tap while online does
                    // nothing. An empty server list also keeps the screen from opening.
                    if (TransactionsActivty.purchaseList != null && TransactionsActivty.purchaseList.size() > 0) {
                        startActivity(new Intent(view.getContext(), TransactionsActivty.class));
                    }
                }
            }
        });

        activitiesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!new NetworkChecker(view.getContext()).isConnected()){
                    new StatsTracker().showOfflineDialog(view.getContext());
                } else {
                    startActivity(new Intent(view.getContext(), ActivitiesActivity.class));
                }
            }
        });

        favoritesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!new NetworkChecker(view.getContext()).isConnected()){
                    new StatsTracker().showOfflineDialog(view.getContext());
                } else {
                    startActivity(new Intent(view.getContext(), ChunkFavActivity.class));
                }
            }
        });

        loadBanners();
    }

    /**
     * Needs a connection; offline it shows a dialog whose primary button calls this method again,
     * so each retry re-checks the network.
     */
    private void syncAccount() {
        if (new NetworkChecker(ProfileMainActivty.this).isConnected()){
            PlaybackState.retryCount = 0;

            EventLogger.logEvent(ProfileMainActivty.this, "avc_sync_cloud", "");

            new StatsTracker().showLoading(ProfileMainActivty.this);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                // The token fetch blocks, so it runs on a single-use worker thread and its result
                // is handed back to the UI thread.
                String json = PlaybackState.fetchToken();

                runOnUiThread(() -> {
                    // An empty response goes straight to the retry dialog. A missing key makes
                    // getString or getLong throw, which also ends in the retry dialog.
                    if (json.length() > 0) {
                        try {
                            // The spinner is hidden before parsing, so both the success path and
                            // the catch path leave it closed.
                            new StatsTracker().hideLoading();

                            JSONObject rObj = new JSONObject(json);
                            String accessToken = rObj.getString("access_token");
                            String scopeStr = rObj.getString("scope");
                            long expireTimeStamp = rObj.getLong("expires_in");
                            PlaybackState.setTokenExpiry(expireTimeStamp);
                            // The saved session is read, only scope and access token are replaced,
                            // and the whole object is saved back, so its other fields keep the
                            // values just read.
                            SessionSettings sTemp = new AppInitializer().getSession(ProfileMainActivty.this);

                            sTemp.setScope(scopeStr);
                            sTemp.setAccessToken(accessToken);

                            new AppInitializer().saveSession(ProfileMainActivty.this,sTemp);

                            // The primary button does nothing; the secondary button hands off to
                            // AuthManager.reload.
                            new StatsTracker().showMessageDialog(ProfileMainActivty.this,false,ProfileMainActivty.this.getString( StringIds.sync_success_title),ProfileMainActivty.this.getString( StringIds.sync_success_message),ProfileMainActivty.this.getString( StringIds.sync_success_button),"",true,true,new SimpleDialogListener() {
                                @Override
                                public void onPrimary() {

                                }

                                @Override
                                public void onSecondary() {
                                    new AuthManager().reload(ProfileMainActivty.this);
                                }
                            });
                        }catch (Exception e){
                            showSyncRetryDialog();
                            new FileLogger().logError(e.getMessage(),"SettingActivity6",e);
                        }
                    }else{
                        new StatsTracker().hideLoading();
                        showSyncRetryDialog();
                    }
                });
            });
            // shutdown accepts no further tasks but lets the one already queued run, after which
            // the worker thread ends.
            executor.shutdown();
        }else {
            new StatsTracker().showActionDialog(ProfileMainActivty.this,false,"",ProfileMainActivty.this.getString( StringIds.offline_title),ProfileMainActivty.this.getString( StringIds.offline_message),ProfileMainActivty.this.getString( StringIds.offline_button),"",false,true,true,new ConfirmDialogListener() {
                @Override
                public void onPrimary() {
                    syncAccount();
                }

                @Override
                public void onSecondary() {
                    // The secondary button opens the system Wi-Fi settings rather than retrying.
                    startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                }

                @Override
                public void onTertiary() {

                }
            });
        };
    }

    /**
     * Cards come from PlayerUtils.getBanners. Two or more cards get a transform animation and
     * auto-cycling. A single card is set with the extra false argument and does not cycle. With
     * none, the whole card is hidden.
     */
    private void loadBanners() {
        BannerSliderAdapter adapter = new BannerSliderAdapter(ProfileMainActivty.this);
        List<HomeBanner> heroBanners = PlayerUtils.getBanners();
        for (HomeBanner heroBanner : heroBanners) {
            adapter.addItem(heroBanner);
        }

        if (adapter.getCount() > 0) {
            bannerCard.setVisibility(View.VISIBLE);
            if (adapter.getCount() > 1){
                bannerSlider.setSliderAdapter(adapter);
                bannerSlider.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
                bannerSlider.startAutoCycle();
            } else {
                bannerSlider.setSliderAdapter(adapter,false);
            }
        }else {
            bannerCard.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every resume. The server reply must carry "plan". It may carry
     * "remaining_days_expire" and "purchase_list", whose parsed entries replace
     * TransactionsActivty.purchaseList.
     */
    private void loadPlanInfo() {
        new StatsTracker().showLoading(ProfileMainActivty.this);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String json = PlaybackState.fetchPlanInfo();

            runOnUiThread(() -> {
                // The spinner is closed before the result is checked, so every path below,
                // including the logout dialog, starts with it hidden.
                new StatsTracker().hideLoading();
                if (json.length() > 0) {
                    List unpaids = new ArrayList();
                    try {
                        JSONObject obj = new JSONObject(json);
                        // A plan of "free", in any letter case, gets the no-subscription texts.
                        // Every other plan gets the active texts, with a day count when the field
                        // is present.
                        if(obj.getString("plan").toLowerCase().contentEquals("free")){
                            planStatusText.setText("\u0634\u0645\u0627 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0641\u0639\u0627\u0644 \u0646\u062f\u0627\u0631\u06cc\u062f");
                            renewText.setText("\u0628\u0631\u0627\u06cc \u062e\u0631\u06cc\u062f \u0627\u0634\u062a\u0631\u0627\u06a9 \u0636\u0631\u0628\u0647 \u0628\u0632\u0646\u06cc\u062f");
                        } else {
                            if (obj.has("remaining_days_expire")) {
                                // The fractional days are rounded up: 2.1 becomes 3, 0.4 becomes
                                // 1, and an exact 0.0 stays 0 until the next line.
                                int days = (int) Math.ceil(obj.getDouble("remaining_days_expire"));
                                days = days == 0 ? 1 : days; //in case of 0 replace it with 1
                                String statusStr = "\u0634\u0645\u0627 \u062a\u0627 " + days + " \u0631\u0648\u0632  \u0627\u0634\u062a\u0631\u0627\u06a9 \u0641\u0639\u0627\u0644 \u062f\u0627\u0631\u06cc\u062f ";
                                planStatusText.setText(statusStr);
                            } else {
                                planStatusText.setText("\u0634\u0645\u0627 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0641\u0639\u0627\u0644 \u062f\u0627\u0631\u06cc\u062f");
                            }
                            renewText.setText("\u0628\u0631\u0627\u06cc \u062a\u062c\u062f\u06cc\u062f \u0627\u0634\u062a\u0631\u0627\u06a9 \u0636\u0631\u0628\u0647 \u0628\u0632\u0646\u06cc\u062f");
                        }

                        // The listener is attached only once the plan field has been read without
                        // error, so before the first good response, or if "plan" is missing,
                        // tapping the plans row does nothing.
                        plansLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PremiumFlags.INSTANCE.setEnabled(false);
                                startActivity(new Intent(view.getContext(), PlansActivity.class));

                            }
                        });

                        // The nested try keeps a bad purchase list from reaching logout. The plan
                        // texts stay as set, and entries read before the failing one are kept. A
                        // purchase is added only after all four fields parse, so the failing entry
                        // and those after it are dropped.
                        try {
                            JSONArray jsonPurchaseArony = obj.getJSONArray("purchase_list");
                            Log.d(PlaybackState.TAG, jsonPurchaseArony.toString());
                            int count = 0;
                            while (count < jsonPurchaseArony.length()) {
                                JSONObject jsonObject = jsonPurchaseArony.getJSONObject(count);
                                Purchase purchase = new Purchase();
                                purchase.setAmount(jsonObject.getString("amount"));
                                purchase.setDate(jsonObject.getString("date"));
                                purchase.setDateEpoch(jsonObject.getLong("date_epoch"));
                                // This value is what TransactionsActivty looks for inside each
                                // stored purchase link to decide whether that purchase is paid.
                                purchase.setAuthority(jsonObject.getString("zarinpal_authority"));
                                unpaids.add(purchase);
                                count++;
                            }
                        } catch (Exception e){
                            new FileLogger().logError(e.getMessage(),"ProfileMainActivty1",e);
                        }
                    } catch (Exception e) {
                        // An outer parse failure, such as a missing "plan" key, opens the
                        // sign-out-or-retry dialog. Execution still falls through to the
                        // assignment below.
                        logout();
                        new FileLogger().logError(e.getMessage(),"ProfileMainActivty2",e);
                    }
                    // Runs on both outcomes of the outer try, so the shared list becomes whatever
                    // was parsed, possibly empty. The transactions row then stays inert.
                    TransactionsActivty.purchaseList  = unpaids;
                }else {
                    // An empty response leaves the shared list untouched and opens the same
                    // dialog.
                    logout();
                }
            });
        });
        executor.shutdown();
    }

    /**
     * The primary button turns FeatureFlags off and signs out through AuthManager. The secondary
     * button calls loadPlanInfo again, which can reopen this dialog if the load fails again.
     */
    private void logout(){
        new StatsTracker().showErrorDialog(ProfileMainActivty.this,true,new ConfirmDialogListener() {
            @Override
            public void onPrimary() {
                FeatureFlags.INSTANCE.setEnabled(false);
                new AuthManager().signOut(ProfileMainActivty.this);
            }

            @Override
            public void onSecondary() {
                loadPlanInfo();
            }

            @Override
            public void onTertiary() {

            }
        });
    }

    /**
     * Only the secondary button acts; it restarts syncAccount from its network check.
     */
    private void showSyncRetryDialog(){
        new StatsTracker().showErrorDialog(ProfileMainActivty.this,false,new ConfirmDialogListener() {
            @Override
            public void onPrimary() {

            }

            @Override
            public void onSecondary() {
                syncAccount();
            }

            @Override
            public void onTertiary() {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlaybackState.currentActivity = ProfileMainActivty.this;
        ImageView btnHome = ProfileMainActivty.this.findViewById(ViewIds.home_button);
        setupHomeButton(ProfileMainActivty.this,btnHome);
        // Reloading here refreshes the plan texts and the shared purchase list whenever the user
        // comes back from the plans or transactions screens.
        loadPlanInfo();
    }
}
