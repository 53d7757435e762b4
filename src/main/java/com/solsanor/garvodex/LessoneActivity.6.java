package com.solsanor.garvodex;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.home.BaseActivity;
import app.database.DatabaseDownloadHelper;
import app.resources.DrawableIds;
import app.resources.StringIds;
import app.resources2.ResourceIds;
import app.task.TaskCanceller;
import co.lujun.androidtagview.TagContainerLayout;
import com.garvodex.base.model.Chunk;
import com.garvodex.base.model.Guide;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.LessonDownloadHelper;
import com.garvodex.base.utils.MediaPlaybackHelper;
import com.garvodex.base.utils.SubscriptionPrompt;
import com.garvodex.base.utils.TextHelper;
import com.garvodex.base.utils.UiUtils;
import com.garvodex.base.utils.UserManager;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.NetworkChecker;

import app.resources.ColorIds;

import download.TaskEvent;

import guide.GuideOverlay;

import listener.ChunkActionListener;

import permission.PermissionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Lesson screen. Download events for any lesson arrive here, but only the lesson whose number
 * matches AppConfig's current lesson drives the on-screen progress widgets. Other lessons only
 * update the notification and the download record.
 */
public class LessoneActivity extends BaseActivity implements ChunkActionListener {

    /**
     * These widgets are static, so handleTaskEvent writes to whichever instance assigned them
     * last.
     */
    public static ImageView bigPlayIcon, miniPlayIcon;
    public static ProgressBar downloadProgress, downloadSpinner;
    public static TextView downloadStatusText, downloadStatusTextAlt, downloadLabel, currentTimeText2;
    public static RelativeLayout downloadButtonOne, downloadButtonTwo, downloadButtonThree, downloadButtonFour;
    private static boolean autoPlayEnabled2;
    private static Thread playbackThread;
    ImageView mainPlayIcon;
    ImageButton actionButton;
    Button actionButton2;
    ImageButton backButton;
    ImageButton downloadButton2;
    ImageButton favButton;
    TextView currentTimeText;
    TextView subtitleText;
    TextView authorLabel, authorNameText;
    LinearLayout bottomBar, controlsLayout;
    RelativeLayout lessonActionsLayout;
    TagContainerLayout tagContainer;
    ImageView badgeImage;
    PowerManager.WakeLock wakeLock;
    Dialog downloadDialog;
    ExecutorService executor;
    String audioExtension;
    boolean isNightMode, isBusy;
    GuideOverlay chunkListener = null;
    NotificationCompat.Builder notificationBuilder;
    NotificationManagerCompat dialogCallback;
    /**
     * When true, showGuides shows every enabled guide for this page again, including ones already
     * marked as seen.
     */
    public static boolean chunkLoading;
    public Lesson lesson;
    int currentIndex = 0;
    /**
     * A chunk held here is played right after its lesson's download completes without an error.
     */
    private Chunk pendingChunk;

