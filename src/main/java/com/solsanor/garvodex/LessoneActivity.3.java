package com.solsanor.garvodex;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.RecyclerView;
import app.database.DatabaseHelper;
import app.database.EventDatabaseHelper;
import app.home.BaseActivity;
import app.resources.DrawableIds;
import app.sheet.PodcastIntroSheet;
import com.garvodex.base.model.GarvoDexData;
import com.garvodex.base.model.GarvoDexMetaData;
import com.garvodex.base.model.GarvoDexTranslateData;
import com.garvodex.base.model.Chunk;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.MediaPlaybackHelper;
import com.garvodex.library.activities.AddToCalendarActivity;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.LinkOpener;
import com.solsanor.utils.NetworkChecker;

import app.resources.ColorIds;

import compat.ContextColors;

import listener.LessonListener;

/**
 * Lesson screen. It plays the lesson's audio through the shared player held by AppConfig.accessor
 * and shows the lesson's chunks, words and translation. Fields marked static hold one value for
 * all instances of this activity.
 */
public class LessoneActivity extends BaseActivity implements LessonListener {

    private boolean highlightEnabled = true;
    private boolean autoPlay = true;

    ImageView mainPlayIcon;
    RelativeLayout footerLayout;
    RelativeLayout seekLayout;
    /**
     * These download buttons are static, so one view reference is shared by all instances of the
     * activity.
     */
    public static RelativeLayout downloadButtonOne;
    public static RelativeLayout downloadButtonTwo;
    public static RelativeLayout downloadButtonThree;
    public static RelativeLayout downloadButtonFour;
    TextView categoryText;
    GarvoDexMetaData metaData;
    GarvoDexData garvoDexData;
    GarvoDexTranslateData translateData;
    public static boolean isBuffering;
    LinearLayout completionPanel;
    private static PlaybackMonitor downloadRunnable;
    private static Thread playbackThread;
    public static TextView downloadLabel;
    LinearLayout historyPanel;
    public static ImageView miniPlayIcon;
    public static ImageView bigPlayIcon;
    TextView headerText;
    RelativeLayout loadingLayout;
    LinearLayout actionLayout;
    RelativeLayout completedLayout;
    RelativeLayout controlsPanel;
    TextView headerTextTwo;
    public static String currentChunkNumber="";

    RelativeLayout bottomPanel;
    RelativeLayout chaptersRow;
    RelativeLayout audioLayout;
    RelativeLayout lessonActionsLayout;
    TextView openChapters;
    TextView statusLabel;
    TextView infoText;
    ImageButton prevButton;
    public static TextView currentTimeText2;
    ImageButton favoriteButton;
    ImageButton forwardButton;
    ImageButton listenButton;
    public static boolean chunkLoading;
    public static boolean autoScrollEnabled;
    TextView currentTimeLabel;
    ScrollView transcriptScroll;
    ScrollView chunkScroll;
    public Lesson lesson;
    boolean isDownloaded = false;
    HorizontalScrollView chaptersScrollView;
    ImageButton backButton;
    boolean isBusy = false;
    ImageButton favButton;
    ImageButton closeButton;
    LinearLayout bottomBar;
    LinearLayout expandablePanel;
    ImageButton keepScreenOnButton;
    ImageButton addToCalendarButton;
    AppCompatSeekBar progressSeekBar;
    HorizontalScrollView bottomChunkScroll2;
    LinearLayout bottomChunkBars;
    ImageButton actionButton;
    RecyclerView chunkList2;
    RelativeLayout chunkPanel;
    ImageButton backButton2;
    boolean isAutoPlay;
    RelativeLayout audioPlayerLayout;
    ImageButton downloadButton2;
    ImageButton playButton;
    Button downloadButton;
    ImageView complexityIconAlt2;
    Button actionButton2;

