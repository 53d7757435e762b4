package com.solsanor.garvodex;

import android.animation.Animator;
import android.app.Dialog;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.core.app.NotificationManagerCompat;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.garvodex.base.model.GarvoDexData;
import com.garvodex.base.model.GarvoDexTranslateData;
import com.garvodex.base.model.Chunk;
import com.garvodex.base.model.ChunkTranslate;
import com.garvodex.base.model.Guide;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.LessonDownloadHelper;
import com.garvodex.base.utils.LibraryHandler;
import com.garvodex.base.utils.MediaPlaybackHelper;
import com.garvodex.base.utils.TextHelper;
import com.garvodex.base.utils.UserManager;
import com.garvodex.base.utils.FileLogger;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.LinkOpener;
import com.makeramen.roundedimageview.RoundedImageView;
import com.willy.ratingbar.ScaleRatingBar;

import app.home.BaseActivity;
import app.resources.ColorIds;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import app.database.LessonProgressStore;
import listeners.LessonCallback;
import app.resources.DrawableIds;
import app.resources.StringIds;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;

/**
 * Lesson screen. It fills its views from the lesson field and coordinates with the shared player
 * and lesson held in AppConfig. The static fields are shared by all instances of this class.
 */
public class LessoneActivity extends BaseActivity implements LessonCallback {

    LinearLayout controlsLayout;
    LinearLayout chunkCardLayout;
    TextView currentTimeText;
    private boolean autoStartDisabled = false;

    ScaleRatingBar ratingBarThird;
    ScaleRatingBar ratingBarAlt;
    ScaleRatingBar ratingBar;

    LinearLayout controlPanel;

    ImageView coverImage;
    RoundedImageView coverImageAlt;
    ImageView authorImage;
    ImageView complexityIcon3;
    ImageView complexityIconAlt1;
    ImageView complexityIconAlt2;
    ImageView badgeImage;

    LinearLayout expandablePanel;
    RelativeLayout chunkPanel;
    RelativeLayout adBanner;

    RelativeLayout durationLayout;

    boolean isBusy;

    TextView headerText;
    TextView subtitleText;
    TextView controlTitle;
    TextView categoryText;
    TextView authorLabel;
    RelativeLayout audioLayout;

    TextView durationTextAlt;
    TextView playedTextAlt;
    TextView complexityTextAlt;
    TextView playedText;
    TextView durationText;
    LinearLayout chunkBar;
    RelativeLayout footerLayout;
    LinearLayout bottomChunkBars;
    ImageView mainPlayIcon;
    ScrollView chunkScroll;
    Button actionButton;
    Button actionButton2;
    ImageButton backButton;
    ImageButton downloadButton;

    public static ImageView bigPlayIcon;
    public static TextView currentTimeText2;
    public static ProgressBar downloadProgress;
    public static ProgressBar downloadSpinner;

    public static TextView downloadStatusText;
    public static TextView downloadStatusTextAlt;
    public static TextView downloadLabel;

    public static boolean autoScrollEnabled;
    private static boolean autoPlayEnabled2;
    public static boolean chunkLoading;

    public static int lastPlayedIndex;
    private static Thread playbackThread;
    private static PlaybackMonitor downloadRunnable;
    public static boolean isBuffering;
    public static String currentChunkNumber="";

    ImageButton downloadButton2;
    RoundedImageView coverImage2;

    TextView descriptionTextAlt;
    TextView openChapters;
    RelativeLayout lessonActionsLayout;
    TextView descriptionText;
    RelativeLayout chaptersRow;
    Button nextLessonButton;
    Typeface typeface;
    GarvoDexData garvoDexData;
    TextView levelText;
    TextView durationTextAlt2;
    List chunkItems;
    List chunkColors;

    Dialog downloadDialog;

    RoundCornerProgressBar dialogProgressBar;
    TextView dialogMessage;

    ExecutorService executor;
    String audioExtension;
    public static RelativeLayout downloadButtonOne;
    public static RelativeLayout downloadButtonTwo;
    public static RelativeLayout downloadButtonThree;
    public static RelativeLayout downloadButtonFour;

    RelativeLayout loadingLayout;

    NotificationManagerCompat notificationManager;
    public Lesson lesson;

    /**
     * The shared player is released only when it belongs to a lesson whose number differs from
     * this one, so returning to the same lesson keeps it playing. It is stopped before release and
     * then cleared, so nothing reuses a released player.
     */
    private void stopOtherLessonPlayback() {
        AppConfig.Version config = AppConfig.accessor;
        if (config.getLesson() != null && config.getMediaPlayer() != null) {
            if (!config.getLesson().getNumber().contentEquals(lesson.getNumber())) {
                new MediaPlaybackHelper().stopPlayback(this);
                config.getMediaPlayer().stop();
                config.getMediaPlayer().release();
                config.setMediaPlayer(null);
            }
        }
    }

