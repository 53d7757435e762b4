package com.solsanor.garvodex;

import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatSeekBar;

import app.adapter.LessonLockSliderAdapter;
import callbacks.DialogCallback;
import app.billing.BillingPlans;
import chunks.ChunkListener;
import app.esl.LessonDataLoader;
import guide.GuideOverlay;
import app.home.BaseActivity;
import app.resources.DrawableIds;
import co.lujun.androidtagview.TagContainerLayout;
import com.garvodex.base.model.GarvoDexData;
import com.garvodex.base.model.GarvoDexTranslateData;
import com.garvodex.base.model.Guide;
import com.garvodex.base.model.HomeBanner;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.GarvoDexXmlParser;
import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.MediaNotificationHelper;
import com.garvodex.base.utils.MediaPlaybackHelper;
import com.garvodex.purchase.activities.PlansActivity;
import com.garvodex.support.activities.SupportActivity;
import com.google.gson.Gson;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.NetworkChecker;
import com.makeramen.roundedimageview.RoundedImageView;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Lesson screen that loads, verifies and shows one lesson, its translation and playback. The
 * static views and flags are shared by every instance of this activity.
 */
public class LessoneActivity extends BaseActivity implements ChunkListener {
    String audioExtension;
    /**
     * Position in milliseconds passed to seekTo when the player is prepared. 0 means none, and it
     * is reset to 0 after use.
     */
    public static int lastPlayedIndex;
    ImageView coverImage;
    RoundedImageView coverImage2;
    TextView descriptionText2;
    TextView authorLabel;
    TextView subtitleText;
    TextView authorNameText;
    GarvoDexData garvoDexData;
    GarvoDexTranslateData translateData;
    List chunkItems;
    public Lesson lesson;
    ImageButton favButton,keepScreenOnButton;
    RelativeLayout seekLayout;
    AppCompatSeekBar progressSeekBar;
    TagContainerLayout tagContainer;
    Button actionButton2;
    SliderView bannerSlider;
    LinearLayout controlsLayout;
    TextView titleSmallText;
    TextView chunkDescText;
    LinearLayout bottomChunkBars;
    LinearLayout bottomBar;
    public static ImageView downloadIcon;
    public static TextView statusTextSmall;
    public static TextView percentText;
    public static RelativeLayout downloadButtonOne;
    ImageButton actionButton,listenButton;
    Button nextLessonButton;
    ImageView mainPlayIcon;
    Typeface typeface;
    ImageButton backButton;
    boolean isNightMode;
    public static ImageView miniPlayIcon;
    public static TextView currentTimeText2;
    ExecutorService executor;
    public static boolean previewMode;
    private boolean autoStartDisabled = false;
    public static boolean isBuffering;
    private static boolean active;
    private static Thread playbackThread;
    /**
     * Chunk whose start the next prepared player seeks to. Empty means none, and it is cleared
     * after use.
     */
    public static String currentChunkNumber = "";
    /**
     * Despite its name this holds the GuideOverlay built by showGuides. It is null until the first
     * one is built.
     */
    GuideOverlay chunkListener = null;
    int currentIndex = 0;

