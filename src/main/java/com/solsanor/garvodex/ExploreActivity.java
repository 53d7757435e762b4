/*
 * Drives the explore screen: it makes sure a lesson list is in memory, turns a cached discover XML
 * into a DiscoverData on a background thread, and then fills sliders, lesson lists, playlist grids
 * and category grids on the UI thread. The DiscoverData is static and outlives each instance, so a
 * later screen renders straight from it and parses only when it is null. LessonManager's lesson
 * list must be set before rendering, because the daily lesson, pod day and editor picks are looked
 * up in it by number. Click handlers either start MainActivity, SearchActivity or journey screens
 * with extras, or open a playlist dialog tied to the tapped adapter and row. A guide overlay steps
 * through its layers as each one is dismissed.
 */
package com.solsanor.garvodex;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvodex.base.base.Playlist;
import com.garvodex.base.model.GarvoDexUpdate;
import com.garvodex.base.model.Category;
import com.garvodex.base.model.Guide;
import com.garvodex.base.model.HomeBanner;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.ActivitiesNameEnum;
import com.garvodex.base.utils.SuggestionRepository;
import com.garvodex.base.utils.BannerHandler;
import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.LessonManager;
import com.garvodex.base.utils.TextHelper;
import com.garvodex.base.utils.UiUtils;
import com.garvodex.base.utils.UserManager;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.LinkOpener;
import com.solsanor.utils.NetworkChecker;
import com.solsanor.utils.PlaylistAdder;
import com.solsanor.utils.SpaceItemDecoration;
import com.makeramen.roundedimageview.RoundedImageView;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;

