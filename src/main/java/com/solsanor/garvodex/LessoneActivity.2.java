package com.solsanor.garvodex;

import android.animation.Animator;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import callbacks.ChunkCallback;
import co.lujun.androidtagview.TagContainerLayout;
import app.resources.ColorIds;
import com.garvodex.base.model.GarvoDexData;
import com.garvodex.base.model.Chunk;
import com.garvodex.base.model.ChunkFav;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.AppConfigAccessor;
import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.DownloadTask;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.LessonDownloadHelper;
import com.garvodex.base.utils.LibraryHandler;
import com.garvodex.base.utils.MediaPlaybackHelper;
import com.garvodex.base.utils.TextHelper;
import com.garvodex.base.utils.UserManager;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.LinkOpener;
import com.solsanor.utils.NetworkChecker;
import database.DatabaseCalendar;
import app.database.DatabaseChunksHelper;
import app.database.DatabaseDownloadHelper;
import app.database.DatabaseHelper;
import app.database.PlaylistDatabase;
import dialogs.AfterPlayDialog;
import events.TaskEvent;
import guide.GuideOverlay;
import app.home.BaseActivity;
import app.resources.DrawableIds;
import app.resources2.ResourceIds;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class LessoneActivity extends BaseActivity implements ChunkCallback {

    public static int lastPlayedIndex = 0;
    public static String currentChunkNumber = "";
    public static boolean autoScrollEnabled = false;
    public static boolean chunkLoading = false;
    private static boolean autoPlayEnabled2 = false;
    private static LessoneActivity.PlaybackMonitor downloadRunnable;
    private static Thread playbackThread;
    public static ImageView bigPlayIcon;
    public static ImageView miniPlayIcon;
    public static ProgressBar downloadProgress;
    public static ProgressBar downloadSpinner;
    public static TextView downloadStatusTextAlt;
    public static TextView downloadLabel;
    public static TextView currentTimeText2;
    public static RelativeLayout downloadButtonOne;
    public static RelativeLayout downloadButtonTwo;
    public static RelativeLayout downloadButtonThree;
    public static RelativeLayout downloadButtonFour;
    ImageView favoriteIcon;
    ImageButton favoriteButton;
    RecyclerView chunkList2;
    RelativeLayout bottomPanel;
    RelativeLayout controlsPanel;
    RelativeLayout completedLayout;
    NotificationManagerCompat dialogCallback;
    HorizontalScrollView chunkBarScroll;
    RelativeLayout loadingLayout;
    LinearLayout chunkBar;
    LinearLayout historyPanel;
    LinearLayout doneLayout;
    LinearLayout actionLayout;
    LinearLayout completionPanel;
    RelativeLayout controlPanel;
    TextView currentTimeLabel;
    TextView headerTextTwo;
    TextView statusLabel;
    TextView subtitleText;
    Chunk currentChunk;
    ImageView badgeImage;
    ImageView complexityIcon3;
    GarvoDexData garvoDexData;
    HorizontalScrollView chaptersScrollView;
    ImageButton backButton;
    LinearLayout bottomChunkBars;
    ImageButton actionButton;
    List chunkColors;
    Button actionButton2;
    ImageButton downloadButton2;
    ScrollView transcriptScroll;
    LinearLayout bottomBar;
    TextView categoryText;
    TextView authorNameText;
    boolean isAutoPlay;
    TagContainerLayout tagContainer;
    TextView currentTimeText;
    LinearLayout controlsLayout;
    public Lesson lesson;
    RelativeLayout chunkPanel;
    private boolean autoPlay = true;
    private boolean autoPlayEnabled = true;
    private boolean highlightEnabled = true;
    GuideOverlay chunkListener = null;
    int currentIndex = 0;
    boolean hasStarted;
    private Chunk pendingChunk;
    String audioExtension;

    // Stops the running monitor thread, if any, and starts a fresh one.
    private void restartDownloadThread() {
        try {
            // Monitor and thread are static, so only one monitor runs for all instances. The old
            // one is told to stop before its thread is interrupted.
            if (downloadRunnable != null) {
                downloadRunnable.stop2();
            }
            if (playbackThread != null) {
                playbackThread.interrupt();
            }
            downloadRunnable = new LessoneActivity.PlaybackMonitor();
            playbackThread = new Thread(downloadRunnable);
            playbackThread.start();
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "LessoneActivity95", ex);
        }
    }

    /**
     * Reads the autoPlay field; setSeekEnabled writes the same field.
     */
    static boolean isSeekEnabled(LessoneActivity activity) {
        return activity.autoPlay;
    }

    private void showControlPanel() {
        try {
            if (controlPanel.getVisibility() != View.VISIBLE) {
                controlPanel.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInDown).duration(700).onEnd(new YoYo.AnimatorCallback() {
                    @Override
                    public void call(Animator animator) {
                        YoYo.with(Techniques.FadeIn).duration(400).playOn(findViewById(ResourceIds.controlPanelTopLayout));
                        YoYo.with(Techniques.FadeIn).duration(400).playOn(findViewById(ResourceIds.controlPanelBottomLayout));
                    }
                }).playOn(findViewById(ResourceIds.controlPanelContent));
            }
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "LessoneActivity44", ex);
        }
    }

    // Draws one bar per chunk in both bar strips; each bar's height follows the chunk's transcript length.
    private void buildChunkBars() {
        try {
            int maxTranscriptLength = 0;
            Iterator<Chunk> lengthIterator = garvoDexData.getGarvoDexChunks().iterator();
            while (lengthIterator.hasNext()) {
                Chunk chunk = lengthIterator.next();
                if (chunk.getTranscript().length() > maxTranscriptLength) {
                    maxTranscriptLength = chunk.getTranscript().length();
                }
            }

            // Widths and heights are read from the laid-out views, so this has to run after
            // layout; before layout getWidth() and getHeight() return 0. Each bar gets a 2 px
            // right margin, so that space is taken off first: 1000 px and 10 chunks give (1000 -
            // 20) / 10 = 98 px per bar. With no chunks this divides by zero, the catch logs it and
            // the old bars stay, because removeAllViews() has not run yet.
            int barWidth = (chunkBarScroll.getWidth() - garvoDexData.getGarvoDexChunks().size() * 2) / garvoDexData.getGarvoDexChunks().size();
            int halfHeight = chunkBar.getHeight() / 2;
            chunkBar.removeAllViews();
            Iterator<Chunk> firstBarIterator = garvoDexData.getGarvoDexChunks().iterator();
            int barIndex = 0;
            while (firstBarIterator.hasNext()) {
                final Chunk chunk = firstBarIterator.next();
                // Integer math, evaluated left to right: with a height of 100 (half 50), a longest
                // transcript of 400 and this one at 200, the bar is 200 * 50 / 400 * 2 = 50. The
                // longest chunk gets the full height. If every transcript is empty,
                // maxTranscriptLength is 0 and this throws into the catch.
                int barHeight = chunk.getTranscript().length() * halfHeight / maxTranscriptLength * 2;
                View bar = new View(this);
                LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(barWidth, barHeight);
                barParams.setMargins(0, 0, 2, 0);
                bar.setLayoutParams(barParams);
                bar.setBackgroundResource(DrawableIds.chunkBarBackground);
                // The tag is the bar's position in the strip, not the chunk number.
                bar.setTag(Integer.valueOf(barIndex));
                bar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playChunkFromBar(LessoneActivity.this, chunk);
                    }
                });
                chunkBar.addView(bar);
                barIndex++;
            }

            // Same sizing as the top strip, but measured against the chapters scroll view and the
            // bottom strip, sharing the same maxTranscriptLength.
            int bottomBarWidth = (chaptersScrollView.getWidth() - garvoDexData.getGarvoDexChunks().size() * 2) / garvoDexData.getGarvoDexChunks().size();
            int bottomHalfHeight = bottomChunkBars.getHeight() / 2;
            bottomChunkBars.removeAllViews();
            Iterator<Chunk> secondBarIterator = garvoDexData.getGarvoDexChunks().iterator();
            int index2 = 0;
            while (secondBarIterator.hasNext()) {
                final Chunk chunk = secondBarIterator.next();
                int barHeight2 = chunk.getTranscript().length() * bottomHalfHeight / maxTranscriptLength * 2;
                View bar = new View(this);
                LinearLayout.LayoutParams barParams2 = new LinearLayout.LayoutParams(bottomBarWidth, barHeight2);
                barParams2.setMargins(0, 0, 2, 0);
                bar.setLayoutParams(barParams2);
                bar.setBackgroundResource(DrawableIds.bottomChunkBarBackground);
                bar.setTag(Integer.valueOf(index2));
                bar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playChunkFromBar(LessoneActivity.this, chunk);
                    }
                });
                bottomChunkBars.addView(bar);
                index2++;
            }
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "LessoneActivity52", ex);
        }
    }

    static void setSelectedChunk(LessoneActivity activity, Chunk chunk) {
        activity.pendingChunk = chunk;
    }

    private void openFavoriteChunks() {
        DatabaseChunksHelper chunkHelper = new DatabaseChunksHelper();
        List<ChunkFav> favChunks = chunkHelper.getChunkFavs(this);
        for (int i = 0; i < favChunks.size(); i++) {
            ChunkFav chunk = favChunks.get(i);
            if (chunk.getLesson().getNumber().contentEquals(this.lesson.getNumber())) {
                ChunkFavChunksActivity.selectedLesson = this.lesson;
                // While the static flag is set, this activity finishes instead of opening a new
                // favourites screen. The flag is cleared here, so this happens only once.
                if (autoScrollEnabled) {
                    autoScrollEnabled = false;
                    finish();
                } else {
                    startActivity(new Intent(this, ChunkFavChunksActivity.class));
                }
                return;
            }
        }
        // Reached only when no favourite chunk belongs to this lesson.
        AppUtils.showToast(this, "don't have any fav chunk for this lesson");
    }

    private void reloadLesson() {
        try {
            buildChunkBars();
            buildChunkViews();
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "LessoneActivity61", ex);
        }
        // The dialog is shown even if rebuilding the bars or chunk views threw.
        new DialogHelper().showDefaultDialog();
    }

    /**
     * Writes the instance field autoPlayEnabled, not the static autoScrollEnabled.
     */
    static void setAutoScrollEnabled(LessoneActivity activity, boolean enabled) {
        activity.autoPlayEnabled = enabled;
    }

    private void goNextLesson() {
        new FileLogger().logMessage("start_goNext", "load_lesson");
        // The lesson is marked done on every call, even when none of the checks below let it go on
        // to the next lesson.
        new DatabaseCalendar().markLessonDone(this, lesson.getNumber(), new Date());

        // Advances only when the shared player belongs to this lesson and has reached the lesson's
        // full length.
        if (hasStarted && AppConfigAccessor.accessor.getMediaPlayer() != null &&
                AppConfigAccessor.accessor.getLesson().getNumber().contentEquals(lesson.getNumber())) {
            // The duration string is parsed to seconds, then scaled to match getCurrentPosition():
            // 125 s gives 125000 ms.
            int durationMs = 1000 * new MediaPlaybackHelper().parseDurationSeconds(lesson.getDuration());
            if (AppConfigAccessor.accessor.getMediaPlayer().getCurrentPosition() >= durationMs) {
                // Cleared before anything else, so a repeated call for the same finished playback
                // does not advance twice.
                hasStarted = false;

                new FileLogger().logMessage("go_goNext", "load_lesson");
                if (!new UserManager().isLoggedOut(this)) {
                    try {
                        String planMode = Classes.preferences.getPlanMode();
                        if (planMode == null) {
                            return;
                        }

                        // Plan mode "0" shows the after-play dialog instead of moving on. Only "1"
                        // and "2" pick a next lesson; null or any other value stops here.
                        if (planMode.contentEquals("0")) {
                            AfterPlayDialog dialog = new AfterPlayDialog();
                            dialog.showAfterPlay(this, this.lesson);
                            return;
                        }

                        if (!planMode.contentEquals("1") && !planMode.contentEquals("2")) {
                            return;
                        }

                        String playlistId = Classes.preferences.getPlaylistId();
                        List<Lesson> lessons = new PlaylistDatabase().getLessons(this, playlistId);
                        String lastHistoryId = new PlaylistDatabase().getLastHistoryId(this, playlistId);

                        Lesson nextLesson = new LibraryHandler().nextLesson(lessons, lastHistoryId, planMode);
                        if (nextLesson == null) {
                            return;
                        }

                        this.lesson = nextLesson;
                        // History is saved before the screen switches, so the next lookup starts
                        // from this lesson.
                        new PlaylistDatabase().saveHistory(this, playlistId, this.lesson.getNumber());
                    } catch (Exception ex) {
                        new FileLogger().logError(ex.getMessage(), "LessoneActivity67", ex);
                        return;
                    }

                    try {
                        LessoneActivity self = this;
                        // Posted to the UI thread because this can be reached from a non-UI
                        // thread.
                        runOnUiThread(() -> self.goToNextLesson());
                    } catch (Exception ex) {
                        new FileLogger().logError(ex.getMessage(), "LessoneActivity68", ex);
                    }
                }
            }
        }
    }

    private void clearDownloadState() {
        LessonDownloadHelper.Companion.setCurrentDownload(null);
        // Undoes the setReady(false) made when a download starts.
        AppConfigAccessor.accessor.setReady(true);
    }

    /**
     * Writes highlightEnabled.
     */
    static void setHighlightEnabled(LessoneActivity activity, boolean enabled) {
        activity.highlightEnabled = enabled;
    }

    private void resetTabs() {
        currentTimeLabel.setTextColor(getResources().getColor(ColorIds.tabTextInactive));
        headerTextTwo.setTextColor(getResources().getColor(ColorIds.tabTextInactive));
        statusLabel.setTextColor(getResources().getColor(ColorIds.tabTextInactive));
        historyPanel.setVisibility(View.GONE);
        chunkList2.setVisibility(View.GONE);
        doneLayout.setVisibility(View.GONE);
        bottomPanel.setBackground(null);
        controlsPanel.setBackground(null);
        completedLayout.setBackground(null);
        // All three tabs are reset to tag "0" along with their backgrounds, so that no tab stays
        // marked.
        bottomPanel.setTag("0");
        controlsPanel.setTag("0");
        completedLayout.setTag("0");
    }

    static void setSeekEnabled(LessoneActivity activity, boolean enabled) {
        activity.autoPlay = enabled;
    }

    private void hideControlPanel() {
        try {
            // Nothing is hidden unless a player exists and canAccessLesson() allows it.
            if (AppConfigAccessor.accessor.getMediaPlayer() != null && canAccessLesson()) {
                YoYo.with(Techniques.FadeOut).duration(400).playOn(findViewById(ResourceIds.controlPanelTopLayout));
                YoYo.with(Techniques.FadeOut).duration(400).playOn(findViewById(ResourceIds.controlPanelMiddleLayout));
                // Chained: the content slides up only after the bottom row has faded out. The
                // panel becomes GONE only when that slide ends, so it stays visible while the
                // animation runs.
                YoYo.with(Techniques.FadeOut).duration(400).onEnd(new YoYo.AnimatorCallback() {
                    @Override
                    public void call(Animator animator) {
                        downloadButtonOne.setVisibility(View.GONE);
                        YoYo.with(Techniques.FadeOutUp).duration(700).onEnd(new YoYo.AnimatorCallback() {
                            @Override
                            public void call(Animator animator) {
                                controlPanel.setVisibility(View.GONE);
                                controlPanel.clearAnimation();
                                refreshTimeLabel(LessoneActivity.this);
                            }
                        }).playOn(findViewById(ResourceIds.controlPanelContent));
                    }
                }).playOn(findViewById(ResourceIds.controlPanelBottomLayout));
            }
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "LessoneActivity28", ex);
        }
    }

    private void scrollToCurrentChunk() {
        if (currentChunk != null) {
            for (int i = 0; i < bottomBar.getChildCount(); i++) {
                View child = bottomBar.getChildAt(i);
                // Bar children are matched by their tag against the chunk number; only the first
                // match is used.
                if (child.getTag().toString().contentEquals(currentChunk.getNumber())) {
                    final int index = i;
                    // Posted so getTop() is read after any pending layout pass.
                    transcriptScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            transcriptScroll.scrollTo(0, bottomBar.getChildAt(index).getTop());
                        }
                    });
                    return;
                }
            }
        }
    }

    static void updatePlayerUi(LessoneActivity activity) {
        activity.initPlayer();
    }

    private void toggleControlPanel() {
        if (controlPanel.getVisibility() == View.VISIBLE) {
            hideControlPanel();
        } else {
            // Same animation as showControlPanel(). The visibility check is already made above,
            // and there is no try/catch here.
            controlPanel.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.FadeInDown).duration(700).onEnd(new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    YoYo.with(Techniques.FadeIn).duration(400).playOn(findViewById(ResourceIds.controlPanelTopLayout));
                    YoYo.with(Techniques.FadeIn).duration(400).playOn(findViewById(ResourceIds.controlPanelBottomLayout));
                }
            }).playOn(findViewById(ResourceIds.controlPanelContent));
        }
    }

    /**
     * Both favourite images are switched together from one database lookup.
     */
    private void updateFavoriteIcons() {
        try {
            DatabaseHelper dbHelper = new DatabaseHelper();
            if (dbHelper.isFavorite(this, this.lesson.getNumber())) {
                this.favoriteIcon.setImageResource(DrawableIds.favoriteIconActive);
                this.favoriteButton.setImageResource(DrawableIds.favoriteButtonActive);
            } else {
                this.favoriteIcon.setImageResource(DrawableIds.favoriteIconInactive);
                this.favoriteButton.setImageResource(DrawableIds.favoriteButtonInactive);
            }
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "LessoneActivity49", ex);
        }
    }

    static void playChunkFromBar(LessoneActivity activity, Chunk chunk) {
        activity.showChunk(chunk);
    }

    private void noOp() {
    }

    private void applyPlaybackSetting(int setting) {
        Classes.preferences.savePlaybackSetting(setting);
    }

    /**
     * Calls updateChunkHighlights() with the given index.
     */
    static void selectChunkIndex(LessoneActivity activity, int index) {
        activity.updateChunkHighlights(index);
    }

    private void onPlayButtonClicked() {
        try {
            AppConfigAccessor.Accessor appConfig = AppConfigAccessor.accessor;
            // If the shared player is missing or belongs to another lesson, the button acts as a
            // download control. It stops the download when this lesson is the one downloading;
            // otherwise it sets up the player, but only when online.
            if (!appConfig.getLesson().getNumber().contentEquals(lesson.getNumber()) || appConfig.getMediaPlayer() == null) {
                LinkOpener.openLink(this, "avc_podcastintro_lock_download", lesson.getNumber());
                if (LessonDownloadHelper.Companion.getCurrentDownload() != null &&
                        LessonDownloadHelper.Companion.getCurrentDownload().getLesson().getNumber().contentEquals(lesson.getNumber())) {
                    stopLessonDownload();
                } else {
                    if (new NetworkChecker(this).isConnected()) {
                        initPlayer();
                    } else {
                        new DialogHelper().showPlansPrompt(this, false);
                    }
                }
            } else {
                LinkOpener.openLink(this, "avc_podcastintro_play", "");
                LinkOpener.openLink(this, "avc_podcastintro_lock_play", lesson.getNumber());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A fresh helper is made for each call, so play state is read from shared
                        // state, not from this object.
                        if (new MediaPlaybackHelper().isPlaying()) {
                            AppConfigAccessor.accessor.setEnabled(false);
                            miniPlayIcon.setImageResource(DrawableIds.playIcon);
                            new MediaPlaybackHelper().stopPlayback(LessoneActivity.this);
                        } else {
                            miniPlayIcon.setImageResource(DrawableIds.pauseIcon);
                            // A saved position takes precedence over a pending chunk. Each is
                            // cleared after use, so it is applied to one play only.
                            if (lastPlayedIndex > 0) {
                                new MediaPlaybackHelper().seekTo(lastPlayedIndex);
                                lastPlayedIndex = 0;
                            } else if (currentChunkNumber.length() > 0) {
                                new MediaPlaybackHelper().seekTo(getCurrentChunkStartMillis());
                                currentChunkNumber = "";
                            }

                            if (AppConfigAccessor.accessor.getLesson() != null) {
                                new MediaPlaybackHelper().startPlayback(LessoneActivity.this, AppConfigAccessor.accessor.getLesson());
                            }

                            LessoneActivity.refreshPlaybackState(LessoneActivity.this);
                        }

                        LessoneActivity.setScrollVisible(LessoneActivity.this, true);
                    }
                });
            }
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "LessoneActivity26", ex);
        }
    }

    private void prepareLessonPlayback() {
        if (new NetworkChecker(this).isConnected()) {
            // The audio is looked up under files/ with the lesson number plus audioExtension.
            Uri audioUri = Uri.parse(getFilesDir() + "/files/" + lesson.getNumber() + audioExtension);
            // Creating and at once releasing a player tests whether the local file is playable. A
            // non-null result means the lesson is already on the device. The check is only made
            // when the network is connected.
            MediaPlayer preparedPlayer = MediaPlayer.create(this, audioUri);
            if (preparedPlayer != null) {
                preparedPlayer.release();
                downloadButton2.setVisibility(View.GONE);
                downloadButtonThree.setBackgroundResource(DrawableIds.readyToPlayBackground);
                downloadButtonFour.setBackgroundResource(DrawableIds.readyToPlayBackground);
                downloadButtonOne.setVisibility(View.GONE);
                downloadButtonTwo.setVisibility(View.GONE);
                AppUtils.showToast(this, "Lesson " + new TextHelper().stripHtml(lesson.getTitle()) + " is ready to play");
                hideControlPanel();
            } else if (!autoPlayEnabled2 && LessonDownloadHelper.Companion.getCurrentDownload() == null) {
                startLessonDownload(lesson);
            } else {
                if (LessonDownloadHelper.Companion.getCurrentDownload() != null &&
                        !LessonDownloadHelper.Companion.getCurrentDownload().getLesson().getNumber().contentEquals(lesson.getNumber())) {
                    // startLessonDownload() does nothing while autoPlayEnabled2 is set, so this
                    // call only acts after that flag has been cleared.
                    startLessonDownload(lesson);
                } else if (LessonDownloadHelper.Companion.getCurrentDownload() != null &&
                        LessonDownloadHelper.Companion.getCurrentDownload().getLesson().getNumber().contentEquals(lesson.getNumber())) {
                    stopLessonDownload();
                }
            }
        } else {
            new DialogHelper().showPlansPrompt(this, false);
        }
    }

    /**
     * Calls tryStartDownload().
     */
    static void handleBackPressed(LessoneActivity activity) {
        activity.tryStartDownload();
    }

    private void registerBackHandler() {
        try {
            getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    try {
                        // While a guide layer is showing, back is consumed and does nothing. The
                        // callback is always enabled, so the default back action never runs.
                        if (chunkListener == null || chunkListener.getLayer() == null) {
                            // With the control panel or chunk panel showing, back closes the
                            // screen; otherwise it refreshes the playback controls.
                            if (controlPanel.getVisibility() == View.VISIBLE || chunkPanel.getVisibility() == View.VISIBLE) {
                                finish();
                            } else {
                                refreshPlaybackControls(LessoneActivity.this);
                            }
                        }
                    } catch (Exception ex) {
                        new FileLogger().logError(ex.getMessage(), "LessoneActivity4", ex);
                        // If handling back throws, the screen is closed anyway.
                        finish();
                    }
                }
            });
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "LessoneActivity5", ex);
        }
    }

    private void startLessonDownload(final Lesson lesson) {
        // Only one download is started from here at a time; the flag is cleared in
        // stopLessonDownload().
        if (!autoPlayEnabled2) {
            LinkOpener.openLink(this, "avc_podcastintro_download_main_button", "");
            autoPlayEnabled2 = true;
            AppConfigAccessor.accessor.setReady(false);

            // A download already running is cancelled and stored back with status "QUEUE", and
            // every notification from the app is cancelled, before the new one starts.
            if (LessonDownloadHelper.Companion.getCurrentDownload() != null) {
                Lesson currentLesson = LessonDownloadHelper.Companion.getCurrentDownload().getLesson();
                LessonDownloadHelper.Companion.getCurrentDownload().setCanceled(true);
                new DatabaseDownloadHelper().saveItem(this, currentLesson.getNumber(), "QUEUE", "", currentLesson);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
                LessonDownloadHelper.Companion.setCurrentDownload(null);
            }

            DownloadTask downloadTask = new DownloadTask();
            // Observed on the process lifecycle, so task events keep arriving after this activity
            // is gone, while the process is at least started.
            downloadTask.start(getApplicationContext(), lesson, true).observe(
                    ProcessLifecycleOwner.get(), value -> handleTaskEvent(this, lesson, (TaskEvent) value));
            // Registered as the current download only after start() has been called.
            LessonDownloadHelper.Companion.setCurrentDownload(downloadTask);
        }
    }

    /**
     * Calls toggleFavorite().
     */
    static void refreshDownloadButton(LessoneActivity activity) {
        activity.toggleFavorite();
    }

    private void showNextGuideStep() {
        try {
            // The step counter is decremented before it is checked; when it reaches 0 or below,
            // the guide is dropped and no further step is shown.
            currentIndex--;
            if (chunkListener != null && chunkListener.getLayer() != null) {
                if (currentIndex <= 0) {
                    chunkListener = null;
                    return;
                }

                chunkListener.getLayer().m(new com.github.easyguide.layer.a_2.a_3() {
                    @Override
                    public void onDismiss() {
                        // The ratings refresh runs 200 ms after the layer is dismissed, on the
                        // looper of the thread that handles the dismiss.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshRatingBars(LessoneActivity.this);
                            }
                        }, 200);
                    }
                });
            }
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "LessoneActivity94", ex);
        }
    }

    private void stopLessonDownload() {
        try {
            new FileLogger().logMessage("stop-download-" + lesson.getNumber(), "LessonDownload-DownloadTask");
            disableControls();
            new LessonDownloadHelper().pauseDownload(this);
            // Removes the download notification by the helper's id; the other notifications stay.
            dialogCallback.cancel(new LessonDownloadHelper().getNotificationId());
            downloadProgress.setVisibility(View.GONE);
            downloadSpinner.setVisibility(View.GONE);
            downloadLabel.setVisibility(View.GONE);
            currentTimeText2.setVisibility(View.GONE);
            bigPlayIcon.setVisibility(View.VISIBLE);
            miniPlayIcon.setVisibility(View.VISIBLE);
            downloadButtonThree.setBackgroundResource(DrawableIds.downloadBackground);
            downloadButtonFour.setBackgroundResource(DrawableIds.downloadBackground);
            // Cleared so that a later startLessonDownload() can run again.
            autoPlayEnabled2 = false;
            LessoneActivity self = this;
            // The download state is checked again 2 s after stopping.
            new Handler().postDelayed(() -> self.recheckLessonDownload(), 2000);
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "LessoneActivity33", ex);
        }
    }

    /**
     * Calls togglePlayback().
     */
    static void finishGuideTour(LessoneActivity activity) {
        activity.togglePlayback();
    }
}