    /**
     * This wires every click, touch and seek listener. The view fields, lesson and a stored user
     * with scopes must all be set before it is called. Otherwise it throws from here, or from the
     * first click that uses the missing value.
     */
    private void setupListeners() {
        updateUnlockViews();

        DatabaseHelper db = new DatabaseHelper();
        UserData dataa= db.loadUser(this);
        String data= dataa.getScopes();

        backButton2.setOnClickListener(newChunkTouch->onBackClicked(newChunkTouch));
        backButton.setOnClickListener(newChunkTouch->onNextClicked(newChunkTouch));
        downloadButton.setOnClickListener(newChunkTouch->onPrevClicked(newChunkTouch));
        chunkScroll.setOnTouchListener((v, event) -> onAudioTouch(v, event));
        transcriptScroll.setOnTouchListener((v, event) -> onScrollTouch(v, event));
        chaptersScrollView.setOnTouchListener((v, event) -> onChunkBarTouch(v, event));
        bottomChunkScroll2.setOnTouchListener((v, event) -> onTranscriptTouch(v, event));

        listenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // This advances the saved step by 2 and wraps anything above 16 back to 12.
                    // Starting from 12, clicks give 14, 16, then 12 again. The refresh calls come
                    // after the save.
                    int step = (AppUtils.getSavedStep() + 2);
                    if (step > 16) {
                        step = 12;
                    }
                    AppUtils.setSavedStep(step);
                    refreshChunkHighlight(LessoneActivity.this);
                    refreshDialogState(LessoneActivity.this);
                }catch (Exception e) {
                    FileLogger fileLogger = new FileLogger();
                    fileLogger.logError(e.getMessage(), "LessoneActivity20", e);
                }

            }
        });
            // contains is a substring test on the scope string. Without the translate scope, only
            // lessons of type "free" get a click listener. Other lessons are dimmed and do not
            // respond.
            if (!data.contains("read:esl-translate") && !lesson.getType().contentEquals("free")) {
                favButton.setAlpha(0.5f);
            } else{
                favButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinkOpener.openLink(v.getContext(),"avc_lesson_translate_click",lesson.getNumber());
                        // The click is logged through LinkOpener before the check. Translation
                        // opens only when translateData is loaded and verifyTranslation accepts
                        // it; otherwise a toast is shown.
                        if (translateData != null && verifyTranslation(LessoneActivity.this, translateData)) {
                            // isDownloaded tracks here whether the expandable panel is shown. Each
                            // accepted click flips it and clears isAutoPlay. The close button is
                            // turned 180 degrees only on the hiding path.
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
                // Each click flips isAutoPlay, then calls setScrollVisible.
                isAutoPlay = !isAutoPlay;
                setScrollVisible(LessoneActivity.this, true);
            }
        });

        keepScreenOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The saved guide index follows the keep-screen-on window flag: 1 when the
                    // flag is added, 0 when it is cleared.
                    if (!AppUtils.isFeatureEnabled()){
                        AppUtils.setGuideIndex(1);
                        keepScreenOnButton.setImageResource(DrawableIds.ic_keep_screen_on);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        AppUtils.setGuideIndex(0);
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
                // Only the event name depends on whether chunkPanel is visible; the sheet opens in
                // both cases.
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

        chaptersRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChapters(LessoneActivity.this);
            }
        });
        audioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent7 = new Intent(v.getContext(), AddToCalendarActivity.class);
                // "lessons" carries a single lesson number, and isPlaylist is false.
                // addToCalendarButton builds the same intent.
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

        // Buttons one and four both end the guide tour; buttons two and three both call
        // refreshLessonState.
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


        audioPlayerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The shared player is toggled only when it already holds this lesson. In
                    // every other case, including no player, this lesson's player UI is loaded
                    // when online, or the offline prompt is shown.
                    if (AppConfig.accessor.getLesson().getNumber().contentEquals(lesson.getNumber()) && AppConfig.accessor.getMediaPlayer() != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (new MediaPlaybackHelper().isPlaying()) {
                                    // When pausing, the accessor's enabled state is cleared before
                                    // playback stops. When resuming, startPlaybackThread is also
                                    // called.
                                    AppConfig.accessor.setEnabled(false);
                                    mainPlayIcon.setImageResource(DrawableIds.ic_play);
                                    bigPlayIcon.setImageResource(DrawableIds.ic_play);
                                    new MediaPlaybackHelper().stopPlayback(LessoneActivity.this);
                                } else {
                                    mainPlayIcon.setImageResource(DrawableIds.ic_pause);
                                    bigPlayIcon.setImageResource(DrawableIds.ic_pause);
                                    new MediaPlaybackHelper().startPlayback(LessoneActivity.this, AppConfig.accessor.getLesson());
                                    startPlaybackThread(LessoneActivity.this);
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
                            // This converts "HH:mm:ss,SSS" to milliseconds, the unit
                            // getCurrentPosition() returns. For example, "00:01:05,250" gives
                            // (0*3600 + 1*60 + 5) * 1000 + 250 = 65250. A time without a comma, or
                            // with fewer than three colon fields, throws; the catch below logs it
                            // and the click has no further effect.
                            int updateStartTime = ((hour * 60 * 60) + (minute * 60) + second) * 1000 + Integer.parseInt(startMillisecond);

                            String[] endTimeParts = chunk.getEndTime().split(",");
                            String newEndTime = endTimeParts[0];
                            String endMillisecond = endTimeParts[1];
                            String[] endTimeParts2 = newEndTime.split(":");
                            int hour2 = Integer.valueOf(endTimeParts2[0]);
                            int minute2 = Integer.valueOf(endTimeParts2[1]);
                            int second2 = Integer.valueOf(endTimeParts2[2]);
                            int updateEndTime = ((hour2 * 60 * 60) + (minute2 * 60) + second2) * 1000 + Integer.parseInt(endMillisecond);

                            // Both bounds are inclusive. If one chunk's end equals the next
                            // chunk's start, the earlier chunk matches, because the loop stops at
                            // the first match.
                            if (currentPlayTime >= updateStartTime && currentPlayTime <= updateEndTime) {
                                // A position inside the first chunk leaves playback where it is.
                                if (i <= 0) {
                                    // The first chunk has no previous chunk
                                    break;
                                } else {

                                    // The previous chunk is found by list index, so the chunk list
                                    // has to be in playback order.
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
                                    if (!new MediaPlaybackHelper().isPlaying()) {
                                        mainPlayIcon.setImageResource(DrawableIds.ic_pause);
                                        bigPlayIcon.setImageResource(DrawableIds.ic_pause);
                                        if (AppConfig.accessor.getLesson() != null) {
                                            new MediaPlaybackHelper().startPlayback(v.getContext(), AppConfig.accessor.getLesson());
                                        }
                                        startPlaybackThread(LessoneActivity.this);
                                    }
                                    break;
                                }
                            } else {
                                // This runs once for every chunk checked before the matching one.
                                // If no chunk contains the position, it runs once for every chunk.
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
                                if (i < garvoDexData.getGarvoDexChunks().size() - 2) {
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

                                        startPlaybackThread(LessoneActivity.this);
                                    }

                                }
                                break;
                            }

                        }
                        // This runs after the search, whether or not a chunk matched and whether
                        // or not the position moved.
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

                                // Only the mini icon switches to pause here; mainPlayIcon and
                                // bigPlayIcon keep their current image.
                                miniPlayIcon.setImageResource(DrawableIds.ic_pause);
                            }
                } else {
                    if (new NetworkChecker(LessoneActivity.this).isOnline()) {
                        // With no player, the player UI is loaded only when the device is online
                        // and the lesson is not completed. When offline, the prompt is shown
                        // instead.
                        if (!isCompleted()){
                            updatePlayerUi(LessoneActivity.this);
                        }
                    }else {
                        new DialogHelper().showPrompt(LessoneActivity.this,false);
                    }
                }
            }
        });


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
                // The seek happens only when the drag ends, not on each progress change. The
                // progress value goes to seekTo unchanged, so the bar's range has to be in player
                // milliseconds.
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

        bottomPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkOpener.openLink(LessoneActivity.this,"avc_podcastintro_summery",lesson.getNumber());
                updateTabs(LessoneActivity.this);
                // Tag "1" marks this tab as selected. actionLayout and historyPanel compare
                // controlsPanel's tag with "1" to choose the event name.
                bottomPanel.setTag("1");
                bottomPanel.setBackground(getResources().getDrawable(DrawableIds.bg_tab_selected));
                currentTimeLabel.setTextColor(getResources().getColor(ColorIds.text_tab_selected));
                // The content panel appears only once the loading view is hidden. While metaData
                // is still null, the loading view is shown.
                if (loadingLayout.getVisibility() == View.GONE) {
                    completionPanel.setVisibility(View.VISIBLE);
                }
                if (metaData == null) {
                    loadingLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        controlsPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkOpener.openLink(LessoneActivity.this,"avc_podcastintro_sentences",lesson.getNumber());
                updateTabs(LessoneActivity.this);
                controlsPanel.setTag("1");
                controlsPanel.setBackground(ContextColors.getDrawable(getResources(), DrawableIds.bg_tab_selected, getTheme()));

                if (loadingLayout.getVisibility() == View.GONE) {
                    chunkList2.setVisibility(View.VISIBLE);
                }
                if (metaData == null) {
                    loadingLayout.setVisibility(View.VISIBLE);
                }
                headerTextTwo.setTextColor(getResources().getColor(ColorIds.text_tab_selected));
            }
        });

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
                // controlsPanel must have a tag before this click. A null tag throws here, outside
                // any catch.
                if (controlsPanel.getTag().toString().contentEquals("1")){
                    LinkOpener.openLink(LessoneActivity.this,"avc_podcastintro_newsentences_notifyme",lesson.getNumber());
                }else{
                    LinkOpener.openLink(LessoneActivity.this,"avc_podcastintro_summery_notifyme",lesson.getNumber());
                }
                // This choice stores "1" and historyPanel's choice stores "0". Both then call
                // refreshAudioState.
                new EventDatabaseHelper().saveReminderEvent(v.getContext(),"avc_lesson_metadata","1",lesson.getNumber());
                refreshAudioState(LessoneActivity.this);
            }
        });
        historyPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsPanel.getTag().toString().contentEquals("1")){
                    LinkOpener.openLink(LessoneActivity.this,"avc_podcastintro_newsentences_notifyme_not",lesson.getNumber());
                }else {
                    LinkOpener.openLink(LessoneActivity.this,"avc_podcastintro_summery_notifyme_not",lesson.getNumber());
                }
                new EventDatabaseHelper().saveReminderEvent(v.getContext(),"avc_lesson_metadata","0",lesson.getNumber());
                refreshAudioState(LessoneActivity.this);
            }
        });
    }

}
