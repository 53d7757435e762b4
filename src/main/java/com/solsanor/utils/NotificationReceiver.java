/*
 * Handles playback commands sent from a notification, chosen by the "stat" string extra of each
 * broadcast. onReceive clears notifications for "stopDownload" and "close". When no player exists
 * it starts the last lesson, downloading the audio first with a progress notification if the file
 * is missing. Otherwise it toggles play and pause, or seeks to the previous or next timed chunk;
 * with no chunks it falls back to a fixed seek step or a background text load. Playback state is
 * shared through static fields of PlaybackState, while the action, context and notification fields
 * set in onReceive are read later by listeners, DescriptionTask and handleTransportAction.
 */
package com.solsanor.utils;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.garvodex.base.model.GarvoDexData;
import com.garvodex.base.model.Chunk;
import com.garvodex.base.model.Lesson;
import com.solsanor.garvodex.MainActivity;

import java.io.File;
import java.util.List;

import ge.JsonParser;

import k5.AppInitializer;
import k5.PositionRestorer;

import m5.ChunkParser;
import com.garvodex.base.utils.FileLogger;
import m5.FeatureFlags;
import m5.StatsTracker;

import org.json.JSONObject;

import te.DownloadTask;
import te.PlaybackState;

import we.DownloadListener;

import ze.LessonRepository;
import ze.PlaybackNotifier;
import ze.PlayerUtils;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Holds the "stat" extra of the latest broadcast; handleTransportAction reads it after
     * DescriptionTask finishes, so it must be set by onReceive before any task is started.
     */
    private String action;
    Context context;

    /**
     * Set only in onReceive just before a download starts, and read by that download's progress
     * and completion callbacks; they stay null when no download was started by this instance.
     */
    NotificationCompat.Builder notificationBuilder;
    NotificationManagerCompat notificationManager;

    /**
     * Static so the guard spans receiver instances: a broadcast arriving while a download runs
     * sees true and does not start a second one; only the download's onComplete clears it.
     */
    private static boolean downloadInProgress;

    /**
     * Static forwarders let the anonymous completion listeners and the inner task call private
     * methods on a given receiver instance.
     */
    static void onPlaybackComplete(NotificationReceiver r) { r.syncCurrentLesson(); }
    static void onTransportAction(NotificationReceiver r) { r.handleTransportAction(); }
    static void setDownloadInProgress(boolean v) { downloadInProgress = v; }

    /**
     * Picks the lesson that follows the one just finished, then starts the text load for it. A
     * stored next-lesson number of "0" means advancing by number within MainActivity.lessonList;
     * any other value is looked up in the course named by the stored course key. Any exception,
     * such as a number with no digits, is logged and skips the text load.
     */
    private void syncCurrentLesson() {
        Lesson lesson = PlaybackState.currentLesson;
        try {
            String lessonNum = PlaybackState.preferenceStore.getNextLessonNumber();
            if (lessonNum.contentEquals("0")) {
                // Move on to the first listed lesson numbered after the current one
                List<Lesson> lessons = MainActivity.lessonList;
                // Non-digits are stripped before comparing, e.g. "L-3" becomes 3; with listed
                // numbers "L-1", "L-4", "L-2" the loop picks "L-4", the first larger in list
                // order. If none is larger, currentLesson stays as it was.
                String cur = lesson.getNumber().replaceAll("\\D+", "");
                for (Lesson l : lessons) {
                    if (Integer.parseInt(l.getNumber().replaceAll("\\D+", "")) > Integer.parseInt(cur)) {
                        PlaybackState.currentLesson = l;
                        break;
                    }
                }
            } else {
                String id = PlaybackState.preferenceStore.getCourseKey();
                Lesson found = PlayerUtils.findLesson(LessonRepository.getCourseId(id), LessonRepository.getCourseName(id), lessonNum);
                if (found != null) {
                    PlaybackState.currentLesson = found;
                    LessonRepository.saveCurrentNumber(id, lesson.getNumber());
                }
            }
            // Runs in both branches, including when no following lesson was found.
            startDescriptionTask();
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "NotificationReceiver15", e);
        }
    }

    /**
     * A new task is built per call because an AsyncTask instance can execute only once; nothing
     * starts when PlayerUtils reports the text already loaded.
     */
    private void startDescriptionTask() {
        if (!PlayerUtils.isDescriptionLoaded()) {
            DescriptionTask t = new DescriptionTask();
            t.execute();
        }
    }

    /**
     * Loads the current lesson's texts off the main thread: doInBackground returns the main text
     * and leaves the secondary text in content, and onPostExecute parses both on the main thread.
     */
    private class DescriptionTask extends AsyncTask<String, Integer, String> {
        String content = "";
        String lessonNumber = "";

        protected String doInBackground(String... sUrl) {
            try {
                lessonNumber = PlaybackState.currentLesson.getNumber();
                // With the offline flag on and a connection reported, both texts come from
                // PlaybackState's offline loaders and the stored preference entries are not read.
                if (FeatureFlags.instance.isOfflineEnabled()) {
                    NetworkChecker checker = new NetworkChecker(PlayerUtils.getAppContext());
                    if (checker.isConnected()) {
                        content = PlaybackState.loadOfflineContent(lessonNumber);
                        return PlaybackState.loadOfflineDescription(lessonNumber);
                    }
                }
                String output = "";
                // Each stored entry is Base64-decoded, then passed to PlaybackState.decodeText;
                // the "fa_"-prefixed entry fills content and the bare lesson-number entry becomes
                // the return value. A missing entry leaves the empty string.
                if (PlaybackState.preferenceStore.readValue(PlayerUtils.getAppContext(), "fa_" + lessonNumber, "fa_" + lessonNumber) != null)
                    content = PlaybackState.decodeText(Base64.decode(PlaybackState.preferenceStore.readValue(PlayerUtils.getAppContext(), "fa_" + lessonNumber, "fa_" + lessonNumber), Base64.DEFAULT));
                if (PlaybackState.preferenceStore.readValue(PlayerUtils.getAppContext(), lessonNumber, lessonNumber) != null)
                    output = PlaybackState.decodeText(Base64.decode(PlaybackState.preferenceStore.readValue(PlayerUtils.getAppContext(), lessonNumber, lessonNumber), Base64.DEFAULT));
                return output;
            } catch (Exception e) {
                new FileLogger().logError(e.getMessage(), "NotificationReceiver9", e);
                // A failure yields "", which onPostExecute cannot parse either way; both resulting
                // errors are logged.
                return "";
            }
        }

        /**
         * Tries the result first as a JSON object and shows its "description" value as a toast. If
         * that fails, the result is parsed as chunk data into garvoDexData and
         * handleTransportAction replays the stored action, so a prev or next press that triggered
         * the load is carried out once chunks exist. content is parsed separately whichever branch
         * ran.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            new StatsTracker().track();
            try {
                JSONObject jsonTranscript = new JSONObject(result);
                PlayerUtils.showToast(PlayerUtils.getAppContext(), jsonTranscript.getString("description"));
            } catch (Exception e) {
                new FileLogger().logError(e.getMessage(), "NotificationReceiver10", e);
                try {
                    PlaybackState.garvoDexData = new ChunkParser().parse(result);
                    NotificationReceiver.onTransportAction(NotificationReceiver.this);
                } catch (Exception ex) {
                    new FileLogger().logError(ex.getMessage(), "NotificationReceiver11", ex);
                }
            }
            try {
                PlaybackState.descriptionData = new ChunkParser().parseDescription(content);
            } catch (Exception ex) {
                new FileLogger().logError(ex.getMessage(), "NotificationReceiver12", ex);
            }
        }
    }

    // Chunk times are "HH:MM:SS,mmm" and are converted to milliseconds before seeking
    private void handleTransportAction() {
        // Replays the last stored action: "prev" and "next" seek to the start of the chunk before
        // or after the one holding the current position; any other action toggles playback and
        // calls PlaybackNotifier.update with 1 after pausing or 0 after playing.
        String act = action;
        if (act.contentEquals("prev")) {
            MediaPlayer mp = PlaybackState.mediaPlayer;
            if (mp == null) return;
            try {
                int t = mp.getCurrentPosition();
                for (int i = 0; i < PlaybackState.garvoDexData.getGarvoDexChunks().size(); i++) {
                    Chunk chunk = PlaybackState.garvoDexData.getGarvoDexChunks().get(i);
                    String[] parts;
                    String[] nums;
                    String startTime = chunk.getStartTime();
                    parts = startTime.split(",");
                    nums = parts[0].split(":");
                    // Worked example: "01:02:03,450" splits into "01:02:03" and "450", giving
                    // (3600 + 120 + 3) * 1000 + 450 = 3723450 ms. The part after the comma is read
                    // as a plain integer, so ",45" adds 45 ms.
                    int begin = (Integer.valueOf(nums[0]) * 3600 + Integer.valueOf(nums[1]) * 60 + Integer.valueOf(nums[2])) * 1000 + Integer.parseInt(parts[1]);
                    String[] ends = chunk.getEndTime().split(",");
                    nums = ends[0].split(":");
                    int end = (Integer.valueOf(nums[0]) * 3600 + Integer.valueOf(nums[1]) * 60 + Integer.valueOf(nums[2])) * 1000 + Integer.parseInt(ends[1]);
                    // Both bounds are inclusive; a position in a gap between chunks matches none
                    // and nothing happens, and a position on a shared boundary matches the earlier
                    // chunk.
                    if (t >= begin && t <= end) {
                        // In the first chunk there is no predecessor, so the press neither seeks
                        // nor resumes.
                        if (i > 0) {
                            String[] s = PlaybackState.garvoDexData.getGarvoDexChunks().get(i - 1).getStartTime().split(",");
                            String[] n = s[0].split(":");
                            PlayerUtils.seekTo((Integer.valueOf(n[0]) * 3600 + Integer.valueOf(n[1]) * 60 + Integer.valueOf(n[2])) * 1000 + Integer.parseInt(s[1]));
                            // Resumes if paused, so a successful seek from the notification leaves
                            // audio playing.
                            if (!PlaybackState.mediaPlayer.isPlaying()) PlayerUtils.play();
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                new FileLogger().logError(e.getMessage(), "NotificationReceiver7", e);
            }
        } else if (act.contentEquals("next")) {
            MediaPlayer mp = PlaybackState.mediaPlayer;
            if (mp == null) return;
            try {
                int t = mp.getCurrentPosition();
                for (int i = 0; i < PlaybackState.garvoDexData.getGarvoDexChunks().size(); i++) {
                    Chunk chunk = PlaybackState.garvoDexData.getGarvoDexChunks().get(i);
                    String[] parts;
                    String[] nums;
                    String startTime = chunk.getStartTime();
                    parts = startTime.split(",");
                    nums = parts[0].split(":");
                    int begin = (Integer.valueOf(nums[0]) * 3600 + Integer.valueOf(nums[1]) * 60 + Integer.valueOf(nums[2])) * 1000 + Integer.parseInt(parts[1]);
                    String[] ends = chunk.getEndTime().split(",");
                    nums = ends[0].split(":");
                    int end = (Integer.valueOf(nums[0]) * 3600 + Integer.valueOf(nums[1]) * 60 + Integer.valueOf(nums[2])) * 1000 + Integer.parseInt(ends[1]);
                    if (t >= begin && t <= end) {
                        // In the last chunk there is no successor, so the press is ignored.
                        if (i < PlaybackState.garvoDexData.getGarvoDexChunks().size() - 1) {
                            String[] s = PlaybackState.garvoDexData.getGarvoDexChunks().get(i + 1).getStartTime().split(",");
                            String[] n = s[0].split(":");
                            PlayerUtils.seekTo((Integer.valueOf(n[0]) * 3600 + Integer.valueOf(n[1]) * 60 + Integer.valueOf(n[2])) * 1000 + Integer.parseInt(s[1]));
                            if (!PlaybackState.mediaPlayer.isPlaying()) PlayerUtils.play();
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                new FileLogger().logError(e.getMessage(), "NotificationReceiver8", e);
            }
        } else {
            MediaPlayer mp = PlaybackState.mediaPlayer;
            if (mp != null) {
                if (mp.isPlaying()) {
                    PlayerUtils.pause();
                    PlaybackNotifier.update(context, 1);
                } else {
                    PlayerUtils.play();
                    PlaybackNotifier.update(context, 0);
                }
            }
        }
    }

    /**
     * Builds the download for the lesson and stores it in PlaybackState.downloadTask; its
     * callbacks depend on notificationBuilder and notificationManager, which onReceive sets before
     * calling this.
     */
    private void startDownload(Context context, Lesson lesson) {
        PlaybackState.downloadTask = new DownloadTask(context, lesson, new DownloadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress) {
                // Progress 42, for example, shows "42%" and a bar at 42 of 100 under notification
                // id 10. Without POST_NOTIFICATIONS the builder is still updated but nothing is
                // posted.
                notificationBuilder.setContentText("" + progress + "%");
                notificationBuilder.setProgress(100, progress, false);
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                    return;
                notificationManager.notify(10, notificationBuilder.build());
            }

            @Override
            public void onComplete(String errorMessage) {
                try {
                    // Removing the progress notification and clearing the flag first lets a later
                    // broadcast start a new download even if the steps below throw.
                    notificationManager.cancel(10);
                    NotificationReceiver.setDownloadInProgress(false);
                    // Rebuilt with the same filesDir + "/files/" + number + ".m4a" pattern that
                    // onReceive checks for existence.
                    String storagePath = PlayerUtils.getAppContext().getFilesDir() + "/files/" + PlaybackState.currentLesson.getNumber() + ".m4a";
                    if (errorMessage != null) {
                        PlayerUtils.showToast(PlayerUtils.getAppContext(), "Problem with download retry");
                        try {
                            File f = new File(storagePath);
                            // Deleting a partial file makes the next broadcast's existence check
                            // in onReceive start a fresh download instead of playing an incomplete
                            // file.
                            if (f.exists()) f.delete();
                        } catch (Exception e) {
                            new FileLogger().logError(e.getMessage(), "NotificationReceiver13", e);
                        }
                    } else {
                        // Wires the same completion listener as onReceive, so the end of a lesson
                        // is handled alike whether it was just downloaded or already stored.
                        PlaybackState.mediaPlayer = MediaPlayer.create(PlayerUtils.getAppContext(), Uri.parse(storagePath));
                        PlaybackState.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) { NotificationReceiver.onPlaybackComplete(NotificationReceiver.this); }
                        });
                        PlayerUtils.play();
                        PlaybackNotifier.update(PlayerUtils.getAppContext(), 0);
                        PlayerUtils.refreshDisplay();
                    }
                } catch (Exception e) {
                    new FileLogger().logError(e.getMessage(), "NotificationReceiver14", e);
                    PlayerUtils.showToast(PlayerUtils.getAppContext(), "Problem with download retry");
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onRetry() {
            }
        }, false);
    }

    /**
     * Uses the context stored by the latest onReceive call.
     */
    boolean hasNetworkAccess() {
        return new NetworkChecker(context).isConnected();
    }

    /**
     * Entry point for each notification broadcast. "stopDownload" and "close" are handled before
     * anything else. With no player, every other action is ignored and the last lesson is started
     * instead; otherwise the action is dispatched. Failures not caught deeper are logged and
     * notification id 1 is cancelled.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            this.context = context;
            // Missing extras or a missing "stat" throws here, landing in the outer catch that
            // cancels notification id 1.
            action = intent.getExtras().getString("stat");
            if (action.contentEquals("stopDownload")) {
                try {
                    // cancelAll clears the download progress notification as well as the others.
                    PlaybackState.stop();
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                } catch (Exception e) {
                    new FileLogger().logError(e.getMessage(), "NotificationReceiver1", e);
                }
                return;
            }
            if (action.contentEquals("close")) {
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                return;
            }
            // With no player the broadcast's own action is not applied: the app is initialized and
            // the last lesson is rebuilt from its stored JSON and played from its file.
            if (PlaybackState.mediaPlayer == null) {
                PlaybackState.appContext = context;
                new AppInitializer().init(context);
                String json = PlaybackState.preferenceStore.getLastLessonJson();
                Lesson lesson = new JsonParser().parse(json, Lesson.class);
                PlaybackState.currentLesson = lesson;
                String storagePath = context.getFilesDir() + "/files/" + lesson.getNumber() + ".m4a";
                File mediaFile = new File(storagePath);
                if (!mediaFile.exists()) {
                    // A missing file returns without playback either way; playback then starts
                    // from the download's onComplete, and a second broadcast during the download
                    // does nothing here.
                    if (!downloadInProgress) {
                        downloadInProgress = true;
                        notificationManager = NotificationManagerCompat.from(context);
                        notificationBuilder = PlayerUtils.createNotificationBuilder(context, PlaybackState.currentLesson);
                        startDownload(context, PlaybackState.currentLesson);
                    }
                    return;
                }
                PlaybackState.mediaPlayer = MediaPlayer.create(PlayerUtils.getAppContext(), Uri.parse(storagePath));
                PlaybackState.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) { NotificationReceiver.onPlaybackComplete(NotificationReceiver.this); }
                });
                try {
                    // Only a positive saved position is used, so 0 starts from the beginning; a
                    // failed restore is logged and playback still starts.
                    int saved = new PositionRestorer().restore(context, lesson);
                    if (saved > 0) PlayerUtils.seekTo(saved);
                } catch (Exception e2) {
                    new FileLogger().logError(e2.getMessage(), "NotificationReceiver2", e2);
                }
                PlayerUtils.play();
                PlaybackNotifier.update(context, 0);
            } else if (action.contentEquals("pause") || action.contentEquals("play")) {
                MediaPlayer mp = PlaybackState.mediaPlayer;
                if (mp == null) return;
                // "pause" and "play" both toggle on the player's actual state; the early return
                // after pausing keeps update(0) for the play path only.
                if (mp.isPlaying()) {
                    PlayerUtils.pause();
                    PlaybackNotifier.update(context, 1);
                    return;
                } else {
                    PlayerUtils.play();
                }
                PlaybackNotifier.update(context, 0);
            } else if (action.contentEquals("prev")) {
                MediaPlayer mp = PlaybackState.mediaPlayer;
                if (mp == null) return;
                try {
                    int t = mp.getCurrentPosition();
                    GarvoDexData data = PlaybackState.garvoDexData;
                    // With no chunks and a connection, the text load runs and onPostExecute
                    // replays "prev" through handleTransportAction. Offline it steps back by
                    // PlaybackState.seekStep ms: with a step of 5000, position 12000 seeks to
                    // 7000. The result is not clamped at zero.
                    if (data == null || data.getGarvoDexChunks().size() <= 0) {
                        if (hasNetworkAccess()) {
                            startDescriptionTask();
                            return;
                        }
                        PlayerUtils.seekTo(t - PlaybackState.seekStep);
                        if (!PlaybackState.mediaPlayer.isPlaying()) PlayerUtils.play();
                    } else {
                        for (int i = 0; i < PlaybackState.garvoDexData.getGarvoDexChunks().size(); i++) {
                            Chunk chunk = PlaybackState.garvoDexData.getGarvoDexChunks().get(i);
                            String[] parts;
                            String[] nums;
                            String startTime = chunk.getStartTime();
                            parts = startTime.split(",");
                            nums = parts[0].split(":");
                            int begin = (Integer.valueOf(nums[0]) * 3600 + Integer.valueOf(nums[1]) * 60 + Integer.valueOf(nums[2])) * 1000 + Integer.parseInt(parts[1]);
                            String[] ends = chunk.getEndTime().split(",");
                            nums = ends[0].split(":");
                            int end = (Integer.valueOf(nums[0]) * 3600 + Integer.valueOf(nums[1]) * 60 + Integer.valueOf(nums[2])) * 1000 + Integer.parseInt(ends[1]);
                            if (t >= begin && t <= end) {
                                if (i > 0) {
                                    String[] s = PlaybackState.garvoDexData.getGarvoDexChunks().get(i - 1).getStartTime().split(",");
                                    String[] n = s[0].split(":");
                                    PlayerUtils.seekTo((Integer.valueOf(n[0]) * 3600 + Integer.valueOf(n[1]) * 60 + Integer.valueOf(n[2])) * 1000 + Integer.parseInt(s[1]));
                                    if (!PlaybackState.mediaPlayer.isPlaying()) PlayerUtils.play();
                                }
                                // Returns once the matching chunk is handled; a position in no
                                // chunk falls through to the return after the loop, so the text
                                // load below runs only after an exception.
                                return;
                            }
                        }
                    }
                    return;
                } catch (Exception e3) {
                    new FileLogger().logError(e3.getMessage(), "NotificationReceiver3", e3);
                }
                // Reached only when the chunk lookup threw, for example on a malformed time
                // string; it reloads the text only if PlayerUtils reports none loaded.
                startDescriptionTask();
            } else if (action.contentEquals("next")) {
                MediaPlayer mp = PlaybackState.mediaPlayer;
                if (mp == null) return;
                try {
                    int t = mp.getCurrentPosition();
                    GarvoDexData data = PlaybackState.garvoDexData;
                    if (data == null || data.getGarvoDexChunks().size() <= 0) {
                        if (hasNetworkAccess()) {
                            startDescriptionTask();
                            return;
                        }
                        // Offline, steps forward by seekStep ms with no clamping to the track
                        // length.
                        PlayerUtils.seekTo(t + PlaybackState.seekStep);
                        if (!PlaybackState.mediaPlayer.isPlaying()) PlayerUtils.play();
                    } else {
                        for (int i = 0; i < PlaybackState.garvoDexData.getGarvoDexChunks().size(); i++) {
                            Chunk chunk = PlaybackState.garvoDexData.getGarvoDexChunks().get(i);
                            String[] parts;
                            String[] nums;
                            String startTime = chunk.getStartTime();
                            parts = startTime.split(",");
                            nums = parts[0].split(":");
                            int begin = (Integer.valueOf(nums[0]) * 3600 + Integer.valueOf(nums[1]) * 60 + Integer.valueOf(nums[2])) * 1000 + Integer.parseInt(parts[1]);
                            String[] ends = chunk.getEndTime().split(",");
                            nums = ends[0].split(":");
                            int end = (Integer.valueOf(nums[0]) * 3600 + Integer.valueOf(nums[1]) * 60 + Integer.valueOf(nums[2])) * 1000 + Integer.parseInt(ends[1]);
                            if (t >= begin && t <= end) {
                                // Same chunk lookup as "prev", but it seeks to the following
                                // chunk's start.
                                if (i < PlaybackState.garvoDexData.getGarvoDexChunks().size() - 1) {
                                    String[] s = PlaybackState.garvoDexData.getGarvoDexChunks().get(i + 1).getStartTime().split(",");
                                    String[] n = s[0].split(":");
                                    PlayerUtils.seekTo((Integer.valueOf(n[0]) * 3600 + Integer.valueOf(n[1]) * 60 + Integer.valueOf(n[2])) * 1000 + Integer.parseInt(s[1]));
                                    if (!PlaybackState.mediaPlayer.isPlaying()) PlayerUtils.play();
                                }
                                return;
                            }
                        }
                    }
                    return;
                } catch (Exception e4) {
                    new FileLogger().logError(e4.getMessage(), "NotificationReceiver4", e4);
                }
                // Reached only when the "next" lookup threw; same reload as for "prev".
                startDescriptionTask();
            }
        } catch (Exception e5) {
            new FileLogger().logError(e5.getMessage(), "NotificationReceiver5", e5);
            // Notification id 1 is cancelled after any failure not handled above; a failure while
            // cancelling is only logged.
            try {
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
            } catch (Exception e6) {
                new FileLogger().logError(e6.getMessage(), "NotificationReceiver6", e6);
            }
        }
    }
}
