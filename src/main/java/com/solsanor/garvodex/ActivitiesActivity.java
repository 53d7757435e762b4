/*
 * Shows the user's recent lessons in a vertical list, and tapping a lesson opens an
 * add-to-playlist dialog. onCreate inflates the layout and calls initViews. initViews wires the
 * back button, loads lessons from LessonProgressStore and only then builds the adapter through
 * setupAdapter, so the list is filled before the adapter wraps it. onResume points the shared
 * Classes.appContext back at this activity and redoes the server status logo and bottom bar insets
 * each time the screen returns.
 */
package com.solsanor.garvodex;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.calendar.LessonState;
import app.database.LessonProgressStore;
import app.home.BaseActivity;
import app.home2.LessonAdapter;
import app.listeners.LessonPlayer;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;

import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.ActivitiesNameEnum;
import com.garvodex.base.utils.UiUtils;
import com.solsanor.classes.Classes;
import com.solsanor.utils.PlaylistAdder;

import java.util.ArrayList;
import java.util.List;

public class ActivitiesActivity extends BaseActivity
{

	LessonAdapter adapter;
	RecyclerView recyclerView;
	ImageButton backButton;
	/**
	 * Replaced in initViews by the store's recent lessons before setupAdapter hands it to the
	 * adapter.
	 */
	List lessons = new ArrayList();

	private void onBackClicked(View view)
	{ finish(); }

	private void setupAdapter()
	{
		recyclerView.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this));
		// These flags go to LessonAdapter's constructor: rows are not marked visible or completed,
		// and the lesson activity is the target.
		LessonState state = new LessonState();
		state.setVisible(false);
		state.setCompleted(false);
		state.setActivity(ActivitiesNameEnum.LessonActivityEnum);
		// A tap routes the lesson and its row position, with this adapter and the fragment
		// manager, to a new PlaylistAdder's dialog.
		state.setPlayer(new LessonPlayer() {
			@Override
			public void onLessonClick(Lesson lesson, int position)
			{
				PlaylistAdder pa  = new PlaylistAdder();
				pa.showAddToPlaylistDialog(ActivitiesActivity.this, lesson, adapter, position, getSupportFragmentManager());
			}
		});




		adapter = new LessonAdapter(this, lessons, state);
		recyclerView.setAdapter(adapter);
	}

	private void initViews()
	{
		Classes.appContext = this;
		recyclerView = (RecyclerView) findViewById(ResourceIds.lesson_tracker_recycler);
		final ActivitiesActivity activity =  ActivitiesActivity.this;
		backButton = (ImageButton) findViewById(ResourceIds.buttonClose);
		backButton.setOnClickListener(v -> activity.onBackClicked(v));

		LessonProgressStore store = new LessonProgressStore();
		lessons = store.getRecentLessons(this);
		setupAdapter();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activities_activity);
		initViews();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Set again on each resume because the other screens here also assign this same static
		// context.
		Classes.appContext = this;
		setupServerStatusView(this, (ImageView) findViewById(ResourceIds.logoImageView));

		final View bottomBar = findViewById(ResourceIds.setupMaintContainer);
		new UiUtils().applyBottomBarInsets(this, bottomBar, getLlContainer(), getBottomNavHolder());
	}
}
