/*
 * Builds the library screen: four fixed shortcut rows (completed, downloaded, favorite and history
 * lessons) with item counts and total minutes, a banner slider, an optional guide card, and one
 * row per user playlist with edit, remove and play actions. onCreate binds the views and fills
 * every section once, then starts a background "Library" fetch whose result refreshes the guide
 * card and banners. onResume restyles the shared header, shows a non-cancellable demo prompt to
 * logged-out users, refreshes the guide card and re-registers the back handler. Playlist rows are
 * rebuilt from LessonRepository after each add, edit or remove, and logged-out users see zero
 * counts and minutes.
 */
package com.solsanor.garvodex;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.garvodex.base.model.Guide;
import com.garvodex.base.model.HomeBanner;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.model.PlayList;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;

import adapter.BannerSliderAdapter;

import base.BaseActivity;

import core.AppState;
import core.FetchTask;
import core.TaskTimeout;

import dialog.AddCollectionDialog;
import dialog.BottomMessageDialog;
import dialog.EditCollectionDialog;

import helper.Analytics;
import helper.CompletedLessons;
import helper.DownloadedLessons;
import helper.LessonRepository;
import helper.PlayerUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import listener.AddCollectionCallback;
import listener.DownloadListener;
import listener.EditCallback;

import res.R;

import store.AppInitializer;
import store.PositionRestorer;

import com.garvodex.base.utils.UserManager;
import com.garvodex.base.utils.FileLogger;

public class MyPodcastsActivity extends BaseActivity {

    /**
     * Public and static, so one value is shared by every instance and can be set from other
     * classes; refreshGuideCard branches on it when filtering guides.
     */
    public static boolean guideFlag = false;

    /**
     * Page number a guide must target to appear here; refreshGuideCard compares it as text, so the
     * value 1 matches only a display-on-page string of exactly "1".
     */
    private static int displayPage = 1;

    /**
     * Raw list of PlayList objects, reloaded from LessonRepository at the start of every
     * refreshPlaylistViews call.
     */
    List playLists;

    CardView guideCard;
    TextView guideText;
    CardView bannerCard;
    SliderView bannerSlider;
    ImageView guideCloseButton;
    ImageButton backButton;
    ImageButton addPlaylistButton;

    LinearLayout shortcutContainer;
    LinearLayout playlistContainer;
    RelativeLayout createPlaylistButton;

    /**
     * Kept so registerBackHandler can detach the previous callback before adding a new one on each
     * resume.
     */
    private OnBackPressedCallback backCallback;

    /**
     * Maps a shortcut key ("done", "download", "fav" or "history") to the size of its source list
     * followed by the localized items word, e.g. 3 completed lessons gives "3 " plus
     * R.string.items. Logged-out users and unrecognized keys both fall through to the zero string.
     */
    private String formatItemCount(String itemType) {
        if (!new UserManager().isLoggedOut(this)) {
            if (itemType.contentEquals("done")) {
                return CompletedLessons.getAll().size() + " " + getString(R.string.items);
            }
            if (itemType.contentEquals("download")) {
                return DownloadedLessons.getAll().size() + " " + getString(R.string.items);
            }
            if (itemType.contentEquals("fav")) {
                return new AppInitializer().getFavorites(this).size() + " " + getString(R.string.items);
            }
            if (itemType.contentEquals("history")) {
                return new PositionRestorer().getHistory(this).size() + " " + getString(R.string.items);
            }
        }
        return "0 " + getString(R.string.items);
    }

    /**
     * Same count format for one playlist; when logged in the list must be non-null, because size()
     * is called on it directly.
     */
    private String formatLessonCount(List lessons) {
        if (!new UserManager().isLoggedOut(this)) {
            return lessons.size() + " " + getString(R.string.items);
        }
        return "0 " + getString(R.string.items);
    }

