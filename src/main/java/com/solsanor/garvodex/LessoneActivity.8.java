package com.solsanor.garvodex;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.adapter.ChunkAdapter;
import app.callback.ConfirmCallback;
import app.database.DatabaseChunksHelper;
import app.database.EventDatabaseHelper;
import app.home.BaseActivity;
import app.listener.ChunkListener;
import app.resources.DrawableIds;
import app.resources.StringIds;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;
import app.resources.ColorIds;
import app.resources.FontIds;
import com.garvodex.base.model.GarvoDexData;
import com.garvodex.base.model.Chunk;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.model.Word;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.MediaPlaybackHelper;
import com.garvodex.base.utils.UiUtils;
import com.garvodex.base.utils.UserManager;
import com.google.gson.Gson;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.LinkOpener;
import com.solsanor.utils.NetworkChecker;
import java.io.File;
import java.util.List;

public class LessoneActivity extends BaseActivity implements ChunkListener {

    RecyclerView chunkList;
    RecyclerView chunkList2;

    /**
     * Static, so the value is shared by every instance and outlives this activity.
     */
    public static String currentChunkNumber = "";
    public static boolean autoScrollEnabled;
    TextView headerTextTwo;
    Typeface typeface;
    ImageView mainPlayIcon;
    LinearLayout chunkContainer;
    RelativeLayout completedLayout;
    RelativeLayout loadingLayout;
    RelativeLayout noSummaryLayout;
    LinearLayout chunkBar;
    LinearLayout actionLayout;
    LinearLayout bottomChunkBars;
    ScrollView chunkScroll;
    ScrollView bottomChunkScroll;
    LinearLayout bottomChunkLayout;
    Button actionButton2;
    ScrollView transcriptScroll;
    LinearLayout bottomBar;
    LinearLayout expandablePanel;
    ImageButton closeButton;
    LinearLayout subscribeLayout;
    RelativeLayout subscribeButton;
    RelativeLayout trialLayout;
    RelativeLayout premiumLayout;
    RelativeLayout adBanner;

    public Lesson lesson;
    Chunk currentChunk;
    GarvoDexData garvoDexData;
    String currentChunkText;
    String currentHighlightText;

    private static boolean autoPlayEnabled2;
    private Handler handler;

    public static TextView currentTimeText2;
    TextView currentTimeText;

    boolean isAutoPlay;

    boolean isNightMode;
    ImageButton backButton;
    public static ImageView bigPlayIcon;
    ImageButton keepScreenOnButton;

    public static RelativeLayout downloadButtonOne;
    public static RelativeLayout downloadButtonTwo;
    public static RelativeLayout downloadButtonThree;
    public static ProgressBar downloadProgress;
    TextView headerText;
    TextView subtitleText;
    TextView authorNameText;
    public static boolean chunkLoading;
    private Runnable highlightRunnable;
    List chunkItems;
    List chunkColors;
    private ChunkAdapter audioPlayer;
    private Chunk pendingChunk;
    /**
     * Static, so the thread reference survives activity recreation and is interrupted from
     * onPause.
     */
    private static Thread playbackThread;
    private static PlaybackMonitor downloadRunnable;
    LinearLayout historyPanel;
    boolean isDownloaded, isBusy;

