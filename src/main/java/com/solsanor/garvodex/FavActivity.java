/*
 * Lists the user's favourite lessons. Each onResume reloads them with DatabaseHelper.getFavorites
 * and builds a new LessonAdapter, so the list shows changes made on other screens; tapping a row
 * opens the add-to-playlist dialog. While the screen is resumed, LessoneActivity.autoScrollEnabled
 * is true, and onDestroy sets it back to false.
 */
package com.solsanor.garvodex;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.ActivitiesNameEnum;
import com.solsanor.classes.Classes;
import com.solsanor.utils.PlaylistAdder;

import app.calendar.LessonState;
import app.home.BaseActivity;
import app.home2.LessonAdapter;
import app.listeners.LessonPlayer;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;

import java.util.ArrayList;
import java.util.List;

public class FavActivity extends BaseActivity {

	RecyclerView favList;
	LessonAdapter favAdapter;
	TextView emptyText;
	ImageButton backButton;
	List favorites=new ArrayList();



	private void bindViews() {
		Classes.appContext = this;
		favList = findViewById(ResourceIds.list);
		backButton = findViewById(ResourceIds.backButton);
		emptyText = findViewById(ResourceIds.emptyText);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Shows the empty text only when there are no favourites, then recreates the layout manager
	 * and adapter on every call; rows are marked completed.
	 */
	private void setupList() {
		if (favorites.size() > 0) {
			emptyText.setVisibility(View.GONE);
		} else {
			emptyText.setVisibility(View.VISIBLE);
		}
		favList.setLayoutManager(new LinearLayoutManager(this));
		LessonState state = new LessonState();
		state.setVisible(true);
		state.setCompleted(true);
		state.setActivity(ActivitiesNameEnum.LessonActivityEnum);
		state.setPlayer(new LessonPlayer() {
			@Override
			public void onLessonClick(Lesson lesson,int position) {
				new PlaylistAdder().showAddToPlaylistDialog(FavActivity.this,lesson,favAdapter,position,getSupportFragmentManager());
			}
		});
		favAdapter= new LessonAdapter(this, favorites, state);
		favList.setAdapter(favAdapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activityFavorites);
		bindViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LessoneActivity.autoScrollEnabled=false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Classes.appContext = this;
		setupServerStatusView(this, findViewById(ResourceIds.serverStatus));
		new com.garvodex.base.utils.UiUtils().applyBottomBarInsets(this, findViewById(ResourceIds.favRoot), this.getLlContainer(), this.getBottomNavHolder());
		LessoneActivity.autoScrollEnabled = true;
		// Replaced before setupList, which reads it for both the empty check and the adapter.
		favorites = new app.database.DatabaseHelper().getFavorites(this);
		setupList();
		hideNavBar();
	}
}
