/*
 * Shows a waiting screen that plays an intro GIF, then after a fixed delay fades in a message and
 * a progress bar and starts a background load of eight values from PlaybackState. LoadDataTask
 * fetches the values on a pool thread and reports progress, which animateProgressTo draws on the
 * bar and the percentage text. Back on the UI thread, the task stores each value in PlayerUtils,
 * then either opens HomeActivity or shows a retry dialog if any value is empty. taskStarted and
 * currentTask are shared with onResume, which restarts the load after the screen is left and
 * returned to.
 */
package com.solsanor.garvodex;

import android.animation.Animator;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.garvodex.support.activities.SupportActivity;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import app.resources.StringIds;

import base.BaseActivity;

import listeners.DialogCallback;

import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.FileLogger;
import utils.FeatureFlags;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.RawIds;

import globals.PlaybackState;
import globals.TaskTimeout;

import player.PlayerUtils;

public class WaitActivity extends BaseActivity {
    GifImageView loadingGif;
    TextView percentText;
    RoundCornerProgressBar progressBar;
    LinearLayout contentLayout;
    TextView messageText;
    /**
     * Stays false until the reveal animations in scheduleReveal end and the first load starts, so
     * resumes during the intro start nothing.
     */
    boolean taskStarted = false;
    /**
     * Latest task, replaced on every retry and checked by onResume. It is set together with
     * taskStarted, so it is non-null whenever taskStarted is true.
     */
    private LoadDataTask currentTask;
    /**
     * Percent added per finished fetch: eight fetches at 12.5 each make 100. Only the first seven
     * report progress, and 100 itself is set on success.
     */
    float progressStep = 12.5f;

    /**
     * Binds the views, then starts the intro GIF and the timed reveal. onCreate calls it after
     * setContentView so that findViewById can find them.
     */
    private void initViews() {
        loadingGif = (GifImageView) findViewById(ViewIds.loadingGif);
        percentText = (TextView) findViewById(ViewIds.percentText);
        progressBar = (RoundCornerProgressBar) findViewById(ViewIds.progressBar);
        contentLayout = (LinearLayout) findViewById(ViewIds.contentLayout);
        messageText = (TextView) findViewById(ViewIds.messageText);

        loadStartGif();
        scheduleReveal();
    }