    /**
     * Seeks the player to the given chunk, scrolls every chunk list to it and
     * starts playback if the player was paused.
     */
    private void showChunk(Chunk chunk) {
        try {
            restartDownloadThread();
            if (AppConfig.accessor.getMediaPlayer() != null) {
                // Start time is "HH:MM:SS,mmm"
                String startTime = chunk.getStartTime();
                String[] arr = startTime.split(",");
                String[] timeParts = arr[0].split(":");
                // Example: "00:01:05,250" gives (0*3600 + 1*60 + 5) * 1000 + 250 = 65250 ms. A
                // time without a ",mmm" part throws here, and the catch below only logs it.
                int startTimeInMiliSec = (Integer.valueOf(timeParts[0]) * 3600 + Integer.valueOf(timeParts[1]) * 60 + Integer.valueOf(timeParts[2])) * 1000 + Integer.parseInt(arr[1]);
                for (int i = 0; i < chunkContainer.getChildCount(); i++) {
                    TextView tv = (TextView) chunkContainer.getChildAt(i);
                    // Only views whose tag equals the chunk number are scrolled to. If none match,
                    // currentChunk and currentChunkText keep their old values.
                    if (tv.getTag().toString().contentEquals(chunk.getNumber())) {
                        String text = tv.getText().toString();
                        currentChunk = chunk;
                        currentChunkText = text;
                        // The scroll is posted so it runs after the next layout pass, when
                        // getTop() returns the view's final position.
                        chunkScroll.post(new Runnable() {
                            @Override
                            public void run() {
                                chunkScroll.scrollTo(0, tv.getTop());
                            }
                        });

                    }
                }
                for (int i = 0; i < bottomChunkLayout.getChildCount(); i++) {
                    TextView tv = (TextView) bottomChunkLayout.getChildAt(i);
                    if (tv.getTag().toString().contentEquals(chunk.getNumber())) {
                        String text = tv.getText().toString();
                        currentChunk = chunk;
                        currentChunkText = text;
                        bottomChunkScroll.post(new Runnable() {
                            @Override
                            public void run() {
                                bottomChunkScroll.scrollTo(0, tv.getTop());
                            }
                        });

                    }
                }
                for (int i = 0; i < bottomBar.getChildCount(); i++) {
                    TextView tv = (TextView) bottomBar.getChildAt(i);
                    if (tv.getTag().toString().contentEquals(chunk.getNumber())) {
                        currentHighlightText = tv.getText().toString();
                        transcriptScroll.post(new Runnable() {
                            @Override
                            public void run() {
                                transcriptScroll.scrollTo(0, tv.getTop());
                            }
                        });


                    }

                }

                new MediaPlaybackHelper().seekTo(startTimeInMiliSec);
                if (!new MediaPlaybackHelper().isPlaying()) {
                    mainPlayIcon.setImageResource(DrawableIds.pauseIcon);
                    bigPlayIcon.setImageResource(DrawableIds.pauseIcon);
                    if (AppConfig.accessor.getLesson() != null) {
                        new MediaPlaybackHelper().startPlayback(this, AppConfig.accessor.getLesson());
                    }
                    restartDownloadThread();
                }
                updateTranscriptLayout(true);
            } else {
                if (new NetworkChecker(this).isConnected()) {
                    initPlayer();
                } else {
                    new DialogHelper().showNoInternetDialog(this, false);
                }
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "LessoneActivity53", e);
        }
    }


    private void populateSummary() {
        try {
            // Missing metadata and any failure while filling the summary both fall back to the
            // no-summary layout and the completed state.
            if (AppConfig.accessor.getGarvoDexMetaData() != null) {
                noSummaryLayout.setVisibility(View.GONE);
                chunkList2.setVisibility(View.VISIBLE);
                // The tag "1" is set together with the selected-tab background and text color.
                completedLayout.setTag("1");
                completedLayout.setBackground(ResourcesCompat.getDrawable(getResources(), DrawableIds.tabSelectedBackground, getTheme()));
                headerTextTwo.setTextColor(getResources().getColor(ColorIds.selectedTabText));

                headerText.setText(AppConfig.accessor.getGarvoDexMetaData().getSummary());
                List<Word> wordslist = AppConfig.accessor.getGarvoDexMetaData().getWordlist();
                if (wordslist != null) {

                    showChunkList(wordslist);
                }

                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                chunkList2.setLayoutManager(layoutManager);

                audioPlayer = new ChunkAdapter(this, AppConfig.accessor.getGarvoDexMetaData().getGarvoDexChunks(), lesson, this);
                chunkList2.setAdapter(audioPlayer);
            } else {
                noSummaryLayout.setVisibility(View.VISIBLE);
                showCompletedState();
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "LessoneActivity51", e);
            noSummaryLayout.setVisibility(View.VISIBLE);
            showCompletedState();
        }

    }


