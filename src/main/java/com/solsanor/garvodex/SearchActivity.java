/*
 * Lesson search screen: typing a query or resuming the screen runs performSearch, which filters
 * all lessons by title on a single background thread and hands the matches to the UI thread in
 * matchedLessons. refreshFilteredList then narrows those matches by the filter's category,
 * complexity, duration, rating and completion choices, rebuilds the adapter and result count, and
 * copies the input text into SearchDetailActivity.highlightQuery. The filter can start from a
 * "category" intent extra and is replaced whenever the filter sheet applies a new one.
 */
package com.solsanor.garvodex;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.ActivitiesNameEnum;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.LessonManager;
import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.UiUtils;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.KeyboardVisibilityListener;
import com.solsanor.utils.LinkOpener;
import com.solsanor.utils.NetworkChecker;
import com.solsanor.utils.PlaylistAdder;

import app.home.BaseActivity;

import app.calendar.LessonState;

import app.home2.LessonAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.resources.LayoutIds;
import app.resources2.ResourceIds;

import app.sheet.CategoryFilterFragment;

import app.database.LessonProgressStore;

import filters.SearchFilter;

public class SearchActivity extends BaseActivity {
    RecyclerView resultsList;
    ImageButton searchButton;
    EditText searchInput;
    TextView emptyText;
    TextView resultCountText;
    ImageButton backButton;
    ImageButton filterButton;
    View filterIndicator;
    LessonAdapter adapter;
    /**
     * Latest unfiltered title matches; assigned only on the UI thread, and refreshFilteredList
     * copies it before filtering, so it keeps every match.
     */
    List matchedLessons = new ArrayList();
    List pendingLessons = new ArrayList();
    /**
     * A single thread runs searches one at a time in the order they were queued, so a later
     * query's results are published after an earlier one's.
     */
    ExecutorService searchExecutor = Executors.newSingleThreadExecutor();
    SearchFilter filter = new SearchFilter();
    /**
     * A query stored here is moved into the input on the next resume and then cleared, so it is
     * applied once.
     */
    public static String pendingSearch = "";