    // Sums the lesson durations (hh:mm:ss.fraction) in whole minutes.
    private String formatDuration(String itemType) {
        // A malformed duration anywhere in the list (fewer than three colon-separated parts, or a
        // non-numeric part) throws inside the loop; the catch logs it and the method returns the
        // zero string, not a partial sum.
        try {
            if (!new UserManager().isLoggedOut(this)) {
                if (itemType.contentEquals("done")) {
                    int totalMinutes = 0;
                    for (Object obj : CompletedLessons.getAll()) {
                        Lesson lesson = (Lesson) obj;
                        String duration = lesson.getDuration();
                        // Worked example: "01:02:30.5" loses its fraction to give "01:02:30", then
                        // splits into ["01","02","30"]; 3600 + 120 + 30 = 3750 seconds, and 3750 /
                        // 60 = 62 minutes. Each lesson is rounded down on its own, so two
                        // 90-second lessons add 1 + 1 = 2 minutes rather than 3.
                        String[] hhmm = duration.split("\\.")[0].split(":");
                        totalMinutes += (Integer.parseInt(hhmm[0]) * 3600
                                + Integer.parseInt(hhmm[1]) * 60
                                + Integer.parseInt(hhmm[2])) / 60;
                    }
                    return totalMinutes + " " + getString(R.string.minutes);
                }
                if (itemType.contentEquals("download")) {
                    int totalMinutes = 0;
                    for (Object obj : DownloadedLessons.getAll()) {
                        Lesson lesson = (Lesson) obj;
                        String duration = lesson.getDuration();
                        String[] hhmm = duration.split("\\.")[0].split(":");
                        totalMinutes += (Integer.parseInt(hhmm[0]) * 3600
                                + Integer.parseInt(hhmm[1]) * 60
                                + Integer.parseInt(hhmm[2])) / 60;
                    }
                    return totalMinutes + " " + getString(R.string.minutes);
                }
                if (itemType.contentEquals("fav")) {
                    int totalMinutes = 0;
                    for (Object obj : new AppInitializer().getFavorites(this)) {
                        Lesson lesson = (Lesson) obj;
                        String duration = lesson.getDuration();
                        String[] hhmm = duration.split("\\.")[0].split(":");
                        totalMinutes += (Integer.parseInt(hhmm[0]) * 3600
                                + Integer.parseInt(hhmm[1]) * 60
                                + Integer.parseInt(hhmm[2])) / 60;
                    }
                    return totalMinutes + " " + getString(R.string.minutes);
                }
                if (itemType.contentEquals("history")) {
                    // History takes its minute total straight from PositionRestorer instead of
                    // parsing lesson durations here.
                    return new PositionRestorer().getHistoryMinutes(this) + " " + getString(R.string.minutes);
                }
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "MyPodcastsActivity2", e);
        }
        return "0 " + getString(R.string.minutes);
    }

    /**
     * Parses each lesson's duration the same way formatDuration does, rounding down per lesson;
     * one unparsable duration makes the whole result fall back to the zero string through the
     * catch.
     */
    private String formatPlaylistDuration(List lessons) {
        try {
            if (!new UserManager().isLoggedOut(this)) {
                int totalMinutes = 0;
                for (Object obj : lessons) {
                    Lesson lesson = (Lesson) obj;
                    String duration = lesson.getDuration();
                    String[] hhmm = duration.split("\\.")[0].split(":");
                    totalMinutes += (Integer.parseInt(hhmm[0]) * 3600
                            + Integer.parseInt(hhmm[1]) * 60
                            + Integer.parseInt(hhmm[2])) / 60;
                }
                return totalMinutes + " " + getString(R.string.minutes);
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "MyPodcastsActivity3", e);
        }
        return "0 " + getString(R.string.minutes);
    }

    /**
     * Runs on every onResume; removing the old callback first keeps a single registration, since
     * otherwise a new callback would pile onto the dispatcher with each resume.
     */
    private void registerBackHandler() {
        if (backCallback != null) {
            backCallback.remove();
        }
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The system back gesture logs an analytics event before finishing, whereas the
                // on-screen back button only finishes.
                Analytics.logEvent(MyPodcastsActivity.this, "avc_library_back", "");
                MyPodcastsActivity.this.finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(backCallback);
    }

