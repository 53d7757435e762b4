/*
 * Shows a list of lessons, either taken from the global lesson set and filtered by a category, or
 * taken from a list passed in the launching intent. Each reload hides the list, filters and sorts
 * on a single background thread, then posts the result to the UI thread. There showLessons mixes
 * banner placeholder items into the list and builds a fresh adapter. The fields category, lessons
 * and sortType decide what each load produces. A promo strip at the top mirrors the lesson held in
 * AppConfig and lets the user toggle its playback or go to the plans screen.
 */
package com.solsanor.garvodex;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.BillingPlans;
import app.calendar.LessonState;
import app.database.DatabaseDownloadHelper;
import app.database.LessonProgressStore;
import app.home.BaseActivity;
import app.home2.LessonAdapter;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;
import app.sheet.SortFilterSheet;

import com.garvodex.base.model.Category;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.model.PodcastListBanner;
import com.garvodex.base.utils.ActivitiesNameEnum;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.LessonManager;
import com.garvodex.base.utils.MediaPlaybackHelper;
import com.garvodex.base.utils.TextHelper;
import com.garvodex.base.utils.UiUtils;
import com.garvodex.base.utils.UserManager;
import com.garvodex.purchase.activities.PlansActivity;
import com.github.ybq.android.spinkit.SpinKitView;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.PlaylistAdder;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends BaseActivity
{
    /**
     * Null when the intent carried "lessons" instead of "cat"; loadLessons and updateTitle both
     * branch on this, choosing between category filtering and the passed list.
     */
    Category category;
    /**
     * The list passed in the intent, read only when category is null; loadLessons copies it before
     * working, so it keeps its received order and never gains banner items.
     */
    List<Lesson> lessons = new ArrayList<>();
    /**
     * Used as the title only when there is no category.
     */
    private String pageTitle = "";

    // Views
    TextView categoriesLabel;
    TextView lessonesLabel;
    LinearLayout headerRow;
    LinearLayout sortRow;
    LinearLayout promoLayout;
    RoundedImageView categoryImage;
    TextView promoTitle;
    TextView descriptionText;
    RelativeLayout planBanner;
    ImageView planIcon;
    ImageButton favoriteButton;
    ImageButton searchButton;
    ImageButton sortButton;
    RecyclerView lessonList;
    TextView titleText;
    ImageButton closeButton;
    SpinKitView loadingView;
    TextView emptyText;
    ImageButton filterButton;
    RelativeLayout topBar;
    RelativeLayout middleBar;
    RelativeLayout bottomBar;
    TextView leftLabel;
    TextView rightLabel;
    TextView centerLabel;

    // Lesson display
    LessonAdapter lessonAdapter;
    /**
     * One worker thread, so loads run one at a time in the order they were queued; a sort change
     * made during a load is applied after that load finishes.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    // Sort
    Classes.FilterTypes sortType = Classes.FilterTypes.avcSortEslNumber;

    /**
     * Reloads only on a real change of sort type, so picking the same entry in the sheet costs
     * nothing.
     */
    private void setSortType(Classes.FilterTypes type)
    {
        if (sortType != type)
        {
            sortType = type;
            reloadLessons();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityMain);
        // Set again in onResume, so the static context points at whichever activity was shown most
        // recently.
        Classes.appContext = this;

        // "cat" takes priority over "lessons"; with neither extra, the first entry of
        // Classes.getCategories(true) is used, so category is non-null on that path.
        if (getIntent().hasExtra("cat"))
            category = (Category) getIntent().getSerializableExtra("cat");
        else if (getIntent().hasExtra("lessons"))
            lessons = (List<Lesson>) getIntent().getSerializableExtra("lessons");
        else
            category = Classes.getCategories(true).get(0);

        if (getIntent().hasExtra("pageTitle"))
            pageTitle = getIntent().getStringExtra("pageTitle");

        // initViews must run first because updateTitle and reloadLessons both use views it
        // assigns.
        initViews();
        updateTitle();
        reloadLessons();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Classes.appContext = this;
        setupServerStatusView(this, (ImageView) findViewById(ResourceIds.serverStatusIcon));
        new UiUtils().applyBottomBarInsets(this, findViewById(ResourceIds.mainBottomNav), getLlContainer(), getBottomNavHolder());

        // With no lessons loaded globally, the whole task is cleared and HomeActivity is started
        // in its place; finishAffinity also finishes this activity.
        if (LessonManager.Companion.getLessons().isEmpty())
        {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            finishAffinity();
            startActivity(intent);
        }

        // The promo strip is shown only when the current podcast can be played and a current
        // lesson exists; otherwise it is hidden.
        if (AppUtils.canPlayCurrentPodcast() && AppConfig.accessor.getLesson() != null)
        {
            AppConfig.Companion accessor = AppConfig.accessor;
            promoLayout.setVisibility(View.VISIBLE);
            promoTitle.setText(new TextHelper().stripHtml(accessor.getLesson().getTitle()));
            descriptionText.setText(accessor.getLesson().getDescription());
            AppUtils.loadCachedJpg(categoryImage, Classes.getImageUrl(accessor.getLesson().getNumber()), accessor.getLesson().getNumber());

            // The play/pause icon is updated only when a media player exists and the lesson is
            // free or the user has ESL permission; otherwise the icon keeps whatever it showed
            // before.
            if (accessor.getMediaPlayer() != null && (accessor.getLesson().getType().contentEquals("free") || new UserManager().hasEslLessonPermission(this)))
            {
                if (new MediaPlaybackHelper().isPlaying())
                    planIcon.setImageResource(DrawableIds.pauseIcon);
                else
                    planIcon.setImageResource(DrawableIds.playIcon);
            }
        }
        else
            promoLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy()
    {
        executor.shutdown();
        super.onDestroy();
    }

    private void initViews()
    {
        categoriesLabel = (TextView) findViewById(ResourceIds.categoriesLabel);
        lessonesLabel = (TextView) findViewById(ResourceIds.lessonesLabel);
        headerRow = (LinearLayout) findViewById(ResourceIds.headerRow);
        sortRow = (LinearLayout) findViewById(ResourceIds.sortRow);
        promoLayout = (LinearLayout) findViewById(ResourceIds.promoLayout);
        categoryImage = (RoundedImageView) findViewById(ResourceIds.categoryImage);
        promoTitle = (TextView) findViewById(ResourceIds.promoTitle);
        descriptionText = (TextView) findViewById(ResourceIds.descriptionText);
        planBanner = (RelativeLayout) findViewById(ResourceIds.planBanner);
        planIcon = (ImageView) findViewById(ResourceIds.planIcon);
        favoriteButton = (ImageButton) findViewById(ResourceIds.favoriteButton);
        searchButton = (ImageButton) findViewById(ResourceIds.searchButton);
        sortButton = (ImageButton) findViewById(ResourceIds.sortButton);
        lessonList = (RecyclerView) findViewById(ResourceIds.recyclerList);
        titleText = (TextView) findViewById(ResourceIds.titleText);
        closeButton = (ImageButton) findViewById(ResourceIds.backButton);
        loadingView = (SpinKitView) findViewById(ResourceIds.loadingView);
        emptyText = (TextView) findViewById(ResourceIds.emptyText);
        filterButton = (ImageButton) findViewById(ResourceIds.filterButton);
        topBar = (RelativeLayout) findViewById(ResourceIds.topBar);
        middleBar = (RelativeLayout) findViewById(ResourceIds.middleBar);
        bottomBar = (RelativeLayout) findViewById(ResourceIds.bottomBar);
        leftLabel = (TextView) findViewById(ResourceIds.leftLabel);
        rightLabel = (TextView) findViewById(ResourceIds.rightLabel);
        centerLabel = (TextView) findViewById(ResourceIds.centerLabel);

        // Same gray tint on the three toolbar icons.
        favoriteButton.setColorFilter(Color.parseColor("#5f5f5f"));
        searchButton.setColorFilter(Color.parseColor("#5f5f5f"));
        sortButton.setColorFilter(Color.parseColor("#5f5f5f"));
        // Selecting the TextView is what lets a marquee ellipsize, if the layout sets one, scroll
        // the title.
        promoTitle.setSelected(true);

        filterButton.setOnClickListener(v -> showFilterDialog(v));
        closeButton.setOnClickListener(v -> onCloseClick(v));
        searchButton.setOnClickListener(v -> onSearchClick(v));
        categoriesLabel.setOnClickListener(v -> onCategoriesClick(v));
        lessonesLabel.setOnClickListener(v -> onLessonesClick(v));
        planBanner.setOnClickListener(v -> onPlanClick(v));
        // Reads the current lesson at tap time, so it follows any change made after onResume.
        promoLayout.setOnClickListener(v -> AppUtils.openLesson(v.getContext(), AppConfig.accessor.getLesson()));
    }

    private void onCloseClick(View v)
    {
        finish();
    }

    private void showFilterDialog(View v)
    {
        // The sheet starts at the current sort type and reports the chosen one back through
        // setSortType.
        SortFilterSheet popup = new SortFilterSheet(sortType, filter -> setSortType(filter));
        popup.show(getSupportFragmentManager(), "AddCollection");
    }

    private void onSearchClick(View v)
    {
        // Logged-out users see the login dialog instead of search.
        if (new UserManager().isLoggedOut(v.getContext()))
            new DialogHelper().showLoginDialog(v.getContext());
        else
        {
            Intent intent = new Intent(this, SearchActivity.class);
            // The category's old ID is passed only when browsing a category; a list passed through
            // the intent opens search without it.
            if (category != null)
                intent.putExtra("category", category.getOldID());
            startActivity(intent);
        }
    }

    private void onCategoriesClick(View v)
    {
        startActivity(new Intent(v.getContext(), CategorisActivity.class));
    }

    private void onLessonesClick(View v)
    {
        // The category is handed over through a static field, not an intent extra, and it is set
        // before startActivity.
        LessonesActivity.currentCategory = category;
        startActivity(new Intent(v.getContext(), LessonesActivity.class));
    }

    private void onPlanClick(View v)
    {
        // A free current lesson or ESL permission allows toggling playback, and permission alone
        // is enough even with no current lesson. Anyone else is sent to the plans screen.
        if ((AppConfig.accessor.getLesson() != null && AppConfig.accessor.getLesson().getType().contentEquals("free")) || new UserManager().hasEslLessonPermission(v.getContext()))
        {
            // Without a media player the tap does nothing, even for permitted users.
            if (AppConfig.accessor.getMediaPlayer() != null)
            {
                if (new MediaPlaybackHelper().isPlaying())
                {
                    new MediaPlaybackHelper().stopPlayback(this);
                    planIcon.setImageResource(DrawableIds.playIcon);
                }
                else
                {
                    new MediaPlaybackHelper().startPlayback(this, AppConfig.accessor.getLesson());
                    planIcon.setImageResource(DrawableIds.pauseIcon);
                }
            }
        }
        else
        {
            // The flag is cleared before the plans screen opens.
            BillingPlans.Companion.setBazaarFlag(false);
            startActivity(new Intent(v.getContext(), PlansActivity.class));
        }
    }

    private void onLessonClick(Lesson lesson, int position)
    {
        // The adapter and row position go to the dialog along with the lesson, so it can refer
        // back to the tapped row.
        new PlaylistAdder().showAddToPlaylistDialog(this, lesson, lessonAdapter, position, getSupportFragmentManager());
    }

    private void reloadLessons()
    {
        // The spinner stays up until showLessons swaps it back for the list.
        lessonList.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        // loadLessons reads sortType, category and lessons on the worker thread and returns to the
        // UI thread only through runOnUiThread.
        executor.execute(() -> loadLessons());
    }

    private void loadLessons()
    {
        if (category != null)
        {
            List<Lesson> tempLessons = new ArrayList<>();
            // The match key is the old ID, falling back to the name when that is empty, and cut at
            // the first "+". For example, "Business + Work" becomes "Business". Matching is a
            // case-insensitive substring test, so "Business" also keeps a lesson whose category is
            // "Small Business". Any key containing "all categories" keeps every lesson.
            String catName = category.getOldID();
            if (catName.isEmpty())
                catName = category.getName();
            if (catName.contains("+"))
                catName = catName.split("\\+")[0].trim();

            for (Lesson lesson : LessonManager.Companion.getLessons())
            {
                if (catName.toLowerCase().contains("all categories") || lesson.getCategory().toLowerCase().contains(catName.toLowerCase()))
                    tempLessons.add(lesson);
            }

            // Each branch sorts by the String getter's compareTo. Downloaded and Played instead
            // replace the list, and an unknown type leaves the filtered order unchanged.
            if (sortType == Classes.FilterTypes.avcSortEslNumber)
            {
                Collections.sort(tempLessons, (l1, l2) -> l1.getNumber().compareTo(l2.getNumber()));
            }
            else if (sortType == Classes.FilterTypes.avcSortEasy2Hard)
            {
                Collections.sort(tempLessons, (l1, l2) -> l1.getComplexity().compareTo(l2.getComplexity()));
            }
            else if (sortType == Classes.FilterTypes.avcSortHard2Easy)
            {
                // Lessons whose complexity is non-null and not the text "null" in any case go
                // first, in descending order; the rest follow in their filtered order. For
                // example, "3", null, "1", "NULL", "2" gives "3", "2", "1", then the null and
                // "NULL" lessons.
                List<Lesson> withValues = new ArrayList<>();
                List<Lesson> withoutValues = new ArrayList<>();
                for (Lesson lesson : tempLessons)
                {
                    if (lesson.getComplexity() != null && !lesson.getComplexity().toLowerCase().contentEquals("null"))
                        withValues.add(lesson);
                    else
                        withoutValues.add(lesson);
                }
                // Every lesson in withValues has a non-null complexity, so the -1 branch is not
                // reached from this partition.
                Collections.sort(withValues, (l1, l2) ->
                {
                    if (l1.getComplexity() != null)
                        return l2.getComplexity().compareTo(l1.getComplexity());
                    else
                        return -1;
                });
                tempLessons = new ArrayList<>();
                tempLessons.addAll(withValues);
                tempLessons.addAll(withoutValues);
            }
            else if (sortType == Classes.FilterTypes.avcSortShort2Long)
            {
                Collections.sort(tempLessons, (l1, l2) -> l1.getDuration().compareTo(l2.getDuration()));
            }
            else if (sortType == Classes.FilterTypes.avcSortLong2Short)
            {
                Collections.sort(tempLessons, (l1, l2) -> l2.getDuration().compareTo(l1.getDuration()));
            }
            else if (sortType == Classes.FilterTypes.avcSortDownloaded)
            {
                // The filtered list is discarded; the result is the completed downloads from the
                // database, filtered by the same category rule and kept in the order the helper
                // returns.
                tempLessons = new ArrayList<>();
                for (Lesson lesson : new DatabaseDownloadHelper().getCompletedLessons(MainActivity.this))
                {
                    if (catName.toLowerCase().contains("all categories") || lesson.getCategory().toLowerCase().contains(catName.toLowerCase()))
                        tempLessons.add(lesson);
                }
            }
            else if (sortType == Classes.FilterTypes.avcSortPlayed)
            {
                // Same as Downloaded, but the source is the recent lessons from the progress
                // store.
                tempLessons = new ArrayList<>();
                for (Lesson lesson : new LessonProgressStore().getRecentLessons(MainActivity.this))
                {
                    if (catName.toLowerCase().contains("all categories") || lesson.getCategory().toLowerCase().contains(catName.toLowerCase()))
                        tempLessons.add(lesson);
                }
            }
            else if (sortType == Classes.FilterTypes.avcSortMostViewed)
            {
                // The played count is parsed as an int and sorted from most to fewest.
                Collections.sort(tempLessons, (l1, l2) -> Integer.compare(Integer.parseInt(l2.getPlayed()), Integer.parseInt(l1.getPlayed())));
            }

            // A final alias is needed because tempLessons is reassigned above and the lambda needs
            // an effectively final variable.
            List<Lesson> finalLessons = tempLessons;
            runOnUiThread(() -> displaySortedLessons(finalLessons));
        }
        else
        {
            // Copying matters: sorting and the banner insertion in showLessons both change this
            // list, and working on the field itself would add more banners on every reload.
            List<Lesson> tempLessons = new ArrayList<>(lessons);

            if (sortType == Classes.FilterTypes.avcSortEslNumber)
            {
                Collections.sort(tempLessons, (l1, l2) -> l1.getNumber().compareTo(l2.getNumber()));
            }
            else if (sortType == Classes.FilterTypes.avcSortEasy2Hard)
            {
                Collections.sort(tempLessons, (l1, l2) -> l1.getComplexity().compareTo(l2.getComplexity()));
            }
            else if (sortType == Classes.FilterTypes.avcSortHard2Easy)
            {
                List<Lesson> withValues = new ArrayList<>();
                List<Lesson> withoutValues = new ArrayList<>();
                for (Lesson lesson : tempLessons)
                {
                    if (lesson.getComplexity() != null && !lesson.getComplexity().toLowerCase().contentEquals("null"))
                        withValues.add(lesson);
                    else
                        withoutValues.add(lesson);
                }
                Collections.sort(withValues, (l1, l2) ->
                {
                    if (l1.getComplexity() != null)
                        return l2.getComplexity().compareTo(l1.getComplexity());
                    else
                        return -1;
                });
                tempLessons = new ArrayList<>();
                tempLessons.addAll(withValues);
                tempLessons.addAll(withoutValues);
            }
            else if (sortType == Classes.FilterTypes.avcSortShort2Long)
            {
                Collections.sort(tempLessons, (l1, l2) -> l1.getDuration().compareTo(l2.getDuration()));
            }
            else if (sortType == Classes.FilterTypes.avcSortLong2Short)
            {
                Collections.sort(tempLessons, (l1, l2) -> l2.getDuration().compareTo(l1.getDuration()));
            }
            else if (sortType == Classes.FilterTypes.avcSortDownloaded)
            {
                // Keeps completed downloads whose number matches a lesson in the passed list. The
                // database object is added, not the passed one, and a number listed twice in
                // lessons adds the download twice.
                tempLessons = new ArrayList<>();
                for (Lesson lesson : new DatabaseDownloadHelper().getCompletedLessons(MainActivity.this))
                {
                    for (Lesson mainLesson : lessons)
                    {
                        if (lesson.getNumber().contentEquals(mainLesson.getNumber()))
                            tempLessons.add(lesson);
                    }
                }
            }
            else if (sortType == Classes.FilterTypes.avcSortPlayed)
            {
                // Same matching as Downloaded, using the recent lessons from the progress store.
                tempLessons = new ArrayList<>();
                for (Lesson lesson : new LessonProgressStore().getRecentLessons(MainActivity.this))
                {
                    for (Lesson mainLesson : lessons)
                    {
                        if (lesson.getNumber().contentEquals(mainLesson.getNumber()))
                            tempLessons.add(lesson);
                    }
                }
            }
            else if (sortType == Classes.FilterTypes.avcSortMostViewed)
            {
                Collections.sort(tempLessons, (l1, l2) -> Integer.compare(Integer.parseInt(l2.getPlayed()), Integer.parseInt(l1.getPlayed())));
            }

            List<Lesson> finalLessons = tempLessons;
            // Both display paths end in showLessons and differ only in name.
            runOnUiThread(() -> displayAllLessons(finalLessons));
        }
    }

    private void displaySortedLessons(List<Lesson> lessons)
    {
        showLessons(lessons);
    }

    private void displayAllLessons(List<Lesson> lessons)
    {
        showLessons(lessons);
    }

    private void showLessons(List<Lesson> lessons)
    {
        lessonList.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        // A new layout manager is set on each load, along with the new adapter below.
        lessonList.setLayoutManager(new LinearLayoutManager(this));

        // Insert banner placeholder items between the lessons
        try
        {
            // The list must be mutable, because banner items are inserted into it directly. Any
            // exception here, such as an index out of range when start is 0 or larger than the
            // list, is logged. The list is then shown with whatever banners were already inserted.
            PodcastListBanner banner = AppUtils.getPodcastListBanner();
            if (banner.getBanners().size() > 0 && lessons.size() > 0)
            {
                Lesson bannerLesson = new Lesson();
                bannerLesson.setBanner(true);
                // totalLessons is the count before any banners go in, while insert positions index
                // into the growing list.
                int totalLessons = new ArrayList<>(lessons).size();

                // In sequential mode each placeholder carries the full banner list; otherwise each
                // one gets a fresh getRandomBanner result.
                if (banner.isSequential())
                    bannerLesson.setBanners(banner.getBanners());
                else
                    bannerLesson.setBanners(banner.getRandomBanner());

                // The first banner goes at position start - 1, so start is 1-based.
                lessons.add(banner.getStart() - 1, bannerLesson);
                // Worked example with start 3, skip 2, step 4 and 10 lessons: the first banner
                // goes at index 2 and prevPos becomes 4. The loop places one at a random index in
                // 4..7, then moves prevPos to 8. Next it picks an index in 8..11, breaking if that
                // index is over 10. Then prevPos becomes 12 and the loop ends. A step of 0 or less
                // makes nextInt throw, and the catch below handles it.
                int prevPos = banner.getStart() + banner.getSkip() - 1;
                Random random = new Random();
                while (prevPos < totalLessons)
                {
                    int nextRange = prevPos + banner.getStep();
                    int insertPos = prevPos + random.nextInt(nextRange - prevPos);
                    if (insertPos > totalLessons)
                        break;
                    Lesson insertLesson = new Lesson();
                    insertLesson.setBanner(true);

                    if (banner.isSequential())
                        insertLesson.setBanners(banner.getBanners());
                    else
                        insertLesson.setBanners(banner.getRandomBanner());

                    prevPos = nextRange;
                    lessons.add(insertPos, insertLesson);
                }
            }
        }
        catch (Exception e)
        {
            new FileLogger().logError(e.getMessage(), "MainActivity2", e);
        }

        // The player callback sends taps on a lesson row to onLessonClick.
        LessonState lessonState = new LessonState();
        lessonState.setVisible(true);
        lessonState.setCompleted(true);
        lessonState.setActivity(ActivitiesNameEnum.LessonActivityEnum);
        lessonState.setPlayer((lesson, position) -> onLessonClick(lesson, position));
        // The adapter gets the same list, banner items included.
        lessonAdapter = new LessonAdapter(this, lessons, lessonState);
        lessonList.setAdapter(lessonAdapter);

        // Banners are inserted only into a non-empty list, so the empty text reflects whether any
        // lessons were found.
        if (lessons.size() > 0)
            emptyText.setVisibility(View.GONE);
        else
            emptyText.setVisibility(View.VISIBLE);
    }

    private void updateTitle()
    {
        // A category name takes precedence; the intent's pageTitle is used only for a passed list.
        if (category != null)
            titleText.setText(category.getName());
        else
            titleText.setText(pageTitle);
    }
}