    /**
     * Colors the chunk bars: bars whose tag is past the given position are shown
     * as upcoming, the rest as played.
     */
    private void updateChunkHighlights(int currentSeconds) {
        try {
            applyPlaybackSetting(currentSeconds);
            // While isBusy is set, the bars are not recolored at all. onResume clears it.
            if (!isBusy) {
                for (int i = 0; i < chunkBar.getChildCount(); i++) {
                    View v = chunkBar.getChildAt(i);
                    // Bar tags must be whole seconds. A bar whose tag equals currentSeconds counts
                    // as played. A non-numeric tag throws, and the remaining bars stay uncolored.
                    if (Integer.valueOf(v.getTag().toString()) > currentSeconds) {
                        v.setBackgroundResource(DrawableIds.chunkBarUpcoming);
                    } else {
                        v.setBackgroundResource(DrawableIds.chunkBarPlayed);
                    }

                }

                for (int i = 0; i < bottomChunkBars.getChildCount(); i++) {
                    View v = bottomChunkBars.getChildAt(i);
                    if (Integer.valueOf(v.getTag().toString()) > currentSeconds) {
                        v.setBackgroundResource(DrawableIds.bottomBarUpcoming);
                    } else {
                        v.setBackgroundResource(DrawableIds.bottomBarPlayed);
                    }

                }
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "LessoneActivity54", e);
        }
    }


    private void updateUnlockViews() {
        actionLayout.setVisibility(View.GONE);
        historyPanel.setVisibility(View.GONE);
        // Exactly one of actionLayout and historyPanel ends up visible, depending on whether
        // metadata exists for this lesson number.
        if (new EventDatabaseHelper().hasLessonMetadata(this, lesson.getNumber())) {
            historyPanel.setVisibility(View.VISIBLE);
        } else {
            actionLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setupScreen() {
        try {
            loadLessonViews();
            updateDownloadButtons();
            updateFavoriteIcons();
            refreshPlayerState();
            showControlPanel();
            // The inner try keeps a keep-screen-on failure from finishing the activity. Only
            // failures in the steps above lead to the toast and finish().
            try {
                if (AppUtils.isFeatureEnabled()) {
                    keepScreenOnButton.setImageResource(DrawableIds.screenOnIcon);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    keepScreenOnButton.setImageResource(DrawableIds.screenOffIcon);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            } catch (Exception e) {
                new FileLogger().logError(e.getMessage(), "LessoneActivity42", e);
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "LessoneActivity43", e);
            AppUtils.showToast(this, "this lesson not available");
            finish();
        }

    }

    private void loadWordsIfNeeded() {


        if (AppConfig.accessor.getGarvoDexMetaData() == null) {
            if (garvoDexData != null) {
                List<Word> chunkList = AppConfig.accessor.getGarvoDexMetaData().getWordlist();
                if (chunkList != null) {
                    showChunkList(chunkList);
                }
                showCompletedState();
            }

        }
    }


    /**
     * Shows the transcript and sizes the expandable panel around the current chunk
     * while auto-play is on, then scrolls to the current chunk.
     *
     * @param isVisibleTranscript whether the chunk scroll view is shown; when false,
     *                            auto-play is turned off
     */
    private void updateTranscriptLayout(boolean isVisibleTranscript) {
        try {

            if (isVisibleTranscript == true) {
                chunkScroll.setVisibility(View.VISIBLE);
            } else {
                isAutoPlay = false;
            }
            if (isDownloaded == true) {
                expandablePanel.setVisibility(View.VISIBLE);
            } else {
                expandablePanel.setVisibility(View.GONE);
            }

            if (isAutoPlay) {
                View mainView = null;
                for (int i = 0; i < bottomBar.getChildCount(); i++) {
                    // If no bottom-bar view matches the current chunk, mainView stays null. The
                    // exception is then logged and scrollToCurrentChunk is not reached.
                    if (bottomBar.getChildAt(i).getTag().toString().contentEquals(currentChunk.getNumber())) {
                        mainView = bottomBar.getChildAt(i);
                        break;
                    }
                }
                // Small chunk views are enlarged so the panel keeps a usable height
                int panelHeight = mainView.getHeight();
                // Example: a 40 px view becomes 160 px and a 150 px view becomes 300 px. Views of
                // 200 px or more keep their height. The 25 dp padding is then added in pixels.
                if (panelHeight < 50) {
                    panelHeight *= 4;
                } else if (panelHeight < 100) {
                    panelHeight *= 3;
                } else if (panelHeight < 200) {
                    panelHeight *= 2;
                }
                int paddingDp = 25;
                int paddingPx = AppUtils.dpToPx(paddingDp, this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        panelHeight + paddingPx
                );
                expandablePanel.setLayoutParams(params);
                closeButton.setRotation(0);
            } else {
                // With zero height and weight 1, the panel shares the leftover space equally with
                // transcriptScroll, which gets the same weight below.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
                );
                expandablePanel.setLayoutParams(params);
                closeButton.setRotation(180);
            }
            LinearLayout.LayoutParams transcriptParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
            );
            transcriptScroll.setLayoutParams(transcriptParams);
            scrollToCurrentChunk();
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "LessoneActivity48", e);
        }
    }

