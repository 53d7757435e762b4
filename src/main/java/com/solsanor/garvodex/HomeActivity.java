/*
 * Runs the home screen. onCreate binds views, requests the notification permission on SDK 33 and
 * up, may show a what's-new dialog and starts a one-time info download; onResume styles the bottom
 * bar and calls handleIntentExtras. With no deep link, that call schedules loadHomeSuggestion,
 * which either redraws from lessons already in LessonManager or loads them from cached XML or the
 * network into parseLessons, and parseLessons stores a sorted list and calls handleIntentExtras
 * again. Network and parsing work runs on backgroundExecutor, and results return through
 * runOnUiThread before views change. Static flags let the CDN fetch, the version check and the
 * user-state fetch start once per process, and static fields carry a pending deep link between
 * calls.
 */
package com.solsanor.garvodex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.garvodex.base.activities.InAppLandingActivity;
import com.garvodex.base.base.Playlist;
import com.garvodex.base.model.GarvoDexMetaData;
import com.garvodex.base.model.GarvoDexUpdate;
import com.garvodex.base.model.Category;
import com.garvodex.base.model.Chunk;
import com.garvodex.base.model.Guide;
import com.garvodex.base.model.HomeSuggestion;
import com.garvodex.base.model.HomeSuggestionAnswer;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.ActivitiesNameEnum;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.SuggestionRepository;
import com.garvodex.base.utils.BannerFilter;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.LessonManager;
import com.garvodex.base.utils.MediaPlaybackHelper;
import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.TextHelper;
import com.garvodex.base.utils.UiUtils;
import com.garvodex.base.utils.UserManager;
import com.garvodex.library.activities.CalendarActivity;
import com.garvodex.library.activities.MyPodcastsActivity;
import com.garvodex.purchase.activities.PlansActivity;
import com.garvodex.purchase.activities.ValueActivity;
import com.garvodex.support.activities.SupportActivity;
import com.garvodex.support.activities.SupportTicketActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.JourneyParser;
import com.solsanor.utils.LinkOpener;
import com.solsanor.utils.NetworkChecker;
import com.solsanor.utils.PlaylistAdder;
import com.solsanor.utils.SpaceItemDecoration;
import com.makeramen.roundedimageview.RoundedImageView;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;
import com.willy.ratingbar.ScaleRatingBar;

import app.adapter.HomeSliderAdapter;
import app.adapter.PlaceholderAdapter;
import app.adapter.PlaylistAdapter;
import app.billing.BillingPlans;
import compat.ContextHelper;
import app.calendar.LessonState;
import app.resources.StringIds;
import app.resources.ColorIds;
import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.database.DatabaseDownloadHelper;
import app.database.EventDatabaseHelper;
import app.database.LessonProgressStore;
import listeners.DialogCallback;
import app.esl.ApiClient;
import app.esl.LessonDataLoader;
import app.home.BaseActivity;
import data.JourneyData;
import app.home2.LessonAdapter;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;
import app.task.InfoLoadTask;
import app.task.TaskCanceller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import threading.ThreadUtils;

import org.json.JSONObject;

public class HomeActivity extends BaseActivity {

    /**
     * Pending deep-link type and payload, filled from the launching intent's "type" and "data"
     * extras and cleared after dispatch. Because they are public static fields, a value assigned
     * before handleIntentExtras runs is dispatched even when the intent carries no extras.
     */
    public static String deepLinkType = "";
    public static String deepLinkData = "";
    List recentLessons = new ArrayList<>();
    List featuredLessons = new ArrayList<>();
    /**
     * Lesson shown in the first-lesson card. Only index 0 is read, by bindLessonHeader,
     * loadMetaDataInBackground and onStartLessonClick. When the list is empty, loadPreviewLesson
     * fills it with lesson "esl_0001".
     */
    List previewLessons = new ArrayList<>();
    /**
     * Full list from LessonProgressStore, reassigned by populateHomeSections. The screen shows at
     * most three of these lessons, while the "more" link hands the whole list to MainActivity.
     */
    List inProgressLessons = new ArrayList<>();
    /**
     * Full list from getSuggestedLessons, reassigned by populateHomeSections. At most five are
     * shown, and the "more" link passes all of them.
     */
    List exclusiveLessons = new ArrayList<>();
    List savedLessons = new ArrayList<>();
    /**
     * Worker for the network fetches, parsing and health checks started from this screen; tasks
     * post their results back with runOnUiThread.
     */
    ExecutorService backgroundExecutor = ThreadUtils.newIdleEndingExecutor();

    private Thread updateThread = null;
    /**
     * Set once by registerBackHandler, so repeated loadHomeSuggestion calls add only one back
     * callback.
     */
    private OnBackPressedCallback backCallback;
    /**
     * Adapters of the in-progress and exclusive lists, recreated on every populateHomeSections.
     * The row callbacks pass them to PlaylistAdder together with the tapped position.
     */
    LessonAdapter inProgressAdapter;
    LessonAdapter exclusiveAdapter;
    /**
     * Parsed metadata of the preview lesson. Only a successful parse in parseMetaData assigns it,
     * and showMetaDataText reads it.
     */
    GarvoDexMetaData metaData;
    /**
     * Answer whose id, as a string, equals the stored home-suggestion answer id; it is left
     * unchanged when no answer matches.
     */
    HomeSuggestionAnswer suggestionAnswer;
    /**
     * Static, so loadCdnData starts at most once per process. The flag is set only when a
     * logged-in user reaches checkCdn.
     */
    private static boolean cdnChecked;
    TextView welcomeText;
    TextView titleHeader;
    TextView subtitleHeader;
    ImageView avatarIcon;
    ImageView logoImage;
    HorizontalScrollView categoryScroll;
    ImageButton shareButton;
    ImageButton profileButton;
    ImageButton downloadsButton;
    ImageButton notificationButton;
    TextView trialDaysText;
    TextView greetingText;
    TextView nameText;
    TextView gemText;
    RelativeLayout heroRow;
    ImageView starIcon1;
    ImageView starIcon2;
    ImageView starIcon3;
    RoundedImageView avatarImage;
    RelativeLayout avatarLayout;
    ScaleRatingBar ratingBar;
    ImageButton searchButton;
    RelativeLayout heroStartRow;
    RelativeLayout bannerCard;
    SliderView bannerSlider;
    SliderView promoSlider;
    RecyclerView mightLikeRecycler;
    LinearLayout mightLikeSection;
    TextView mightLikeMoreText;
    TextView phoneText;
    TextView levelText;
    TextView pointsText;
    TextView statsText;
    RelativeLayout statsRow;
    LinearLayout bottomRow;
    RelativeLayout achievementsRow;
    TextView exclusiveMoreText;
    LinearLayout exclusiveSection;
    LinearLayout headerRow;
    RecyclerView exclusiveRecycler;
    LinearLayout midRow;
    RelativeLayout exclusiveHeader;
    TextView dayText;
    LinearLayout bottomSectionRow;
    LinearLayout guideAreasLayout;
    LinearLayout bottomExtraLayout;
    TextView marqueeText;
    TextView transcriptText;
    TextView translationText;
    LinearLayout lessonInfoLayout;
    boolean lessonsLoaded = false;
    /**
     * Set true only when cached lesson XML is found at start-up. While it is true, loadUserData
     * and loadUserDataOnline show no loading prompt, and parseLessons skips its own
     * refreshSections call, since loadHomeSuggestion refreshes the sections after the cached parse
     * returns.
     */
    boolean userLoggedIn = false;
    AppCompatSeekBar progressSeekBar;
    /**
     * Static and set before the version fetch starts, so the version is requested at most once per
     * process and a failed request is not retried.
     */
    private static boolean versionChecked;
    RecyclerView inProgressRecycler;
    LinearLayout inProgressSection;
    RelativeLayout exploreRow;
    RelativeLayout tertiaryRow;
    TextView inProgressMoreText;
    LinearLayout topBarRow;
    RelativeLayout secondaryRow;
    RoundedImageView lessonImage;
    TextView lessonTitleText;
    TextView subtitleText;
    TextView lessonCategoryText;
    LinearLayout homeSection;
    LinearLayout startLessonLayout;
    RelativeLayout profileRow;
    RelativeLayout promoRow;
    TextView planNameText;
    TextView planBadge;
    RelativeLayout planRow;
    RelativeLayout gemRow;
    TextView rateText;
    LinearLayout searchLayout;
    RelativeLayout tipsRow;
    TextView notificationBadge;
    RelativeLayout guideContainer;
    DotsIndicator guideDots;
    Button guideNextButton;
    TextView guideMainTitle;
    TextView guideMainDesc;
    LinearLayout guideIntroLayout;
    LinearLayout guideStepsLayout;
    LinearLayout guideExtraLayout;
    Button guideStartButton;
    Button guideDismissButton;
    TextView guide1Title;
    TextView guide2Title;
    TextView guide3Title;
    RelativeLayout guideFooter;
    Button guideSkipButton;
    TextView guide1Desc;
    TextView guide2Desc;
    TextView guide3Desc;
    RelativeLayout guideBottomLayout;
    ViewPager2 guidePager;
    RelativeLayout lessonRow;
    RelativeLayout footerLayout;
    RelativeLayout bannerHeader;
    TextView guideExtraTitle;
    TextView guideExtraDesc;
    /**
     * Static guard for the lesson fetch in reCheckUserState. The fetch runs once per process,
     * while checkVersion and checkAndStartDownload still run on every premium call.
     */
    private static boolean userStateChecked;
    /**
     * Static cache of home banners, loaded from AppUtils by the first setupBannerSlider and reused
     * by later instances. BannerFilter is applied on every call.
     */
    static List sliderItems;

    /**
     * Entry point of the home content, reached 500 ms after updateProfileIcon. It picks the saved
     * suggestion answer and sets up the returning-user guide. It then either loads lessons (when
     * LessonManager is empty) or draws the first-lesson guide from the lessons it already has.
     * Finally it refreshes the sections and the downloads button and registers the back handler.
     * Any exception stops the remaining steps and is logged under HomeActivity41.
     */
    private void loadHomeSuggestion() {
        try {
            HomeSuggestion homeSuggestion;
            homeSuggestion = AppUtils.getHomeSuggestion("");
            String savedAnswerId = Classes.preferences.getHomeSuggestionAnswerId();
            for (HomeSuggestionAnswer answer : homeSuggestion.getAnswers()) {
                if (String.valueOf(answer.getId()).contentEquals(savedAnswerId)) {
                    suggestionAnswer = answer;
                    break;
                }
            }
            showGuides();
            // An empty LessonManager means no list has been stored yet, so the cached-XML or
            // network path is taken; otherwise the stored list is reused as is.
            List lessons = LessonManager.Companion.getLessons();
            if (lessons.isEmpty()) {
                checkUserStateFirst();
            } else {
                showLessonsList();
            }
            // Runs right after checkUserStateFirst returns. On the cached path it draws the
            // sections from the just-parsed list. On the network path it draws them before the
            // response arrives, and parseLessons redraws them later.
            refreshSections();
            updateTipsVisibility();
            registerBackHandler();
        } catch (Exception ex) {
            FileLogger logger = new FileLogger();
            String errorMessage = ex.getMessage();
            logger.logError(errorMessage, "HomeActivity41", ex);
        }
    }

    private void loadHomeSuggestionOnUiThread() {
        runOnUiThread(() -> loadHomeSuggestion());
    }