    /**
     * Reads the lesson and its translation from the preference cache or the network on the
     * executor. It then parses, verifies and shows them on the UI thread. isRefresh only controls
     * the progress dialog.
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
                    String fa_cipherText = Classes.preferences.getSetting(LessoneActivity.this, "fa_" + number, "fa_" + number);
                    String en_cipherText = Classes.preferences.getSetting(LessoneActivity.this, number, number);
                    // The cache is used only when both the translation and lesson entries are
                    // non-empty. Otherwise both are fetched, and only while connected, so offline
                    // they stay empty.
                    if (fa_cipherText != null && !fa_cipherText.isEmpty() && en_cipherText != null && !en_cipherText.isEmpty()) {
                        // cached lesson data is stored Base64-encoded and encrypted
                        String decrypted_fa_cipherText = Classes.decryptLessonData(Base64.decode(Classes.preferences.getSetting(LessoneActivity.this, "fa_" + number, "fa_" + number), Base64.DEFAULT));
                        String decrypted_en_cipherText = Classes.decryptLessonData(Base64.decode(Classes.preferences.getSetting(LessoneActivity.this, number, number), Base64.DEFAULT));
                        translate = decrypted_fa_cipherText;
                        lesson = decrypted_en_cipherText;

                    } else {
                        if (new NetworkChecker(LessoneActivity.this).isConnected()) {
                            translate = new LessonDataLoader().loadTranslation(LessoneActivity.this, number);
                            lesson = new LessonDataLoader().loadLesson(LessoneActivity.this, number);
                        }
                    }
                } catch (Exception e) {
                    // A failure here leaves translate and lesson as they were, which is empty
                    // unless already assigned. The UI thread then decides what to show from that.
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
                            // Offline with no lesson body leads to the sign-out dialog. Online, an
                            // empty body shows the status text instead.
                            if ((finalLesson == null || finalLesson.contentEquals("")) && !new NetworkChecker(LessoneActivity.this).isConnected()) {
                                AppUtils.showSignOutDialog(LessoneActivity.this);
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
                                    // getString throws when a key is missing, so a JSON body
                                    // without "code" falls into the catch below and is parsed as
                                    // lesson XML. The same happens when "description" is missing,
                                    // after the Unauthorized handling has already run.
                                    if (object.getString("code").contentEquals("Unauthorized")) {
                                        // Unauthorized closes this page, clears the shared lesson
                                        // and player, and opens the plans page only when online.
                                        // The description message below is still shown.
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
                                        // Each attempt parses the same string, and the loop
                                        // repeats only when parsing or verification throws. A
                                        // lesson that parses but fails verification breaks out at
                                        // once.
                                        while (count > 0) {
                                            try {
                                                count -= 1;
                                                garvoDexData = new GarvoDexXmlParser().parseGarvoDexData(finalLesson);
                                                if (garvoDexData != null && verifyLesson(LessoneActivity.this, garvoDexData)) {
                                                    AppConfig.accessor.setGarvoDexData(garvoDexData);
                                                    String userJson = new Gson().toJson(garvoDexData);
                                                    Classes.preferences.saveLessonJson(userJson);
                                                    if (garvoDexData.getWordlist() != null) {
                                                        showChunkList(LessoneActivity.this, garvoDexData.getWordlist());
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
                                        // A null translation leaves isVerify false and exits after
                                        // one pass. A failed verification dims and disables the
                                        // favourite button without retrying.
                                        while (countT > 0) {
                                            try {
                                                countT -= 1;
                                                if (finalTranslate != null) {
                                                    translateData = new GarvoDexXmlParser().parseGarvoDexTranslateData(finalTranslate);
                                                    if (translateData != null && verifyTranslation(LessoneActivity.this, translateData)) {
                                                        isVerify = true;
                                                        AppConfig.accessor.setGarvoDexTranslateData(translateData);
                                                        String userJson = new Gson().toJson(translateData);
                                                        Classes.preferences.saveTranslationJson(userJson);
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
                                            // An unverified translation drops only its cached
                                            // "fa_" entry. The lesson still opens below with its
                                            // transcript and play icons.
                                            if (!isVerify) {
                                                new FileLogger().logMessage("Lesson translate " + finalNumber + " not verified", "load_time");
                                                Classes.preferences.removeSetting(LessoneActivity.this, "fa_" + finalNumber);
                                            }
                                        } catch (Exception e2) {
                                            new FileLogger().logError(e2.getMessage(), "LessoneActivity79", e2);
                                        }

                                        new FileLogger().logMessage("6", "loadMediaPlayer");
                                        new FileLogger().logMessage("Lesson xml " + finalNumber + " verified", "load_time");
                                        refreshTranscript(LessoneActivity.this);
                                        refreshPlayIcons(LessoneActivity.this);
                                    } catch (Exception e2) {
                                        new FileLogger().logError(e2.getMessage(), "LessoneActivity80", e2);
                                        showStatusText(LessoneActivity.this, finalNumber);
                                        return;
                                    }
                                }

                                // A JSON error body reaches here with isXmlOk still false, so the
                                // status text is shown as well as the server's message.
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
     * A parsed lesson counts as valid only when allChunksComplete accepts it.
     */
    static boolean verifyLesson(LessoneActivity activity, GarvoDexData lessonData) {
        return activity.allChunksComplete(lessonData);
    }

