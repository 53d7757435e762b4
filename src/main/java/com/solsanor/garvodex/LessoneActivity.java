package com.solsanor.garvodex;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.PowerManager;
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
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.app.m_2;
import androidx.core.app.p_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.lujun.androidtagview.TagContainerLayout;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.garvodex.base.model.GarvoDexData;
import com.garvodex.base.model.GarvoDexMetaData;
import com.garvodex.base.model.GarvoDexTranslateData;
import com.garvodex.base.model.Chunk;
import com.garvodex.base.model.ChunkColor;
import com.garvodex.base.model.ChunkTranslate;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.DownloadTracker;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.MediaPlaybackHelper;
import com.garvodex.base.utils.TextHelper;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.LinkOpener;
import com.solsanor.utils.NetworkChecker;
import com.makeramen.roundedimageview.RoundedImageView;
import com.smarteist.autoimageslider.SliderView;
import com.willy.ratingbar.ScaleRatingBar;

import adapter.PlayerAdapter;
import app.adapter.WordAdapter;
import app.home.BaseActivity;
import compat.ContextColors;
import app.database.DatabaseHelper;
import guide.GuideOverlay;
import listener.ChunkListener;
import app.resources.DrawableIds;
import app.resources2.ResourceIds;
import app.resources.ColorIds;
import app.resources.FontIds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The public static fields are shared by every instance of this activity and by other classes.
 * They hold playback state and download views, which bindViews reassigns on each call.
 */