    /**
     * Returns the start time in milliseconds of the chunk whose number is
     * {@link #currentChunkNumber}, or 0 if it is not found.
     */
    int getCurrentChunkStartMillis() {
        try {
            if (garvoDexData != null && garvoDexData.getGarvoDexChunks().size() > 0) {
                for (Chunk chunk : garvoDexData.getGarvoDexChunks()) {
                    if (chunk.getNumber().contentEquals(currentChunkNumber)) {
                        String[] startParts = chunk.getStartTime().split(",");
                        String[] timeParts = startParts[0].split(":");
                        // Returns 0 both when no chunk matches and when parsing fails. A chunk
                        // starting at 00:00:00,000 also returns 0, so the two cases cannot be told
                        // apart.
                        return (Integer.valueOf(timeParts[0]) * 3600 +
                                Integer.valueOf(timeParts[1]) * 60 +
                                Integer.valueOf(timeParts[2])) * 1000 + Integer.parseInt(startParts[1]);
                    }
                }
            } else {
                // The toast appears only when the chunk list is empty. A null list throws, is
                // logged, and 0 is returned.
                AppUtils.showToastMessage("your account limited and can't access to chunks");
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "LessoneActivity89", e);
        }
        return 0;
    }


    /**
     * Plays a selected chunk.
     * <p>
     * Stops the current playback, plays the new chunk and schedules a stop
     * that also clears the adapter selection once the chunk has finished.
     * </p>
     */
    public void playChunk(Chunk chk) {
        // Cancel the previously scheduled stop
        if (handler != null && highlightRunnable != null) {
            handler.removeCallbacks(highlightRunnable);
        }

        handler = new Handler();

        // Stopping first means showChunk finds the player not playing, so it switches both icons
        // to pause and restarts playback.
        new MediaPlaybackHelper().stopPlayback(this);

        showChunk(chk);

        // Calculate the start time of the chunk in milliseconds
        String startTime = chk.getStartTime();
        String[] startParts = startTime.split(",");
        String[] timeParts = startParts[0].split(":");
        int startTimeInMilliSec = (
                Integer.valueOf(timeParts[0]) * 3600 +
                        Integer.valueOf(timeParts[1]) * 60 +
                        Integer.valueOf(timeParts[2])
        ) * 1000 + Integer.parseInt(startParts[1]);

        // Duration of the chunk in milliseconds
        String endTime = chk.getEndTime();
        String[] endParts = endTime.split(",");
        String[] endTimeParts = endParts[0].split(":");
        // This holds the chunk's duration, not its end time, because the start is subtracted.
        // Example: start 65250 ms and end "00:01:12,000" gives 72000 - 65250 = 6750.
        int endTimeInMilliSec = (
                Integer.valueOf(endTimeParts[0]) * 3600 +
                        Integer.valueOf(endTimeParts[1]) * 60 +
                        Integer.valueOf(endTimeParts[2])
        ) * 1000 + Integer.parseInt(endParts[1]) - startTimeInMilliSec;

        // Start playback for the lesson
        if (AppConfig.accessor.getLesson() != null) {
            new MediaPlaybackHelper().startPlayback(this, AppConfig.accessor.getLesson());
        }

        // Stops playback and clears the selection after the chunk finishes
        highlightRunnable = new Runnable() {
            @Override
            public void run() {
                new MediaPlaybackHelper().stopPlayback(LessoneActivity.this);
                LessoneActivity.getAudioPlayer(LessoneActivity.this).clearSelection();
            }
        };

        // The delay is the chunk's length plus 10 ms, e.g. 6750 + 10 = 6760 ms after playback
        // starts.
        int delay = endTimeInMilliSec + 10;
        handler.postDelayed(highlightRunnable, delay);

        pendingChunk = null;
    }


