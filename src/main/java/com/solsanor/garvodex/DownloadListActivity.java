/*
 * Shows the download queue as an expandable list of groups, with a footer showing completed
 * lessons, and lets the user start or stop a bulk download. onResume loads the grouped items from
 * DatabaseDownloadHelper, builds the adapter, starts DownloadQueueRunner and fills the footer.
 * From onCreate on, a Handler loop re-reads the database and refreshes the list and footer every
 * Classes.requestDelayMs until onDestroy cancels it. groupTitles and itemsByGroup are the shared
 * state: each load replaces both, and the child-click handler indexes into them by group and child
 * position, so they must match what the adapter shows.
 */
package com.solsanor.garvodex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.garvodex.base.model.DownloadItem;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.DownloadQueueRunner;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.LessonDownloadHelper;
import com.garvodex.base.utils.MediaPlaybackHelper;
import com.garvodex.base.utils.UiUtils;
import com.garvodex.base.utils.UserManager;
import com.github.ybq.android.spinkit.SpinKitView;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;

import app.adapter.DownloadListAdapter;
import app.calendar.ItemStore;
import app.home.BaseActivity;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadListActivity extends BaseActivity  {


	ExpandableListView downloadList;
	DownloadListAdapter downloadAdapter;
	ImageButton backButton;
	LinearLayout downloadAllButton,listContainer,emptyView,homeButton;
	SpinKitView loadingView;
	TextView progressCountText,progressPercentText;
	RoundCornerProgressBar downloadProgressBar;
	ImageView stopAllButton;
	LinearLayout footerLayout;
	/**
	 * onDestroy clears every pending callback on this handler with
	 * removeCallbacksAndMessages(null), which ends the refresh loop.
	 */
	private final Handler progressHandler = new Handler();


	/**
	 * Maps each group title to a List of DownloadItem; raw types, so the click handler casts on
	 * lookup. Each load or reload replaces it rather than changing it in place.
	 */
	HashMap itemsByGroup=new HashMap();
	/**
	 * Group titles in display order; adapter group positions index into this list.
	 */
	List groupTitles=new ArrayList();

	/**
	 * Only the positive button starts the bulk download; an exception while building the dialog is
	 * logged with its own tag rather than thrown.
	 */
	private void confirmDownloadAll(){
		try {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							//Yes button clicked
							startAllDownloads();

							break;

						case DialogInterface.BUTTON_NEGATIVE:
							//No button clicked
							dialog.dismiss();

							break;
					}
				};
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getContext());
			builder.setMessage("Are you sure you want to download all 1300 podcasts with a size of 2.5 GB now?")
					.setPositiveButton("Yes", listener)
					.setNegativeButton("No", listener).show();

		}
		catch (Exception e){
			new FileLogger().logError(e.getMessage(), "DownloadListActivity1", e);
		}
	}

	/**
	 * The "1" flag is stored before the queue runner starts, so the runner starts only after the
	 * flag is set.
	 */
	private void startAllDownloads(){
		Classes.preferences.setStartDownloadAll("1");
		onActionDone();
	}

	/**
	 * Start all, stop all and every resume end here, each starting a new DownloadQueueRunner for
	 * this activity.
	 */
	private void onActionDone(){
		new DownloadQueueRunner().start(this);
	}

	/**
	 * Compares the completed count in the database with Classes.totalLessons; e.g. 650 of 1300
	 * gives 650*100/1300 = 50.0, shown as "650/1300" and "50.00%". The multiplication by 100 is
	 * done in int before the float cast.
	 */
	private void updateProgress(){
		try {
			int completedItems = new app.database.DatabaseDownloadHelper().getCompletedCount(this);
			int totalItems = Classes.totalLessons;
			progressCountText.setText(completedItems + "/" + totalItems);

			float progress =((float)(completedItems*100)) / ((float)totalItems);

			progressPercentText.setText(String.format("%.2f", progress) + "%");
			downloadProgressBar.setProgress(progress);
		}
		catch (Exception e){
			new FileLogger().logError(e.getMessage(), "DownloadListActivity6", e);
		}
	}


	public void nothing(View view) {
	}

	/**
	 * Hides the spinner, then either shows the empty view when there are no groups, or builds a
	 * fresh adapter from the current titles and map, expands each group and installs the click
	 * handler.
	 */
	private void showDownloadList(){
		try {
			loadingView.setVisibility(View.GONE);
			if (itemsByGroup.size() > 0) {
				emptyView.setVisibility(View.GONE);
				listContainer.setVisibility(View.VISIBLE);
				downloadAdapter = new DownloadListAdapter(this, groupTitles, itemsByGroup);

				downloadList.setAdapter(downloadAdapter);

				// Expand all groups by default
				for (int i = 0; i < downloadAdapter.getGroupCount(); i++) {
					downloadList.expandGroup(i);
				}

				downloadList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					public boolean onChildClick(ExpandableListView parent, View view,
												int groupPosition, int childPosition, long id) {
						// The item comes from the activity's current map, not from the adapter, so
						// this relies on itemsByGroup and groupTitles matching the rows on screen
						// at the moment of the click.
						DownloadItem item = (DownloadItem) ((List) itemsByGroup.get(groupTitles.get(groupPosition))).get(childPosition);
						Lesson lesson=item.getLesson();
						// The state picks the action: DONE resets the last-played lesson and opens
						// the lesson; QUEUE does nothing; DOWNLOADING pauses it if it is the
						// active download, otherwise re-queues it; PAUSE re-queues it.
						if (item.getState().contentEquals("DONE")) {
							new MediaPlaybackHelper().resetLastLesson(view.getContext());
							AppUtils.openLesson(view.getContext(), lesson);
						} else if(!item.getState().contentEquals("QUEUE")) {

							if (item.getState().contentEquals("DOWNLOADING")) {
								// Lesson numbers are compared to tell whether the tapped item is
								// the one LessonDownloadHelper is downloading now; the null check
								// covers the case where nothing is downloading.
								if (LessonDownloadHelper.Companion.getCurrentDownload()!=null &&
										LessonDownloadHelper.Companion.getCurrentDownload().getLesson().getNumber().contentEquals(lesson.getNumber())) {
									new LessonDownloadHelper().pauseDownload(view.getContext());
									itemsByGroup=new app.database.DatabaseDownloadHelper().getGroupedItems(view.getContext());
									reloadData();
								}
								else {
									// A DOWNLOADING item that is not the active download is
									// written back as QUEUE with an empty third argument, then the
									// list is re-read so the new state shows.
									new app.database.DatabaseDownloadHelper().saveItem(view.getContext(), lesson.getNumber(), "QUEUE", "", lesson);
									itemsByGroup = new app.database.DatabaseDownloadHelper().getGroupedItems(view.getContext());
									reloadData();
									AppUtils.showToast(view.getContext(), "Lesson " + lesson.getTitle() + " has been added to download queue");
								}
							}

							else if (item.getState().contentEquals("PAUSE")){
								new app.database.DatabaseDownloadHelper().saveItem(view.getContext(), lesson.getNumber(), "QUEUE", "", lesson);
								itemsByGroup = new app.database.DatabaseDownloadHelper().getGroupedItems(view.getContext());
								reloadData();
								AppUtils.showToast(view.getContext(), "Lesson " + lesson.getTitle() + " has been added to download queue");

							}
						}
						// Returning false reports the click as not consumed.
						return false;
					}
				});
			} else {

				emptyView.setVisibility(View.VISIBLE);
				listContainer.setVisibility(View.GONE);
			}
		}
		catch (Exception e){
			new FileLogger().logError(e.getMessage(), "DownloadListActivity5", e);
		}
	}

	/**
	 * Reads the database summary on the calling thread, stores its list and map, then renders them
	 * through showDownloadList.
	 */
	private void loadDownloads(){
		try {

			loadingView.setVisibility(View.VISIBLE);
			ItemStore itemStore= new app.database.DatabaseDownloadHelper().getDownloadSummary(this);
			groupTitles=itemStore.getList();
			itemsByGroup=itemStore.getMap();
			loadingView.setVisibility(View.GONE);
			showDownloadList();
		}
		catch (Exception e){
			new FileLogger().logError(e.getMessage(), "DownloadListActivity4", e);
		}
	}

	/**
	 * Besides finding the views, sets Classes.appContext to this activity and wires the back,
	 * download-all, home and stop-all buttons.
	 */
	private void bindViews(){
		Classes.appContext=this;
		downloadList = findViewById(ResourceIds.list);
		backButton = findViewById(ResourceIds.backButton);
		downloadAllButton=findViewById(ResourceIds.downloadAllButton);
		listContainer=findViewById(ResourceIds.listContainer);
		emptyView=findViewById(ResourceIds.emptyView);
		loadingView=findViewById(ResourceIds.loadingView);
		homeButton=findViewById(ResourceIds.homeButton);
		progressCountText=findViewById(ResourceIds.progressCount);
		downloadProgressBar=findViewById(ResourceIds.progressBar);
		progressPercentText=findViewById(ResourceIds.progressPercent);
		stopAllButton=findViewById(ResourceIds.stopAllButton);
		footerLayout=findViewById(ResourceIds.footer);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		downloadAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without the lesson permission the plans dialog appears instead of the
				// confirmation, so startAllDownloads is reached only with permission.
				if (new UserManager().hasEslLessonPermission(v.getContext()) == false) {
					AppUtils.showPlansDialog();
				} else {
					confirmDownloadAll();
				}
			}
		});

		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens MainActivity with the value of Classes.getAllCategory under the "cat"
				// extra.
				Intent intent=new Intent(v.getContext(),MainActivity.class);
				intent.putExtra("cat", Classes.getAllCategory());
				startActivity(intent);
			}
		});

		stopAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Writes "0" to the same preference that startAllDownloads sets to "1", then runs
				// the queue runner again.
				Classes.preferences.setStartDownloadAll("0");
				onActionDone();
			}
		});
	}

	/**
	 * progressHandler is bound to the main looper, because the activity is created on the main
	 * thread. refreshAll posts this again, so the refresh repeats every Classes.requestDelayMs.
	 */
	private void scheduleProgressUpdate(){
		progressHandler.postDelayed(
				this::refreshAll, Classes.requestDelayMs);
	}

	/**
	 * One tick of the loop: reload the list data, queue the next tick, then refresh the footer
	 * counts.
	 */
	private void refreshAll(){
		reloadData();
		scheduleProgressUpdate();
		updateProgress();
	}

	/**
	 * Re-reads titles and map from the database summary and, once an adapter exists, hands both to
	 * it and redraws. runOnUiThread runs the body at once when called on the main thread, as it is
	 * from the handler tick and the click handler.
	 */
	private void reloadData(){
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					ItemStore itemStore= new app.database.DatabaseDownloadHelper().getDownloadSummary(AppUtils.getContext());
					groupTitles=itemStore.getList();
					itemsByGroup=itemStore.getMap();
					// The adapter only exists once the list has been shown
					if (downloadAdapter == null) {
						return;
					}
					// The new map and list are both set before notifyDataSetChanged, so the redraw
					// sees a matching pair.
					downloadAdapter.setChildMap(itemsByGroup);
					downloadAdapter.setGroupList(groupTitles);
					downloadAdapter.notifyDataSetChanged();
				}
			});
		}
		catch (Exception e){
			new FileLogger().logError(e.getMessage(), "DownloadListActivity2", e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activityDownloadList);
		 bindViews();
		// The first tick comes only after Classes.requestDelayMs; the first load in the meantime
		// is done by onResume.
		scheduleProgressUpdate();
	}

	@Override
	protected void onDestroy() {
		progressHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
		// AppConfig's ready flag is set to true once this screen is destroyed.
		AppConfig.Companion.setReady(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// FavActivity also assigns Classes.appContext, so it is set back to this activity each
		// time this screen resumes.
		Classes.appContext=this;
		setupServerStatusView(this, findViewById(ResourceIds.serverStatus));
		new UiUtils().applyBottomBarInsets(this, findViewById(ResourceIds.downloadListRoot), this.getLlContainer(), this.getBottomNavHolder());
		hideNavBar();
		try {
			// Order matters: the list is loaded and rendered first, then the queue runner starts,
			// then the footer is filled.
			loadDownloads();
			onActionDone();
			updateProgress();
		}
		catch (Exception e){
			new FileLogger().logError(e.getMessage(), "DownloadListActivity3", e);
		}
	}


}