public class LessoneActivity extends BaseActivity implements ChunkListener {
    // Current Playback State
    public static int lastPlayedIndex;
    /**
     * An empty string means there is no chunk to resume from. togglePlayback seeks to this chunk's
     * start and then clears it, but only when lastPlayedIndex is not positive.
     */
    public static String currentChunkNumber = "";
    public static boolean chunkLoading;
    public static boolean autoScrollEnabled;
    public static boolean isBuffering;
    private static boolean autoPlayEnabled2;
    private static PlaybackMonitor downloadRunnable;
    private static Thread playbackThread;
    public static ImageView bigPlayIcon;
    public static ImageView miniPlayIcon;
    public static ProgressBar downloadProgress;
    public static ProgressBar downloadSpinner;
    public static TextView downloadStatusText;
    public static TextView downloadLabel;
    public static TextView downloadStatusTextAlt;
    public static TextView currentTimeText2;
    public static RelativeLayout downloadButtonFour;
    public static RelativeLayout downloadButtonTwo;
    public static RelativeLayout downloadButtonThree;
    public static RelativeLayout downloadButtonOne;
    // UI Components
    ImageView favoriteIcon;
    ImageButton forwardButton;
    ImageView mainPlayIcon;
    ImageButton prevButton;
    ImageButton favoriteButton;
    AppCompatSeekBar progressSeekBar;
    LinearLayout chunkContainer;
    RecyclerView chunkList;
    LinearLayout titleContainer;
    RecyclerView wordList;
    PowerManager.WakeLock wakeLock;
    ScrollView expandablePanel;
    RelativeLayout firstTabLayout;
    Dialog dialog;
    RelativeLayout secondTabLayout;
    m_2.e_2 notificationBuilder;
    RelativeLayout completedLayout;
    p_2 dialogCallback;
    HorizontalScrollView chaptersScrollView;
    RelativeLayout loadingLayout;
    LinearLayout chunkBar;
    LinearLayout firstTabContent;
    RoundCornerProgressBar roundProgressBar;
    LinearLayout doneLayout;
    TextView progressText;
    LinearLayout levelLayout;
    SliderView bannerSlider;
    LinearLayout scoreLayout;
    RelativeLayout controlPanel;
    TextView firstTabLabel;
    ScrollView bottomChunkScroll;
    TextView secondTabLabel;
    LinearLayout bottomChunkLayout;
    TextView statusLabel;
    LinearLayout sectionLayout;
    TextView statTextTwo;
    Chunk currentChunk;
    LinearLayout bottomPanel;
    TextView statTextFour;
    ChunkTranslate currentChunkTranslate;
    TextView playedText;
    ImageView levelIconOne;
    TextView playedTextAlt;
    ImageView levelIconTwo;
    TextView durationTextAlt;
    ImageView levelIconThree;
    private Handler handler;
    TextView authorText;
    ImageView scoreIconOne;
    private Runnable highlightRunnable;
    ScaleRatingBar ratingBar;
    ImageView scoreIconTwo;
    GarvoDexMetaData metaData;
    ScaleRatingBar ratingBarAlt;
    ImageView scoreIconThree;
    // Main Data
    GarvoDexData garvoDexData;
    ScaleRatingBar ratingBarThird;
    TextView tagsTitleText;
    GarvoDexTranslateData translateData;
    HorizontalScrollView transcriptScroll;
    TextView statTextOne;
    ImageButton backButton;
    LinearLayout transcriptLayout;
    TextView statTextThree;
    ImageButton actionButton;
    // Fonts & Colors
    Typeface normalTypeface;
    Typeface titleTypeface;
    ImageButton playButton;
    Typeface boldTypeface;
    List chunkItems;
    ImageButton listenButton;
    Button downloadButton;
    List<ChunkColor> chunkColors;
    ImageButton keepScreenOnButton;
    Button actionButton2;
    ImageButton backButton2;
    Button rateButton;
    ImageButton closeButton;
    Button downloadButton2;
    ImageButton moreButton;
    ScrollView expandedScroll;
    RoundedImageView coverImage2;
    LinearLayout bottomBar;
    RoundedImageView coverImageAlt;
    LinearLayout expandedLayout;
    TextView currentTimeText;
    ImageButton expandButton;
    TextView subtitleText;
    ImageButton collapseButton;
    TextView descriptionTextAlt;
    TextView descriptionText2;
    boolean isProcessing;
    TextView authorLabel;
    TextView complexityTextAlt;
    TagContainerLayout tagContainer;
    LinearLayout lockLayout;
    TextView chunkTitleText;
    LinearLayout chunkCardLayout;
    TextView chunkDescText;
    LinearLayout controlsLayout;
    TextView authorNameText;
    TextView titleSmallText;
    TextView lockText;
    TextView lockSubText;
    RelativeLayout coverLayout;
    RelativeLayout favLayout;
    RelativeLayout seekLayout;
    RelativeLayout ratingContainer;
    RelativeLayout chunkPanel;
    RelativeLayout durationLayout;
    RelativeLayout chunkLayout;
    public Lesson lesson;
    RelativeLayout infoLayout;
    RelativeLayout adBanner;
    RelativeLayout chaptersRow;
    RelativeLayout lockOverlay;
    private boolean autoStartDisabled = false;
    private boolean autoPlay = true;
    private boolean autoPlayEnabled = true;
    private boolean highlightEnabled = true;
    GuideOverlay chunkListener = null;
    int currentIndex = 0;
    List chunkList3 = new ArrayList<>();
    int selectedIndex = 0;
    private final String loadAction = "load_lesson";
    boolean isReady = false;
    String currentChunkText = "";
    String lastBottomChunkText = "";
    String imageToSet = "";
    boolean isFavorite = false;
    boolean hasStarted = true;
    private Chunk pendingChunk = null;
    private PlayerAdapter audioPlayer = null;
    String audioExtension = ".m4a";
    boolean isBusy = false;
    boolean isNightMode = false;
    /**
     * A single-thread executor, so submitted tasks run one at a time in submission order.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Posted to the UI thread so it can be called from background work. It disables all four
     * download buttons and dims them to half opacity; refreshUi is the counterpart that re-enables
     * them.
     */
    private void disableControls() {
        runOnUiThread(() -> {
                downloadButtonThree.setEnabled(false);
                downloadButtonOne.setEnabled(false);
                downloadButtonFour.setEnabled(false);
                downloadButtonTwo.setEnabled(false);
                downloadButtonThree.setAlpha(0.5F);
                downloadButtonFour.setAlpha(0.5F);
                downloadButtonOne.setAlpha(0.5F);
                downloadButtonTwo.setAlpha(0.5F);
        });
    }

