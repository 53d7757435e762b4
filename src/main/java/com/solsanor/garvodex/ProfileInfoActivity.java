/*
 * Shows the account page: name, phone, subscription status with remaining days, and the purchase
 * history. onCreate draws the header from locally stored data. Each onResume then calls fetchData,
 * which runs Classes.fetchUserProfile on the executor. parsePurchaseResponse then reads the plan,
 * the remaining days and the purchase list on the UI thread, and publishes the list to
 * TransactionsActivity.installedPurchases. The parsed list is copied into purchases on the
 * executor and rendered back on the UI thread. An empty or unparsable response opens an error
 * dialog offering home, retry or support.
 */
package com.solsanor.garvodex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PurchaseAdapter2;
import app.database.DatabaseHelper;
import app.home.BaseActivity;
import app.resources.StringIds;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;

import com.garvodex.base.model.Purchase;
import com.garvodex.base.utils.ActivityNavigator;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.AppPreferences;
import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.UiUtils;
import com.garvodex.base.utils.UserManager;
import com.garvodex.purchase.activities.PlansActivity;
import com.garvodex.support.activities.SupportTicketActivity;
import com.solsanor.classes.Classes;

import app.resources.ColorIds;

import listeners.DialogCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;

import threading.ThreadUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileInfoActivity extends BaseActivity {

    ImageButton backButton;
    TextView planText;
    TextView statusText;
    TextView nameText;
    TextView phoneText;
    TextView transactionsButton;
    RecyclerView purchaseList;
    List<Purchase> purchases;
    TextView emptyText;
    TextView plansButton;
    CardView planCard;

    /**
     * Filled by parsePurchaseResponse, which replaces it with a new list on each non-empty
     * response. The same list object is handed to TransactionsActivity.
     */
    List<Purchase> pendingPurchases = new ArrayList<Purchase>();

    /**
     * Starts at 1, is set in onCreate from UserManager's expiry count, and is overwritten by the
     * server's remaining_days_expire.
     */
    int remainingDays = 1;
    
    /**
     * The network fetch and the local list copy both run on this executor.
     */
    ExecutorService executor = ThreadUtils.newIdleEndingExecutor();

    /**
     * Sorts newest first by comparing the date strings, which matches chronological order only
     * when every date has the same fixed-width layout, such as yyyy-MM-dd. A null list shows
     * emptyText instead of an adapter.
     */
    private void showPurchases() {
        DialogHelper dialog = new DialogHelper();
        dialog.hideLoading();
        if (purchases != null) {
            emptyText.setVisibility(View.GONE);
            Collections.sort(purchases, new Comparator<Purchase>() {
                @Override
                public int compare(Purchase purchase1, Purchase purchase2) {
                    return purchase2.getDate().compareTo(purchase1.getDate());
                }
            });
            PurchaseAdapter2 adapter = new PurchaseAdapter2(this, purchases);
            purchaseList.setAdapter(adapter);
        } else {
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the executor and builds a fresh list, so purchases never shares its object with
     * pendingPurchases. Drawing is posted back to the UI thread.
     */
    private void loadPurchasesLocal() {
        purchases = new ArrayList<Purchase>();
        purchases.addAll(pendingPurchases);
        runOnUiThread(() -> showPurchases());
    }

    /**
     * Runs on the UI thread with the raw response. A missing plan or malformed JSON goes to
     * showLoadError. A broken purchase_list is only logged, and any items parsed before the
     * failure are kept.
     */
    private void parsePurchaseResponse(String response) {
        DialogHelper dialog = new DialogHelper();
        dialog.hideLoading();
        if (!response.isEmpty()) {
            pendingPurchases = new ArrayList<Purchase>();
            try {
                JSONObject jsonResponse = new JSONObject(response);
                String plan = jsonResponse.getString("plan");
                if (plan.toLowerCase().contentEquals("paid")) {
                    if (jsonResponse.has("remaining_days_expire")) {
                        double remainingDaysD = jsonResponse.getDouble("remaining_days_expire");
                        // Partial days round up and zero becomes one. For example, 2.3 gives 3,
                        // and 0.0 or -0.4 give 0, which is then raised to 1.
                        remainingDays = (int) Math.ceil(remainingDaysD);
                        if (remainingDays == 0) {
                            remainingDays = 1;
                        }
                    }
                } else if (plan.toLowerCase().contentEquals("trial")) {
                    if (jsonResponse.has("remaining_days_expire")) {
                        double remainingDaysD = jsonResponse.getDouble("remaining_days_expire");
                        remainingDays = (int) Math.ceil(remainingDaysD);
                        if (remainingDays == 0) {
                            remainingDays = 1;
                        }
                    }
                }

                try {
                    JSONArray purchaseArray = jsonResponse.getJSONArray("purchase_list");
                    for (int i = 0; i < purchaseArray.length(); i++) {
                        JSONObject item = purchaseArray.getJSONObject(i);
                        Purchase obj = new Purchase();
                        obj.setAmount(item.getString("amount"));
                        obj.setDate(item.getString("date"));
                        obj.setDateEpoch(item.getLong("date_epoch"));
                        obj.setAuthority(item.getString("zarinpal_authority"));
                        pendingPurchases.add(obj);
                    }
                } catch (Exception e) {
                    FileLogger logger = new FileLogger();
                    logger.logError(e.getMessage(), "ProfileMainActivity1", e);
                }

                loadPurchasesAfterFetch();
                refreshHeader();
            } catch (Exception e) {
                showLoadError();
                FileLogger logger = new FileLogger();
                logger.logError(e.getMessage(), "ProfileMainActivity2", e);
            }
            // Runs even when parsing threw, so TransactionsActivity receives whatever list was
            // built, possibly empty.
            TransactionsActivity.installedPurchases = pendingPurchases;
        } else {
            showLoadError();
        }
    }

    private void fetchPurchasesInBackground() {
        final String response = Classes.fetchUserProfile();
        runOnUiThread(() -> parsePurchaseResponse(response));
    }

    private void setupClickListeners() {
        transactionsButton.setOnClickListener(this::openTransactions);
        plansButton.setOnClickListener(this::openPlans);
        backButton.setOnClickListener(this::onBackClicked);
    }

    /**
     * Shows the loading dialog again. showPurchases hides it once the list is drawn.
     */
    private void loadPurchasesAfterFetch() {
        DialogHelper dialog = new DialogHelper();
        dialog.showLoading(this);
        executor.execute(this::loadPurchasesLocal);
    }

    /**
     * Follows the same name-building rules as the edit screen. When UserManager grants the lesson
     * permission, the "[x]" in premiumRemainingDays is replaced with remainingDays in Persian
     * digits and the plan card is hidden. Otherwise the free status and the plan card are shown.
     */
    private void refreshHeader() {
        AppPreferences accessor = new AppPreferences(this);
        
        String firstName = accessor.getFirstName();
        String lastName = accessor.getLastName();
        String gender = accessor.getGender();
        
        String fullName = "";
        if(gender != null && !gender.isEmpty()) {
            if(gender.contentEquals("male")) {
                fullName = getString(StringIds.maleTitle) + " ";
            } else {
                fullName = getString(StringIds.femaleTitle) + " ";
            }
        }
        if(firstName != null && !firstName.isEmpty()) {
            fullName += firstName + " ";
        }
        if(lastName != null && !lastName.isEmpty()) {
            fullName += lastName + " ";
        }
        
        if(fullName.isEmpty()) {
            fullName = getString(StringIds.defaultName);
        }
        
        nameText.setText(fullName);
        UiUtils uiUtils = new UiUtils();
        phoneText.setText(uiUtils.toPersianDigits(new DatabaseHelper().loadUser(this).getDeviceId()));

        UserManager userManager = new UserManager();
        if (userManager.hasEslLessonPermission(this)) {
            String message = getString(StringIds.premiumRemainingDays);
            message = message.replace("[x]", uiUtils.toPersianDigits(String.valueOf(remainingDays)));
            planText.setText(message);
            planText.setBackgroundColor(ResourcesCompat.getColor(getResources(), ColorIds.premiumBadgeColor, getTheme()));
            planCard.setVisibility(View.GONE);
            statusText.setText(StringIds.premiumStatus);
            statusText.setTextColor(ResourcesCompat.getColor(getResources(), ColorIds.premiumStatusColor, getTheme()));
        } else {
            planCard.setVisibility(View.VISIBLE);
            statusText.setText(StringIds.freeStatus);
            statusText.setTextColor(ResourcesCompat.getColor(getResources(), ColorIds.freeStatusColor, getTheme()));
            planText.setText(StringIds.freePlan);
            planText.setBackgroundColor(ResourcesCompat.getColor(getResources(), ColorIds.freeStatusColor, getTheme()));
        }
    }

    /**
     * Shows the loading dialog, which parsePurchaseResponse hides when the response arrives.
     */
    private void fetchData() {
        DialogHelper dialog = new DialogHelper();
        dialog.showLoading(this);
        executor.execute(this::fetchPurchasesInBackground);
    }

    /**
     * Positive clears the premium flag in AppConfig.accessor and opens home. Negative retries the
     * fetch. Neutral opens support.
     */
    private void showLoadError() {
        DialogHelper dialog = new DialogHelper();
        dialog.showErrorDialog(this, true, new DialogCallback() {
            @Override
            public void onPositive() {
                AppConfig.accessor.setPremium(false);
                ActivityNavigator navigator = new ActivityNavigator();
                navigator.openHome(ProfileInfoActivity.this);
            }

            @Override
            public void onNegative() {
                fetchData();
            }

            @Override
            public void onNeutral() {
                startActivity(new Intent(ProfileInfoActivity.this, SupportTicketActivity.class));
            }
        });
    }

    private void openTransactions(View v) {
        startActivity(new Intent(this, TransactionsActivity.class));
    }

    /**
     * Must run after setContentView. The purchase list gets a vertical LinearLayoutManager before
     * any adapter is set.
     */
    private void initViews() {
        backButton = (ImageButton) findViewById(ResourceIds.backButton);
        planText = (TextView) findViewById(ResourceIds.planText);
        nameText = (TextView) findViewById(ResourceIds.fullNameText);
        statusText = (TextView) findViewById(ResourceIds.statusText);
        phoneText = (TextView) findViewById(ResourceIds.phoneText);
        transactionsButton = (TextView) findViewById(ResourceIds.transactionsButton);
        plansButton = (TextView) findViewById(ResourceIds.plansButton);
        planCard = (CardView) findViewById(ResourceIds.planCard);
        emptyText = (TextView) findViewById(ResourceIds.emptyText);
        purchaseList = (RecyclerView) findViewById(ResourceIds.purchaseList);
        purchaseList.setLayoutManager(new LinearLayoutManager(this));
    }

    private void openPlans(View v) {
        startActivity(new Intent(this, PlansActivity.class));
    }

    private void onBackClicked(View ignoredView) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityProfileInfo);
        initViews();
        UserManager userManager = new UserManager();
        // The header is drawn from the locally known expiry first. onResume replaces it with the
        // server value after fetching.
        remainingDays = userManager.getDaysUntilExpiry(this);
        refreshHeader();
        setupClickListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Classes.appContext = this;

        ImageView statusIcon = (ImageView) findViewById(ResourceIds.statusIcon);
        setupServerStatusView(this, statusIcon);
        View bottomContainer = findViewById(ResourceIds.profileInfoRoot);
        UiUtils uiUtils = new UiUtils();
        uiUtils.applyBottomBarInsets(this, bottomContainer, getLlContainer(), getBottomNavHolder());
        hideNavBar();
        // Fetches on every resume, so returning from the plans or transactions screens refreshes
        // the status and the list.
        fetchData();
    }

}
