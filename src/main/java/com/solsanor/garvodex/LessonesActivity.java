/*
 * Lists the lessons of the static currentCategory, which must be set before this activity starts
 * because initViews reads its name and icon at once. filterLessons rebuilds the whole list from
 * LessonManager's lessons each time it runs: once from initViews, then on every search button
 * press or search field editor action. Tapping a lesson goes through a LessonState player that
 * opens PlaylistAdder's add-to-playlist dialog.
 */
package com.solsanor.garvodex;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvodex.base.model.Category;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.ActivitiesNameEnum;
import com.garvodex.base.utils.LessonManager;
import com.garvodex.base.utils.UiUtils;
import com.solsanor.classes.Classes;
import com.solsanor.utils.PlaylistAdder;

import app.calendar.LessonState;
import app.home.BaseActivity;
import app.home2.LessonAdapter;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;

import java.util.ArrayList;
import java.util.List;

import app.listeners.LessonPlayer;

public class LessonesActivity extends BaseActivity {

    EditText searchField;
    ImageButton backButton;
    ImageButton searchButton;
    RecyclerView lessonsList;

    LinearLayout headerLayout;
    TextView titleText;
    ImageView categoryIcon;

    LessonAdapter lessonsAdapter;

    public static Category currentCategory;

    private void filterLessons(){
        // Only the text before the first "+" is used as the category. For example, "Music + Art"
        // becomes "Music", and lessons whose category contains "music" in any case then match.
        String categoryName = currentCategory.getName();
        if(categoryName.contains("+")){
            String[] parts = categoryName.split("\\+");
            categoryName = parts[0].trim();
        }

        List<Lesson> filteredLessons = new ArrayList<>();
        for(Lesson lesson : LessonManager.Companion.getLessons()){
            // A name containing "all categories" in any case matches every lesson. Otherwise the
            // lesson's category must contain the name as a substring, ignoring case.
            boolean matchesCategory = categoryName.toLowerCase().contains("all categories") ||
                                    lesson.getCategory().toLowerCase().contains(categoryName.toLowerCase());
            
            if(matchesCategory){
                // If there's search text, check if lesson matches it
                if(searchField.getText().length() > 0){
                    // Unlike the category test, the search is case-sensitive and may match a
                    // substring of either the title or the description. "Piano" matches a title
                    // "Piano Basics", but "piano" does not.
                    if(lesson.getTitle().contains(searchField.getText()) ||
                       lesson.getDescription().contains(searchField.getText())){
                        filteredLessons.add(lesson);
                    }
                } else {
                    // If no search text, just add the lesson for its category
                    filteredLessons.add(lesson);
                }
            }
        }

        // Each call builds a new layout manager and adapter, replacing the earlier ones rather
        // than updating them.
        lessonsList.setLayoutManager(new LinearLayoutManager(this));
        LessonState lessonState = new LessonState();
        lessonState.setVisible(true);
        lessonState.setCompleted(true);
        lessonState.setActivity(ActivitiesNameEnum.LessonActivityEnum);
        lessonState.setPlayer(new LessonPlayer() {
            @Override
            public void onLessonClick(Lesson lesson, int action){
                PlaylistAdder playlistAdder = new PlaylistAdder();
                // Reads the lessonsAdapter field at tap time, so after a new search the newest
                // adapter is passed.
                playlistAdder.showAddToPlaylistDialog(LessonesActivity.this, lesson, lessonsAdapter, action,
                        getSupportFragmentManager());
            }
        });

        lessonsAdapter = new LessonAdapter(this, filteredLessons, lessonState);
        lessonsList.setAdapter(lessonsAdapter);
    }

    private void initViews(){
        Classes.appContext = this;
        backButton = findViewById(ResourceIds.backButton);
        searchButton = findViewById(ResourceIds.searchButton);
        searchField = findViewById(ResourceIds.searchField);
        headerLayout = findViewById(ResourceIds.headerLayout);
        titleText = findViewById(ResourceIds.categoryTitle);
        categoryIcon = findViewById(ResourceIds.categoryIcon);
        lessonsList = findViewById(ResourceIds.lessonsList);

        // Setup back button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Setup search functionality
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerSearch(LessonesActivity.this);
            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                // Any editor action triggers filtering, not just search. Returning true consumes
                // the action.
                triggerSearch(LessonesActivity.this);
                return true;
            }
        });

        // Set header content based on category
        titleText.setText(currentCategory.getName());
        categoryIcon.setImageResource(currentCategory.getPic());

        // Load lessons
        filterLessons();
    }

    static void triggerSearch(LessonesActivity activity) {
        // Call the private filterLessons method internally
        activity.filterLessons();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.lessones);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Classes.appContext = this;
        final ImageView iv = (ImageView)findViewById(ResourceIds.serverStatusIcon);
        setupServerStatusView(this, iv);
        UiUtils uiUtils = new UiUtils();
        uiUtils.applyBottomBarInsets(this, findViewById(ResourceIds.lessonsContainer),  getLlContainer(), getBottomNavHolder());
    }
}