    /**
     * Must run after setContentView, because every field is looked up in the inflated layout and
     * the calls below dereference those fields.
     */
    private void bindViews() {
        guideCard = findViewById(R.id.guide_card);
        guideText = findViewById(R.id.guide_text);
        guideCloseButton = findViewById(R.id.guide_close);

        shortcutContainer = findViewById(R.id.shortcut_container);
        createPlaylistButton = findViewById(R.id.create_playlist);

        bannerCard = findViewById(R.id.banner_card);
        bannerSlider = findViewById(R.id.banner_slider);

        backButton = findViewById(R.id.back_button);
        addPlaylistButton = findViewById(R.id.add_playlist_button);

        playlistContainer = findViewById(R.id.playlist_container);

        setClickListeners();
        refreshBannerSlider();
        // Appends to shortcutContainer without clearing it first, so it runs only once from here;
        // a second call would add another set of four rows.
        addShortcutItems();
        refreshPlaylistViews();
    }

    /**
     * Creates a new adapter on every call and loads all current home banners into it. The card is
     * hidden when there are none. Auto-cycling with the transform animation starts only when there
     * is more than one banner; a single banner is set with the two-argument overload and its
     * second argument false. Called at bind time and again after the library fetch returns.
     */
    private void refreshBannerSlider() {
        BannerSliderAdapter sliderAdapter = new BannerSliderAdapter(this);
        List banners = PlayerUtils.getHomeBanners();
        for (Object obj : banners) {
            HomeBanner banner = (HomeBanner) obj;
            sliderAdapter.addBanner(banner);
        }
        if (sliderAdapter.getCount() > 0) {
            bannerCard.setVisibility(View.VISIBLE);
            if (sliderAdapter.getCount() > 1) {
                bannerSlider.setSliderAdapter(sliderAdapter);
                bannerSlider.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
                bannerSlider.startAutoCycle();
            } else {
                bannerSlider.setSliderAdapter(sliderAdapter, false);
            }
        } else {
            bannerCard.setVisibility(View.GONE);
        }
    }

