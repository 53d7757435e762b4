/*
 * Shows a referral screen whose title, body, button text and share message come from enabled guide
 * entries in the app settings. onCreate fills the views from the current settings at once. For
 * premium users it also starts an InfoLoadTask that fills them again when it completes. Tapping
 * the share row shares the message and closes the screen, and non-premium users get a premium
 * prompt on each resume.
 */
package com.solsanor.garvodex;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvodex.base.model.Guide;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.UiUtils;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.LinkOpener;

import app.home.BaseActivity;
import app.resources.StringIds;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;

import app.task.InfoLoadTask;
import app.task.TaskCanceller;

import listeners.GuideListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ReferralActivity extends BaseActivity {

    ImageButton backButton;
    TextView titleText;
    TextView bodyText;
    LinearLayout shareLayout;
    TextView actionText;
    String message = "";

    private void startReferralTask() {
        InfoLoadTask task = new InfoLoadTask(new GuideListener() {
            @Override
            public void onComplete(String resultInfo) {
                populateGuides();
            }
        });
        // The Handler has no looper argument, so it uses the calling thread's looper. It runs a
        // TaskCanceller wrapping this task after Classes.shortDelayMs.
        new Handler().postDelayed(new TaskCanceller(task), Classes.shortDelayMs);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "Referral");
    }

    /**
     * Entries are applied in ascending id order, so when two enabled entries share a type, the
     * higher id wins; for example Title entries 3 and 7 leave entry 7's title shown. Unknown types
     * are ignored, and with no enabled entries the views keep their current text.
     */
    private void populateGuides() {
        List<Guide> purchaseList = new ArrayList<>();
        List<Guide> list = AppUtils.getGuidesFromSetting();
        for (Guide item : list) {
            if (item.getStatue().contentEquals("Enabled")){
                purchaseList.add(item);
            }
        }
        if (purchaseList.size() > 0) {
            Collections.sort(purchaseList, new Comparator<Guide>() {
                @Override
                public int compare(Guide a, Guide b) {
                    // Ids are compared as Integer values, so ordering is numeric.
                    return Integer.valueOf(a.getUniqueId()).compareTo(Integer.valueOf(b.getUniqueId()));
                }
            });
            for (int i = 0; i < purchaseList.size(); i++) {
                Guide item = purchaseList.get(i);
                if (item.getType().contentEquals("Title")) {
                    titleText.setText(item.getTitle());
                } else if (item.getType().contentEquals("Text")) {
                    bodyText.setText(item.getTitle());
                } else if (item.getType().contentEquals("Button")) {
                    actionText.setText(item.getTitle());
                } else if (item.getType().contentEquals("Message")) {
                    message = item.getTitle();
                }
            }
        }
    }

    private void initViews() {
        Classes.appContext = this;
        backButton = findViewById(ResourceIds.btnBack);
        titleText = findViewById(ResourceIds.txtTitle);
        bodyText = findViewById(ResourceIds.txtBody);
        shareLayout = findViewById(ResourceIds.layoutShare);
        actionText = findViewById(ResourceIds.txtAction);
        backButton.setOnClickListener(v -> finish());
        shareLayout.setOnClickListener(v -> {
            LinkOpener.openLink(v.getContext(), "avc_referral_use", "");
            // Turns literal backslash-n pairs from the settings text into real line breaks. The
            // field keeps the converted text.
            message = message.replace("\\n","\n");
            AppUtils.shareText(v.getContext(), getString(StringIds.shareTitle), message);
            finish();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityReferral);
        initViews();
        LinkOpener.openLink(this, "avc_referral_open", "");
        if (AppConfig.accessor.isPremium()){
            startReferralTask();
        }
        // Runs regardless of premium status, so the screen shows cached settings before any
        // refresh task completes.
        populateGuides();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Classes.appContext = this;
        ImageView serverStatusImage = findViewById(ResourceIds.imgServerStatus);
        setupServerStatusView(this,serverStatusImage);
        hideNavBar();
        UiUtils ui = new UiUtils();
        ui.applyBottomBarInsets(this, findViewById(ResourceIds.referralContent), getLlContainer(), getBottomNavHolder());
        // Checked on every resume, so a non-premium user sees the prompt each time this screen
        // returns to the foreground.
        if(!AppConfig.accessor.isPremium()){
            new DialogHelper().showPremiumPrompt(this,false);
        }
    }

}