    /**
     * This is the only place that shows "%100". The Progress branch stops at 99, so reaching 100
     * means the download really finished.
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
        // Both overlays fade out over 200 ms before their text animations start.
        YoYo.with(Techniques.FadeOut).duration(200L).onEnd(this::animateStatusText).playOn(findViewById(ResourceIds.downloadOverlay));
        YoYo.with(Techniques.FadeOut).duration(200L).onEnd(this::animateSecondaryText).playOn(findViewById(ResourceIds.downloadOverlayAlt));
    }

    /**
     * Every branch compares lesson numbers, not Lesson references, to decide whether the download
     * belongs to the lesson on screen.
     */
    private void handleTaskEvent(Lesson lesson, TaskEvent event) {
        String message;
        Exception exception;

        if (event instanceof TaskEvent.Started) {
            new FileLogger().log("onPreExecute", "LessonActivity-DownloadTask2");
            Lesson currentLesson = AppConfig.Companion.getLesson();
            Lesson downloadingLesson = LessonDownloadHelper.Companion.getCurrentDownload().getLesson();
            try {
                if (downloadingLesson.getNumber().contentEquals(currentLesson.getNumber())) {
                    dialogCallback = NotificationManagerCompat.from(AppUtils.getContext());
                    // The notification is built for the shown lesson here and for the downloading
                    // lesson in the else branch. Progress events later reuse this builder and
                    // dialogCallback.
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
                // The bar starts at 1, not 0. Progress events of 1 or less leave it at this value.
                downloadProgress.setProgress(1);
                downloadSpinner.setProgress(1);
                downloadLabel.setText("%1");
                currentTimeText2.setText("%1");
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running while the screen is off. It is tagged
                // with this class name.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
                // 300000 ms is a 5 minute timeout, so the lock lets go on its own even if the
                // release on completion is never reached.
                wakeLock.acquire(300000L);
            } catch (Exception e) {
                message = e.getMessage();
                new FileLogger().logError(message, "LessonActivity-DownloadTask2", e);
            }
        } else if (event instanceof TaskEvent.Progress) {
            Lesson currentLesson = AppConfig.Companion.getLesson();
            // Progress can arrive after the current lesson or download record has been cleared. In
            // that case nothing is updated.
            if (currentLesson == null) return;
            if (LessonDownloadHelper.Companion.getCurrentDownload() == null) return;
            Lesson downloadingLesson = LessonDownloadHelper.Companion.getCurrentDownload().getLesson();
            try {
                int currentProgress = ((TaskEvent.Progress) event).getProgress();
                if (downloadingLesson.getNumber().contentEquals(currentLesson.getNumber())) {
                    notificationBuilder.j(String.valueOf(currentProgress) + "%");
                    notificationBuilder.setProgress(100, currentProgress, false);
                    // Values of 0 and 1 update only the notification and the record, not the
                    // on-screen bar.
                    if (currentProgress > 1) {
                        // The screen stops at 99 so that "%100" stays reserved for
                        // showDownloadCompleted. For example, an event of 100 shows "%99". The
                        // notification above still gets the raw 100.
                        if (currentProgress > 99) {
                            currentProgress = 99;
                        }
                        String progressLabel = "%" + currentProgress;
                        downloadLabel.setText(progressLabel);
                        currentTimeText2.setText(progressLabel);
                        downloadProgress.setProgress(currentProgress);
                        downloadSpinner.setProgress(currentProgress);
                    }
                    // The record stores the clamped value shown on screen, as a string such as
                    // "99".
                    new DatabaseDownloadHelper().saveItem(LessoneActivity.this, lesson.getNumber(), "DOWNLOADING", "" + currentProgress, downloadingLesson);
                } else {
                    notificationBuilder.j(String.valueOf(currentProgress) + "%");
                    notificationBuilder.setProgress(100, currentProgress, false);
                    new DatabaseDownloadHelper().saveItem(LessoneActivity.this, lesson.getNumber(), "DOWNLOADING", "" + currentProgress, downloadingLesson);
                }
                // This return leaves the whole method, not just this try block. Without the
                // notification permission the visibility updates below are skipped too.
                if (PermissionHelper.checkPermission(LessoneActivity.this, Manifest.permission.POST_NOTIFICATIONS) != 0) {
                    return;
                }
                dialogCallback.notify(new LessonDownloadHelper().getNotificationId(), notificationBuilder.c());
            } catch (Exception e) {
                message = e.getMessage();
                new FileLogger().logError(message, "LessonActivity-DownloadTask3", e);
            }
            try {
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
            // A cancel with no current lesson or download record only refreshes the UI.
            if (currentLesson != null && LessonDownloadHelper.Companion.getCurrentDownload() != null) {
                Lesson downloadingLesson = LessonDownloadHelper.Companion.getCurrentDownload().getLesson();
                new FileLogger().log("onCancelled", "LessonActivity-DownloadTask");
                try {
                    if (downloadingLesson.getNumber().contentEquals(currentLesson.getNumber())) {
                        // Auto-play is switched off whichever lesson was cancelled, so a paused
                        // download never starts playback.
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
                        // A cancelled download is stored as "PAUSE" with an empty progress value.
                        // The same state is used after a failed download.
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
            // This runs whether or not anything above matched.
            refreshUi();
        } else if (event instanceof TaskEvent.Completed) {
            String str;
            Lesson currentLesson = AppConfig.Companion.getLesson();
            if (currentLesson != null && LessonDownloadHelper.Companion.getCurrentDownload() != null) {
                final Lesson downloadingLesson = LessonDownloadHelper.Companion.getCurrentDownload().getLesson();
                new FileLogger().log("onPostExecute", "LessonActivity-DownloadTask");
                // A non-null error string marks a failed download. Null means success.
                str = ((TaskEvent.Completed) event).getError();
                try {
                    // The progress notification is removed first, for success, failure and a
                    // non-matching lesson alike.
                    dialogCallback.cancel(new LessonDownloadHelper().getNotificationId());
                } catch (Exception e) {
                    exception = e;
                    new FileLogger().logError(exception.getMessage(), "LessonActivity-DownloadTask6", exception);
                }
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
                        if (str != null) {
                            // On failure the widgets switch to the error colours and backgrounds,
                            // and a retry dialog is offered for the same lesson.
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
                            new SubscriptionPrompt().showRetryDialog(this, new LessonDialogCallback(this, downloadingLesson));
                        } else {
                            new FileLogger().log("downloadCallback-" + this.lesson.getNumber(), "LessonDownload-DownloadTask");
                            // Posted to the UI thread, so it may run after the database write and
                            // player setup below.
                            runOnUiThread(() -> showDownloadCompleted(downloadingLesson));
                            // The lesson is recorded as "DONE" at "100" before reloading it, so
                            // reloadLesson and prepareMediaPlayer can see it as downloaded.
                            new DatabaseDownloadHelper().saveItem(LessoneActivity.this, downloadingLesson.getNumber(), "DONE", "100", downloadingLesson);
                            reloadLesson();
                            new FileLogger().log("3", "loadMediaPlayer");
                            prepareMediaPlayer();
                            mainPlayIcon.setImageResource(DrawableIds.playIcon);
                            bigPlayIcon.setImageResource(DrawableIds.playIcon);
                            miniPlayIcon.setImageResource(DrawableIds.playIcon);
                            // A chunk the user tapped while downloading is played only after the
                            // player has been prepared.
                            if (pendingChunk != null) {
                                playChunk(pendingChunk);
                            }
                        }
                        // The dialog dismiss and the wake lock release share this try block. An
                        // exception in either one is logged and execution continues below.
                        downloadDialog.dismiss();
                        wakeLock.release();
                    } catch (Exception e) {
                        exception = e;
                        new FileLogger().logError(exception.getMessage(), "LessonActivity-DownloadTask8", exception);
                    }
                    // These run even if the block above threw, so the download state is always
                    // cleared for the current lesson.
                    autoPlayEnabled2 = false;
                    clearDownloadState();
                } else {
                    // A download for some other lesson only produces a toast, and the on-screen
                    // widgets are left as they are.
                    AppUtils.showToast(this, "Lesson " + new TextHelper().stripHtml(downloadingLesson.getTitle()) + " download completed now you can download this lesson");
                }
            }
            refreshUi();
        }
    }

    private void resetDownloadState() {
        // The state is cleared before refreshUi so the refreshed widgets read the cleared state.
        clearDownloadState();
        refreshUi();
    }

    private void loadData() {
        try {
            // If the shared player belongs to another lesson, it is stopped and dropped first, so
            // that lesson's audio does not keep playing on this screen.
            if (!AppConfig.Companion.getLesson().getNumber().contentEquals(lesson.getNumber())) {
                new FileLogger().log("loadData reset", "loadMediaPlayer");
                new MediaPlaybackHelper().stopPlayback(LessoneActivity.this);
                AppConfig.Companion.setMediaPlayer(null);
            }

            // This path loads the audio directly. It plays either over the network or from the
            // local copy.
            if (!canAccessLesson() || new UserManager().isTokenExpired(this)) {
                loadWordsIfNeeded();
                // The local copy lives at <filesDir>/files/<lesson number><audioExtension>. For
                // example, lesson "12" with ".mp3" gives <filesDir>/files/12.mp3.
                String filePath = getFilesDir() + "/files/" + lesson.getNumber() + audioExtension;
                File audioFile = new File(filePath);
                // With no connection and no local file, the sign-out dialog is shown instead of
                // the player.
                if (new NetworkChecker(this).isConnected() || audioFile.exists()) {
                    new FileLogger().log("1", "loadMediaPlayer");
                    prepareMediaPlayer();
                } else {
                    AppUtils.showSignOutDialog(this);
                }
            } else {
                MetaDataLoader loadTask = new MetaDataLoader();
                Handler handler = new Handler();
                // The TaskCanceller is posted before the task starts, so its delay of
                // Classes.shortDelayMs counts from the start of the load.
                handler.postDelayed(new TaskCanceller(loadTask), Classes.shortDelayMs);
                // The task runs on the shared thread pool, so it does not wait behind other
                // AsyncTasks.
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                loadLesson(false);
            }
        } catch (Exception e) {
            String message = e.getMessage();
            new FileLogger().logError(message, "LessoneActivity50", e);
            // Words are still loaded after a failure, so the page is not left without them.
            loadWordsIfNeeded();
        }
    }

    private void cleanupPlayback() {
    }

    private void showGuides() {
        // Only guides for page "2" with status "Enabled" are kept. Integer.parseInt throws if a
        // unique id is not numeric.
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
                if (g.getDisplayOnPage().contentEquals("2") && g.getStatue().contentEquals("Enabled") && !AppUtils.containsId(Integer.parseInt(g.getUniqueId()))) {
                    guidesToDisplay.add(g);
                }
            }
        }
        if (guidesToDisplay.size() > 0) {
            // Guides are ordered by the numeric value of sequenceId, so "10" comes after "9". A
            // non-numeric id throws here.
            Collections.sort(guidesToDisplay, new Comparator<Guide>() {
                @Override
                public int compare(Guide a, Guide b) {
                    return Integer.valueOf(a.getSequenceId()).compareTo(Integer.valueOf(b.getSequenceId()));
                }
            });
            final LessoneActivity activity = this;
            // The overlay is built later on the UI thread, after this call returns. View positions
            // are read at that point.
            backButton.post(new Runnable() {
                @Override
                public void run() {
                    String message;
                    Exception exception;
                    try {
                        if (chunkListener != null) {
                            // Any earlier overlay is dismissed so that two guide overlays never
                            // stack.
                            chunkListener.dismiss();
                        }
                    } catch (Exception e) {
                        message = e.getMessage();
                        new FileLogger().logError(message, "LessoneActivity90", e);
                    }
                    chunkListener = new GuideOverlay(activity);
                    View.OnClickListener skipListener = AppUtils.createSkipGuideListener(chunkListener, guidesToDisplay, "lesson-1");
                    // Each guide id points at a specific view on this page
                    for (int i = 0; i < guidesToDisplay.size(); i++) {
                        Guide guide = guidesToDisplay.get(i);
                        View.OnClickListener doneListener = AppUtils.createButtonClickListener(chunkListener, guide.getUniqueId());
                        if (guide.getUniqueId().contentEquals("7")) {
                            int[] location = new int[2];
                            getLlPageGuide().getLocationOnScreen(location);
                            // Each layer is offset by the negative of its target's x position on
                            // screen.
                            chunkListener.addLayer(AppUtils.createGuideLayer(activity, guide.getTitle(), guide.getDescription(), getLlPageGuide(), skipListener, doneListener, location[0] * -1, 0, false, guidesToDisplay.size(), i + 1, false));
                        } else if (guide.getUniqueId().contentEquals("8")) {
                            // Guide 8 is shown only to users who are logged in. Guide 9 below
                            // needs lesson access.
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
                            // Guide 10 points at the fourth download button when the lesson is
                            // accessible, and at the third one otherwise.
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
                        // currentIndex is set to the number of guides selected, not to the number
                        // of layers actually added.
                        currentIndex = guidesToDisplay.size();
                        aliasRefreshRatingBars(activity);
                    } catch (Exception e) {
                        exception = e;
                        new FileLogger().logError(exception.getMessage(), "LessoneActivity91", exception);
                    }
                }
            });
        }
    }

}
