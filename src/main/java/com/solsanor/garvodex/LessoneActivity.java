/*
 * Lesson screen: loads one lesson's transcript, translation and metadata, shows them as chunk
 * lists and bar strips, and drives the audio through the shared MediaPlayer held in
 * AppConfig.accessor. onCreate resolves the lesson, binds views, wires listeners and fills the
 * static lesson views. loadData then either prepares the local audio or starts MetaDataLoader and
 * the background loadLesson, which parses and verifies the data before the chunk views and player
 * are built. A PlaybackMonitor thread polls the player once a second and, on the UI thread, saves
 * the position, updates the time labels, and bolds and scrolls to the chunk under the playhead.
 * Audio downloads run through DownloadTask, whose events handleTaskEvent turns into progress
 * widgets, notifications and download records, while many static helpers just forward to private
 * methods under other names.
 */
package com.solsanor.garvodex;

import android.Manifest;
import android.animation.Animator;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ChunkAdapter;
import app.adapter.LessonLockSliderAdapter;
import app.adapter.WordAdapter;
import app.billing.BillingPlans;
import app.calendar.AppInfo;
import app.database.DatabaseCalendarHelper;
import app.database.DatabaseChunksHelper;
import app.database.DatabaseDownloadHelper;
import app.database.DatabaseHelper;
import app.database.EventDatabaseHelper;
import app.database.LessonProgressStore;
import app.database.PlaylistDatabase;
import app.esl.LessonDataLoader;
import app.home.BaseActivity;
import app.resources.ColorIds;
import app.resources.DrawableIds;
import app.resources.FontIds;
import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.StringIds;
import app.resources2.ResourceIds;
import app.sheet.PodcastIntroSheet;
import app.task.TaskCanceller;
import callbacks.ConfirmCallback;
import co.lujun.androidtagview.TagContainerLayout;
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.garvodex.base.model.Chunk;
import com.garvodex.base.model.ChunkColor;
import com.garvodex.base.model.ChunkFav;
import com.garvodex.base.model.ChunkTranslate;
import com.garvodex.base.model.GarvoDexData;
import com.garvodex.base.model.GarvoDexMetaData;
import com.garvodex.base.model.GarvoDexTranslateData;
import com.garvodex.base.model.Guide;
import com.garvodex.base.model.HomeBanner;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.model.Word;
import com.garvodex.base.model.WordTranslate;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.DownloadTask;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.LessonDownloadHelper;
import com.garvodex.base.utils.LibraryHandler;
import com.garvodex.base.utils.MediaNotificationHelper;
import com.garvodex.base.utils.MediaPlaybackHelper;
import com.garvodex.base.utils.SuggestionRepository;
import com.garvodex.base.utils.TextHelper;
import com.garvodex.base.utils.UiUtils;
import com.garvodex.base.utils.UserManager;
import com.garvodex.library.activities.AddToCalendarActivity;
import com.garvodex.purchase.activities.PlansActivity;
import com.garvodex.support.activities.SupportActivity;
import com.garvodex.support.activities.SupportTicketActivity;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.LinkOpener;
import com.solsanor.utils.NetworkChecker;
import com.willy.ratingbar.ScaleRatingBar;
import compat.ContextColors;
import app.playlists.PodcastFeedHelper;
import display.CustomTypefaceSpan;
import event.TaskEvent;
import guide.GuideOverlay;
import listener.ChunkListener;
import listeners.DialogCallback;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;

/**
 * The public static fields are shared by every instance of this activity and by other classes.
 * They hold playback state and download views, which bindViews reassigns on each call.
 * <p>
 * Lesson screen. It plays the lesson's audio through the shared player held by AppConfig.accessor
 * and shows the lesson's chunks, words and translation. Fields marked static hold one value for
 * all instances of this activity.
 * <p>
 * Lesson screen. It builds each transcript chunk twice, in two lists, and builds the translations
 * in a bottom bar. A tap seeks the audio to the chunk's start time; selecting text offers copy,
 * favourite and highlight.
 * <p>
 * Lesson screen. It fills its views from the lesson field and coordinates with the shared player
 * and lesson held in AppConfig. The static fields are shared by all instances of this class.
 * <p>
 * Lesson screen. Download events for any lesson arrive here, but only the lesson whose number
 * matches AppConfig's current lesson drives the on-screen progress widgets. Other lessons only
 * update the notification and the download record.
 * <p>
 * Lesson screen that loads, verifies and shows one lesson, its translation and playback. The
 * static views and flags are shared by every instance of this activity.
 */
public class LessoneActivity extends BaseActivity implements ChunkListener {
    // Current Playback State
    public static int lastPlayedIndex;
    /**
     * An empty string means there is no chunk to resume from. togglePlayback seeks to this chunk's
     * start and then clears it, but only when lastPlayedIndex is not positive.
     * Chunk whose start the next prepared player seeks to. Empty means none, and it is cleared
     * after use.
     * Static, so the value is shared by every instance and outlives this activity.
     */
    public static String currentChunkNumber = "";
    /**
     * When true, showIntroGuides shows every enabled guide for this page again, including ones already
     * marked as seen.
     */
    public static boolean chunkLoading;
    /**
     * Static flag checked by openFavoriteChunks: when it is true, that method clears it and
     * finishes this screen instead of opening ChunkFavChunksActivity once more. onPause clears it
     * as well, so it only holds while this screen stays in front.
     */
    public static boolean autoScrollEnabled;
    /**
     * Static flag read by showGuides. When true, every enabled guide for page "4" is listed again,
     * including guides already marked as shown; when false, guides already shown are filtered out.
     */
    public static boolean isBuffering;
    /**
     * Static guard: startLessonDownload only proceeds while it is false and sets it to true.
     * onCreate, tryStartDownload (when no download runs), stopLessonDownload and the Cancelled and
     * Error download events clear it again. isCompleted returns it.
     */
    private static boolean autoPlayEnabled2;
    /**
     * Static, so any instance of this activity can stop the monitor started by an earlier one
     * before starting its own. restartDownloadThread, stopPlayback and onPause call stop on it.
     */
    private static PlaybackMonitor downloadRunnable;
    /**
     * Thread running downloadRunnable. prepareMediaPlayer calls start on it again, which throws
     * once the thread has already been started or while it is null, and the catch there falls back
     * to restartDownloadThread.
     */
    private static Thread playbackThread;
    /**
     * These static views are reassigned by bindViews on every onCreate, so they point at the views
     * of the newest instance. PlaybackMonitor, the download event handler and the play-icon
     * helpers all write to them.
     */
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
    /**
     * Its max is set to the audio duration in milliseconds by prepareMediaPlayer, so progress is a
     * position in milliseconds. The monitor moves it while the lesson is locked, and releasing the
     * thumb seeks to its progress.
     */
    AppCompatSeekBar progressSeekBar;
    /**
     * Holds one selectable TextView per transcript chunk, each tagged with the chunk number by
     * buildChunkViews. Highlight, scroll and tap code all find views here by comparing that tag
     * with a chunk number.
     */
    LinearLayout chunkContainer;
    /**
     * Shows a word list through the WordAdapter that showChunkList sets, fed from the lesson data
     * or the metadata.
     */
    RecyclerView chunkList;
    LinearLayout titleContainer;
    RecyclerView wordList;
    /**
     * Partial wake lock taken for 300000 ms (five minutes) when any download starts, and released
     * when the download ends in the Error branch of handleTaskEvent for the shown lesson.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Translation panel: its visibility follows isDownloaded and its height follows isAutoPlay
     * inside updateTranscriptLayout; touching the transcript while playing hides it.
     */
    ScrollView expandablePanel;
    RelativeLayout firstTabLayout;
    /**
     * Created and wired by showDownloadDialog during onCreate, and dismissed after a download of
     * the shown lesson ends.
     */
    Dialog downloadDialog;
    RelativeLayout secondTabLayout;
    /**
     * Notification built when a download starts; each progress event writes the percentage into
     * its text and bar before it is posted through dialogCallback.
     */
    NotificationCompat.Builder notificationBuilder;
    RelativeLayout completedLayout;
    /**
     * A notification manager, assigned only when a PreExecute download event arrives.
     * stopLessonDownload, the download dialog's cancel button and the later download events use it
     * to post or remove the progress notification.
     */
    NotificationManagerCompat dialogCallback;
    HorizontalScrollView chaptersScrollView;
    RelativeLayout loadingLayout;
    /**
     * Strip of one bar per chunk built by buildChunkBars. Each bar's tag is its chunk index, which
     * updateChunkHighlights(int) compares with the index of the playing chunk.
     */
    LinearLayout chunkBar;
    LinearLayout firstTabContent;
    RoundCornerProgressBar dialogProgressBar;
    LinearLayout doneLayout;
    TextView dialogMessage;
    LinearLayout levelLayout;
    SliderView bannerSlider;
    LinearLayout scoreLayout;
    RelativeLayout controlPanel;
    TextView firstTabLabel;
    ScrollView bottomChunkScroll;
    TextView secondTabLabel;
    /**
     * Second copy of the transcript inside bottomChunkScroll. Its views are plain clickable text;
     * only their typeface changes with the current chunk, their colours stay as built.
     */
    LinearLayout bottomChunkLayout;
    TextView statusLabel;
    LinearLayout sectionLayout;
    TextView statTextTwo;
    /**
     * Transcript chunk treated as current. Taps, showChunk and the monitor set it;
     * updateChunkHighlights, scrollToCurrentChunk and the translation panel sizing read it, and
     * updateChunkHighlights falls back to the first chunk while it is null.
     */
    Chunk currentChunk;
    LinearLayout bottomPanel;
    TextView statTextFour;
    /**
     * Set when a translation view is tapped; the transcript chunk with the same number is then
     * looked up and made current.
     */
    ChunkTranslate currentChunkTranslate;
    TextView playedText;
    ImageView levelIconOne;
    TextView playedTextAlt;
    ImageView levelIconTwo;
    TextView durationTextAlt;
    ImageView levelIconThree;
    /**
     * handler and highlightRunnable belong to playChunk: the runnable stops playback when the
     * chunk ends, and the next playChunk removes a still pending runnable before scheduling its
     * own.
     */
    private Handler handler;
    TextView authorText;
    ImageView scoreIconOne;
    /**
     * See handler above: the pending stop for the chunk started by playChunk.
     */
    private Runnable highlightRunnable;
    ScaleRatingBar ratingBar;
    ImageView scoreIconTwo;
    /**
     * Parsed lesson metadata set by MetaDataLoader. The summary and sentence tab handlers show the
     * loading layout while it is still null.
     */
    GarvoDexMetaData metaData;
    ScaleRatingBar ratingBarAlt;
    ImageView scoreIconThree;
    // Main Data
    GarvoDexData garvoDexData;
    ScaleRatingBar ratingBarThird;
    TextView tagsTitleText;
    /**
     * Parsed translation. It is assigned whenever parsing succeeds, even when verification then
     * fails, so the translate button runs verifyTranslation on it again before opening the panel.
     */
    GarvoDexTranslateData translateData;
    /**
     * Scroll view around bottomBar, the translation list; scrollToCurrentChunk, showChunk and the
     * monitor scroll it to the current translated chunk.
     */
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
    /**
     * Favourite chunk records of this lesson, reloaded after every favourite change. The selection
     * menu uses them to keep either the add or the remove item.
     */
    List<ChunkFav> chunkItems;
    ImageButton listenButton;
    Button downloadButton;
    /**
     * Saved highlight colours of this lesson's chunks, matched to views through the chunk-number
     * tag. onCreate, onResume and the highlight menu item reload it.
     */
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
    /**
     * Holds one TextView per translated chunk, tagged with the translation's chunk number;
     * buildChunkViews fills it only when translateData has chunks.
     */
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
    /**
     * Set by goToNextLesson so prepareMediaPlayer skips seekToLastPosition for a lesson reached by
     * advancing from another.
     */
    private boolean autoStartDisabled = false;
    /**
     * Read through isSeekEnabled and cleared through setSeekEnabled by the monitor, so the
     * "avc_lesson_start" event is sent at most once per instance, and only within the first 5000
     * ms.
     */
    private boolean autoPlay = true;
    /**
     * Read through isAutoPlayEnabled and cleared through setAutoScrollEnabled, so the
     * "avc_lesson_end" event is sent once when playback passes 82 percent.
     */
    private boolean autoPlayEnabled = true;
    /**
     * Read through isRepeatEnabled and cleared through setHighlightEnabled; it limits the
     * lesson_done record, review request and schedule check to one firing per instance.
     */
    private boolean highlightEnabled = true;
    /**
     * Current guide overlay. The back handler ignores back while it has a layer, showGuides and
     * showIntroGuides dismiss it before building a new one, and showNextGuideStep drops it when
     * its countdown ends.
     */
    GuideOverlay chunkListener = null;
    /**
     * Guide layers still to dismiss. It is set to the guide count after an overlay shows and
     * decremented by each showNextGuideStep call.
     */
    int currentIndex = 0;
    List chunkList3 = new ArrayList<>();
    int selectedIndex = 0;
    private final String loadAction = "load_lesson";
    boolean isReady = false;
    /**
     * currentChunkText, lastBottomChunkText and currentHighlightText remember the text last
     * scrolled to in each of the three lists, so the monitor scrolls a list only when that text
     * changes.
     */
    String currentChunkText = "";
    String lastBottomChunkText = "";
    String imageToSet = "";
    boolean isFavorite = false;
    /**
     * goNextLesson clears it the first time it acts, so reaching the end moves to another lesson
     * at most once per instance.
     */
    boolean hasStarted = true;
    /**
     * Chunk chosen while no audio was loaded. playPendingChunk or the completed-download branch
     * plays it, and playChunk clears it.
     */
    private Chunk pendingChunk = null;
    /**
     * Adapter of the metadata chunk list in chunkList2, created by populateSummary. It stays null
     * until then, so callers check it before use.
     */
    private ChunkAdapter audioPlayer = null;
    /**
     * Local audio lives at filesDir + "/files/" + lesson number + this extension; every file check
     * and MediaPlayer.create here builds the path that way.
     */
    String audioExtension = ".m4a";
    /**
     * True while a finger is on one of the bar strips; updateChunkHighlights(int) leaves the bars
     * alone meanwhile so the drag preview stays. onResume also resets it.
     */
    boolean isBusy = false;
    /**
     * Refreshed in onResume from the UI mode. In night mode the current chunk gets a text colour
     * instead of a background colour.
     */
    boolean isNightMode = false;
    /**
     * Single worker thread for loadLesson(boolean), so reads of lesson data run one after another;
     * onDestroy shuts it down.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    // Fields joined from the other versions of this class
    RecyclerView chunkList2;
    HorizontalScrollView chunkBarScroll;
    LinearLayout historyPanel;
    LinearLayout actionLayout;
    /**
     * Bottom bar strip built by buildChunkBars with the same index tags as chunkBar, and scrubbed
     * through chaptersScrollView.
     */
    LinearLayout bottomChunkBars;
    TextView categoryText;
    /**
     * When true, updateTranscriptLayout sizes the translation panel around the current translated
     * chunk. closeButton flips it; the translate button and touches on the translation list clear
     * it.
     */
    boolean isAutoPlay;
    RelativeLayout footerLayout;
    TextView headerText;
    RelativeLayout audioLayout;
    RelativeLayout lessonActionsLayout;
    TextView openChapters;
    TextView infoText;
    /**
     * Scroll view around chunkContainer; touching it while audio plays pauses playback and hides
     * expandablePanel.
     */
    ScrollView chunkScroll;
    /**
     * Tracks whether the translation panel is open: the translate button flips it and
     * updateTranscriptLayout shows or hides expandablePanel from it.
     */
    boolean isDownloaded = false;
    ImageButton favButton;
    ImageButton addToCalendarButton;
    RelativeLayout audioPlayerLayout;
    TextView controlTitle;
    TextView durationText;
    TextView descriptionText;
    /**
     * Used as the playback speed button by setupSpeedButton and as the target of guide "14".
     */
    Button nextLessonButton;
    Typeface typeface;
    TextView levelText;
    TextView durationTextAlt2;
    public static boolean previewMode;
    private static boolean active;
    RelativeLayout noSummaryLayout;
    LinearLayout subscribeLayout;
    RelativeLayout subscribeButton;
    RelativeLayout trialLayout;
    RelativeLayout premiumLayout;
    /**
     * Text of the translated chunk last scrolled to; showChunk and the monitor compare against it.
     */
    String currentHighlightText = "";
    public static int globalIndex;
    public static boolean sessionFlag;
    public static boolean resumeFlag;
    private static boolean initFlag = false;
    RecyclerView recyclerView;
    RelativeLayout topPanel;
    RelativeLayout overlayPanel;
    LinearLayout optionsLayout;
    TextView titleText;
    ImageButton menuButton;
    TextView lessonNameText;
    TextView lessonNumberText;
    ImageButton settingsButton;
    TextView lockedCurrentTimeText;
    RelativeLayout rootLayout;
    /**
     * Set by the monitor once it sees the player running.
     */
    boolean playbackStarted = false;

    /**
     * Dims the four download buttons to half alpha and disables them. It is posted to the UI
     * thread so callers on other threads can use it; enableDownloadControls undoes exactly these
     * changes.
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

    /**
     * Binds the given list to chunkList with a new WordAdapter and a new layout manager on each
     * call; callers pass word lists from the lesson data or the metadata.
     */
    private void showChunkList(List chunks) {
        chunkList.setLayoutManager(new LinearLayoutManager(this));
        WordAdapter wordAdapter = new WordAdapter(this, chunks);
        chunkList.setAdapter(wordAdapter);
    }

    /**
     * Reached from actionButton through handleBackPressed. Offline it shows the no-connection
     * dialog; online it either prepares playback or, when this lesson is the one downloading, only
     * reports that.
     */
    private void tryStartDownload() {
        boolean isConnected = new NetworkChecker(this).isConnected();
        if (isConnected) {
            LessonDownloadHelper.Companion downloads = LessonDownloadHelper.Companion;
            // With no download running the guard flag is reset first, so prepareLessonPlayback is
            // free to start a new download.
            if (downloads.getCurrentDownload() == null) {
                autoPlayEnabled2 = false;
                prepareLessonPlayback();
            } else if (!downloads.getCurrentDownload().getLesson().getNumber().contentEquals(lesson.getNumber())) {
                prepareLessonPlayback();
            } else {
                // This lesson is already downloading, so only a toast with its title is shown.
                AppUtils.showToast(this, "Lesson " + new TextHelper().stripHtml(lesson.getTitle())
                        + " is downloading");
            }
        } else {
            new DialogHelper().showNoConnectionDialog(this, false);
        }
    }

    /**
     * Selects the third tab: resetTabs clears every tab and panel first, then completedLayout gets
     * tag "1", the selected background and the done panel.
     */
    private void showCompletedState() {
        loadingLayout.setVisibility(View.GONE);
        resetTabs();
        completedLayout.setTag("1");
        completedLayout.setBackground(getResources().getDrawable(DrawableIds.tabSelectedBackground));
        doneLayout.setVisibility(View.VISIBLE);
        statusLabel.setTextColor(this.getResources().getColor(ColorIds.neutral));
    }

    /**
     * Posts enableDownloadControls to the UI thread; the Cancelled and Error events and
     * resetDownloadState use it to bring the buttons back.
     */
    private void refreshUi() {
        runOnUiThread(this::enableDownloadControls);
    }

    /**
     * Looks up every view used by the screen. The whole block shares one catch, so a view whose
     * type does not match its field throws a ClassCastException there and leaves the fields after
     * it null.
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
            chunkList2 = findViewById(ResourceIds.chunkList2);
            chunkBarScroll = findViewById(ResourceIds.chunkBarScroll);
            historyPanel = findViewById(ResourceIds.historyPanel);
            actionLayout = findViewById(ResourceIds.actionLayout);
            bottomChunkBars = findViewById(ResourceIds.bottomChunkBars);
            categoryText = findViewById(ResourceIds.categoryText);
            footerLayout = findViewById(ResourceIds.footerLayout);
            headerText = findViewById(ResourceIds.headerText);
            audioLayout = findViewById(ResourceIds.audioLayout);
            lessonActionsLayout = findViewById(ResourceIds.lessonActionsLayout);
            openChapters = findViewById(ResourceIds.openChapters);
            chunkScroll = findViewById(ResourceIds.chunkScroll);
            favButton = findViewById(ResourceIds.favButton);
            addToCalendarButton = findViewById(ResourceIds.addToCalendarButton);
            audioPlayerLayout = findViewById(ResourceIds.audioPlayerLayout);
            durationText = findViewById(ResourceIds.durationText);
            descriptionText = findViewById(ResourceIds.descriptionText);
            nextLessonButton = findViewById(ResourceIds.nextLessonButton);
            levelText = findViewById(ResourceIds.levelText);
            durationTextAlt2 = findViewById(ResourceIds.durationTextAlt2);
            noSummaryLayout = findViewById(ResourceIds.noSummaryLayout);
            subscribeLayout = findViewById(ResourceIds.subscribeLayout);
            subscribeButton = findViewById(ResourceIds.subscribeButton);
            trialLayout = findViewById(ResourceIds.trialLayout);
            premiumLayout = findViewById(ResourceIds.premiumLayout);
            lockedCurrentTimeText = findViewById(ResourceIds.lockedCurrentTimeText);
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(),
                    "LessoneActivity7", ex);
        }
    }

    /**
     * Static accessor for the adapter; returns null until populateSummary has created it.
     */
    static ChunkAdapter getAudioPlayer(LessoneActivity activity) {
        return activity.audioPlayer;
    }

    /**
     * Sends an event whose name depends on whether the lock overlay is showing, toggles this
     * lesson in the favourites table, then redraws both favourite icons from the stored state.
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
     * Puts the play image on all three play icons; used when the player completes and by the
     * monitor on every tick while nothing plays.
     */
    private void resetPlayIcons() {
        mainPlayIcon.setImageResource(DrawableIds.icPlay);
        bigPlayIcon.setImageResource(DrawableIds.icPlay);
        miniPlayIcon.setImageResource(DrawableIds.icPlay);
    }

    /**
     * Returns autoPlayEnabled, the one-shot flag for the lesson-end event.
     */
    static boolean isAutoPlayEnabled(LessoneActivity activity) {
        return activity.autoPlayEnabled;
    }