    private void showChunkList(List chunks) {
        // A new layout manager and adapter are built on every call, so calling again drops the
        // previous list's scroll position.
        chunkList.setLayoutManager(new LinearLayoutManager(this));
        WordAdapter wordAdapter = new WordAdapter(this, chunks);
        chunkList.setAdapter(wordAdapter);
    }

    /**
     * Starts preparing this lesson only when online. If nothing is downloading, autoPlayEnabled2
     * is cleared first. If another lesson is downloading, preparation still proceeds. If this
     * lesson is already downloading, only a toast is shown, so the same lesson is never prepared
     * twice.
     */
    private void tryStartDownload() {
        boolean isConnected = new NetworkChecker(this).isConnected();
        if (isConnected) {
            DownloadTracker.Companion downloads = DownloadTracker.Companion;
            if (downloads.getCurrentDownload() == null) {
                autoPlayEnabled2 = false;
                prepareLessonPlayback();
            } else if (!downloads.getCurrentDownload().getLesson().getNumber().contentEquals(lesson.getNumber())) {
                prepareLessonPlayback();
            } else {
                AppUtils.showToast(this, "Lesson " + new TextHelper().stripHtml(lesson.getTitle())
                        + " is downloading");
            }
        } else {
            new DialogHelper().showNoConnectionDialog(this, false);
        }
    }

    /**
     * resetTabs runs before this tab is tagged and restyled, so the reset cannot undo the
     * selection. The tag "1" marks completedLayout as the selected tab.
     */
    private void showCompletedState() {
        loadingLayout.setVisibility(View.GONE);
        resetTabs();
        completedLayout.setTag("1");
        completedLayout.setBackground(getResources().getDrawable(DrawableIds.tabSelectedBackground));
        doneLayout.setVisibility(View.VISIBLE);
        statusLabel.setTextColor(this.getResources().getColor(ColorIds.neutral));
    }

    private void refreshUi() {
        // Posts to the UI thread for the same reason as disableControls.
        runOnUiThread(this::enableDownloadControls);
    }

