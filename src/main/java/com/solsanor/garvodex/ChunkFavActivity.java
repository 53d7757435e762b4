/*
 * Shows the lessons that have favourite chunks, one row per lesson, with a filter on lesson title.
 * Lessons come from DatabaseChunksHelper.getChunkFavs. Each favourite's lesson is added unless its
 * lesson number is already in the list, so several favourites from one lesson give one row.
 * initViews does the unfiltered load once. The search button and the keyboard action call refresh,
 * which reruns filterLessons. That rebuilds the list, recreates the adapter and hides the
 * keyboard. Tapping a lesson opens the add-to-playlist dialog.
 */
package com.solsanor.garvodex;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.calendar.LessonState;
import app.database.DatabaseChunksHelper;
import app.home.BaseActivity;
import app.home2.LessonAdapter;
import app.listeners.LessonPlayer;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;

import com.garvodex.base.model.ChunkFav;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.ActivitiesNameEnum;
import com.garvodex.base.utils.UiUtils;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.PlaylistAdder;

import java.util.ArrayList;
import java.util.List;

public class ChunkFavActivity extends BaseActivity
{
    TextView titleView;
    ImageButton closeButton;
    ImageButton searchButton;
    EditText searchField;
    TextView emptyView;
    RecyclerView favoritesList;
    LessonAdapter favAdapter;

    /**
     * Rebuilt from scratch on each load, so the duplicate checks see only lessons added in the
     * current pass.
     */
    List lessons = new ArrayList();

    static void refresh(ChunkFavActivity activity)
    {
        activity.filterLessons();
    }

    /**
     * Linear scan comparing lesson numbers with contentEquals. hasLessonNumberInList performs the
     * same test.
     */
    private boolean hasLessonNumber(String number)
    {
        for (Lesson lesson: (List<Lesson>) lessons)
        {
            if (lesson.getNumber().contentEquals(number))
            {
                return true;
            }
        }

        return false;
    }

    private boolean hasLessonNumberInList(String number)
    {
        for (Lesson lesson: (List<Lesson>) lessons)
        {
            if (lesson.getNumber().contentEquals(number))
            {
                return true;
            }
        }

        return false;
    }

    private void filterLessons()
    {
        // Lower-casing both the query and each title makes the match case-insensitive, so "alg"
        // finds "Algebra".
        String str = searchField.getText().toString().toLowerCase();

        if (str.length() > 0)
        {
            // The filtered branch also dedupes by lesson number. If two favourites come from
            // lesson 5 and its title matches, lesson 5 gets one row.
            lessons = new ArrayList();
            List<ChunkFav> favs = new DatabaseChunksHelper().getChunkFavs(this);

            for(ChunkFav fav : favs)
            {
                if (fav.getLesson().getTitle().toLowerCase().contains(str))
                {
                    if (!hasLessonNumberInList(fav.getLesson().getNumber()))
                    {
                        lessons.add(fav.getLesson());
                    }
                }
            }

            showLessons();
        }
        else
        {
            lessons = new ArrayList();
            List<ChunkFav> favs = new DatabaseChunksHelper().getChunkFavs(this);
            for(ChunkFav fav : favs)
            {
                if (!hasLessonNumber(fav.getLesson().getNumber()))
                {
                    lessons.add(fav.getLesson());
                }
            }

            showLessons();
        }

        // Runs after either branch, including an empty query that restores the full list.
        AppUtils.hideKeyboard(this);
    }

    private void showLessons()
    {
        // The empty view appears only when the rebuilt list holds no lessons, for example when no
        // title matches the query.
        if (lessons.size() == 0)
        {
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
        }
        // A new layout manager and adapter are made on every call, so the list reflects the
        // lessons field as it now stands.
        favoritesList.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this));
        LessonState state = new LessonState();
        // Unlike the recent lessons screen, rows are marked visible and completed and the state is
        // set disabled.
        state.setVisible(true);
        state.setCompleted(true);
        state.setEnabled(false);
        state.setActivity(ActivitiesNameEnum.LessonActivityEnum);
        state.setPlayer(new LessonPlayer() {
            @Override
            public void onLessonClick(Lesson lesson, int position)
            {
                PlaylistAdder pa  = new PlaylistAdder();
                pa.showAddToPlaylistDialog(ChunkFavActivity.this, lesson, favAdapter, position, getSupportFragmentManager());
            }
        });

        favAdapter = new LessonAdapter(this, lessons, state);
        favoritesList.setAdapter(favAdapter);
    }

    private void initViews()
    {
        Classes.appContext = this;

        favoritesList = (RecyclerView) findViewById(ResourceIds.lesson_tracker_recycler);
        closeButton = (ImageButton) findViewById(ResourceIds.buttonClose);
        searchButton = (ImageButton) findViewById(ResourceIds.buttonSearch);
        searchField = (EditText) findViewById(ResourceIds.searchEditText);
        titleView = (TextView) findViewById(ResourceIds.titleTextView);
        emptyView = (TextView) findViewById(ResourceIds.emptyFavoritesTextView);

        titleView.setText("Favorites");

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                refresh(ChunkFavActivity.this);
            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
            {
                refresh(ChunkFavActivity.this);
                return true;
            }

        });

        // Same unfiltered load as the empty-query branch of filterLessons.
        lessons = new ArrayList();
        List<ChunkFav> favs = new DatabaseChunksHelper().getChunkFavs(this);

        for(ChunkFav fav : favs)
        {
            if (!hasLessonNumber(fav.getLesson().getNumber()))
            {
                lessons.add(fav.getLesson());
            }
        }

        showLessons();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.search_activity);
        initViews();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Classes.appContext = this;
        setupServerStatusView(this, (ImageView) findViewById(ResourceIds.logoImageView));

        final View bottomBar = findViewById(ResourceIds.searchMaintContainer);
        new UiUtils().applyBottomBarInsets(this, bottomBar, getLlContainer(), getBottomNavHolder());
    }
}
