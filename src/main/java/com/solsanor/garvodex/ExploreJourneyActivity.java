/*
 * Shows a playlist passed in the intent, with its avatar, names, descriptions, rating, difficulty,
 * total duration, category chips, banners and lessons, and lets the user subscribe to it or, once
 * subscribed, plan it on the calendar. onCreate reads the "playlist" and "banners" extras, and
 * each onResume rebuilds the screen through bindPlaylist. Subscribing shows a loading dialog and
 * hands saveLessonsLocally to a single-thread executor, which writes the playlist and its lessons
 * to the local database, queues lessons not yet downloaded, and then calls onSubscribed on the
 * main thread. The lessons list and playlistLocalId are shared between the main thread and that
 * background job.
 */
package com.solsanor.garvodex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvodex.base.base.Playlist;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.ActivitiesNameEnum;
import com.garvodex.base.utils.ActivityNavigator;
import com.garvodex.base.utils.AppPreferences;
import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.LessonManager;
import com.garvodex.base.utils.LessonDownloadHelper;
import com.garvodex.base.utils.LibraryHandler;
import com.garvodex.base.utils.UiUtils;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.LinkOpener;
import com.solsanor.utils.PlaylistAdder;
import com.smarteist.autoimageslider.SliderView;

import app.adapter.BannerSliderAdapter;
import app.calendar.LessonState;
import app.resources.StringIds;
import app.resources.ColorIds;
import app.resources.DrawableIds;
import app.database.DatabaseDownloadHelper;
import app.database.PlaylistDatabase;
import app.home.BaseActivity;
import app.home2.LessonAdapter;
import app.playlists.PlaylistAddHelper;
import app.resources.StringIds;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;
import app.sheet.PlaylistLimitSheet;
import app.sheets.CloseNoteDialog;
import app.sheets.PlaylistAddToCalendarDialog;
import compat.ContextColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExploreJourneyActivity extends BaseActivity {

    TextView nameEnText, nameFaText, lessonCountText, durationText, descEnText, descFaText,rateText;
    RelativeLayout subscribeButton;
    ImageView calendarIcon, difficultyIcon1, difficultyIcon2, difficultyIcon3;
    AppCompatImageView avatarImage;
    CardView cardView;
    SliderView bannerSlider;
    RecyclerView lessonList;
    LinearLayout categoryLayout;
    /**
     * Raw list from the "banners" extra; bindPlaylist shuffles it in place on every resume.
     */
    List banners;
    Playlist playlist;
    LessonAdapter lessonAdapter;
    ImageButton backButton,addButton;
    /**
     * Lesson objects resolved from the playlist's pod numbers; bindPlaylist replaces it on each
     * resume.
     */
    List lessons=new ArrayList();
    /**
     * Row id returned by PlaylistDatabase.addPlaylist. It is reset to 0 before each save, written
     * on the background thread and read in onSubscribed, where a value above 0 means the playlist
     * was stored.
     */
    long playlistLocalId=0;
    /**
     * A single background thread, so saves run one at a time in the order they were submitted.
     */
    ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();



    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Opens any subscription event link first; then, if the library already holds this playlist's
     * data, opens the calendar screen, otherwise starts a subscribe. With no playlist nothing
     * happens.
     */
    private void onPlaylistClicked(View v) {
        if(playlist!=null) {

            // getSubEvent must be non-null here, since isEmpty is called on it directly; an empty
            // value skips the link.
            if( ! playlist.getSubEvent().isEmpty()){
                LinkOpener.openLink(v.getContext(), playlist.getSubEvent(), "");
            }

            if (playlist.getId() != null && new LibraryHandler().hasPlaylistData(this, playlist.getId())) {
                openAddToCalendar();
            } else {
                subscribePlaylist();
            }
        }
    }

    /**
     * Both extras are optional; a missing one leaves playlist or banners null, and bindPlaylist
     * and onPlaylistClicked check for that.
     */
    private void readIntentExtras() {
        if (getIntent().hasExtra("playlist")) {
            playlist = (Playlist) getIntent().getSerializableExtra("playlist");
        }

        if (getIntent().hasExtra("banners")) {
            banners = (List) getIntent().getSerializableExtra("banners");
        }
    }

    private void bindPlaylist() {
        if (playlist != null) {

            if(playlist.getAvatar()!=null && ! playlist.getAvatar().isEmpty()){
                // The loader is chosen by the URL suffix: ".svg" avatars go through loadImageUri,
                // all others through loadImage.
                if(playlist.getAvatar().endsWith(".svg")){
                    AppUtils.loadImageUri(avatarImage,playlist.getAvatar());
                }else{
                    AppUtils.loadImage(avatarImage,playlist.getAvatar());
                }
            }
            // The rating is shown in Persian digits through UiUtils.
            rateText.setText(new UiUtils().toPersianDigits(String.valueOf(playlist.getRate())));
            nameFaText.setText(playlist.getNameFa());
            nameEnText.setText(playlist.getNameEn());
            descEnText.setText(playlist.getDescEn());
            descFaText.setText(playlist.getDescFa());
            if(playlist.getDescEn()==null || playlist.getDescEn().isEmpty()){
                descEnText.setVisibility(View.GONE);
            }
            if(playlist.getDescFa()==null || playlist.getDescFa().isEmpty()){
                descFaText.setVisibility(View.GONE);
            }

            // Rebuilt on every resume, so start from an empty list
            List freshLessons = new ArrayList();
            // Pod numbers that are empty or not found by LessonManager are skipped, so lessons can
            // be shorter than getPods().
            for (String lessonNumber : playlist.getPods()) {
                if (!lessonNumber.isEmpty()) {
                    Lesson lesson = new LessonManager().findLessonByNumber(lessonNumber);
                    if(lesson!=null){
                        freshLessons.add(lesson);
                    }
                }
            }
            // Replaced rather than cleared so a save running in the background keeps its own list.
            lessons = freshLessons;

            if(!lessons.isEmpty()) {
                // Chips are taken from the first lesson's category only.
                addCategoryChips(categoryLayout, ((Lesson) lessons.get(0)).getCategory());
            }
            lessonCountText.setText(String.valueOf(lessons.size()));

            if(playlist.getComplexity() != null && !playlist.getComplexity().isEmpty()) {
                // Complexity fills the icons in order: e.g. "2" fills icons 1 and 2, values of 3
                // or more fill all three, and 0 or less fills none.
                int complexity = Integer.parseInt(playlist.getComplexity());
                if (complexity > 0) {
                    difficultyIcon1.setImageResource(DrawableIds.difficultyFilled);
                    if (complexity >= 2) {
                        difficultyIcon2.setImageResource(DrawableIds.difficultyFilled);
                    }
                    if (complexity >= 3) {
                        difficultyIcon3.setImageResource(DrawableIds.difficultyFilled);
                    }
                }
            }

            int totalSeconds = 0;
            // A duration that fails to parse is skipped, so the total covers only the lessons that
            // parse.
            for (Lesson pod : (List<Lesson>) lessons) {
                try {
                    totalSeconds += new LessonManager().parseDurationSeconds(pod.getDuration());
                } catch (Exception ignored) {
                }
            }
            // Formats the total as [HH:]MM:SS; e.g. 3725 s gives 1 h, 2 min, 5 s, shown as
            // "01:02:05", while 125 s gives "02:05". A total of 0 leaves the text unchanged.
            if (totalSeconds > 0) {
                int hours = totalSeconds / 3600;
                int mins = (totalSeconds % 3600) / 60;
                int secs = totalSeconds % 60;
                String duration = "";
                if (hours > 0) duration += String.format("%02d:", hours);
                duration += String.format("%02d:", mins);
                duration += String.format("%02d", secs);
                durationText.setText(duration);
            }

            if(banners!=null && !banners.isEmpty()){
                bannerSlider.setVisibility(View.VISIBLE);
                BannerSliderAdapter bannerAdapter = new BannerSliderAdapter(this);
                // The shuffle reorders the list from the intent itself, so each resume can show a
                // new order.
                Collections.shuffle(banners);
                bannerAdapter.setBanners(banners);
                // Auto-cycling with the transform animation is set up only for more than one
                // banner; a single banner is set with false as the second argument.
                if (bannerAdapter.getCount() > 1) {
                    bannerSlider.setSliderAdapter(bannerAdapter);
                    bannerSlider.setSliderTransformAnimation(com.smarteist.autoimageslider.SliderAnimations.SIMPLETRANSFORMATION);
                    bannerSlider.startAutoCycle();
                }else{
                    bannerSlider.setSliderAdapter(bannerAdapter,false);
                }

            }
            else{
                bannerSlider.setVisibility(View.GONE);
            }

            // Rows are visible, not completed and not enabled, and a tap calls openLesson, which
            // shows the add-to-playlist dialog.
            LessonState state = new LessonState();
            state.setVisible(true);
            state.setCompleted(false);
            state.setEnabled(false);
            state.setActivity(ActivitiesNameEnum.LessonActivityEnum);
            state.setPlayer((lesson, position) -> openLesson(lesson, position));
            lessonAdapter = new LessonAdapter(this, lessons, state);
            lessonList.setLayoutManager(new LinearLayoutManager(this));
            lessonList.setAdapter(lessonAdapter);



            // A playlist with library data shows calendarChecked on the highlight background when
            // it already has calendar tasks, or calendarAdded otherwise; without data the icon
            // keeps its layout image.
            if (playlist.getId()!=null && new LibraryHandler().hasPlaylistData(this, playlist.getId())) {

                if( new app.database.DatabaseCalendarHelper().hasTasksForPlaylist(this,playlist.getId())) {

                    subscribeButton.setBackgroundColor(ContextColors.getColor(getResources(), ColorIds.highlight, getTheme()));
                    calendarIcon.setImageResource(DrawableIds.calendarChecked);
                }
                else{

                    calendarIcon.setImageResource(DrawableIds.calendarAdded);
                }
            }
        }
    }

    /**
     * Passes the pod numbers joined with commas, including any empty entries that lessons skips,
     * the playlist id, isPlaylist true and isEdit false.
     */
    private void openAddToCalendar() {
        Bundle bundle = new Bundle();
        bundle.putString("lessons", String.join(",", playlist.getPods()));
        bundle.putBoolean("isPlaylist", true);
        bundle.putBoolean("isEdit", false);
        bundle.putString("playlistId", playlist.getId());
        new ActivityNavigator().openActivity(this, ActivitiesNameEnum.AddToCalendarActivityEnum, bundle);
    }

    /**
     * Splits a comma-separated string, trims each part, drops empty parts and inflates one chip
     * per remaining part; e.g. "Grammar, ,Travel" gives two chips. Old chips are removed first,
     * since bindPlaylist runs on every resume.
     */
    private void addCategoryChips(LinearLayout container, String categoryString) {
        container.removeAllViews();
        List<String> cats = new ArrayList<>();
        for (String cat : categoryString.split(",")) {
            String trimmed = cat.trim();
            if (!trimmed.isEmpty()) cats.add(trimmed);
        }
        for (String cat : cats) {
            TextView chip = (TextView) LayoutInflater.from(this)
                    .inflate(LayoutIds.itemCategoryChip, container, false);
            chip.setText(cat);
            container.addView(chip);
        }
    }

    /**
     * Without quota the limit sheet is shown and nothing is saved. With quota, the event link is
     * opened, playlistLocalId is reset so onSubscribed cannot see an earlier id, the loading
     * dialog appears, and the save moves off the main thread.
     */
    private void subscribePlaylist(){
        if(new LibraryHandler().hasPlaylistQuota(this)){
            if(playlist!=null){
                LinkOpener.openLink(ExploreJourneyActivity.this, "avc_discover_playlist_sub", "");
                playlistLocalId=0;
                new DialogHelper().showLoading(this, this.getString(StringIds.pleaseWait));
                backgroundExecutor.execute(() -> {
                    saveLessonsLocally();
                });
            }

        }
        else{
            new PlaylistLimitSheet().show(getSupportFragmentManager(), "PlaylistLimit");
        }
    }

    private void onCalendarAnswer(boolean yes){
        if(yes) {
            openAddToCalendar();
        } else {
            new CloseNoteDialog().show(getSupportFragmentManager(), "PlaylistAdd2CalendarNotNow");
        }
    }

    /**
     * Runs on the main thread after the save and hides the loading dialog. A positive
     * playlistLocalId stores the id and English name in AppPreferences, shows a toast, sets the
     * calendar icon and asks whether to add the playlist to the calendar; otherwise the names
     * dialog appears. If the id or English name is null, only the dialog is hidden.
     */
    private void onSubscribed(){
        new DialogHelper().hideLoading();
        if(playlist.getId()!=null && playlist.getNameEn()!=null) {
            if (playlistLocalId > 0) {
                new AppPreferences(this).setPlaylistValue(playlist.getId(),playlist.getNameEn());
                new UiUtils().showToast(this, this.getString(StringIds.playlistAdded));
                calendarIcon.setImageResource(DrawableIds.calendarAdded);
                new PlaylistAddToCalendarDialog(yes -> onCalendarAnswer(yes)).show(getSupportFragmentManager(), "PlaylistAdd2Calendar");
            } else {
                new PlaylistAddHelper().showNamesDialog(ExploreJourneyActivity.this,playlist.getNameEn());
            }
        }
    }

    /**
     * Runs on the executor thread. The playlist is stored under its English name, or "" when that
     * is null; only for a positive id is each lesson saved to it, and a lesson neither completed
     * nor already downloaded is queued with "QUEUE" and "0".
     */
    private void saveLessonsLocally(){

        String name = playlist.getNameEn() != null ? playlist.getNameEn() : "";
        playlistLocalId = new PlaylistDatabase().addPlaylist(this, name);

        if (playlistLocalId > 0) {

            for (Object obj:lessons) {
                Lesson lesson=(Lesson)obj;
                if (lesson != null) {
                    new app.database.PlaylistDatabase().saveLesson(this, lesson.getNumber(), String.valueOf(playlistLocalId), lesson);
                    if (! new DatabaseDownloadHelper().isCompleted(this, lesson) && !new LessonDownloadHelper().isLessonDownloaded(this, lesson)) {
                        new DatabaseDownloadHelper().saveItem(this, lesson.getNumber(), "QUEUE", "0", lesson);
                    }
                }
            }
        }

        // Posted whether or not addPlaylist returned a positive id, so onSubscribed can hide the
        // loading dialog either way.
        runOnUiThread(() -> onSubscribed());

    }

    private void openLesson(Lesson lesson,int position){
        new PlaylistAdder().showAddToPlaylistDialog(this,lesson, lessonAdapter,position,getSupportFragmentManager());
    }

    /**
     * Listeners are set only on the back and subscribe buttons.
     */
    private void bindViews() {
        backButton = findViewById(ResourceIds.backButton);
        avatarImage= findViewById(ResourceIds.avatar);
        rateText= findViewById(ResourceIds.rate);
        categoryLayout= findViewById(ResourceIds.categories);
        addButton= findViewById(ResourceIds.addButton);
        nameEnText= findViewById(ResourceIds.nameEn);
        nameFaText= findViewById(ResourceIds.nameFa);
        subscribeButton = findViewById(ResourceIds.subscribeButton);
        calendarIcon = findViewById(ResourceIds.calendarIcon);
        lessonCountText = findViewById(ResourceIds.lessonCount);
        durationText = findViewById(ResourceIds.duration);
        difficultyIcon1= findViewById(ResourceIds.difficulty1);
        difficultyIcon2= findViewById(ResourceIds.difficulty2);
        difficultyIcon3= findViewById(ResourceIds.difficulty3);
        cardView= findViewById(ResourceIds.card);
        bannerSlider = findViewById(ResourceIds.bannerSlider);
        lessonList = findViewById(ResourceIds.lessonList);
        descEnText = findViewById(ResourceIds.descEn);
        descFaText = findViewById(ResourceIds.descFa);

        backButton.setOnClickListener(v -> onBackClicked(v));

        subscribeButton.setOnClickListener(v -> onPlaylistClicked(v));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityExploreJourney);
        bindViews();
        readIntentExtras();
        // Opens this event link once per creation, while bindPlaylist repeats on every resume.
        LinkOpener.openLink(ExploreJourneyActivity.this,"avc_discover_playlist_open", "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupServerStatusView(this, findViewById(ResourceIds.serverStatus));
        hideNavBar();
        // All view data is rebuilt here, so coming back from the calendar screen shows the current
        // calendar state.
        bindPlaylist();
        new UiUtils().applyBottomBarInsets(this, findViewById(ResourceIds.exploreJourneyRoot), getLlContainer(), getBottomNavHolder());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets a save that was already submitted finish, but accepts no new tasks.
        backgroundExecutor.shutdown();
    }
}