    /**
     * Runs on backgroundExecutor for logged-in users. Offline, or on any exception, the result
     * stays "", and applyLessonsData then shows the connect prompt instead of parsing.
     */
    private void fetchLessonsInBackground() {
        String output = "";
        try {
            boolean isOnline = new NetworkChecker(this).isConnected();
            if (isOnline) {
                output = Classes.fetchGarvoDexList("esl");
            }
        } catch (Exception ex) {
            FileLogger logger1 = new FileLogger();
            String errorMessage = ex.getMessage();
            logger1.logError(errorMessage, "HomeActivity31", ex);
        }
        final String result = output;
        runOnUiThread(() -> {
            applyLessonsData(result);
        });
    }

    /**
     * Runs on backgroundExecutor for logged-out users. When the user is not premium or is offline,
     * the result is "", which applyEslData ignores if lessons are already loaded.
     */
    private void fetchUpdateInBackground() {
        String output = "";
        boolean isPremium = AppConfig.accessor.isPremium();
        if (isPremium) {
            NetworkChecker checker = new NetworkChecker(this);
            boolean isOnline = checker.isConnected();
            if (isOnline) {
                output = Classes.fetchEslList();
            }
        }
        final String result = output;
        runOnUiThread(() -> {
            applyEslData(result);
        });
    }

    /**
     * Starts the metadata read for the preview lesson off the UI thread; the result arrives in
     * parseMetaData on the UI thread.
     */
    private void loadLessonMetaAsync() {
        backgroundExecutor.execute(() -> {
            loadMetaDataInBackground();
        });
    }

    /**
     * Prefers the cached copy. The preference key is "meta_data_" plus the lesson number, for
     * example "meta_data_esl_0001", and a non-blank value is Base64-decoded and passed through
     * Classes.decryptLessonData. Only when nothing is cached and the user is premium and online is
     * the metadata loaded through LessonDataLoader. An empty preview list or a caught failure
     * leaves the string empty, which parseMetaData ignores.
     */
    private void loadMetaDataInBackground() {
        String encryptedMeta = "";
        Lesson targetLesson = null;
        if (!previewLessons.isEmpty()) {
            targetLesson = (Lesson) previewLessons.get(0);
        }
        if (targetLesson != null) {
            try {
                String lessonNumber = targetLesson.getNumber();
                String keyName = "meta_data_" + lessonNumber;
                String cachedMeta = Classes.preferences.readPref(
                        this,
                        keyName,
                        keyName
                );
                if (cachedMeta != null && !cachedMeta.trim().isEmpty()) {
                    // Flag 0 is Base64.DEFAULT, the standard alphabet with line breaks allowed in
                    // the input.
                    byte[] decoded = Base64.decode(cachedMeta, 0);
                    encryptedMeta = Classes.decryptLessonData(decoded);
                } else {
                    boolean isPremium = AppConfig.accessor.isPremium();
                    if (isPremium) {
                        NetworkChecker checker = new NetworkChecker(this);
                        boolean isOnline = checker.isConnected();
                        if (isOnline) {
                            LessonDataLoader loader = new LessonDataLoader();
                            encryptedMeta = loader.loadMetadata(this, lessonNumber);
                        }
                    }
                }
            } catch (Exception ex) {
                FileLogger logger4 = new FileLogger();
                String errorMessage4 = ex.getMessage();
                logger4.logError(errorMessage4, "HomeActivity38", ex);
            }
        }
        final String decryptedXml = encryptedMeta;
        runOnUiThread(() -> {
            parseMetaData(decryptedXml);
        });
    }

    /**
     * Does nothing for an empty or null string, so a failed load leaves the transcript and
     * translation texts that bindLessonHeader blanked.
     */
    private void parseMetaData(String xmlString) {
        if (xmlString != null && !xmlString.isEmpty()) {
            // up to three parse attempts
            int retryCount = 3;
            while (retryCount > 0) {
                try {
                    --retryCount;
                    try {
                        SuggestionRepository parser = new SuggestionRepository();
                        metaData = parser.parseGarvoDexMetaData(xmlString);
                    } catch (Exception ez) {
                        FileLogger logger1 = new FileLogger();
                        String error1 = ez.getMessage();
                        logger1.logError(error1, "HomeActivity39", ez);
                        // A failed parse is logged and the loop tries again. For example, a
                        // failure on the first try leaves retryCount at 2 and parses again; three
                        // failures end the loop with metaData unchanged.
                        continue;
                    }
                } catch (Exception ex) {
                    FileLogger logger6 = new FileLogger();
                    String error6 = ex.getMessage();
                    logger6.logError(error6, "HomeActivity40", ex);
                }
                // Reached after a successful parse, or after an exception outside the inner block,
                // so either of these ends the retries.
                break;
            }
            // Runs even if every attempt failed; it then shows whatever metaData already held.
            showMetaDataText();
        }
    }

    /**
     * Fills the transcript and translation from the first chunk only, with HTML stripped. An empty
     * chunk list throws on get(0); the error is logged under HomeActivity13 and both texts stay as
     * they were.
     */
    private void showMetaDataText() {
        try {
            if (metaData != null) {
                boolean hasChunks = metaData.getGarvoDexChunks() != null;
                if (hasChunks) {
                    Chunk firstChunk = metaData.getGarvoDexChunks().get(0);
                    String transcript = firstChunk.getTranscript();
                    TextHelper textHelper1 = new TextHelper();
                    String cleanedTranscript = textHelper1.stripHtml(transcript);
                    transcriptText.setText(cleanedTranscript);
                    String translation = firstChunk.getTranslation();
                    TextHelper textHelper2 = new TextHelper();
                    String cleanedTranslation = textHelper2.stripHtml(translation);
                    translationText.setText(cleanedTranslation);
                }
            }
        } catch (Exception ex) {
            FileLogger logger13 = new FileLogger();
            String error13 = ex.getMessage();
            logger13.logError(error13, "HomeActivity13", ex);
        }
    }

    /**
     * Works only while the first-lesson guide is visible. If there is no preview yet and a lesson
     * list is loaded, it takes lesson "esl_0001" from LessonManager as the preview, then shows the
     * start card.
     */
    private void loadPreviewLesson() {
        int guideVisibility = guideContainer.getVisibility();
        boolean isVisible = guideVisibility == View.VISIBLE;
        if (isVisible) {
            boolean emptyPreview = previewLessons.isEmpty();
            if (emptyPreview) {
                List lessons = LessonManager.Companion.getLessons();
                boolean lessonsAvailable = !lessons.isEmpty();
                if (lessonsAvailable) {
                    LessonManager lessonManager = new LessonManager();
                    Lesson firstLesson = lessonManager.findLessonByNumber("esl_0001");
                    previewLessons.add(firstLesson);
                }
            }
            boolean hasPreview = !previewLessons.isEmpty();
            if (hasPreview) {
                startLessonLayout.setVisibility(View.VISIBLE);
                // post defers the binding to the view's message queue, so it runs after
                // showLessonsList has finished setting up the guide views.
                lessonInfoLayout.post(() -> bindLessonHeader());
            }
        }
    }

    /**
     * Binds the first preview lesson's image, title and category. It blanks the transcript and
     * translation so no earlier text stays beside the new title, then starts the async metadata
     * load that refills them.
     */
    private void bindLessonHeader() {
        Lesson currentLesson = (Lesson) previewLessons.get(0);
        String cdnUrl = Classes.getImageUrl(currentLesson.getNumber());
        AppUtils.loadCachedJpg(
                lessonImage, cdnUrl, currentLesson.getNumber()
        );
        String title = currentLesson.getTitle();
        lessonTitleText.setText(title);
        transcriptText.setText("");
        translationText.setText("");
        String category = currentLesson.getCategory();
        lessonCategoryText.setText(category);
        loadLessonMetaAsync();
    }