import app.adapter.BannerSliderAdapter;
import app.adapter.CategoryAdapter;
import app.adapter.CategoryIconAdapter;
import app.adapter.PlaylistAdapter;
import app.resources.DrawableIds;
import app.resources.StringIds;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;
import app.home.BaseActivity;
import app.resources.ColorIds;
import app.resources.DimenIds;
import app.database.DatabaseDownloadHelper;
import app.database.LessonProgressStore;
import discover.DiscoverData;
import data.JourneyData;
import discover.PodDayItem;
import discover.PromoItem;
import guide.GuideOverlay;
import app.home2.LessonAdapter;
import app.calendar.LessonState;
import app.playlists.PlaylistRewardChecker;
import app.task.InfoLoadTask;
import app.task.TaskCanceller;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExploreActivity extends BaseActivity {

    /**
     * Read by showGuides: when true, every enabled guide for this page is listed, including ones
     * AppUtils.isGuideShown already reports; when false, those are left out. Because it is static,
     * a value set elsewhere holds for every later instance.
     */
    public static boolean showAllGuides;

    /**
     * Parsed discover content shared by all instances. Null means nothing usable is cached, so
     * refreshDiscoverData starts a parse; a non-null value is rendered directly. It is written by
     * parseDiscoverXml on the background thread and read on the UI thread by renderDiscover and
     * onMustHaveClick.
     */
    private static DiscoverData discoverData;

    RelativeLayout podDayLayout;

    LinearLayout guideAnchorLayout;

    LinearLayout cardsLayout;

    LinearLayout mustHaveLayout;

    LinearLayout mightLikeLayout;

    ImageButton searchButton;

    ImageButton searchIconButton;

    ImageButton downloadButton;

    EditText searchEditText;

    NestedScrollView scrollView;

    RecyclerView categoriesRecycler;

    RecyclerView inProgressRecycler;

    RecyclerView levelRecycler;

    RecyclerView exclusiveRecycler;

    RecyclerView mostListenedRecycler;

    RecyclerView editorPickRecycler;

    RecyclerView mightLikeRecycler;

    RecyclerView journeyRecycler;

    RecyclerView topCategoriesRecycler;

    RecyclerView bottomCategoriesRecycler;

    SliderView topBannerSlider;

    SliderView exclusiveBannerSlider;

    SliderView mostListenedBannerSlider;

    SliderView editorPickBannerSlider;

    SliderView bottomBannerSlider;

    TextView lessonTitleText;

    TextView lessonCategoryText;

    TextView lessonDescriptionText;

    TextView complexityText;

    TextView durationText;

    TextView showAllCategoriesText;

    TextView levelsLinkText;

    TextView levelsHeaderText;

    TextView inProgressMoreText;

    TextView exclusiveMoreText;

    TextView levelMoreText;

    TextView userGreetingText;

    RoundedImageView lessonImage;

    ImageView complexityIcon1;

    ImageView complexityIcon2;

    ImageView complexityIcon3;

    AppCompatImageView mustHaveImage;

    AppCompatImageView categoryAvatarImage;

    CardView categoryAvatarCard;

    CardView bottomBannerCard;

    /**
     * Kept in a field, like the other three LessonAdapter fields, so the row click callback can
     * hand this exact adapter and the row position to PlaylistAdder. Each renderDiscover call
     * replaces it with a new adapter.
     */
    LessonAdapter inProgressAdapter;

    LessonAdapter exclusiveAdapter;

    LessonAdapter mostListenedAdapter;

    LessonAdapter editorPickAdapter;

    /**
     * The guide overlay now on screen, or null once its steps are used up. showGuideOverlay
     * dismisses any earlier one before building a new one.
     */
    GuideOverlay guideOverlay = null;

    /**
     * Steps left in the current guide run. showGuideOverlay sets it to the number of guides passed
     * in, and advanceGuide lowers it by one per call, clearing the overlay when it reaches zero.
     */
    int guideStepCount = 0;

    /**
     * Full in-progress list from LessonProgressStore. The screen shows at most three rows, while
     * the see-more link passes all of them to MainActivity. The list is raw-typed, so it is copied
     * into an ArrayList of Lesson before going into an Intent.
     */
    List inProgressLessons = new ArrayList<>();

    /**
     * Full suggested list from LessonManager; at most five rows are shown, and the see-more link
     * passes every entry.
     */
    List exclusiveLessons = new ArrayList<>();

    /**
     * Full level list; the horizontal row shows at most ten, and openLevelsPage passes all of
     * them.
     */
    List levelLessons = new ArrayList<>();

    /**
     * Lesson bound to the pod-of-the-day card. renderDiscover picks a random loaded lesson, then
     * overrides it with the first eligible pod day's lesson. onDailyLessonClick does nothing while
     * this is null.
     */
    Lesson dailyLesson = null;

    /**
     * Category behind the featured card. renderDiscover sets it to the category whose id is "18";
     * until then openFeaturedCategory treats an empty id as unset and uses Classes.getAllCategory
     * instead.
     */
    Category featuredCategory = new Category();

    /**
     * There is a single worker thread shared by all instances, so discover parses never run
     * concurrently.
     */
    static ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    /**
     * Shared by the search button and the keyboard action. A logged-out user sees only the login
     * prompt. Otherwise the typed text goes into the static SearchActivity.pendingSearch before
     * the activity starts, which is how the query reaches SearchActivity, and then the search
     * event key is passed to LinkOpener.
     */
    private void openSearch() {
        if (new UserManager().isLoggedOut(this)) {
            new DialogHelper().showLoginPrompt(this);
            return;
        }
        SearchActivity.pendingSearch = searchEditText.getText().toString();
        startActivity(new Intent(this, SearchActivity.class));
        LinkOpener.openLink(this, "avc_discover_search", "");
    }

    /**
     * Called last in onCreate. It hands this activity and its fragment manager to
     * PlaylistRewardChecker, which decides whether anything is shown.
     */
    private void showOnboarding() {
        new PlaylistRewardChecker().checkPlaylistReward(this, getSupportFragmentManager());
    }

    /**
     * One step of the guide walk-through. It first lowers guideStepCount; while an overlay with a
     * current layer exists, it either drops the overlay at zero or sets a dismissal listener that
     * calls it again after a short delay. Trace with three guides: showGuideOverlay sets 3 and
     * calls this, giving 2 and a listener; a dismissal gives 1 and another listener; the next
     * dismissal gives 0 and clears the field. With one guide, the count reaches 0 on the first
     * call.
     */
    private void advanceGuide() {
        try {
            guideStepCount--;

            // With no overlay or no layer, the count still drops but no listener is set, so the
            // chain stops here.
            if (guideOverlay != null && guideOverlay.getLayer() != null) {

                if (guideStepCount <= 0) {
                    guideOverlay = null;
                    return;
                }
                // The listener goes on whatever layer getLayer returns at this moment, so each
                // dismissal schedules exactly one further step.
                guideOverlay.getLayer().setOnDismissListener(() -> scheduleGuideAdvance());
            }
        } catch (Exception e) {
            // Any failure ends the chain with only a log entry; the overlay field keeps its value.
            new FileLogger().logError(e.getMessage(), "ExploreActivity8", e);
        }
    }

    /**
     * Waits 200 ms before the next step, using a Handler built on the calling thread's looper, so
     * the dismissal can finish before the next layer is handled.
     */
    private void scheduleGuideAdvance() {
        new Handler().postDelayed(() -> advanceGuide(), 200L);
    }

    private void onSearchButtonClick(View view) {
        openSearch();
    }

    /**
     * Runs openSearch for every editor action and key event alike, and returns true so the event
     * counts as handled.
     */
    private boolean onSearchEditorAction(TextView view, int actionId, KeyEvent event) {
        openSearch();
        return true;
    }

    /**
     * Does nothing when the level list is empty. The list is copied into an ArrayList so it can
     * travel as a Serializable extra. pageTitle is the level text built in bindViews.
     */
    private void openLevelsPage(String pageTitle, View view) {
        if (!levelLessons.isEmpty()) {
            LinkOpener.openLink(view.getContext(), "avc_discover_level_more", "");
            Intent intent = new Intent(view.getContext(), MainActivity.class);
            intent.putExtra("lessons", new ArrayList<Lesson>(levelLessons));
            intent.putExtra("pageTitle", pageTitle);
            startActivity(intent);
        }
    }

    /**
     * If renderDiscover found no category with id "18", the empty default is swapped for
     * Classes.getAllCategory, and that choice stays in the field for later clicks. The category's
     * event key goes to LinkOpener only when it is non-empty, and the category itself travels to
     * MainActivity under the "cat" extra.
     */
    private void openFeaturedCategory(View view) {
        if (featuredCategory.getId().isEmpty()) {
            featuredCategory = Classes.getAllCategory();
        }

        if (!featuredCategory.getEvent().isEmpty()) {
            LinkOpener.openLink(view.getContext(), featuredCategory.getEvent(), "");
        }

        Intent categoryIntent = new Intent(view.getContext(), MainActivity.class);
        categoryIntent.putExtra("cat", featuredCategory);
        startActivity(categoryIntent);
    }

    /**
     * Three outcomes: a logged-out user gets the login prompt; a premium user with a network
     * connection opens the download list; everyone else, including a premium user who is offline,
     * gets the login dialog with true.
     */
    private void onDownloadClick(View view) {
        if (new UserManager().isLoggedOut(view.getContext())) {
            new DialogHelper().showLoginPrompt(view.getContext());
            return;
        }

        // isOnline runs only when isPremium is true, because && stops at the first false operand.
        if (AppConfig.accessor.isPremium() && new NetworkChecker(view.getContext()).isOnline()) {
            startActivity(new Intent(view.getContext(), DownloadListActivity.class));
            return;
        }

        new DialogHelper().showLoginDialog(view.getContext(), true);
    }

    /**
     * Unlike openSearch, this path skips the login check and sends no event key. It only hands the
     * typed text to SearchActivity.pendingSearch and starts that activity.
     */
    private void openSearchFromIcon(View view) {
        SearchActivity.pendingSearch = searchEditText.getText().toString();
        startActivity(new Intent(this, SearchActivity.class));
    }

    /**
     * Scrolls so that the top of the categories grid, measured as its offset within its parent,
     * lands at the top of the scroll view.
     */
    private void scrollToTopCategories() {
        scrollView.smoothScrollTo(0, topCategoriesRecycler.getTop());
    }

    /**
     * The scroll is posted to the scroll view's queue so it runs after pending layout, when getTop
     * holds a laid-out value. The event key below is sent at once, before the posted scroll runs.
     */
    private void onShowAllCategoriesClick(View view) {
        scrollView.post(() -> scrollToTopCategories());
        LinkOpener.openLink(view.getContext(), "avc_discover_caticon_showall", "");
    }

    /**
     * Works like scrollToTopCategories, but targets the levels header.
     */
    private void scrollToLevels() {
        scrollView.smoothScrollTo(0, levelsHeaderText.getTop());
    }

    private void onLevelsLinkClick(View view) {
        scrollView.post(() -> scrollToLevels());
    }

    /**
     * Does nothing while the in-progress list is empty. Otherwise the whole list, not only the
     * three rows shown, is sent to MainActivity with the in-progress title.
     */
    private void onInProgressMoreClick(View view) {
        if (!inProgressLessons.isEmpty()) {
            LinkOpener.openLink(view.getContext(), "avc_discover_lisinprog_more", "");
            Intent intent = new Intent(view.getContext(), MainActivity.class);
            intent.putExtra("lessons", new ArrayList<Lesson>(inProgressLessons));
            intent.putExtra("pageTitle", getString(StringIds.inProgressTitle));
            startActivity(intent);
        }
    }

    /**
     * Ignored until renderDiscover has picked a lesson; after that, the event key is logged and
     * LessonManager opens that lesson.
     */
    private void onDailyLessonClick(View view) {
        if (dailyLesson != null) {
            LinkOpener.openLink(view.getContext(), "avc_discover_pododay", "");
            new LessonManager().openLesson(view.getContext(), dailyLesson);
        }
    }

    /**
     * Follows the same pattern as onInProgressMoreClick for the suggested list, and sends every
     * suggested lesson rather than only the five shown.
     */
    private void onExclusiveMoreClick(View view) {
        if (!exclusiveLessons.isEmpty()) {
            LinkOpener.openLink(view.getContext(), "avc_discover_exclusive_more", "");
            Intent intent = new Intent(view.getContext(), MainActivity.class);
            intent.putExtra("lessons", new ArrayList<Lesson>(exclusiveLessons));
            intent.putExtra("pageTitle", getString(StringIds.exclusiveTitle));
            startActivity(intent);
        }
    }

    /**
     * Posted to the UI thread by parseDiscoverXml after the static field is set. The progress
     * dialog closes before the views are filled.
     */
    private void onDiscoverLoaded() {
        new DialogHelper().dismissProgress();
        renderDiscover();
    }

    /**
     * Runs on backgroundExecutor and touches the UI only through runOnUiThread. It reads the
     * discover XML saved in preferences, builds a DOM, and fills each section of a local
     * DiscoverData in turn. Each section looks up its tag across the whole document with
     * getElementsByTagName, so elements are found at any depth and in document order. Entries that
     * throw inside a per-entry try are dropped one by one. An exception outside those blocks, such
     * as in the banner or journey loops, reaches the outer catch and discards the whole parse.
     */
    private void parseDiscoverXml() {
        String xml = Classes.preferences.getDiscover();

        try {
            if (xml == null) {
                runOnUiThread(() -> new DialogHelper().dismissProgress());
                // This assignment hits the static field, because the local DiscoverData of the
                // same name is declared only further down.
                discoverData = null;
                return;
            }

            // The section setters below fill a local object, which is published to the static field
            // only once parsing completes. Every failure path resets the field to null, so the
            // next refreshDiscoverData parses again.
            DiscoverData discoverData = new DiscoverData();
            InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));

            // An empty string yields zero bytes. The method then dismisses the progress dialog and
            // returns without publishing anything, and no render is posted.
            if (stream.available() <= 0) {
                runOnUiThread(() -> new DialogHelper().dismissProgress());
                return;
            }

            // Parse failures such as malformed XML throw here and go to the outer catch. normalize
            // merges adjacent text nodes, so the ML and PodID readers below can take the whole
            // value from the first child node.
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
            document.getDocumentElement().normalize();

            // Categories
            List<Category> categories = new ArrayList<>();
            // Each Category element in the document yields one Category; the whole entry is
            // dropped if any field read throws.
            NodeList categoryNodes = document.getElementsByTagName("Category");

            for (int i = 0; i < categoryNodes.getLength(); i++) {
                Node node = categoryNodes.item(i);

                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    try {
                        Element element = (Element) node;

                        Category category = new Category();
                        category.setId(AppUtils.getTagValue("CatID", element));
                        category.setAvatar(AppUtils.getTagValue("Avatar", element));
                        // Integer.parseInt throws NumberFormatException for a Count that is not a
                        // whole number, for example "12a"; the catch below then drops just this
                        // category.
                        category.setCount(Integer.parseInt(AppUtils.getTagValue("Count", element)));
                        category.setIcon(AppUtils.getTagValue("Icon", element));
                        category.setName(AppUtils.getTagValue("CatEN_Name", element));
                        category.setNameFa(AppUtils.getTagValue("CatFA_Name", element));
                        category.setOldID(AppUtils.getTagValue("OldID", element));
                        category.setEvent(AppUtils.getTagValue("Event", element));
                        categories.add(category);
                    } catch (Exception ignored) {
                        // skip malformed entry
                    }
                }
            }

            // Set even when the list is empty, so renderDiscover's category loops simply run zero
            // times.
            discoverData.setCategories(categories);

            // Top banners
            List<HomeBanner> topBanners = new ArrayList<>();
            // Banner1 elements act as containers. The Banner children of every container are
            // gathered into one list, so two Banner1 blocks with two banners each give four
            // entries.
            NodeList bannerContainers = document.getElementsByTagName("Banner1");

            for (int i = 0; i < bannerContainers.getLength(); i++) {
                Node node = bannerContainers.item(i);

                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    NodeList bannerNodes = ((Element) node).getElementsByTagName("Banner");

                    for (int j = 0; j < bannerNodes.getLength(); j++) {
                        Node bannerNode = bannerNodes.item(j);

                        if (bannerNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element bannerElement = (Element) bannerNode;
                            // BannerHandler builds the banner from the element, using this
                            // activity and the section's key string; a null result is skipped
                            // rather than added.
                            HomeBanner homeBanner = new BannerHandler().parseBanner(this, bannerElement, "discover_banner1");

                            if (homeBanner != null) {
                                topBanners.add(homeBanner);
                            }
                        }
                    }
                }
            }

            discoverData.setTopBanners(topBanners);

            // Podcast of the day
            List<PodDayItem> podDays = new ArrayList<>();
            NodeList podDayNodes = document.getElementsByTagName("PodDay");

            for (int i = 0; i < podDayNodes.getLength(); i++) {
                Node node = podDayNodes.item(i);

                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    try {
                        Element element = (Element) node;

                        PodDayItem podDay = new PodDayItem();
                        podDay.setUserType(AppUtils.getTagValue("UserType", element));
                        podDay.setPodCode(AppUtils.getTagValue("PodCode", element));
                        podDay.setStatus(AppUtils.getTagValue("Status", element));

                        // Status must equal "Enabled" exactly, case included. Then "Free" needs
                        // needsEslOnboarding, "Premium" needs hasEslLessonPermission, "All" always
                        // passes, and any other user type is dropped. For example, a Premium entry
                        // seen by a user without that permission is left out; if no entry
                        // survives, the random lesson stays as the daily pick.
                        if (podDay.getStatus().contentEquals("Enabled")) {
                            if (podDay.getUserType().contentEquals("Free") && new UserManager().needsEslOnboarding(this)) {
                                podDays.add(podDay);
                            } else if (podDay.getUserType().contentEquals("Premium") && new UserManager().hasEslLessonPermission(this)) {
                                podDays.add(podDay);
                            } else if (podDay.getUserType().contentEquals("All")) {
                                podDays.add(podDay);
                            }
                        }
                    } catch (Exception ignored) {
                        // skip malformed entry
                    }
                }
            }

            discoverData.setPodDays(podDays);

            // Must have
            List<PromoItem> mustHaveItems = new ArrayList<>();
            NodeList mustHaveNodes = document.getElementsByTagName("MustHave");

            for (int i = 0; i < mustHaveNodes.getLength(); i++) {
                Node node = mustHaveNodes.item(i);

                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    try {
                        Element element = (Element) node;

                        PromoItem promoItem = new PromoItem();
                        promoItem.setUserType(AppUtils.getTagValue("UserType", element));
                        promoItem.setPid(AppUtils.getTagValue("PID", element));
                        promoItem.setAvatar(AppUtils.getTagValue("Avatar", element));
                        promoItem.setEvent(AppUtils.getTagValue("Event", element));

                        // Uses the same user-type rules as the pod day but has no Status check, so
                        // every must-have entry with a matching user type is kept.
                        if (promoItem.getUserType().contentEquals("Free") && new UserManager().needsEslOnboarding(this)) {
                            mustHaveItems.add(promoItem);
                        } else if (promoItem.getUserType().contentEquals("Premium") && new UserManager().hasEslLessonPermission(this)) {
                            mustHaveItems.add(promoItem);
                        } else if (promoItem.getUserType().contentEquals("All")) {
                            mustHaveItems.add(promoItem);
                        }
                    } catch (Exception ignored) {
                        // skip malformed entry
                    }
                }
            }

            discoverData.setMustHave(mustHaveItems);

            // Might like playlist ids
            List<String> mlIds = new ArrayList<>();
            NodeList mlNodes = document.getElementsByTagName("ML");

            for (int i = 0; i < mlNodes.getLength(); i++) {
                Node node = mlNodes.item(i);

                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    try {
                        // Takes the value of the first child node: <ML>42</ML> gives "42", while
                        // an empty <ML/> has no children and adds nothing.
                        NodeList children = ((Element) node).getChildNodes();
                        Node childNode = (children != null && children.getLength() > 0) ? children.item(0) : null;

                        if (childNode != null) {
                            mlIds.add(childNode.getNodeValue());
                        }
                    } catch (Exception ignored) {
                        // skip malformed entry
                    }
                }
            }

            // These ids are not resolved here; renderDiscover matches them against the journey
            // playlist ids.
            discoverData.setMlIds(mlIds);

            // Exclusive banners
            List<HomeBanner> exclusiveBanners = new ArrayList<>();
            NodeList banner2Containers = document.getElementsByTagName("Banner2");

            for (int i = 0; i < banner2Containers.getLength(); i++) {
                Node node = banner2Containers.item(i);

                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    NodeList bannerNodes = ((Element) node).getElementsByTagName("Banner");

                    for (int j = 0; j < bannerNodes.getLength(); j++) {
                        Node bannerNode = bannerNodes.item(j);

                        if (bannerNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element bannerElement = (Element) bannerNode;
                            HomeBanner homeBanner = new BannerHandler().parseBanner(this, bannerElement, "discover_banner2");

                            if (homeBanner != null) {
                                exclusiveBanners.add(homeBanner);
                            }
                        }
                    }
                }
            }

            discoverData.setExclusiveBanners(exclusiveBanners);

            // Most listened banners
            List<HomeBanner> mostListenedBanners = new ArrayList<>();
            NodeList banner3Containers = document.getElementsByTagName("Banner3");

            for (int i = 0; i < banner3Containers.getLength(); i++) {
                Node node = banner3Containers.item(i);

                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    NodeList bannerNodes = ((Element) node).getElementsByTagName("Banner");

                    for (int j = 0; j < bannerNodes.getLength(); j++) {
                        Node bannerNode = bannerNodes.item(j);

                        if (bannerNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element bannerElement = (Element) bannerNode;
                            HomeBanner homeBanner = new BannerHandler().parseBanner(this, bannerElement, "discover_banner3");

                            if (homeBanner != null) {
                                mostListenedBanners.add(homeBanner);
                            }
                        }
                    }
                }
            }

            discoverData.setMostListenedBanners(mostListenedBanners);

            // Editor picks
            List<String> editorPickIds = new ArrayList<>();
            NodeList editorPickNodes = document.getElementsByTagName("EditorPick");

            for (int i = 0; i < editorPickNodes.getLength(); i++) {
                Node node = editorPickNodes.item(i);

                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    // PodID elements under every EditorPick are collected in document order, and
                    // that order becomes the display order of the editor pick list.
                    NodeList podIdNodes = ((Element) node).getElementsByTagName("PodID");

                    for (int j = 0; j < podIdNodes.getLength(); j++) {
                        Node podIdNode = podIdNodes.item(j);

                        if (podIdNode.getNodeType() == Node.ELEMENT_NODE) {
                            try {
                                NodeList children = ((Element) podIdNode).getChildNodes();
                                Node childNode = (children != null && children.getLength() > 0) ? children.item(0) : null;

                                if (childNode != null) {
                                    editorPickIds.add(childNode.getNodeValue());
                                }
                            } catch (Exception ignored) {
                                // skip malformed entry
                            }
                        }
                    }
                }
            }

            discoverData.setEditorPickIds(editorPickIds);

            // Editor pick banners
            List<HomeBanner> editorPickBanners = new ArrayList<>();
            NodeList banner4Containers = document.getElementsByTagName("Banner4");

            for (int i = 0; i < banner4Containers.getLength(); i++) {
                Node node = banner4Containers.item(i);

                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    NodeList bannerNodes = ((Element) node).getElementsByTagName("Banner");

                    for (int j = 0; j < bannerNodes.getLength(); j++) {
                        Node bannerNode = bannerNodes.item(j);

                        if (bannerNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element bannerElement = (Element) bannerNode;
                            HomeBanner homeBanner = new BannerHandler().parseBanner(this, bannerElement, "discover_banner4");

                            if (homeBanner != null) {
                                editorPickBanners.add(homeBanner);
                            }
                        }
                    }
                }
            }

            discoverData.setEditorPickBanners(editorPickBanners);

            // Journey
            JourneyData journeyData = new JourneyData();
            NodeList journeyNodes = document.getElementsByTagName("Journey");

            for (int i = 0; i < journeyNodes.getLength(); i++) {
                Node node = journeyNodes.item(i);

                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element journeyElement = (Element) node;
                    List<HomeBanner> banners = new ArrayList<>();
                    NodeList bannerNodes = journeyElement.getElementsByTagName("Banner");

                    for (int j = 0; j < bannerNodes.getLength(); j++) {
                        Node bannerNode = bannerNodes.item(j);

                        if (bannerNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element bannerElement = (Element) bannerNode;
                            HomeBanner homeBanner = new BannerHandler().parseBanner(this, bannerElement, "discover_banner4");

                            if (homeBanner != null) {
                                banners.add(homeBanner);
                            }
                        }
                    }

                    journeyData.setBanners(banners);
                    List<Playlist> playlists = new ArrayList<>();
                    // getElementsByTagName searches all descendants, so Playlist elements nested
                    // at any depth inside the Journey are included.
                    NodeList playlistNodes = journeyElement.getElementsByTagName("Playlist");

                    for (int j = 0; j < playlistNodes.getLength(); j++) {
                        Node playlistNode = playlistNodes.item(j);

                        if (playlistNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element playlistElement = (Element) playlistNode;

                            Playlist playlist = new Playlist();
                            playlist.setId(AppUtils.getTagValue("PID", playlistElement));
                            playlist.setAvatar(AppUtils.getTagValue("Avatar", playlistElement));
                            playlist.setNameEn(AppUtils.getTagValue("EN_Name", playlistElement));
                            playlist.setNameFa(AppUtils.getTagValue("FA_Name", playlistElement));
                            playlist.setDescEn(AppUtils.getTagValue("EN_Summary", playlistElement));
                            playlist.setDescFa(AppUtils.getTagValue("FA_Summary", playlistElement));
                            playlist.setComplexity(AppUtils.getTagValue("Complexity", playlistElement));
                            playlist.setOpenEvent(AppUtils.getTagValue("OpenEvent", playlistElement));
                            playlist.setSubEvent(AppUtils.getTagValue("SubEvent", playlistElement));
                            List<String> podIds = new ArrayList<>();
                            NodeList podIdNodes = playlistElement.getElementsByTagName("PodID");

                            // The PodID reads here have no per-entry try, so an exception in this
                            // loop abandons the whole discover parse rather than one playlist.
                            for (int k = 0; k < podIdNodes.getLength(); k++) {
                                Node podIdNode = podIdNodes.item(k);

                                if (podIdNode.getNodeType() == Node.ELEMENT_NODE) {
                                    NodeList children = ((Element) podIdNode).getChildNodes();
                                    Node childNode = (children != null && children.getLength() > 0) ? children.item(0) : null;

                                    if (childNode != null) {
                                        podIds.add(childNode.getNodeValue());
                                    }
                                }
                            }

                            // The playlist keeps its pod ids in document order.
                            playlist.setPods(podIds);
                            playlists.add(playlist);
                        }
                    }

                    journeyData.setPlaylists(playlists);
                }
            }

            discoverData.setJourney(journeyData);

            // Bottom banners
            List<HomeBanner> bottomBanners = new ArrayList<>();
            NodeList banner5Containers = document.getElementsByTagName("Banner5");

            for (int i = 0; i < banner5Containers.getLength(); i++) {
                Node node = banner5Containers.item(i);

                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    NodeList bannerNodes = ((Element) node).getElementsByTagName("Banner");

                    for (int j = 0; j < bannerNodes.getLength(); j++) {
                        Node bannerNode = bannerNodes.item(j);

                        if (bannerNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element bannerElement = (Element) bannerNode;
                            HomeBanner homeBanner = new BannerHandler().parseBanner(this, bannerElement, "discover_banner5");

                            if (homeBanner != null) {
                                bottomBanners.add(homeBanner);
                            }
                        }
                    }
                }
            }

            discoverData.setBottomBanners(bottomBanners);
            // The object is published only after every section is set, and before the render is
            // posted, so the UI thread never sees a half-filled object.
            ExploreActivity.discoverData = discoverData;
            runOnUiThread(() -> onDiscoverLoaded());
        } catch (Exception parseException) {
            runOnUiThread(() -> new DialogHelper().dismissProgress());
            discoverData = null;
            new FileLogger().logError(parseException.getMessage(), "ExploreActivity9", parseException);
        }
    }

    /**
     * Builds one overlay for the sorted guide list. Any earlier overlay is dismissed first, and a
     * failure there is only logged. One skip listener is shared by all layers, while each layer
     * gets its own next listener keyed by the guide's unique id. Only guides whose id is "1", "2",
     * "19" or "3" get a layer. Every layer is anchored to getLlPageGuide and shifted left by that
     * view's screen x, so an anchor at x = 40 gives an offset of -40.
     */
    private void showGuideOverlay(AppCompatActivity activity, List guides) {
        try {
            if (guideOverlay != null) {
                guideOverlay.dismiss();
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ExploreActivity1", e);
        }

        guideOverlay = new GuideOverlay(activity);
        View.OnClickListener skipListener = AppUtils.createGuideSkipListener(guideOverlay, guides, "home");

        for (int i = 0; i < guides.size(); i++) {

            Guide guide = (Guide) guides.get(i);
            View.OnClickListener nextListener = AppUtils.createGuideNextListener(guideOverlay, guide.getUniqueId());

            if (guide.getUniqueId().contentEquals("1") || guide.getUniqueId().contentEquals("2") || guide.getUniqueId().contentEquals("19") || guide.getUniqueId().contentEquals("3")) {

                int[] location = new int[2];
                getLlPageGuide().getLocationOnScreen(location);

                // The step number i + 1 out of guides.size() counts every guide in the list,
                // including those that get no layer, so numbering follows list position.
                guideOverlay.addLayer(AppUtils.createGuideLayer(activity, guide.getTitle(), guide.getDescription(), getLlPageGuide(), skipListener, nextListener, location[0] * -1, 0, false, guides.size(), i + 1, false));
            }
        }

        try {
            guideOverlay.show();
            // The count is set from the whole list, and advanceGuide is called at once, so the
            // first step is taken as soon as the overlay shows.
            guideStepCount = guides.size();
            advanceGuide();
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ExploreActivity2", e);
        }
    }

    /**
     * Opens the add-to-playlist dialog for the tapped in-progress row, passing its adapter and
     * position. The three row handlers below do the same with their own adapters.
     */
    private void onInProgressLessonClick(Lesson lesson, int position) {
        new PlaylistAdder().showAddToPlaylistDialog(this, lesson, inProgressAdapter, position, getSupportFragmentManager());
    }

    /**
     * Finds the journey playlist whose id equals the promo's PID and takes the first match. With
     * no match, or no journey, nothing happens. On a match, the event key is logged when
     * non-empty, and ExploreJourneyActivity opens with the playlist. The journey banners are added
     * only when that list has items, and they are cast to Serializable to fit putExtra.
     */
    private void onMustHaveClick(PromoItem promoItem, View view) {
        if (discoverData.getJourney() != null) {
            Playlist targetPlaylist = null;

            for (Playlist playlist : discoverData.getJourney().getPlaylists()) {
                if (playlist.getId() != null && playlist.getId().contentEquals(promoItem.getPid())) {
                    targetPlaylist = playlist;
                    break;
                }
            }

            if (targetPlaylist != null) {
                if (!promoItem.getEvent().isEmpty()) {
                    LinkOpener.openLink(view.getContext(), promoItem.getEvent(), "");
                }
                Intent playlistIntent = new Intent(view.getContext(), ExploreJourneyActivity.class);
                playlistIntent.putExtra("playlist", targetPlaylist);

                if (!discoverData.getJourney().getBanners().isEmpty()) {
                    playlistIntent.putExtra("banners", (Serializable) discoverData.getJourney().getBanners());
                }

                startActivity(playlistIntent);
            }
        }
    }

    private void onExclusiveLessonClick(Lesson lesson, int position) {
        new PlaylistAdder().showAddToPlaylistDialog(this, lesson, exclusiveAdapter, position, getSupportFragmentManager());
    }

    private void onMostListenedLessonClick(Lesson lesson, int position) {
        new PlaylistAdder().showAddToPlaylistDialog(this, lesson, mostListenedAdapter, position, getSupportFragmentManager());
    }

    private void onEditorPickLessonClick(Lesson lesson, int position) {
        new PlaylistAdder().showAddToPlaylistDialog(this, lesson, editorPickAdapter, position, getSupportFragmentManager());
    }

    /**
     * Shows the progress dialog on the UI thread, then queues the parse. The executor has one
     * thread, so repeated calls run one after another, and each ends with its own dismissal.
     */
    private void loadDiscoverData() {
        new DialogHelper().showProgress(this, getString(StringIds.loadingMessage));
        backgroundExecutor.execute(() -> parseDiscoverXml());
    }

    /**
     * The button is hidden first, then shown only when DatabaseDownloadHelper reports at least one
     * queued item; if that query throws, the button stays hidden. This is called on every
     * onResume, so it picks up changes made on other screens.
     */
    private void updateDownloadButton() {
        downloadButton.setVisibility(View.GONE);

        try {
            if (new DatabaseDownloadHelper().getQueuedCount(this) > 0) {
                downloadButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "HomeActivity11", e);
        }
    }

    /**
     * Starts InfoLoadTask on the shared AsyncTask thread pool with the single argument "Discover".
     * A TaskCanceller holding the same task is posted to run after Classes.shortDelayMs. It is
     * posted before execution begins, so the delay counts from this point.
     */
    private void startDiscoverTask() {
        AsyncTask task = new InfoLoadTask(null);
        new Handler().postDelayed(new TaskCanceller(task), Classes.shortDelayMs);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"Discover"});
    }

    /**
     * Picks this page's guides from AppUtils.parseRawGuidesD: DisplayOnPage must equal "1" and
     * status must be "Enabled", and unless showAllGuides is set, guides already marked as shown
     * are dropped. The remaining guides are sorted by sequence id. The overlay is then posted to
     * guideAnchorLayout, so it is built after layout, when screen positions are known.
     */
    private void showGuides() {
        List guides = AppUtils.parseRawGuidesD();
        List<Guide> filtered = new ArrayList<>();

        if (showAllGuides) {
            for (Guide guide : (List<Guide>) guides) {
                if (guide.getDisplayOnPage().contentEquals("1") && guide.getStatue().contentEquals("Enabled")) {
                    filtered.add(guide);
                }
            }
        } else {
            for (Guide guide : (List<Guide>) guides) {
                if (guide.getDisplayOnPage().contentEquals("1") && guide.getStatue().contentEquals("Enabled") && !AppUtils.isGuideShown(Integer.parseInt(guide.getUniqueId()))) {
                    filtered.add(guide);
                }
            }
        }

        if (!filtered.isEmpty()) {
            // Sequence ids are compared as numbers, not text, so "9" sorts before "10".
            Collections.sort(filtered, (first, second) -> Integer.valueOf(first.getSequenceId()).compareTo(Integer.valueOf(second.getSequenceId())));
            guideAnchorLayout.post(() -> showGuideOverlay(this, filtered));
        }
    }

    /**
     * Reuses the parsed data and renders at once when it exists; only when the static cache is
     * null does a new parse start, with a progress dialog.
     */
    private void refreshDiscoverData() {
        if (discoverData != null) {
            renderDiscover();
            return;
        }
        loadDiscoverData();
    }

    /**
     * A non-empty cached lesson XML is applied. A null or empty cache ends in the login dialog,
     * and no discover rendering starts on that path.
     */
    private void loadUpdateFromCache() {
        String cachedXml = Classes.preferences.getCacheHome();

        if (cachedXml != null && !cachedXml.isEmpty()) {
            applyUpdate(cachedXml);
            return;
        }

        new DialogHelper().showLoginDialog(this, true);
    }

    private void loadHomeContent() {
        try {
            // With no lessons in memory, the cached lesson list XML is parsed first. Its applyUpdate
            // path renders the discover page itself, so refresh is not called here.
            if (LessonManager.Companion.getLessons().isEmpty()) {
                loadUpdateFromCache();
                return;
            }
            refreshDiscoverData();
            showGuides();
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ExploreActivity3", e);
        }
    }

    /**
     * Rebuilds every section from discoverData, or does nothing when it is null. Each call makes
     * new layout managers and adapters, so it can run again after the data changes. Sections that
     * depend on lessons read LessonManager's current list. Banner lists are shuffled in place, so
     * their order in the static cache changes on every render.
     */
    private void renderDiscover() {
        if (discoverData != null) {

            // One decoration instance is added to the might-like grid, the journey grid and both
            // category grids.
            SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(this, DimenIds.itemSpacing);

            // Categories
            categoriesRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            // The icon row shows every parsed category, including the id "18" that the grids below
            // leave out.
            categoriesRecycler.setAdapter(new CategoryIconAdapter(this, discoverData.getCategories()));

            // Top banners
            if (discoverData.getTopBanners() != null && !discoverData.getTopBanners().isEmpty()) {
                topBannerSlider.setVisibility(View.VISIBLE);
                BannerSliderAdapter bannerSliderAdapter = new BannerSliderAdapter(this);
                Collections.shuffle(discoverData.getTopBanners());
                bannerSliderAdapter.setBanners(discoverData.getTopBanners());

                // With more than one banner, the slider auto-cycles with a simple transform; with
                // exactly one, the adapter is set with false and no cycle starts. The four banner
                // blocks below follow the same rule.
                if (bannerSliderAdapter.getCount() > 1) {
                    topBannerSlider.setSliderAdapter(bannerSliderAdapter);
                    topBannerSlider.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
                    topBannerSlider.startAutoCycle();
                } else {
                    topBannerSlider.setSliderAdapter(bannerSliderAdapter, false);
                }
            } else {
                topBannerSlider.setVisibility(View.GONE);
            }

            // In-progress lessons
            inProgressRecycler.setLayoutManager(new LinearLayoutManager(this));
            inProgressLessons = new LessonProgressStore().getRecentLessons(this);
            List<Lesson> displayLessons = new ArrayList<>();

            // Only the first three recent lessons are shown. For example, with five recent
            // lessons, rows 1 to 3 appear, while the see-more link still sends all five.
            if (inProgressLessons.size() > 3) {
                displayLessons.addAll(inProgressLessons.subList(0, 3));
            } else {
                displayLessons.addAll(inProgressLessons);
            }

            // Row settings shared by the four LessonAdapter lists: visible, not completed, not
            // enabled, not expanded, and opening LessonActivityEnum. The title is the section's
            // event key, and the player callback routes row taps to this section's handler.
            LessonState lessonState = new LessonState();
            lessonState.setVisible(true);
            lessonState.setCompleted(false);
            lessonState.setEnabled(false);
            lessonState.setActivity(ActivitiesNameEnum.LessonActivityEnum);
            lessonState.setTitle("avc_discover_lisinprog");
            lessonState.setExpanded(false);
            lessonState.setPlayer((lesson, position) -> onInProgressLessonClick(lesson, position));

            inProgressAdapter = new LessonAdapter(this, displayLessons, lessonState);
            inProgressRecycler.setAdapter(inProgressAdapter);

            // Daily lesson pick
            Random random = new Random();
            // The random pick is skipped when no lessons are loaded, because Random.nextInt throws
            // IllegalArgumentException on a bound of zero. The random pick is only a default; an
            // eligible pod day below replaces it.
            if (!LessonManager.Companion.getLessons().isEmpty()) {
                // nextInt(size) gives an index from 0 to size - 1, so with 120 loaded lessons any
                // index from 0 to 119 can be chosen.
                int randomIndex = random.nextInt(LessonManager.Companion.getLessons().size());
                dailyLesson = LessonManager.Companion.getLessons().get(randomIndex);
            }

            // A pod day overrides the random pick. With several eligible entries, the list is
            // shuffled in place first, so the choice varies between renders; then the first
            // entry's PodCode is looked up. Whatever that lookup returns replaces the random pick.
            if (!discoverData.getPodDays().isEmpty()) {
                if (discoverData.getPodDays().size() > 1) {
                    Collections.shuffle(discoverData.getPodDays());
                }

                PodDayItem podDayItem = discoverData.getPodDays().get(0);
                dailyLesson = new LessonManager().findLessonByNumber(podDayItem.getPodCode());
            }

            // Daily lesson UI
            if (dailyLesson != null) {
                AppUtils.loadCachedJpg(lessonImage, Classes.getImageUrl(dailyLesson.getNumber()), dailyLesson.getNumber());
                lessonTitleText.setText(new TextHelper().stripHtml(dailyLesson.getTitle()));
                lessonCategoryText.setText(dailyLesson.getCategory());
                lessonDescriptionText.setText(dailyLesson.getDescription());

                try {
                    // Fills one icon per level: "2" fills icons 1 and 2 and leaves icon 3
                    // unchanged, while "0" or a negative value fills none. Null, empty, the text
                    // "null" in any case, or a non-number leave the icons as they were. Icons are
                    // only ever set to filled here, never reset.
                    if (dailyLesson.getComplexity() != null && !dailyLesson.getComplexity().isEmpty() && !dailyLesson.getComplexity().toLowerCase().contentEquals("null")) {
                        int complexityLevel = Integer.parseInt(dailyLesson.getComplexity());

                        if (complexityLevel > 0) {
                            complexityIcon1.setImageResource(DrawableIds.complexityFilled);

                            if (complexityLevel >= 2) {
                                complexityIcon2.setImageResource(DrawableIds.complexityFilled);
                            }

                            if (complexityLevel >= 3) {
                                complexityIcon3.setImageResource(DrawableIds.complexityFilled);
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // keep the default complexity icons
                }

                // The label and duration are set whatever the complexity parse did.
                complexityText.setText(new LessonManager().getComplexityLabel(this, dailyLesson.getComplexity()));
                String durationPrefix = getString(StringIds.durationLabel) + " ";
                // The result is the duration label string, a space, then
                // LessonManager.trimDuration applied to the lesson's duration.
                String durationLabel = durationPrefix + new LessonManager().trimDuration(dailyLesson.getDuration());
                durationText.setText(durationLabel);
            }

            // Must have
            if (discoverData.getMustHave() != null && !discoverData.getMustHave().isEmpty()) {
                mustHaveLayout.setVisibility(View.VISIBLE);
                PromoItem mustHaveItem = discoverData.getMustHave().get(0);
                String avatarUrl = mustHaveItem.getAvatar();

                // The extension test is case-sensitive, so only lowercase ".svg" takes the URI
                // loader; an avatar URL with no dot takes the plain image loader.
                if (avatarUrl.endsWith(".svg")) {
                    AppUtils.loadImageUri(mustHaveImage, avatarUrl);
                } else {
                    AppUtils.loadImage(mustHaveImage, avatarUrl);
                }

                mustHaveLayout.setOnClickListener(view -> onMustHaveClick(mustHaveItem, view));
            } else {
                mustHaveLayout.setVisibility(View.GONE);
            }

            // Might like playlists
            List<Playlist> playlists = new ArrayList<>();

            // Keeps the journey playlists whose id is in the ML list. The outer loop runs over
            // journey playlists, so the output follows journey order, not ML order: with journey
            // A, B, C and ML ids C, A, the grid shows A then C. An id listed twice in ML adds its
            // playlist twice.
            for (Playlist playlist : discoverData.getJourney().getPlaylists()) {
                if (playlist != null) {
                    for (String mlId : discoverData.getMlIds()) {
                        if (playlist.getId() != null && playlist.getId().contentEquals(mlId)) {
                            playlists.add(playlist);
                        }
                    }
                }
            }

            // Two-column grid; the journey banners go to the adapter together with the event key.
            mightLikeRecycler.setLayoutManager(new GridLayoutManager(this, 2));
            mightLikeRecycler.setAdapter(new PlaylistAdapter(this, playlists, discoverData.getJourney().getBanners(), "avc_discover_mightlike", false));
            mightLikeRecycler.addItemDecoration(spaceItemDecoration);

            // The section is hidden when no playlist matched, although the adapter was still set.
            if (!playlists.isEmpty()) {
                mightLikeLayout.setVisibility(View.VISIBLE);
            } else {
                mightLikeLayout.setVisibility(View.GONE);
            }

            // Exclusive lessons
            exclusiveRecycler.setLayoutManager(new LinearLayoutManager(this));
            exclusiveLessons = new LessonManager().getSuggestedLessons(this);
            List<Lesson> exclusiveDisplayLessons = new ArrayList<>();

            // Capped at five rows; for example, twelve suggestions show the first five.
            if (exclusiveLessons.size() > 5) {
                exclusiveDisplayLessons.addAll(exclusiveLessons.subList(0, 5));
            } else {
                exclusiveDisplayLessons.addAll(exclusiveLessons);
            }

            LessonState exclusiveLessonState = new LessonState();
            exclusiveLessonState.setVisible(true);
            exclusiveLessonState.setCompleted(false);
            exclusiveLessonState.setEnabled(false);
            exclusiveLessonState.setActivity(ActivitiesNameEnum.LessonActivityEnum);
            exclusiveLessonState.setTitle("avc_discover_exclusive");
            exclusiveLessonState.setExpanded(false);
            exclusiveLessonState.setPlayer((lesson, position) -> onExclusiveLessonClick(lesson, position));

            exclusiveAdapter = new LessonAdapter(this, exclusiveDisplayLessons, exclusiveLessonState);
            exclusiveRecycler.setAdapter(exclusiveAdapter);

            // Exclusive banners
            if (discoverData.getExclusiveBanners() != null && !discoverData.getExclusiveBanners().isEmpty()) {
                exclusiveBannerSlider.setVisibility(View.VISIBLE);
                BannerSliderAdapter exclusiveBannerAdapter = new BannerSliderAdapter(this);
                Collections.shuffle(discoverData.getExclusiveBanners());
                exclusiveBannerAdapter.setBanners(discoverData.getExclusiveBanners());

                if (exclusiveBannerAdapter.getCount() > 1) {
                    exclusiveBannerSlider.setSliderAdapter(exclusiveBannerAdapter);
                    exclusiveBannerSlider.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
                    exclusiveBannerSlider.startAutoCycle();
                } else {
                    exclusiveBannerSlider.setSliderAdapter(exclusiveBannerAdapter, false);
                }
            } else {
                exclusiveBannerSlider.setVisibility(View.GONE);
            }

            // Level lessons
            levelRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            levelLessons = new LessonManager().getLessonsByLevel(this);
            List<Lesson> levelDisplayLessons = new ArrayList<>();

            // Capped at ten. This uses the other LessonAdapter, in app.adapter, which takes an
            // event key and false in place of a LessonState.
            if (levelLessons.size() > 10) {
                levelDisplayLessons.addAll(levelLessons.subList(0, 10));
            } else {
                levelDisplayLessons.addAll(levelLessons);
            }

            levelRecycler.setAdapter(new app.adapter.LessonAdapter(this, levelDisplayLessons, "avc_discover_level", false));

            // Most listened lessons
            mostListenedRecycler.setLayoutManager(new LinearLayoutManager(this));
            List sortedLessons = new LessonManager().getSortedLessons();
            List<Lesson> mostListenedDisplayLessons = new ArrayList<>();

            // Shows the first three of LessonManager.getSortedLessons, in that method's order.
            if (sortedLessons.size() > 3) {
                mostListenedDisplayLessons.addAll(sortedLessons.subList(0, 3));
            } else {
                mostListenedDisplayLessons.addAll(sortedLessons);
            }

            LessonState mostListenedLessonState = new LessonState();
            mostListenedLessonState.setVisible(true);
            mostListenedLessonState.setCompleted(false);
            mostListenedLessonState.setEnabled(false);
            mostListenedLessonState.setExpanded(false);
            mostListenedLessonState.setTitle("avc_discover_mostlistened");
            mostListenedLessonState.setActivity(ActivitiesNameEnum.LessonActivityEnum);
            mostListenedLessonState.setPlayer((lesson, position) -> onMostListenedLessonClick(lesson, position));

            mostListenedAdapter = new LessonAdapter(this, mostListenedDisplayLessons, mostListenedLessonState);
            mostListenedRecycler.setAdapter(mostListenedAdapter);

            // Most listened banners
            if (discoverData.getMostListenedBanners() != null && !discoverData.getMostListenedBanners().isEmpty()) {
                mostListenedBannerSlider.setVisibility(View.VISIBLE);
                BannerSliderAdapter mostListenedBannerAdapter = new BannerSliderAdapter(this);
                Collections.shuffle(discoverData.getMostListenedBanners());
                mostListenedBannerAdapter.setBanners(discoverData.getMostListenedBanners());

                if (mostListenedBannerAdapter.getCount() > 1) {
                    mostListenedBannerSlider.setSliderAdapter(mostListenedBannerAdapter);
                    mostListenedBannerSlider.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
                    mostListenedBannerSlider.startAutoCycle();
                } else {
                    mostListenedBannerSlider.setSliderAdapter(mostListenedBannerAdapter, false);
                }
            } else {
                mostListenedBannerSlider.setVisibility(View.GONE);
            }

            // Editor picks
            editorPickRecycler.setLayoutManager(new LinearLayoutManager(this));
            List<Lesson> editorPickLessons = new ArrayList<>();

            // Each editor pick id is looked up among the loaded lessons and added in XML order,
            // one row per id; no cap applies here.
            if (discoverData.getEditorPickIds() != null && !discoverData.getEditorPickIds().isEmpty()) {
                for (String lessonId : discoverData.getEditorPickIds()) {
                    editorPickLessons.add(new LessonManager().findLessonByNumber(lessonId));
                }
            }

            LessonState editorPickLessonState = new LessonState();
            editorPickLessonState.setVisible(true);
            editorPickLessonState.setCompleted(false);
            editorPickLessonState.setEnabled(false);
            editorPickLessonState.setTitle("avc_discover_editorpick");
            editorPickLessonState.setExpanded(false);
            editorPickLessonState.setActivity(ActivitiesNameEnum.LessonActivityEnum);
            editorPickLessonState.setPlayer((lesson, position) -> onEditorPickLessonClick(lesson, position));

            editorPickAdapter = new LessonAdapter(this, editorPickLessons, editorPickLessonState);
            editorPickRecycler.setAdapter(editorPickAdapter);

            // Editor pick banners
            if (discoverData.getEditorPickBanners() != null && !discoverData.getEditorPickBanners().isEmpty()) {
                editorPickBannerSlider.setVisibility(View.VISIBLE);
                BannerSliderAdapter editorPickBannerAdapter = new BannerSliderAdapter(this);
                Collections.shuffle(discoverData.getEditorPickBanners());
                editorPickBannerAdapter.setBanners(discoverData.getEditorPickBanners());

                if (editorPickBannerAdapter.getCount() > 1) {
                    editorPickBannerSlider.setSliderAdapter(editorPickBannerAdapter);
                    editorPickBannerSlider.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
                    editorPickBannerSlider.startAutoCycle();
                } else {
                    editorPickBannerSlider.setSliderAdapter(editorPickBannerAdapter, false);
                }
            } else {
                editorPickBannerSlider.setVisibility(View.GONE);
            }

            // Journey playlists
            journeyRecycler.setLayoutManager(new GridLayoutManager(this, 2));
            // Shows all journey playlists in a two-column grid, with an empty event key.
            journeyRecycler.setAdapter(new PlaylistAdapter(this, discoverData.getJourney().getPlaylists(), discoverData.getJourney().getBanners(), "", false));
            journeyRecycler.addItemDecoration(spaceItemDecoration);

            // Category "18" is shown as the featured card instead of in the grid
            List<Category> otherCategories = new ArrayList<>();

            // Every category except id "18" goes to the grids. The "18" category becomes
            // featuredCategory; if several share that id, the last one wins, and if none does,
            // featuredCategory keeps its earlier value.
            for (Category category : discoverData.getCategories()) {
                if (!category.getId().contentEquals("18")) {
                    otherCategories.add(category);
                    continue;
                }
                featuredCategory = category;
            }

            List<Category> topCategories = new ArrayList<>();
            List<Category> bottomCategories = new ArrayList<>();

            // The first eight go to the top grid and the rest to the bottom one. Eleven categories
            // split into eight and three, and eight or fewer leave the bottom grid empty.
            for (int i = 0; i < otherCategories.size(); i++) {
                if (i < 8) {
                    topCategories.add(otherCategories.get(i));
                } else {
                    bottomCategories.add(otherCategories.get(i));
                }
            }

            topCategoriesRecycler.setLayoutManager(new GridLayoutManager(this, 2));
            bottomCategoriesRecycler.setLayoutManager(new GridLayoutManager(this, 2));
            topCategoriesRecycler.setAdapter(new CategoryAdapter(this, topCategories));
            bottomCategoriesRecycler.setAdapter(new CategoryAdapter(this, bottomCategories));
            topCategoriesRecycler.addItemDecoration(spaceItemDecoration);
            bottomCategoriesRecycler.addItemDecoration(spaceItemDecoration);

            // Featured category card
            if (!featuredCategory.getAvatar().isEmpty()) {
                categoryAvatarCard.setVisibility(View.VISIBLE);

                // The same extension rule applies here.
                if (featuredCategory.getAvatar().endsWith(".svg")) {
                    AppUtils.loadImageUri(categoryAvatarImage, featuredCategory.getAvatar());
                } else {
                    AppUtils.loadImage(categoryAvatarImage, featuredCategory.getAvatar());
                }
            } else {
                categoryAvatarCard.setVisibility(View.GONE);
            }

            // Bottom banners
            if (discoverData.getBottomBanners() != null && !discoverData.getBottomBanners().isEmpty()) {
                // Visibility is toggled on bottomBannerCard, not on the slider, so the whole card
                // disappears when there are no bottom banners.
                bottomBannerCard.setVisibility(View.VISIBLE);
                BannerSliderAdapter bottomBannerAdapter = new BannerSliderAdapter(this);
                Collections.shuffle(discoverData.getBottomBanners());
                bottomBannerAdapter.setBanners(discoverData.getBottomBanners());

                if (bottomBannerAdapter.getCount() > 1) {
                    bottomBannerSlider.setSliderAdapter(bottomBannerAdapter);
                    bottomBannerSlider.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
                    bottomBannerSlider.startAutoCycle();
                } else {
                    bottomBannerSlider.setSliderAdapter(bottomBannerAdapter, false);
                }
            } else {
                bottomBannerCard.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles a lesson list XML, here the cached copy. It shows guides first and writes the XML
     * back to the cache before parsing, so the cache keeps it even if parsing fails. It then
     * parses the XML with SuggestionRepository. The lessons are sorted by number and reordered so
     * free lessons lead; the result becomes LessonManager's list, and the discover page is
     * refreshed. A null update or null lesson list stops after the cache write and leaves the
     * lessons unset.
     */
    private void applyUpdate(String xml) {
        showGuides();
        Classes.preferences.setCacheHome(xml);

        try {
            GarvoDexUpdate update = new SuggestionRepository().parseGarvoDexUpdate(xml);

            if (update != null) {
                List<Lesson> lessons = update.getLessons();

                if (lessons != null) {
                    // Sorts in place on the list returned by the update, using the natural
                    // ordering of each lesson's number.
                    Collections.sort(lessons, (first, second) -> first.getNumber().compareTo(second.getNumber()));

                    // Free lessons go first, keeping their order
                    List<Lesson> orderedLessons = new ArrayList<>();
                    // Insertion index for the next free lesson. Only the exact lowercase type
                    // "free" counts. Free lessons are inserted at this growing index while others
                    // are appended, which keeps both groups in sorted order: sorted A (free), B
                    // (paid), C (free) becomes A, C, B.
                    int position = 0;

                    for (Lesson lesson : lessons) {
                        if (lesson.getType().contentEquals("free")) {
                            orderedLessons.add(position, lesson);
                            position++;
                            continue;
                        }
                        orderedLessons.add(lesson);
                    }

                    LessonManager.Companion.setLessons(orderedLessons);
                    // Called only after the new list is set, because the render reads lessons for
                    // the daily pick and editor picks.
                    refreshDiscoverData();
                }
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ExploreActivity6", e);
        }
    }

    /**
     * Looks up every view before wiring listeners, because the listeners and renderDiscover use
     * these fields. The greeting text is built once here and reused as the level page title, so
     * that title reflects the level at bind time.
     */
    private void bindViews() {
        searchEditText = findViewById(ResourceIds.searchEditText);
        searchButton = findViewById(ResourceIds.searchButton);
        searchIconButton = findViewById(ResourceIds.searchIconButton);
        scrollView = findViewById(ResourceIds.scrollView);
        categoriesRecycler = findViewById(ResourceIds.categoriesRecycler);
        guideAnchorLayout = findViewById(ResourceIds.guideAnchorLayout);
        cardsLayout = findViewById(ResourceIds.cardsLayout);
        topBannerSlider = findViewById(ResourceIds.topBannerSlider);
        exclusiveBannerSlider = findViewById(ResourceIds.exclusiveBannerSlider);
        mostListenedBannerSlider = findViewById(ResourceIds.mostListenedBannerSlider);
        editorPickBannerSlider = findViewById(ResourceIds.editorPickBannerSlider);
        bottomBannerSlider = findViewById(ResourceIds.bottomBannerSlider);
        inProgressRecycler = findViewById(ResourceIds.inProgressRecycler);
        lessonImage = findViewById(ResourceIds.lessonImage);
        lessonTitleText = findViewById(ResourceIds.lessonTitleText);
        lessonCategoryText = findViewById(ResourceIds.lessonCategoryText);
        lessonDescriptionText = findViewById(ResourceIds.lessonDescriptionText);
        complexityIcon1 = findViewById(ResourceIds.complexityIcon1);
        complexityIcon2 = findViewById(ResourceIds.complexityIcon2);
        complexityIcon3 = findViewById(ResourceIds.complexityIcon3);
        complexityText = findViewById(ResourceIds.complexityText);
        durationText = findViewById(ResourceIds.durationText);
        mustHaveImage = findViewById(ResourceIds.mustHaveImage);
        mustHaveLayout = findViewById(ResourceIds.mustHaveLayout);
        mightLikeRecycler = findViewById(ResourceIds.mightLikeRecycler);
        mightLikeLayout = findViewById(ResourceIds.mightLikeLayout);
        levelRecycler = findViewById(ResourceIds.levelRecycler);
        exclusiveRecycler = findViewById(ResourceIds.exclusiveRecycler);
        mostListenedRecycler = findViewById(ResourceIds.mostListenedRecycler);
        editorPickRecycler = findViewById(ResourceIds.editorPickRecycler);
        journeyRecycler = findViewById(ResourceIds.journeyRecycler);
        categoryAvatarCard = findViewById(ResourceIds.categoryAvatarCard);
        categoryAvatarImage = findViewById(ResourceIds.categoryAvatarImage);
        topCategoriesRecycler = findViewById(ResourceIds.topCategoriesRecycler);
        bottomCategoriesRecycler = findViewById(ResourceIds.bottomCategoriesRecycler);
        showAllCategoriesText = findViewById(ResourceIds.showAllCategoriesText);
        levelsLinkText = findViewById(ResourceIds.levelsLinkText);
        inProgressMoreText = findViewById(ResourceIds.inProgressMoreText);
        levelsHeaderText = findViewById(ResourceIds.levelsHeaderText);
        podDayLayout = findViewById(ResourceIds.podDayLayout);
        exclusiveMoreText = findViewById(ResourceIds.exclusiveMoreText);
        levelMoreText = findViewById(ResourceIds.levelMoreText);
        userGreetingText = findViewById(ResourceIds.userGreetingText);
        bottomBannerCard = findViewById(ResourceIds.bottomBannerCard);
        downloadButton = findViewById(ResourceIds.downloadButton);

        // The greeting is the level label, then " : ", then the level name from UserManager.
        String levelPrefix = getString(StringIds.levelLabel) + " : ";
        String userLevelText = levelPrefix + new UserManager().getLevelName(this);
        userGreetingText.setText(userLevelText);

        searchButton.setOnClickListener(view -> onSearchButtonClick(view));
        searchEditText.setOnEditorActionListener((view, actionId, event) -> onSearchEditorAction(view, actionId, event));
        searchIconButton.setOnClickListener(view -> openSearchFromIcon(view));
        showAllCategoriesText.setOnClickListener(view -> onShowAllCategoriesClick(view));
        levelsLinkText.setOnClickListener(view -> onLevelsLinkClick(view));
        inProgressMoreText.setOnClickListener(view -> onInProgressMoreClick(view));
        podDayLayout.setOnClickListener(view -> onDailyLessonClick(view));
        exclusiveMoreText.setOnClickListener(view -> onExclusiveMoreClick(view));
        // The lambda captures userLevelText, so the levels page title is the text computed above.
        levelMoreText.setOnClickListener(view -> openLevelsPage(userLevelText, view));
        categoryAvatarCard.setOnClickListener(view -> openFeaturedCategory(view));
        downloadButton.setOnClickListener(view -> onDownloadClick(view));
    }

    /**
     * Order matters: the layout must be set before bindViews finds the views, and the lesson list
     * is ensured before the discover render that needs it. The info task and the onboarding check
     * start only after that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityExplore);
        // Classes.appContext points at this activity here and again on resume, so it follows
        // whichever instance was last created or resumed.
        Classes.appContext = this;
        bindViews();
        loadHomeContent();
        startDiscoverTask();
        showOnboarding();
    }

    /**
     * Runs on every return to the screen: it refreshes the server status icon, highlights the
     * explore item in the bottom navigation at 30 dp, applies the bottom bar insets and rechecks
     * the download queue.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Classes.appContext = this;
        setupServerStatusView(this, (ImageView) findViewById(ResourceIds.serverStatusImage));
        getNavTxtExplore().setTextColor(ContextCompat.getColor(this, ColorIds.textPrimary));
        getNavImgExplore().setLayoutParams(new LinearLayout.LayoutParams(AppUtils.dpToPx(30, this), AppUtils.dpToPx(30, this)));
        getNavImgExplore().setImageResource(DrawableIds.navIcon);
        new UiUtils().applyBottomBarInsets(this, findViewById(ResourceIds.contentRoot), getLlContainer(), getBottomNavHolder());
        updateDownloadButton();
    }
}