    private void loadLesson() {
        if (lesson == null) {
            // The lesson is taken from the first available source, in this order: the intent
            // extra, the lesson already held in AppConfig, then the JSON saved in preferences.
            if (getIntent().hasExtra("lesson")) {
                lesson = (Lesson) getIntent().getSerializableExtra("lesson");
            } else {
                if (AppConfig.accessor.getLesson() != null) {
                    lesson = AppConfig.accessor.getLesson();
                } else if (Classes.preferences.fetchSupportXml() != null) {
                    String audioLessonJsun = Classes.preferences.fetchSupportXml();
                    AppConfig.accessor.setLesson(new Gson().fromJson(audioLessonJsun, Lesson.class));
                    lesson = AppConfig.accessor.getLesson();
                    // When the lesson is restored from JSON, any player still held is stopped and
                    // cleared.
                    if (AppConfig.accessor.getMediaPlayer() != null) {
                        AppConfig.accessor.getMediaPlayer().stop();
                        AppConfig.accessor.setMediaPlayer(null);
                    }
                } else {
                    AppUtils.showToast(this, "this lesson not available");
                    finish();
                }

            }
        }
        // This runs on every call, even when lesson was already set.
        stopOtherLessonPlayback();
    }

    boolean canAccessLesson() {
        try {
            // Access is granted only for type "free" or when the user has the lesson permission.
            // Every other type, including "not_ready", and any exception return false.
            if (lesson.getType().contentEquals("free") ||
                    new UserManager().hasEslLessonPermission(this)) {
                return true;
            } else {
                if (lesson.getType().contentEquals("not_ready")) {

                } else {

                }
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "LessoneActivity2", e);
        }
        return false;
    }

    @Override
    public void onChunkSelected(Chunk chunk) {
        Chunk handledChunk = null;
        if (garvoDexData != null && garvoDexData.getGarvoDexChunks().size() > 0) {
            // There is no break, so if several chunks share a number, the last one wins. The
            // selected chunk is swapped for the instance from garvoDexData.
            for (Chunk chunk2 : garvoDexData.getGarvoDexChunks()) {
                if (chunk2.getNumber().contentEquals(chunk.getNumber())) {
                    handledChunk = chunk2;
                }
            }
        }
        if (handledChunk != null) {
            // With a player, the chunk plays at once. Without one, the user must confirm loading
            // the audio first.
            if (AppConfig.accessor.getMediaPlayer() != null) {
                LinkOpener.openLink(this, "avc_podcastintro_highlights_say", "");
                playChunk(handledChunk);
            } else {
                LinkOpener.openLink(this, "avc_podcastintro_highlights_say_nd", "");
                try {
                    Chunk finalHandledChunk = handledChunk;
                    new DialogHelper()
                            .showConfirmDialog(this, false, "", getString(StringIds.loadAudioPrompt),
                                    getString(StringIds.confirmLabel), getString(StringIds.cancelLabel), true, true, new ConfirmCallback() {
                                        @Override
                                        public void onCancel() {
                                            // Cancelling clears the adapter selection so that no
                                            // chunk remains marked.
                                            LessoneActivity.getAudioPlayer(LessoneActivity.this).clearSelection();
                                            LinkOpener.openLink(LessoneActivity.this, "avc_podcastintro_highlights_say_nd_n", "");
                                        }

                                        @Override
                                        public void onConfirm() {
                                            LinkOpener.openLink(LessoneActivity.this, "avc_podcastintro_highlights_say_nd_y", "");

                                            LessoneActivity.setSelectedChunk(LessoneActivity.this, finalHandledChunk);

                                            // After confirming, the chunk is stored and played
                                            // only when isCompleted() is false.
                                            if (!LessoneActivity.isCompleted()) {
                                                LessoneActivity.playPendingChunk(LessoneActivity.this);
                                            }

                                        }

                                    });
                } catch (Exception e) {
                    new FileLogger().logError(e.getMessage(), "LoginActivity", e);
                }

            }
        }
    }

