/*
 * Shows the user's purchases in two tabbed lists: purchased items come from the static
 * installedPurchases, and remaining items are stored purchases that no installed purchase covers.
 * Each resume calls loadPurchases, which shows a loading dialog and filters on a single background
 * thread. It then posts populateAdapters to the UI thread, which dismisses the dialog, sorts the
 * installed list and attaches adapters. The two tab handlers share deselectTabs, which hides both
 * lists and resets both tab styles before one is shown again. The executor is shut down in
 * onDestroy, so loads may only be started while the activity is alive.
 */
package com.solsanor.garvodex;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PurchaseAdapter;
import app.database.PurchaseDatabase;
import app.home.BaseActivity;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;

import app.resources.ColorIds;

import com.garvodex.base.model.Purchase;
import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.UiUtils;
import com.solsanor.classes.Classes;

import compat.ContextColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TransactionsActivity extends BaseActivity {
    ImageButton backButton;
    RecyclerView purchasedRecycler, remainingRecycler;
    /**
     * Having one worker thread means overlapping loads from repeated resumes run one after
     * another, in the order they were submitted.
     */
    ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * A fresh list is built on the worker thread and then read on the UI thread by
     * populateAdapters.
     */
    List remainingPurchases;
    /**
     * This class never assigns it. populateAdapters sorts it in place, so the new order is also
     * seen by any other code that holds this list.
     */
    public static List installedPurchases;
    RelativeLayout remainingTab, purchasedTab;
    TextView remainingTabText, purchasedTabText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.transactionsLayout);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reassigned on every resume because onCreate runs only once, and the other activities
        // also overwrite this shared field.
        Classes.appContext = this;
        setupServerStatusView(this, findViewById(ResourceIds.serverStatusIcon));
        new UiUtils().applyBottomBarInsets(this, findViewById(ResourceIds.transactionsRoot), getLlContainer(), getBottomNavHolder());
        // Runs on every resume, so returning to this screen shows the dialog again and rebuilds
        // both lists.
        loadPurchases();
        hideNavBar();
    }

    @Override
    protected void onDestroy() {
        // After shutdown the executor accepts no new tasks, but a load already queued or running
        // still finishes.
        backgroundExecutor.shutdown();
        super.onDestroy();
    }

    private void initViews() {
        Classes.appContext = this;
        purchasedRecycler = findViewById(ResourceIds.listRecycler);
        remainingRecycler = findViewById(ResourceIds.remainingRecycler);
        remainingTab = findViewById(ResourceIds.remainingTab);
        purchasedTab = findViewById(ResourceIds.purchasedTab);
        remainingTabText = findViewById(ResourceIds.remainingTabText);
        purchasedTabText = findViewById(ResourceIds.purchasedTabText);
        backButton = findViewById(ResourceIds.backButton);
        // Each RecyclerView needs its own layout manager before an adapter's items can be laid
        // out.
        purchasedRecycler.setLayoutManager(new LinearLayoutManager(this));
        remainingRecycler.setLayoutManager(new LinearLayoutManager(this));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        remainingTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // deselectTabs hides both lists and clears both backgrounds first, so after the
                // click only this tab's list and styling are active.
                deselectTabs();
                remainingRecycler.setVisibility(View.VISIBLE);
                remainingTab.setBackground(ContextColors.getDrawable(getResources(), DrawableIds.remainingTabBackground, getTheme()));
                remainingTabText.setTextColor(getResources().getColor(ColorIds.colorTabActive));
            }
        });
        purchasedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deselectTabs();
                purchasedRecycler.setVisibility(View.VISIBLE);
                purchasedTab.setBackground(ContextColors.getDrawable(getResources(), DrawableIds.purchasedTabBackground, getTheme()));
                purchasedTabText.setTextColor(getResources().getColor(ColorIds.colorTabActive));
            }
        });
    }

    private void loadPurchases() {
        new DialogHelper().showLoading(this);
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Each run replaces the field with a new list rather than clearing it, so an
                // adapter made by an earlier run keeps its own list.
                remainingPurchases = new ArrayList();
                List allPurchases = new PurchaseDatabase().getPurchases(TransactionsActivity.this);
                // keep only purchases whose link matches no installed purchase's authority
                for (Purchase allPurchase : (List<Purchase>) allPurchases) {
                    boolean hasReceived = false;
                    // When installedPurchases is null, hasReceived stays false, so every stored
                    // purchase becomes remaining.
                    if (installedPurchases != null) {
                        for (Purchase installedPurchase : (List<Purchase>) installedPurchases) {
                            // This is a plain substring test. A link containing "pkg.alphabet"
                            // also matches the authority "pkg.alpha".
                            if (allPurchase.getLink().contains(installedPurchase.getAuthority())) {
                                hasReceived = true;
                                break;
                            }
                        }
                    }
                    if (!hasReceived) remainingPurchases.add(allPurchase);
                }
                // Adapters and the dialog touch views, so this work is handed to the UI thread.
                runOnUiThread(this::populateAdapters);
            }

            private void populateAdapters() {
                new DialogHelper().dismissLoading();
                if (installedPurchases != null) {
                    // The comparator compares t1 against purchase, which reverses the natural
                    // order of getDate. Values 3 and 7, for example, end up ordered 7 then 3.
                    Collections.sort(installedPurchases, (Purchase purchase, Purchase t1) -> t1.getDate().compareTo(purchase.getDate()));
                    // When installedPurchases is null, the purchased list keeps whatever adapter
                    // it had before.
                    purchasedRecycler.setAdapter(new PurchaseAdapter(TransactionsActivity.this, installedPurchases));
                }
                remainingRecycler.setAdapter(new PurchaseAdapter(TransactionsActivity.this, remainingPurchases));
            }
        });
    }

    private void deselectTabs() {
        purchasedRecycler.setVisibility(View.GONE);
        remainingRecycler.setVisibility(View.GONE);
        remainingTabText.setTextColor(getResources().getColor(ColorIds.colorTabInactive));
        purchasedTabText.setTextColor(getResources().getColor(ColorIds.colorTabInactive));
        // A null background removes the tab drawable. The click handler then restores it on the
        // selected tab only.
        remainingTab.setBackground(null);
        purchasedTab.setBackground(null);
    }
}
