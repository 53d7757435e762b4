/*
 * Lists the favourite chunks that belong to one lesson, with a text filter on the chunk content.
 * The lesson comes from the static currentLesson. It must be set before this activity starts,
 * because initViews and every search compare each favourite's lesson number with it. Each load
 * fetches all favourites from DatabaseChunksHelper and keeps those of that lesson. showChunks then
 * hands them to a new FavChunkAdapter. Every matching favourite is kept, so one lesson can show
 * several rows.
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

import app.adapter.FavChunkAdapter;
import app.database.DatabaseChunksHelper;
import app.home.BaseActivity;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;

import com.garvodex.base.model.ChunkFav;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.UiUtils;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ChunkFavChunksActivity extends BaseActivity
{
    /**
     * Set by the caller before launch and read on every filter pass; this class never writes it.
     */
    public static Lesson currentLesson;

    TextView emptyView;
    ImageButton closeButton;
    ImageButton searchButton;
    EditText searchField;
    RecyclerView chunksList;

    List chunks = new ArrayList();

    static void runSearch(ChunkFavChunksActivity activity)
    {
        activity.filterChunks();
    }

    private void filterChunks()
    {
        // A lower-cased query against lower-cased chunk text gives a case-insensitive substring
        // match. An empty query skips the text test entirely.
        String str = searchField.getText().toString().toLowerCase();

        if (str.length() > 0)
        {
            chunks = new ArrayList();
            List<ChunkFav> favs = new DatabaseChunksHelper().getChunkFavs(this);

            for(ChunkFav fav : favs)
            {
                // Both tests must pass. With lesson number 3 and query "run", a chunk "Running"
                // from lesson 3 stays, but the same chunk from lesson 4 is left out.
                if (fav.getChunk().toLowerCase().contains(str))
                {
                    if (fav.getLesson().getNumber().contentEquals(currentLesson.getNumber()))
                    {
                        chunks.add(fav);
                    }
                }
            }

            showChunks();
        }
        else
        {
            chunks = new ArrayList();
            List<ChunkFav> favs = new DatabaseChunksHelper().getChunkFavs(this);
            for(ChunkFav fav : favs)
            {
                if (fav.getLesson().getNumber().contentEquals(currentLesson.getNumber()))
                {
                    chunks.add(fav);
                }
            }

            showChunks();
        }

        AppUtils.hideKeyboard(this);
    }

    private void showChunks()
    {
        // The empty view shows when no favourite of this lesson matches.
        if (chunks.size() == 0)
        {
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
        }
        chunksList.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this));
        // A new adapter over the newly built list replaces the old one on every call.
        FavChunkAdapter adapter = new FavChunkAdapter(this, chunks);
        chunksList.setAdapter(adapter);
    }

    private void initViews()
    {
        Classes.appContext = this;

        chunksList = (RecyclerView) findViewById(ResourceIds.lesson_tracker_recycler);
        closeButton = (ImageButton) findViewById(ResourceIds.buttonClose);
        searchButton = (ImageButton) findViewById(ResourceIds.buttonSearch);
        searchField = (EditText) findViewById(ResourceIds.searchEditText);
        emptyView = (TextView) findViewById(ResourceIds.emptyFavoritesTextView);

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
                runSearch(ChunkFavChunksActivity.this);
            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
            {
                runSearch(ChunkFavChunksActivity.this);
                return true;
            }

        });

        // The initial load matches an empty-query search but does not hide the keyboard.
        chunks = new ArrayList();
        List<ChunkFav> favs = new DatabaseChunksHelper().getChunkFavs(this);

        for(ChunkFav fav : favs)
        {
            if (fav.getLesson().getNumber().contentEquals(currentLesson.getNumber()))
            {
                chunks.add(fav);
            }
        }

        showChunks();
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