    static void refreshLessonViews(LessoneActivity activity) {
        activity.goNextLesson();
    }

    private void loadLessonViews() {
        try {
            // This runs before any view is filled, so the stored position for this lesson is reset
            // to "0" even if later view setup fails.
            saveLessonState();

            AppConfig.Version config = AppConfig.accessor;
            // The shared lesson is switched only when a different lesson number is stored; a null
            // stored lesson is left as it is. The old player is stopped and dropped from the
            // config before the new lesson is recorded.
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

            AppUtils.loadNamedImage(coverImage2, Classes.getImageUrl(lesson.getNumber()), lesson.getNumber());
            currentTimeText.setText(new TextHelper().stripHtml(lesson.getTitle()));
            descriptionTextAlt.setText(lesson.getDescription());
            durationTextAlt2.setText(AppUtils.getSuffixText(this, lesson.getComplexity()));
            complexityTextAlt.setText(AppUtils.getSuffixText(this, lesson.getComplexity()));
            durationTextAlt.setText(AppUtils.trimTimestamp(lesson.getDuration()));
            playedText.setText(lesson.getPlayed());
            // Float.parseFloat throws on a null or non-numeric rate. The outer catch then skips
            // every remaining step, including the visibility and complexity setup below.
            ratingBar.setRating(Float.parseFloat(lesson.getRate()));
            ratingBar.setIsIndicator(true);

            AppUtils.loadNamedImage(coverImageAlt, Classes.getImageUrl(lesson.getNumber()), lesson.getNumber());
            subtitleText.setText(new TextHelper().stripHtml(lesson.getTitle()));
            authorLabel.setText(lesson.getDescription());
            durationText.setText(AppUtils.trimTimestamp(lesson.getDuration()));
            playedTextAlt.setText(lesson.getPlayed());
            ratingBarAlt.setRating(Float.parseFloat(lesson.getRate()));
            ratingBarAlt.setIsIndicator(true);

            ratingBarThird.setRating(Float.parseFloat(lesson.getRate()));
            ratingBarThird.setIsIndicator(true);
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

            // These checks run after the access branch and only ever hide views. A later check
            // overrides what an earlier one showed, so the order must be kept: access, then
            // expired token, then logged out.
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

            setupBanners();

            // Every complexity icon is reset to its empty image first. This screen is reloaded in
            // place for the next lesson, so a lower level must not inherit filled icons from the
            // one before.
            coverImage.setImageResource(DrawableIds.complexityEmpty);
            authorImage.setImageResource(DrawableIds.complexityEmpty);
            complexityIcon3.setImageResource(DrawableIds.complexityEmpty);
            complexityIconAlt1.setImageResource(DrawableIds.complexityEmptyAlt);
            complexityIconAlt2.setImageResource(DrawableIds.complexityEmptyAlt);
            badgeImage.setImageResource(DrawableIds.complexityEmptyAlt);

            // Fill one icon per complexity level, up to three
            try {
                if (lesson.getComplexity() != null && !lesson.getComplexity().isEmpty()) {
                    // For example, "2" fills the first two icons of each row, and "5" looks the
                    // same as "3". "0" or a negative value leaves all icons empty, and a
                    // non-numeric value throws. This inner try catches that, so the views set
                    // above are kept.
                    int level = Integer.parseInt(lesson.getComplexity());
                    if (level > 0) {
                        coverImage.setImageResource(DrawableIds.complexityFilled);
                        complexityIconAlt1.setImageResource(DrawableIds.complexityFilledAlt);
                        if (level >= 2) {
                            authorImage.setImageResource(DrawableIds.complexityFilled);
                            complexityIconAlt2.setImageResource(DrawableIds.complexityFilledAlt);
                        }
                        if (level >= 3) {
                            complexityIcon3.setImageResource(DrawableIds.complexityFilled);
                            badgeImage.setImageResource(DrawableIds.complexityFilledAlt);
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

    static void refreshProgressViews(LessoneActivity activity) {
        activity.hideControlPanel();
    }

    private void updateDownloadButtons() {
        try {
            // For example, lesson number "12" with an extension of ".mp3" gives getFilesDir() +
            // "/files/12.mp3". MediaPlayer.create returns null when the file is missing or cannot
            // be prepared, which selects the not-downloaded branch.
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
     * Returns true only for a non-empty chunk list in which every chunk has a number, start time,
     * end time and transcript. A null or empty list gives false.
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

    static void refreshPlaybackControls(LessoneActivity activity) {
        activity.toggleControlPanel();
    }

    private void showDownloadDialog(){
        try {
            downloadDialog = new Dialog(LessoneActivity.this);
            downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            downloadDialog.setContentView(LayoutIds.dialogDownload);
            downloadDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // The dialog cannot be cancelled by back or an outside tap, so the close button is the
            // only way to dismiss it. It is built here but not shown.
            downloadDialog.setCancelable(false);
            Button closeButton = (Button) downloadDialog.findViewById(ResourceIds.downloadCancelButton);
            dialogMessage = (TextView) downloadDialog.findViewById(ResourceIds.downloadMessage);
            dialogProgressBar = (RoundCornerProgressBar) downloadDialog.findViewById(ResourceIds.downloadProgressBar);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        downloadDialog.dismiss();
                        notificationManager.cancel(new LessonDownloadHelper().getNotificationId());
                    } catch (Exception e){
                        new FileLogger().logError(e.getMessage(), "LessoneActivity30", e);
                    }
                    // This is outside the try, so the dismissal callback still runs if dismissing
                    // or cancelling the notification fails.
                    onDownloadDismissed(LessoneActivity.this);
                }
            });
        } catch (Exception e){
            new FileLogger().logError(e.getMessage(), "LessoneActivity31", e);
        }
    }

    /**
     * Returns true only for a non-empty list in which every entry has a number and a translation.
     * A null or empty list gives false.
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

    static void refreshChunkBar(LessoneActivity activity) {
        activity.noOp();
    }

    private void setupSpeedButton(){
        try {
            // The speed button is only set up from API 23, the level where MediaPlayer playback
            // speed can be changed.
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
                        // The match uses exact float equality against the stored speed. Any value
                        // not in the list, including 1.8, falls back to 1.0.
                        if(speed == 1F){
                            currentSpeed = 1.2F;
                        } else if(speed == 1.2F){
                            currentSpeed = 1.4F;
                        }else if(speed == 1.4F){
                            currentSpeed = 1.6F;
                        }else if(speed == 1.6F){
                            currentSpeed = 1.8F;
                        }

                        nextLessonButton.setText(currentSpeed+"x");

                        AppConfig.Version config = AppConfig.accessor;
                        // The new speed is saved only while a shared player exists. Playback is
                        // stopped and restarted only if something is currently playing.
                        if(config.getMediaPlayer() !=null) {
                            Classes.preferences.setPlaybackSpeed(currentSpeed);

                            if(new MediaPlaybackHelper().isPlaying()){
                                new MediaPlaybackHelper().stopPlayback(view.getContext());

                                if(config.getLesson() != null)
                                    new MediaPlaybackHelper().startPlayback(view.getContext(), config.getLesson());

                                restartPlayback(LessoneActivity.this);
                            }
                        }
                    }
                });
            }

        } catch (Exception e){
            new FileLogger().logError(e.getMessage(), "LessoneActivity8", e);
        }

    }

    static void refreshLessonState(LessoneActivity activity) {
        activity.onPlayButtonClicked();
    }

    /**
     * The lesson is stored as JSON in preferences after its position is saved. A failure in either
     * step is logged and leaves the other as it is.
     */
    private void saveLessonState(){
        try {
            new LessonProgressStore().savePosition(this, lesson.getNumber(), "0", lesson);
            Gson gson = new Gson();
            String lessonJson = gson.toJson(lesson);
            Classes.preferences.setLessonJson(lessonJson);
        } catch (Exception e){
            new FileLogger().logError(e.getMessage(), "LessoneActivity9", e);
        }
    }

    static void refreshRatingBars(LessoneActivity activity) {
        activity.showNextGuideStep();
    }

    /**
     * Counts guides for display page "4" with status "Enabled" whose id containsId does not
     * report. A non-numeric unique id throws out of this method, because there is no catch here.
     */
    private boolean hasPendingGuides(){
        List modeList = AppUtils.parseRawGuidesD();
        List types = new ArrayList<>();
        for(Guide guide : (List<Guide>) modeList){
            if(guide.getDisplayOnPage().contentEquals("4") && guide.getStatue().contentEquals("Enabled")){
                if(!AppUtils.containsId(Integer.parseInt(guide.getUniqueId()))){
                    types.add(guide);
                }
            }
        }

        return types.size() > 0;
    }

    static void refreshChunkHighlight(LessoneActivity activity) {
        activity.buildChunkViews();
    }

    /**
     * Scheduling happens only for account status "1" or "2" and only when a non-null value is
     * returned for the email.
     */
    private void fetchTranslations(){
        try {
            String credential=  Classes.preferences.getAccountStatus();
            if(credential != null) {
                if (credential.contentEquals("1") || credential.contentEquals("2")){
                    String email = Classes.preferences.enableTrialPlan();
                    if(email != null){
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

    static void triggerTranslationFetch(LessoneActivity activity) {
        activity.fetchTranslations();
    }

    /**
     * All four download buttons are re-enabled at full opacity, and every progress and status view
     * is hidden.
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

    static void applyDownloadState(LessoneActivity activity, boolean enabled) {
        activity.loadLesson(enabled);
    }

    /**
     * Playback is stopped and the cached data cleared before setupScreen, so the screen does not
     * reuse the previous lesson's chunks. Auto start is turned off for the lesson that loads next.
     */
    private void goToNextLesson() {
        stopPlayback();
        garvoDexData = null;
        autoStartDisabled = true;
        new FileLogger().logMessage("lesson_goNext" + lesson.getNumber(), "load_lesson");
        setupScreen();
    }

    static void showStatusText(final LessoneActivity activity, final String text) {
        activity.showErrorDialog(text);
    }

    /**
     * The lock panel is checked first, so if both panels are visible only the lock link opens. The
     * activity finishes in every case.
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
            AppConfig.Version config = AppConfig.accessor;
            if(config.getLesson() != null) {
                if(new MediaPlaybackHelper().isPlaying()) {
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
     * Any touch during playback stops it and hides the chunk scroll with the transcript layout
     * collapsed. It returns false so the scroll view still handles the touch.
     */
    private boolean onScrollTouch(View view, MotionEvent event){
        try{
            AppConfig.Version config = AppConfig.accessor;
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

    static void setScrollVisible(LessoneActivity activity, boolean visible) {
        activity.updateTranscriptLayout(visible);
    }

    // Dragging highlights the bars left of the finger; releasing jumps to the last of them
    private boolean onChunkBarTouch(View view, MotionEvent event){
        try{
            isBusy = true;
            int xPos = (int)event.getX();
            int yPos = (int)event.getY();

            int index = -1;
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    for (int i=0;i<chunkBar.getChildCount();i++) {
                        View barView = chunkBar.getChildAt(i);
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
                        if (barView.getX() < xPos) {
                            index = i;
                        }
                    }
                    if(index > -1) {
                        showChunk((Chunk) garvoDexData.getGarvoDexChunks().get(index));
                    }
                    break;
            }
        } catch (Exception ex){
            new FileLogger().logError(ex.getMessage(), "LessoneActivity18", ex);
        }

        return true;
    }

    static void dispatchChunkList(LessoneActivity activity, List list) {
        activity.showChunkList(list);
    }

    /**
     * Same drag-to-seek logic as the upper chunk bar, applied to the bottom bar row. It returns
     * true so the view keeps receiving the MOVE and UP events of the gesture.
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
                        showChunk((Chunk) garvoDexData.getGarvoDexChunks().get(index));
                    }

                    break;
            }
        } catch (Exception ex){
            new FileLogger().logError(ex.getMessage(), "LessoneActivity19", ex);
        }

        return true;
    }

    static void refreshAfterLoad(LessoneActivity activity) {
        activity.showCompletedState();
    }

    static void refreshLoadingState(LessoneActivity activity) {
        activity.resetPlayIcons();
    }

    /**
     * The text is made invisible before the 300 ms fade-in, so the fade starts from hidden. The
     * callback runs only once the animation ends.
     */
    private void animateStatusText(Animator animator) {
        downloadStatusText.setVisibility(View.INVISIBLE);
        downloadStatusText.setText(getString(StringIds.downloadStatusLabel));
        downloadStatusText.setTextColor(getResources().getColor(ColorIds.downloadStatus));
        YoYo.with(Techniques.FadeIn)
                .duration(300L)
                .onEnd(new LessoneActivity$ShowIconCallback(this))
                .playOn(findViewById(ResourceIds.downloadStatus));
    }

    static void refreshDialogState(LessoneActivity activity) {
        activity.updateChunkHighlights();
    }

    /**
     * This mirrors the primary status animation for the second status text, with its own end
     * callback.
     */
    private void animateSecondaryText(Animator animator) {
        downloadStatusTextAlt.setVisibility(View.INVISIBLE);
        downloadStatusTextAlt.setText(getString(StringIds.downloadStatusLabel));
        downloadStatusTextAlt.setTextColor(getResources().getColor(ColorIds.downloadStatus));
        YoYo.with(Techniques.FadeIn)
                .duration(300L)
                .onEnd(new LessoneActivity$ShowButtonCallback(this))
                .playOn(findViewById(ResourceIds.downloadStatusAlt));
    }
}
