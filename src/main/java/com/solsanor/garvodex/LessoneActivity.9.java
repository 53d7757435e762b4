package com.solsanor.garvodex;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.RecyclerView;
import com.garvodex.base.model.GarvoDexData;
import com.garvodex.base.model.GarvoDexMetaData;
import com.garvodex.base.model.Chunk;
import com.garvodex.base.model.ChunkColor;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.GarvoDexXmlParser;
import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.MediaPlaybackHelper;
import com.garvodex.base.utils.UserManager;
import com.garvodex.support.activities.SupportTicketActivity;
import com.google.gson.Gson;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.LinkOpener;
import com.solsanor.utils.NetworkChecker;
import com.makeramen.roundedimageview.RoundedImageView;

import compat.ResourcesHelper;
import dialogs.DialogCallback;
import app.resources.DrawableIds;
import listeners.ChunkListener;
import app.esl.LessonDataLoader;
import app.resources.ColorIds;
import app.database.EventDatabaseHelper;
import app.database.LessonProgressStore;
import app.task.TaskCanceller;
import app.home.BaseActivity;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class LessoneActivity extends BaseActivity implements ChunkListener {
    /**
     * Loads the lesson's metadata off the UI thread, from the cached copy first and otherwise from
     * the network when connected. The result is parsed in onPostExecute on the UI thread.
     */
    private class MetaDataLoader extends AsyncTask {
        protected String loadMetaData(String... params) {
            try {
                // Cleared first, so if every parse attempt fails the state holds no metadata
                // rather than an earlier value.
                AppConfig.state.setGarvoDexMetaData(null);

                // The cache is stored per lesson number as Base64 text and is decoded and
                // decrypted before use.
                String metaData = Classes.preferences.readString(LessoneActivity.this, "meta_data_" + LessoneActivity.this.lesson.getNumber(), "meta_data_" + LessoneActivity.this.lesson.getNumber());
                if (metaData != null && !metaData.isEmpty()) {
                    return Classes.decryptLessonData(Base64.decode(metaData , Base64.DEFAULT));
                }
                if (new NetworkChecker(LessoneActivity.this).isConnected()) {
                    return new LessonDataLoader().loadMetadata(LessoneActivity.this, LessoneActivity.this.lesson.getNumber());
                }
            } catch (Exception ex) {
                new FileLogger().logError(ex.getMessage(), "LessoneActivity72", ex);
            }
            // Reached with no cache and no connection, or after an exception. The empty string is
            // not null, so it goes on to parsing instead of the retry dialog.
            return "";
        }

        protected void handleMetaData(String result) {
            super.onPostExecute(result);
            // Only null opens the retry dialog.
            if (result == null) {
                AppConfig.state.setClientId("123");
                new DialogHelper().hideLoading();

                new DialogHelper().showRetryDialog(LessoneActivity.this, new DialogCallback() {
                    @Override
                    public void onClose() {
                        LessoneActivity.this.finish();
                    }

                    @Override
                    public void onRetry() {
                        AsyncTask task = new MetaDataLoader();
                        // The canceller is posted before the task starts, so its delay counts from
                        // the launch of the retry.
                        new Handler().postDelayed(new TaskCanceller(task), Classes.shortDelayMs);
                        // Takes a String[] argument because doInBackground casts its parameters to
                        // String[].
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    }

                    @Override
                    public void onSupport() {
                        LessoneActivity.this.startActivity(new Intent(LessoneActivity.this, SupportTicketActivity.class));
                    }
                });
                // No parsing or subtitle refresh happens on this path. The dialog's buttons decide
                // what comes next.
                return;
            }
            // Parsing is tried up to three times; the loop stops on the first success
            int count = 3;
            while (count > 0) {
                try {
                    count--;
                    try {
                        LessoneActivity.this.garvoDexMetaData = new GarvoDexXmlParser().parseGarvoDexMetaData(result);
                        // Both the shared state and the saved JSON are written only after a
                        // successful parse.
                        AppConfig.state.setGarvoDexMetaData(LessoneActivity.this.garvoDexMetaData);
                        String metaDataJson = new Gson().toJson(LessoneActivity.this.garvoDexMetaData);
                        Classes.preferences.saveMetaData(metaDataJson);
                    } catch (Exception ex) {
                        new FileLogger().logError(ex.getMessage(), "LessoneActivity73", ex);
                        continue;
                    }
                } catch (Exception ex2) {
                    new FileLogger().logError(ex2.getMessage() , "LessoneActivity74" , ex2);
                }
                break;
            }
            // Runs whether or not parsing succeeded, and so does hiding the loading dialog.
            LessoneActivity.refreshSubtitles(LessoneActivity.this);

            new DialogHelper().hideLoading();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            new DialogHelper().showLoading(LessoneActivity.this);
        }

        @Override
        protected Object doInBackground(Object[] objArr) {
            // Callers must pass a String[], otherwise this cast throws.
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
     * Polls playback about once a second on a worker thread and posts every view change to the UI
     * thread with runOnUiThread. It runs until stop() is called.
     */
    private class PlaybackMonitor implements Runnable {
        /**
         * Atomic so a stop() from another thread is seen by the polling loop on its next check.
         */
        private AtomicBoolean stopRequested = new AtomicBoolean(false);

        public void stop() {
            this.stopRequested.set(true);
        }

        @Override
        public void run() {
            while (!this.stopRequested.get()) {
                try {
                    AppConfig.State config = AppConfig.state;
                    if (config.getMediaPlayer() != null) {
                        try {
                            if (new MediaPlaybackHelper().isPlaying()) {
                                config.setEnabled(true);
                                LessoneActivity.this.playbackStarted = true;
                                // Read on the monitor thread and captured as final, so the UI
                                // runnable uses this tick's value even if playback has moved on.
                                final int position = config.getMediaPlayer().getCurrentPosition();
                                if (LessoneActivity.this.canAccessLesson()) {
                                    LessoneActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                GarvoDexData data = LessoneActivity.this.garvoDexData;
                                                if (data == null || data.getGarvoDexChunks() == null
                                                        || LessoneActivity.this.garvoDexData.getGarvoDexChunks().isEmpty()) {
                                                    return;
                                                }
                                                LessoneActivity activity;
                                                // Integer percent of the track played, for example
                                                // 90,000 ms of 120,000 ms gives 75. position * 100
                                                // stays within int only up to 21,474,836 ms, about
                                                // 5.9 hours. A zero duration throws, which the catch
                                                // below logs, and the rest of this tick is skipped.
                                                int progressPercent = (position * 100) / AppConfig.state.getMediaPlayer().getDuration();
                                                // Start event, only within the first 5000 ms while
                                                // isSeekEnabled holds. Because of the else-if, the
                                                // start and end links never both open in the same
                                                // tick.
                                                if (LessoneActivity.isSeekEnabled(LessoneActivity.this) && position < 5000) {
                                                    LessoneActivity.setSeekEnabled(LessoneActivity.this, false);
                                                    activity = LessoneActivity.this;
                                                    LinkOpener.openLink(activity, "avc_lesson_start", activity.lesson.getNumber());
                                                } else if (LessoneActivity.isAutoPlayEnabled(LessoneActivity.this) && progressPercent >= 82) {
                                                    LessoneActivity.setAutoScrollEnabled(LessoneActivity.this, false);
                                                    activity = LessoneActivity.this;
                                                    LinkOpener.openLink(activity, "avc_lesson_end", activity.lesson.getNumber());
                                                }
                                                // The completion record needs a logged-in user and
                                                // at least 82 % played. The event time is the
                                                // current epoch time in milliseconds, as a string.
                                                if ((new UserManager().isLoggedIn(AppUtils.getContext())) && LessoneActivity.isRepeatEnabled(LessoneActivity.this) && progressPercent >= 82) {
                                                    LessoneActivity.setHighlightEnabled(LessoneActivity.this, false);
                                                    new EventDatabaseHelper().saveReminderEvent(LessoneActivity.this, "lesson_done", String.valueOf(new Date().getTime()), LessoneActivity.this.lesson.getNumber());
                                                    AppUtils.requestInAppReview(LessoneActivity.this, false);
                                                    LessoneActivity.triggerTranslationFetch(LessoneActivity.this);
                                                }
                                                LessonProgressStore progressStore = new LessonProgressStore();
                                                activity = LessoneActivity.this;
                                                // The position is saved every tick, about once a
                                                // second while playing, as a millisecond string.
                                                progressStore.updatePosition(activity, activity.lesson.getNumber(), String.valueOf(position));
                                                new DialogHelper().hideLoading();
                                                LessoneActivity.this.playIcon.setImageResource(DrawableIds.playingIcon);
                                                LessoneActivity.playerPlayIcon.setImageResource(DrawableIds.playingIcon);
                                                TimeUnit unit = TimeUnit.MILLISECONDS;
                                                // Formats minutes and seconds with no hour field,
                                                // e.g. 125,000 ms gives "02:05". Minutes are not
                                                // wrapped, so 3,725,000 ms gives "62:05".
                                                String formattedTime = String.format("%02d:%02d", new Object[]{Long.valueOf(unit.toMinutes((long) position)), Long.valueOf(unit.toSeconds((long) position) - TimeUnit.MINUTES.toSeconds(unit.toMinutes((long) position)))});
                                                LessoneActivity.this.currentTimeText.setText(formattedTime);
                                                int i = 0;
                                                for (Chunk garvoDexChunk : LessoneActivity.this.garvoDexData.getGarvoDexChunks()) {
                                                    // Chunk times are written as "HH:MM:SS,mmm"
                                                    String[] startSplit = garvoDexChunk.getStartTime().split(",");
                                                    String[] startHMS = startSplit[0].split(":");
                                                    // Worked value: "00:01:02,500" gives (0*3600 + 1*60
                                                    // + 2) * 1000 + 500 = 62,500 ms. The part after the
                                                    // comma is added as written, so "5" counts as 5 ms.
                                                    // A malformed time throws, and the highlight update
                                                    // for this tick stops.
                                                    int startTime = ((((Integer.valueOf(startHMS[0]).intValue() * 3600) + (Integer.valueOf(startHMS[1]).intValue() * 60)) + Integer.valueOf(startHMS[2]).intValue()) * 1000) + Integer.parseInt(startSplit[1]);
                                                    String[] endSplit = garvoDexChunk.getEndTime().split(",");
                                                    String[] endHMS = endSplit[0].split(":");
                                                    int endTime = ((((Integer.valueOf(endHMS[0]).intValue() * 3600) + (Integer.valueOf(endHMS[1]).intValue() * 60)) + Integer.valueOf(endHMS[2]).intValue()) * 1000) + Integer.parseInt(endSplit[1]);
                                                    // Both bounds are inclusive, so on a shared boundary
                                                    // the earlier chunk wins. i is the index of the
                                                    // matching chunk because the match branch returns.
                                                    // If no chunk contains the position, no view is
                                                    // restyled this tick.
                                                    if (position < startTime || position > endTime) {
                                                        i++;
                                                    } else {
                                                        LessoneActivity.selectChunkIndex(LessoneActivity.this, i);
                                                        // Every child must be a TextView whose tag's
                                                        // toString() equals a chunk number. A null tag or
                                                        // another view type throws and ends this tick's
                                                        // update.
                                                        for (int j = 0; j < LessoneActivity.this.chunkTextLayout.getChildCount(); j++) {
                                                            final TextView childAt = (TextView) LessoneActivity.this.chunkTextLayout.getChildAt(j);
                                                            if (childAt.getTag().toString().contentEquals(garvoDexChunk.getNumber())) {
                                                                String text = childAt.getText().toString();
                                                                // Scrolls only when the current chunk's text
                                                                // changes, not on every one-second tick, so the user
                                                                // can scroll freely between chunk changes.
                                                                // lastChunkText must be non-null before monitoring
                                                                // starts because contentEquals is called on it.
                                                                if (!LessoneActivity.this.lastChunkText.contentEquals(text)) {
                                                                    LessoneActivity.this.lastChunkText = text;
                                                                    LessoneActivity.this.currentChunk = garvoDexChunk;
                                                                    // Posted to the view queue, and childAt.getTop() is
                                                                    // read when the runnable runs rather than now.
                                                                    LessoneActivity.this.chunkTextScroll.post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            LessoneActivity.this.chunkTextScroll.scrollTo(0, childAt.getTop());
                                                                        }
                                                                    });
                                                                }
                                                                childAt.setTypeface(LessoneActivity.this.boldTypeface);
                                                                // Dark mode marks the current chunk by text colour
                                                                // and light mode by background. Each branch changes
                                                                // only its own attribute.
                                                                if (LessoneActivity.this.darkMode) {
                                                                    childAt.setTextColor(Color.parseColor("#fff2db"));
                                                                } else {
                                                                    childAt.setBackgroundColor(Color.parseColor("#fff2db"));
                                                                }
                                                            } else {
                                                                childAt.setTypeface(LessoneActivity.this.normalTypeface);
                                                                boolean find = false;
                                                                // The first ChunkColor whose chunk id matches the
                                                                // tag sets the background. Without a match the
                                                                // theme's chunkBackground colour is used. A colour
                                                                // string Color.parseColor rejects throws and stops
                                                                // this tick.
                                                                for (Object item : LessoneActivity.this.chunkColors) {
                                                                    ChunkColor color = (ChunkColor) item;
                                                                    if (color.getIdChunk().contentEquals(childAt.getTag().toString())) {
                                                                        childAt.setBackgroundColor(Color.parseColor(color.getColor()));
                                                                        find = true;
                                                                        break;
                                                                    }
                                                                }
                                                                if (!find) {
                                                                    childAt.setBackgroundColor(ResourcesHelper.getColor(LessoneActivity.this.getResources(), ColorIds.chunkBackground, LessoneActivity.this.getTheme()));
                                                                }
                                                            }
                                                        }
                                                        // The translation panel only switches typeface. Its
                                                        // backgrounds are not recoloured.
                                                        for (int j = 0; j < LessoneActivity.this.translationLayout.getChildCount(); j++) {
                                                            final TextView childAt = (TextView) LessoneActivity.this.translationLayout.getChildAt(j);
                                                            if (childAt.getTag().toString().contentEquals(garvoDexChunk.getNumber())) {
                                                                String text = childAt.getText().toString();
                                                                if (!LessoneActivity.this.lastTranslationText.contentEquals(text)) {
                                                                    LessoneActivity.this.lastTranslationText = text;
                                                                    LessoneActivity.this.currentChunk = garvoDexChunk;
                                                                    LessoneActivity.this.translationScroll.post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            LessoneActivity.this.translationScroll.scrollTo(0, childAt.getTop());
                                                                        }
                                                                    });
                                                                }
                                                                childAt.setTypeface(LessoneActivity.this.boldTypeface);
                                                            } else {
                                                                childAt.setTypeface(LessoneActivity.this.normalTypeface);
                                                            }
                                                        }
                                                        for (int j = 0; j < LessoneActivity.this.fullTextLayout.getChildCount(); j++) {
                                                            final TextView childAt = (TextView) LessoneActivity.this.fullTextLayout.getChildAt(j);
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
                                                                    childAt.setBackgroundColor(ResourcesHelper.getColor(LessoneActivity.this.getResources(), ColorIds.chunkBackground, LessoneActivity.this.getTheme()));
                                                                }
                                                            } else {
                                                                String text = childAt.getText().toString();
                                                                if (!LessoneActivity.this.lastFullText.contentEquals(text)) {
                                                                    LessoneActivity.this.lastFullText = text;
                                                                    LessoneActivity.this.fullTextScroll.post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            LessoneActivity.this.fullTextScroll.scrollTo(0, childAt.getTop());
                                                                        }
                                                                    });
                                                                    // Called only when the full-text panel moves to a
                                                                    // new chunk.
                                                                    LessoneActivity.setScrollVisible(LessoneActivity.this, true);
                                                                }
                                                                childAt.setTypeface(LessoneActivity.this.boldTypeface);
                                                                if (LessoneActivity.this.darkMode) {
                                                                    childAt.setTextColor(Color.parseColor("#fff2db"));
                                                                } else {
                                                                    childAt.setBackgroundColor(Color.parseColor("#fff2db"));
                                                                }
                                                            }
                                                        }
                                                        return;
                                                    }
                                                }
                                            } catch (Exception ex2) {
                                                new FileLogger().logError(ex2.getMessage(), "LessoneActivity62", ex2);
                                            }
                                        }
                                    });
                                } else {
                                    // Without lesson access only the position, locked play icon,
                                    // seek bar and time are updated, with no chunk highlighting.
                                    LessoneActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LessonProgressStore progressStore = new LessonProgressStore();
                                            LessoneActivity activity = LessoneActivity.this;
                                            progressStore.updatePosition(activity, activity.lesson.getNumber(), String.valueOf(position));
                                            new DialogHelper().hideLoading();
                                            LessoneActivity.lockedPlayIcon.setImageResource(DrawableIds.playingIcon);
                                            // Progress is set in milliseconds, so the seek bar's
                                            // range must be in milliseconds too.
                                            LessoneActivity.this.seekBar.setProgress(position);
                                            TimeUnit unit = TimeUnit.MILLISECONDS;
                                            String formattedTime = String.format("%02d:%02d", new Object[]{Long.valueOf(unit.toMinutes((long) position)), Long.valueOf(unit.toSeconds((long) position) - TimeUnit.MINUTES.toSeconds(unit.toMinutes((long) position)))});
                                            LessoneActivity.this.lockedCurrentTimeText.setText(formattedTime);
                                        }
                                    });
                                }
                            } else {
                                // While the player exists but is not playing, the loading state is
                                // refreshed on each one-second tick.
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
                        // The same refresh runs when no player exists yet, so the loop keeps
                        // polling until one appears.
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
                    // The sleep sits outside the work's try, so a failed tick still waits 1000 ms
                    // before polling again. An interrupt is only logged, and only stop() ends the
                    // loop.
                    Thread.sleep(1000);
                } catch (Exception ex2) {
                    new FileLogger().logError(ex2.getMessage(), "LessoneActivity66", ex2);
                }
            }
        }
    }

    public static int globalIndex;
    public static boolean sessionFlag;
    public static boolean resumeFlag;
    private static boolean initFlag = false;
    public static ImageView playerPlayIcon;
    public static ImageView lockedPlayIcon;
    ImageView playIcon;
    AppCompatSeekBar seekBar;
    LinearLayout chunkTextLayout;
    RecyclerView recyclerView;
    ScrollView chunkTextScroll;
    RelativeLayout topPanel;
    RelativeLayout bottomPanel;
    RelativeLayout overlayPanel;
    LinearLayout optionsLayout;
    LinearLayout actionsLayout;
    TextView titleText;
    ScrollView translationScroll;
    LinearLayout translationLayout;
    Chunk currentChunk;
    GarvoDexMetaData garvoDexMetaData;
    GarvoDexData garvoDexData;
    ImageButton menuButton;
    TextView headerText;
    Typeface normalTypeface;
    Typeface boldTypeface;
    List chunkColors;
    Button actionButton;
    ScrollView fullTextScroll;
    RoundedImageView coverImage;
    LinearLayout fullTextLayout;
    TextView lessonNameText;
    TextView lessonNumberText;
    ImageButton settingsButton;
    TextView durationText;
    TextView currentTimeText;
    TextView lockedCurrentTimeText;
    LinearLayout bottomBar;
    public Lesson lesson;
    RelativeLayout rootLayout;
    /**
     * Text last scrolled to in each panel, compared on every tick so a panel scrolls only when its
     * current chunk changes.
     */
    String lastChunkText;
    String lastTranslationText;
    String lastFullText;
    boolean playbackStarted = false;
    boolean darkMode = false;
    ExecutorService executor;
}
