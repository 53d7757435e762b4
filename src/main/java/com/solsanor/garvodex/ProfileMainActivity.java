/*
 * Shows the profile screen: name, avatar, listening totals, a seven-day usage bar chart, plan
 * status and banners, plus rows that open related screens. onCreate binds the views and the
 * locally stored data once. Each onResume re-binds the local data and, depending on the stored
 * purchase-start flag, either refreshes the login token or fetches the subscription profile. Both
 * fetches run on the single-thread executor and pass their string result back through
 * runOnUiThread, so the parsers that touch views run on the main thread. The subscription parser
 * publishes the purchase list in the static TransactionsActivity.installedPurchases, which the
 * transactions row checks before opening that screen.
 */
package com.solsanor.garvodex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.garvodex.base.model.HomeBanner;
import com.garvodex.base.model.Purchase;
import com.garvodex.base.utils.AppPreferences;
import com.garvodex.base.utils.CalendarProvider;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.SimpleDate;
import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.UiUtils;
import com.garvodex.base.utils.UserManager;
import com.garvodex.library.activities.MyPodcastsActivity;
import com.garvodex.purchase.activities.PlansActivity;
import com.garvodex.support.activities.SupportTicketActivity;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.LinkOpener;
import com.solsanor.utils.NetworkChecker;
import com.makeramen.roundedimageview.RoundedImageView;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;

import app.adapter.BannerSliderAdapter2;
import app.calendar.AppInfo;
import app.database.DatabaseHelper;
import app.database.LeitnerDatabase;
import app.database.LessonProgressStore;
import app.home.BaseActivity;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;

import androidx.core.content.ContextCompat;

import app.resources.ColorIds;
import app.resources.DrawableIds;

import androidx.core.content.res.ResourcesCompat;

