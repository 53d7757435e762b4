/*
 * Shows a full-window dialog-style screen for the current lesson (AppConfig.accessor.getLesson())
 * and lets the user submit a star rating for it. onCreate inflates the layout and calls init,
 * which binds the views, styles them from the lesson's type and the user's permission, and wires
 * the submit button. Each click starts a new SubmitRatingTask, which shows a loading dialog, sends
 * the lesson number and rating through Classes.rateLesson in the background, then records the
 * rating locally and closes the screen. Any exception during setup or a click is logged, reported
 * with a toast and closes the activity.
 */
package com.solsanor.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.TextHelper;
import com.garvodex.base.utils.UserManager;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;
import com.willy.ratingbar.ScaleRatingBar;

import app.database.DatabaseHelper;
import app.home.BaseActivity;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;
import app.resources.AnimIds;
import app.task.TaskCanceller;
import app.resources.ColorIds;

public class RateActivity extends BaseActivity {

    RelativeLayout container;
    TextView txVwFree;
    TextView txVwDescription;
    LinearLayout questionAnswerLayout;
    Button button;
    ScaleRatingBar ratingBar;
    TextView txVwUpdated;
    TextView txVwTitle;
    TextView txVwTakesTime;
    TextView txVwCatchFragrance;
    ImageView imVwCover;

    /**
     * Applies the same transition animation on every close path, because init, the click handler
     * and the task all leave the screen through finish().
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(AnimIds.transitionAnim, AnimIds.transitionAnim);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Any failure in window setup or init is logged with a toast and the activity is closed,
        // so a half-built screen is never left open.
        try {
            requestWindowFeature(1);
            setContentView(LayoutIds.activityRate);
            this.getWindow().setLayout(-1, -1);
            this.getWindow().clearFlags(2);
            this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            init();
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "RateActivity", e);
            AppUtils.showToast(this, "try again later");
            this.finish();
        }
    }

    /**
     * Looks up the lesson once, so the type checks below all see the same object; the click
     * handler reads it again when submitting.
     */
    private void init() {
        try {
            imVwCover = (ImageView) findViewById(ResourceIds.imVwCover);
            container = (RelativeLayout) findViewById(ResourceIds.container);
            txVwFree = (TextView) findViewById(ResourceIds.txVwFree);
            txVwTitle = (TextView) findViewById(ResourceIds.txVwTitle);
            txVwDescription = (TextView) findViewById(ResourceIds.txVwDescription);
            txVwCatchFragrance = (TextView) findViewById(ResourceIds.txVwCatchFragrance);
            questionAnswerLayout = (LinearLayout) findViewById(ResourceIds.questionAnswerLayout);
            txVwUpdated = (TextView) findViewById(ResourceIds.txVwUpdated);
            txVwTakesTime = (TextView) findViewById(ResourceIds.txVwTakesTime);
            ratingBar = (ScaleRatingBar) findViewById(ResourceIds.ratingBar);
            button = (Button) findViewById(ResourceIds.button);
            Lesson lesson = AppConfig.accessor.getLesson();
            if (lesson.getType().contentEquals("free")) {
                txVwFree.setVisibility(View.VISIBLE);
            } else {
                txVwFree.setVisibility(View.GONE);
            }

            // A lesson counts as locked when it is not "free" and the user lacks ESL lesson
            // permission. A locked, ready lesson gets a grey title and a visible container. A
            // locked "not_ready" lesson only has its title and description dimmed to 0.7 alpha,
            // and its container visibility is left unchanged.
            if (!lesson.getType().contentEquals("free") && !(new UserManager()).hasEslLessonPermission(this)) {
                if (!lesson.getType().contentEquals("not_ready")) {
                    txVwTitle.setTextColor(Color.parseColor("#727272"));
                    container.setVisibility(View.VISIBLE);
                } else {
                    txVwTitle.setAlpha(0.7f);
                    txVwDescription.setAlpha(0.7f);
                }
            } else {
                txVwTitle.setTextColor(ResourcesCompat.getColor(getResources(), ColorIds.titleColor, getTheme()));
                container.setVisibility(View.GONE);
            }
            txVwDescription.setText(lesson.getDescription());
            txVwTitle.setText(new TextHelper().stripHtml(lesson.getTitle()));

            // A "not_ready" lesson has no played or duration data to show, so the question/answer
            // row is hidden and txVwCatchFragrance is shown instead.
            if (lesson.getType().contentEquals("not_ready")) {
                questionAnswerLayout.setVisibility(View.GONE);
                txVwCatchFragrance.setVisibility(View.VISIBLE);
            } else {
                questionAnswerLayout.setVisibility(View.VISIBLE);
                txVwCatchFragrance.setVisibility(View.GONE);
                txVwUpdated.setText(lesson.getPlayed());
                txVwTakesTime.setText(AppUtils.formatDuration(lesson.getDuration()));
            }
            AppUtils.loadAndCacheImage(imVwCover, Classes.getImageUrl(lesson.getNumber()), lesson.getNumber());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // A new task is built on every click because an AsyncTask instance can be
                        // executed only once.
                        SubmitRatingTask submitRatingTask = new SubmitRatingTask();
                        Handler handler = new Handler();
                        // Posts a TaskCanceller for this task on the main thread, to run after
                        // Classes.shortDelayMs.
                        handler.postDelayed(new TaskCanceller(submitRatingTask), Classes.shortDelayMs);
                        // The float rating is truncated before it is sent, so 3.5 stars is
                        // submitted as "3".
                        submitRatingTask.execute(new String[]{AppConfig.accessor.getLesson().getNumber(), String.valueOf((int) ratingBar.getRating())});
                    } catch (Exception e) {
                        new FileLogger().logError(e.getMessage(), "RateActivity", e);
                        AppUtils.showToast(RateActivity.this, "try again later");
                        RateActivity.this.finish();
                    }
                }
            });
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "RateActivity", e);
            AppUtils.showToast(this, "try again later");
            RateActivity.this.finish();
        }
    }

    /**
     * Uses the raw AsyncTask type, so the typed helpers submitRating and handleResult are reached
     * through the Object-based overrides below.
     */
    private class SubmitRatingTask extends AsyncTask {

        protected String submitRating(String... strings) {
            return Classes.rateLesson(strings[0], strings[1]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            new DialogHelper().showLoading(RateActivity.this);

        }

        /**
         * The server's result string is never inspected. Any completed call is treated as a
         * success: it is stored through DatabaseHelper.addRating under the lesson number, and the
         * screen is closed.
         */
        protected void handleResult(String result) {
            super.onPostExecute(result);
            new DialogHelper().hideLoading();

            AppUtils.showToast(RateActivity.this, "Your rate is set successfully");
            new DatabaseHelper().addRating(RateActivity.this, AppConfig.accessor.getLesson().getNumber());
            RateActivity.this.finish();
        }

        /**
         * The String[] passed to execute arrives here as the varargs array itself, so the cast
         * yields the lesson number at index 0 and the rating at index 1.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            return submitRating((String[]) args);
        }

        @Override
        protected void onPostExecute(Object object) {
            handleResult((String) object);
        }

        /**
         * Runs in place of onPostExecute when the task is cancelled, so the loading dialog is
         * hidden here and the user sees "Connection Error" while the screen stays open.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            new DialogHelper().hideLoading();
            new DialogHelper().showMessage(RateActivity.this, "Connection Error");
        }
    }

    /**
     * Public handler taking a View, which closes the screen through finishAfterTransition without
     * submitting a rating.
     */
    public void cancel(View view) {
        finishAfterTransition();
    }
}