    /**
     * All lookups share one try block. An exception stops the remaining assignments, leaves those
     * fields null, and is only logged, so later code may fail on them. The static views are
     * reassigned here on every call, replacing references from any earlier instance. titleTypeface
     * is not set here.
     */
    private void bindViews() {
        try {
            normalTypeface = ContextColors.getFont(this, FontIds.regular);
            boldTypeface = ContextColors.getFont(this, FontIds.bold);
            tagContainer = findViewById(ResourceIds.tagContainer);
            titleContainer = findViewById(ResourceIds.titleContainer);
            downloadButton = findViewById(ResourceIds.downloadButton);
            backButton2 = findViewById(ResourceIds.backButton2);
            bottomPanel = findViewById(ResourceIds.bottomPanel);
            bigPlayIcon = findViewById(ResourceIds.bigPlayIcon);
            downloadButtonOne = findViewById(ResourceIds.downloadButtonOne);
            currentTimeText2 = findViewById(ResourceIds.currentTimeText2);
            controlPanel = findViewById(ResourceIds.controlPanel);
            bottomChunkScroll = findViewById(ResourceIds.bottomChunkScroll);
            bottomChunkLayout = findViewById(ResourceIds.bottomChunkLayout);
            playedText = findViewById(ResourceIds.playedText);
            durationTextAlt = findViewById(ResourceIds.durationTextAlt);
            playedTextAlt = findViewById(ResourceIds.playedTextAlt);
            authorText = findViewById(ResourceIds.authorText);
            ratingBar = findViewById(ResourceIds.ratingBar);
            ratingBarAlt = findViewById(ResourceIds.ratingBarAlt);
            ratingBarThird = findViewById(ResourceIds.ratingBarThird);
            transcriptScroll = findViewById(ResourceIds.transcriptScroll);
            transcriptLayout = findViewById(ResourceIds.transcriptLayout);
            ratingContainer = findViewById(ResourceIds.ratingContainer);
            actionButton2 = findViewById(ResourceIds.actionButton2);
            rateButton = findViewById(ResourceIds.rateButton);
            chaptersScrollView = findViewById(ResourceIds.chaptersScrollView);
            expandablePanel = findViewById(ResourceIds.expandablePanel);
            backButton = findViewById(ResourceIds.backButton);
            coverImage2 = findViewById(ResourceIds.coverImage2);
            coverImageAlt = findViewById(ResourceIds.coverImageAlt);
            currentTimeText = findViewById(ResourceIds.currentTimeText);
            descriptionTextAlt = findViewById(ResourceIds.descriptionTextAlt);
            descriptionText2 = findViewById(ResourceIds.descriptionText2);
            subtitleText = findViewById(ResourceIds.subtitleText);
            authorLabel = findViewById(ResourceIds.authorLabel);
            complexityTextAlt = findViewById(ResourceIds.complexityTextAlt);
            coverLayout = findViewById(ResourceIds.coverLayout);
            infoLayout = findViewById(ResourceIds.infoLayout);
            chunkLayout = findViewById(ResourceIds.chunkLayout);
            chaptersRow = findViewById(ResourceIds.chaptersRow);
            favoriteIcon = findViewById(ResourceIds.favoriteIcon);
            favoriteButton = findViewById(ResourceIds.favoriteButton);
            seekLayout = findViewById(ResourceIds.seekLayout);
            chunkContainer = findViewById(ResourceIds.chunkContainer);
            chunkTitleText = findViewById(ResourceIds.chunkTitleText);
            chunkDescText = findViewById(ResourceIds.chunkDescText);
            authorNameText = findViewById(ResourceIds.authorNameText);
            titleSmallText = findViewById(ResourceIds.titleSmallText);
            actionButton = findViewById(ResourceIds.actionButton);
            playButton = findViewById(ResourceIds.playButton);
            mainPlayIcon = findViewById(ResourceIds.mainPlayIcon);
            chunkPanel = findViewById(ResourceIds.chunkPanel);
            chunkBar = findViewById(ResourceIds.chunkBar);
            listenButton = findViewById(ResourceIds.listenButton);
            keepScreenOnButton = findViewById(ResourceIds.keepScreenOnButton);
            lockLayout = findViewById(ResourceIds.lockLayout);
            lockText = findViewById(ResourceIds.lockText);
            lockSubText = findViewById(ResourceIds.lockSubText);
            chunkCardLayout = findViewById(ResourceIds.chunkCardLayout);
            favLayout = findViewById(ResourceIds.favLayout);
            downloadButton2 = findViewById(ResourceIds.downloadButton2);
            sectionLayout = findViewById(ResourceIds.sectionLayout);
            controlsLayout = findViewById(ResourceIds.controlsLayout);
            durationLayout = findViewById(ResourceIds.durationLayout);
            forwardButton = findViewById(ResourceIds.forwardButton);
            prevButton = findViewById(ResourceIds.prevButton);
            downloadButtonThree = findViewById(ResourceIds.downloadButtonThree);
            downloadStatusTextAlt = findViewById(ResourceIds.downloadStatusTextAlt);
            miniPlayIcon = findViewById(ResourceIds.miniPlayIcon);
            progressSeekBar = findViewById(ResourceIds.progressSeekBar);
            adBanner = findViewById(ResourceIds.adBanner);
            lockOverlay = findViewById(ResourceIds.lockOverlay);
            downloadProgress = findViewById(ResourceIds.downloadProgress);
            downloadSpinner = findViewById(ResourceIds.downloadSpinner);
            downloadStatusText = findViewById(ResourceIds.downloadStatusText);
            downloadLabel = findViewById(ResourceIds.downloadLabel);
            downloadButtonFour = findViewById(ResourceIds.downloadButtonFour);
            downloadButtonTwo = findViewById(ResourceIds.downloadButtonTwo);
            closeButton = findViewById(ResourceIds.closeButton);
            moreButton = findViewById(ResourceIds.moreButton);
            expandedLayout = findViewById(ResourceIds.expandedLayout);
            expandedScroll = findViewById(ResourceIds.expandedScroll);
            bottomBar = findViewById(ResourceIds.bottomBar);
            expandButton = findViewById(ResourceIds.expandButton);
            collapseButton = findViewById(ResourceIds.collapseButton);
            firstTabLayout = findViewById(ResourceIds.firstTabLayout);
            secondTabLayout = findViewById(ResourceIds.secondTabLayout);
            completedLayout = findViewById(ResourceIds.completedLayout);
            firstTabContent = findViewById(ResourceIds.firstTabContent);
            wordList = findViewById(ResourceIds.wordList);
            chunkList = findViewById(ResourceIds.chunkList);
            doneLayout = findViewById(ResourceIds.doneLayout);
            firstTabLabel = findViewById(ResourceIds.firstTabLabel);
            secondTabLabel = findViewById(ResourceIds.secondTabLabel);
            statusLabel = findViewById(ResourceIds.statusLabel);
            levelIconOne = findViewById(ResourceIds.levelIconOne);
            levelIconTwo = findViewById(ResourceIds.levelIconTwo);
            levelIconThree = findViewById(ResourceIds.levelIconThree);
            scoreIconOne = findViewById(ResourceIds.scoreIconOne);
            scoreIconTwo = findViewById(ResourceIds.scoreIconTwo);
            scoreIconThree = findViewById(ResourceIds.scoreIconThree);
            tagsTitleText = findViewById(ResourceIds.tagsTitleText);
            loadingLayout = findViewById(ResourceIds.loadingLayout);
            levelLayout = findViewById(ResourceIds.levelLayout);
            scoreLayout = findViewById(ResourceIds.scoreLayout);
            statTextOne = findViewById(ResourceIds.statTextOne);
            statTextTwo = findViewById(ResourceIds.statTextTwo);
            statTextThree = findViewById(ResourceIds.statTextThree);
            statTextFour = findViewById(ResourceIds.statTextFour);
            bannerSlider = findViewById(ResourceIds.bannerSlider);
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(),
                    "LessoneActivity7", ex);
        }
    }

    /**
     * Static accessor that lets code holding only the activity reach its private player. It may
     * return null before a player is assigned.
     */
    static PlayerAdapter getAudioPlayer(LessoneActivity activity) {
        return activity.audioPlayer;
    }

    /**
     * The logged event name depends on whether the lock overlay is showing. The icons are
     * refreshed only after the database toggle, so they show the new state. Any failure is logged
     * and the icons stay as they were.
     */
    private void toggleFavorite() {
        try {
            if (lockOverlay.getVisibility() == View.VISIBLE) {
                LinkOpener.openLink(this, "avc_podcastintro_lock_favorite", lesson.getNumber());
            } else {
                LinkOpener.openLink(this, "avc_podcastintro_favorite", lesson.getNumber());
            }
            new DatabaseHelper().toggleFavorite(this, lesson.getNumber(), lesson);
            updateFavoriteIcons();
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(),
                    "LessoneActivity29", ex);
        }
    }

    /**
     * Resets all three play icons together so the main, big and mini controls never disagree.
     */
    private void resetPlayIcons() {
        mainPlayIcon.setImageResource(DrawableIds.icPlay);
        bigPlayIcon.setImageResource(DrawableIds.icPlay);
        miniPlayIcon.setImageResource(DrawableIds.icPlay);
    }

    /**
     * Static accessor for the private autoPlayEnabled flag.
     */
    static boolean isAutoPlayEnabled(LessoneActivity activity) {
        return activity.autoPlayEnabled;
    }

    /**
     * Runs only while nothing is playing, so it never competes with the playback highlighter. It
     * restyles three strips (main container, bottom bar, bottom chunk list) against currentChunk.
     * Every child must be a TextView whose tag holds a chunk number. A wrong child type or a null
     * tag throws, and the catch below then skips the remaining children and strips.
     */
    private void updateChunkHighlights() {
        try {
            if (!new MediaPlaybackHelper().isPlaying()) {
                if (garvoDexData != null) {
                    if (currentChunk == null) {
                        // With no current chunk the first chunk is used as the default. An empty
                        // chunk list makes get(0) throw, which is caught and logged, leaving all
                        // highlights unchanged.
                        currentChunk = garvoDexData.getGarvoDexChunks().get(0);
                    }
                    // Reset all chunks in the main container
                    for (int index = 0; index < chunkContainer.getChildCount(); index++) {
                        TextView chunkTextView = (TextView) chunkContainer.getChildAt(index);
                        boolean reset = false;
                        if (!chunkTextView.getTag().toString().contentEquals(currentChunk.getNumber())) {
                            // Reset style for non-current chunk
                            chunkTextView.setTypeface(normalTypeface);
                            // Apply background color based on chunkColors data
                            for (ChunkColor cc : chunkColors) {
                                // Matching is by chunk number and the first matching ChunkColor
                                // wins, so later duplicates for the same chunk are ignored. A
                                // colour string that Color.parseColor cannot read throws and ends
                                // the whole pass through the outer catch.
                                if (cc.getIdChunk().contentEquals(chunkTextView.getTag().toString())) {
                                    chunkTextView.setBackgroundColor(Color.parseColor(cc.getColor()));
                                    reset = true;
                                    break;
                                }
                            }
                            // Chunks with no entry in chunkColors fall back to the theme's neutral
                            // colour, so a previously highlighted chunk does not keep its
                            // highlight colour.
                            if (!reset) {
                                chunkTextView.setBackgroundColor(
                                        ContextColors.getColor(getResources(), ColorIds.neutral, getTheme()));
                            }
                        } else {
                            // Highlight current chunk with bold and colored background
                            chunkTextView.setTypeface(boldTypeface);
                            // In night mode the current chunk is marked by text colour and its
                            // background is left as is. In day mode the same colour is used as the
                            // background instead.
                            if (isNightMode) {
                                chunkTextView.setTextColor(Color.parseColor("#fff2db"));

                            } else {
                                chunkTextView.setBackgroundColor(Color.parseColor("#fff2db"));
                            }
                        }
                    }
                    // Reset and highlight chunks in the bottom bar
                    for (int index = 0; index < bottomBar.getChildCount(); index++) {
                        TextView chunkTextView = (TextView) bottomBar.getChildAt(index);
                        boolean set = false;
                        if (!chunkTextView.getTag().toString().contentEquals(currentChunk
                                .getNumber())) {
                            // Reset style for non-current chunk
                            chunkTextView.setTypeface(normalTypeface);
                            // Apply background color based on chunkColors data
                            for (ChunkColor cc : chunkColors) {
                                if (cc.getIdChunk().contentEquals(chunkTextView.getTag().toString())) {
                                    chunkTextView.setBackgroundColor(Color.parseColor(cc.getColor()));
                                    set = true;
                                    break;
                                }
                            }
                            if (!set)
                                chunkTextView.setBackgroundColor(ContextColors
                                        .getColor(getResources(), ColorIds.neutral, getTheme()));
                        } else {
                            // Highlight current chunk in the bottom bar
                            chunkTextView.setTypeface(boldTypeface);
                            if (isNightMode)
                                chunkTextView.setTextColor(Color.parseColor("#fff2db"));
                            else
                                chunkTextView.setBackgroundColor(Color.parseColor("#fff2db"));
                        }
                    }
                    // Bold the current chunk in the bottom chunk list
                    for (int index = 0; index < bottomChunkLayout.getChildCount(); index++) {
                        TextView chunkTextView = (TextView) bottomChunkLayout.getChildAt(index);
                        if (chunkTextView.getTag().toString().contentEquals(currentChunk.getNumber())) {
                            chunkTextView.setTypeface(boldTypeface);
                        } else {
                            chunkTextView.setTypeface(normalTypeface);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(),
            "LessoneActivity55", ex);
        }
    }

    /**
     * Static accessor that returns the private highlightEnabled flag.
     */
    static boolean isRepeatEnabled(LessoneActivity activity) {
        return activity.highlightEnabled;
    }

    /**
     * The play/pause branch is taken only when the shared AppConfig accessor holds this lesson
     * (compared by number) and already has a media player. Otherwise the tap acts as download: it
     * cancels this lesson's running download or, when online, starts initPlayer. A null lesson in
     * the accessor throws and is caught and logged.
     */
    private void togglePlayback() {
        try {
            preparePlayback();
            AppConfig.Accessor accessor = AppConfig.accessor;
            if (accessor.getLesson().getNumber().contentEquals(lesson.getNumber())
                    &&
                    accessor.getMediaPlayer() != null) {
                LinkOpener.openLink(this, "avc_podcastintro_play", lesson.getNumber());
                // The toggle runs on the UI thread because it changes image views. Whether audio
                // is playing is read inside the runnable, not before it is posted.
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (new MediaPlaybackHelper().isPlaying()) {
                                    // The accessor is disabled before stopping, so code that reads
                                    // this flag sees the pause as intended by the user.
                                    AppConfig.accessor.setEnabled(false);
                                    // Audio is playing - pause it
                                    mainPlayIcon.setImageResource(DrawableIds.icPlay);
                                    bigPlayIcon
                                            .setImageResource(DrawableIds.icPlay);
                                    new MediaPlaybackHelper().stopPlayback(LessoneActivity.this);
                                } else {
                                    // Audio is paused - resume it
                                    mainPlayIcon.setImageResource(DrawableIds.icPause);
                                    bigPlayIcon
                                            .setImageResource(DrawableIds.icPause);

                                    // Resume from saved position
                                    if (lastPlayedIndex > 0) {
                                        refreshChunkBar(LessoneActivity.this);
                                        new MediaPlaybackHelper().seekTo(lastPlayedIndex);
                                        lastPlayedIndex = 0;
                                    } else if (currentChunkNumber.length() > 0) {
                                        refreshChunkBar(LessoneActivity.this);
                                        new MediaPlaybackHelper().seekTo(getCurrentChunkStartMillis());
                                        currentChunkNumber = "";
                                    }
                                    // Playback starts only when checkPendingGuides returns false.
                                    // When it returns true, the icons still switch to pause and
                                    // the views below are still refreshed.
                                    if (!checkPendingGuides(LessoneActivity.this)) {
                                        new MediaPlaybackHelper().startPlayback(LessoneActivity.this, AppConfig.accessor.getLesson());
                                    }
                                    refreshPlayerState(LessoneActivity.this);
                                    setScrollVisible(LessoneActivity.this, true);
                                    refreshProgressViews(LessoneActivity.this);
                                }
                            }
                        }
                );
            } else {
                LinkOpener.openLink(this, "avc_podcastintro_download", lesson.getNumber());
                DownloadTracker.Companion downloads = DownloadTracker.Companion;
                // A tap while this same lesson is downloading stops that download instead of
                // starting a second one. Lessons are identified only by their number.
                if (downloads.getCurrentDownload() != null && downloads.getCurrentDownload().getLesson().getNumber()
                        .contentEquals(lesson.getNumber())) {
                    stopLessonDownload();
                } else {
                    if (new NetworkChecker(this).isConnected()) {
                        initPlayer();
                    } else {
                        new DialogHelper().showNoConnectionDialog(this, false);
                    }
                }
            }
            if (favLayout.getVisibility() != View.VISIBLE) {
                noOp();
            }
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(),
                    "LessoneActivity27", ex);
        }
    }

}
