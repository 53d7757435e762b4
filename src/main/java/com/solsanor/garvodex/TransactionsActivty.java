/*
 * Lists purchases in two tabs. The paid tab shows the static purchaseList set by the profile
 * screen, sorted by date. The unpaid tab shows purchases from the local PurchaseDatabase whose
 * link contains no server purchase's authority. loadPurchases rebuilds both lists on every resume:
 * matching runs on a worker thread, and adapters are set on the UI thread. The tab handlers only
 * switch which list is visible.
 */
package com.solsanor.garvodex;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvodex.base.model.Purchase;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.database.PurchaseDatabase;

import helpers.StatsTracker;

import adapters.PurchaseListAdapter;

import app.resources.ColorIds;
import app.resources.DrawableIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;

import state.PlaybackState;

public class TransactionsActivty extends BaseActivity {



    RelativeLayout unpaidTab;
    RelativeLayout paidTab;
    TextView paidTabText;
    TextView unpaidTabText;
    ImageButton backButton;

    RecyclerView paidRecycler;
    RecyclerView unpaidRecycler;

    List unpaidPurchases;

    /**
     * Written by ProfileMainActivty.loadPlanInfo. The matching loop reads it without a null check,
     * so this screen relies on being opened only after that list is set; the profile screen opens
     * it only when the list is non-empty.
     */
    public static List purchaseList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_transactions);
        initViews();
    }

    private void initViews(){

        PlaybackState.currentActivity = TransactionsActivty.this;
        paidRecycler = findViewById(ViewIds.paid_recycler);
        unpaidRecycler = findViewById(ViewIds.unpaid_recycler);
        unpaidTab = findViewById(ViewIds.unpaid_tab);
        paidTab = findViewById(ViewIds.paid_tab);
        unpaidTabText = findViewById(ViewIds.unpaid_tab_text);
        paidTabText = findViewById(ViewIds.paid_tab_text);
        backButton = findViewById(ViewIds.back_button);

        paidRecycler.setLayoutManager(new LinearLayoutManager(TransactionsActivty.this));
        unpaidRecycler.setLayoutManager(new LinearLayoutManager(TransactionsActivty.this));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        unpaidTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // resetTabs hides both lists and clears both tab styles first, so exactly one list
                // and one highlighted tab remain after a tap.
                resetTabs();
                unpaidRecycler.setVisibility(View.VISIBLE);
                unpaidTab.setBackground(ResourcesCompat.getDrawable(getResources(), DrawableIds.unpaid_tab_selected, getTheme()));
                unpaidTabText.setTextColor(getResources().getColor(ColorIds.tab_text_selected));
            }
        });

        paidTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetTabs();
                paidRecycler.setVisibility(View.VISIBLE);
                paidTab.setBackground(ResourcesCompat.getDrawable(getResources(), DrawableIds.paid_tab_selected, getTheme()));
                paidTabText.setTextColor(getResources().getColor(ColorIds.tab_text_selected));
            }
        });
    }

    /**
     * A stored purchase is paid when its link contains any server authority. For example, a link
     * holding "A1" matches a server purchase with authority "A1". With an empty server list the
     * inner loop never runs, and every stored purchase lands in the unpaid list.
     */
    private void loadPurchases() {
        new StatsTracker().showLoading(TransactionsActivty.this);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // The unpaid list is rebuilt from scratch each run, so repeated resumes do not pile up
            // duplicates.
            unpaidPurchases = new ArrayList();

            boolean isPaid = true;
            List<Purchase> purchases = new PurchaseDatabase().getPurchases(TransactionsActivty.this);
            // a stored purchase counts as unpaid when no server purchase carries its authority
            for (Purchase p : purchases) {
                isPaid = false;
                for (Purchase pe : (List<Purchase>) purchaseList) {
                    if (p.getLink().contains(pe.getAuthority())) {
                        isPaid = true;
                        break;
                    }else {
                        isPaid = false;
                    }
                }
                if (!isPaid){
                    unpaidPurchases.add(p);
                }
            }



            runOnUiThread(() -> {
                new StatsTracker().hideLoading();
                if (purchaseList != null) {
                    // Dates are compared as strings with the arguments swapped, giving descending
                    // lexicographic order; this is newest-first only when the stored date text
                    // sorts that way. The sort reorders the shared list in place.
                    Collections.sort((List<Purchase>) purchaseList, (purchase, purchase1) -> {
                        return purchase1.getDate().compareTo(purchase.getDate());
                    });
                    paidRecycler.setAdapter(new PurchaseListAdapter(TransactionsActivty.this, purchaseList));
                }
                // The unpaid adapter is set even when purchaseList is null.
                unpaidRecycler.setAdapter(new PurchaseListAdapter(TransactionsActivty.this, unpaidPurchases));
            });
        });
        executor.shutdown();


    }



    private void resetTabs(){
        paidRecycler.setVisibility(View.GONE);
        unpaidRecycler.setVisibility(View.GONE);
        unpaidTabText.setTextColor(getResources().getColor(ColorIds.tab_text_default));
        paidTabText.setTextColor(getResources().getColor(ColorIds.tab_text_default));
        unpaidTab.setBackground(null);
        paidTab.setBackground(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlaybackState.currentActivity = TransactionsActivty.this;
        ImageView btnHome = TransactionsActivty.this.findViewById(ViewIds.home_button);
        setupHomeButton(TransactionsActivty.this,btnHome);
        // Rerun on every resume so both tabs reflect the latest shared list and database contents.
        loadPurchases();
        bottomView.setVisibility(View.VISIBLE);
    }
}