    /**
     * Every editor action, whatever its actionId, runs a search and is reported as handled.
     */
    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        performSearch();
        return true;
    }

    /**
     * Replacing the filter re-filters the current matches without searching again.
     */
    private void setFilter(SearchFilter filter) {
        this.filter = filter;
        refreshFilteredList();
    }

    private void showFilterSheet(View v) {
        // The sheet gets the current filter and reports the applied one through the callback.
        new CategoryFilterFragment(filter, appliedFilter -> setFilter(appliedFilter))
                .show(getSupportFragmentManager(), "SearchFilterSheet");
    }

    private void onKeyboardVisibilityChanged(boolean visible) {
        if (visible) {
            hideNavBar();
        } else {
            showNavBar();
        }
    }

    private void publishResults() {
        new DialogHelper().hideProgress();
        refreshFilteredList();
    }

    /**
     * Runs on the search executor. An empty query copies every lesson; otherwise titles are
     * matched case-insensitively by substring, so "lOOp" finds "For Loops". Only the assignment to
     * shared fields is posted to the UI thread.
     */
    private void searchLessons(String query) {
        final List results;
        if (query.isEmpty()) {
            results = new ArrayList(LessonManager.Companion.getLessons());
        } else {
            results = new ArrayList();
            for (Lesson currentLesson : LessonManager.Companion.getLessons()) {
                if (currentLesson.getTitle().toLowerCase().contains(query.toLowerCase())) {
                    results.add(currentLesson);
                }
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replacing the list reference on the UI thread keeps refreshFilteredList from
                // reading a list that is still being built.
                matchedLessons = results;
                pendingLessons = new ArrayList();
                publishResults();
            }
        });
    }

    private void showLessonMenu(Lesson lesson, int position) {
        new PlaylistAdder().showAddToPlaylistDialog(this, lesson, this.adapter, position, getSupportFragmentManager());
    }

    /**
     * The progress dialog is shown before queuing, and publishResults hides it once results
     * arrive.
     */
    private void startSearch(String query) {
        new DialogHelper().showProgress(this);
        final String searchQuery = query;
        searchExecutor.execute(new Runnable() {
            @Override
            public void run() {
                searchLessons(searchQuery);
            }
        });
    }

    /**
     * A blank or whitespace-only input lists all lessons without a network check. Any other input
     * needs a connection, and is searched as typed, untrimmed, so leading or trailing spaces are
     * part of the substring.
     */
    private void performSearch() {
        AppUtils.hideKeyboard(this);
        if (searchInput.getText().toString().trim().isEmpty()) {
            startSearch("");
            return;
        }
        LinkOpener.openLink(this, "avc_search", "");
        NetworkChecker networkChecker = new NetworkChecker(this);
        if (networkChecker.isConnected()) {
            startSearch(searchInput.getText().toString());
        } else {
            new DialogHelper().showPrompt(this, true);
        }
    }

    /**
     * Each filter below runs only when its choice is non-empty and removes lessons from a copy of
     * matchedLessons, so the filters combine with AND. An empty choice shows no filter indicator.
     */
    private void refreshFilteredList() {
        List listItems = new ArrayList(matchedLessons);
        boolean hasFilters = false;
        // Category filter
        if (!filter.getCategories().isEmpty()) {
            hasFilters = true;
            List<String> categoryFilters = new ArrayList<>();
            // Categories are lowercased once so each lesson comparison is case-insensitive.
            for (CharSequence category : filter.getCategories()) {
                categoryFilters.add(category.toString().toLowerCase());
            }
            List removeList = new ArrayList();
            for (com.garvodex.base.model.Lesson current : (List<Lesson>) listItems) {
                String lessonCategory = current.getCategory().toLowerCase();
                boolean matchesAny = false;
                for (String categoryFilter : categoryFilters) {
                    // Containment, not equality: a filter "java" keeps a lesson in category
                    // "JavaScript Basics". One matching category is enough.
                    if (lessonCategory.contains(categoryFilter)) {
                        matchesAny = true;
                    }
                }
                if (!matchesAny) {
                    removeList.add(current);
                }
            }
            // Removal is collected first and applied afterwards, because removing from listItems
            // inside the for-each would break its iteration.
            listItems.removeAll(removeList);
        }
        // Complexity filter
        if (!filter.getFirstChoice().isEmpty()) {
            hasFilters = true;
            List removeList = new ArrayList();
            for (com.garvodex.base.model.Lesson current : (List<Lesson>) listItems) {
                // Lessons with no complexity are dropped whenever a complexity choice is set.
                if (current.getComplexity() == null ||
                    !filter.getFirstChoice().contains(current.getComplexity())) {
                    removeList.add(current);
                }
            }
            listItems.removeAll(removeList);
        }
        // Duration filter, compared in minutes
        if (!filter.getSecondChoice().isEmpty()) {
            hasFilters = true;
            List removeList = new ArrayList();
            for (com.garvodex.base.model.Lesson current : (List<Lesson>) listItems) {
                int durationSeconds = new LessonManager().parseDurationSeconds(current.getDuration());
                // Only positive durations are converted, by integer division: 1259 seconds becomes
                // 20 minutes. A zero or negative value stays as is, so it passes choices "1" and
                // "2" and fails "3".
                if (durationSeconds > 0) {
                    durationSeconds = durationSeconds / 60;
                }
                // "1" keeps up to 10 minutes, "2" up to 20, "3" 20 or more. For example 1500
                // seconds is 25 minutes, removed under "1" and "2" and kept under "3". Any other
                // choice removes nothing.
                if (filter.getSecondChoice().contentEquals("1") && durationSeconds > 10) {
                    removeList.add(current);
                } else if (filter.getSecondChoice().contentEquals("2") && durationSeconds > 20) {
                    removeList.add(current);
                } else if (filter.getSecondChoice().contentEquals("3") && durationSeconds < 20) {
                    removeList.add(current);
                }
            }
            listItems.removeAll(removeList);
        }
        // Rating filter
        if (!filter.getFourthChoice().isEmpty()) {
            hasFilters = true;
            List removeList = new ArrayList();
            // Both ratings are truncated to whole numbers before comparing, so a choice of "4.0"
            // keeps lessons rated "4.0" to "4.9".
            float selectedRating = Float.parseFloat(filter.getFourthChoice());
            for (com.garvodex.base.model.Lesson current : (List<Lesson>) listItems) {
                try {
                    int lessonRating = (int) Float.parseFloat(current.getRate());
                    if (lessonRating != (int) selectedRating) {
                        removeList.add(current);
                    }
                } catch (Exception ignored) {
                    removeList.add(current);
                }
            }
            listItems.removeAll(removeList);
        }
        // Completion filter
        if (!filter.getThirdChoice().isEmpty()) {
            hasFilters = true;
            List matchingList = new ArrayList();
            // Lesson numbers are gathered into sets so each lesson is checked by number in
            // constant time instead of scanning both lists.
            List resumableLessons = new LessonProgressStore().getResumableLessons(this);
            List completedLessons = new LessonProgressStore().getFinishedLessons(this);
            Set resumableNumbers = new HashSet();
            Set completedNumbers = new HashSet();
            for (Lesson current : (List<Lesson>) resumableLessons) {
                resumableNumbers.add(current.getNumber());
            }
            for (Lesson current : (List<Lesson>) completedLessons) {
                completedNumbers.add(current.getNumber());
            }
            for (com.garvodex.base.model.Lesson current : (List<Lesson>) listItems) {
                if (matchesCompletionFilter(current, resumableNumbers, completedNumbers)) {
                    matchingList.add(current);
                }
            }
            // This filter builds a new list of keepers instead of removing losers.
            listItems = matchingList;
        }
        if (hasFilters) {
            filterIndicator.setVisibility(View.VISIBLE);
        } else {
            filterIndicator.setVisibility(View.GONE);
        }
        String resultCount = String.valueOf(listItems.size());
        resultCountText.setText("We Found " + resultCount + " Results");
        // The layout manager and adapter are rebuilt on every refresh, so the list always reflects
        // the current filter.
        resultsList.setLayoutManager(new LinearLayoutManager(this));
        LessonState lessonState = new LessonState();
        lessonState.setVisible(true);
        lessonState.setCompleted(true);
        lessonState.setActivity(ActivitiesNameEnum.LessonActivityEnum);
        // Tapping a lesson's menu opens the playlist dialog with this adapter and position.
        lessonState.setPlayer((clickedLesson, position) -> showLessonMenu(clickedLesson, position));
        adapter = new LessonAdapter(this, listItems, lessonState);
        resultsList.setAdapter(this.adapter);
        // The raw input, not the trimmed text, becomes the highlight for the detail screen.
        SearchDetailActivity.highlightQuery = searchInput.getText().toString();
        if (!listItems.isEmpty()) {
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    // "1" = not started, "2" = in progress, "3" = finished
    private boolean matchesCompletionFilter(com.garvodex.base.model.Lesson lesson, Set resumableNumbers, Set completedNumbers) {
        // A lesson can be both resumable and finished. "2" excludes finished lessons, while "3"
        // accepts them either way.
        boolean isInProgress = resumableNumbers.contains(lesson.getNumber());
        boolean isCompleted = completedNumbers.contains(lesson.getNumber());
        if (filter.getThirdChoice().contentEquals("1")) {
            return !isInProgress && !isCompleted;
        }
        if (filter.getThirdChoice().contentEquals("2")) {
            return isInProgress && !isCompleted;
        }
        if (filter.getThirdChoice().contentEquals("3")) {
            return isCompleted;
        }
        // An unknown completion choice matches nothing, leaving the result list empty.
        return false;
    }

    private void bindViews() {
        Classes.appContext = this;
        resultsList = findViewById(ResourceIds.searchResultsList);
        searchButton = findViewById(ResourceIds.searchButton);
        searchInput = findViewById(ResourceIds.searchInput);
        emptyText = findViewById(ResourceIds.emptyResultsText);
        resultCountText = findViewById(ResourceIds.resultCountText);
        backButton = findViewById(ResourceIds.backButton);
        filterButton = findViewById(ResourceIds.filterButton);
        filterIndicator = findViewById(ResourceIds.filterIndicator);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked(v);
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchClicked(v);
            }
        });
        searchInput.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return onSearchAction(v, actionId, event);
            }
        });
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterSheet(v);
            }
        });
        // Hiding the navigation bar while the keyboard is shown keeps it from sitting above the
        // keyboard.
        KeyboardVisibilityListener.register(this, visible -> onKeyboardVisibilityChanged(visible));
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void onSearchClicked(View v) {
        performSearch();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activitySearch);
        bindViews();
        // The extra adds one category to the filter unless it is "all categories" in any letter
        // case. The search itself runs from onResume, which follows onCreate.
        if (getIntent().hasExtra("category")) {
            String categoryName = getIntent().getStringExtra("category");
            if (categoryName != null && !categoryName.toLowerCase().contentEquals("all categories")) {
                filter.getCategories().add(categoryName);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.hideKeyboard(this);
    }

    @Override
    protected void onDestroy() {
        // Stops new searches from being queued; one already queued still runs.
        searchExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Classes.appContext = this;
        ImageView serverStatus = findViewById(ResourceIds.serverStatusImage);
        setupServerStatusView(this, serverStatus);
        new UiUtils().applyBottomBarInsets(this, findViewById(ResourceIds.searchBottomBar), getLlContainer(), getBottomNavHolder());
        // Non-premium users get the prompt on every resume, not only the first.
        if (!AppConfig.accessor.isPremium()) {
            new DialogHelper().showPrompt(this, false);
        }
        if (!pendingSearch.isEmpty()) {
            searchInput.setText(pendingSearch);
            pendingSearch = "";
        }
        // Each resume searches again, so returning to the screen refreshes the results with the
        // current input and filter.
        performSearch();
    }
}