    /**
     * Restyles the three chunk lists for currentChunk, but only while MediaPlaybackHelper reports
     * nothing playing, because the monitor restyles them itself during playback. It runs after
     * onResume rebuilds the views, after a text-size change and after a highlight colour is saved.
     */
    private void updateChunkHighlights() {
        try {
            if (!new MediaPlaybackHelper().isPlaying()) {
                if (garvoDexData != null) {
                    if (currentChunk == null) {
                        // With no current chunk yet, the first chunk is used; on an empty chunk
                        // list get(0) throws and the catch logs it.
                        currentChunk = garvoDexData.getGarvoDexChunks().get(0);
                    }
                    // Reset all chunks in the main container
                    for (int index = 0; index < chunkContainer.getChildCount(); index++) {
                        TextView chunkTextView = (TextView) chunkContainer.getChildAt(index);
                        boolean reset = false;
                        // Views are matched to chunks through the tag set in buildChunkViews,
                        // which holds the chunk number as a string.
                        if (!chunkTextView.getTag().toString().contentEquals(currentChunk.getNumber())) {
                            // Reset style for non-current chunk
                            chunkTextView.setTypeface(normalTypeface);
                            // Apply background color based on chunkColors data
                            for (ChunkColor cc : chunkColors) {
                                // The first saved colour for this chunk number wins; without one
                                // the view gets the neutral theme colour.
                                if (cc.getIdChunk().contentEquals(chunkTextView.getTag().toString())) {
                                    chunkTextView.setBackgroundColor(Color.parseColor(cc.getColor()));
                                    reset = true;
                                    break;
                                }
                            }
                            if (!reset) {
                                chunkTextView.setBackgroundColor(
                                        ContextColors.getColor(getResources(), ColorIds.neutral, getTheme()));
                            }
                        } else {
                            // Highlight current chunk with bold and colored background
                            chunkTextView.setTypeface(boldTypeface);
                            // In night mode only the text colour changes for the current chunk and
                            // its background is left as it was.
                            if (isNightMode) {
                                chunkTextView.setTextColor(Color.parseColor("#fff2db"));

                            } else {
                                chunkTextView.setBackgroundColor(Color.parseColor("#fff2db"));
                            }
                        }
                    }
                    // Reset and highlight chunks in the bottom bar
                    for (int index = 0; index < bottomBar.getChildCount(); index++) {
                        // bottomBar holds translation views tagged with the translation chunk
                        // number, so the same number comparison finds the current one there.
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
                        // The second transcript list only switches typeface; its colours stay as
                        // built.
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
     * Returns highlightEnabled, the one-shot flag for the lesson-done actions.
     */
    static boolean isRepeatEnabled(LessoneActivity activity) {
        return activity.highlightEnabled;
    }

    /**
     * Play/pause for downloadButtonOne and downloadButtonFour, reached through finishGuideTour.
     * With the shared player loaded for this lesson it toggles playback; otherwise it stops this
     * lesson's running download or loads the audio.
     */
    private void togglePlayback() {
        try {
            // cleanupPlayback has an empty body.
            cleanupPlayback();
            AppConfig.Companion accessor = AppConfig.accessor;
            // Playback is toggled only when the shared player belongs to this lesson; a null
            // shared lesson throws here and the catch logs it.
            if (accessor.getLesson().getNumber().contentEquals(lesson.getNumber())
                    &&
                    accessor.getMediaPlayer() != null) {
                LinkOpener.openLink(this, "avc_podcastintro_play", lesson.getNumber());
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (new MediaPlaybackHelper().isPlaying()) {
                                    // Enabled is cleared before playback stops; the monitor sets
                                    // it back to true on the next tick that finds audio playing.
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
                                    // While unseen page "4" guides remain, playback is not started
                                    // here; the monitor, panel refresh and control panel hiding
                                    // still run.
                                    if (!checkPendingGuides(LessoneActivity.this)) {
                                        new MediaPlaybackHelper().startPlayback(LessoneActivity.this, AppConfig.accessor.getLesson());
                                    }
                                    startPlaybackMonitor(LessoneActivity.this);
                                    setScrollVisible(LessoneActivity.this, true);
                                    // refreshProgressViews hides the control panel, and the end of
                                    // that animation calls showGuides for the page "4" guides.
                                    refreshProgressViews(LessoneActivity.this);
                                }
                            }
                        }
                );
            } else {
                // No player for this lesson: tapping while its download runs stops the download,
                // otherwise the audio is loaded or downloaded when online.
                LinkOpener.openLink(this, "avc_podcastintro_download", lesson.getNumber());
                LessonDownloadHelper.Companion downloads = LessonDownloadHelper.Companion;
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
            // noOp has an empty body.
            if (favLayout.getVisibility() != View.VISIBLE) {
                noOp();
            }
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(),
                    "LessoneActivity27", ex);
        }
    }

    // Stops the running monitor thread, if any, and starts a fresh one.
    private void restartDownloadThread() {
        try {
            if (downloadRunnable != null) {
                downloadRunnable.stop();
            }
            if (playbackThread != null) {
                playbackThread.interrupt();
            }
            // Both references are static, so a monitor left by an earlier instance of this
            // activity is stopped too before the new one starts.
            downloadRunnable = new LessoneActivity.PlaybackMonitor();
            playbackThread = new Thread(downloadRunnable);
            playbackThread.start();
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "LessoneActivity95", ex);
        }
    }

    /**
     * Returns autoPlay, the one-shot flag for the lesson-start event.
     */
    static boolean isSeekEnabled(LessoneActivity activity) {
        return activity.autoPlay;
    }

    /**
     * Shows the control panel only when it is hidden: the content fades down over 700 ms, then its
     * top and bottom parts fade in over 400 ms each.
     */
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
            // The longest transcript sets the scale, so its bar gets the full strip height. When
            // every transcript is empty this stays 0, the division below throws, and the catch
            // logs it.
            int maxTranscriptLength = 0;
            Iterator<Chunk> lengthIterator = garvoDexData.getGarvoDexChunks().iterator();
            while (lengthIterator.hasNext()) {
                Chunk chunk = lengthIterator.next();
                if (chunk.getTranscript().length() > maxTranscriptLength) {
                    maxTranscriptLength = chunk.getTranscript().length();
                }
            }

            // Each bar leaves 2 px for its right margin. Example: a strip 1000 px wide with 10
            // chunks gives (1000 - 20) / 10 = 98 px per bar. It reads the measured width, so it
            // needs the strip to be laid out first.
            int barWidth = (chunkBarScroll.getWidth() - garvoDexData.getGarvoDexChunks().size() * 2) / garvoDexData.getGarvoDexChunks().size();
            int halfHeight = chunkBar.getHeight() / 2;
            chunkBar.removeAllViews();
            Iterator<Chunk> firstBarIterator = garvoDexData.getGarvoDexChunks().iterator();
            int barIndex = 0;
            while (firstBarIterator.hasNext()) {
                final Chunk chunk = firstBarIterator.next();
                // Integer math in this order: length times half height, divided by the longest
                // length, then doubled. Example: length 40, half height 50 and longest 80 give
                // 2000 / 80 = 25, doubled to 50 px, half the strip.
                int barHeight = chunk.getTranscript().length() * halfHeight / maxTranscriptLength * 2;
                View bar = new View(this);
                LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(barWidth, barHeight);
                barParams.setMargins(0, 0, 2, 0);
                bar.setLayoutParams(barParams);
                bar.setBackgroundResource(DrawableIds.chunkBarBackground);
                // The tag is the chunk index; updateChunkHighlights(int) compares it with the
                // playing chunk's index to colour played and upcoming bars.
                bar.setTag(Integer.valueOf(barIndex));
                bar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on a bar seeks to that chunk through showChunk.
                        playChunkFromBar(LessoneActivity.this, chunk);
                    }
                });
                chunkBar.addView(bar);
                barIndex++;
            }

            // Same layout for the bottom strip, measured from chaptersScrollView and the height of
            // bottomChunkBars.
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

    /**
     * Stores the chunk that playPendingChunk or a finished download will play.
     */
    static void setSelectedChunk(LessoneActivity activity, Chunk chunk) {
        activity.pendingChunk = chunk;
    }

    /**
     * Opens the favourite chunk screen only when at least one saved favourite belongs to this
     * lesson, handing the lesson over through ChunkFavChunksActivity's static field.
     */
    private void openFavoriteChunks() {
        DatabaseChunksHelper chunkHelper = new DatabaseChunksHelper();
        List<ChunkFav> favChunks = chunkHelper.getChunkFavs(this);
        for (int i = 0; i < favChunks.size(); i++) {
            ChunkFav chunk = favChunks.get(i);
            if (chunk.getLesson().getNumber().contentEquals(this.lesson.getNumber())) {
                ChunkFavChunksActivity.currentLesson = this.lesson;
                // autoScrollEnabled marks that the favourites screen is already underneath, so
                // this screen closes instead of stacking another one, and the flag is cleared.
                if (autoScrollEnabled) {
                    autoScrollEnabled = false;
                    finish();
                } else {
                    startActivity(new Intent(this, ChunkFavChunksActivity.class));
                }
                return;
            }
        }
        // Reached only when no favourite matches this lesson.
        AppUtils.showToast(this, "don't have any fav chunk for this lesson");
    }

    /**
     * Rebuilds the bars and chunk views after the transcript arrives; the loading dialog is hidden
     * even when building fails.
     */
    private void reloadLesson() {
        try {
            buildChunkBars();
            buildChunkViews();
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "LessoneActivity61", ex);
        }
        new DialogHelper().hideLoading();
    }

    /**
     * Sets autoPlayEnabled, the lesson-end event flag.
     */
    static void setAutoScrollEnabled(LessoneActivity activity, boolean enabled) {
        activity.autoPlayEnabled = enabled;
    }

    /**
     * Runs when the player completes, through refreshLessonViews. It marks the lesson done with
     * the current date on every call, then may switch to another lesson depending on the next-play
     * mode.
     */
    private void goNextLesson() {
        new FileLogger().logMessage("start_goNext", "load_lesson");
        new DatabaseCalendarHelper().markLessonDone(this, lesson.getNumber(), new Date());

        // Advances only once per instance, only while the shared player holds this lesson, and
        // only when its position has reached the lesson's stated duration.
        if (hasStarted && AppConfig.accessor.getMediaPlayer() != null &&
                AppConfig.accessor.getLesson().getNumber().contentEquals(lesson.getNumber())) {
            // Example: a duration parsed as 600 seconds gives 600000 ms; a player that stopped at
            // 599000 ms does not advance.
            int durationMs = 1000 * new MediaPlaybackHelper().parseDurationSeconds(lesson.getDuration());
            if (AppConfig.accessor.getMediaPlayer().getCurrentPosition() >= durationMs) {
                hasStarted = false;

                new FileLogger().logMessage("go_goNext", "load_lesson");
                if (!new UserManager().isLoggedOut(this)) {
                    try {
                        // Mode "0" shows the after-play sheet; modes "1" and "2" take the next
                        // lesson from the default playlist; a null or any other mode stops here.
                        String planMode = Classes.preferences.getNextPlayMode();
                        if (planMode == null) {
                            return;
                        }

                        if (planMode.contentEquals("0")) {
                            PodcastFeedHelper dialog = new PodcastFeedHelper();
                            dialog.showAfterPlay(this, this.lesson);
                            return;
                        }

                        if (!planMode.contentEquals("1") && !planMode.contentEquals("2")) {
                            return;
                        }

                        String playlistId = Classes.preferences.getDefaultPlaylist();
                        List<Lesson> lessons = new PlaylistDatabase().getLessons(this, playlistId);
                        String lastHistoryId = new PlaylistDatabase().getLastHistoryId(this, playlistId);

                        // LibraryHandler picks from the playlist's lessons, its last history entry
                        // and the mode; null means there is nothing to play next.
                        Lesson nextLesson = new LibraryHandler().nextLesson(lessons, lastHistoryId, planMode);
                        if (nextLesson == null) {
                            return;
                        }

                        // The field is replaced before the history is saved, so the history
                        // records the new lesson's number.
                        this.lesson = nextLesson;
                        new PlaylistDatabase().saveHistory(this, playlistId, this.lesson.getNumber());
                    } catch (Exception ex) {
                        new FileLogger().logError(ex.getMessage(), "LessoneActivity67", ex);
                        return;
                    }

                    try {
                        LessoneActivity self = this;
                        // goToNextLesson is posted to the UI thread because it rebuilds views.
                        runOnUiThread(() -> self.goToNextLesson());
                    } catch (Exception ex) {
                        new FileLogger().logError(ex.getMessage(), "LessoneActivity68", ex);
                    }
                }
            }
        }
    }

    /**
     * Clears the recorded download and marks AppConfig ready again, the reverse of what
     * startLessonDownload sets.
     */
    private void clearDownloadState() {
        LessonDownloadHelper.Companion.setCurrentDownload(null);
        AppConfig.accessor.setReady(true);
    }

    /**
     * Sets highlightEnabled, the lesson-done flag.
     */
    static void setHighlightEnabled(LessoneActivity activity, boolean enabled) {
        activity.highlightEnabled = enabled;
    }

    /**
     * Unselects all three tabs: grey labels, no backgrounds, tag "0", and hides the history panel,
     * the metadata chunk list and the done panel. Each tab handler calls this before selecting
     * itself.
     */
    private void resetTabs() {
        firstTabLabel.setTextColor(getResources().getColor(ColorIds.tabTextInactive));
        secondTabLabel.setTextColor(getResources().getColor(ColorIds.tabTextInactive));
        statusLabel.setTextColor(getResources().getColor(ColorIds.tabTextInactive));
        historyPanel.setVisibility(View.GONE);
        chunkList2.setVisibility(View.GONE);
        doneLayout.setVisibility(View.GONE);
        firstTabLayout.setBackground(null);
        secondTabLayout.setBackground(null);
        completedLayout.setBackground(null);
        firstTabLayout.setTag("0");
        secondTabLayout.setTag("0");
        completedLayout.setTag("0");
    }

    /**
     * Sets autoPlay, the lesson-start flag.
     */
    static void setSeekEnabled(LessoneActivity activity, boolean enabled) {
        activity.autoPlay = enabled;
    }

    /**
     * Hides the control panel in stages, and only while a player exists and the lesson is
     * accessible. Top and middle fade out over 400 ms, the bottom over 400 ms; then
     * downloadButtonOne hides and the content slides up over 700 ms before the panel goes GONE.
     */
    private void hideControlPanel() {
        try {
            if (AppConfig.accessor.getMediaPlayer() != null && canAccessLesson()) {
                YoYo.with(Techniques.FadeOut).duration(400).playOn(findViewById(ResourceIds.controlPanelTopLayout));
                YoYo.with(Techniques.FadeOut).duration(400).playOn(findViewById(ResourceIds.controlPanelMiddleLayout));
                YoYo.with(Techniques.FadeOut).duration(400).onEnd(new YoYo.AnimatorCallback() {
                    @Override
                    public void call(Animator animator) {
                        downloadButtonOne.setVisibility(View.GONE);
                        YoYo.with(Techniques.FadeOutUp).duration(700).onEnd(new YoYo.AnimatorCallback() {
                            @Override
                            public void call(Animator animator) {
                                controlPanel.setVisibility(View.GONE);
                                controlPanel.clearAnimation();
                                // Once the panel is gone, refreshTimeLabel runs showGuides, so the
                                // player-control guides point at views that are now on screen.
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

    /**
     * Scrolls the translation list to the view of currentChunk. The scroll is posted so it runs
     * after pending layout, and the first matching tag ends the search.
     */
    private void scrollToCurrentChunk() {
        if (currentChunk != null) {
            for (int i = 0; i < bottomBar.getChildCount(); i++) {
                View child = bottomBar.getChildAt(i);
                if (child.getTag().toString().contentEquals(currentChunk.getNumber())) {
                    final int index = i;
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

    /**
     * Forwards to initPlayer, which loads the local audio or starts the download.
     */
    static void updatePlayerUi(LessoneActivity activity) {
        activity.initPlayer();
    }

    /**
     * backButton and the back handler use this to flip the panel; showing repeats
     * showControlPanel's animation without its visibility check.
     */
    private void toggleControlPanel() {
        if (controlPanel.getVisibility() == View.VISIBLE) {
            hideControlPanel();
        } else {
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
     * Both favourite icons follow the stored favourite state of this lesson rather than a field,
     * so they match the table right after toggleFavorite.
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

    /**
     * Forwards a bar tap to showChunk.
     */
    static void playChunkFromBar(LessoneActivity activity, Chunk chunk) {
        activity.showChunk(chunk);
    }

    private void noOp() {
    }

    /**
     * Saves the chunk index passed to updateChunkHighlights(int) as the last chunk preference.
     */
    private void applyPlaybackSetting(int setting) {
        Classes.preferences.setLastChunk(setting);
    }

    /**
     * Forwards the chunk index found by the monitor to updateChunkHighlights(int).
     */
    static void selectChunkIndex(LessoneActivity activity, int index) {
        activity.updateChunkHighlights(index);
    }

    /**
     * Play/pause for downloadButtonThree and downloadButtonTwo, reached through
     * refreshLessonState. It follows togglePlayback but updates the mini icon, skips the guide
     * check and shows the plans prompt when offline.
     */
    private void onPlayButtonClicked() {
        try {
            AppConfig.Companion appConfig = AppConfig.accessor;
            // Without this lesson's player the tap means download: this lesson's running download
            // stops, otherwise the audio is loaded.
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
                        if (new MediaPlaybackHelper().isPlaying()) {
                            AppConfig.accessor.setEnabled(false);
                            miniPlayIcon.setImageResource(DrawableIds.playIcon);
                            new MediaPlaybackHelper().stopPlayback(LessoneActivity.this);
                        } else {
                            miniPlayIcon.setImageResource(DrawableIds.pauseIcon);
                            // Same resume order as togglePlayback: saved position first, then the
                            // chunk in currentChunkNumber, each cleared after use.
                            if (lastPlayedIndex > 0) {
                                new MediaPlaybackHelper().seekTo(lastPlayedIndex);
                                lastPlayedIndex = 0;
                            } else if (currentChunkNumber.length() > 0) {
                                new MediaPlaybackHelper().seekTo(getCurrentChunkStartMillis());
                                currentChunkNumber = "";
                            }

                            if (AppConfig.accessor.getLesson() != null) {
                                new MediaPlaybackHelper().startPlayback(LessoneActivity.this, AppConfig.accessor.getLesson());
                            }

                            LessoneActivity.startPlaybackMonitor(LessoneActivity.this);
                        }

                        // The transcript panel is refreshed whether the tap paused or resumed.
                        LessoneActivity.setScrollVisible(LessoneActivity.this, true);
                    }
                });
            }
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "LessoneActivity26", ex);
        }
    }

    /**
     * Decides what the download button does while online. MediaPlayer.create serves as a probe: a
     * non-null player means the local file opens, so it is released at once and the buttons switch
     * to the ready look.
     */
    private void prepareLessonPlayback() {
        if (new NetworkChecker(this).isConnected()) {
            Uri audioUri = Uri.parse(getFilesDir() + "/files/" + lesson.getNumber() + audioExtension);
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
                // Another lesson downloading: startLessonDownload cancels it and queues it. This
                // lesson downloading: the tap stops it. When the guard flag is set but no download
                // is recorded, nothing happens.
                if (LessonDownloadHelper.Companion.getCurrentDownload() != null &&
                        !LessonDownloadHelper.Companion.getCurrentDownload().getLesson().getNumber().contentEquals(lesson.getNumber())) {
                    startLessonDownload(lesson);
                } else if (LessonDownloadHelper.Companion.getCurrentDownload() != null &&
                        LessonDownloadHelper.Companion.getCurrentDownload().getLesson().getNumber().contentEquals(lesson.getNumber())) {
                    stopLessonDownload();
                }
            }
        } else {
            // Offline the plans prompt is shown instead.
            new DialogHelper().showPlansPrompt(this, false);
        }
    }

    /**
     * Forwards to tryStartDownload; actionButton uses it.
     */
    static void handleBackPressed(LessoneActivity activity) {
        activity.tryStartDownload();
    }

    /**
     * Back is ignored while a guide overlay shows a layer. With the control panel or lock panel
     * showing it finishes the screen; otherwise it opens the control panel. Any failure inside the
     * handler also finishes.
     */
    private void registerBackHandler() {
        try {
            getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    try {
                        if (chunkListener == null || chunkListener.getLayer() == null) {
                            if (controlPanel.getVisibility() == View.VISIBLE || chunkPanel.getVisibility() == View.VISIBLE) {
                                finish();
                            } else {
                                refreshPlaybackControls(LessoneActivity.this);
                            }
                        }
                    } catch (Exception ex) {
                        new FileLogger().logError(ex.getMessage(), "LessoneActivity4", ex);
                        finish();
                    }
                }
            });
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "LessoneActivity5", ex);
        }
    }

    /**
     * Starts downloading the lesson unless a download started here is still flagged. A running
     * download of another lesson is cancelled, saved with status "QUEUE", and every notification
     * of the app is removed.
     */
    private void startLessonDownload(final Lesson lesson) {
        if (!autoPlayEnabled2) {
            LinkOpener.openLink(this, "avc_podcastintro_download_main_button", "");
            autoPlayEnabled2 = true;
            // AppConfig stays not ready until clearDownloadState sets it back.
            AppConfig.accessor.setReady(false);

            if (LessonDownloadHelper.Companion.getCurrentDownload() != null) {
                Lesson currentLesson = LessonDownloadHelper.Companion.getCurrentDownload().getLesson();
                LessonDownloadHelper.Companion.getCurrentDownload().setCanceled(true);
                new DatabaseDownloadHelper().saveItem(this, currentLesson.getNumber(), "QUEUE", "", currentLesson);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
                LessonDownloadHelper.Companion.setCurrentDownload(null);
            }

            DownloadTask downloadTask = new DownloadTask();
            // Events are observed with the process lifecycle rather than this activity's, so
            // delivery does not depend on this screen's state; each event goes to handleTaskEvent
            // with the lesson.
            downloadTask.start(getApplicationContext(), lesson, true).observe(
                    ProcessLifecycleOwner.get(), value -> handleTaskEvent(this, lesson, value));
            // Recorded as the current download right after start; the PreExecute branch reads the
            // downloading lesson from it.
            LessonDownloadHelper.Companion.setCurrentDownload(downloadTask);
        }
    }

    /**
     * Forwards to toggleFavorite; lessonActionsLayout and favoriteButton use it.
     */
    static void refreshDownloadButton(LessoneActivity activity) {
        activity.toggleFavorite();
    }

    /**
     * Counts guide layers down. Each call decrements currentIndex; while it stays above 0 it waits
     * for the shown layer to be dismissed and 200 ms later calls itself again through
     * refreshRatingBars. Example: 3 guides give 2, then 1, then 0, which drops the overlay.
     */
    private void showNextGuideStep() {
        try {
            currentIndex--;
            if (chunkListener != null && chunkListener.getLayer() != null) {
                if (currentIndex <= 0) {
                    chunkListener = null;
                    return;
                }

                chunkListener.getLayer().setOnDismissListener(new com.github.easyguide.layer.AbsGuideLayer.OnLayerDismissListener() {
                    @Override
                    public void onDismiss() {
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

    /**
     * Stops this lesson's download from the user side: controls are dimmed, the download paused,
     * its notification removed and the play icons restored. Two seconds later resetDownloadState
     * clears the record and re-enables the controls.
     */
    private void stopLessonDownload() {
        try {
            new FileLogger().logMessage("stop-download-" + lesson.getNumber(), "LessonDownload-DownloadTask");
            disableControls();
            new LessonDownloadHelper().pauseDownload(this);
            dialogCallback.cancel(new LessonDownloadHelper().getNotificationId());
            downloadProgress.setVisibility(View.GONE);
            downloadSpinner.setVisibility(View.GONE);
            downloadLabel.setVisibility(View.GONE);
            currentTimeText2.setVisibility(View.GONE);
            bigPlayIcon.setVisibility(View.VISIBLE);
            miniPlayIcon.setVisibility(View.VISIBLE);
            downloadButtonThree.setBackgroundResource(DrawableIds.downloadBackground);
            downloadButtonFour.setBackgroundResource(DrawableIds.downloadBackground);
            autoPlayEnabled2 = false;
            LessoneActivity self = this;
            new Handler().postDelayed(() -> self.resetDownloadState(), 2000);
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "LessoneActivity33", ex);
        }
    }

    /**
     * Forwards to togglePlayback; downloadButtonOne and downloadButtonFour use it.
     */
    static void finishGuideTour(LessoneActivity activity) {
        activity.togglePlayback();
    }

    /**
     * Wires every listener of the screen. The stored user's language value is also searched for
     * "read:esl-translate", which together with the lesson type decides whether the translate
     * button works.
     */
    private void setupListeners() {
        updateUnlockViews();

        DatabaseHelper db = new DatabaseHelper();
        AppInfo dataa= db.loadUser(this);
        String data= dataa.getLanguage();

        // backButton2 closes the screen, backButton toggles the control panel and downloadButton
        // hides it.
        backButton2.setOnClickListener(newChunkTouch->onBackClicked(newChunkTouch));
        backButton.setOnClickListener(newChunkTouch->onNextClicked(newChunkTouch));
        downloadButton.setOnClickListener(newChunkTouch->onPrevClicked(newChunkTouch));
        // Touching either transcript scroll pauses playback; the two bar strips act as scrubbers.
        chunkScroll.setOnTouchListener((v, event) -> onAudioTouch(v, event));
        transcriptScroll.setOnTouchListener((v, event) -> onScrollTouch(v, event));
        chunkBarScroll.setOnTouchListener((v, event) -> onChunkBarTouch(v, event));
        chaptersScrollView.setOnTouchListener((v, event) -> onTranscriptTouch(v, event));

        listenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Text size rises by 2 and wraps past 16 to 12. Example: 12, 14, 16, then 18
                    // becomes 12. All chunk views are then rebuilt with the new size and restyled.
                    int step = (AppUtils.readTextSize() + 2);
                    if (step > 16) {
                        step = 12;
                    }
                    AppUtils.saveTextSize(step);
                    refreshChunkHighlight(LessoneActivity.this);
                    refreshDialogState(LessoneActivity.this);
                }catch (Exception e) {
                    FileLogger fileLogger = new FileLogger();
                    fileLogger.logError(e.getMessage(), "LessoneActivity20", e);
                }

            }
        });
            // Without that value a non-free lesson gets a dimmed translate button with no click
            // listener.
            if (!data.contains("read:esl-translate") && !lesson.getType().contentEquals("free")) {
                favButton.setAlpha(0.5f);
            } else{
                favButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinkOpener.openLink(v.getContext(),"avc_lesson_translate_click",lesson.getNumber());
                        // The panel opens only when translation data exists and passes
                        // verification; otherwise a toast says the lesson has no translation yet.
                        if (translateData != null && verifyTranslation(LessoneActivity.this, translateData)) {
                            if (isDownloaded) {
                                expandablePanel.setVisibility(View.GONE);
                                isDownloaded = false;
                                isAutoPlay = false;
                                closeButton.setRotation(180);
                            } else {
                                expandablePanel.setVisibility(View.VISIBLE);
                                isDownloaded = true;
                                isAutoPlay = false;
                            }
                            setScrollVisible(LessoneActivity.this, true);
                        } else {
                            AppUtils.showToast(v.getContext(), "this lesson not translate yet.check back soon");
                        }
                    }
                });
            }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between the chunk-sized and the stretched translation panel.
                isAutoPlay = !isAutoPlay;
                setScrollVisible(LessoneActivity.this, true);
            }
        });

        keepScreenOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The saved option state follows the keep-screen-on window flag: 1 when the
                    // flag is added, 0 when it is cleared.
                    if (!AppUtils.isOptionEnabled()){
                        AppUtils.saveOptionState(1);
                        keepScreenOnButton.setImageResource(DrawableIds.ic_keep_screen_on);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        AppUtils.saveOptionState(0);
                        keepScreenOnButton.setImageResource(DrawableIds.ic_keep_screen_off);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }catch (Exception e) {
                    FileLogger fileLogger = new FileLogger();
                    fileLogger.logError(e.getMessage(), "LessoneActivity21", e);
                }
            }
        });

        footerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event name tells apart the lock panel and the normal screen; the sheet opens
                // either way.
                if (chunkPanel.getVisibility() == View.VISIBLE){
                    LinkOpener.openLink(LessoneActivity.this,"avc_podcastintro_lock_more",lesson.getNumber());
                }else {
                    LinkOpener.openLink(LessoneActivity.this,"avc_podcastintro_more",lesson.getNumber());
                }

                PodcastIntroSheet sheet= new PodcastIntroSheet(lesson);
                sheet.show(getSupportFragmentManager(),"LessonMore");
            }
        });

        lessonActionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshDownloadButton(LessoneActivity.this);
            }
        });
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshDownloadButton(LessoneActivity.this);
            }
        });

        // Opens the favourite chunks of this lesson.
        chaptersRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callOpenFavoriteChunks(LessoneActivity.this);
            }
        });
        audioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AddToCalendarActivity receives the lesson number under "lessons" and false for
                // "isPlaylist"; addToCalendarButton sends the same extras.
                Intent intent7 = new Intent(v.getContext(), AddToCalendarActivity.class);
                intent7.putExtra("lessons", lesson.getNumber());
                intent7.putExtra("isPlaylist", false);
                startActivity(intent7);
            }
        });

        seekLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (garvoDexData!=null) {
                        // The word list is passed through a static field on WordsActivity, so it
                        // must be assigned before startActivity. Nothing opens while garvoDexData
                        // is null.
                        WordsActivity.words = garvoDexData.getWordlist();
                        Intent words = new Intent(v.getContext(), WordsActivity.class);
                        startActivity(words);
                    }
                }catch (Exception e) {
                    FileLogger fileLogger = new FileLogger();
                    fileLogger.logError(e.getMessage(), "LessoneActivity22", e);
                }
            }
        });

        // Both buttons play or pause through togglePlayback.
        downloadButtonOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishGuideTour(LessoneActivity.this);
            }
        });
        downloadButtonFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishGuideTour(LessoneActivity.this);
            }
        });


        // Plain play/pause for this lesson's player, with no resume seeking; without that player
        // it loads the audio when online or shows the prompt.
        audioPlayerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (AppConfig.accessor.getLesson().getNumber().contentEquals(lesson.getNumber()) && AppConfig.accessor.getMediaPlayer() != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (new MediaPlaybackHelper().isPlaying()) {
                                    // When pausing, the accessor's enabled state is cleared before
                                    // playback stops. When resuming, startPlaybackMonitor is also
                                    // called.
                                    AppConfig.accessor.setEnabled(false);
                                    mainPlayIcon.setImageResource(DrawableIds.ic_play);
                                    bigPlayIcon.setImageResource(DrawableIds.ic_play);
                                    new MediaPlaybackHelper().stopPlayback(LessoneActivity.this);
                                } else {
                                    mainPlayIcon.setImageResource(DrawableIds.ic_pause);
                                    bigPlayIcon.setImageResource(DrawableIds.ic_pause);
                                    new MediaPlaybackHelper().startPlayback(LessoneActivity.this, AppConfig.accessor.getLesson());
                                    startPlaybackMonitor(LessoneActivity.this);
                                }
                            }
                        });
                    } else {
                        if (new NetworkChecker(LessoneActivity.this).isOnline()) {
                            updatePlayerUi(LessoneActivity.this);
                        } else {
                            new DialogHelper().showPrompt(LessoneActivity.this, false);
                        }
                    }
                }catch (Exception e) {
                    FileLogger fileLogger = new FileLogger();
                    fileLogger.logError(e.getMessage(), "LessoneActivity23", e);
                }
            }
        });

        downloadButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (AppConfig.accessor.getMediaPlayer() != null) {
                        // Steps back one chunk: finds the chunk whose start and end hold the
                        // position, then seeks to the start of the chunk before it. Example:
                        // "00:01:05,250" is (0 + 60 + 5) * 1000 + 250 = 65250 ms.
                        int currentPlayTime = AppConfig.accessor.getMediaPlayer().getCurrentPosition();
                        for (int i = 0; i < garvoDexData.getGarvoDexChunks().size(); i++) {
                            Chunk chunk = garvoDexData.getGarvoDexChunks().get(i);

                            // Chunk times look like "HH:mm:ss,SSS"
                            String[] startTimeParts = chunk.getStartTime().split(",");
                            String newStartTime = startTimeParts[0];
                            String startMillisecond = startTimeParts[1];
                            String[] startTimeParts2 = newStartTime.split(":");
                            int hour = Integer.valueOf(startTimeParts2[0]);
                            int minute = Integer.valueOf(startTimeParts2[1]);
                            int second = Integer.valueOf(startTimeParts2[2]);
                            int updateStartTime = ((hour * 60 * 60) + (minute * 60) + second) * 1000 + Integer.parseInt(startMillisecond);

                            String[] endTimeParts = chunk.getEndTime().split(",");
                            String newEndTime = endTimeParts[0];
                            String endMillisecond = endTimeParts[1];
                            String[] endTimeParts2 = newEndTime.split(":");
                            int hour2 = Integer.valueOf(endTimeParts2[0]);
                            int minute2 = Integer.valueOf(endTimeParts2[1]);
                            int second2 = Integer.valueOf(endTimeParts2[2]);
                            int updateEndTime = ((hour2 * 60 * 60) + (minute2 * 60) + second2) * 1000 + Integer.parseInt(endMillisecond);

                            if (currentPlayTime >= updateStartTime && currentPlayTime <= updateEndTime) {
                                // On the first chunk nothing is sought.
                                if (i <= 0) {
                                    // The first chunk has no previous chunk
                                    break;
                                } else {

                                    int previousChunkIndex = i - 1;
                                    Chunk previousChunk = garvoDexData.getGarvoDexChunks().get(previousChunkIndex);
                                    String[] previousChunkStartTimeParts = previousChunk.getStartTime().split(",");
                                    String previousChunkStartTime = previousChunkStartTimeParts[0];
                                    String previousChunkStartMilliseconds = previousChunkStartTimeParts[1];
                                    String[] timeParts = previousChunkStartTime.split(":");
                                    int previousChunkHOur = Integer.valueOf(timeParts[0]);
                                    int previousChunkMinute = Integer.valueOf(timeParts[1]);
                                    int previousChunkSecond = Integer.valueOf(timeParts[2]);
                                    int updateStartTime2 = ((previousChunkHOur * 60 * 60) + (previousChunkMinute * 60) + previousChunkSecond) * 1000 + Integer.parseInt(previousChunkStartMilliseconds);

                                    new MediaPlaybackHelper().seekTo(updateStartTime2);
                                    // Seeking from a pause also starts playback and the monitor.
                                    if (!new MediaPlaybackHelper().isPlaying()) {
                                        mainPlayIcon.setImageResource(DrawableIds.ic_pause);
                                        bigPlayIcon.setImageResource(DrawableIds.ic_pause);
                                        if (AppConfig.accessor.getLesson() != null) {
                                            new MediaPlaybackHelper().startPlayback(v.getContext(), AppConfig.accessor.getLesson());
                                        }
                                        startPlaybackMonitor(LessoneActivity.this);
                                    }
                                    break;
                                }
                            } else {
                                // Runs for each chunk that does not hold the position. A position
                                // in a gap between chunks matches none, so no seek happens.
                                setScrollVisible(LessoneActivity.this, true);
                            }

                        }

                    } else {
                        if (new NetworkChecker(LessoneActivity.this).isOnline()) {
                            updatePlayerUi(LessoneActivity.this);
                        } else {
                            new DialogHelper().showPrompt(LessoneActivity.this, false);
                        }
                    }
                }catch (Exception e) {
                    FileLogger fileLogger = new FileLogger();
                    fileLogger.logError(e.getMessage(), "LessoneActivity24", e);
                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (AppConfig.accessor.getMediaPlayer()!=null) {
                        // Steps forward one chunk from the chunk holding the position; on the last
                        // chunk nothing is sought.
                        int currentPlayTime = AppConfig.accessor.getMediaPlayer().getCurrentPosition();
                        for (int i = 0; i < garvoDexData.getGarvoDexChunks().size(); i++) {
                            Chunk chunk = garvoDexData.getGarvoDexChunks().get(i);
                            // Chunk times look like "HH:mm:ss,SSS"
                            String[] startTimeParts = chunk.getStartTime().split(",");
                            String newStartTime = startTimeParts[0];
                            String startMillisecond = startTimeParts[1];
                            String[] startTimeParts2 = newStartTime.split(":");
                            int hour = Integer.valueOf(startTimeParts2[0]);
                            int minute = Integer.valueOf(startTimeParts2[1]);
                            int second = Integer.valueOf(startTimeParts2[2]);

                            int updateStartTime = ((hour * 60 * 60) + (minute * 60) + second) * 1000 + Integer.parseInt(startMillisecond);
                            String[] endTimeParts = chunk.getEndTime().split(",");
                            String newEndTime = endTimeParts[0];
                            String endMillisecond = endTimeParts[1];
                            String[] endTimeParts2 = newEndTime.split(":");
                            int hour2 = Integer.valueOf(endTimeParts2[0]);
                            int minute2 = Integer.valueOf(endTimeParts2[1]);
                            int second2 = Integer.valueOf(endTimeParts2[2]);
                            int updateEndTime = ((hour2 * 60 * 60) + (minute2 * 60) + second2) * 1000 + Integer.parseInt(endMillisecond);

                            if (currentPlayTime >= updateStartTime && currentPlayTime <= updateEndTime) {
                                if (i < garvoDexData.getGarvoDexChunks().size() - 1) {
                                    int nextChunkIndex = i + 1;
                                    Chunk nextChunk = garvoDexData.getGarvoDexChunks().get(nextChunkIndex);
                                    String[] chunkParts = nextChunk.getStartTime().split(",");
                                    String nextChunkStart = chunkParts[0];
                                    String nextChunkMilliseconds = chunkParts[1];
                                    String[] timeParts = nextChunkStart.split(":");
                                    int hour3 = Integer.valueOf(timeParts[0]);
                                    int minute3 = Integer.valueOf(timeParts[1]);
                                    int second3 = Integer.valueOf(timeParts[2]);

                                    int updateStartTime3 = ((hour3 * 60 * 60) + (minute3 * 60) + second3) * 1000 + Integer.parseInt(nextChunkMilliseconds);
                                    new MediaPlaybackHelper().seekTo(updateStartTime3);

                                    if (!new MediaPlaybackHelper().isPlaying()){
                                        mainPlayIcon.setImageResource(DrawableIds.ic_pause);
                                        bigPlayIcon.setImageResource(DrawableIds.ic_pause);
                                        if (AppConfig.accessor.getLesson()!=null){
                                            new MediaPlaybackHelper().startPlayback(v.getContext(),AppConfig.accessor.getLesson());
                                        }

                                        startPlaybackMonitor(LessoneActivity.this);
                                    }

                                }
                                break;
                            }

                        }
                        // The panel is refreshed once after the search.
                        setScrollVisible(LessoneActivity.this, true);
                    }else {
                        if (new NetworkChecker(LessoneActivity.this).isOnline()) {
                            updatePlayerUi(LessoneActivity.this);
                        } else {
                            new DialogHelper().showPrompt(LessoneActivity.this, false);
                        }
                    }

                }catch (Exception e) {
                    FileLogger fileLogger = new FileLogger();
                    fileLogger.logError(e.getMessage(), "LessoneActivity25", e);
                }
            }
        });

        // Both buttons go through onPlayButtonClicked.
        downloadButtonThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLessonState(LessoneActivity.this);
            }
        });
        downloadButtonTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLessonState(LessoneActivity.this);
            }
        });

        // This button seeks back by Classes.seekStep, clamped at 0. Example: position 3000 ms with
        // a 5000 ms step seeks to 0. A paused player is started again; the monitor is not
        // restarted here.
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    if (AppConfig.accessor.getMediaPlayer() != null) {
                            // Set the new playback position
                            int newPosition = AppConfig.accessor.getMediaPlayer().getCurrentPosition() - Classes.seekStep;
                            if (newPosition < 0) {
                                newPosition = 0;
                            }
                            new MediaPlaybackHelper().seekTo(newPosition);
                            if (!new MediaPlaybackHelper().isPlaying()){
                                // Resume playback if it was paused
                                if (AppConfig.accessor.getLesson()!=null){
                                    new MediaPlaybackHelper().startPlayback(v.getContext(),AppConfig.accessor.getLesson());
                                }

                                miniPlayIcon.setImageResource(DrawableIds.ic_pause);
                            }
                } else {
                    if (new NetworkChecker(LessoneActivity.this).isOnline()) {
                        // Without a player the audio is loaded only while no download is flagged.
                        if (!isCompleted()){
                            updatePlayerUi(LessoneActivity.this);
                        }
                    }else {
                        new DialogHelper().showPrompt(LessoneActivity.this,false);
                    }
                }
            }
        });


        // This button seeks forward by Classes.seekStep; past the end it lands one step before the
        // end. Example: duration 60000, position 58000 and step 5000 give 63000, so it seeks to
        // 55000.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConfig.accessor.getMediaPlayer() != null) {
                        int duration = AppConfig.accessor.getMediaPlayer().getDuration();
                        // Set the new playback position
                        int newPosition = AppConfig.accessor.getMediaPlayer().getCurrentPosition() + Classes.seekStep;
                        if (newPosition > duration) {
                            newPosition = duration - Classes.seekStep;
                        }

                        new MediaPlaybackHelper().seekTo(newPosition);

                        if (!new MediaPlaybackHelper().isPlaying()) {
                            // Resume playback if it was paused
                            if (AppConfig.accessor.getLesson() != null) {
                                new MediaPlaybackHelper().startPlayback(v.getContext(), AppConfig.accessor.getLesson());
                            }
                            miniPlayIcon.setImageResource(DrawableIds.ic_pause);
                        }

                    } else {
                        if (new NetworkChecker(LessoneActivity.this).isOnline()) {
                            if (!isCompleted()){
                                updatePlayerUi(LessoneActivity.this);

                            }
                        }else {
                            new DialogHelper().showPrompt(LessoneActivity.this,false);
                        }
                    }
            }
        });

        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only releasing the thumb seeks, so dragging does not seek on every change.
                if (AppConfig.accessor.getMediaPlayer()!=null) {
                    new MediaPlaybackHelper().seekTo(seekBar.getProgress());
                    if (!new MediaPlaybackHelper().isPlaying()){
                        // Resume playback if it was paused

                        if (AppConfig.accessor.getLesson()!=null){
                            new MediaPlaybackHelper().startPlayback(LessoneActivity.this,AppConfig.accessor.getLesson());
                        }

                        miniPlayIcon.setImageResource(DrawableIds.ic_pause);
                    }
                } else {
                    if (new NetworkChecker(LessoneActivity.this).isOnline()) {
                        updatePlayerUi(LessoneActivity.this);
                    }else {
                        new DialogHelper().showPrompt(LessoneActivity.this,false);
                    }
                }


            }
        });



        // actionButton reaches tryStartDownload through handleBackPressed.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed(LessoneActivity.this);
            }
        });

        addToCalendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent7 = new Intent(v.getContext(), AddToCalendarActivity.class);
                intent7.putExtra("lessons", lesson.getNumber());
                intent7.putExtra("isPlaylist", false);
                startActivity(intent7);
            }
        });

        // Summary tab. Its content shows only after loading has finished, and the loading layout
        // shows while metadata is still null.
        firstTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkOpener.openLink(LessoneActivity.this,"avc_podcastintro_summery",lesson.getNumber());
                updateTabs(LessoneActivity.this);
                // Tag "1" marks this tab as selected. actionLayout and historyPanel compare
                // secondTabLayout's tag with "1" to choose the event name.
                firstTabLayout.setTag("1");
                firstTabLayout.setBackground(getResources().getDrawable(DrawableIds.bg_tab_selected));
                firstTabLabel.setTextColor(getResources().getColor(ColorIds.text_tab_selected));
                if (loadingLayout.getVisibility() == View.GONE) {
                    firstTabContent.setVisibility(View.VISIBLE);
                }
                if (metaData == null) {
                    loadingLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Sentence tab, showing the metadata chunk list under the same loading rules.
        secondTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkOpener.openLink(LessoneActivity.this,"avc_podcastintro_sentences",lesson.getNumber());
                updateTabs(LessoneActivity.this);
                secondTabLayout.setTag("1");
                secondTabLayout.setBackground(ContextColors.getDrawable(getResources(), DrawableIds.bg_tab_selected, getTheme()));

                if (loadingLayout.getVisibility() == View.GONE) {
                    chunkList2.setVisibility(View.VISIBLE);
                }
                if (metaData == null) {
                    loadingLayout.setVisibility(View.VISIBLE);
                }
                secondTabLabel.setTextColor(getResources().getColor(ColorIds.text_tab_selected));
            }
        });

        // Word tab, selected through showCompletedState.
        completedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkOpener.openLink(LessoneActivity.this,"avc_podcastintro_words",lesson.getNumber());
                refreshAfterLoad(LessoneActivity.this);

            }
        });

        actionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // secondTabLayout must have a tag before this click. A null tag throws here, outside
                // any catch.
                if (secondTabLayout.getTag().toString().contentEquals("1")){
                    LinkOpener.openLink(LessoneActivity.this,"avc_podcastintro_newsentences_notifyme",lesson.getNumber());
                }else{
                    LinkOpener.openLink(LessoneActivity.this,"avc_podcastintro_summery_notifyme",lesson.getNumber());
                }
                // Stores "1" for this lesson's metadata reminder; updateUnlockViews then picks
                // which of actionLayout and historyPanel to show from the stored record.
                new EventDatabaseHelper().saveReminderEvent(v.getContext(),"avc_lesson_metadata","1",lesson.getNumber());
                refreshAudioState(LessoneActivity.this);
            }
        });
        historyPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (secondTabLayout.getTag().toString().contentEquals("1")){
                    LinkOpener.openLink(LessoneActivity.this,"avc_podcastintro_newsentences_notifyme_not",lesson.getNumber());
                }else {
                    LinkOpener.openLink(LessoneActivity.this,"avc_podcastintro_summery_notifyme_not",lesson.getNumber());
                }
                // Stores "0", the opposite choice, and refreshes the two panels the same way.
                new EventDatabaseHelper().saveReminderEvent(v.getContext(),"avc_lesson_metadata","0",lesson.getNumber());
                refreshAudioState(LessoneActivity.this);
            }
        });
    }

    /**
     * Stops only the monitor thread; the audio keeps its state. goToNextLesson calls it before
     * switching lessons.
     */
    private void stopPlayback() {
        try {
            if (downloadRunnable != null) {
                downloadRunnable.stop();
            }
            if (playbackThread != null) {
                playbackThread.interrupt();
            }
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "LessoneActivity96", ex);
        }
    }

    static void callOpenFavoriteChunks(LessoneActivity activity) {
        activity.openFavoriteChunks();
    }

    /**
     * Rebuilds all three chunk lists from garvoDexData and translateData. The first transcript
     * list supports selection and taps, the second only clicks, and the translation list is built
     * only when translation chunks exist. Each region has its own catch, so a failure in one still
     * lets the next run.
     */
    private void buildChunkViews() {

        //region build chunks

        try {
            // Both transcript containers are emptied first, so repeated calls from onResume or the
            // text-size button do not stack views.
            chunkContainer.removeAllViews();
            bottomChunkLayout.removeAllViews();

            for (Chunk chunk : garvoDexData.getGarvoDexChunks()) {
                TextView chunkView = new TextView(LessoneActivity.this);
                chunkView.setTypeface(ContextColors.getTypeface(this, FontIds.chunkFont));
                // Selectable text with a custom action mode, whose menu replaces the system
                // selection items.
                chunkView.setTextIsSelectable(true);
                chunkView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        // Starting a selection pauses playback.
                        if(new MediaPlaybackHelper().isPlaying())
                        {
                            new MediaPlaybackHelper().stopPlayback(LessoneActivity.this);
                        }
                        menu.clear();
                        Typeface iconFont = ContextColors.getTypeface(LessoneActivity.this, FontIds.menuFont);
                        UserManager userManager = new UserManager();
                        // Logged-out users get a menu with copy only; logged-in users also get
                        // highlight and the favourite items.
                        if (userManager.isLoggedOut(AppUtils.getContext())) {
                            mode.getMenuInflater().inflate(MenuIds.loggedOutMenu, menu);
                            // On API 26 and later the items get icon-font glyph titles coloured
                            // through spans.
                            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
                                MenuItem copy = menu.findItem(ResourceIds.copyItem);
                                SpannableString s = new SpannableString("\uf24d");
                                s.setSpan(new CustomTypefaceSpan("", iconFont), 0, s.length(), 0);
                                s.setSpan(new ForegroundColorSpan(Color.parseColor("#818181")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                copy.setTitle(s);
                            }
                        } else {
                            mode.getMenuInflater().inflate(MenuIds.loggedInMenu, menu);

                            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {

                                MenuItem menuOrange = menu.findItem(ResourceIds.highlightItem);
                                SpannableString s = new SpannableString("\uf111");
                                s.setSpan(new CustomTypefaceSpan("", iconFont), 0, s.length(), 0);
                                s.setSpan(new ForegroundColorSpan(Color.parseColor("#ff9c00")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                menuOrange.setTitle(s);

                                MenuItem copy = menu.findItem(ResourceIds.copyItem);
                                s = new SpannableString("\uf24d");
                                s.setSpan(new CustomTypefaceSpan("", iconFont), 0, s.length(), 0);
                                s.setSpan(new ForegroundColorSpan(Color.parseColor("#818181")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                copy.setTitle(s);

                                MenuItem addTOFave = menu.findItem(ResourceIds.addToFavItem);
                                s = new SpannableString("\uf055");
                                s.setSpan(new CustomTypefaceSpan("", iconFont), 0, s.length(), 0);
                                s.setSpan(new ForegroundColorSpan(Color.parseColor("#818181")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                addTOFave.setTitle(s);

                                MenuItem removeFromFave = menu.findItem(ResourceIds.removeFromFavItem);
                                s = new SpannableString("\uf2ed");
                                s.setSpan(new CustomTypefaceSpan("", iconFont), 0, s.length(), 0);
                                s.setSpan(new ForegroundColorSpan(Color.parseColor("#818181")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                removeFromFave.setTitle(s);
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // Removes the standard items so only this screen's items remain; the
                        // removals that may not apply on every platform are wrapped in a try.
                        menu.removeItem(android.R.id.selectAll);
                        menu.removeItem(android.R.id.cut);
                        menu.removeItem(android.R.id.copy);
                        try {
                            menu.removeItem(16908385);
                            menu.removeItem(android.R.id.addToDictionary);
                        } catch (Exception ex) {
                            new FileLogger().logError(ex.getMessage(), "LessoneActivity56", ex);
                        }

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            menu.removeItem(android.R.id.shareText);
                        }
                        //favs
                        boolean exist = false;
                        // Exactly one of the add and remove favourite items stays, depending on
                        // whether this chunk number is in chunkItems.
                        for (ChunkFav item : chunkItems) {
                            if (item.getIdChunk().contentEquals(chunkView.getTag().toString())) {
                                menu.removeItem(ResourceIds.addToFavItem);
                                exist = true;
                                break;
                            }
                        }
                        if (!exist) {
                            menu.removeItem(ResourceIds.removeFromFavItem);
                        }
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        // The selected text is used only for copying; the favourite items store
                        // the whole chunk text.
                        int start = chunkView.getSelectionStart();
                        int end = chunkView.getSelectionEnd();
                        String selectedText = chunkView.getText().toString().substring(start, end);
                        if (item.getItemId() == ResourceIds.copyItem) {
                            ClipboardManager clipboard = (ClipboardManager) LessoneActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("", selectedText);

                            clipboard.setPrimaryClip(clip);
                            AppUtils.showToast(LessoneActivity.this, "Selected text copid to clipboard");
                        } else if (item.getItemId() == ResourceIds.addToFavItem) {
                            // The same toggle call serves add and remove, since the menu shows
                            // only the fitting item. chunkItems is reloaded and the adapter
                            // refreshed so both lists agree.
                            DatabaseChunksHelper db = new DatabaseChunksHelper();
                            db.toggleChunkFav(LessoneActivity.this, lesson.getNumber(),
                                    chunk.getNumber(),
                                    chunkView.getText().toString(),
                                    lesson);
                            AppUtils.showToast(LessoneActivity.this, "Selected chunk add to faved chunks");
                            chunkItems = new DatabaseChunksHelper().findChunkFavs(LessoneActivity.this, lesson.getNumber());
                            if (getAudioPlayer(LessoneActivity.this) != null) {
                                getAudioPlayer(LessoneActivity.this).loadFavorites();
                                getAudioPlayer(LessoneActivity.this).notifyDataSetChanged();
                            }
                        } else if (item.getItemId() == ResourceIds.removeFromFavItem) {
                            DatabaseChunksHelper db = new DatabaseChunksHelper();
                            db.toggleChunkFav(LessoneActivity.this, lesson.getNumber(),
                                    chunk.getNumber(),
                                    chunkView.getText().toString(),
                                    lesson);
                            AppUtils.showToast(LessoneActivity.this, "Selected chunk deleted from faved chunks");
                            chunkItems = new DatabaseChunksHelper().findChunkFavs(LessoneActivity.this, lesson.getNumber());
                            if (getAudioPlayer(LessoneActivity.this) != null) {
                                getAudioPlayer(LessoneActivity.this).loadFavorites();
                                getAudioPlayer(LessoneActivity.this).notifyDataSetChanged();
                            }
                        } else if (item.getItemId() == ResourceIds.highlightItem) {
                            // Highlight saves a fixed colour for the chunk number, reloads
                            // chunkColors and restyles the lists.
                            DatabaseChunksHelper db = new DatabaseChunksHelper();
                            db.setChunkColor(LessoneActivity.this, lesson.getNumber(),
                                    chunk.getNumber(),
                                    "#ff9c00");
                            chunkColors = new DatabaseChunksHelper()
                                    .getChunkColors(LessoneActivity.this, lesson.getNumber());
                           refreshDialogState(LessoneActivity.this);
                        }
                        // The action mode closes after any item.
                        mode.finish();
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {

                    }
                });
                chunkView.setTextColor(ContextColors.getColor(getResources(), ColorIds.textColor, getTheme()));
                String chunkText = new TextHelper().stripHtml(chunk.getTranscript());
                SpannableString spannableChunkText = new SpannableString(chunkText);

                // Every occurrence of each word-list entry is coloured; overlapping words each add
                // their own span.
                for (Word word : garvoDexData.getWordlist()) {
                    List<Integer> indices = AppUtils.findAllIndexes(chunkText, word.getW());
                    for (Integer index : indices) {
                        spannableChunkText.setSpan(new ForegroundColorSpan(Color.parseColor("#42b9ea")),
                                index, index + word.getW().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT

                );
                // 5 dp side margins and 10 dp below, the same in all three lists.
                textLayoutParams.setMargins(AppUtils.dpToPx(5, LessoneActivity.this), 0, AppUtils.dpToPx(5, LessoneActivity.this), AppUtils.dpToPx(10, LessoneActivity.this));
                chunkView.setText(spannableChunkText);
                chunkView.setLayoutParams(textLayoutParams);
                chunkView.setTag(chunk.getNumber());
                // Text size comes from AppUtils.readTextSize(), which is applied the same way to
                // all three lists.
                chunkView.setTextSize(AppUtils.readTextSize());

                // A single tap seeks to the chunk; the detector is fed by the view's touch
                // listener below.
                final GestureDetector gestureDetector = new GestureDetector(LessoneActivity.this, new GestureDetector.OnGestureListener() {

                    @Override
                    public boolean onDown(MotionEvent motionEvent) {
                        return false;
                    }

                    @Override
                    public void onShowPress(MotionEvent motionEvent) {

                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent motionEvent) {
                        // Without a player the tap loads the audio when online, or shows the
                        // subscription prompt.
                        if (AppConfig.accessor.getMediaPlayer() != null) {
                            currentChunk = chunk;
                            String timeStr = currentChunk.getStartTime();
                            String[] parts = timeStr.split(",");

                            String timePart = parts[0]; // "01:45:09"
                            String msPart = parts[1];    //"608";

                            String[] timeComponents = timePart.split(":");

                            int hours = Integer.valueOf(timeComponents[0]);
                            int minutes = Integer.valueOf(timeComponents[1]);
                            int seconds = Integer.valueOf(timeComponents[2]);
                            int milliseconds = Integer.parseInt(msPart);

                            // Example: "01:45:09,608" gives (3600 + 2700 + 9) * 1000 + 608 =
                            // 6309608 ms.
                            int totalMilliseconds = (hours * 3600 + minutes * 60 + seconds) * 1000 + milliseconds;

                            //tell media player to go on that time
                            MediaPlaybackHelper mediaPlaybackHelper = new MediaPlaybackHelper();
                            mediaPlaybackHelper.seekTo(totalMilliseconds);
                            MediaPlaybackHelper mediaPlaybackHelper2 = new MediaPlaybackHelper();
                            // When paused, playback and the monitor start after the seek.
                            if (!mediaPlaybackHelper2.isPlaying()) {
                                mainPlayIcon.setImageResource(DrawableIds.playIcon);
                                bigPlayIcon.setImageResource(DrawableIds.playIcon);
                                if (AppConfig.accessor.getLesson() != null) {
                                    new MediaPlaybackHelper().startPlayback(LessoneActivity.this,
                                            AppConfig.accessor.getLesson());
                                }

                                LessoneActivity.startPlaybackMonitor(LessoneActivity.this);

                            }
                            setScrollVisible(LessoneActivity.this, true);
                        } else {
                            NetworkChecker networkChecker = new NetworkChecker(LessoneActivity.this);
                            if (networkChecker.isConnected()) {
                                updatePlayerUi(LessoneActivity.this);
                            } else {
                                new DialogHelper().showSubscriptionPrompt(LessoneActivity.this, false);
                            }
                        }
                        return false;
                    }


                    @Override
                    public void onLongPress(MotionEvent motionEvent) {

                    }

                    @Override
                    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                        return false;
                    }

                    @Override
                    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                        return false;
                    }
                });

                gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent motionEvent) {
                        return true;
                    }

                    @Override
                    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
                        return true;
                    }
                });
                chunkView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // The detector's result is returned, so when it is false the TextView
                        // still handles the event itself and text selection keeps working.
                        return gestureDetector.onTouchEvent(motionEvent);
                    }
                });
                // The first saved colour for this chunk becomes the background.
                for (ChunkColor color : chunkColors) {
                    if (color.getIdChunk().contentEquals(chunkView.getTag().toString())) {
                        chunkView.setBackgroundColor(Color.parseColor(color.getColor()));
                        break;
                    }
                }
                chunkContainer.addView(chunkView);

            }
            // Second transcript list: plain clickable views with the font applied as a span and no
            // selection.
            Typeface textFont = ContextColors.getTypeface(this, FontIds.chunkFont);
            for (Chunk chunk : garvoDexData.getGarvoDexChunks()) {
                TextView chunkView = new TextView(LessoneActivity.this);
                chunkView.setTextColor(ContextColors.getColor(getResources(), ColorIds.textColor, getTheme()));
                String chunkText = new TextHelper().stripHtml(chunk.getTranscript());
                SpannableString spannableChunkText = new SpannableString(chunkText);

                for (Word word : garvoDexData.getWordlist()) {
                    List<Integer> indices = AppUtils.findAllIndexes(chunkText, word.getW());
                    for (Integer index : indices) {
                        spannableChunkText.setSpan(new ForegroundColorSpan(Color.parseColor("#42b9ea")),
                                index, index + word.getW().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT

                );
                textLayoutParams.setMargins(AppUtils.dpToPx(5, LessoneActivity.this), 0, AppUtils.dpToPx(5, LessoneActivity.this), AppUtils.dpToPx(10, LessoneActivity.this));
                spannableChunkText.setSpan(new CustomTypefaceSpan("", textFont), 0, spannableChunkText.length(), 0);
                chunkView.setText(spannableChunkText);
                chunkView.setLayoutParams(textLayoutParams);
                chunkView.setTag(chunk.getNumber());
                chunkView.setTextSize(AppUtils.readTextSize());
                chunkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same seek as the first list, without refreshing the transcript panel
                        // afterwards.
                        if (AppConfig.accessor.getMediaPlayer() != null) {
                            currentChunk = chunk;
                            String timeStr = currentChunk.getStartTime();
                            String[] parts = timeStr.split(",");

                            String timePart = parts[0]; // "01:45:09"
                            String msPart = parts[1];    //"608";

                            String[] timeComponents = timePart.split(":");

                            int hours = Integer.valueOf(timeComponents[0]);
                            int minutes = Integer.valueOf(timeComponents[1]);
                            int seconds = Integer.valueOf(timeComponents[2]);
                            int milliseconds = Integer.parseInt(msPart);

                            int totalMilliseconds = (hours * 3600 + minutes * 60 + seconds) * 1000 + milliseconds;

                            //tell media player to go on that time
                            MediaPlaybackHelper mediaPlaybackHelper = new MediaPlaybackHelper();
                            mediaPlaybackHelper.seekTo(totalMilliseconds);
                            MediaPlaybackHelper mediaPlaybackHelper2 = new MediaPlaybackHelper();
                            if (!mediaPlaybackHelper2.isPlaying()) {
                                mainPlayIcon.setImageResource(DrawableIds.playIcon);
                                bigPlayIcon.setImageResource(DrawableIds.playIcon);
                                if (AppConfig.accessor.getLesson() != null) {
                                    new MediaPlaybackHelper().startPlayback(LessoneActivity.this,
                                            AppConfig.accessor.getLesson());
                                }
                                LessoneActivity.startPlaybackMonitor(LessoneActivity.this);
                            }

                        } else {
                            NetworkChecker networkChecker = new NetworkChecker(LessoneActivity.this);
                            if (networkChecker.isConnected()) {
                                updatePlayerUi(LessoneActivity.this);
                            } else {
                                new DialogHelper().showSubscriptionPrompt(LessoneActivity.this, false);
                            }
                        }
                    }
                });
                bottomChunkLayout.addView(chunkView);
            }
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "LessoneActivity57", ex);
        }

        //endregion


        //region bottom bar

        try {
            bottomBar.removeAllViews();
            Typeface textFont = ContextColors.getTypeface(this, FontIds.translationFont);

            // The translation list stays empty without translation chunks.
            if (translateData != null && translateData.getGarvoDexChunks() != null) {
                for (ChunkTranslate chunk : translateData.getGarvoDexChunks()) {
                    TextView chunkView = new TextView(LessoneActivity.this);
                    chunkView.setTextIsSelectable(true);
                    chunkView.setTextColor(ContextColors.getColor(getResources(), ColorIds.textColor, getTheme()));
                    String chunkText = new TextHelper().stripHtml(chunk.getTranslation());
                    SpannableString spannableChunkText = new SpannableString(chunkText);
                    if (translateData.getWordlist() != null) {
                        for (WordTranslate word : translateData.getWordlist()) {

                            // Empty or missing translated words are skipped.
                            if(word.getWord_translate()!=null && word.getWord_translate().length()>0) {

                                List<Integer> indices = AppUtils.findAllIndexes(chunkText, word.getWord_translate());
                                for (Integer index : indices) {
                                    spannableChunkText.setSpan(new ForegroundColorSpan(Color.parseColor("#42b9ea")),
                                            index, index + word.getWord_translate().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }
                        }
                    }
                    LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT

                    );
                    textLayoutParams.setMargins(AppUtils.dpToPx(5, LessoneActivity.this), 0, AppUtils.dpToPx(5, LessoneActivity.this), AppUtils.dpToPx(10, LessoneActivity.this));
                    spannableChunkText.setSpan(new CustomTypefaceSpan("", textFont), 0, spannableChunkText.length(), 0);
                    chunkView.setText(spannableChunkText);
                    chunkView.setLayoutParams(textLayoutParams);
                    chunkView.setTag(chunk.getNumber());
                    chunkView.setTextSize(AppUtils.readTextSize());

                    final GestureDetector gestureDetector = new GestureDetector(LessoneActivity.this, new GestureDetector.OnGestureListener() {

                        @Override
                        public boolean onDown(MotionEvent motionEvent) {
                            return false;
                        }

                        @Override
                        public void onShowPress(MotionEvent motionEvent) {

                        }

                        @Override
                        public boolean onSingleTapUp(MotionEvent motionEvent) {
                            if (AppConfig.accessor.getMediaPlayer() != null) {
                                // The transcript chunk with the same number becomes current; with
                                // no match, currentChunk keeps its previous value.
                                currentChunkTranslate = chunk;
                                // find the transcript chunk matching this translation
                                for (Chunk chunkItem : garvoDexData.getGarvoDexChunks()) {
                                    if (chunkItem.getNumber().contentEquals(chunk.getNumber())) {
                                        currentChunk = chunkItem;
                                    }
                                }
                                String timeStr = currentChunk.getStartTime();
                                String[] parts = timeStr.split(",");

                                String timePart = parts[0]; // "01:45:09"
                                String msPart = parts[1];    //"608";

                                String[] timeComponents = timePart.split(":");

                                int hours = Integer.valueOf(timeComponents[0]);
                                int minutes = Integer.valueOf(timeComponents[1]);
                                int seconds = Integer.valueOf(timeComponents[2]);
                                int milliseconds = Integer.parseInt(msPart);

                                int totalMilliseconds = (hours * 3600 + minutes * 60 + seconds) * 1000 + milliseconds;

                                //tell media player to go on that time
                                MediaPlaybackHelper mediaPlaybackHelper = new MediaPlaybackHelper();
                                mediaPlaybackHelper.seekTo(totalMilliseconds);
                                MediaPlaybackHelper mediaPlaybackHelper2 = new MediaPlaybackHelper();
                                if (!mediaPlaybackHelper2.isPlaying()) {
                                    mainPlayIcon.setImageResource(DrawableIds.playIcon);
                                    bigPlayIcon.setImageResource(DrawableIds.playIcon);
                                    if (AppConfig.accessor.getLesson() != null) {
                                        new MediaPlaybackHelper().startPlayback(LessoneActivity.this,
                                                AppConfig.accessor.getLesson());
                                    }
                                    LessoneActivity.startPlaybackMonitor(LessoneActivity.this);
                                }
                                setScrollVisible(LessoneActivity.this, true);
                            } else {
                                NetworkChecker networkChecker = new NetworkChecker(LessoneActivity.this);
                                if (networkChecker.isConnected()) {
                                    updatePlayerUi(LessoneActivity.this);
                                } else {
                                    new DialogHelper().showSubscriptionPrompt(LessoneActivity.this, false);
                                }
                            }
                            return false;
                        }


                        @Override
                        public void onLongPress(MotionEvent motionEvent) {

                        }

                        @Override
                        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                            return false;
                        }

                        @Override
                        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                            return false;
                        }
                    });

                    gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                            return true;
                        }

                        @Override
                        public boolean onDoubleTap(MotionEvent motionEvent) {
                            return true;
                        }

                        @Override
                        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
                            return true;
                        }
                    });
                    chunkView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return gestureDetector.onTouchEvent(motionEvent);
                        }
                    });
                    for (ChunkColor color : chunkColors) {
                        if (color.getIdChunk().contentEquals(chunkView.getTag().toString())) {
                            chunkView.setBackgroundColor(Color.parseColor(color.getColor()));
                            break;
                        }
                    }
                    bottomBar.addView(chunkView);

                }
            }
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "LessoneActivity58", ex);
        }
        //endregion
    }

    /**
     * Releases the shared player when it belongs to another lesson, so that lesson's audio stops
     * when this screen takes over.
     */
    private void stopOtherLessonPlayback() {
        AppConfig.Companion config = AppConfig.accessor;
        if (config.getLesson() != null && config.getMediaPlayer() != null) {
            if (!config.getLesson().getNumber().contentEquals(lesson.getNumber())) {
                new MediaPlaybackHelper().stopPlayback(this);
                config.getMediaPlayer().stop();
                config.getMediaPlayer().release();
                config.setMediaPlayer(null);
            }
        }
    }

    /**
     * Forwards player completion to goNextLesson.
     */
    static void refreshLessonViews(LessoneActivity activity) {
        activity.goNextLesson();
    }

    /**
     * Fills the static lesson views. Saving state comes first, then the shared lesson is switched
     * to this one.
     */
    private void loadLessonViews() {
        try {
            saveLessonState();

            AppConfig.Companion config = AppConfig.accessor;
            // Another lesson's player is stopped and dropped, and the shared lesson becomes this
            // one.
            if (config.getLesson() != null && !lesson.getNumber().contentEquals(config.getLesson().getNumber())) {
                if (config.getMediaPlayer() != null){
                    config.getMediaPlayer().stop();
                    config.setEnabled(false);
                    config.setMediaPlayer(null);
                }
                config.setLesson(lesson);
            }

            resetTabs();
            loadingLayout.setVisibility(View.GONE);

            AppUtils.loadCachedJpg(coverImage2, Classes.getImageUrl(lesson.getNumber()), lesson.getNumber());
            currentTimeText.setText(new TextHelper().stripHtml(lesson.getTitle()));
            descriptionTextAlt.setText(lesson.getDescription());
            durationTextAlt2.setText(AppUtils.getLevelLabel(this, lesson.getComplexity()));
            complexityTextAlt.setText(AppUtils.getLevelLabel(this, lesson.getComplexity()));
            durationTextAlt.setText(AppUtils.formatDuration(lesson.getDuration()));
            playedText.setText(lesson.getPlayed());
            // A missing or non-numeric rate throws here and the outer catch skips the remaining
            // view setup.
            ratingBar.setRating(Float.parseFloat(lesson.getRate()));
            ratingBar.setIsIndicator(true);

            AppUtils.loadCachedJpg(coverImageAlt, Classes.getImageUrl(lesson.getNumber()), lesson.getNumber());
            subtitleText.setText(new TextHelper().stripHtml(lesson.getTitle()));
            authorLabel.setText(lesson.getDescription());
            durationText.setText(AppUtils.formatDuration(lesson.getDuration()));
            playedTextAlt.setText(lesson.getPlayed());
            ratingBarAlt.setRating(Float.parseFloat(lesson.getRate()));
            ratingBarAlt.setIsIndicator(true);

            ratingBarThird.setRating(Float.parseFloat(lesson.getRate()));
            ratingBarThird.setIsIndicator(true);
            // Access decides between the playable layout and the lock panel; an expired token and
            // then a logged-out user hide further parts, each overriding the earlier choice.
            if (canAccessLesson()) {
                controlsLayout.setVisibility(View.VISIBLE);
                durationLayout.setVisibility(View.VISIBLE);
                adBanner.setVisibility(View.VISIBLE);
                chunkPanel.setVisibility(View.GONE);
                chaptersRow.setVisibility(View.VISIBLE);
                audioLayout.setVisibility(View.VISIBLE);
                downloadButton2.setVisibility(View.VISIBLE);
                lessonActionsLayout.setVisibility(View.VISIBLE);
            } else {
                chunkPanel.setVisibility(View.VISIBLE);
                controlsLayout.setVisibility(View.GONE);
                durationLayout.setVisibility(View.GONE);
                adBanner.setVisibility(View.GONE);
                chaptersRow.setVisibility(View.GONE);
                audioLayout.setVisibility(View.GONE);
                downloadButton2.setVisibility(View.GONE);
                lessonActionsLayout.setVisibility(View.GONE);
            }

            if (new UserManager().isTokenExpired(this)) {
                chunkPanel.setVisibility(View.VISIBLE);
                controlsLayout.setVisibility(View.GONE);
                durationLayout.setVisibility(View.GONE);
                adBanner.setVisibility(View.GONE);
                chaptersRow.setVisibility(View.GONE);
                audioLayout.setVisibility(View.GONE);
            }

            if (new UserManager().isLoggedOut(this)) {
                lessonActionsLayout.setVisibility(View.GONE);
                chaptersRow.setVisibility(View.GONE);
                audioLayout.setVisibility(View.GONE);
                downloadButton2.setVisibility(View.GONE);
                footerLayout.setVisibility(View.GONE);
            }

            openChapters.setText(lesson.getTitle());
            descriptionText.setText(lesson.getDescription());
            levelText.setText(StringIds.levelTitle);
            categoryText.setText(lesson.getCategory());

            // Lock banners are set up on each load.
            setupBanners();

            // All six icons start empty, so a lesson without a complexity shows none filled.
            levelIconOne.setImageResource(DrawableIds.complexityEmpty);
            levelIconTwo.setImageResource(DrawableIds.complexityEmpty);
            levelIconThree.setImageResource(DrawableIds.complexityEmpty);
            scoreIconOne.setImageResource(DrawableIds.complexityEmptyAlt);
            scoreIconTwo.setImageResource(DrawableIds.complexityEmptyAlt);
            scoreIconThree.setImageResource(DrawableIds.complexityEmptyAlt);

            // Fill one icon per complexity level, up to three
            try {
                // Example: complexity "2" fills the first two icons of both rows; "0" fills none;
                // a non-number throws and is logged.
                if (lesson.getComplexity() != null && !lesson.getComplexity().isEmpty()) {
                    int level = Integer.parseInt(lesson.getComplexity());
                    if (level > 0) {
                        levelIconOne.setImageResource(DrawableIds.complexityFilled);
                        scoreIconOne.setImageResource(DrawableIds.complexityFilledAlt);
                        if (level >= 2) {
                            levelIconTwo.setImageResource(DrawableIds.complexityFilled);
                            scoreIconTwo.setImageResource(DrawableIds.complexityFilledAlt);
                        }
                        if (level >= 3) {
                            levelIconThree.setImageResource(DrawableIds.complexityFilled);
                            scoreIconThree.setImageResource(DrawableIds.complexityFilledAlt);
                        }
                    }
                }
            } catch (Exception exception){
                new FileLogger().logError(exception.getMessage(), "LessoneActivity10", exception);
            }
        } catch (Exception e){
            new FileLogger().logError(e.getMessage(), "LessoneActivity11", e);
        }
    }

    /**
     * Forwards to hideControlPanel.
     */
    static void refreshProgressViews(LessoneActivity activity) {
        activity.hideControlPanel();
    }

    /**
     * Probes the local file with MediaPlayer.create: if it opens, the buttons show the done state
     * and the download controls hide; otherwise they show that a download is available.
     */
    private void updateDownloadButtons() {
        try {
            MediaPlayer player = MediaPlayer.create(this, Uri.parse(getFilesDir() + "/files/" + lesson.getNumber() + audioExtension));
            if (player != null) {
                // Only used to check that the downloaded file is playable
                player.release();
                downloadButtonThree.setBackgroundResource(DrawableIds.downloadDone);
                downloadButtonFour.setBackgroundResource(DrawableIds.downloadDone);
                downloadButtonOne.setVisibility(View.GONE);
                downloadButtonTwo.setVisibility(View.GONE);
                downloadButton2.setVisibility(View.GONE);
                downloadLabel.setVisibility(View.GONE);
                currentTimeText2.setVisibility(View.GONE);
            } else {
                downloadButtonThree.setBackgroundResource(DrawableIds.downloadAvailable);
                downloadButtonFour.setBackgroundResource(DrawableIds.downloadAvailable);
            }
        } catch (Exception e){
            new FileLogger().logError(e.getMessage(), "LessoneActivity32", e);
        }
    }

    /**
     * True only for a non-empty chunk list where every chunk has a number, start, end and
     * transcript. An empty list or any missing field gives false, and loadLesson then shows the
     * error dialog.
     */
    private boolean allChunksComplete(GarvoDexData data){
        if(data != null && data.getGarvoDexChunks() != null && data.getGarvoDexChunks().size() > 0){
            for (Chunk garvoDexData1 : data.getGarvoDexChunks()){
                if(garvoDexData1.getNumber() != null && garvoDexData1.getStartTime() != null && garvoDexData1.getEndTime() != null && garvoDexData1.getTranscript() != null){
                } else {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Forwards to toggleControlPanel; the back handler uses it.
     */
    static void refreshPlaybackControls(LessoneActivity activity) {
        activity.toggleControlPanel();
    }

    /**
     * Builds the non-cancelable download dialog during onCreate. Its cancel button dismisses it,
     * removes the download notification and stops the download.
     */
    private void showDownloadDialog(){
        try {
            downloadDialog = new Dialog(LessoneActivity.this);
            downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            downloadDialog.setContentView(LayoutIds.dialogDownload);
            downloadDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            downloadDialog.setCancelable(false);
            Button closeButton = (Button) downloadDialog.findViewById(ResourceIds.downloadCancelButton);
            dialogMessage = (TextView) downloadDialog.findViewById(ResourceIds.downloadMessage);
            dialogProgressBar = (RoundCornerProgressBar) downloadDialog.findViewById(ResourceIds.downloadProgressBar);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        downloadDialog.dismiss();
                        dialogCallback.cancel(new LessonDownloadHelper().getNotificationId());
                    } catch (Exception e){
                        new FileLogger().logError(e.getMessage(), "LessoneActivity30", e);
                    }
                    onDownloadDismissed(LessoneActivity.this);
                }
            });
        } catch (Exception e){
            new FileLogger().logError(e.getMessage(), "LessoneActivity31", e);
        }
    }

    /**
     * True only for a non-empty list whose every chunk has a number and a translation.
     */
    private boolean allChunksTranslated(GarvoDexTranslateData data){
        if(data != null && data.getGarvoDexChunks() != null && data.getGarvoDexChunks().size() > 0){
            for (ChunkTranslate garvoDexData1 : data.getGarvoDexChunks()){
                if(garvoDexData1.getNumber() != null && garvoDexData1.getTranslation() != null){
                } else {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Forwards to the empty noOp.
     */
    static void refreshChunkBar(LessoneActivity activity) {
        activity.noOp();
    }

    /**
     * The speed button is shown only on API 23 and later; on older versions it stays as the layout
     * defines it.
     */
    private void setupSpeedButton(){
        try {
            if(Build.VERSION.SDK_INT>=23){
                nextLessonButton.setVisibility(View.VISIBLE);
                float speed = Classes.preferences.getPlaybackSpeed();
                nextLessonButton.setText(speed+"x");
                nextLessonButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cycles 1.0 -> 1.2 -> 1.4 -> 1.6 -> 1.8 -> 1.0
                        float currentSpeed = 1F;
                        float speed = Classes.preferences.getPlaybackSpeed();
                        if(speed == 1F){
                            currentSpeed = 1.2F;
                        } else if(speed == 1.2F){
                            currentSpeed = 1.4F;
                        }else if(speed == 1.4F){
                            currentSpeed = 1.6F;
                        }else if(speed == 1.6F){
                            currentSpeed = 1.8F;
                        }

                        // Any stored speed outside the chain, 1.8 included, returns to 1.0. The
                        // comparisons use exact float equality against the stored value.
                        nextLessonButton.setText(currentSpeed+"x");

                        AppConfig.Companion config = AppConfig.accessor;
                        // The new speed is saved only when a player exists; otherwise only the
                        // label changes. A playing player is stopped and started again, and the
                        // monitor restarts.
                        if(config.getMediaPlayer() !=null) {
                            Classes.preferences.setPlaybackSpeed(currentSpeed);

                            if(new MediaPlaybackHelper().isPlaying()){
                                new MediaPlaybackHelper().stopPlayback(view.getContext());

                                if(config.getLesson() != null)
                                    new MediaPlaybackHelper().startPlayback(view.getContext(), config.getLesson());

                                startPlaybackMonitor(LessoneActivity.this);
                            }
                        }
                    }
                });
            }

        } catch (Exception e){
            new FileLogger().logError(e.getMessage(), "LessoneActivity8", e);
        }

    }

    /**
     * Forwards to onPlayButtonClicked.
     */
    static void refreshLessonState(LessoneActivity activity) {
        activity.onPlayButtonClicked();
    }

    /**
     * Resets the stored progress of this lesson to "0" and saves the lesson as JSON; loadLesson()
     * reads that JSON when neither an intent extra nor a shared lesson is present.
     */
    private void saveLessonState(){
        try {
            new LessonProgressStore().savePosition(this, lesson.getNumber(), "0", lesson);
            Gson gson = new Gson();
            String lessonJson = gson.toJson(lesson);
            Classes.preferences.setLastLesson(lessonJson);
        } catch (Exception e){
            new FileLogger().logError(e.getMessage(), "LessoneActivity9", e);
        }
    }

    /**
     * Forwards to showNextGuideStep.
     */
    static void refreshRatingBars(LessoneActivity activity) {
        activity.showNextGuideStep();
    }

    /**
     * True when any enabled page "4" guide has not been shown yet; togglePlayback then leaves
     * playback to the guides.
     */
    private boolean hasPendingGuides(){
        List modeList = AppUtils.parseRawGuidesD();
        List types = new ArrayList<>();
        for(Guide guide : (List<Guide>) modeList){
            if(guide.getDisplayOnPage().contentEquals("4") && guide.getStatue().contentEquals("Enabled")){
                if(!AppUtils.isGuideShown(Integer.parseInt(guide.getUniqueId()))){
                    types.add(guide);
                }
            }
        }

        return types.size() > 0;
    }

    /**
     * Forwards to buildChunkViews.
     */
    static void refreshChunkHighlight(LessoneActivity activity) {
        activity.buildChunkViews();
    }

    /**
     * Scheduling happens only for next-play mode "1" or "2" and only when a default playlist id
     * is stored.
     */
    private void fetchTranslations(){
        try {
            String credential=  Classes.preferences.getNextPlayMode();
            if(credential != null) {
                if (credential.contentEquals("1") || credential.contentEquals("2")){
                    String email = Classes.preferences.getDefaultPlaylist();
                    if(email != null){
                        // The monitor reaches this through triggerTranslationFetch once a
                        // logged-in user passes 82 percent.
                        new LibraryHandler().scheduleCheckProgress66(this, email);
                        new LibraryHandler().scheduleCheckFinished(this, email);
                    }
                }
            }
        } catch (Exception e){
            new FileLogger().logError(e.getMessage(), "LessoneActivity83", e);
        }
    }

    static boolean checkPendingGuides(LessoneActivity activity) {
        return activity.hasPendingGuides();
    }

    /**
     * Forwards to fetchTranslations.
     */
    static void triggerTranslationFetch(LessoneActivity activity) {
        activity.fetchTranslations();
    }

    /**
     * Undoes disableControls and hides the progress widgets; it is posted through refreshUi after
     * a cancel, an error event and a delayed reset.
     */
    private void enableDownloadControls(){
        new FileLogger().logMessage("enable-download-" + lesson.getNumber(), "LessonDownload-DownloadTask");

        downloadButtonThree.setEnabled(true);
        downloadButtonThree.setAlpha(1F);
        downloadButtonFour.setEnabled(true);
        downloadButtonFour.setAlpha(1F);
        downloadButtonOne.setEnabled(true);
        downloadButtonOne.setAlpha(1F);
        downloadButtonTwo.setEnabled(true);
        downloadButtonTwo.setAlpha(1F);

        downloadProgress.setVisibility(View.GONE);
        downloadSpinner.setVisibility(View.GONE);
        downloadLabel.setVisibility(View.GONE);
        currentTimeText2.setVisibility(View.GONE);
    }

    /**
     * Forwards to loadLesson(boolean); the error dialog's retry passes true to show the progress
     * dialog.
     */
    static void applyDownloadState(LessoneActivity activity, boolean enabled) {
        activity.loadLesson(enabled);
    }

    /**
     * Switches the screen to the lesson chosen by goNextLesson: the monitor stops, the old
     * transcript is dropped, and autoStartDisabled keeps prepareMediaPlayer from seeking to a
     * saved position. setupScreen then refills the views for the new lesson.
     */
    private void goToNextLesson() {
        stopPlayback();
        garvoDexData = null;
        autoStartDisabled = true;
        new FileLogger().logMessage("lesson_goNext" + lesson.getNumber(), "load_lesson");
        setupScreen();
    }

    /**
     * Forwards to showErrorDialog; callers pass the lesson number, used there as the cache key.
     */
    static void showStatusText(final LessoneActivity activity, final String text) {
        activity.showErrorDialog(text);
    }

    /**
     * Sends a back event named after the visible panel, none when neither shows, and closes the
     * screen.
     */
    private void onBackClicked(View view){
        if(chunkPanel.getVisibility() == View.VISIBLE) {
            LinkOpener.openLink(view.getContext(), "avc_podcastintro_lock_back", lesson.getNumber());
        } else if(chunkCardLayout.getVisibility() == View.VISIBLE) {
            LinkOpener.openLink(view.getContext(), "avc_podcastintro_back", lesson.getNumber());
        }

        finish();
    }

    static void refreshTimeLabel(LessoneActivity activity) {
        activity.showGuides();
    }

    private void onNextClicked(View view){
        toggleControlPanel();
    }

    static void refreshTranscript(LessoneActivity activity) {
        activity.prepareMediaPlayer();
    }

    private void onPrevClicked(View view){
        hideControlPanel();
    }

    static void refreshSubtitles(LessoneActivity activity) {
        activity.populateSummary();
    }

    // Any touch on the panel pauses the running playback
    private boolean onAudioTouch(View view, MotionEvent event){
        try{
            AppConfig.Companion config = AppConfig.accessor;
            if(config.getLesson() != null) {
                if(new MediaPlaybackHelper().isPlaying()) {
                    // Down, move and up all do the same: pause, show the play image and hide the
                    // translation panel.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            new MediaPlaybackHelper().stopPlayback(this);
                            mainPlayIcon.setImageResource(DrawableIds.play);
                            bigPlayIcon.setImageResource(DrawableIds.play);
                            expandablePanel.setVisibility(View.GONE);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            new MediaPlaybackHelper().stopPlayback(this);
                            mainPlayIcon.setImageResource(DrawableIds.play);
                            bigPlayIcon.setImageResource(DrawableIds.play);
                            expandablePanel.setVisibility(View.GONE);
                            break;
                        case MotionEvent.ACTION_UP:
                            new MediaPlaybackHelper().stopPlayback(this);
                            mainPlayIcon.setImageResource(DrawableIds.play);
                            bigPlayIcon.setImageResource(DrawableIds.play);
                            expandablePanel.setVisibility(View.GONE);
                            break;
                    }
                }
            }
        } catch (Exception ex){
            new FileLogger().logError(ex.getMessage(), "LessoneActivity16", ex);
        }

        return false;
    }

    static void refreshAudioState(LessoneActivity activity) {
        activity.updateUnlockViews();
    }

    /**
     * Touching the translation list while playing pauses, hides the transcript scroll and calls
     * updateTranscriptLayout(false), which also clears isAutoPlay.
     */
    private boolean onScrollTouch(View view, MotionEvent event){
        try{
            AppConfig.Companion config = AppConfig.accessor;
            if(config.getLesson() != null) {
                if(new MediaPlaybackHelper().isPlaying()) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            new MediaPlaybackHelper().stopPlayback(this);
                            mainPlayIcon.setImageResource(DrawableIds.play);
                            bigPlayIcon.setImageResource(DrawableIds.play);
                            chunkScroll.setVisibility(View.GONE);
                            updateTranscriptLayout(false);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            new MediaPlaybackHelper().stopPlayback(this);
                            mainPlayIcon.setImageResource(DrawableIds.play);
                            bigPlayIcon.setImageResource(DrawableIds.play);
                            chunkScroll.setVisibility(View.GONE);
                            updateTranscriptLayout(false);
                            break;
                        case MotionEvent.ACTION_UP:
                            new MediaPlaybackHelper().stopPlayback(this);
                            mainPlayIcon.setImageResource(DrawableIds.play);
                            bigPlayIcon.setImageResource(DrawableIds.play);
                            chunkScroll.setVisibility(View.GONE);
                            updateTranscriptLayout(false);
                            break;
                    }
                }
            }
        } catch (Exception ex){
            new FileLogger().logError(ex.getMessage(), "LessoneActivity17", ex);
        }
        return false;
    }

    /**
     * Forwards to updateTranscriptLayout.
     */
    static void setScrollVisible(LessoneActivity activity, boolean visible) {
        activity.updateTranscriptLayout(visible);
    }

    // Dragging highlights the bars left of the finger; releasing jumps to the last of them
    private boolean onChunkBarTouch(View view, MotionEvent event){
        try{
            // Set on every touch and cleared on release, so updateChunkHighlights(int) leaves the
            // drag colours alone meanwhile.
            isBusy = true;
            int xPos = (int)event.getX();
            int yPos = (int)event.getY();

            int index = -1;
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    for (int i=0;i<chunkBar.getChildCount();i++) {
                        View barView = chunkBar.getChildAt(i);
                        // Bars left of the finger show as passed, the rest as pending.
                        if (barView.getX() < xPos) {
                            barView.setBackgroundResource(DrawableIds.chunkBarPassed);
                        } else {
                            barView.setBackgroundResource(DrawableIds.chunkBarPending);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    isBusy = false;
                    for (int i=0;i<chunkBar.getChildCount();i++) {
                        View barView = chunkBar.getChildAt(i);
                        // The last bar left of the finger wins. Example: bars at x 0, 100 and 200
                        // with the finger at 150 pick index 1.
                        if (barView.getX() < xPos) {
                            index = i;
                        }
                    }
                    if(index > -1) {
                        showChunk(garvoDexData.getGarvoDexChunks().get(index));
                    }
                    break;
            }
        } catch (Exception ex){
            new FileLogger().logError(ex.getMessage(), "LessoneActivity18", ex);
        }

        // Returning true keeps the scroll view from scrolling while the strip is dragged.
        return true;
    }

    static void dispatchChunkList(LessoneActivity activity, List list) {
        activity.showChunkList(list);
    }

    /**
     * Same scrubbing for the bottom strip, with its own drawables.
     */
    private boolean onTranscriptTouch(View view, MotionEvent event){
        try{
            isBusy = true;
            int xPos = (int)event.getX();
            int yPos = (int)event.getY();

            int index = -1;
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    for (int i=0;i<bottomChunkBars.getChildCount();i++) {
                        View barView = bottomChunkBars.getChildAt(i);
                        if (barView.getX() < xPos) {
                            barView.setBackgroundResource(DrawableIds.bottomChunkBarPassed);
                        } else {
                            barView.setBackgroundResource(DrawableIds.bottomChunkBarPending);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    isBusy = false;

                    for (int i=0;i<bottomChunkBars.getChildCount();i++) {
                        View barView = bottomChunkBars.getChildAt(i);
                        if (barView.getX() < xPos) {
                            index = i;
                        }
                    }
                    if(index > -1) {
                        showChunk(garvoDexData.getGarvoDexChunks().get(index));
                    }

                    break;
            }
        } catch (Exception ex){
            new FileLogger().logError(ex.getMessage(), "LessoneActivity19", ex);
        }

        return true;
    }

    /**
     * Forwards to showCompletedState.
     */
    static void refreshAfterLoad(LessoneActivity activity) {
        activity.showCompletedState();
    }

    /**
     * Forwards to resetPlayIcons.
     */
    static void refreshLoadingState(LessoneActivity activity) {
        activity.resetPlayIcons();
    }

    /**
     * Runs after the download overlay faded: the status text, hidden while it changes, gets the
     * done label and colour, fades in over 300 ms, then ShowIconCallback runs.
     */
    private void animateStatusText(Animator animator) {
        downloadStatusText.setVisibility(View.INVISIBLE);
        downloadStatusText.setText(getString(StringIds.downloadStatusLabel));
        downloadStatusText.setTextColor(getResources().getColor(ColorIds.downloadStatus));
        YoYo.with(Techniques.FadeIn)
                .duration(300L)
                .onEnd(new ShowIconCallback(this))
                .playOn(findViewById(ResourceIds.downloadStatus));
    }

    /**
     * Forwards to updateChunkHighlights().
     */
    static void refreshDialogState(LessoneActivity activity) {
        activity.updateChunkHighlights();
    }

    /**
     * Same as animateStatusText for the second status view, ending with ShowButtonCallback.
     */
    private void animateSecondaryText(Animator animator) {
        downloadStatusTextAlt.setVisibility(View.INVISIBLE);
        downloadStatusTextAlt.setText(getString(StringIds.downloadStatusLabel));
        downloadStatusTextAlt.setTextColor(getResources().getColor(ColorIds.downloadStatus));
        YoYo.with(Techniques.FadeIn)
                .duration(300L)
                .onEnd(new ShowButtonCallback(this))
                .playOn(findViewById(ResourceIds.downloadStatusAlt));
    }

    /**
     * Sets every progress widget to 100 and the buttons to the done look, then fades both download
     * overlays out over 200 ms before the status texts are swapped.
     */
    private void showDownloadCompleted(Lesson lesson) {
        new UiUtils().showToast(LessoneActivity.this, "Lesson " + new TextHelper().stripHtml(lesson.getTitle()) + " has been downloaded successfully");
        downloadProgress.setProgress(100);
        downloadSpinner.setProgress(100);
        downloadLabel.setText("%100");
        currentTimeText2.setText("%100");
        downloadButtonThree.setBackgroundResource(DrawableIds.doneBackground);
        downloadButtonFour.setBackgroundResource(DrawableIds.doneBackground);
        downloadButtonOne.setBackgroundResource(DrawableIds.doneBackgroundOne);
        downloadButtonTwo.setBackgroundResource(DrawableIds.doneBackgroundTwo);
        downloadButton2.setVisibility(View.GONE);
        YoYo.with(Techniques.FadeOut).duration(200L).onEnd(this::animateStatusText).playOn(findViewById(ResourceIds.downloadOverlay));
        YoYo.with(Techniques.FadeOut).duration(200L).onEnd(this::animateSecondaryText).playOn(findViewById(ResourceIds.downloadOverlayAlt));
    }

    /**
     * Handles the four DownloadTask event types. Error doubles as the end event: a null message
     * means the download finished.
     */
    private void handleTaskEvent(Lesson lesson, TaskEvent event) {
        String message;
        Exception exception;

        if (event instanceof TaskEvent.PreExecute) {
            new FileLogger().logMessage("onPreExecute", "LessonActivity-DownloadTask2");
            Lesson currentLesson = AppConfig.Companion.getLesson();
            Lesson downloadingLesson = LessonDownloadHelper.Companion.getCurrentDownload().getLesson();
            try {
                if (downloadingLesson.getNumber().contentEquals(currentLesson.getNumber())) {
                    // The notification manager and builder are created in both branches, so later
                    // progress events can post them whichever lesson downloads.
                    dialogCallback = NotificationManagerCompat.from(AppUtils.getContext());
                    notificationBuilder = new LessonDownloadHelper().buildDownloadNotification(AppUtils.getContext(), currentLesson);
                    downloadProgress.setVisibility(View.VISIBLE);
                    downloadSpinner.setVisibility(View.VISIBLE);
                    downloadLabel.setVisibility(View.VISIBLE);
                    currentTimeText2.setVisibility(View.VISIBLE);
                    bigPlayIcon.setVisibility(View.GONE);
                    miniPlayIcon.setVisibility(View.GONE);
                    downloadButtonThree.setBackgroundResource(DrawableIds.downloadingBackground);
                    downloadButtonFour.setBackgroundResource(DrawableIds.downloadingBackground);
                    downloadStatusText.setText(getString(StringIds.downloadingLabel));
                    downloadStatusText.setTextColor(getResources().getColor(ColorIds.downloadingColor));
                    downloadStatusTextAlt.setText(getString(StringIds.downloadingLabel));
                    downloadStatusTextAlt.setTextColor(getResources().getColor(ColorIds.downloadingColor));
                    downloadButtonOne.setBackgroundResource(DrawableIds.pausedBackgroundOne);
                    downloadButtonTwo.setBackgroundResource(DrawableIds.pausedBackgroundTwo);
                } else {
                    dialogCallback = NotificationManagerCompat.from(AppUtils.getContext());
                    notificationBuilder = new LessonDownloadHelper().buildDownloadNotification(AppUtils.getContext(), downloadingLesson);
                }
            } catch (Exception e) {
                message = e.getMessage();
                new FileLogger().logError(message, "LessonActivity-DownloadTask", e);
            }
            try {
                // Every download starts its widgets at 1 percent.
                downloadProgress.setProgress(1);
                downloadSpinner.setProgress(1);
                downloadLabel.setText("%1");
                currentTimeText2.setText("%1");
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
                // The wake lock lapses after 300000 ms on its own if the download never ends.
                wakeLock.acquire(300000L);
            } catch (Exception e) {
                message = e.getMessage();
                new FileLogger().logError(message, "LessonActivity-DownloadTask2", e);
            }
        } else if (event instanceof TaskEvent.Progress) {
            Lesson currentLesson = AppConfig.Companion.getLesson();
            if (currentLesson == null) return;
            if (LessonDownloadHelper.Companion.getCurrentDownload() == null) return;
            Lesson downloadingLesson = LessonDownloadHelper.Companion.getCurrentDownload().getLesson();
            try {
                // Values of 1 or less leave the widgets alone, and the shown value is capped at 99
                // so 100 appears only through showDownloadCompleted. Example: 100 shows "%99".
                int currentProgress = ((TaskEvent.Progress) event).getProgress();
                if (downloadingLesson.getNumber().contentEquals(currentLesson.getNumber())) {
                    notificationBuilder.setContentText(String.valueOf(currentProgress) + "%");
                    notificationBuilder.setProgress(100, currentProgress, false);
                    if (currentProgress > 1) {
                        if (currentProgress > 99) {
                            currentProgress = 99;
                        }
                        String progressLabel = "%" + currentProgress;
                        downloadLabel.setText(progressLabel);
                        currentTimeText2.setText(progressLabel);
                        downloadProgress.setProgress(currentProgress);
                        downloadSpinner.setProgress(currentProgress);
                    }
                    // The record is keyed by the lesson this download was started with, with the
                    // progress as text.
                    new DatabaseDownloadHelper().saveItem(LessoneActivity.this, lesson.getNumber(), "DOWNLOADING", "" + currentProgress, downloadingLesson);
                } else {
                    notificationBuilder.setContentText(String.valueOf(currentProgress) + "%");
                    notificationBuilder.setProgress(100, currentProgress, false);
                    new DatabaseDownloadHelper().saveItem(LessoneActivity.this, lesson.getNumber(), "DOWNLOADING", "" + currentProgress, downloadingLesson);
                }
                // Without the notification permission the method returns here, which also skips
                // the visibility block below.
                if (ContextCompat.checkSelfPermission(LessoneActivity.this, Manifest.permission.POST_NOTIFICATIONS) != 0) {
                    return;
                }
                dialogCallback.notify(new LessonDownloadHelper().getNotificationId(), notificationBuilder.build());
            } catch (Exception e) {
                message = e.getMessage();
                new FileLogger().logError(message, "LessonActivity-DownloadTask3", e);
            }
            try {
                // Matching lesson: progress widgets shown and play icons hidden; otherwise the
                // play icons come back.
                if (downloadingLesson.getNumber().contentEquals(currentLesson.getNumber())) {
                    downloadProgress.setVisibility(View.VISIBLE);
                    downloadSpinner.setVisibility(View.VISIBLE);
                    downloadLabel.setVisibility(View.VISIBLE);
                    currentTimeText2.setVisibility(View.VISIBLE);
                    bigPlayIcon.setVisibility(View.GONE);
                    miniPlayIcon.setVisibility(View.GONE);
                    downloadButtonThree.setBackgroundResource(DrawableIds.downloadingBackground);
                    downloadButtonFour.setBackgroundResource(DrawableIds.downloadingBackground);
                } else {
                    downloadLabel.setVisibility(View.GONE);
                    currentTimeText2.setVisibility(View.GONE);
                    downloadProgress.setVisibility(View.GONE);
                    downloadSpinner.setVisibility(View.GONE);
                    bigPlayIcon.setVisibility(View.VISIBLE);
                    miniPlayIcon.setVisibility(View.VISIBLE);
                    downloadButtonThree.setBackgroundResource(DrawableIds.downloadingBackground);
                    downloadButtonFour.setBackgroundResource(DrawableIds.downloadingBackground);
                }
            } catch (Exception e) {
                exception = e;
                new FileLogger().logError(exception.getMessage(), "LessonActivity-DownloadTask4", exception);
            }
        } else if (event instanceof TaskEvent.Cancelled) {
            Lesson currentLesson = AppConfig.Companion.getLesson();
            // The record of a cancelled download becomes "PAUSE"; for the shown lesson the widgets
            // reset and the status reads paused.
            if (currentLesson != null && LessonDownloadHelper.Companion.getCurrentDownload() != null) {
                Lesson downloadingLesson = LessonDownloadHelper.Companion.getCurrentDownload().getLesson();
                new FileLogger().logMessage("onCancelled", "LessonActivity-DownloadTask");
                try {
                    if (downloadingLesson.getNumber().contentEquals(currentLesson.getNumber())) {
                        autoPlayEnabled2 = false;
                        dialogCallback.cancel(new LessonDownloadHelper().getNotificationId());
                        downloadProgress.setVisibility(View.GONE);
                        downloadSpinner.setVisibility(View.GONE);
                        downloadLabel.setVisibility(View.GONE);
                        currentTimeText2.setVisibility(View.GONE);
                        bigPlayIcon.setVisibility(View.VISIBLE);
                        miniPlayIcon.setVisibility(View.VISIBLE);
                        downloadButtonThree.setBackgroundResource(DrawableIds.downloadingBackground);
                        downloadButtonFour.setBackgroundResource(DrawableIds.downloadingBackground);
                        downloadStatusTextAlt.setText(getString(StringIds.pausedLabel));
                        downloadStatusText.setText(getString(StringIds.pausedLabel));
                        new DatabaseDownloadHelper().saveItem(LessoneActivity.this, downloadingLesson.getNumber(), "PAUSE", "", downloadingLesson);
                    } else {
                        autoPlayEnabled2 = false;
                        dialogCallback.cancel(new LessonDownloadHelper().getNotificationId());
                        new DatabaseDownloadHelper().saveItem(LessoneActivity.this, downloadingLesson.getNumber(), "PAUSE", "", downloadingLesson);
                    }
                } catch (Exception e) {
                    exception = e;
                    new FileLogger().logError(exception.getMessage(), "LessonActivity-DownloadTask5", exception);
                }
            }
            // refreshUi runs even when the checks above fail.
            refreshUi();
        } else if (event instanceof TaskEvent.Error) {
            String str;
            Lesson currentLesson = AppConfig.Companion.getLesson();
            if (currentLesson != null && LessonDownloadHelper.Companion.getCurrentDownload() != null) {
                final Lesson downloadingLesson = LessonDownloadHelper.Companion.getCurrentDownload().getLesson();
                new FileLogger().logMessage("onPostExecute", "LessonActivity-DownloadTask");
                // A null message means success, a non-null one an error.
                str = ((TaskEvent.Error) event).getMessage();
                try {
                    dialogCallback.cancel(new LessonDownloadHelper().getNotificationId());
                } catch (Exception e) {
                    exception = e;
                    new FileLogger().logError(exception.getMessage(), "LessonActivity-DownloadTask6", exception);
                }
                // Only the shown lesson's widgets change; for another lesson a toast reports that
                // it finished.
                if (downloadingLesson.getNumber().contentEquals(currentLesson.getNumber())) {
                    try {
                        downloadProgress.setVisibility(View.GONE);
                        downloadSpinner.setVisibility(View.GONE);
                        downloadLabel.setVisibility(View.GONE);
                        currentTimeText2.setVisibility(View.GONE);
                        bigPlayIcon.setVisibility(View.VISIBLE);
                        miniPlayIcon.setVisibility(View.VISIBLE);
                        downloadStatusTextAlt.setText(getString(StringIds.pausedLabel));
                        downloadStatusText.setText(getString(StringIds.pausedLabel));
                    } catch (Exception e) {
                        exception = e;
                        new FileLogger().logError(exception.getMessage(), "LessonActivity-DownloadTask7", exception);
                    }
                    try {
                        // A message means failure: the record becomes "PAUSE", the error look is
                        // shown and the retry dialog can restart the download through
                        // LessonDialogCallback.
                        if (str != null) {
                            new DatabaseDownloadHelper().saveItem(LessoneActivity.this, downloadingLesson.getNumber(), "PAUSE", "", downloadingLesson);
                            downloadStatusText.setText(getString(StringIds.errorLabel));
                            downloadStatusText.setTextColor(getResources().getColor(ColorIds.errorColor));
                            downloadStatusTextAlt.setText(getString(StringIds.errorLabel));
                            downloadStatusTextAlt.setTextColor(getResources().getColor(ColorIds.errorColor));
                            downloadButtonOne.setBackgroundResource(DrawableIds.errorBackgroundOne);
                            downloadButtonTwo.setBackgroundResource(DrawableIds.errorBackgroundTwo);
                            downloadButtonThree.setBackgroundResource(DrawableIds.errorBackground);
                            downloadButtonFour.setBackgroundResource(DrawableIds.errorBackground);
                            AppUtils.showToast(this, "Download error, please check your connection");
                            new DialogHelper().showRetryDialog(this, new LessonDialogCallback(this, downloadingLesson));
                        } else {
                            new FileLogger().logMessage("downloadCallback-" + this.lesson.getNumber(), "LessonDownload-DownloadTask");
                            // Success: the completion UI is posted, the record becomes "DONE" at
                            // "100", views are rebuilt, the player loaded, and a chunk chosen
                            // before the download is played.
                            runOnUiThread(() -> showDownloadCompleted(downloadingLesson));
                            new DatabaseDownloadHelper().saveItem(LessoneActivity.this, downloadingLesson.getNumber(), "DONE", "100", downloadingLesson);
                            reloadLesson();
                            new FileLogger().logMessage("3", "loadMediaPlayer");
                            prepareMediaPlayer();
                            mainPlayIcon.setImageResource(DrawableIds.playIcon);
                            bigPlayIcon.setImageResource(DrawableIds.playIcon);
                            miniPlayIcon.setImageResource(DrawableIds.playIcon);
                            if (pendingChunk != null) {
                                playChunk(pendingChunk);
                            }
                        }
                        // Dismissing the dialog and releasing the wake lock happen after both
                        // outcomes; a failure of either is logged by the catch.
                        downloadDialog.dismiss();
                        wakeLock.release();
                    } catch (Exception e) {
                        exception = e;
                        new FileLogger().logError(exception.getMessage(), "LessonActivity-DownloadTask8", exception);
                    }
                    // The guard flag and the download record are cleared so a new download can
                    // start.
                    autoPlayEnabled2 = false;
                    clearDownloadState();
                } else {
                    AppUtils.showToast(this, "Lesson " + new TextHelper().stripHtml(downloadingLesson.getTitle()) + " download completed now you can download this lesson");
                }
            }
            refreshUi();
        }
    }

    /**
     * Delayed end of stopLessonDownload: clears the record and re-enables the controls.
     */
    private void resetDownloadState() {
        clearDownloadState();
        refreshUi();
    }

    /**
     * Chooses the loading path. A different shared lesson loses its player first. Locked lessons
     * and expired sessions only load words and the local audio; others start MetaDataLoader and
     * the background transcript load.
     */
    private void loadData() {
        try {
            if (!AppConfig.Companion.getLesson().getNumber().contentEquals(lesson.getNumber())) {
                new FileLogger().logMessage("loadData reset", "loadMediaPlayer");
                new MediaPlaybackHelper().stopPlayback(LessoneActivity.this);
                AppConfig.Companion.setMediaPlayer(null);
            }

            if (!canAccessLesson() || new UserManager().isTokenExpired(this)) {
                loadWordsIfNeeded();
                String filePath = getFilesDir() + "/files/" + lesson.getNumber() + audioExtension;
                File audioFile = new File(filePath);
                // The player is prepared when online or when the file exists; otherwise the
                // restart dialog shows.
                if (new NetworkChecker(this).isConnected() || audioFile.exists()) {
                    new FileLogger().logMessage("1", "loadMediaPlayer");
                    prepareMediaPlayer();
                } else {
                    AppUtils.showRestartDialog(this);
                }
            } else {
                MetaDataLoader loadTask = new MetaDataLoader();
                Handler handler = new Handler();
                // A TaskCanceller for the loader is posted to run after Classes.shortDelayMs; the
                // loader's onCancelled hides the loading dialog.
                handler.postDelayed(new TaskCanceller(loadTask), Classes.shortDelayMs);
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                loadLesson(false);
            }
        } catch (Exception e) {
            String message = e.getMessage();
            new FileLogger().logError(message, "LessoneActivity50", e);
            // On failure whatever words are already available are shown.
            loadWordsIfNeeded();
        }
    }

    /**
     * Empty body; togglePlayback calls it first.
     */
    private void cleanupPlayback() {
    }

    /**
     * Shows the first-visit guides for page "2", sorted by sequence id. Building runs in a post on
     * backButton so screen positions are measured after layout.
     */
    private void showIntroGuides() {
        List<Guide> allGuides = AppUtils.parseRawGuidesD();
        List<Guide> guidesToDisplay = new ArrayList<>();
        if (chunkLoading) {
            for (Guide g : allGuides) {
                if (g.getDisplayOnPage().contentEquals("2") && g.getStatue().contentEquals("Enabled")) {
                    guidesToDisplay.add(g);
                }
            }
        } else {
            for (Guide g : allGuides) {
                if (g.getDisplayOnPage().contentEquals("2") && g.getStatue().contentEquals("Enabled") && !AppUtils.isGuideShown(Integer.parseInt(g.getUniqueId()))) {
                    guidesToDisplay.add(g);
                }
            }
        }
        if (guidesToDisplay.size() > 0) {
            Collections.sort(guidesToDisplay, new Comparator<Guide>() {
                @Override
                public int compare(Guide a, Guide b) {
                    // Sequence ids are compared as integers, so "10" sorts after "9".
                    return Integer.valueOf(a.getSequenceId()).compareTo(Integer.valueOf(b.getSequenceId()));
                }
            });
            final LessoneActivity activity = this;
            backButton.post(new Runnable() {
                @Override
                public void run() {
                    String message;
                    Exception exception;
                    try {
                        if (chunkListener != null) {
                            chunkListener.dismiss();
                        }
                    } catch (Exception e) {
                        message = e.getMessage();
                        new FileLogger().logError(message, "LessoneActivity90", e);
                    }
                    chunkListener = new GuideOverlay(activity);
                    View.OnClickListener skipListener = AppUtils.createGuideSkipListener(chunkListener, guidesToDisplay, "lesson-1");
                    // Each guide id points at a specific view on this page
                    for (int i = 0; i < guidesToDisplay.size(); i++) {
                        Guide guide = guidesToDisplay.get(i);
                        View.OnClickListener doneListener = AppUtils.createGuideNextListener(chunkListener, guide.getUniqueId());
                        // "7" points at the page guide, "8" at lessonActionsLayout for logged-in
                        // users only, "9" at the controls only with access, and "10" at whichever
                        // download button the access state shows.
                        if (guide.getUniqueId().contentEquals("7")) {
                            int[] location = new int[2];
                            getLlPageGuide().getLocationOnScreen(location);
                            // Each layer gets the guide's text, its target view, the shared skip
                            // and per-guide next listeners, the negated screen x of the target,
                            // and its place i + 1 out of the list size.
                            chunkListener.addLayer(AppUtils.createGuideLayer(activity, guide.getTitle(), guide.getDescription(), getLlPageGuide(), skipListener, doneListener, location[0] * -1, 0, false, guidesToDisplay.size(), i + 1, false));
                        } else if (guide.getUniqueId().contentEquals("8")) {
                            if (!new UserManager().isLoggedOut(activity)) {
                                int[] location = new int[2];
                                lessonActionsLayout.getLocationOnScreen(location);
                                chunkListener.addLayer(AppUtils.createGuideLayer(activity, guide.getTitle(), guide.getDescription(), lessonActionsLayout, skipListener, doneListener, location[0] * -1, 0, false, guidesToDisplay.size(), i + 1, true));
                            }
                        } else if (guide.getUniqueId().contentEquals("9")) {
                            if (canAccessLesson()) {
                                int[] location = new int[2];
                                controlsLayout.getLocationOnScreen(location);
                                chunkListener.addLayer(AppUtils.createGuideLayer(activity, guide.getTitle(), guide.getDescription(), controlsLayout, skipListener, doneListener, location[0] * -1, 0, true, guidesToDisplay.size(), i + 1, false));
                            }
                        } else if (guide.getUniqueId().contentEquals("10")) {
                            if (canAccessLesson()) {
                                int[] location = new int[2];
                                downloadButtonFour.getLocationOnScreen(location);
                                chunkListener.addLayer(AppUtils.createGuideLayer(activity, guide.getTitle(), guide.getDescription(), downloadButtonFour, skipListener, doneListener, location[0] * -1, 0, false, guidesToDisplay.size(), i + 1, true));
                            } else {
                                int[] location = new int[2];
                                downloadButtonThree.getLocationOnScreen(location);
                                chunkListener.addLayer(AppUtils.createGuideLayer(activity, guide.getTitle(), guide.getDescription(), downloadButtonThree, skipListener, doneListener, location[0] * -1, 0, true, guidesToDisplay.size(), i + 1, true));
                            }
                        }
                    }
                    try {
                        chunkListener.show();
                        // The countdown starts at the number of listed guides; showNextGuideStep
                        // runs once through refreshRatingBars to register the first dismiss
                        // listener.
                        currentIndex = guidesToDisplay.size();
                        refreshRatingBars(activity);
                    } catch (Exception e) {
                        exception = e;
                        new FileLogger().logError(exception.getMessage(), "LessoneActivity91", exception);
                    }
                }
            });
        }
    }

    /**
     * Reads the transcript and translation on the executor and handles them on the UI thread.
     * Cached values are used only when both the "fa_" entry and the plain entry exist; otherwise
     * both are fetched while online.
     */
    private void loadLesson(boolean isRefresh) {
        new FileLogger().logMessage("startLoadLesson", "load_time");
        if (isRefresh) {
            new DialogHelper().showProgress(LessoneActivity.this);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String translate = "", lesson = "";
                String number = "";
                try {
                    number = LessoneActivity.this.lesson.getNumber();
                    // The preference key and its second argument are the same string.
                    String fa_cipherText = Classes.preferences.readPref(LessoneActivity.this, "fa_" + number, "fa_" + number);
                    String en_cipherText = Classes.preferences.readPref(LessoneActivity.this, number, number);
                    if (fa_cipherText != null && !fa_cipherText.isEmpty() && en_cipherText != null && !en_cipherText.isEmpty()) {
                        // cached lesson data is stored Base64-encoded and encrypted
                        String decrypted_fa_cipherText = Classes.decryptLessonData(Base64.decode(Classes.preferences.readPref(LessoneActivity.this, "fa_" + number, "fa_" + number), Base64.DEFAULT));
                        String decrypted_en_cipherText = Classes.decryptLessonData(Base64.decode(Classes.preferences.readPref(LessoneActivity.this, number, number), Base64.DEFAULT));
                        translate = decrypted_fa_cipherText;
                        lesson = decrypted_en_cipherText;

                    } else {
                        if (new NetworkChecker(LessoneActivity.this).isConnected()) {
                            translate = new LessonDataLoader().loadTranslation(LessoneActivity.this, number);
                            lesson = new LessonDataLoader().loadLesson(LessoneActivity.this, number);
                        }
                    }
                } catch (Exception e) {
                    new FileLogger().logError(e.getMessage(), "LessoneActivity75", e);
                }
                new FileLogger().logMessage("get Lesson " + number + " data", "load_time");
                String finalTranslate = translate;
                String finalLesson = lesson;
                String finalNumber = number;
                LessoneActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isRefresh) {
                            new DialogHelper().hideProgress();
                        }
                        try {
                            // Empty data while offline asks for a restart. Empty data online, or
                            // null data, shows the error dialog, which clears the cache and offers
                            // a retry.
                            if ((finalLesson == null || finalLesson.contentEquals("")) && !new NetworkChecker(LessoneActivity.this).isConnected()) {
                                AppUtils.showRestartDialog(LessoneActivity.this);
                                return;
                            }
                            if (finalLesson != null && finalLesson.contentEquals("")) {
                                showStatusText(LessoneActivity.this, finalNumber);
                            } else {
                                if (finalLesson == null) {
                                    new FileLogger().logMessage("Lesson xml " + finalNumber + " not verified", "load_time");
                                    showStatusText(LessoneActivity.this, finalNumber);
                                    return;
                                }

                                boolean isXmlOk = false;
                                try {
                                    // a JSON body instead of lesson XML is an error response from the server
                                    JSONObject object = new JSONObject(finalLesson);
                                    // "Unauthorized" closes the screen, clears the shared lesson
                                    // and player, and opens the plans screen when online. Any JSON
                                    // body then shows its description, and the check after the
                                    // parse block shows the error dialog as well.
                                    if (object.getString("code").contentEquals("Unauthorized")) {
                                        finish();
                                        AppConfig.accessor.setLesson(null);
                                        if (AppConfig.accessor.getMediaPlayer() != null) {
                                            new MediaPlaybackHelper().stopPlayback(LessoneActivity.this);
                                            AppConfig.accessor.getMediaPlayer().stop();
                                            AppConfig.accessor.setEnabled(false);
                                            AppConfig.accessor.setMediaPlayer(null);
                                        }
                                        if (new NetworkChecker(LessoneActivity.this).isConnected()) {
                                            BillingPlans.instance.setBazaarFlag(true);
                                            startActivity(new Intent(LessoneActivity.this, PlansActivity.class));
                                        }
                                    }
                                    isXmlOk = false;
                                    new DialogHelper().showMessage(LessoneActivity.this, object.getString("description"));
                                } catch (Exception e) {
                                    try {
                                        new FileLogger().logMessage("Lesson xml " + finalNumber + " data ok", "load_time");
                                        // retried only when parsing throws
                                        int count = 3;
                                        while (count > 0) {
                                            try {
                                                count -= 1;
                                                // The loop is left after the first parse that
                                                // returns; only a throw tries again, up to three
                                                // attempts.
                                                garvoDexData = new SuggestionRepository().parseGarvoDexData(finalLesson);
                                                if (garvoDexData != null && verifyLesson(LessoneActivity.this, garvoDexData)) {
                                                    // Verified data is shared through AppConfig, saved
                                                    // as JSON in preferences, and its word list bound to
                                                    // chunkList.
                                                    AppConfig.accessor.setGarvoDexData(garvoDexData);
                                                    String userJson = new Gson().toJson(garvoDexData);
                                                    Classes.preferences.setLastData(userJson);
                                                    if (garvoDexData.getWordlist() != null) {
                                                        dispatchChunkList(LessoneActivity.this, garvoDexData.getWordlist());
                                                    }
                                                    isXmlOk = true;
                                                    break;
                                                } else {
                                                    isXmlOk = false;
                                                    break;
                                                }
                                            } catch (Exception e2) {
                                                new FileLogger().logError(e2.getMessage(), "LessoneActivity77", e2);
                                            }
                                        }
                                        if (!isXmlOk) {
                                            new FileLogger().logMessage("Lesson xml " + finalNumber + " not verified", "load_time");
                                            showStatusText(LessoneActivity.this, finalNumber);
                                            return;
                                        }

                                        boolean isVerify = false;
                                        // retried only when parsing throws
                                        int countT = 3;
                                        while (countT > 0) {
                                            try {
                                                countT -= 1;
                                                // With a null translation the loop ends unverified.
                                                // A failed verification or parse dims the translate
                                                // button and removes its listener.
                                                if (finalTranslate != null) {
                                                    translateData = new SuggestionRepository().parseGarvoDexTranslateData(finalTranslate);
                                                    if (translateData != null && verifyTranslation(LessoneActivity.this, translateData)) {
                                                        isVerify = true;
                                                        AppConfig.accessor.setGarvoDexTranslateData(translateData);
                                                        String userJson = new Gson().toJson(translateData);
                                                        Classes.preferences.setLastDataFa(userJson);
                                                        new FileLogger().logMessage("Lesson translate " + finalNumber + " verified", "load_time");
                                                        break;
                                                    } else {
                                                        favButton.setAlpha(0.5f);
                                                        favButton.setOnClickListener(null);
                                                    }
                                                }
                                                break;
                                            } catch (Exception e2) {
                                                new FileLogger().logError(e2.getMessage(), "LessoneActivity78", e2);
                                                isVerify = false;
                                                favButton.setAlpha(0.5f);
                                                favButton.setOnClickListener(null);
                                            }
                                        }

                                        try {
                                            // An unverified translation drops its cache entry so
                                            // the next load fetches it again.
                                            if (!isVerify) {
                                                new FileLogger().logMessage("Lesson translate " + finalNumber + " not verified", "load_time");
                                                Classes.preferences.clearPrefs(LessoneActivity.this, "fa_" + finalNumber);
                                            }
                                        } catch (Exception e2) {
                                            new FileLogger().logError(e2.getMessage(), "LessoneActivity79", e2);
                                        }

                                        new FileLogger().logMessage("6", "loadMediaPlayer");
                                        new FileLogger().logMessage("Lesson xml " + finalNumber + " verified", "load_time");
                                        // refreshTranscript prepares the player and
                                        // refreshPlayIcons builds the bars and chunk views; both
                                        // run only after the transcript passed verification.
                                        refreshTranscript(LessoneActivity.this);
                                        refreshPlayIcons(LessoneActivity.this);
                                    } catch (Exception e2) {
                                        new FileLogger().logError(e2.getMessage(), "LessoneActivity80", e2);
                                        showStatusText(LessoneActivity.this, finalNumber);
                                        return;
                                    }
                                }

                                if (!isXmlOk) {
                                    new FileLogger().logMessage("Lesson xml " + finalNumber + " not verified", "load_time");
                                    showStatusText(LessoneActivity.this, finalNumber);
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            new FileLogger().logError(e.getMessage(), "LessoneActivity80", e);
                            showStatusText(LessoneActivity.this, finalNumber);
                        }
                    }
                });


            }
        });
    }

    /**
     * Forwards to allChunksComplete.
     */
    static boolean verifyLesson(LessoneActivity activity, GarvoDexData lessonData) {
        return activity.allChunksComplete(lessonData);
    }

    /**
     * The argument is the lesson number; both cache entries for it are cleared so a retry
     * downloads fresh data. Support opens the support screen and closes this one; retry reloads
     * with the progress dialog.
     */
    private void showErrorDialog(String messgae){
        Classes.preferences.clearPrefs(LessoneActivity.this, messgae);
        Classes.preferences.clearPrefs(LessoneActivity.this, "fa_" + messgae);
        new DialogHelper().showRetryDialog(this, new DialogCallback() {
            @Override
            public void onSupportClick() {
                startActivity(new Intent(LessoneActivity.this, SupportActivity.class));
                LessoneActivity.this.finish();
            }

            @Override
            public void onRetryClick() {
                applyDownloadState(LessoneActivity.this,true);
            }

            @Override
            public void onDismiss() {

            }
        });
    }

    /**
     * Forwards to allChunksTranslated; the translate button also uses it.
     */
    static boolean verifyTranslation(LessoneActivity activity, GarvoDexTranslateData data) {
       return activity.allChunksTranslated(data);
    }

    /**
     * Shows the page "4" guides for the player controls, ids "12" to "18", after the control panel
     * hides. If showing fails, playback starts instead.
     */
    private void showGuides() {
        List<Guide> guides = AppUtils.parseRawGuidesD();
        List<Guide> filtered = new ArrayList<>();
        if (isBuffering)
        {
            for (Guide guide : guides) {
                if (guide.getDisplayOnPage().contentEquals("4")
                        && guide.getStatue().contentEquals("Enabled")) {
                    filtered.add(guide);
                }
            }
        }
        else
        {
            for (Guide guide : guides) {
                if (guide.getDisplayOnPage().contentEquals("4")
                        && guide.getStatue().contentEquals("Enabled")
                        && !AppUtils.isGuideShown(Integer.parseInt(guide.getUniqueId()))) {
                    filtered.add(guide);
                }
            }
        }
        if (filtered.size() > 0) {
            Collections.sort(filtered, new Comparator<Guide>() {
                @Override
                public int compare(Guide g1, Guide g2) {
                    return Integer.valueOf(g1.getSequenceId()).compareTo(Integer.valueOf(g2.getSequenceId()));
                }
            });

            try {
                // An earlier overlay is dismissed first so only one shows.
                if (chunkListener != null) {
                    chunkListener.dismiss();
                }
            } catch (Exception e) {
                new FileLogger().logError(e.getMessage(), "LessoneActivity92", e);
            }
            chunkListener = new GuideOverlay(this);
            View.OnClickListener endListener = AppUtils.createGuideSkipListener(chunkListener, filtered, "lesson-3");
            for (int i = 0; i < filtered.size(); i++) {
                Guide guide = filtered.get(i);
                View.OnClickListener actionButtonClickListener = AppUtils.createGuideNextListener(chunkListener, guide.getUniqueId());
                // "12" and "13" share the page guide as target; every other id points at one
                // control.
                if (guide.getUniqueId().contentEquals("12") || guide.getUniqueId().contentEquals("13")) {
                    int[] location = new int[2];
                    getLlPageGuide().getLocationOnScreen(location);
                    chunkListener.addLayer(AppUtils.createGuideLayer(this,
                            guide.getTitle(),
                            guide.getDescription(),
                            getLlPageGuide(),
                            endListener,
                            actionButtonClickListener, location[0] * -1, 0, false, filtered.size(), i + 1, false));
                } else if (guide.getUniqueId().contentEquals("14")) {
                    int[] location = new int[2];
                    nextLessonButton.getLocationOnScreen(location);
                    chunkListener.addLayer(AppUtils.createGuideLayer(this,
                            guide.getTitle(),
                            guide.getDescription(),
                            nextLessonButton,
                            endListener,
                            actionButtonClickListener, location[0] * -1, 0, false, filtered.size(), i + 1, true));
                } else if (guide.getUniqueId().contentEquals("15")) {
                    int[] location = new int[2];
                    listenButton.getLocationOnScreen(location);
                    chunkListener.addLayer(AppUtils.createGuideLayer(this,
                            guide.getTitle(),
                            guide.getDescription(),
                            listenButton,
                            endListener,
                            actionButtonClickListener, location[0] * -1, 0, false, filtered.size(), i + 1, true));
                } else if (guide.getUniqueId().contentEquals("16")) {
                    int[] location = new int[2];
                    keepScreenOnButton.getLocationOnScreen(location);
                    chunkListener.addLayer(AppUtils.createGuideLayer(this,
                            guide.getTitle(),
                            guide.getDescription(),
                            keepScreenOnButton,
                            endListener,
                            actionButtonClickListener, location[0] * -1, 0, false, filtered.size(), i + 1, true));
                } else if (guide.getUniqueId().contentEquals("17")) {
                    int[] location = new int[2];
                    seekLayout.getLocationOnScreen(location);
                    chunkListener.addLayer(AppUtils.createGuideLayer(this,
                            guide.getTitle(),
                            guide.getDescription(),
                            seekLayout,
                            endListener,
                            actionButtonClickListener, location[0] * -1, 0, true, filtered.size(), i + 1, false));
                } else if (guide.getUniqueId().contentEquals("18")) {
                    int[] location = new int[2];
                    actionButton.getLocationOnScreen(location);
                    chunkListener.addLayer(AppUtils.createGuideLayer(this,
                            guide.getTitle(),
                            guide.getDescription(),
                            actionButton,
                            endListener,
                            actionButtonClickListener, location[0] * -1, 0, true, filtered.size(), i + 1, true));
                }
            }

            try {
                chunkListener.show();
                // As in showIntroGuides, the countdown starts at the list size.
                currentIndex = filtered.size();
                showNextGuideStep();
            } catch (Exception e) {
                new FileLogger().logError(e.getMessage(), "LessoneActivity93", e);
                if (AppConfig.accessor.getLesson() != null) {
                    new MediaPlaybackHelper().startPlayback(LessoneActivity.this, AppConfig.accessor.getLesson());
                }
            }
        }
    }

    static boolean isActive() {
        return active;
    }

    private void setupBanners() {
        try {
            // Banners come from AppUtils.getLockPodcastBanners; any failure hides the slider.
            LessonLockSliderAdapter adapter = new LessonLockSliderAdapter(this);
            List<HomeBanner> allBanners = AppUtils.getLockPodcastBanners();
            for (HomeBanner item : allBanners) {
                adapter.addBanner(item);
            }
            // Banners are shown only if at least one exists. The adapter with the transform
            // animation is used only for two or more; a single banner goes through
            // setSliderAdapter(adapter, false).
            if (adapter.getCount() > 0) {
                bannerSlider.setVisibility(View.VISIBLE);
                if (adapter.getCount() > 1) {
                    bannerSlider.setSliderAdapter(adapter);
                    bannerSlider.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
                    bannerSlider.startAutoCycle();
                } else {
                    bannerSlider.setSliderAdapter(adapter, false);
                }
            } else {
                bannerSlider.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "LessoneActivity12", e);
            bannerSlider.setVisibility(View.GONE);
        }
    }

    /**
     * Entry point for loading audio. With the file present the player is prepared and the icons
     * show a spinner; if no player could be created, or the file is absent, prepareLessonPlayback
     * probes or downloads.
     */
    private void initPlayer() {
        String filePath = getFilesDir() + "/files/" + lesson.getNumber() + audioExtension;
        File file = new File(filePath);
        if (file.exists()) {
            try {
                new FileLogger().logMessage("2", "loadMediaPlayer");
                prepareMediaPlayer();
                if (AppConfig.accessor.getMediaPlayer() != null) {
                    mainPlayIcon.setImageResource(DrawableIds.spinner);
                    bigPlayIcon.setImageResource(DrawableIds.spinner);
                    miniPlayIcon.setImageResource(DrawableIds.spinner);
                    hideControlPanel();
                } else {
                    prepareLessonPlayback();
                }
            } catch (Exception e) {
                new FileLogger().logError(e.getMessage(), "LessoneActivity46", e);
            }
        } else {
            prepareLessonPlayback();
        }
    }

    /**
     * Loads the shared player for this lesson's local file when none exists and configures it. An
     * existing player is reused as it is, so loadData, loadLessonViews and stopOtherLessonPlayback
     * drop another lesson's player beforehand.
     */
    private void prepareMediaPlayer() {
        try {
            new FileLogger().logMessage(AppConfig.accessor.getLesson().getNumber() + "-->" + lesson.getNumber(), "loadMediaPlayer");
            new FileLogger().logMessage("loadMediaPlayer start", "loadMediaPlayer");
            String filePath = getFilesDir() + "/files/" + lesson.getNumber() + audioExtension;
            File file = new File(filePath);
            if (file.exists()) {
                if (AppConfig.accessor.getMediaPlayer() == null) {
                    new FileLogger().logMessage("load new one:" + lesson.getNumber(), "loadMediaPlayer");
                    // Created with Classes.appContext, which onCreate and onResume point at this
                    // activity.
                    AppConfig.accessor.setMediaPlayer(MediaPlayer.create(Classes.appContext, Uri.parse(filePath)));
                }
                if (AppConfig.accessor.getMediaPlayer() != null) {
                    // On completion the icons reset, a play notification shows and goNextLesson
                    // may switch lessons.
                    AppConfig.accessor.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            refreshLoadingState(LessoneActivity.this);
                            new MediaPlaybackHelper().showPlayNotification(LessoneActivity.this);
                            refreshLessonViews(LessoneActivity.this);
                        }
                    });
                    try {
                        if (AppConfig.accessor.getMediaPlayer() != null) {
                            int duration = AppConfig.accessor.getMediaPlayer().getDuration();
                            long millis = duration;
                            // Example: 125000 ms formats as "02:05"; minutes are not wrapped into
                            // hours, so 3725000 ms gives "62:05".
                            String time = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis), TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
                            chunkDescText.setText(time);
                            titleSmallText.setText(time);
                            progressSeekBar.setMax(duration);
                        }
                    } catch (Exception e49) {
                        new FileLogger().logError(e49.getMessage(), "LessoneActivity100", e49);
                    }

                    try {
                        // Starts the monitor thread created earlier; if it already ran or is
                        // missing, start throws and a fresh monitor starts instead.
                        playbackThread.start();
                    } catch (Exception e50) {
                        new FileLogger().logError(e50.getMessage(), "LessoneActivity85", e50);
                        restartDownloadThread();
                    }
                    // Start position order: lastPlayedIndex, then currentChunkNumber, then the
                    // saved position unless goToNextLesson set autoStartDisabled.
                    if (lastPlayedIndex > 0) {
                        noOp();
                        new MediaPlaybackHelper().seekTo(lastPlayedIndex);
                        lastPlayedIndex = 0;
                    } else if (currentChunkNumber.length() > 0) {
                        noOp();
                        new MediaPlaybackHelper().seekTo(getCurrentChunkStartMillis());
                        currentChunkNumber="";
                    } else if (!autoStartDisabled) {
                        new MediaPlaybackHelper().seekToLastPosition(this);
                    }

                    // Playback starts by itself only when AppUtils reports a pending value; the
                    // log message ties this to a playlist start.
                    if (AppUtils.hasPendingValue()) {
                        if (AppConfig.accessor.getLesson() != null) {
                            new FileLogger().logMessage("auto start because is from play list:" + lesson.getNumber(), "loadMediaPlayer");
                            new MediaPlaybackHelper().startPlayback(LessoneActivity.this, AppConfig.accessor.getLesson());
                        }
                    }
                    // The media notification is shown after every setup that has a player.
                    new MediaNotificationHelper().showMediaNotification(this, 0);
                }
            }
        } catch (Exception e51) {
            new FileLogger().logError(e51.getMessage(), "LessoneActivity86", e51);
        }
    }

    /**
     * Seeks the player to the given chunk, scrolls every chunk list to it and
     * starts playback if the player was paused.
     */
    private void showChunk(Chunk chunk) {
        try {
            // The monitor is restarted up front and again when this call starts playback.
            restartDownloadThread();
            if (AppConfig.accessor.getMediaPlayer() != null) {
                // Start time is "HH:MM:SS,mmm"
                String startTime = chunk.getStartTime();
                String[] arr = startTime.split(",");
                String[] timeParts = arr[0].split(":");
                // Example: "00:02:03,400" gives (0 + 120 + 3) * 1000 + 400 = 123400 ms.
                int startTimeInMiliSec = (Integer.valueOf(timeParts[0]) * 3600 + Integer.valueOf(timeParts[1]) * 60 + Integer.valueOf(timeParts[2])) * 1000 + Integer.parseInt(arr[1]);
                // A matching view in the first list sets currentChunk and currentChunkText, so the
                // monitor does not scroll again for the same chunk.
                for (int i = 0; i < chunkContainer.getChildCount(); i++) {
                    TextView tv = (TextView) chunkContainer.getChildAt(i);
                    if (tv.getTag().toString().contentEquals(chunk.getNumber())) {
                        String text = tv.getText().toString();
                        currentChunk = chunk;
                        currentChunkText = text;
                        chunkScroll.post(new Runnable() {
                            @Override
                            public void run() {
                                chunkScroll.scrollTo(0, tv.getTop());
                            }
                        });

                    }
                }
                // Same for the second list; it sets currentChunkText too, not lastBottomChunkText.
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
                // The translation view with the same number sets currentHighlightText and scrolls
                // its list.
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
                // Refreshes the translation panel for the new chunk.
                updateTranscriptLayout(true);
            } else {
                // Without a player the audio is loaded when online.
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


    /**
     * Fills the summary and sentence views from the metadata in AppConfig. With metadata, the
     * third tab is marked selected, its words bound and a ChunkAdapter created with this activity
     * as listener; without it, or on failure, the no-summary layout and word tab show.
     */
    private void populateSummary() {
        try {
            if (AppConfig.accessor.getGarvoDexMetaData() != null) {
                noSummaryLayout.setVisibility(View.GONE);
                chunkList2.setVisibility(View.VISIBLE);
                completedLayout.setTag("1");
                completedLayout.setBackground(ResourcesCompat.getDrawable(getResources(), DrawableIds.tabSelectedBackground, getTheme()));
                secondTabLabel.setTextColor(getResources().getColor(ColorIds.selectedTabText));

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
            // The argument is the chunk index from selectChunkIndex, and it is saved as the last
            // chunk first, even during a drag.
            applyPlaybackSetting(currentSeconds);
            if (!isBusy) {
                for (int i = 0; i < chunkBar.getChildCount(); i++) {
                    View v = chunkBar.getChildAt(i);
                    // Example: index 3 colours bars 0 to 3 as played and bars from 4 on as
                    // upcoming.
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


    /**
     * Shows historyPanel when this lesson has a stored metadata event and actionLayout otherwise;
     * both are hidden first so exactly one ends visible.
     */
    private void updateUnlockViews() {
        actionLayout.setVisibility(View.GONE);
        historyPanel.setVisibility(View.GONE);
        if (new EventDatabaseHelper().hasLessonMetadata(this, lesson.getNumber())) {
            historyPanel.setVisibility(View.VISIBLE);
        } else {
            actionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Order matters: loadLessonViews switches the shared lesson before the download buttons,
     * favourite icons, monitor and control panel are set up. Any failure closes the screen with a
     * toast.
     */
    private void setupScreen() {
        try {
            loadLessonViews();
            updateDownloadButtons();
            updateFavoriteIcons();
            restartDownloadThread();
            showControlPanel();
            try {
                // The saved option restores keep-screen-on and its icon.
                if (AppUtils.isOptionEnabled()) {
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

    /**
     * Shows the metadata words and the word tab only when both metadata and transcript data are
     * loaded.
     */
    private void loadWordsIfNeeded() {


        if (AppConfig.accessor.getGarvoDexMetaData() != null) {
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

            // Passing false also turns off isAutoPlay.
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
                    // With no matching translation view, mainView stays null and getHeight throws;
                    // the catch logs it and the remaining layout steps are skipped.
                    if (bottomBar.getChildAt(i).getTag().toString().contentEquals(currentChunk.getNumber())) {
                        mainView = bottomBar.getChildAt(i);
                        break;
                    }
                }
                // Small chunk views are enlarged so the panel keeps a usable height
                int panelHeight = mainView.getHeight();
                // Example: 40 px becomes 160, 80 px becomes 240, 150 px becomes 300 and 250 px
                // stays; 25 dp is added on top.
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
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
                );
                expandablePanel.setLayoutParams(params);
                closeButton.setRotation(180);
            }
            // The translation list takes weight 1 of the remaining height in both cases.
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
            // currentChunkNumber is compared with each chunk number and the first match returns.
            // An empty or missing transcript shows the limited-account toast.
            if (garvoDexData != null && garvoDexData.getGarvoDexChunks().size() > 0) {
                for (Chunk chunk : garvoDexData.getGarvoDexChunks()) {
                    if (chunk.getNumber().contentEquals(currentChunkNumber)) {
                        String[] startParts = chunk.getStartTime().split(",");
                        String[] timeParts = startParts[0].split(":");
                        return (Integer.valueOf(timeParts[0]) * 3600 +
                                Integer.valueOf(timeParts[1]) * 60 +
                                Integer.valueOf(timeParts[2])) * 1000 + Integer.parseInt(startParts[1]);
                    }
                }
            } else {
                AppUtils.toast("your account limited and can't access to chunks");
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

        // A new handler each time; the old runnable was removed above, so at most one stop is
        // pending.
        handler = new Handler();

        new MediaPlaybackHelper().stopPlayback(this);

        // showChunk seeks to the chunk, scrolls the lists and may already start playback.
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
        // This holds the chunk length, not its end. Example: start "00:00:10,500" and end
        // "00:00:14,000" give 14000 - 10500 = 3500 ms.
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

        // The stop fires 10 ms after the chunk's length, counted from now.
        int delay = endTimeInMilliSec + 10;
        handler.postDelayed(highlightRunnable, delay);

        // The pending chunk is consumed.
        pendingChunk = null;
    }


    /**
     * Resolves the lesson once: intent extra, then the shared lesson, then the last saved lesson
     * JSON, which also resets the shared player. With none it shows a toast and finishes.
     * stopOtherLessonPlayback runs on every call.
     */
    private void loadLesson() {
        if (lesson == null) {
            if (getIntent().hasExtra("lesson")) {
                lesson = (Lesson) getIntent().getSerializableExtra("lesson");
            } else {
                if (AppConfig.accessor.getLesson() != null) {
                    lesson = AppConfig.accessor.getLesson();
                } else if (Classes.preferences.getLastLesson() != null) {
                    String audioLessonJsun = Classes.preferences.getLastLesson();
                    AppConfig.accessor.setLesson(new Gson().fromJson(audioLessonJsun, Lesson.class));
                    lesson = AppConfig.accessor.getLesson();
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
        stopOtherLessonPlayback();
    }

    /**
     * True for "free" lessons or when the user has the ESL lesson permission; any other type, or
     * an exception such as a null type, gives false.
     */
    boolean canAccessLesson() {
        try {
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

    /**
     * Called by ChunkAdapter when a metadata chunk is picked.
     */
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
            // With a player the chunk plays at once; without one a confirm dialog asks to load the
            // audio.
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
                                            // Cancelling clears the adapter's selection.
                                            LessoneActivity.getAudioPlayer(LessoneActivity.this).clearSelection();
                                            LinkOpener.openLink(LessoneActivity.this, "avc_podcastintro_highlights_say_nd_n", "");
                                        }

                                        @Override
                                        public void onConfirm() {
                                            LinkOpener.openLink(LessoneActivity.this, "avc_podcastintro_highlights_say_nd_y", "");

                                            // Confirming stores the chunk; it plays now when no
                                            // download is flagged, otherwise once the download
                                            // completes.
                                            LessoneActivity.setSelectedChunk(LessoneActivity.this, finalHandledChunk);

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

    /**
     * Reloads chunkItems when the adapter reports a favourite change.
     */
    @Override
    public void onFavoritesChanged() {
        chunkItems = new DatabaseChunksHelper().findChunkFavs(this, lesson.getNumber());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order: layout, lesson resolution, data lookups, then view binding, listeners, dialogs,
        // views and guides, and finally loading, which needs the bound views.
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityLessone);
        // prepareMediaPlayer creates the shared player from this context.
        Classes.appContext = this;
        autoPlayEnabled2 = false;
        loadLesson();
        // loadLesson finished the activity when no lesson exists, so setup stops here.
        if (lesson == null) {
            return;
        }
        // Audio files are stored under filesDir/files/; the folder is created before any download.
        File appDir = new File(getFilesDir() + "/files/");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }

        typeface = ResourcesCompat.getFont(this, FontIds.lessonFont);

        chunkItems = new DatabaseChunksHelper().findChunkFavs(this, lesson.getNumber());
        chunkColors = new DatabaseChunksHelper().getChunkColors(this, lesson.getNumber());
        // The shared lesson is set before the views load.
        AppConfig.accessor.setLesson(lesson);
        bindViews();
        setupSpeedButton();
        setupListeners();
        registerBackHandler();
        showDownloadDialog();
        setupScreen();
        showIntroGuides();
        // loadData comes last because it touches views and the shared player.
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marks the lesson screen closed and stops the loader executor; the monitor is left to
        // onPause.
        AppConfig.accessor.setLessonClosed(true);
        executor.shutdown();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause stops the monitor only; the audio itself is not paused here.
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
        // Night mode decides how the current chunk is highlighted.
        isNightMode = Configuration.UI_MODE_NIGHT_YES == (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        setupServerStatusView(this, (ImageView) findViewById(ResourceIds.backImage));
        isBusy = false;
        // lesson is already set after onCreate, so this mostly runs stopOtherLessonPlayback.
        loadLesson();
        if (new MediaPlaybackHelper().isPlaying()) {
            mainPlayIcon.setImageResource(DrawableIds.pauseIcon);
            bigPlayIcon.setImageResource(DrawableIds.pauseIcon);
        } else {
            mainPlayIcon.setImageResource(DrawableIds.playIcon);
            bigPlayIcon.setImageResource(DrawableIds.playIcon);
        }
        // The monitor stopped in onPause starts again.
        restartDownloadThread();
        try {
            // Views are rebuilt to pick up a text size or colour changed elsewhere.
            if (garvoDexData != null && garvoDexData.getGarvoDexChunks() != null && !garvoDexData.getGarvoDexChunks().isEmpty()) {
                buildChunkViews();
                updateChunkHighlights();
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "LessoneActivity1", e);
        }
        // Favourites and highlights may have changed on another screen, so they are reloaded and
        // the adapter refreshed.
        chunkItems = new DatabaseChunksHelper().findChunkFavs(this, lesson.getNumber());
        chunkColors = new DatabaseChunksHelper().getChunkColors(this, lesson.getNumber());
        if (audioPlayer != null) {
            audioPlayer.loadFavorites();
            audioPlayer.notifyDataSetChanged();
        }
        // Users with ESL access see the premium layout; the subscribe, trial and ad parts hide.
        if (new UserManager().hasEslLessonAccess(this)) {
            premiumLayout.setVisibility(View.VISIBLE);
            subscribeLayout.setVisibility(View.GONE);
            subscribeButton.setVisibility(View.GONE);
            trialLayout.setVisibility(View.GONE);
            adBanner.setVisibility(View.GONE);
        }
        updateFavoriteIcons();
        updateDownloadButtons();
        // Insets are applied last, after the visibility changes.
        new UiUtils().applyTopAndBottomInsets(this, findViewById(ResourceIds.topContainer), findViewById(ResourceIds.bottomContainer), getLlContainer(), getBottomNavHolder());
    }
    /**
     * The lesson LocalNotifReceiver resumes from a reminder; it is set there and read nowhere else.
     */
    public static Lesson M3;

    /**
     * True while a download started by startLessonDownload is running: autoPlayEnabled2 is set
     * there and cleared when the download stops, is cancelled or completes. Callers then leave a
     * stored chunk to handleTaskEvent, which plays it once the download has completed.
     */
    static boolean isCompleted() {
        return autoPlayEnabled2;
    }

    /**
     * Plays the chunk stored by setSelectedChunk. Without a player the audio is loaded first
     * through initPlayer; when that only starts a download, the chunk is played by
     * handleTaskEvent once the download has completed.
     */
    static void playPendingChunk(LessoneActivity activity) {
        if (AppConfig.accessor.getMediaPlayer() == null) {
            activity.initPlayer();
        }
        if (AppConfig.accessor.getMediaPlayer() != null && activity.pendingChunk != null) {
            activity.playChunk(activity.pendingChunk);
        }
    }

    /**
     * Calls restartDownloadThread(), which starts a fresh PlaybackMonitor after playback starts.
     */
    static void startPlaybackMonitor(LessoneActivity activity) {
        activity.restartDownloadThread();
    }

    /**
     * Retry of a failed download from LessonDialogCallback: starts the lesson's download again.
     */
    static void confirmDownload(LessoneActivity activity, Lesson lesson) {
        activity.startLessonDownload(lesson);
    }

    /**
     * Forwards DownloadTask events to the instance method.
     */
    static void handleTaskEvent(LessoneActivity activity, Lesson lesson, TaskEvent event) {
        activity.handleTaskEvent(lesson, event);
    }

    /**
     * Calls stopLessonDownload() once the download dialog was closed.
     */
    static void onDownloadDismissed(LessoneActivity activity) {
        activity.stopLessonDownload();
    }

    /**
     * Forwards to resetTabs; each tab handler calls it before selecting itself.
     */
    static void updateTabs(LessoneActivity activity) {
        activity.resetTabs();
    }

    /**
     * Calls reloadLesson(), which builds the chunk bars and views once the lesson is loaded.
     */
    static void refreshPlayIcons(LessoneActivity activity) {
        activity.reloadLesson();
    }
    /**
     * Loads the lesson metadata in the background: decrypts the cached preference when present,
     * otherwise fetches it while online, and returns "" when neither works.
     */
    private class MetaDataLoader extends AsyncTask {
        protected String loadMetaData(String... params) {
            try {
                // Shared metadata is cleared first, so a failed load leaves none behind.
                AppConfig.accessor.setGarvoDexMetaData(null);

                String metaData = Classes.preferences.readPref(LessoneActivity.this, "meta_data_" + LessoneActivity.this.lesson.getNumber(), "meta_data_" + LessoneActivity.this.lesson.getNumber());
                if (metaData != null && !metaData.isEmpty()) {
                    return Classes.decryptLessonData(Base64.decode(metaData , Base64.DEFAULT));
                }
                if (new NetworkChecker(LessoneActivity.this).isConnected()) {
                    return new LessonDataLoader().loadMetadata(LessoneActivity.this, LessoneActivity.this.lesson.getNumber());
                }
            } catch (Exception ex) {
                new FileLogger().logError(ex.getMessage(), "LessoneActivity72", ex);
            }
            return "";
        }

        protected void handleMetaData(String result) {
            super.onPostExecute(result);
            // A null result offers close, retry with a new loader, or support.
            if (result == null) {
                AppConfig.accessor.setClientId("123");
                new DialogHelper().hideLoading();

                new DialogHelper().showRetryDialog(LessoneActivity.this, new DialogCallback() {
                    @Override
                    public void onClose() {
                        LessoneActivity.this.finish();
                    }

                    @Override
                    public void onRetry() {
                        AsyncTask task = new MetaDataLoader();
                        new Handler().postDelayed(new TaskCanceller(task), Classes.shortDelayMs);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    }

                    @Override
                    public void onSupport() {
                        LessoneActivity.this.startActivity(new Intent(LessoneActivity.this, SupportTicketActivity.class));
                    }
                });
                return;
            }
            // Parsing is tried up to three times; the loop stops on the first success
            int count = 3;
            while (count > 0) {
                try {
                    count--;
                    try {
                        LessoneActivity.this.metaData = new SuggestionRepository().parseGarvoDexMetaData(result);
                        AppConfig.accessor.setGarvoDexMetaData(LessoneActivity.this.metaData);
                        String metaDataJson = new Gson().toJson(LessoneActivity.this.metaData);
                        Classes.preferences.setLastMetaData(metaDataJson);
                    } catch (Exception ex) {
                        new FileLogger().logError(ex.getMessage(), "LessoneActivity73", ex);
                        // A throw tries again; after three throws the loop ends with no metadata
                        // set, and populateSummary then shows the no-summary layout.
                        continue;
                    }
                } catch (Exception ex2) {
                    new FileLogger().logError(ex2.getMessage() , "LessoneActivity74" , ex2);
                }
                break;
            }
            // populateSummary shows the summary or the no-summary layout from whatever AppConfig
            // now holds.
            LessoneActivity.refreshSubtitles(LessoneActivity.this);

            new DialogHelper().hideLoading();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog is hidden in onPostExecute and in onCancelled.
            new DialogHelper().showLoading(LessoneActivity.this);
        }

        @Override
        protected Object doInBackground(Object[] objArr) {
            // doInBackground and onPostExecute forward to the typed helpers.
            return loadMetaData((String[]) objArr);
        }

        @Override
        protected void onPostExecute(Object obj) {
            handleMetaData((String) obj);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            new DialogHelper().hideLoading();
        }
    }

    /**
     * Polls once a second until stop is called. With access it saves progress and restyles and
     * scrolls the chunk lists on the UI thread; without access it only updates the seek bar and
     * time; while not playing it resets the play icons.
     */
    private class PlaybackMonitor implements Runnable {
        /**
         * Atomic, so a stop from the UI thread is seen by the polling thread.
         */
        private AtomicBoolean stopRequested = new AtomicBoolean(false);

        public void stop() {
            this.stopRequested.set(true);
        }

        @Override
        public void run() {
            while (!this.stopRequested.get()) {
                try {
                    AppConfig.Companion config = AppConfig.accessor;
                    if (config.getMediaPlayer() != null) {
                        try {
                            if (new MediaPlaybackHelper().isPlaying()) {
                                // Enabled is set while playing; the pause handlers clear it.
                                config.setEnabled(true);
                                LessoneActivity.this.playbackStarted = true;
                                // The position is read on this thread and captured for the UI
                                // runnable.
                                final int position = config.getMediaPlayer().getCurrentPosition();
                                if (LessoneActivity.this.canAccessLesson()) {
                                    LessoneActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                GarvoDexData data = LessoneActivity.this.garvoDexData;
                                                // Nothing is restyled until transcript data exists.
                                                if (data == null || data.getGarvoDexChunks() == null
                                                        || LessoneActivity.this.garvoDexData.getGarvoDexChunks().isEmpty()) {
                                                    return;
                                                }
                                                LessoneActivity activity;
                                                // Example: position 492000 ms of a 600000 ms
                                                // duration gives 82 percent.
                                                int progressPercent = (position * 100) / AppConfig.accessor.getMediaPlayer().getDuration();
                                                // The start event fires once while under 5000 ms;
                                                // the end event is checked only in ticks where the
                                                // start one did not fire.
                                                if (LessoneActivity.isSeekEnabled(LessoneActivity.this) && position < 5000) {
                                                    LessoneActivity.setSeekEnabled(LessoneActivity.this, false);
                                                    activity = LessoneActivity.this;
                                                    LinkOpener.openLink(activity, "avc_lesson_start", activity.lesson.getNumber());
                                                } else if (LessoneActivity.isAutoPlayEnabled(LessoneActivity.this) && progressPercent >= 82) {
                                                    LessoneActivity.setAutoScrollEnabled(LessoneActivity.this, false);
                                                    activity = LessoneActivity.this;
                                                    LinkOpener.openLink(activity, "avc_lesson_end", activity.lesson.getNumber());
                                                }
                                                // Once a logged-in user passes 82 percent: a
                                                // lesson_done record with the current time, an
                                                // in-app review request and the schedule check.
                                                if ((new UserManager().isLoggedIn(AppUtils.getContext())) && LessoneActivity.isRepeatEnabled(LessoneActivity.this) && progressPercent >= 82) {
                                                    LessoneActivity.setHighlightEnabled(LessoneActivity.this, false);
                                                    new EventDatabaseHelper().saveReminderEvent(LessoneActivity.this, "lesson_done", String.valueOf(new Date().getTime()), LessoneActivity.this.lesson.getNumber());
                                                    AppUtils.requestInAppReview(LessoneActivity.this, false);
                                                    LessoneActivity.triggerTranslationFetch(LessoneActivity.this);
                                                }
                                                LessonProgressStore progressStore = new LessonProgressStore();
                                                activity = LessoneActivity.this;
                                                // The position is saved on every tick, as text.
                                                progressStore.updatePosition(activity, activity.lesson.getNumber(), String.valueOf(position));
                                                new DialogHelper().hideLoading();
                                                LessoneActivity.this.mainPlayIcon.setImageResource(DrawableIds.playingIcon);
                                                LessoneActivity.bigPlayIcon.setImageResource(DrawableIds.playingIcon);
                                                TimeUnit unit = TimeUnit.MILLISECONDS;
                                                // Example: 65000 ms shows "01:05".
                                                String formattedTime = String.format("%02d:%02d", new Object[]{Long.valueOf(unit.toMinutes((long) position)), Long.valueOf(unit.toSeconds((long) position) - TimeUnit.MINUTES.toSeconds(unit.toMinutes((long) position)))});
                                                LessoneActivity.this.currentTimeText.setText(formattedTime);
                                                int i = 0;
                                                // i counts the chunks before the one holding the
                                                // position, so it ends as that chunk's index; a
                                                // position in a gap matches none and nothing is
                                                // restyled.
                                                for (Chunk garvoDexChunk : LessoneActivity.this.garvoDexData.getGarvoDexChunks()) {
                                                    // Chunk times are written as "HH:MM:SS,mmm"
                                                    String[] startSplit = garvoDexChunk.getStartTime().split(",");
                                                    String[] startHMS = startSplit[0].split(":");
                                                    int startTime = ((((Integer.valueOf(startHMS[0]).intValue() * 3600) + (Integer.valueOf(startHMS[1]).intValue() * 60)) + Integer.valueOf(startHMS[2]).intValue()) * 1000) + Integer.parseInt(startSplit[1]);
                                                    String[] endSplit = garvoDexChunk.getEndTime().split(",");
                                                    String[] endHMS = endSplit[0].split(":");
                                                    int endTime = ((((Integer.valueOf(endHMS[0]).intValue() * 3600) + (Integer.valueOf(endHMS[1]).intValue() * 60)) + Integer.valueOf(endHMS[2]).intValue()) * 1000) + Integer.parseInt(endSplit[1]);
                                                    if (position < startTime || position > endTime) {
                                                        i++;
                                                    } else {
                                                        // The bars are coloured up to this index.
                                                        LessoneActivity.selectChunkIndex(LessoneActivity.this, i);
                                                        for (int j = 0; j < LessoneActivity.this.chunkContainer.getChildCount(); j++) {
                                                            final TextView childAt = (TextView) LessoneActivity.this.chunkContainer.getChildAt(j);
                                                            if (childAt.getTag().toString().contentEquals(garvoDexChunk.getNumber())) {
                                                                String text = childAt.getText().toString();
                                                                // Scrolls only when the current chunk's text
                                                                // changes, not on every one-second tick, so the user
                                                                // can scroll freely between chunk changes.
                                                                // currentChunkText must be non-null before monitoring
                                                                // starts because contentEquals is called on it.
                                                                if (!LessoneActivity.this.currentChunkText.contentEquals(text)) {
                                                                    LessoneActivity.this.currentChunkText = text;
                                                                    LessoneActivity.this.currentChunk = garvoDexChunk;
                                                                    LessoneActivity.this.chunkScroll.post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            LessoneActivity.this.chunkScroll.scrollTo(0, childAt.getTop());
                                                                        }
                                                                    });
                                                                }
                                                                // The current chunk is bolded on every tick, with
                                                                // the night mode rule.
                                                                childAt.setTypeface(LessoneActivity.this.boldTypeface);
                                                                if (LessoneActivity.this.isNightMode) {
                                                                    childAt.setTextColor(Color.parseColor("#fff2db"));
                                                                } else {
                                                                    childAt.setBackgroundColor(Color.parseColor("#fff2db"));
                                                                }
                                                            } else {
                                                                childAt.setTypeface(LessoneActivity.this.normalTypeface);
                                                                boolean find = false;
                                                                for (Object item : LessoneActivity.this.chunkColors) {
                                                                    ChunkColor color = (ChunkColor) item;
                                                                    if (color.getIdChunk().contentEquals(childAt.getTag().toString())) {
                                                                        childAt.setBackgroundColor(Color.parseColor(color.getColor()));
                                                                        find = true;
                                                                        break;
                                                                    }
                                                                }
                                                                if (!find) {
                                                                    childAt.setBackgroundColor(ContextColors.getColor(LessoneActivity.this.getResources(), ColorIds.chunkBackground, LessoneActivity.this.getTheme()));
                                                                }
                                                            }
                                                        }
                                                        for (int j = 0; j < LessoneActivity.this.bottomChunkLayout.getChildCount(); j++) {
                                                            final TextView childAt = (TextView) LessoneActivity.this.bottomChunkLayout.getChildAt(j);
                                                            if (childAt.getTag().toString().contentEquals(garvoDexChunk.getNumber())) {
                                                                String text = childAt.getText().toString();
                                                                // The second list uses lastBottomChunkText, so it
                                                                // scrolls on its own schedule.
                                                                if (!LessoneActivity.this.lastBottomChunkText.contentEquals(text)) {
                                                                    LessoneActivity.this.lastBottomChunkText = text;
                                                                    LessoneActivity.this.currentChunk = garvoDexChunk;
                                                                    LessoneActivity.this.bottomChunkScroll.post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            LessoneActivity.this.bottomChunkScroll.scrollTo(0, childAt.getTop());
                                                                        }
                                                                    });
                                                                }
                                                                childAt.setTypeface(LessoneActivity.this.boldTypeface);
                                                            } else {
                                                                childAt.setTypeface(LessoneActivity.this.normalTypeface);
                                                            }
                                                        }
                                                        for (int j = 0; j < LessoneActivity.this.bottomBar.getChildCount(); j++) {
                                                            final TextView childAt = (TextView) LessoneActivity.this.bottomBar.getChildAt(j);
                                                            if (!childAt.getTag().toString().contentEquals(garvoDexChunk.getNumber())) {
                                                                childAt.setTypeface(LessoneActivity.this.normalTypeface);
                                                                boolean find2 = false;
                                                                for (Object item : LessoneActivity.this.chunkColors) {
                                                                    ChunkColor color2 = (ChunkColor) item;
                                                                    if (color2.getIdChunk().contentEquals(childAt.getTag().toString())) {
                                                                        childAt.setBackgroundColor(Color.parseColor(color2.getColor()));
                                                                        find2 = true;
                                                                        break;
                                                                    }
                                                                }
                                                                if (!find2) {
                                                                    childAt.setBackgroundColor(ContextColors.getColor(LessoneActivity.this.getResources(), ColorIds.chunkBackground, LessoneActivity.this.getTheme()));
                                                                }
                                                            } else {
                                                                String text = childAt.getText().toString();
                                                                // The translation list scrolls and the panel
                                                                // refreshes only when its current text changes.
                                                                if (!LessoneActivity.this.currentHighlightText.contentEquals(text)) {
                                                                    LessoneActivity.this.currentHighlightText = text;
                                                                    LessoneActivity.this.transcriptScroll.post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            LessoneActivity.this.transcriptScroll.scrollTo(0, childAt.getTop());
                                                                        }
                                                                    });
                                                                    LessoneActivity.setScrollVisible(LessoneActivity.this, true);
                                                                }
                                                                childAt.setTypeface(LessoneActivity.this.boldTypeface);
                                                                if (LessoneActivity.this.isNightMode) {
                                                                    childAt.setTextColor(Color.parseColor("#fff2db"));
                                                                } else {
                                                                    childAt.setBackgroundColor(Color.parseColor("#fff2db"));
                                                                }
                                                            }
                                                        }
                                                        // Only the first matching chunk is processed.
                                                        return;
                                                    }
                                                }
                                            } catch (Exception ex2) {
                                                new FileLogger().logError(ex2.getMessage(), "LessoneActivity62", ex2);
                                            }
                                        }
                                    });
                                } else {
                                    // Locked lessons: seek bar, mini icon and locked time label
                                    // only.
                                    LessoneActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LessonProgressStore progressStore = new LessonProgressStore();
                                            LessoneActivity activity = LessoneActivity.this;
                                            progressStore.updatePosition(activity, activity.lesson.getNumber(), String.valueOf(position));
                                            new DialogHelper().hideLoading();
                                            LessoneActivity.miniPlayIcon.setImageResource(DrawableIds.playingIcon);
                                            LessoneActivity.this.progressSeekBar.setProgress(position);
                                            TimeUnit unit = TimeUnit.MILLISECONDS;
                                            String formattedTime = String.format("%02d:%02d", new Object[]{Long.valueOf(unit.toMinutes((long) position)), Long.valueOf(unit.toSeconds((long) position) - TimeUnit.MINUTES.toSeconds(unit.toMinutes((long) position)))});
                                            LessoneActivity.this.lockedCurrentTimeText.setText(formattedTime);
                                        }
                                    });
                                }
                            } else {
                                // Not playing: the play icons are reset on every tick.
                                LessoneActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            LessoneActivity.refreshLoadingState(LessoneActivity.this);
                                        } catch (Exception ex) {
                                            new FileLogger().logError(ex.getMessage(), "LessoneActivity63", ex);
                                        }
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            new FileLogger().logError(ex.getMessage(), "LessoneActivity64", ex);
                            LessoneActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LessoneActivity.refreshLoadingState(LessoneActivity.this);
                                }
                            });
                        }
                    } else {
                        LessoneActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LessoneActivity.refreshLoadingState(LessoneActivity.this);
                            }
                        });
                    }
                } catch (Exception ex3) {
                    new FileLogger().logError(ex3.getMessage(), "LessoneActivity65", ex3);
                }
                try {
                    // One-second interval; an interrupt during the sleep is logged and the loop
                    // then checks the stop flag.
                    Thread.sleep(1000);
                } catch (Exception ex2) {
                    new FileLogger().logError(ex2.getMessage(), "LessoneActivity66", ex2);
                }
            }
        }
    }
}