import listeners.DialogCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileMainActivity extends BaseActivity {

    TextView watchHoursText;
    TextView downloadCountText;
    TextView favCountText;
    CardView favoritesCard;
    CardView downloadsCard;
    CardView podcastsCard;
    RelativeLayout remainingDaysLayout;
    TextView remainingDaysText;
    RelativeLayout noPlanLayout;
    RoundedImageView avatarImage;
    TextView editButton;
    ImageButton infoButton;
    SliderView bannerSlider;
    CardView bannerCard;
    ImageButton settingsButton;
    TextView emailText;
    TextView phoneText;
    TextView nameText;
    /**
     * Rows of the settings-style list, looked up through ViewIds rather than ResourceIds;
     * setupClickListeners wires them, so they must be bound first.
     */
    View transactionsRow, activitiesRow, supportRow, syncRow;
    /**
     * Last plan string read from the subscription response; it stays empty until a response with a
     * "plan" key has been parsed.
     */
    String plan = "";
    /**
     * One bar per day of the week, indexed 0 to 6 by the keys of the weekly-played map; a key
     * outside that range would throw when the chart is drawn.
     */
    private final View[] chartBars = new View[7];
    /**
     * Container of each bar with the same index as chartBars; its measured height is the 100%
     * height of the bar inside it.
     */
    private final FrameLayout[] chartBarFrames = new FrameLayout[7];
    /**
     * Axis labels from bottom to top: zero, quarter, half, three quarters and the maximum minutes.
     */
    private final TextView[] chartLabels = new TextView[5];
    int remainingDays = 0;
    /**
     * A single worker thread, so the login refresh and the subscription fetch run one after
     * another in the order they were submitted, never at the same time.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Starts a token refresh when a connection is reported, otherwise offers a dialog whose retry
     * calls this method again, so the check repeats until a connection exists or the user leaves.
     */
    private void checkLoginAndSync() {
        if (new NetworkChecker(this).isConnected()) {
            // Resets the shared retry counter in Classes before a new sync attempt begins.
            Classes.retryCount = 0;
            LinkOpener.openLink(this, "avc_sync_cloud", "");
            new DialogHelper().showSyncStarted(this);
            // The refresh call runs off the main thread; loadLoginInBackground hands its result to
            // handleLoginResponse on the UI thread.
            executor.execute(this::loadLoginInBackground);
        } else {
            new DialogHelper().showSyncDialog(this, false, "", getString(StringIds.syncDialogTitle), getString(StringIds.syncDialogMessage), getString(StringIds.syncDialogConfirm), getString(StringIds.wifiSettings), false, true, true, new DialogCallback() {
                @Override
                public void onRetry() {
                    checkLoginAndSync();
                }

                @Override
                public void onOpenWifiSettings() {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }

                @Override
                public void onContactSupport() {
                    startActivity(new Intent(ProfileMainActivity.this, SupportTicketActivity.class));
                }
            });
        }
    }

    /**
     * Turns a stored avatar string into a Bitmap, or returns null for empty input, a decode that
     * yields no bytes, or any exception. Flag 0 is Base64.DEFAULT. BitmapFactory returns null
     * itself when the bytes are not an image, so callers must null-check.
     */
    private Bitmap decodeBase64Bitmap(String base64) {
        try {
            if (base64 == null || base64.isEmpty()) {
                return null;
            }
            // Removes a leading data-URL header first, so both a bare Base64 string and a
            // "data:image/...;base64,..." string decode the same way.
            base64 = stripDataUrlPrefix(base64);
            byte[] bytes = Base64.decode(base64, 0);
            if (bytes == null || bytes.length == 0) {
                return null;
            }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            // Invalid avatar data is ignored; no bitmap is returned.
            return null;
        }
    }

    /**
     * Returns the text after the first comma only when the value starts with "data:image". For
     * example "data:image/png;base64,AAAA" becomes "AAAA". Null becomes "", and a prefixed value
     * without a comma is returned unchanged.
     */
    private static String stripDataUrlPrefix(String value) {
        if (value == null) {
            return "";
        }
        if (!value.startsWith("data:image")) {
            return value;
        }
        int comma = value.indexOf(",");
        if (comma == -1) {
            return value;
        }
        return value.substring(comma + 1);
    }

    /**
     * Expects a non-null string, since isEmpty is called on it directly. An empty string, or JSON
     * missing "access_token", "scope" or "expires_in", leads to the login-required dialog, and a
     * parse failure is also logged.
     */
    private void handleLoginResponse(String token) {
        if (!token.isEmpty()) {
            try {
                new DialogHelper().dismissLoading();
                JSONObject json = new JSONObject(token);
                String accessToken = json.getString("access_token");
                String platform = json.getString("scope");
                // expires_in is a relative duration; Classes.saveExpiryTime receives it unchanged.
                long expiryTimeRelative = json.getLong("expires_in");
                Classes.saveExpiryTime(expiryTimeRelative);
                AppInfo user = new DatabaseHelper().loadUser(this);
                user.setLanguage(platform);
                user.setPlatform(accessToken);
                new DatabaseHelper().saveUser(this, user);
                // Clears the purchase-start flag. onResume runs this sync only while the flag is
                // "1", so the next resume goes to the subscription fetch instead.
                new AppPreferences(this).setPurchaseStart("0");
                // AccountListener's confirm opens the splash screen, so accepting this dialog
                // leaves the profile screen.
                new DialogHelper().showLoginSuccessDialog(this, false, getString(StringIds.loginTitle), getString(StringIds.loginMessage), getString(StringIds.loginButton), "", true, true, new AccountListener(this));
            } catch (Exception e) {
                showLoginRequiredDialog();
                new FileLogger().logError(e.getMessage(), "SettingActivity6", e);
            }
        } else {
            showLoginRequiredDialog();
        }
    }

    /**
     * Runs on the executor thread; the dialogs and views touched by handleLoginResponse need the
     * main thread, hence runOnUiThread.
     */
    private void loadLoginInBackground() {
        String token = Classes.refreshAuthToken();
        runOnUiThread(() -> handleLoginResponse(token));
    }

    private void openFavorites(View v) {
        startActivity(new Intent(this, FavActivity.class));
    }

    private void openDownloads(View v) {
        startActivity(new Intent(this, DownloadListActivity.class));
    }

    private void openMyPodcasts(View v) {
        startActivity(new Intent(this, MyPodcastsActivity.class));
    }

    private void openProfileEdit(View v) {
        startActivity(new Intent(this, ProfileEditActivity.class));
    }

    private void onHeaderClick(View v) {
        openSideMenu();
    }

    /**
     * A logged-out user gets a prompt instead of the settings screen; the check uses the clicked
     * view's context.
     */
    private void onSettingsClick(View v) {
        if (new UserManager().isLoggedOut(v.getContext())) {
            new DialogHelper().showLoggedOutPrompt(v.getContext());
        } else {
            startActivity(new Intent(v.getContext(), SettingActivity.class));
        }
    }

    private void openPlans(View v) {
        startActivity(new Intent(v.getContext(), PlansActivity.class));
    }

    /**
     * Uses the expiry from UserManager rather than the fetched remainingDays. More than 10 days
     * opens the profile info screen; 10 or fewer, including zero or negative, opens the plans
     * screen.
     */
    private void onRemainingDaysClick(View v) {
        int daysRemaining = new UserManager().getDaysUntilExpiry(this);
        if (daysRemaining > 10) {
            startActivity(new Intent(this, ProfileInfoActivity.class));
        } else {
            startActivity(new Intent(v.getContext(), PlansActivity.class));
        }
    }

    /**
     * Reads the subscription JSON: a paid plan shows the remaining-days row, a trial plan only
     * updates its text, and any other plan shows the no-plan row. Purchases are parsed in a
     * separate try, so a broken purchase list does not undo the plan display. An empty response is
     * ignored and leaves installedPurchases as it was.
     */
    private void parseSubscriptionInfo(String token) {
        if (!token.isEmpty()) {
            List<Purchase> purchaseList = new ArrayList<>();
            try {
                JSONObject json = new JSONObject(token);
                plan = json.getString("plan");
                // The plan names are matched case-insensitively; toLowerCase uses the default
                // locale.
                if (plan.toLowerCase().contentEquals("paid")) {
                    if (json.has("remaining_days_expire")) {
                        // Fractional days round up, so 0.3 becomes 1 and 10.2 becomes 11. A result
                        // of 0 (from 0.0 or a small negative value) is raised to 1, so a running
                        // plan never shows zero days.
                        int daysLeft = (int) Math.ceil(json.getDouble("remaining_days_expire"));
                        if (daysLeft == 0) {
                            daysLeft = 1;
                        }
                        remainingDays = daysLeft;
                        remainingDaysLayout.setVisibility(View.VISIBLE);
                        String daysText;
                        // Above 10 days uses the "many" string and the success colour; 10 or fewer
                        // uses the "few" string and the warning colour. In both, "[x]" is replaced
                        // by the number, for example 11 gives daysLeftMany with 11 in place of
                        // "[x]".
                        if (daysLeft > 10) {
                            daysText = getString(StringIds.daysLeftMany).replace("[x]", String.valueOf(daysLeft));
                            remainingDaysText.setTextColor(ResourcesCompat.getColor(getResources(), ColorIds.colorSuccess, getTheme()));
                        } else {
                            daysText = getString(StringIds.daysLeftFew).replace("[x]", String.valueOf(daysLeft));
                            remainingDaysText.setTextColor(ResourcesCompat.getColor(getResources(), ColorIds.colorWarning, getTheme()));
                        }
                        remainingDaysText.setText(new UiUtils().toPersianDigits(daysText));
                    }
                } else if (plan.toLowerCase().contentEquals("trial")) {
                    if (json.has("remaining_days_expire")) {
                        // Same rounding as the paid branch, but the row's visibility is left
                        // unchanged, so the text only shows if initViews already made the row
                        // visible.
                        int daysLeft = (int) Math.ceil(json.getDouble("remaining_days_expire"));
                        if (daysLeft == 0) {
                            daysLeft = 1;
                        }
                        remainingDays = daysLeft;
                        String daysText;
                        if (daysLeft > 10) {
                            daysText = getString(StringIds.daysLeftMany).replace("[x]", String.valueOf(daysLeft));
                            remainingDaysText.setTextColor(ResourcesCompat.getColor(getResources(), ColorIds.colorSuccess, getTheme()));
                        } else {
                            daysText = getString(StringIds.daysLeftFew).replace("[x]", String.valueOf(daysLeft));
                            remainingDaysText.setTextColor(ResourcesCompat.getColor(getResources(), ColorIds.colorWarning, getTheme()));
                        }
                        remainingDaysText.setText(new UiUtils().toPersianDigits(daysText));
                    }
                } else {
                    noPlanLayout.setVisibility(View.VISIBLE);
                }
                try {
                    JSONArray purchases = json.getJSONArray("purchase_list");
                    // Every field is read with a strict getter, so the first entry missing any of
                    // the four keys ends the loop; entries added before it are kept.
                    for (int i = 0; i < purchases.length(); i++) {
                        JSONObject obj = purchases.getJSONObject(i);
                        Purchase p = new Purchase();
                        p.setAmount(obj.getString("amount"));
                        p.setDate(obj.getString("date"));
                        p.setDateEpoch(obj.getLong("date_epoch"));
                        p.setAuthority(obj.getString("zarinpal_authority"));
                        purchaseList.add(p);
                    }
                } catch (Exception e) {
                    // Parse errors are logged; purchases read so far are kept.
                    new FileLogger().logError(e.getMessage(), "ProfileMainActivity1", e);
                }
            } catch (Exception e) {
                // Parse errors are logged.
                new FileLogger().logError(e.getMessage(), "ProfileMainActivity2", e);
            }
            // Published even when parsing failed, in which case the list is empty or partial;
            // openWhenOnline then refuses to open transactions for an empty list.
            TransactionsActivity.installedPurchases = purchaseList;
        }
    }

    /**
     * Executor-thread half of the subscription fetch; parsing and view updates happen on the UI
     * thread.
     */
    private void loadSubscriptionInBackground() {
        String response = Classes.fetchUserProfile();
        runOnUiThread(() -> parseSubscriptionInfo(response));
    }

    /**
     * Scales the week's bars against the busiest day, with a floor of one hour so that maxMinutes
     * is at least 60 and the division below never divides by zero. Must run after layout, because
     * it reads the measured frame heights.
     */
    private void drawUsageChart(Map<Integer, Long> dayDurations) {
        long maxSeconds = 60L * 60;
        for (Long v : dayDurations.values()) {
            if (v > maxSeconds) {
                maxSeconds = v;
            }
        }
        // For example, a busiest day of 5400 seconds gives maxMinutes 90 and labels 0, 22, 45, 68
        // and 90, using integer division, where 68 is 90 minus 22.
        long maxMinutes = maxSeconds / 60;
        chartLabels[0].setText(new UiUtils().toPersianDigits("0"));
        chartLabels[1].setText(new UiUtils().toPersianDigits(String.valueOf(maxMinutes / 4)));
        chartLabels[2].setText(new UiUtils().toPersianDigits(String.valueOf(maxMinutes / 2)));
        chartLabels[3].setText(new UiUtils().toPersianDigits(String.valueOf(maxMinutes - maxMinutes / 4)));
        chartLabels[4].setText(new UiUtils().toPersianDigits(String.valueOf(maxMinutes)));
        for (Map.Entry<Integer, Long> entry : dayDurations.entrySet()) {
            int index = entry.getKey();
            // Seconds are truncated to whole minutes, so a day under 60 seconds draws a
            // zero-height bar. With maxMinutes 90, a day of 2700 seconds is 45 minutes, which is
            // 50% of its frame height.
            long minutes = entry.getValue() / 60;
            float percentage = (float) minutes / maxMinutes * 100f;
            int heightPx = chartBarFrames[index].getHeight();
            setBarHeight(chartBars[index], percentage, heightPx);
        }
    }

    /**
     * A single banner is given to the slider without the cycling setup; more than one also gets
     * the transform animation and auto-cycling; none hides the banner card.
     */
    private void loadBanners() {
        BannerSliderAdapter2 adapter = new BannerSliderAdapter2(this);
        List<HomeBanner> banners = AppUtils.getProfileBanners();
        for (HomeBanner banner : banners) {
            adapter.addBanner(banner);
        }
        if (adapter.getCount() > 0) {
            bannerCard.setVisibility(View.VISIBLE);
            if (adapter.getCount() > 1) {
                bannerSlider.setSliderAdapter(adapter);
                bannerSlider.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
                bannerSlider.startAutoCycle();
            } else {
                bannerSlider.setSliderAdapter(adapter, false);
            }
        } else {
            bannerCard.setVisibility(View.GONE);
        }
    }

    /** Transactions and activities need a connection; transactions open only once the profile fetch listed a purchase. */
    private void openWhenOnline(View v, Class<?> screen) {
        if (!new NetworkChecker(this).isConnected()) new DialogHelper().showNoInternet(this);
        else if (screen != TransactionsActivity.class || (TransactionsActivity.installedPurchases != null && TransactionsActivity.installedPurchases.size() > 0)) startActivity(new Intent(this, screen));
    }

    private void setupClickListeners() {
        transactionsRow.setOnClickListener(v -> openWhenOnline(v, TransactionsActivity.class));
        activitiesRow.setOnClickListener(v -> openWhenOnline(v, ActivitiesActivity.class));
        supportRow.setOnClickListener(v -> startActivity(new Intent(this, SupportTicketActivity.class)));
        syncRow.setOnClickListener(v -> checkLoginAndSync());
        favoritesCard.setOnClickListener(this::openFavorites);
        downloadsCard.setOnClickListener(this::openDownloads);
        podcastsCard.setOnClickListener(this::openMyPodcasts);
        editButton.setOnClickListener(this::openProfileEdit);
        infoButton.setOnClickListener(this::onHeaderClick);
        settingsButton.setOnClickListener(this::onSettingsClick);
        noPlanLayout.setOnClickListener(this::openPlans);
        remainingDaysLayout.setOnClickListener(this::onRemainingDaysClick);
    }

    /**
     * Builds the display name as an optional greeting, then the first name and the last name, each
     * followed by a space. For example gender "male" and first name "A" give the male greeting + "
     * A ". Any non-empty gender other than "male" uses the female greeting. If all three are
     * empty, the unknown-name string is used.
     */
    private void bindProfileData() {
        String first = new AppPreferences(this).getFirstName();
        String last = new AppPreferences(this).getLastName();
        String gender = new AppPreferences(this).getGender();
        String image = new AppPreferences(this).getAvatar();
        String fullName = "";
        if (gender != null && !gender.isEmpty()) {
            if (gender.contentEquals("male")) {
                fullName = getString(StringIds.greetingMale) + " ";
            } else {
                fullName = getString(StringIds.greetingFemale) + " ";
            }
        }
        if (first != null && !first.isEmpty()) {
            fullName += first + " ";
        }
        if (last != null && !last.isEmpty()) {
            fullName += last + " ";
        }
        if (fullName.isEmpty()) {
            fullName = getString(StringIds.unknownName);
        }
        nameText.setText(fullName);
        // A failed decode leaves whatever image the avatar view already shows.
        if (image != null && !image.isEmpty()) {
            Bitmap bitmap = decodeBase64Bitmap(image);
            if (bitmap != null) {
                avatarImage.setImageBitmap(bitmap);
            }
        }
        // Stored seconds become hours, so 5400 seconds shows as 1.5 with one decimal in the
        // default locale.
        double totalHours = new LessonProgressStore().getTotalPlayedSeconds(this) / 3600.0;
        int completed = new LessonProgressStore().getFinishedCount(this);
        int savedWords = new LeitnerDatabase().countAllCards(this);
        // The download counter shows the finished-lesson count and the favourites counter shows
        // the Leitner card count.
        downloadCountText.setText(new UiUtils().toPersianDigits(String.valueOf(completed)));
        favCountText.setText(new UiUtils().toPersianDigits(String.valueOf(savedWords)));
        watchHoursText.setText(new UiUtils().toPersianDigits(String.format(Locale.getDefault(), "%.1f ساعت", totalHours)));
        // Called from both onCreate (through initViews) and onResume, so each call registers its
        // own one-shot layout listener and redraws the chart.
        updateUsageStats();
    }

    private void startSubscriptionFetch() {
        executor.execute(this::loadSubscriptionInBackground);
    }

    /**
     * Asks LessonProgressStore for the week that ends on or around today. Calendar.MONTH is
     * zero-based, hence the +1 for SimpleDate.
     */
    private void updateUsageStats() {
        CalendarProvider provider = new CalendarProvider();
        Calendar cal = provider.now();
        SimpleDate today = new SimpleDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        Map<Integer, Long> dayDurations = new LessonProgressStore().getWeeklyPlayed(this, today);
        // The frame heights are zero until layout has run, so drawing waits for the next global
        // layout of the first frame.
        chartBarFrames[0].getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Draw once after layout; resizing the bars triggers further layout passes.
                chartBarFrames[0].getViewTreeObserver().removeOnGlobalLayoutListener(this);
                drawUsageChart(dayDurations);
            }
        });
    }

    /**
     * Error dialog shown after a failed or empty login refresh: the retry callback does nothing,
     * the second callback runs checkLoginAndSync again, and the third opens a support ticket.
     */
    private void showLoginRequiredDialog() {
        new DialogHelper().showLoadErrorDialog(this, false, new DialogCallback() {
            @Override
            public void onRetry() {
            }

            @Override
            public void onOpenWifiSettings() {
                checkLoginAndSync();
            }

            @Override
            public void onContactSupport() {
                startActivity(new Intent(ProfileMainActivity.this, SupportTicketActivity.class));
            }
        });
    }

    /**
     * Must run after setContentView, since every lookup reads the inflated layout. Later steps use
     * the bound views, so the order here matters.
     */
    private void initViews() {
        // The shared static context in Classes is pointed at this screen; onResume sets it again
        // when returning from another screen.
        Classes.appContext = this;
        watchHoursText = findViewById(ResourceIds.txtWatchHours);
        downloadCountText = findViewById(ResourceIds.txtDownloadCount);
        favCountText = findViewById(ResourceIds.txtFavCount);
        favoritesCard = findViewById(ResourceIds.cardFavorites);
        downloadsCard = findViewById(ResourceIds.cardDownloads);
        podcastsCard = findViewById(ResourceIds.cardPodcasts);
        remainingDaysLayout = findViewById(ResourceIds.layoutRemainingDays);
        remainingDaysText = findViewById(ResourceIds.txtRemainingDays);
        noPlanLayout = findViewById(ResourceIds.layoutNoPlan);
        avatarImage = findViewById(ResourceIds.imgAvatar);
        editButton = findViewById(ResourceIds.txtEdit);
        infoButton = findViewById(ResourceIds.btnInfo);
        bannerSlider = findViewById(ResourceIds.bannerSlider);
        bannerCard = findViewById(ResourceIds.cardBanner);
        settingsButton = findViewById(ResourceIds.btnSettings);
        emailText = findViewById(ResourceIds.txtEmail);
        phoneText = findViewById(ResourceIds.txtPhone);
        nameText = findViewById(ResourceIds.txtName);
        transactionsRow = findViewById(ViewIds.transactions_layout);
        activitiesRow = findViewById(ViewIds.activities_layout);
        supportRow = findViewById(ViewIds.support_layout);
        syncRow = findViewById(ViewIds.sync_layout);
        chartBars[0] = findViewById(ResourceIds.chartBarDay0);
        chartBars[1] = findViewById(ResourceIds.chartBarDay1);
        chartBars[2] = findViewById(ResourceIds.chartBarDay2);
        chartBars[3] = findViewById(ResourceIds.chartBarDay3);
        chartBars[4] = findViewById(ResourceIds.chartBarDay4);
        chartBars[5] = findViewById(ResourceIds.chartBarDay5);
        chartBars[6] = findViewById(ResourceIds.chartBarDay6);
        chartBarFrames[0] = findViewById(ResourceIds.chartFrameDay0);
        chartBarFrames[1] = findViewById(ResourceIds.chartFrameDay1);
        chartBarFrames[2] = findViewById(ResourceIds.chartFrameDay2);
        chartBarFrames[3] = findViewById(ResourceIds.chartFrameDay3);
        chartBarFrames[4] = findViewById(ResourceIds.chartFrameDay4);
        chartBarFrames[5] = findViewById(ResourceIds.chartFrameDay5);
        chartBarFrames[6] = findViewById(ResourceIds.chartFrameDay6);
        chartLabels[0] = findViewById(ResourceIds.txtChartZero);
        chartLabels[1] = findViewById(ResourceIds.txtChartQuarter);
        chartLabels[2] = findViewById(ResourceIds.txtChartHalf);
        chartLabels[3] = findViewById(ResourceIds.txtChartThreeQuarters);
        chartLabels[4] = findViewById(ResourceIds.txtChartMax);
        LinkOpener.openLink(this, "avc_profile_open", "");
        // Fills the plan row from local data straight away with the same 10-day threshold and
        // colours as parseSubscriptionInfo. A later subscription response replaces this text.
        if (new UserManager().hasEslLessonPermission(this)) {
            int days = new UserManager().getDaysUntilExpiry(this);
            remainingDaysLayout.setVisibility(View.VISIBLE);
            String s;
            if (days > 10) {
                s = getString(StringIds.daysLeftMany).replace("[x]", String.valueOf(days));
                remainingDaysText.setTextColor(ResourcesCompat.getColor(getResources(), ColorIds.colorSuccess, getTheme()));
            } else {
                s = getString(StringIds.daysLeftFew).replace("[x]", String.valueOf(days));
                remainingDaysText.setTextColor(ResourcesCompat.getColor(getResources(), ColorIds.colorWarning, getTheme()));
            }
            remainingDaysText.setText(new UiUtils().toPersianDigits(s));
        } else {
            noPlanLayout.setVisibility(View.VISIBLE);
        }
        emailText.setText(new UiUtils().toPersianDigits(new DatabaseHelper().loadUser(this).getDeviceId()));
        phoneText.setText(new DatabaseHelper().loadUser(this).getAppName());
        // Profile data, click handlers and banners come after all lookups because each of them
        // uses fields assigned above.
        bindProfileData();
        setupClickListeners();
        loadBanners();
    }

    /**
     * Sets the bar to a fraction of the frame height, truncated to whole pixels. For example, a
     * 200 px frame at 50% gives 100 px. Values above 100 make the bar taller than its frame.
     */
    public void setBarHeight(View bar, float percentage, int maxHeightPx) {
        ViewGroup.LayoutParams params = bar.getLayoutParams();
        params.height = (int) (maxHeightPx * percentage / 100f);
        bar.setLayoutParams(params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityProfileMain);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Classes.appContext = this;
        ImageView serverStatusImage = findViewById(ResourceIds.imgServerStatus);
        setupServerStatusView(this, serverStatusImage);
        UiUtils ui = new UiUtils();
        getNavTxtProfile().setTextColor(ContextCompat.getColor(this, ColorIds.colorNavText));
        getNavImgProfile().setLayoutParams(new LinearLayout.LayoutParams(AppUtils.dpToPx(30, this), AppUtils.dpToPx(30, this)));
        getNavImgProfile().setImageResource(DrawableIds.navProfileIcon);
        ui.applyBottomBarInsets(this, findViewById(ResourceIds.profileContent), getLlContainer(), getBottomNavHolder());
        // While the purchase-start flag is "1", a resume refreshes the login first;
        // handleLoginResponse sets it to "0" on success. Otherwise the subscription profile is
        // fetched.
        String purchaseStart = new AppPreferences(this).getPurchaseStart();
        if (purchaseStart != null && purchaseStart.contentEquals("1")) {
            checkLoginAndSync();
        } else {
            startSubscriptionFetch();
        }
        // Re-reads the stored name, avatar and counters on every resume, so edits made on other
        // screens show when the user returns.
        bindProfileData();
    }

    @Override
    protected void onDestroy() {
        // Stops the executor from accepting new work; tasks already submitted can still finish and
        // post to the UI thread.
        executor.shutdown();
        super.onDestroy();
    }

}