    /**
     * messgae is used as the preference key. The entry under it and the one under "fa_" plus it
     * are removed; these are the keys loadLesson reads for the lesson and its translation. Support
     * closes this activity, and retry calls applyDownloadState with true.
     */
    private void showErrorDialog(String messgae){
        Classes.preferences.removeSetting(LessoneActivity.this, messgae);
        Classes.preferences.removeSetting(LessoneActivity.this, "fa_" + messgae);
        new DialogHelper().showConfirmDialog(this, new DialogCallback() {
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
     * A parsed translation counts as valid only when allChunksTranslated accepts it.
     */
    static boolean verifyTranslation(LessoneActivity activity, GarvoDexTranslateData data) {
       return activity.allChunksTranslated(data);
    }

    private void showGuides() {
        List<Guide> guides = AppUtils.parseRawGuidesD();
        List<Guide> filtered = new ArrayList<>();
        // While isBuffering is set, every enabled guide for page "4" is shown, including those
        // AppUtils.containsId reports. Otherwise those are skipped.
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
                        && !AppUtils.containsId(Integer.parseInt(guide.getUniqueId()))) {
                    filtered.add(guide);
                }
            }
        }
        if (filtered.size() > 0) {
            // The order is numeric by sequence id, so "10" comes after "9".
            Collections.sort(filtered, new Comparator<Guide>() {
                @Override
                public int compare(Guide g1, Guide g2) {
                    return Integer.valueOf(g1.getSequenceId()).compareTo(Integer.valueOf(g2.getSequenceId()));
                }
            });

            try {
                // Only one overlay is kept; the previous one is dismissed before a new one
                // replaces it.
                if (chunkListener != null) {
                    chunkListener.dismiss();
                }
            } catch (Exception e) {
                new FileLogger().logError(e.getMessage(), "LessoneActivity92", e);
            }
            chunkListener = new GuideOverlay(this);
            View.OnClickListener endListener = AppUtils.createSkipGuideListener(chunkListener, filtered, "lesson-3");
            // Guides with ids other than 12 to 18 add no layer but still count in filtered.size(),
            // which is passed as the step total.
            for (int i = 0; i < filtered.size(); i++) {
                Guide guide = filtered.get(i);
                View.OnClickListener actionButtonClickListener = AppUtils.createButtonClickListener(chunkListener, guide.getUniqueId());
                // The negated screen x of the anchor view is passed as an offset. Ids 12 and 13
                // share the same anchor.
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
                chunkListener.start();
                currentIndex = filtered.size();
                showNextGuideStep();
            } catch (Exception e) {
                // If starting the overlay fails, playback of the shared lesson starts instead,
                // when one is set.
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
            LessonLockSliderAdapter adapter = new LessonLockSliderAdapter(this);
            List<HomeBanner> allBanners = AppUtils.getShuffledLockBanners();
            for (HomeBanner item : allBanners) {
                adapter.addBanner(item);
            }
            // Banners are shown only if at least one exists. The adapter with the transform
            // animation is used only for two or more; a single banner goes through i(adapter,
            // false).
            if (adapter.getCount() > 0) {
                bannerSlider.setVisibility(View.VISIBLE);
                if (adapter.getCount() > 1) {
                    bannerSlider.setSliderAdapter(adapter);
                    bannerSlider.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
                    bannerSlider.l();
                } else {
                    bannerSlider.i(adapter, false);
                }
            } else {
                bannerSlider.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any failure while building banners hides the slider.
            new FileLogger().logError(e.getMessage(), "LessoneActivity12", e);
            bannerSlider.setVisibility(View.GONE);
        }
    }

    private void initPlayer() {
        // Example: lesson number "25" gives getFilesDir() + "/files/25" + audioExtension, a
        // "files" folder inside the app files directory.
        String filePath = getFilesDir() + "/files/" + lesson.getNumber() + audioExtension;
        File file = new File(filePath);
        if (file.exists()) {
            try {
                new FileLogger().logMessage("2", "loadMediaPlayer");
                prepareMediaPlayer();
                // A player present after preparation puts the spinner on all three play icons and
                // hides the control panel. With no player, or no local file, prepareLessonPlayback
                // takes over.
                if (AppConfig.accessor.getMediaPlayer() != null) {
                    mainPlayIcon.setImageResource(DrawableIds.spinner);
                    downloadIcon.setImageResource(DrawableIds.spinner);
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

    private void prepareMediaPlayer() {
        try {
            // If the shared lesson is null this line throws. The outer catch logs it and nothing
            // below runs, so there is no player, seek or notification.
            new FileLogger().logMessage(AppConfig.accessor.getLesson().getNumber() + "-->" + lesson.getNumber(), "loadMediaPlayer");
            new FileLogger().logMessage("loadMediaPlayer start", "loadMediaPlayer");
            String filePath = getFilesDir() + "/files/" + lesson.getNumber() + audioExtension;
            File file = new File(filePath);
            if (file.exists()) {
                // An existing shared player is kept as it is, even when it was made for another
                // lesson. A new one is created from the local file only when none exists.
                // MediaPlayer.create returns null on failure, which skips everything below.
                if (AppConfig.accessor.getMediaPlayer() == null) {
                    new FileLogger().logMessage("load new one:" + lesson.getNumber(), "loadMediaPlayer");
                    AppConfig.accessor.setMediaPlayer(MediaPlayer.create(Classes.appContext, Uri.parse(filePath)));
                }
                if (AppConfig.accessor.getMediaPlayer() != null) {
                    // The listener replaces any earlier one on the shared player, so completion
                    // updates this activity's views.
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
                            // Minutes are not wrapped into hours: 125000 ms gives "02:05" and
                            // 3725000 ms gives "62:05".
                            String time = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis), TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
                            chunkDescText.setText(time);
                            titleSmallText.setText(time);
                            // The seek bar works in milliseconds, matching getDuration.
                            progressSeekBar.setMax(duration);
                        }
                    } catch (Exception e49) {
                        new FileLogger().logError(e49.getMessage(), "LessoneActivity100", e49);
                    }

                    try {
                        // Thread.start throws if the shared thread was already started or is null.
                        // In either case the download thread is restarted rather than failing the
                        // method.
                        playbackThread.start();
                    } catch (Exception e50) {
                        new FileLogger().logError(e50.getMessage(), "LessoneActivity85", e50);
                        restartDownloadThread();
                    }
                    // Only one start position applies, in this order: an explicit position, then
                    // the start of the pending chunk, then the saved last position unless auto
                    // start is disabled. The value used is reset so it applies once.
                    if (lastPlayedIndex > 0) {
                        prepareForSeek();
                        new MediaPlaybackHelper().seekTo(lastPlayedIndex);
                        lastPlayedIndex = 0;
                    } else if (currentChunkNumber.length() > 0) {
                        prepareForSeek();
                        new MediaPlaybackHelper().seekTo(getCurrentChunkStartMillis());
                        currentChunkNumber="";
                    } else if (!autoStartDisabled) {
                        new MediaPlaybackHelper().seekToLastPosition(this);
                    }

                    // Playback starts on its own when a pending value exists; the log calls this
                    // coming from a play list.
                    if (AppUtils.hasPendingValue()) {
                        if (AppConfig.accessor.getLesson() != null) {
                            new FileLogger().logMessage("auto start because is from play list:" + lesson.getNumber(), "loadMediaPlayer");
                            new MediaPlaybackHelper().startPlayback(LessoneActivity.this, AppConfig.accessor.getLesson());
                        }
                    }
                    new MediaNotificationHelper().showMediaNotification(this, 0);
                }
            }
        } catch (Exception e51) {
            new FileLogger().logError(e51.getMessage(), "LessoneActivity86", e51);
        }
    }

}