    @Override
    public void onFavoritesChanged() {
        chunkItems = new DatabaseChunksHelper().findChunkFavs(this, lesson.getNumber());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityLessone);
        Classes.appContext = this;
        autoPlayEnabled2 = false;
        // loadLesson must run before the database lookups below, because they read
        // lesson.getNumber().
        loadLesson();
        // Creates the app's files directory if it is absent.
        File appDir = new File(getFilesDir() + "/files/");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }

        typeface = ResourcesCompat.getFont(this, FontIds.lessonFont);

        chunkItems = new DatabaseChunksHelper().findChunkFavs(this, lesson.getNumber());
        chunkColors = new DatabaseChunksHelper().getChunkColors(this, lesson.getNumber());
        // The resolved lesson is stored in AppConfig before views are bound and the screen is set
        // up.
        AppConfig.accessor.setLesson(lesson);
        bindViews();
        setupSpeedButton();
        setupListeners();
        showDownloadDialog();
        setupScreen();
        loadLessonData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marks the lesson as closed in the shared AppConfig state.
        AppConfig.accessor.setLessonClosed(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The monitor is stopped and the thread interrupted on pause. onResume starts them again
        // through restartDownloadThread.
        autoScrollEnabled = false;
        try {
            if (downloadRunnable != null) {
                downloadRunnable.stop();
            }
            if (playbackThread != null) {
                playbackThread.interrupt();
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "LessoneActivity96", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.applyLocale(this);
        Classes.appContext = this;
        // Masks uiMode so that only the night bits are compared.
        isNightMode = Configuration.UI_MODE_NIGHT_YES == (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        bindBackButton(this, (ImageView) findViewById(ResourceIds.backImage));
        // Clears isBusy so that bar highlighting resumes after the activity comes back.
        isBusy = false;
        loadLesson();
        if (new MediaPlaybackHelper().isPlaying()) {
            mainPlayIcon.setImageResource(DrawableIds.pauseIcon);
            bigPlayIcon.setImageResource(DrawableIds.pauseIcon);
        } else {
            mainPlayIcon.setImageResource(DrawableIds.playIcon);
            bigPlayIcon.setImageResource(DrawableIds.playIcon);
        }
        restartDownloadThread();
        try {
            // Chunk views are rebuilt only when there is at least one chunk.
            if (garvoDexData != null && garvoDexData.getGarvoDexChunks() != null && !garvoDexData.getGarvoDexChunks().isEmpty()) {
                buildChunkViews();
                highlightCurrentChunk();
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "LessoneActivity1", e);
        }
        // Favorites and chunk colors are read from the database again on every resume.
        chunkItems = new DatabaseChunksHelper().findChunkFavs(this, lesson.getNumber());
        chunkColors = new DatabaseChunksHelper().getChunkColors(this, lesson.getNumber());
        if (audioPlayer != null) {
            audioPlayer.refresh();
        }
        // There is no else branch. Without full access, these views keep whatever visibility they
        // already have.
        if (new UserManager().hasFullAccess(this)) {
            premiumLayout.setVisibility(View.VISIBLE);
            subscribeLayout.setVisibility(View.GONE);
            subscribeButton.setVisibility(View.GONE);
            trialLayout.setVisibility(View.GONE);
            adBanner.setVisibility(View.GONE);
        }
        updateMiniPlayer();
        refreshLessonState();
        new UiUtils().applyInsets(this, findViewById(ResourceIds.topContainer), findViewById(ResourceIds.bottomContainer), getTopInset(), getBottomInset());
    }
}