    // Swallows back presses while this screen is shown
    private void disableBackButton() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
            }
        });
    }

    /**
     * Shows the load-error dialog. Support opens SupportActivity, retry starts a fresh
     * LoadDataTask through runLoadingTask, and cancel leaves the screen as it is.
     */
    private void showSupportDialog() {
        DialogHelper dialogHelper = new DialogHelper();
        dialogHelper.showDialog(
                this,
                false,
                "", "",
                getString(StringIds.loadErrorMessage),
                getString(StringIds.retryButton),
                "",
                true,
                true,
                false,
                new DialogCallback() {
                    @Override
                    public void onSupportClick() {
                        startActivity(new Intent(WaitActivity.this, SupportActivity.class));
                    }

                    @Override
                    public void onRetryClick() {
                        runLoadingTask();
                    }

                    @Override
                    public void onCancelClick() {

                    }
                }
        );
    }

    // True when any of the cached values is empty or cannot be read
    public static boolean isCacheMissing() {
        // The checks stop at the first empty value. An exception from any getter, such as a null
        // result being dereferenced by isEmpty, counts as missing.
        try {
            return PlayerUtils.getCachedA().isEmpty()
                    || PlayerUtils.getCachedB().isEmpty()
                    || PlayerUtils.getCachedC().isEmpty()
                    || PlayerUtils.getCachedD().isEmpty()
                    || PlayerUtils.getCachedE().isEmpty()
                    || PlayerUtils.getCachedF().isEmpty()
                    || PlayerUtils.getCachedG().isEmpty()
                    || PlayerUtils.getCachedH().isEmpty();
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * Fetches all eight values on a worker thread, then caches and checks them on the UI thread in
     * onPostExecute.
     */
    private class LoadDataTask extends AsyncTask<String, Integer, String> {

        /**
         * Results are kept in fields because doInBackground returns a single unused String. Each
         * starts empty and holds its value only after its fetch assigns it.
         */
        String valueA = "";
        String valueB = "";
        String valueC = "";
        String valueD = "";
        String valueE = "";
        String valueF = "";
        String valueG = "";
        String valueH = "";

        @Override
        protected String doInBackground(String... strings) {
            // Progress after n fetches is (int)(12.5 × n), giving 0, 12, 25, 37, 50, 62, 75 and 87
            // for n = 0 to 7. For odd n the half is dropped, e.g. 37.5 becomes 37.
            publishProgress(0);

            valueA = PlaybackState.fetchFeatured();
            publishProgress((int) (progressStep * 1));

            valueB = PlaybackState.fetchCategories();
            publishProgress((int) (progressStep * 2));

            valueC = PlaybackState.fetchPlaylists();
            publishProgress((int) (progressStep * 3));

            valueD = PlaybackState.fetchSlides();
            publishProgress((int) (progressStep * 4));

            valueE = PlaybackState.fetchBanners();
            publishProgress((int) (progressStep * 5));

            valueF = PlaybackState.fetchGenres();
            publishProgress((int) (progressStep * 6));

            valueG = PlaybackState.fetchLive();
            publishProgress((int) (progressStep * 7));

            // No progress is published after this last fetch, so the bar goes from 87 to 100 only
            // in onPostExecute, and only when every value is non-empty.
            valueH = PlaybackState.fetchLatest();

            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Each value is stored in its own try, so a failing setter is logged and the rest are
            // still stored. Values are stored before the emptiness check below, so an empty result
            // is cached as empty, which isCacheMissing then reports.
            try {
                PlayerUtils.setCachedB(valueB);
            } catch (Exception ex) {
                new FileLogger().logError(ex.getMessage(), "WaitActivity3", ex);
            }
            try {
                PlayerUtils.setCachedC(valueC);
            } catch (Exception ex) {
                new FileLogger().logError(ex.getMessage(), "WaitActivity4", ex);
            }
            try {
                PlayerUtils.setCachedD(valueD);
            } catch (Exception ex) {
                new FileLogger().logError(ex.getMessage(), "WaitActivity5", ex);
            }
            try {
                PlayerUtils.setCachedE(valueE);
            } catch (Exception ex) {
                new FileLogger().logError(ex.getMessage(), "WaitActivity6", ex);
            }
            try {
                PlayerUtils.setCachedF(valueF);
            } catch (Exception ex) {
                new FileLogger().logError(ex.getMessage(), "WaitActivity7", ex);
            }
            try {
                PlayerUtils.setCachedA(valueA);
            } catch (Exception ex) {
                new FileLogger().logError(ex.getMessage(), "WaitActivity8", ex);
            }
            try {
                PlayerUtils.setCachedG(valueG);
            } catch (Exception ex) {
                new FileLogger().logError(ex.getMessage(), "WaitActivity9", ex);
            }
            try {
                PlayerUtils.setCachedH(valueH);
            } catch (Exception ex) {
                new FileLogger().logError(ex.getMessage(), "WaitActivity10", ex);
            }

            // Any single empty value fails the whole load and offers a retry. Only when all eight
            // are present is the bar set to 100 and home opened.
            if (
                    valueA.isEmpty()
                            || valueB.isEmpty()
                            || valueC.isEmpty()
                            || valueD.isEmpty()
                            || valueE.isEmpty()
                            || valueF.isEmpty()
                            || valueG.isEmpty()
                            || valueH.isEmpty()
            ) {
                showSupportDialog();
            } else {
                progressBar.setProgress(100f);
                percentText.setText("%100");
                openHome();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // progress[0] is the one value passed by each publishProgress call.
            animateProgressTo(progress[0]);
        }

        /**
         * After a cancel, AsyncTask calls this instead of onPostExecute, so a cancelled load
         * caches nothing and goes straight to the retry dialog.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            showSupportDialog();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Loop count 1 plays the intro GIF once. If loading the GIF fails, the error is logged and the
     * view keeps what it showed.
     */
    private void loadStartGif() {
        try {
            GifDrawable drawable = new GifDrawable(getResources(), RawIds.waitStartGif);
            drawable.setLoopCount(1);
            loadingGif.setImageDrawable(drawable);
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "WaitActivity1", ex);
        }
    }

    /**
     * Loop count 0 makes the GIF repeat without end while the load runs.
     */
    private void loadEndGif() {
        try {
            GifDrawable drawable = new GifDrawable(getResources(), RawIds.waitLoopGif);
            drawable.setLoopCount(0);
            loadingGif.setImageDrawable(drawable);
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "WaitActivity2", ex);
        }
    }

    /**
     * finishAffinity closes this screen and those below it in the task before HomeActivity starts
     * in a new task, so back from home cannot return here.
     */
    private void openHome() {
        PlaybackState.settings.save("1");
        Intent intent = new Intent(WaitActivity.this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        finishAffinity();
        startActivity(intent);
    }

    /**
     * After 4200 ms, swaps to the looping GIF and shows the content, then chains the fades: 700 ms
     * on the message, then 500 ms on the progress bar. Only when the second fade ends does it show
     * the percentage and start the load. Each fade starts in the previous one's end callback, so
     * loading begins about 5.4 s after this runs.
     */
    private void scheduleReveal() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadEndGif();
                contentLayout.setVisibility(View.VISIBLE);
                messageText.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(700).onEnd(new YoYo.AnimatorCallback() {
                    @Override
                    public void call(Animator animator) {
                        progressBar.setVisibility(View.VISIBLE);
                        YoYo.with(Techniques.FadeIn).duration(500).onEnd(new YoYo.AnimatorCallback() {
                            @Override
                            public void call(Animator animator) {
                                percentText.setVisibility(View.VISIBLE);
                                runLoadingTask();
                            }
                        }).playOn(progressBar);
                    }
                }).playOn(messageText);
            }
        }, 4200);
    }

    private void runLoadingTask() {
        // onResume reads this flag to start a new load after the screen is left and returned to,
        // unless the current load is still running.
        taskStarted = true;
        // A new task is made each time because an AsyncTask instance can execute only once, so
        // retries and resumes never reuse currentTask.
        LoadDataTask task = new LoadDataTask();
        currentTask = task;

        // TaskTimeout is given this task and posted to the calling thread's looper, to run after
        // PlaybackState.taskDelay milliseconds.
        new Handler().postDelayed(new TaskTimeout(task), PlaybackState.taskDelay);

        // The thread pool executor runs this task without waiting behind other AsyncTasks on the
        // default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Steps the bar up by 1 from its current value while the value is at or below target, so it
     * ends on the last such step: from 12 toward 25 it sets 12, 13, up to 25 and the text reads
     * "%25". If the target is below the current value, nothing changes and the text shows the
     * current value truncated.
     */
    private void animateProgressTo(final int target) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float value = progressBar.getProgress();
                while (value <= target) {
                    progressBar.setProgress(value);
                    value += 1;
                }
                percentText.setText("%" + (int) progressBar.getProgress());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityWait);
        PlaybackState.currentActivity = this;
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlaybackState.currentActivity = this;
        // The ad container is shown only when FeatureFlags.instance reports disabled, and hidden
        // otherwise. setupAds runs either way.
        int adVisibility = !FeatureFlags.instance.isEnabled() ? View.VISIBLE : View.GONE;
        getAdContainer().setVisibility(adVisibility);
        setupAds();
        // The callback is registered with this activity as lifecycle owner, so it is active only
        // while the screen is started.
        disableBackButton();
        // Restarts only once the first load has begun and the latest task is not RUNNING. That
        // covers FINISHED after success, failure or cancellation. A running task is left to
        // complete.
        if (taskStarted && currentTask.getStatus() != AsyncTask.Status.RUNNING) {
            runLoadingTask();
        }
    }
}