    /**
     * Shows the three-step guide only when the "guide" preference reads "" (dismiss and skip store
     * "1"), "home_on_boarding" is present and not "0", and the user is not logged in. Each step
     * slot is filled in its own try block from the enabled guides of parseRawGuidesB, in list
     * order. With two enabled guides, only the third get throws; it is logged under HomeActivity8,
     * and the first two slots are still filled.
     */
    private void showGuides() {
        if (Classes.preferences.readPref(this, "guide", "guide") != null && Classes.preferences.readPref(this, "guide", "guide").contentEquals("")
                && Classes.preferences.readPref(this, "home_on_boarding", "home_on_boarding") != null
                && !Classes.preferences.readPref(this, "home_on_boarding", "home_on_boarding").contentEquals("0")
                && !new UserManager().isLoggedIn(this)) {
            guideStartButton.setOnClickListener(v -> onGuideStartClick(v));
            guideDismissButton.setOnClickListener(v -> onGuideDismissClick(v));
            guideSkipButton.setOnClickListener(v -> onGuideSkipClick(v));
            List guides = AppUtils.parseRawGuidesB();
            List enabledGuides = new ArrayList();
            Iterator guideIterator = guides.iterator();
            while (guideIterator.hasNext()) {
                Guide guideItem = (Guide) guideIterator.next();
                boolean isEnabled = guideItem.getStatue().contentEquals("Enabled");
                if (isEnabled) {
                    enabledGuides.add(guideItem);
                }
            }
            try {
                Guide guideStep1 = (Guide) enabledGuides.get(0);
                guide1Title.setText(guideStep1.getTitle());
                guide1Desc.setText(guideStep1.getDescription());
            } catch (Exception ex) {
                FileLogger logger6 = new FileLogger();
                String error6 = ex.getMessage();
                logger6.logError(error6, "HomeActivity6", ex);
            }
            try {
                Guide guideStep2 = (Guide) enabledGuides.get(1);
                guide2Title.setText(guideStep2.getTitle());
                guide2Desc.setText(guideStep2.getDescription());
            } catch (Exception ex) {
                FileLogger logger7 = new FileLogger();
                String error7 = ex.getMessage();
                logger7.logError(error7, "HomeActivity7", ex);
            }
            try {
                Guide guideStep3 = (Guide) enabledGuides.get(2);
                guide3Title.setText(guideStep3.getTitle());
                guide3Desc.setText(guideStep3.getDescription());
            } catch (Exception ex) {
                FileLogger logger8 = new FileLogger();
                String error8 = ex.getMessage();
                logger8.logError(error8, "HomeActivity8", ex);
            }
            guideStepsLayout.setVisibility(View.VISIBLE);
            guideFooter.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When "home_on_boarding" reads "0", shows the first-lesson guide: the preview card, a pager
     * with one page per enabled Area guide in sequence order, and the first Area guide's title and
     * text. Any other value hides the guide. An exception, such as get(0) throwing when there are
     * no Area guides, is logged under HomeActivity12 and skips the hiding as well.
     */
    private void showLessonsList() {
        try {
            if (Classes.preferences.readPref(this, "home_on_boarding", "home_on_boarding") != null
                    && Classes.preferences.readPref(this, "home_on_boarding", "home_on_boarding").contentEquals("0")) {
                guideContainer.setVisibility(View.VISIBLE);
                guideAreasLayout.setVisibility(View.VISIBLE);
                showGuideOverlay();
                loadPreviewLesson();
                List guides = AppUtils.parseRawGuidesA();
                List enabledGuides = new ArrayList();
                Iterator guideIterator = guides.iterator();
                while (guideIterator.hasNext()) {
                    Guide guideItem = (Guide) guideIterator.next();
                    boolean isEnabled = guideItem.getStatue().contentEquals("Enabled");
                    if (isEnabled) {
                        enabledGuides.add(guideItem);
                    }
                }
                boolean hasGuides = !enabledGuides.isEmpty();
                if (hasGuides) {
                    // Sequence ids are compared as Integers, so 2 sorts before 10.
                    Collections.sort(enabledGuides, new Comparator<Guide>() {
                        @Override
                        public int compare(Guide guide1, Guide guide2) {
                            return Integer.valueOf(guide1.getSequenceId())
                                    .compareTo(Integer.valueOf(guide2.getSequenceId()));
                        }
                    });
                }
                List areaGuides = new ArrayList();
                Iterator typeIterator = enabledGuides.iterator();
                while (typeIterator.hasNext()) {
                    Guide guideItem = (Guide) typeIterator.next();
                    if (guideItem.getType().contentEquals("Area")) {
                        areaGuides.add(guideItem);
                    }
                }
                // One index string per Area guide, for example "0", "1", "2" for three guides. The
                // list builds the pager adapter, so guideDots gets a matching page count.
                List pageIndices = new ArrayList();
                for (int pagerIndex = 0; pagerIndex < areaGuides.size(); ++pagerIndex) {
                    String indexValue = String.valueOf(pagerIndex);
                    pageIndices.add(indexValue);
                }
                PlaceholderAdapter placeholderAdapter = new PlaceholderAdapter(this, pageIndices);
                guidePager.setAdapter(placeholderAdapter);

                guideDots.setVisibility(View.VISIBLE);
                guideNextButton.setVisibility(View.VISIBLE);
                guideDots.attachTo(guidePager);
                Guide firstArea = (Guide) areaGuides.get(0);
                String firstTitle = firstArea.getTitle();
                guideMainTitle.setText(firstTitle);
                String firstDescription = firstArea.getDescription();
                guideMainDesc.setText(firstDescription);
                // The tag carries the current guide index; onGuideNextClick reads it and advances
                // it.
                guideNextButton.setTag(Integer.valueOf(0));
                guideNextButton.setOnClickListener(v -> onGuideNextClick(areaGuides, v));
                startLessonLayout.setOnClickListener(v -> onStartLessonClick(v));
                // Returning here keeps the guide views shown; only the other branch hides them.
                return;
            }
            hideGuideSteps();
            guideContainer.setVisibility(View.GONE);
            guideBottomLayout.setVisibility(View.GONE);
        } catch (Exception ex) {
            FileLogger logger6 = new FileLogger();
            String errorText = ex.getMessage();
            String location = "HomeActivity12";
            logger6.logError(errorText, location, ex);
        }
    }

    /**
     * Shows the bottom part of the first-lesson guide; hideFirstLessonViews hides it again.
     */
    private void showGuideOverlay() {
        guideBottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the intro and step panels of the three-step guide from showGuides. Used by dismiss, by
     * skip and by the non-onboarding branch of showLessonsList.
     */
    private void hideGuideSteps() {
        guideIntroLayout.setVisibility(View.GONE);
        guideStepsLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the whole first-lesson guide; it runs 500 ms after a lesson is opened from the guide.
     */
    private void hideFirstLessonViews() {
        guideContainer.setVisibility(View.GONE);
        guideBottomLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the what's-new dialog once per version. When AppUtils reports the running version as
     * newer than the stored one, the current version code is stored first, so a failure while
     * building the dialog still keeps it from showing again. Enabled guides from getSequenceGuides
     * become the content: a Title guide sets the heading (the last one wins if there are several),
     * and each other guide becomes one inflated item row.
     */
    private void showPromoDialog() {
        int currentVersion = AppUtils.getVersionCode(this);
        boolean updateAvailable = AppUtils.isNewerThanStoredVersion();
        if (updateAvailable) {
            String versionString = String.valueOf(currentVersion);
            Classes.preferences.setVersion(versionString);
            try {
                final Dialog promoDialog = new Dialog(this);
                int noTitleFlag = Window.FEATURE_NO_TITLE;
                promoDialog.requestWindowFeature(noTitleFlag);
                promoDialog.setContentView(LayoutIds.dialog_promo);
                Window dialogWindow = promoDialog.getWindow();
                // Throws NullPointerException if the dialog has no window; the catch below logs it
                // under HomeActivity2.
                Objects.requireNonNull(dialogWindow);
                dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
                // Unlike the version dialog, this one can be closed with back or an outside tap.
                promoDialog.setCancelable(true);
                Button closeButton = (Button) promoDialog.findViewById(ResourceIds.close_button);
                Button dismissButton = (Button) promoDialog.findViewById(ResourceIds.dismiss_button);
                TextView titleText = (TextView) promoDialog.findViewById(ResourceIds.title_text);
                LinearLayout featureItemsLayout = (LinearLayout) promoDialog.findViewById(ResourceIds.items_layout);
                List guides = AppUtils.getSequenceGuides();
                List enabledGuides = new ArrayList();
                Iterator guideIterator = guides.iterator();
                List descriptionGuides;
                while (guideIterator.hasNext()) {
                    Guide guideItem = (Guide) guideIterator.next();
                    boolean isEnabled = guideItem.getStatue().contentEquals("Enabled");
                    if (isEnabled) {
                        enabledGuides.add(guideItem);
                    }
                }
                descriptionGuides = new ArrayList();
                Iterator typeIterator = enabledGuides.iterator();
                while (typeIterator.hasNext()) {
                    Guide guideItem = (Guide) typeIterator.next();
                    boolean isHeader = guideItem.getType().contentEquals("Title");
                    if (isHeader) {
                        String headerTitle = guideItem.getTitle();
                        titleText.setText(headerTitle);
                    } else {
                        descriptionGuides.add(guideItem);
                    }
                }
                Iterator descriptionIterator = descriptionGuides.iterator();
                while (descriptionIterator.hasNext()) {
                    Guide guideItem = (Guide) descriptionIterator.next();
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // Inflated with the list as parent, for layout parameters, but not attached,
                    // so the explicit addView adds each row exactly once.
                    View featureItemView = inflater.inflate(
                            LayoutIds.item_guide,
                            featureItemsLayout,
                            false
                    );
                    TextView guideText = (TextView) featureItemView.findViewById(ResourceIds.item_text);
                    String guideTitle = guideItem.getTitle();
                    guideText.setText(guideTitle);
                    featureItemsLayout.addView(featureItemView);
                }
                closeButton.setVisibility(View.VISIBLE);
                closeButton.setOnClickListener(view -> {
                    promoDialog.dismiss();
                });
                dismissButton.setOnClickListener(view -> {
                    promoDialog.dismiss();
                });
                promoDialog.show();
            } catch (Exception ex) {
                FileLogger logger6 = new FileLogger();
                String errorMessage = ex.getMessage();
                String logTag = "HomeActivity2";
                logger6.logError(errorMessage, logTag, ex);
            }
        }
    }

    /**
     * Starts the all-info task at most once. Classes.debugEnabled is set before the task starts,
     * so later calls from reCheckUserState or onCdnLoaded do nothing. A TaskCanceller wrapping the
     * task is posted to run after Classes.shortDelayMs, and the task runs on AsyncTask's shared
     * thread pool with the argument "all". Offline, the flag is not set, so a later online call
     * can still start the task.
     */
    private void checkAndStartDownload() {
        boolean isOnline = new NetworkChecker(this).isConnected();
        if (isOnline) {
            boolean debugSet = Classes.debugEnabled;
            if (!debugSet) {
                Classes.debugEnabled = true;
                InfoLoadTask infoTask = new InfoLoadTask(null);
                // The no-argument Handler binds to the calling thread's Looper; each caller here
                // runs on the UI thread.
                Handler delayHandler = new Handler();
                long delayMs = Classes.shortDelayMs;
                delayHandler.postDelayed(new TaskCanceller(infoTask), delayMs);
                Executor threadPool = AsyncTask.THREAD_POOL_EXECUTOR;
                String[] taskParams = new String[]{"all"};
                infoTask.executeOnExecutor(threadPool, taskParams);
                refreshSections();
            }
        }
    }

    /**
     * Tries the cached path first: stored lesson XML is parsed at once and the home screen is
     * drawn from it, then reCheckUserState decides what to refresh. If there is no cache, or the
     * cache parses to no lessons, the network check in checkLoginOrShowDialog runs instead.
     */
    private void checkUserStateFirst() {
        String cachedLessons = Classes.preferences.getCacheHome();
        if (cachedLessons != null && !cachedLessons.isEmpty()) {
            userLoggedIn = true;
            parseLessons(cachedLessons);
            List parsedLessons = LessonManager.Companion.getLessons();
            if (parsedLessons.isEmpty()) {
                checkLoginOrShowDialog();
                return;
            }
            reCheckUserState();
            return;
        }
        checkLoginOrShowDialog();
    }

    /**
     * Stores the XML as the home cache before parsing, so a later start-up reads it through
     * checkUserStateFirst even if this parse fails. Lessons are ordered by number, then the free
     * ones are moved ahead. A null update or a null lesson list stores an empty list. After the
     * list goes into LessonManager, the guide, the sections (unless userLoggedIn) and any pending
     * deep link are handled.
     */
    private void parseLessons(String lessonsXml) {
        Classes.preferences.setCacheHome(lessonsXml);
        try {
            List lessonsList = new ArrayList();
            SuggestionRepository parser = new SuggestionRepository();
            GarvoDexUpdate update = parser.parseGarvoDexUpdate(lessonsXml);
            if (update != null && update.getLessons() != null) {
                List lessonsFromUpdate = update.getLessons();
                Collections.sort(lessonsFromUpdate, new Comparator<Lesson>() {
                    @Override
                    public int compare(Lesson lesson1, Lesson lesson2) {
                        String number1 = lesson1.getNumber();
                        String number2 = lesson2.getNumber();
                        // Plain string order, which matches numeric order only for zero-padded
                        // numbers of equal length: "esl_0002" sorts before "esl_0010".
                        return number1.compareTo(number2);
                    }
                });
                // free lessons go first, keeping their sorted order
                Iterator lessonsIterator = lessonsFromUpdate.iterator();
                // Insertion point for the next free lesson. Sorted [A paid, B free, C paid, D
                // free] puts B at 0 and D at 1, then appends A and C, giving [B, D, A, C].
                int freeIndex = 0;
                while (lessonsIterator.hasNext()) {
                    Lesson currentLesson = (Lesson) lessonsIterator.next();
                    if (currentLesson.getType().contentEquals("free")) {
                        lessonsList.add(freeIndex, currentLesson);
                        ++freeIndex;
                    } else {
                        lessonsList.add(currentLesson);
                    }
                }
            }
            LessonManager.Companion.setLessons(lessonsList);
            showLessonsList();
            if (!userLoggedIn) {
                refreshSections();
            }
            // Runs after the list is stored, so a pending "lesson" link can find its lesson.
            handleIntentExtras();
        } catch (Exception ex) {
            FileLogger logger13 = new FileLogger();
            String exceptionMessage = ex.getMessage();
            String logTag = "HomeActivity33";
            logger13.logError(exceptionMessage, logTag, ex);
        }
    }

    /**
     * Hides the downloads button first, then shows it only when the download queue count is above
     * zero; an exception leaves the button hidden.
     */
    private void updateTipsVisibility() {
        downloadsButton.setVisibility(View.GONE);
        try {
            DatabaseDownloadHelper queue = new DatabaseDownloadHelper();
            int queuedCount = queue.getQueuedCount(this);
            boolean hasQueued = queuedCount > 0;
            if (hasQueued) {
                downloadsButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            FileLogger logger5 = new FileLogger();
            String exceptionMessage = ex.getMessage();
            String logTag = "HomeActivity11";
            logger5.logError(exceptionMessage, logTag, ex);
        }
    }

    /**
     * Dispatches a deep link. The intent's "type" and "data" extras are copied into the static
     * fields, and the extras are replaced with an empty Bundle, so the next onResume does not
     * dispatch the same link again. Known types open a screen, some only for logged-in users, and
     * the fields are reset at the end. updateProfileIcon, and with it the delayed
     * loadHomeSuggestion, runs only when there is no link, the lesson is not found, or the type is
     * unknown.
     */
    private void handleIntentExtras() {
        try {
            Intent intent = getIntent();
            if (intent.hasExtra("type") && getIntent().hasExtra("data")) {
                Bundle extras = getIntent().getExtras();
                Objects.requireNonNull(extras);
                deepLinkType = extras.getString("type");
                deepLinkData = getIntent().getExtras().getString("data");
                getIntent().replaceExtras(new Bundle());
            }
            if (deepLinkType == null || deepLinkType.isEmpty()) {
                updateProfileIcon();
                return;
            }
            if (deepLinkType.contentEquals("lesson")) {
                Lesson matchedLesson = null;
                Iterator lessonIterator = LessonManager.Companion.getLessons().iterator();
                while (lessonIterator.hasNext()) {
                    Lesson currentLesson = (Lesson) lessonIterator.next();
                    if (currentLesson.getNumber().contentEquals(deepLinkData)) {
                        matchedLesson = currentLesson;
                        break;
                    }
                }
                // Returning here skips the reset at the end, so the lesson link stays pending and
                // is tried again on the next call, for example from parseLessons once lessons are
                // loaded.
                if (matchedLesson == null) {
                    updateProfileIcon();
                    return;
                }
                MediaPlaybackHelper playbackHelper = new MediaPlaybackHelper();
                playbackHelper.resetLastLesson(this);
                AppUtils.openLesson(this, matchedLesson);
            } else if (deepLinkType.contentEquals("purchase_6m") || deepLinkType.contentEquals("purchase_trial")) {
                PlansActivity.Companion.setPlanFilter(deepLinkType);
                BillingPlans.instance.setBazaarFlag(false);
                startActivity(new Intent(this, PlansActivity.class));
            } else if (deepLinkType.contentEquals("register")) {
                if (!new UserManager().isLoggedIn(this)) {
                    LoginActivity.isNavigating = true;
                    startActivity(new Intent(this, LoginActivity.class));
                }
            } else if (deepLinkType.contentEquals("plans")) {
                if (new UserManager().isLoggedIn(this)) {
                    BillingPlans.instance.setBazaarFlag(false);
                    String filter = deepLinkData;
                    if (filter != null && !filter.isEmpty()) {
                        PlansActivity.Companion.setPlanFilter(deepLinkData);
                    }
                    startActivity(new Intent(this, PlansActivity.class));
                } else {
                    new DialogHelper().showLoginPrompt(this);
                }
            } else if (deepLinkType.contentEquals("plans_off_code")) {
                if (new UserManager().isLoggedIn(this)) {
                    BillingPlans.instance.setBazaarFlag(false);
                    String code = deepLinkData;
                    if (code != null && !code.isEmpty()) {
                        PlansActivity.Companion.setPendingMagicCode(deepLinkData);
                    }
                    startActivity(new Intent(this, PlansActivity.class));
                } else {
                    new DialogHelper().showLoginPrompt(this);
                }
            } else if (deepLinkType.contentEquals("value")) {
                if (new UserManager().isLoggedIn(this)) {
                    startActivity(new Intent(this, ValueActivity.class));
                } else {
                    new DialogHelper().showLoginPrompt(this);
                }
            } else if (deepLinkType.contentEquals("register_support")) {
                AppUtils.showSupportDialog(this);
            } else if (deepLinkType.contentEquals("faq")) {
                startActivity(new Intent(this, SupportActivity.class));
            } else if (deepLinkType.contentEquals("activities")) {
                if (new UserManager().isLoggedOut(this)) {
                    new DialogHelper().showLoginPrompt(this);
                } else {
                    startActivity(new Intent(this, ActivitiesActivity.class));
                }
            } else if (deepLinkType.contentEquals("downloads")) {
                // Same rules as the downloads button: the login prompt when logged out, the
                // download list only when premium and online, and otherwise the downloads prompt.
                if (new UserManager().isLoggedOut(this)) {
                    new DialogHelper().showLoginPrompt(this);
                } else if (AppConfig.accessor.isPremium() && new NetworkChecker(this).isConnected()) {
                    startActivity(new Intent(this, DownloadListActivity.class));
                } else {
                    new DialogHelper().showDownloadsPrompt(this, true);
                }
            } else if (deepLinkType.contentEquals("favorites")) {
                if (new UserManager().isLoggedOut(this)) {
                    new DialogHelper().showLoginPrompt(this);
                } else {
                    startActivity(new Intent(this, FavActivity.class));
                }
            } else if (deepLinkType.contentEquals("cats")) {
                Intent catsIntent = new Intent(this, MainActivity.class);
                List categories = Classes.getAllCategories();
                Iterator categoryIterator = categories.iterator();
                while (categoryIterator.hasNext()) {
                    Category category = (Category) categoryIterator.next();
                    if (category.getId().contentEquals(deepLinkData)) {
                        catsIntent.putExtra("cat", category);
                        break;
                    }
                }
                startActivity(catsIntent);
            } else if (deepLinkType.contentEquals("discover")) {
                startActivity(new Intent(this, ExploreActivity.class));
            } else if (deepLinkType.contentEquals("library")) {
                startActivity(new Intent(this, MyPodcastsActivity.class));
            } else if (deepLinkType.contentEquals("referral")) {
                if (new UserManager().isLoggedIn(this)) {
                    startActivity(new Intent(this, ReferralActivity.class));
                }
            } else if (deepLinkType.contentEquals("alter_referral")) {
                startActivity(new Intent(this, com.garvodex.share.activities.ReferralActivity.class));
            } else if (deepLinkType.contentEquals("support")) {
                startActivity(new Intent(this, SupportActivity.class));
            } else if (deepLinkType.contentEquals("support_ticket")) {
                startActivity(new Intent(this, SupportTicketActivity.class));
            } else if (deepLinkType.contentEquals("support_category")) {
                Intent categoryIntent = new Intent(this, SupportActivity.class);
                categoryIntent.putExtra("category", deepLinkData);
                startActivity(categoryIntent);
            } else if (deepLinkType.contentEquals("in_app_landing")) {
                Intent landingIntent = new Intent(this, InAppLandingActivity.class);
                landingIntent.putExtra("in_app_landing", deepLinkData);
                startActivity(landingIntent);
            } else if (deepLinkType.contentEquals("profile")) {
                startActivity(new Intent(this, ProfileMainActivity.class));
            } else if (deepLinkType.contentEquals("calendar")) {
                startActivity(new Intent(this, CalendarActivity.class));
            } else if (deepLinkType.contentEquals("discover_journey")) {
                new DialogHelper().showInfoPrompt(this, getString(StringIds.loading_message));
                // The playlist lookup runs on the worker thread and opens ExploreJourneyActivity
                // only if the payload parses to at least one playlist. The loading prompt shown
                // above is cleared in either case.
                // The id is taken now: the static fields are reset below, before the worker runs.
                String journeyId = deepLinkData;
                backgroundExecutor.execute(() -> {
                    fetchDeepLinkPlaylist(journeyId);
                });
            } else {
                updateProfileIcon();
            }
            // Cleared after any branch that finishes normally, so a handled link is not dispatched
            // again.
            deepLinkType = "";
            deepLinkData = "";
        } catch (Exception ex) {
            FileLogger logger5 = new FileLogger();
            String exceptionMessage = ex.getMessage();
            String logTag = "HomeActivity5";
            logger5.logError(exceptionMessage, logTag, ex);
        }
    }

    /**
     * With a connection, logged-out users take the fetchEslList path and logged-in users take the
     * fetchGarvoDexList path. Offline, a prompt offers retry, Wi-Fi settings and support, and retry
     * re-runs this same check.
     */
    private void checkLoginOrShowDialog() {
        boolean networkOk = new NetworkChecker(this).isConnected();
        if (networkOk) {
            Classes.retryCount = 0;
            UserManager userManager = new UserManager();
            boolean isLoggedOut = userManager.isLoggedOut(this);
            if (isLoggedOut) {
                loadUserDataOnline();
            } else loadUserData();
        } else {
            DialogHelper prompt1 = new DialogHelper();
            String title = getString(StringIds.offline_title);
            String message = getString(StringIds.offline_message);
            String buttonText = getString(StringIds.offline_button);
            String actionText = getString(StringIds.offline_action);
            prompt1.showDialog(this,
                    false,
                    "",
                    title,
                    message,
                    buttonText,
                    actionText,
                    false,
                    true,
                    false,
                    new DialogCallback() {
                        @Override
                        public void onRetry() {
                            retryCheckUser(HomeActivity.this);
                        }

                        @Override
                        public void onWifiSettings() {
                            HomeActivity.this.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                        }

                        @Override
                        public void onSupport() {
                            Intent intent = new Intent(HomeActivity.this, SupportTicketActivity.class);
                            HomeActivity.this.startActivity(intent);
                        }
                    }
            );
        }
    }

    /**
     * Static bridge used by the offline prompt's retry; it re-runs checkLoginOrShowDialog on the
     * given instance.
     */
    static void retryCheckUser(com.solsanor.garvodex.HomeActivity homeActivity) {
        homeActivity.checkLoginOrShowDialog();
    }

    /**
     * For premium users, the lesson list is refetched once per process (userStateChecked):
     * logged-out users through the ESL list, others through the GarvoDex list. Because
     * userLoggedIn is already true on this path, no loading prompt covers the cached list. The
     * version check and info download follow on every premium call. Non-premium users go to
     * checkApiHealth, which may turn premium on and then reach the same two checks through the CDN
     * chain.
     */
    private void reCheckUserState() {
        FileLogger logger1 = new FileLogger();
        logger1.logMessage("reCheckUserState", "load_time");
        boolean isPremium = AppConfig.accessor.isPremium();
        if (isPremium) {
            FileLogger logger5 = new FileLogger();
            String execute2 = "isOnline";
            logger5.logMessage(execute2, "load_time");
            if (!userStateChecked) {
                userStateChecked = true;
                Classes.retryCount = 0;
                UserManager userManager = new UserManager();
                boolean isLoggedOut = userManager.isLoggedOut(this);
                if (isLoggedOut) {
                    loadUserDataOnline();
                } else {
                    loadUserData();
                }
            }
            checkVersion();
            checkAndStartDownload();
        } else {
            checkApiHealth();
        }
    }

    /**
     * Logs a timing mark and runs checkCdnAvailable on backgroundExecutor.
     */
    private void checkApiHealth() {
        FileLogger logger1 = new FileLogger();
        logger1.logMessage("checkAPIHealthCheck", "load_time");
        backgroundExecutor.execute(() -> {
            checkCdnAvailable();
        });
    }

    /**
     * Runs on the worker. Premium is set true only when both the health check and the CDN check
     * return non-empty text. Then, on the UI thread, the server status views are refreshed and
     * checkCdn starts. An empty answer from either check leaves premium as it was and stops the
     * chain, and an exception is logged under HomeActivity41.
     */
    private void checkCdnAvailable() {
        String xmlResponse = Classes.checkHealth();
        try {
            boolean hasXml = !xmlResponse.isEmpty();
            if (hasXml) {
                FileLogger logger6 = new FileLogger();
                String execute2 = "checkGetGarvoDexCDN";
                logger6.logMessage(execute2, "load_time");
                String checkUp = Classes.fetchCdnCheckXml();
                boolean isCdnUp = !checkUp.isEmpty();
                if (isCdnUp) {
                    AppConfig.Companion accessor = AppConfig.accessor;
                    accessor.setPremium(true);
                    FileLogger logger9 = new FileLogger();
                    String execute5 = "userIsOnline";
                    logger9.logMessage(execute5, "load_time");
                    runOnUiThread(() -> {
                        updateServerStatusIcon();
                        ImageView serverStatusIcon = (ImageView) findViewById(ResourceIds.server_status_icon);
                        setupServerStatusView(this, serverStatusIcon);
                        // For logged-in users, this leads through loadCdnData and onCdnLoaded to
                        // checkVersion and checkAndStartDownload.
                        checkCdn();
                    });
                }
            }
        } catch (Exception ex) {
            FileLogger logger5 = new FileLogger();
            String exceptionMessage = ex.getMessage();
            String logTag = "HomeActivity41";
            logger5.logError(exceptionMessage, logTag, ex);
        }
    }

    /**
     * The flag is set only after the login check passes, so a logged-out call leaves the fetch
     * available for a later call in the same process.
     */
    private void checkCdn() {
        boolean isDone = cdnChecked;
        if (isDone == false) {
            UserManager userManager = new UserManager();
            boolean isLoggedIn = userManager.isLoggedIn(this);
            if (isLoggedIn) {
                FileLogger logger1 = new FileLogger();
                logger1.logMessage("checkNewCDN", "load_time");
                cdnChecked = true;
                backgroundExecutor.execute(() -> {
                    loadCdnData();
                });
            }
        }
    }

    /**
     * Runs on the worker. The JSON must contain "image" and "voice". Both are read before either
     * is stored, so a missing key throws before any preference changes, and the error is logged.
     * On success the ApiClient cache is cleared and onCdnLoaded runs on the UI thread; an empty
     * result does nothing.
     */
    private void loadCdnData() {
        String result = Classes.fetchCdnList();
        try {
            boolean hasData = !result.isEmpty();
            if (hasData) {
                JSONObject jsonObject = new JSONObject(result);
                String image = jsonObject.getString("image");
                String voice = jsonObject.getString("voice");
                Classes.preferences.setImgDns(image);
                Classes.preferences.setVoiceDns(voice);
                new ApiClient().clearCache();
                runOnUiThread(() -> {
                    onCdnLoaded();
                });
            }
        } catch (Exception ex) {
            FileLogger logger = new FileLogger();
            String exceptionMessage = ex.getMessage();
            String logTag = "HomeActivity41";
            logger.logError(exceptionMessage, logTag, ex);
        }
    }

    /**
     * Continues the non-premium chain with the same two steps that reCheckUserState runs for
     * premium users.
     */
    private void onCdnLoaded() {
        checkVersion();
        checkAndStartDownload();
    }

    /**
     * The static flag is set before the fetch is queued, so a second call in the same process
     * returns at once.
     */
    private void checkVersion() {
        boolean isDone = versionChecked;
        if (isDone == false) {
            FileLogger logger8 = new FileLogger();
            String execute6 = "checkVersion";
            logger8.logMessage(execute6, "load_time");
            versionChecked = true;
            backgroundExecutor.execute(() -> {
                fetchVersionInBackground();
            });
        }
    }

    /**
     * Runs on the worker and hands the raw text to parseVersionJson on the UI thread.
     */
    private void fetchVersionInBackground() {
        String versionJson = Classes.checkAppVersion();
        runOnUiThread(() -> {
            parseVersionJson(versionJson);
        });
    }

    /**
     * Requires "update". When it is true, "apk_link", "apk_link_2", "url" and "is_force" must also
     * exist, or the JSONException is logged under SplashActivity16 and no dialog appears. The call
     * passes them as link1 = apk_link, link2 = url, link3 = apk_link_2 and double_choice =
     * is_force.
     */
    private void parseVersionJson(String versionJson) {
        try {
            JSONObject jsonObject = new JSONObject(versionJson);
            boolean hasUpdate = jsonObject.getBoolean("update");
            if (hasUpdate) {
                String url1 = jsonObject.getString("apk_link");
                String url2 = jsonObject.getString("apk_link_2");
                String url3 = jsonObject.getString("url");
                boolean isForce = jsonObject.getBoolean("is_force");
                showVersionDialog(url1, url3, url2, isForce);
            }
        } catch (Exception ex) {
            FileLogger logger1 = new FileLogger();
            String error1 = ex.getMessage();
            String logTag = "SplashActivity16";
            logger1.logError(error1, logTag, ex);
        }
    }

    /**
     * Shows a non-cancelable update dialog that lists enabled feature guides the same way
     * showPromoDialog does. The update button opens link3 and finishes this activity; the later
     * button opens link2 and keeps it. When double_choice is true the close button is hidden, so
     * the dialog can only be left through those two buttons.
     */
    private void showVersionDialog(String link1, String link2, String link3, boolean double_choice) {
        FileLogger logger1 = new FileLogger();
        logger1.logMessage("showVersionDialog", "load_time");
        try {
            Dialog card = new Dialog(AppUtils.getContext());
            card.requestWindowFeature(Window.FEATURE_NO_TITLE);
            card.setContentView(LayoutIds.dialog_version);
            Window window = card.getWindow();
            Objects.requireNonNull(window);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            card.setCancelable(false);
            Button btnCancel = card.findViewById(ResourceIds.close_button);
            Button btnUpdate = card.findViewById(ResourceIds.update_button);
            Button btnSkip = card.findViewById(ResourceIds.later_button);
            TextView titleText = card.findViewById(ResourceIds.title_text);
            LinearLayout listLayout = card.findViewById(ResourceIds.items_layout);
            List guides = AppUtils.getFeatureGuides();
            List enabledGuides = new ArrayList();
            Iterator guideIterator = guides.iterator();
            while (guideIterator.hasNext()) {
                Guide guideItem = (Guide) guideIterator.next();
                boolean isEnabled = guideItem.getStatue().contentEquals("Enabled");

                if (isEnabled) {
                    enabledGuides.add(guideItem);
                }
            }
            List titles = new ArrayList();
            Iterator typeIterator = enabledGuides.iterator();
            while (typeIterator.hasNext()) {
                Guide guideItem = (Guide) typeIterator.next();
                if (guideItem.getType().contentEquals("Title")) {
                    String guideTitle = guideItem.getTitle();
                    titleText.setText(guideTitle);
                } else {
                    titles.add(guideItem);
                }
            }
            Iterator titleIterator = titles.iterator();
            while (titleIterator.hasNext()) {
                Guide guideItem = (Guide) titleIterator.next();
                LayoutInflater inflater = LayoutInflater.from(AppUtils.getContext());
                View bulletRow = inflater.inflate(
                        LayoutIds.item_guide,
                        listLayout,
                        false
                );
                TextView guideText = bulletRow.findViewById(ResourceIds.item_text);
                String guideTitle = guideItem.getTitle();
                guideText.setText(guideTitle);
                listLayout.addView(bulletRow);
            }
            if (double_choice) {
                btnCancel.setVisibility(View.GONE);
            } else {
                btnCancel.setVisibility(View.VISIBLE);
            }
            btnUpdate.setOnClickListener(v -> {
                onUpdateNowClick(card, link3, v);
            });
            btnSkip.setOnClickListener(v -> {
                onUpdateLaterClick(card, link2, v);
            });
            btnCancel.setOnClickListener(v -> {
                card.dismiss();
            });
            card.show();
        } catch (Exception ex) {
            FileLogger logger12 = new FileLogger();
            String exceptionMessage = ex.getMessage();
            String logTag = "SplashActivity14";
            logger12.logError(exceptionMessage, logTag, ex);
        }

    }

    /**
     * Looks up each view once. Later methods use these fields without null checks, so this runs
     * right after setContentView in onCreate and before anything that touches views.
     */
    private void bindViews() {

        gemText = (TextView)
                findViewById(ResourceIds.gem_text);

        promoRow = (RelativeLayout)
                findViewById(ResourceIds.promo_row);

        profileRow = (RelativeLayout)
                findViewById(ResourceIds.profile_row);

        planRow = (RelativeLayout)
                findViewById(ResourceIds.plan_row);

        gemRow = (RelativeLayout)
                findViewById(ResourceIds.gem_row);

        trialDaysText = (TextView)
                findViewById(ResourceIds.trial_days_text);

        exclusiveRecycler = (RecyclerView)
                findViewById(ResourceIds.exclusive_recycler);

        exclusiveMoreText = (TextView)
                findViewById(ResourceIds.exclusive_more_text);

        exclusiveSection = (LinearLayout)
                findViewById(ResourceIds.exclusive_section);

        inProgressRecycler = (RecyclerView)
                findViewById(ResourceIds.in_progress_recycler);

        inProgressMoreText = (TextView)
                findViewById(ResourceIds.in_progress_more_text);

        inProgressSection = (LinearLayout)
                findViewById(ResourceIds.in_progress_section);

        mightLikeRecycler = (RecyclerView)
                findViewById(ResourceIds.might_like_recycler);

        mightLikeSection = (LinearLayout)
                findViewById(ResourceIds.might_like_section);

        mightLikeMoreText = (TextView)
                findViewById(ResourceIds.might_like_more_text);

        guideStartButton = (Button)
                findViewById(ResourceIds.guide_start_button);

        guideDismissButton = (Button)
                findViewById(ResourceIds.guide_dismiss_button);

        guideSkipButton = (Button)
                findViewById(ResourceIds.guide_skip_button);

        guide1Desc = (TextView)
                findViewById(ResourceIds.guide1_desc);

        guide2Desc = (TextView)
                findViewById(ResourceIds.guide2_desc);

        guide3Desc = (TextView)
                findViewById(ResourceIds.guide3_desc);

        guide1Title = (TextView)
                findViewById(ResourceIds.guide1_title);

        guide2Title = (TextView)
                findViewById(ResourceIds.guide2_title);

        guide3Title = (TextView)
                findViewById(ResourceIds.guide3_title);

        guideIntroLayout = (LinearLayout)
                findViewById(ResourceIds.guide_intro_layout);

        guideStepsLayout = (LinearLayout)
                findViewById(ResourceIds.guide_steps_layout);

        guideExtraLayout = (LinearLayout)
                findViewById(ResourceIds.guide_extra_layout);

        guideFooter = (RelativeLayout)
                findViewById(ResourceIds.guide_footer);

        headerRow = (LinearLayout)
                findViewById(ResourceIds.header_row);

        welcomeText = (TextView)
                findViewById(ResourceIds.welcome_text);

        tipsRow = (RelativeLayout)
                findViewById(ResourceIds.tips_row);

        bannerSlider = (SliderView)
                findViewById(ResourceIds.banner_slider);

        promoSlider = (SliderView)
                findViewById(ResourceIds.promo_slider);

        bannerCard = (RelativeLayout)
                findViewById(ResourceIds.banner_card);

        exclusiveHeader = (RelativeLayout)
                findViewById(ResourceIds.exclusive_header);

        footerLayout = (RelativeLayout)
                findViewById(ResourceIds.footer_layout);

        shareButton = (ImageButton)
                findViewById(ResourceIds.share_button);

        searchButton = (ImageButton)
                findViewById(ResourceIds.search_button);

        categoryScroll = (HorizontalScrollView)
                findViewById(ResourceIds.category_scroll);

        homeSection = (LinearLayout)
                findViewById(ResourceIds.home_section);

        profileButton = (ImageButton)
                findViewById(ResourceIds.profile_button);

        downloadsButton = (ImageButton)
                findViewById(ResourceIds.downloads_button);

        notificationButton = (ImageButton)
                findViewById(ResourceIds.notification_button);

        searchLayout = (LinearLayout)
                findViewById(ResourceIds.search_layout);

        exploreRow = (RelativeLayout)
                findViewById(ResourceIds.explore_row);

        secondaryRow = (RelativeLayout)
                findViewById(ResourceIds.secondary_row);

        tertiaryRow = (RelativeLayout)
                findViewById(ResourceIds.tertiary_row);

        heroRow = (RelativeLayout)
                findViewById(ResourceIds.hero_row);

        subtitleText = (TextView)
                findViewById(ResourceIds.subtitle_text);

        starIcon1 = (ImageView)
                findViewById(ResourceIds.star_icon1);

        starIcon2 = (ImageView)
                findViewById(ResourceIds.star_icon2);

        starIcon3 = (ImageView)
                findViewById(ResourceIds.star_icon3);

        avatarImage = (RoundedImageView)
                findViewById(ResourceIds.avatar_image);

        avatarLayout = (RelativeLayout)
                findViewById(ResourceIds.avatar_layout);

        greetingText = (TextView)
                findViewById(ResourceIds.greeting_text);

        nameText = (TextView)
                findViewById(ResourceIds.name_text);

        avatarIcon = (ImageView)
                findViewById(ResourceIds.avatar_icon);

        planBadge = (TextView)
                findViewById(ResourceIds.plan_badge);

        marqueeText = (TextView)
                findViewById(ResourceIds.title_text);

        phoneText = (TextView)
                findViewById(ResourceIds.phone_text);

        statsRow = (RelativeLayout)
                findViewById(ResourceIds.stats_row);

        logoImage = (ImageView)
                findViewById(ResourceIds.logo_image);

        levelText = (TextView)
                findViewById(ResourceIds.level_text);

        bannerHeader = (RelativeLayout)
                findViewById(ResourceIds.banner_header);

        pointsText = (TextView)
                findViewById(ResourceIds.points_text);

        bottomRow = (LinearLayout)
                findViewById(ResourceIds.bottom_row);

        statsText = (TextView)
                findViewById(ResourceIds.stats_text);

        titleHeader = (TextView)
                findViewById(ResourceIds.title_header);

        subtitleHeader = (TextView)
                findViewById(ResourceIds.subtitle_header);

        ratingBar = (ScaleRatingBar)
                findViewById(ResourceIds.rating_bar);

        planNameText = (TextView)
                findViewById(ResourceIds.plan_name_text);

        guideContainer = (RelativeLayout)
                findViewById(ResourceIds.guide_container);

        guideMainTitle = (TextView)
                findViewById(ResourceIds.guide_main_title);

        guideMainDesc = (TextView)
                findViewById(ResourceIds.guide_main_desc);

        guideExtraTitle = (TextView)
                findViewById(ResourceIds.guide_extra_title);

        guideExtraDesc = (TextView)
                findViewById(ResourceIds.guide_extra_desc);

        guideNextButton = (Button)
                findViewById(ResourceIds.guide_next_button);

        guideDots = (DotsIndicator)
                findViewById(ResourceIds.guide_dots);

        startLessonLayout = (LinearLayout)
                findViewById(ResourceIds.start_lesson_layout);

        lessonInfoLayout = (LinearLayout)
                findViewById(ResourceIds.lesson_info_layout);

        notificationBadge = (TextView)
                findViewById(ResourceIds.notification_badge);

        lessonImage = (RoundedImageView)
                findViewById(ResourceIds.lesson_image);

        achievementsRow = (RelativeLayout)
                findViewById(ResourceIds.achievements_row);

        rateText = (TextView)
                findViewById(ResourceIds.rate_text);

        dayText = (TextView)
                findViewById(ResourceIds.day_text);

        lessonTitleText = (TextView)
                findViewById(ResourceIds.lesson_title_text);

        transcriptText = (TextView)
                findViewById(ResourceIds.transcript_text);

        translationText = (TextView)
                findViewById(ResourceIds.translation_text);

        lessonCategoryText = (TextView)
                findViewById(ResourceIds.lesson_category_text);

        guidePager = (ViewPager2)
                findViewById(ResourceIds.guide_pager);

        lessonRow = (RelativeLayout)
                findViewById(ResourceIds.lesson_row);

        heroStartRow = (RelativeLayout)
                findViewById(ResourceIds.hero_start_row);

        progressSeekBar = (AppCompatSeekBar)
                findViewById(ResourceIds.progress_seek_bar);

        topBarRow = (LinearLayout)
                findViewById(ResourceIds.top_bar_row);

        midRow = (LinearLayout)
                findViewById(ResourceIds.mid_row);

        bottomSectionRow = (LinearLayout)
                findViewById(ResourceIds.bottom_section_row);

        guideBottomLayout = (RelativeLayout)
                findViewById(ResourceIds.guide_bottom_layout);

        guideAreasLayout = (LinearLayout)
                findViewById(ResourceIds.guide_areas_layout);

        bottomExtraLayout = (LinearLayout)
                findViewById(ResourceIds.bottom_extra_layout);

        // marqueeText is bound to title_text. A TextView marquee scrolls only while the view is
        // selected, which setSelected(true) provides.
        marqueeText.setSelected(true);
        profileButton.setOnClickListener(v -> onSubscribeClick(v));
        downloadsButton.setOnClickListener(v -> onDownloadsClick(v));
        notificationButton.setOnClickListener(v -> onNotificationsClick(v));
        exploreRow.setOnClickListener(v -> onExploreClick(v));
        setupBannerSlider();
        // Might-like playlists use a two-column grid with spacing from DimenIds.grid_spacing.
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(this, DimenIds.grid_spacing);
        mightLikeRecycler.setLayoutManager(new GridLayoutManager(this, 2));
        mightLikeRecycler.addItemDecoration(spaceItemDecoration);

    }

    /**
     * Banners are filtered on each call. Two or more give an auto-cycling slider, exactly one is
     * shown without cycling, and an empty source list hides the card. If filtering leaves no
     * banners, the card's visibility is left as it was; an exception hides the card.
     */
    private void setupBannerSlider() {
        try {
            HomeSliderAdapter sliderAdapter = new HomeSliderAdapter(this);
            if (sliderItems == null) {
                sliderItems = AppUtils.getHomeBanners();
            }
            if (!sliderItems.isEmpty()) {
                sliderAdapter.setItems(new BannerFilter().filter(this, sliderItems));
                if (sliderAdapter.getCount() > 0) {
                    bannerCard.setVisibility(View.VISIBLE);
                    if (sliderAdapter.getCount() > 1) {
                        bannerSlider.setSliderAdapter(sliderAdapter);
                        bannerSlider.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
                        bannerSlider.startAutoCycle();
                        return;
                    }
                    bannerSlider.setSliderAdapter(sliderAdapter, false);
                }
                return;
            }
            bannerCard.setVisibility(View.GONE);
        } catch (Exception ex) {
            FileLogger logger9 = new FileLogger();
            String errorMessage9 = ex.getMessage();
            logger9.logError(errorMessage9, "HomeActivity9", ex);
            bannerCard.setVisibility(View.GONE);
        }
    }

    /**
     * runOnUiThread runs the redraw at once when already on the UI thread and queues it otherwise,
     * so callers on either thread can use this.
     */
    private void refreshSections() {
        runOnUiThread(() -> populateHomeSections());
    }

    /**
     * Logged-in route: shows the loading prompt unless a cached list is already on screen, then
     * fetches the GarvoDex list on the worker. applyLessonsData clears the prompt.
     */
    private void loadUserData() {
        if (!(userLoggedIn)) {
            DialogHelper prompt = new DialogHelper();
            prompt.showLoadingPrompt(this);
        }
        backgroundExecutor.execute(() -> {
            fetchLessonsInBackground();
        });

    }

    /**
     * Logged-out route: same prompt rule, but it fetches the ESL list, which applyEslData
     * receives.
     */
    private void loadUserDataOnline() {
        if (!(userLoggedIn)) {
            DialogHelper prompt = new DialogHelper();
            prompt.showLoadingPrompt(this);
        }
        backgroundExecutor.execute(() -> {
            fetchUpdateInBackground();
        });

    }

    /**
     * Clears the loading prompt first. A non-empty response is parsed. An empty one opens the
     * connect prompt, whose retry calls loadUserData again through DialogListener and
     * retryConnect.
     */
    private void applyLessonsData(String lessonsResponse) {
        DialogHelper prompt = new DialogHelper();
        prompt.clearPrompts();
        onPrepareLoad();
        boolean hasResponse = !lessonsResponse.isEmpty();
        if (hasResponse) {
            parseLessons(lessonsResponse);
        } else {
            DialogHelper prompt2 = new DialogHelper();
            prompt2.showConnectPrompt(this, new DialogListener(this));
        }
    }

    /**
     * Unlike applyLessonsData, this parses an empty response too when no lessons are loaded.
     * parseLessons then stores "" as the cached XML.
     */
    private void applyEslData(String updateResponse) {
        DialogHelper prompt = new DialogHelper();
        prompt.clearPrompts();
        try {
            // Returning here keeps both the current lesson list and the stored cache XML, which
            // parseLessons would otherwise overwrite.
            if (updateResponse.isEmpty() && !LessonManager.Companion.getLessons().isEmpty()) {
                return;
            }
            parseLessons(updateResponse);
        } catch (Exception ex) {
            FileLogger logger7 = new FileLogger();
            String errorMessage = ex.getMessage();
            logger7.logError(errorMessage, "HomeActivity32", ex);
        }
    }

    private void onPrepareLoad() {

    }

    /**
     * Static bridge used by DialogListener's retry; it restarts the logged-in fetch.
     */
    static void retryConnect(com.solsanor.garvodex.HomeActivity homeActivity) {
        homeActivity.loadUserData();
    }

    /**
     * Row callback of the in-progress list: opens the add-to-playlist dialog with
     * inProgressAdapter and the tapped position.
     */
    private void openLessonFromSlider(Lesson lesson, int position) {
        PlaylistAdder adder5 = new PlaylistAdder();
        adder5.showAddToPlaylistDialog(this, lesson, inProgressAdapter, position, getSupportFragmentManager());
    }

    /**
     * Redraws the home sections in six independent try blocks: the gem link, profile prompt,
     * expiry notice, might-like playlists, exclusive lessons and in-progress lessons. A failing
     * section is logged under its own tag, and the rest still draw.
     */
    private void populateHomeSections() {
        try {
            Map map = AppUtils.getLevelChallenge();
            String status = (String) map.get("Status");
            String link = (String) map.get("LinkPath");
            // Shown only when "Status" is "Enabled" and "LinkPath" exists. The link opens in
            // BrowserActivity, and the optional "Gem" count is shown through toPersianDigits.
            if (status != null && link != null && status.contentEquals("Enabled")) {
                String gem = (String) map.get("Gem");
                if (gem != null) {
                    UiUtils helper = new UiUtils();
                    gemText.setText(helper.toPersianDigits(gem));
                }
                gemRow.setVisibility(View.VISIBLE);
                gemRow.setOnClickListener(v -> {
                    openUrl(link, v);
                });
            } else {
                gemRow.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            FileLogger logger4 = new FileLogger();
            String errorMessage4 = ex.getMessage();
            String tag4 = "HomeActivity48";
            logger4.logError(errorMessage4, tag4, ex);
        }
        try {
            // Hidden first, so the row reappears only while AppUtils reports the profile as
            // incomplete.
            profileRow.setVisibility(View.GONE);
            boolean isComplete = AppUtils.isProfileComplete(this);
            if (!isComplete) {
                profileRow.setVisibility(View.VISIBLE);
                profileRow.setOnClickListener(v -> openProfile(v));
            }
        } catch (Exception ex) {
            FileLogger logger5 = new FileLogger();
            String errorMessage5 = ex.getMessage();
            String tag5 = "HomeActivity49";
            logger5.logError(errorMessage5, tag5, ex);
        }
        try {
            UserManager manager = new UserManager();
            int daysLeft = manager.getDaysUntilExpiry(this);
            planRow.setVisibility(View.GONE);
            // Shown for 1 to 10 days left. With 7 days, "[x]" in the template becomes "7" before
            // toPersianDigits converts the digits; 0 or 11 days keep the row hidden.
            if (daysLeft > 0 && daysLeft <= 10) {
                planRow.setVisibility(View.VISIBLE);
                String template = getString(StringIds.trial_days_left);
                String daysText = String.valueOf(daysLeft);
                String message = template.replace("[x]", daysText);
                UiUtils helper = new UiUtils();
                String formatted = helper.toPersianDigits(message);
                trialDaysText.setText(formatted);
                planRow.setOnClickListener(v -> openPlans(v));
            }
        } catch (Exception ex) {
            FileLogger logger6 = new FileLogger();
            String errorMessage6 = ex.getMessage();
            String tag6 = "HomeActivity50";
            logger6.logError(errorMessage6, tag6, ex);
        }
        try {
            List mightLikeLessons = new ArrayList<>();
            JourneyData journeyData = AppUtils.getJourneyData(this);
            Iterator playlistIterator = journeyData.getPlaylists().iterator();
            while (playlistIterator.hasNext()) {
                Playlist playlist = (Playlist) playlistIterator.next();
                if (playlist != null) {
                    // A playlist is added once for each matching id in getMlValues, and playlists
                    // keep their journey order.
                    List mlValues = AppUtils.getMlValues();
                    Iterator valueIterator = mlValues.iterator();
                    while (valueIterator.hasNext()) {
                        String mlValue = (String) valueIterator.next();
                        if (playlist.getId() != null && playlist.getId().contentEquals(mlValue)) {
                            mightLikeLessons.add(playlist);
                        }
                    }
                }
            }
            List bannersList = journeyData.getBanners();
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                    this,
                    mightLikeLessons,
                    bannersList,
                    "avc_discover_mightlike",
                    false
            );
            mightLikeRecycler.setAdapter(playlistAdapter);
            // The section also stays hidden while LessonManager holds no lessons, even if matching
            // playlists exist.
            if (!mightLikeLessons.isEmpty() && new LessonManager().hasLessons()) {
                mightLikeSection.setVisibility(View.VISIBLE);
            } else {
                mightLikeSection.setVisibility(View.GONE);
            }
            // The more link opens the whole journey data, not just the matched playlists.
            mightLikeMoreText.setOnClickListener(v -> openJourneys(journeyData, v));
        } catch (Exception ex) {
            FileLogger logger8 = new FileLogger();
            String errorMessage8 = ex.getMessage();
            String tag8 = "HomeActivity51";
            logger8.logError(errorMessage8, tag8, ex);

        }
        try {
            exclusiveRecycler.setLayoutManager(new LinearLayoutManager(this));
            LessonManager manager = new LessonManager();
            exclusiveLessons = manager.getSuggestedLessons(this);
            List subLessons = new ArrayList();
            // Only the first five go to the adapter. With 8 suggested lessons, 5 are shown and the
            // "more" link passes all 8.
            if (exclusiveLessons.size() > 5) {
                subLessons.addAll(exclusiveLessons.subList(0, 5));
            } else {
                subLessons.addAll(exclusiveLessons);
            }

            LessonState exploreState = buildExploreConfig();
            exclusiveAdapter = new LessonAdapter(this, subLessons, exploreState);
            exclusiveRecycler.setAdapter(exclusiveAdapter);
            if (!subLessons.isEmpty() && new LessonManager().hasLessons()) {
                exclusiveRecycler.setVisibility(View.VISIBLE);
                exclusiveSection.setVisibility(View.VISIBLE);
            } else {
                exclusiveRecycler.setVisibility(View.GONE);
                exclusiveSection.setVisibility(View.GONE);
            }

            exclusiveMoreText.setOnClickListener(v -> onExclusiveMoreClick(v));
        } catch (Exception ex) {
            FileLogger logger10 = new FileLogger();
            String errorMessage10 = ex.getMessage();
            String tag10 = "HomeActivity52";
            logger10.logError(errorMessage10, tag10, ex);
        }
        try {
            inProgressRecycler.setLayoutManager(new LinearLayoutManager(this));
            LessonProgressStore progressStore = new LessonProgressStore();
            inProgressLessons = progressStore.getRecentLessons(this);
            List limitedLessons = new ArrayList();
            // Only the first three recent lessons are shown; onInProgressMoreClick passes the full
            // list.
            if (inProgressLessons.size() > 3) {
                limitedLessons.addAll(inProgressLessons.subList(0, 3));
            } else {
                limitedLessons.addAll(inProgressLessons);
            }

            LessonState progressState = buildInProgressConfig();
            inProgressAdapter = new LessonAdapter(this, limitedLessons, progressState);
            inProgressRecycler.setAdapter(inProgressAdapter);
            if (!limitedLessons.isEmpty() && new LessonManager().hasLessons()) {
                inProgressSection.setVisibility(View.VISIBLE);
                inProgressRecycler.setVisibility(View.VISIBLE);
            } else {
                inProgressSection.setVisibility(View.GONE);
                inProgressRecycler.setVisibility(View.GONE);
            }

            inProgressMoreText.setOnClickListener(v -> onInProgressMoreClick(v));
        } catch (Exception ex) {
            FileLogger logger10 = new FileLogger();
            String errorMessage10 = ex.getMessage();
            String tag10 = "HomeActivity52";
            logger10.logError(errorMessage10, tag10, ex);
        }
    }

    /**
     * Row settings for the exclusive list. It differs from buildInProgressConfig only in its title
     * tag and in sending taps to openLesson with exclusiveAdapter.
     */
    private LessonState buildExploreConfig() {
        LessonState config = new LessonState();
        config.setVisible(true);
        config.setCompleted(false);
        config.setEnabled(false);
        config.setActivity(ActivitiesNameEnum.LessonActivityEnum);
        config.setTitle("avc_discover_exclusive");
        config.setExpanded(false);
        config.setPlayer((lesson, position) -> openLesson(lesson, position));
        return config;
    }

    /**
     * Row settings for the in-progress list; taps go to openLessonFromSlider.
     */
    private LessonState buildInProgressConfig() {
        LessonState config = new LessonState();
        config.setVisible(true);
        config.setCompleted(false);
        config.setEnabled(false);
        config.setActivity(ActivitiesNameEnum.LessonActivityEnum);
        config.setTitle("avc_discover_lisinprog");
        config.setExpanded(false);
        config.setPlayer((lesson, position) -> openLessonFromSlider(lesson, position));
        return config;
    }

    /**
     * Row callback of the exclusive list: opens the add-to-playlist dialog with exclusiveAdapter
     * and the tapped position.
     */
    private void openLesson(Lesson lesson, int position) {
        PlaylistAdder adder = new PlaylistAdder();
        adder.showAddToPlaylistDialog(this, lesson, exclusiveAdapter, position, getSupportFragmentManager());
    }

    /**
     * Clears the loading prompt shown for the discover_journey link, then opens
     * ExploreJourneyActivity with the first playlist only, plus the banners when there are any.
     */
    private void openPlaylist(JourneyData data) {
        DialogHelper prompt = new DialogHelper();
        prompt.clearPrompts();
        Intent intent = new Intent(this, ExploreJourneyActivity.class);
        intent.putExtra("playlist", (Serializable) data.getPlaylists().get(0));
        boolean hasBanners = !data.getBanners().isEmpty();
        if (hasBanners) {
            List bannersList = data.getBanners();
            intent.putExtra("banners", (Serializable) bannersList);
        }
        startActivity(intent);
    }

    /**
     * JourneyParser gets the id captured in handleIntentExtras and this activity as context. Both
     * outcomes switch to the UI thread before touching a dialog or starting an activity.
     */
    private void fetchDeepLinkPlaylist(String journeyId) {
        JourneyParser parser3 = new JourneyParser();
        JourneyData data = parser3.parseJourneys(journeyId, this);
        boolean hasPlaylists = !data.getPlaylists().isEmpty();
        if (hasPlaylists) {
            runOnUiThread(() -> {
                openPlaylist(data);
            });
        } else {
            runOnUiThread(() -> new DialogHelper().clearPrompts());
        }

    }

    /**
     * Calls LinkOpener.openLink with the tag "avc_discover_exclusive_more", then opens
     * MainActivity with a new ArrayList copy of all suggested lessons and the exclusive title.
     * ArrayList is Serializable, so the copy fits the intent extra. Nothing happens when the list
     * is empty.
     */
    private void onExclusiveMoreClick(View v) {
        boolean hasLessons = !exclusiveLessons.isEmpty();
        if (hasLessons) {
            LinkOpener.openLink(v.getContext(), "avc_discover_exclusive_more", "");
            Intent intent = new Intent(v.getContext(), MainActivity.class);
            ArrayList lessonsList = new ArrayList(exclusiveLessons);
            intent.putExtra("lessons", lessonsList);
            String titleLabel = getString(StringIds.exclusive_title);
            intent.putExtra("pageTitle", titleLabel);
            startActivity(intent);
        }
    }

    /**
     * Same as onExclusiveMoreClick for the in-progress list, without the LinkOpener call.
     */
    private void onInProgressMoreClick(View v) {
        boolean hasLessons = !inProgressLessons.isEmpty();
        if (hasLessons) {
            Intent intent = new Intent(v.getContext(), MainActivity.class);
            ArrayList lessonsList = new ArrayList(inProgressLessons);
            intent.putExtra("lessons", lessonsList);
            String titleLabel = getString(StringIds.in_progress_title);
            intent.putExtra("pageTitle", titleLabel);
            startActivity(intent);
        }
    }

    /**
     * The journey data goes through the static JourneysActivity.playlistData rather than the
     * intent, so it is set before the activity starts.
     */
    private void openJourneys(JourneyData data, View v) {
        JourneysActivity.playlistData = data;
        Intent intent = new Intent(v.getContext(), JourneysActivity.class);
        startActivity(intent);
    }

    private void openPlans(View v) {
        Intent intent = new Intent(v.getContext(), PlansActivity.class);
        startActivity(intent);
    }

    private void openProfile(View v) {
        Intent intent = new Intent(v.getContext(), ProfileMainActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the gem link inside BrowserActivity via the "url" extra, not in an external browser.
     */
    private void openUrl(String url, View v) {
        Intent browserIntent = new Intent(v.getContext(), BrowserActivity.class);
        browserIntent.putExtra("url", url);
        startActivity(browserIntent);
    }

    /**
     * Update path: after the link is opened, finish() closes the home screen.
     */
    private void onUpdateNowClick(Dialog card, String link2, View v) {
        card.dismiss();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link2));
        startActivity(intent);
        finish();
    }

    /**
     * Later path: opens the link but keeps this activity.
     */
    private void onUpdateLaterClick(Dialog card, String link3, View v) {
        card.dismiss();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link3));
        startActivity(intent);

    }

    /**
     * Adds one enabled back callback. Back first closes a visible side menu from BaseActivity;
     * otherwise it shows the exit dialog instead of finishing the activity.
     */
    private void registerBackHandler() {
        if (backCallback != null) {
            return;
        }
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (guideContainer.getVisibility() != View.VISIBLE) {
                    guideFooter.getVisibility();
                }
                View sideMenuLayout = getSideMenuBase();
                if (sideMenuLayout.getVisibility() == View.VISIBLE) {
                    sideMenuLayout.setVisibility(View.GONE);
                    return;
                }
                AppUtils.showExitDialog(HomeActivity.this);
            }
        };
        getOnBackPressedDispatcher().addCallback(callback);
        backCallback = callback;
    }

    /**
     * Schedules loadHomeSuggestion 500 ms later on the UI thread, then picks the profile button
     * icon. During ESL onboarding it is ic_value. Otherwise, with lesson permission, it is
     * ic_profile_info above 10 days left and ic_plans at 10 or fewer; without permission the
     * layout's icon stays. onSubscribeClick follows the same rules, opening ValueActivity,
     * ProfileInfoActivity or PlansActivity.
     */
    private void updateProfileIcon() {
        Handler handler2 = new Handler();
        handler2.postDelayed(() -> loadHomeSuggestionOnUiThread(), 500L);
        profileButton.setVisibility(View.VISIBLE);
        UserManager manager = new UserManager();
        boolean needsOnboarding = manager.needsEslOnboarding(this);
        if (needsOnboarding) {
            profileButton.setImageResource(DrawableIds.ic_value);
        } else {
            manager = new UserManager();
            boolean hasPermission = manager.hasEslLessonPermission(this);
            if (hasPermission) {
                manager = new UserManager();
                int days = manager.getDaysUntilExpiry(this);
                if (days > 10) {
                    profileButton.setImageResource(DrawableIds.ic_profile_info);
                } else profileButton.setImageResource(DrawableIds.ic_plans);
            }
        }
    }

    /**
     * Shows the unread event count on the badge, or hides the badge at zero; called once, from
     * onCreate.
     */
    private void updateUnreadCount() {
        EventDatabaseHelper dbHelper = new EventDatabaseHelper();
        int unreadCount = dbHelper.getUnreadCount(this);
        boolean hasUnread = unreadCount > 0;
        if (hasUnread) {
            notificationBadge.setVisibility(View.VISIBLE);
            String countText = String.valueOf(unreadCount);
            notificationBadge.setText(countText);
        } else notificationBadge.setVisibility(View.GONE);
    }

    /**
     * Stores "1" as the home onboarding value, so showLessonsList, which needs "0", hides the
     * guide from then on. It then opens the preview lesson after resetting the last-played lesson.
     * The guide is hidden 500 ms later, after the lesson screen has been launched.
     */
    private void onStartLessonClick(View v) {
        Classes.preferences.setHomeOnBoarding("1");
        boolean hasPreview = !previewLessons.isEmpty();
        if (hasPreview) {
            Lesson lesson = (Lesson) previewLessons.get(0);
            MediaPlaybackHelper playbackHelper = new MediaPlaybackHelper();
            playbackHelper.resetLastLesson(v.getContext());
            AppUtils.openLesson(v.getContext(), lesson);
            Handler handler = new Handler();
            handler.postDelayed(() -> hideFirstLessonViews(), 500L);
        }
    }

    /**
     * The button tag holds the current index. With three Area guides, tag 0 becomes 1 (last index
     * 2, not yet last); the next click makes it 2, which hides the button and dots, so no further
     * click asks for index 3.
     */
    private void onGuideNextClick(List guides, View v) {
        int index = Integer.parseInt(v.getTag().toString());
        index += 1;
        guideNextButton.setTag(Integer.valueOf(index));
        Guide guide = (Guide) guides.get(index);
        int lastIndex = guides.size();
        lastIndex -= 1;
        boolean isLast = index >= lastIndex;
        if (isLast) {
            int hiddenVisibility = View.INVISIBLE;
            guideNextButton.setVisibility(hiddenVisibility);
            guideDots.setVisibility(hiddenVisibility);
        }
        String title = guide.getTitle();
        guideMainTitle.setText(title);
        String description = guide.getDescription();
        guideMainDesc.setText(description);
        guidePager.setCurrentItem(index);
        guideDots.attachTo(guidePager);
    }

    /**
     * Stores "1" as the guide preference, so the check for "" in showGuides fails on later visits.
     */
    private void onGuideDismissClick(View v) {
        int hiddenVisibility = View.GONE;
        hideGuideSteps();
        guideFooter.setVisibility(hiddenVisibility);
        Classes.preferences.setGuide("1");
    }

    /**
     * Moves from the intro panel to the step list.
     */
    private void onGuideStartClick(View v) {
        int hiddenVisibility = View.GONE;
        guideIntroLayout.setVisibility(hiddenVisibility);
        guideStepsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Same effect as dismiss: both hide the guide and store "1".
     */
    private void onGuideSkipClick(View v) {
        int hiddenVisibility = View.GONE;
        hideGuideSteps();
        guideFooter.setVisibility(hiddenVisibility);
        Classes.preferences.setGuide("1");
    }

    /**
     * Shows the login prompt when logged out, the download list only when premium and online, and
     * the downloads prompt in every other case.
     */
    private void onDownloadsClick(View v) {
        UserManager manager = new UserManager();
        boolean isLoggedOut = manager.isLoggedOut(v.getContext());
        if (isLoggedOut) {
            DialogHelper prompt = new DialogHelper();
            Context context = v.getContext();
            prompt.showLoginPrompt(context);
        } else {
            AppConfig.Companion accessor = AppConfig.accessor;
            boolean isPremium = accessor.isPremium();
            if (isPremium) {
                Context context = v.getContext();
                NetworkChecker checker = new NetworkChecker(context);
                boolean isOnline = checker.isConnected();
                if (isOnline) {
                    Context context2 = v.getContext();
                    Intent intent = new Intent(context2, DownloadListActivity.class);
                    startActivity(intent);
                    return;
                }
            }
            DialogHelper prompt2 = new DialogHelper();
            Context context = v.getContext();
            boolean showButton = true;
            prompt2.showDownloadsPrompt(context, showButton);
        }
    }

    /**
     * Same branching as updateProfileIcon: ValueActivity during onboarding, ProfileInfoActivity
     * above 10 days, PlansActivity at 10 or fewer. Without permission the click does nothing.
     */
    private void onSubscribeClick(View v) {
        Context context;
        Intent i;
        UserManager manager = new UserManager();
        boolean needsOnboarding = manager.needsEslOnboarding(this);
        if (needsOnboarding) {
            context = v.getContext();
            Intent intent = new Intent(context, ValueActivity.class);
            startActivity(intent);
            return;
        }
        manager = new UserManager();
        boolean hasPermission = manager.hasEslLessonPermission(this);
        if (hasPermission) {
            manager = new UserManager();
            int currentDays = manager.getDaysUntilExpiry(this);
            int maxDays = 10;
            boolean canExtend = currentDays > maxDays;
            if (canExtend) {
                i = new Intent(v.getContext(), ProfileInfoActivity.class);
            } else {
                i = new Intent(v.getContext(), PlansActivity.class);
            }
            startActivity(i);
        }
    }

    private void onExploreClick(View v) {
        Intent intent = new Intent(v.getContext(), ExploreActivity.class);
        startActivity(intent);
    }

    private void onNotificationsClick(View v) {
        Intent intent = new Intent(v.getContext(), NotificationCenterActivity.class);
        startActivity(intent);
    }

    /**
     * For logged-in users, builds the topic from "android-" followed by the package's versionName
     * and passes it to the FirebaseMessaging call below. A missing package is logged under
     * HomeActivity3, and any other error under HomeActivity4.
     */
    private void registerFcmToken() {
        try {
            UserManager manager = new UserManager();
            boolean isLoggedIn = manager.isLoggedIn(this);
            if (isLoggedIn) {
                try {
                    String packageName = getPackageName();
                    PackageManager packageManager = getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                    String versionName = packageInfo.versionName;
                    String tokenPrefix = "android-";
                    String topic = tokenPrefix + versionName;
                    FirebaseMessaging.o().E(topic);
                } catch (PackageManager.NameNotFoundException ex1) {
                    FileLogger logger = new FileLogger();
                    String errorMessage = ex1.getMessage();
                    String tag = "HomeActivity3";
                    logger.logError(errorMessage, tag, ex1);
                }
            }
        } catch (Exception ex2) {
            FileLogger logger = new FileLogger();
            String errorMessage = ex2.getMessage();
            String tag = "HomeActivity4";
            logger.logError(errorMessage, tag, ex2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before bindViews looks up its views. Loading of lessons does not start
        // here; it starts from onResume through handleIntentExtras.
        setContentView(LayoutIds.activity_home);
        Classes.appContext = this;
        AppConfig.Companion accessor = AppConfig.accessor;
        accessor.setReady(true);
        bindViews();
        registerFcmToken();
        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            // POST_NOTIFICATIONS is a runtime permission from API 33. A check result other than 0
            // (PERMISSION_GRANTED) triggers the request with code 101.
            boolean needsPermission = sdkVersion >= 33;
            if (needsPermission) {
                String permission = "android.permission.POST_NOTIFICATIONS";
                int permissionResult = ContextHelper.checkSelfPermission(this, permission);
                boolean permissionDenied = permissionResult != 0;
                if (permissionDenied) {
                    String[] permissions = new String[]{permission};
                    int requestCode = 101;
                    ActivityCompat.requestPermissions(this, permissions, requestCode);
                }
            }
        } catch (Exception ex) {
            FileLogger logger = new FileLogger();
            String errorMessage = ex.getMessage();
            String tag = "HomeActivity1";
            logger.logError(errorMessage, tag, ex);
        }
        // showPromoDialog appears at most once per app version, and checkAndStartDownload starts
        // the info task only when online and not already started.
        showPromoDialog();
        checkAndStartDownload();
        updateUnreadCount();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            Thread updateThreadRef = updateThread;
            boolean hasUpdateThread = updateThreadRef != null;
            if (hasUpdateThread) {
                updateThreadRef.interrupt();
            }
        } catch (Exception ex) {
            FileLogger logger = new FileLogger();
            String errorMessage = ex.getMessage();
            String tag = "HomeActivity45";
            logger.logError(errorMessage, tag, ex);
        }
    }

    /**
     * Points Classes.appContext back to this instance and marks Home as the selected bottom-bar
     * item with a 30 dp icon. It then calls handleIntentExtras, which starts the home loading
     * chain when no deep link is pending.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Classes.appContext = this;
        ImageView serverStatusIcon = (ImageView) findViewById(ResourceIds.server_status_icon);
        setupServerStatusView(this, serverStatusIcon);
        UiUtils uiHelper = new UiUtils();
        uiHelper.applyBottomBarInsets(this, findViewById(ResourceIds.bottom_nav_container),
                getLlContainer(), getBottomNavHolder());
        TextView homeLabel = getNavTxtHome();
        int colorValue = ContextHelper.getColor(this, ColorIds.nav_selected);
        homeLabel.setTextColor(colorValue);
        ImageView homeIcon = getNavImgHome();
        int iconWidth = AppUtils.dpToPx(30, this);
        int iconHeight = AppUtils.dpToPx(30, this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconWidth, iconHeight);
        homeIcon.setLayoutParams(layoutParams);
        homeIcon.setImageResource(DrawableIds.ic_nav_home_selected);
        handleIntentExtras();
    }

}