    private void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyPodcastsActivity.this.finish();
            }
        });

        addPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(v.getContext(), "avc_library_playlist_create_button", "");
                MyPodcastsActivity.this.showAddCollectionDialog();
            }
        });

        createPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(v.getContext(), "avc_library_playlist_create", "");
                MyPodcastsActivity.this.showAddCollectionDialog();
            }
        });
    }

    /**
     * Clears the container first, so repeated calls after an add, edit or remove replace the rows
     * instead of appending to them.
     */
    private void refreshPlaylistViews() {
        playlistContainer.removeAllViews();
        playLists = LessonRepository.getPlayLists();
        LayoutInflater inflater = LayoutInflater.from(this);

        for (final Object obj : playLists) {
            // Declared final so each row's listeners act on that row's own playlist.
            final PlayList playList = (PlayList) obj;
            // shortcutContainer only supplies layout parameters here; attachToRoot false keeps the
            // row out of it, and the row is added to playlistContainer at the end of the loop.
            View itemView = inflater.inflate(R.layout.item_library, shortcutContainer, false);

            TextView nameText = itemView.findViewById(R.id.item_title);
            TextView countText = itemView.findViewById(R.id.item_count);
            TextView durationText = itemView.findViewById(R.id.item_duration);
            ImageView icon = itemView.findViewById(R.id.item_icon);
            RelativeLayout menuButton = itemView.findViewById(R.id.item_menu);
            RelativeLayout playButton = itemView.findViewById(R.id.item_play);

            nameText.setText(playList.getName());
            countText.setText(formatLessonCount(playList.getLessons()));
            durationText.setText(formatPlaylistDuration(playList.getLessons()));
            icon.setVisibility(View.GONE);

            List<Lesson> lessons = playList.getLessons();
            // A null lesson list throws NullPointerException here when logged out; when logged in,
            // formatLessonCount has already called size() on it.
            Objects.requireNonNull(lessons);
            // The play button is shown only for playlists that have at least one lesson.
            if (lessons.size() > 0) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditCollectionDialog dialog = new EditCollectionDialog(playList, new EditCallback() {
                        @Override
                        public void onEdited(boolean anyChange) {
                            // The list is rebuilt only when the edit dialog reports a change.
                            if (anyChange) {
                                Analytics.logEvent(v.getContext(), "avc_library_playlist_edit", "");
                                MyPodcastsActivity.this.refreshPlaylistViews();
                            }
                        }
                    });
                    dialog.show(MyPodcastsActivity.this.getSupportFragmentManager(), "EditCollection");
                }
            });

            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
                        popupMenu.inflate(R.menu.playlist_menu);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (item.getItemId() == R.id.action_remove) {
                                    Analytics.logEvent(v.getContext(), "avc_library_playlist_remove", "");
                                    // Removes by id and then rebuilds every row, which also
                                    // reloads playLists.
                                    LessonRepository.removePlayList(playList.getId());
                                    MyPodcastsActivity.this.refreshPlaylistViews();
                                    return true;
                                }
                                return false;
                            }
                        });
                        // Any exception while building or showing the popup is caught and logged
                        // rather than escaping the click handler.
                        popupMenu.setForceShowIcon(true);
                        popupMenu.show();
                    } catch (Exception e) {
                        new FileLogger().logError(e.getMessage(), "MyPodcastsActivity1", e);
                    }
                }
            });

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked again at click time because the play button stays visible from when
                    // the row was built, and get(0) below needs a non-empty list.
                    if (playList.getLessons().size() > 0) {
                        Analytics.logEvent(v.getContext(), "avc_library_playlist_play", "");
                        // Stores play source "1" and this playlist's id in shared settings, marks
                        // the first lesson as current, saves position "0" for it, and only then
                        // starts playback.
                        AppState.settings.setPlaySource("1");
                        AppState.settings.setPlayListId(playList.getId());
                        Lesson firstLesson = (Lesson) playList.getLessons().get(0);
                        LessonRepository.setCurrentLesson(playList.getId(), firstLesson.getNumber());
                        new PositionRestorer().savePosition(v.getContext(), firstLesson.getNumber(), "0", firstLesson);
                        PlayerUtils.playLesson(v.getContext(), firstLesson);
                    }
                }
            });

            playlistContainer.addView(itemView);
        }
    }

    /**
     * Builds the four fixed rows from the same item layout with the menu and play controls hidden.
     * Their counts and minutes are computed once here, so they are not recalculated on resume.
     */
    private void addShortcutItems() {
        LayoutInflater inflater = LayoutInflater.from(this);

        View doneItem = inflater.inflate(R.layout.item_library, shortcutContainer, false);
        TextView doneTitle = doneItem.findViewById(R.id.item_title);
        TextView doneCount = doneItem.findViewById(R.id.item_count);
        TextView doneDuration = doneItem.findViewById(R.id.item_duration);
        ImageView doneIcon = doneItem.findViewById(R.id.item_icon);
        RelativeLayout doneMenu = doneItem.findViewById(R.id.item_menu);
        RelativeLayout donePlay = doneItem.findViewById(R.id.item_play);

        doneTitle.setText(R.string.done_lessons);
        doneCount.setText(formatItemCount("done"));
        doneDuration.setText(formatDuration("done"));
        doneIcon.setImageResource(R.drawable.ic_done);
        doneMenu.setVisibility(View.GONE);
        donePlay.setVisibility(View.GONE);

        doneItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other three rows, this one opens its screen without logging an
                // analytics event.
                MyPodcastsActivity.this.startActivity(new Intent(v.getContext(), ActivitiesActivity.class));
            }
        });
        shortcutContainer.addView(doneItem);

        View downloadItem = inflater.inflate(R.layout.item_library, shortcutContainer, false);
        TextView downloadTitle = downloadItem.findViewById(R.id.item_title);
        TextView downloadCount = downloadItem.findViewById(R.id.item_count);
        TextView downloadDuration = downloadItem.findViewById(R.id.item_duration);
        ImageView downloadIcon = downloadItem.findViewById(R.id.item_icon);
        RelativeLayout downloadMenu = downloadItem.findViewById(R.id.item_menu);
        RelativeLayout downloadPlay = downloadItem.findViewById(R.id.item_play);

        downloadTitle.setText(R.string.downloads);
        downloadCount.setText(formatItemCount("download"));
        downloadDuration.setText(formatDuration("download"));
        downloadIcon.setImageResource(R.drawable.ic_download);
        downloadMenu.setVisibility(View.GONE);
        downloadPlay.setVisibility(View.GONE);

        downloadItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(v.getContext(), "avc_library_playlist_downloads", "");
                MyPodcastsActivity.this.startActivity(new Intent(v.getContext(), DownloadListActivity.class));
            }
        });
        shortcutContainer.addView(downloadItem);

        View favItem = inflater.inflate(R.layout.item_library, shortcutContainer, false);
        TextView favTitle = favItem.findViewById(R.id.item_title);
        TextView favCount = favItem.findViewById(R.id.item_count);
        TextView favDuration = favItem.findViewById(R.id.item_duration);
        ImageView favIcon = favItem.findViewById(R.id.item_icon);
        RelativeLayout favMenu = favItem.findViewById(R.id.item_menu);
        RelativeLayout favPlay = favItem.findViewById(R.id.item_play);

        favTitle.setText(R.string.favorites);
        favCount.setText(formatItemCount("fav"));
        favDuration.setText(formatDuration("fav"));
        favIcon.setImageResource(R.drawable.ic_favorite);
        favMenu.setVisibility(View.GONE);
        favPlay.setVisibility(View.GONE);

        favItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(v.getContext(), "avc_library_playlist_favorite", "");
                MyPodcastsActivity.this.startActivity(new Intent(v.getContext(), FavActivity.class));
            }
        });
        shortcutContainer.addView(favItem);

        View historyItem = inflater.inflate(R.layout.item_library, shortcutContainer, false);
        TextView historyTitle = historyItem.findViewById(R.id.item_title);
        TextView historyCount = historyItem.findViewById(R.id.item_count);
        TextView historyDuration = historyItem.findViewById(R.id.item_duration);
        ImageView historyIcon = historyItem.findViewById(R.id.item_icon);
        RelativeLayout historyMenu = historyItem.findViewById(R.id.item_menu);
        RelativeLayout historyPlay = historyItem.findViewById(R.id.item_play);

        historyTitle.setText(R.string.history);
        historyCount.setText(formatItemCount("history"));
        historyDuration.setText(formatDuration("history"));
        historyIcon.setImageResource(R.drawable.ic_history);
        historyMenu.setVisibility(View.GONE);
        historyPlay.setVisibility(View.GONE);

        historyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(v.getContext(), "avc_library_playlist_history", "");
                MyPodcastsActivity.this.startActivity(new Intent(v.getContext(), ActivitiesActivity.class));
            }
        });
        shortcutContainer.addView(historyItem);
    }

    /**
     * Runs only while the guide-closed setting is "0"; any other value hides the card. From guides
     * whose page matches displayPage and whose status is exactly "Enabled", the first with unique
     * id "1" supplies the card text. The close listener is attached on every call, in both
     * branches.
     */
    private void refreshGuideCard() {
        boolean placed = false;
        if (AppState.settings.getGuideClosed().contentEquals("0")) {
            List allGuides = PlayerUtils.getGuides();
            List filteredGuides = new ArrayList();

            if (guideFlag) {
                for (Object obj : allGuides) {
                    Guide guide = (Guide) obj;
                    if (guide.getDisplayOnPage().contentEquals("" + displayPage) && guide.getStatue().contentEquals("Enabled")) {
                        filteredGuides.add(guide);
                    }
                }
            } else {
                for (Object obj : allGuides) {
                    Guide guide = (Guide) obj;
                    if (guide.getDisplayOnPage().contentEquals("" + displayPage) && guide.getStatue().contentEquals("Enabled")) {
                        filteredGuides.add(guide);
                    }
                }
            }

            Iterator iterator = filteredGuides.iterator();
            // Stops at the first matching guide, so later matches are ignored.
            while (iterator.hasNext() && !placed) {
                Guide guide = (Guide) iterator.next();
                if (guide.getUniqueId().contentEquals("1")) {
                    placed = true;
                    guideText.setText(guide.getDescription());
                }
            }
            // Without a matching guide the card keeps its current visibility.
            if (placed) {
                guideCard.setVisibility(View.VISIBLE);
            }
        } else {
            guideCard.setVisibility(View.GONE);
        }
        guideCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(v.getContext(), "avc_library_guide_close", "");
                // Storing "1" makes every later refreshGuideCard call take the hide branch, so the
                // guide stays dismissed after it is closed.
                AppState.settings.setGuideClosed("1");
                guideCard.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs FetchTask with the argument "Library" on the shared thread pool. Only onResult acts,
     * refreshing the guide card and banners; a failure or cancel leaves the screen as bindViews
     * drew it.
     */
    private void loadLibrary() {
        FetchTask task = new FetchTask(new DownloadListener() {
            @Override
            public void onResult(String result) {
                MyPodcastsActivity.this.refreshGuideCard();
                MyPodcastsActivity.this.refreshBannerSlider();
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onFail() {
            }
        });
        // Posts a TaskTimeout wrapping the task to run AppState.taskTimeout milliseconds later, on
        // the Handler of the thread that calls this method; it is scheduled before the task
        // starts, so the delay covers the whole run.
        new Handler().postDelayed(new TaskTimeout(task), AppState.taskTimeout);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"Library"});
    }

    /**
     * Users who are not logged in get PlayerUtils' login-required prompt instead of the dialog; a
     * confirmed name becomes a new playlist and the rows are rebuilt.
     */
    private void showAddCollectionDialog() {
        if (PlayerUtils.isLoggedIn()) {
            AddCollectionDialog dialog = new AddCollectionDialog(new AddCollectionCallback() {
                @Override
                public void onAdded(String collectionName) {
                    LessonRepository.addPlayList(collectionName);
                    MyPodcastsActivity.this.refreshPlaylistViews();
                }
            });
            dialog.show(getSupportFragmentManager(), "AddCollection");
        } else {
            PlayerUtils.showLoginRequired();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before bindViews looks up views, and bindViews
        // fills the sections before the fetch can refresh the guide card and banners.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_podcasts);

        bindViews();
        Analytics.logEvent(this, "avc_library_open", "");
        loadLibrary();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recorded on each resume, so AppState points at whichever activity came to the front most
        // recently.
        AppState.currentActivity = this;
        bindHeaderImage(this, (ImageView) findViewById(R.id.header_image));

        // The shared header from BaseActivity is restyled here: title hidden, and the header
        // button set to a 30 dp square showing the menu icon.
        getHeaderTitle().setTextColor(ContextCompat.getColor(this, R.color.header_title));
        getHeaderTitle().setVisibility(View.GONE);
        ImageView menuButton = getHeaderButton();
        // The value 30 is converted from dp to pixels for both width and height, so the button
        // keeps its physical size across screen densities.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                PlayerUtils.dpToPx(30, this), PlayerUtils.dpToPx(30, this));
        menuButton.setLayoutParams(params);
        menuButton.setImageResource(R.drawable.ic_header_menu);
        headerButtonLayout.setVisibility(View.VISIBLE);

        UserManager connectivityHelper = new UserManager();
        // Logged-out users get a demo prompt that cannot be dismissed by canceling; its register
        // button finishes this screen, sets LoginActivity.isNavigating and opens the login screen.
        if (connectivityHelper.isLoggedOut(this)) {
            Analytics.logEvent(this, "avc_library_demo_open", "");
            BottomMessageDialog dialog = new BottomMessageDialog(getString(R.string.demo_title),
                    getString(R.string.demo_message), getString(R.string.register),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Analytics.logEvent(v.getContext(), "avc_library_demo_open_register", "");
                            MyPodcastsActivity.this.finish();
                            LoginActivity.isNavigating = true;
                            MyPodcastsActivity.this.startActivity(new Intent(v.getContext(), LoginActivity.class));
                        }
                    });
            dialog.setCancelable(false);
            // The tag lookup keeps each resume from adding another copy of the prompt while one is
            // already showing.
            if (getSupportFragmentManager().findFragmentByTag("BottomMessage") == null) {
                dialog.show(getSupportFragmentManager(), "BottomMessage");
            }
        }

        // The guide card is refreshed on every resume, and the back handler is re-registered here
        // through the remove-then-add logic above.
        refreshGuideCard();
        registerBackHandler();
    }
}
