/*
 * Runs the screen shown after a lesson plays, with two paths chosen by isNotComplete from the
 * launching intent. The completed path takes a star rating, feedback tags, an optional review plan
 * and an optional print email, then shows lesson recommendations. The not-completed path branches
 * into "later", "dislike" and "bug" answers. onCreate must read the extras, bind views, wire
 * listeners and show the first panel in that order. Panels share one layout: hideAllPanels hides
 * them and the caller then makes one visible. Recommendation loads run on backgroundExecutor and
 * post their adapter swap through uiHandler, and every exit stores completion state before
 * finishing.
 */
package com.garvodex.library.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.calendar.LessonState
import app.database.DatabaseCalendarHelper
import app.database.DatabaseHelper
import app.home.BaseActivity
import app.home2.LessonAdapter
import app.playlists.PodcastFeedHelper
import app.rating.RatingSubmitter
import app.sheets.CalendarNoteAddSheet
import app.sheets.CalendarNoteSuggestionSheetAlt
import app.sheets.MessageSheet
import app.sheets.PlansPromptDialog
import com.garvodex.base.db.AfterPlayTaskEnum
import com.garvodex.base.model.Lesson
import com.garvodex.base.utils.ActivitiesNameEnum
import com.garvodex.base.utils.ActivityNavigator
import com.garvodex.base.utils.AppPreferences
import com.garvodex.base.utils.DialogHelper
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.LessonManager
import com.garvodex.base.utils.PermissionChecker
import com.garvodex.base.utils.UiUtils
import com.garvodex.base.utils.UserManager
import com.garvodex.library.R
import com.shawnlin.numberpicker.NumberPicker
import com.willy.ratingbar.ScaleRatingBar
import pl.droidsonroids.gif.GifImageView
import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.ExecutorService
import threading.newIdleEndingExecutor

/**
 * Expects the intent extras "isNotComplete" and "lessonId", and works as a single-use screen: it
 * finishes on every exit and also whenever it is paused.
 */
class AfterPlayActivity : BaseActivity() {

    /**
     * Resolved from lessonId in readIntentExtras. It stays null when there are no extras or no
     * lesson matches, so each user checks it before use.
     */
    private var lesson: Lesson? = null
    /**
     * Defaults to true, so a launch with no extras at all opens the not-completed panel.
     * saveNotCompleteState stores its inverse.
     */
    private var isNotComplete = true
    /**
     * Empty when the extra is missing. It is the key for the stored completion flag, the calendar
     * review tasks and the notification ids built in scheduleReviews.
     */
    private var lessonId: String = ""
    /**
     * The last tab type passed to loadCompleteRecommendations or loadLevelRecommendations: 0 for
     * suggested or level lessons, 1 for related lessons, 2 for similar-complexity lessons. It is
     * set on the calling thread before the load finishes.
     */
    var recommendType: Int = 0
    /**
     * The last tab type passed to loadBoringRecommendations, with the same 0/1/2 meaning as
     * recommendType.
     */
    var dislikeType: Int = 0
    /**
     * A single thread runs recommendation loads one at a time in submission order. Their posts
     * reach the main queue in that same order, so the list from the last tab tapped is the one
     * left in the adapter. The thread ends after a minute without work, so no instance leaves it
     * behind, and a result posted after the screen is gone can still queue the next load.
     */
    private val backgroundExecutor: ExecutorService = newIdleEndingExecutor()
    /**
     * Bound to the main looper, so blocks posted from backgroundExecutor may touch views and
     * adapters.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * The "HH:mm" time used for every review task and notification that scheduleReviews creates.
     * It stays "12:00" until a number picker changes, and updateAlarmTime rewrites it on each
     * change.
     */
    private var alarmTime = "12:00"

    /**
     * Views of the completed-path rating panel. completeMainTags and completeMainTxt1 become
     * visible only after resetCompleteTags first runs from a rating change or a tag-row tap.
     */
    private lateinit var completeMain: LinearLayout
    private lateinit var completeMainTxt1: TextView
    private lateinit var completeMainTags: LinearLayout
    private lateinit var completeMainTagNegative: RelativeLayout
    private lateinit var completeMainTagPositive: RelativeLayout

    private lateinit var completeMainTagNegativeTxt: TextView
    private lateinit var completeMainTagPositiveTxt: TextView
    private lateinit var completeMainCheckboxesPositive: LinearLayout
    private lateinit var completeMainCheckboxesNegative: LinearLayout
    private lateinit var rate: ScaleRatingBar
    private lateinit var completeMainCheckboxReviewTxt: TextView
    private lateinit var completeMainCheckboxReview: CheckBox
    private lateinit var completeMainCheckboxPrintTxt: TextView
    private lateinit var completeMainCheckboxPrint: CheckBox
    private lateinit var completeMainCheckboxReviewWeekly: CheckBox
    private lateinit var completeMainCheckboxReviewMonthly: CheckBox
    private lateinit var completeMainCheckboxReviewGarvodex: CheckBox
    private lateinit var completeMainReview: LinearLayout
    private lateinit var completeMainPrint: LinearLayout
    /**
     * Twelve feedback tags. submitRating reports only the first checked one in order 1 to 12; tags
     * 1 to 6 report "pos" events and 7 to 12 report "neg" events.
     */
    private lateinit var completeMainCheckboxRateTag1: CheckBox
    private lateinit var completeMainCheckboxRateTag2: CheckBox
    private lateinit var completeMainCheckboxRateTag3: CheckBox
    private lateinit var completeMainCheckboxRateTag4: CheckBox
    private lateinit var completeMainCheckboxRateTag5: CheckBox
    private lateinit var completeMainCheckboxRateTag6: CheckBox
    private lateinit var completeMainCheckboxRateTag7: CheckBox
    private lateinit var completeMainCheckboxRateTag8: CheckBox
    private lateinit var completeMainCheckboxRateTag9: CheckBox
    private lateinit var completeMainCheckboxRateTag10: CheckBox
    private lateinit var completeMainCheckboxRateTag11: CheckBox
    private lateinit var completeMainCheckboxRateTag12: CheckBox
    /**
     * The submit button. The rating listener turns its background green at one star or more and
     * purple below one star, and its click handler ignores taps below one star.
     */
    private lateinit var completeDone: LinearLayout
    private lateinit var completeMainWantPrintEmail: EditText
    /**
     * The panel shown after a rating is submitted. Its three tabs (Garvodex, Subject, Lvl) reload
     * completeAfterDoneRv with types 0, 1 and 2.
     */
    private lateinit var completeAfterDone: LinearLayout
    private lateinit var completeAfterDoneGarvodex: RelativeLayout
    private lateinit var completeAfterDoneGarvodexTxt: TextView
    private lateinit var completeAfterDoneSubject: RelativeLayout
    private lateinit var completeAfterDoneSubjectTxt: TextView
    private lateinit var completeAfterDoneLvl: RelativeLayout
    private lateinit var completeAfterDoneTxt: TextView
    private lateinit var completeAfterDoneRv: RecyclerView
    private lateinit var completeAfterSkipLesson: TextView
    private lateinit var info: GifImageView
    private lateinit var skip: TextView
    /**
     * The not-completed panels. notCompleteMain holds three answers that open the later, dislike
     * and bug panels, and the dislike panel leads on to the subject and level panels, each with
     * its own tabs and list.
     */
    private lateinit var notCompleteMain: LinearLayout
    private lateinit var notCompleteLatter: LinearLayout
    private lateinit var notCompleteBug: LinearLayout
    private lateinit var notCompleteDislike: LinearLayout
    private lateinit var notCompleteDislikeSubject: LinearLayout
    private lateinit var notCompleteDislikeLevel: LinearLayout

    private lateinit var notCompleteAnswer1: TextView
    private lateinit var notCompleteAnswer2: TextView
    private lateinit var notCompleteAnswer3: TextView
    private lateinit var notCompleteBugAnswer1: TextView
    private lateinit var notCompleteBugAnswer2: TextView
    private lateinit var notCompleteDislikeAnswer1: TextView
    private lateinit var notCompleteDislikeAnswer2: TextView
    private lateinit var notCompleteDislikeSubjectLvl: RelativeLayout
    private lateinit var notCompleteDislikeSubjectTxt: TextView
    private lateinit var notCompleteDislikeSubjectSubject: RelativeLayout
    private lateinit var notCompleteDislikeSubjectSubjectTxt: TextView
    private lateinit var notCompleteDislikeSubjectGarvodex: RelativeLayout
    private lateinit var notCompleteDislikeSubjectGarvodexTxt: TextView
    private lateinit var notCompleteDislikeSubjectRv: RecyclerView
    private lateinit var notCompleteDislikeLevelLvl: RelativeLayout
    private lateinit var notCompleteDislikeLevelTxt: TextView
    private lateinit var notCompleteDislikeLevelSubject: RelativeLayout
    private lateinit var notCompleteDislikeLevelSubjectTxt: TextView
    private lateinit var notCompleteDislikeLevelGarvodex: RelativeLayout
    private lateinit var notCompleteDislikeLevelGarvodexTxt: TextView
    private lateinit var notCompleteDislikeLevelRv: RecyclerView
    private lateinit var notCompleteDislikeLevelChange: TextView
    private lateinit var notCompleteDislikeLevelChangeTitle: TextView
    private lateinit var notCompleteDislikeSubjectChange: TextView
    private lateinit var notCompleteLatterDismiss: LinearLayout
    private lateinit var notCompleteLatterChooseNow: LinearLayout

    /**
     * Time-of-day selection: timeHelp opens and closes the picker row `times`, and the pickers
     * feed updateAlarmTime.
     */
    private lateinit var timeHelp: CardView
    private lateinit var timeAlarm: TextView
    private lateinit var timeArrow: ImageView
    private lateinit var times: LinearLayout
    private lateinit var numberPickerHour: NumberPicker
    private lateinit var numberPickerMin: NumberPicker

    /**
     * Fills completeAfterDoneRv off the main thread. Type 0 takes the first four suggested
     * lessons, type 1 the lessons related to `lesson`, and type 2 those of similar complexity;
     * both lookups are called with 50. An empty result falls back to the first four suggested
     * lessons. For example, seven suggested lessons give four, and three give all three. The list
     * and a title key reach LessonAdapter through a posted block.
     */
    private fun loadCompleteRecommendations(type: Int) {
        recommendType = type
        // Shown here and hidden only in the posted block. Every branch reaches that post, so each
        // showLoading is paired with one hideLoading.
        DialogHelper().showLoading(this, getString(R.string.prompt_calendar__loading))
        // `this` inside the lambda is still the activity, so the LessonManager lookups get it as
        // their context while running on the executor thread.
        backgroundExecutor.execute {
            val recommendations = ArrayList<Lesson>()
            // This default key serves type 0 and any type outside 0–2. The empty-list fallback
            // does not reset it, so a type 1 or 2 load that falls back shows suggested lessons
            // under that type's key.
            var title = "avc_aftrply_c_next_recom"
            when (type) {
                0 -> {
                    val suggested = LessonManager().getSuggestedLessons(this).filterNotNull()
                    // The copy caps the list at four. addAll copies the elements out of the
                    // subList view into recommendations.
                    recommendations.addAll(if (suggested.size > 4) suggested.subList(0, 4) else suggested)
                }
                1 -> {
                    title = "avc_aftrply_c_next_subject"
                    // With no lesson nothing is added, and the fallback below fills the list.
                    if (lesson != null) recommendations.addAll(LessonManager().getRelatedLessons(lesson!!, 50))
                }
                2 -> {
                    title = "avc_aftrply_c_next_level"
                    if (lesson != null) recommendations.addAll(LessonManager().getSimilarComplexityLessons(lesson!!, 50))
                }
            }
            // This also catches any type outside 0–2, because no branch adds lessons for it.
            if (recommendations.isEmpty()) {
                val suggested = LessonManager().getSuggestedLessons(this).filterNotNull()
                recommendations.addAll(if (suggested.size > 4) suggested.subList(0, 4) else suggested)
            }
            uiHandler.post {
                // All three loaders build the same LessonState and differ only in the title key
                // and the target RecyclerView.
                val lessonState = LessonState()
                lessonState.visible = true
                lessonState.completed = false
                lessonState.enabled = false
                lessonState.activity = ActivitiesNameEnum.LessonActivityEnum
                lessonState.expanded = false
                lessonState.title = title
                // Each load replaces the whole adapter instead of updating it, so the list always
                // matches the most recent posted result.
                completeAfterDoneRv.adapter = LessonAdapter(this, recommendations, lessonState)
                DialogHelper().hideLoading()
            }
        }
    }

    /**
     * Same shape as loadCompleteRecommendations, but type 0 and the empty fallback draw the first
     * four from getLessonsByLevel, and the result goes to notCompleteDislikeLevelRv. `title` is
     * declared outside the executor lambda and captured by it. It is assigned in the background
     * branch before the post is queued, so the posted block reads the branch's key.
     */
    fun loadLevelRecommendations(type: Int) {
        recommendType = type
        var title = "avc_aftrply_nc_nlike_level_recom"
        DialogHelper().showLoading(this, getString(R.string.prompt_calendar__loading))
        // Runs after any load or rating task already queued on the single executor thread.
        backgroundExecutor.execute {
            val recommendations = ArrayList<Lesson>()
            when (type) {
                0 -> {
                    val levelLessons = LessonManager().getLessonsByLevel(this).filterNotNull()
                    recommendations.addAll(if (levelLessons.size > 4) levelLessons.subList(0, 4) else levelLessons)
                }
                1 -> {
                    title = "avc_aftrply_nc_nlike_level_subject"
                    if (lesson != null) recommendations.addAll(LessonManager().getRelatedLessons(lesson!!, 50))
                }
                2 -> {
                    title = "avc_aftrply_nc_nlike_level_level"
                    if (lesson != null) recommendations.addAll(LessonManager().getSimilarComplexityLessons(lesson!!, 50))
                }
            }
            // Also covers a missing lesson for types 1 and 2 and any type outside 0–2.
            if (recommendations.isEmpty()) {
                val allLevelLessons = LessonManager().getLessonsByLevel(this).filterNotNull()
                recommendations.addAll(if (allLevelLessons.size > 4) allLevelLessons.subList(0, 4) else allLevelLessons)
            }
            uiHandler.post {
                val lessonState = LessonState()
                lessonState.visible = true
                lessonState.completed = false
                lessonState.enabled = false
                lessonState.activity = ActivitiesNameEnum.LessonActivityEnum
                lessonState.expanded = false
                lessonState.title = title
                // Writes to the dislike-level list only. The level tabs' highlight is managed by
                // the click handlers, not here.
                notCompleteDislikeLevelRv.adapter = LessonAdapter(this, recommendations, lessonState)
                DialogHelper().hideLoading()
            }
        }
    }

    /**
     * Same shape as loadCompleteRecommendations: suggested lessons for type 0 and for the
     * fallback, related or similar-complexity lessons for 1 and 2. It records the type in
     * dislikeType and fills notCompleteDislikeSubjectRv.
     */
    fun loadBoringRecommendations(type: Int) {
        dislikeType = type
        DialogHelper().showLoading(this, getString(R.string.prompt_calendar__loading))
        backgroundExecutor.execute {
            val recommendations = ArrayList<Lesson>()
            var title = "avc_aftrply_nc_nlike_boring_recom"
            when (type) {
                0 -> {
                    val suggested = LessonManager().getSuggestedLessons(this).filterNotNull()
                    recommendations.addAll(if (suggested.size > 4) suggested.subList(0, 4) else suggested)
                }
                1 -> {
                    title = "avc_aftrply_nc_nlike_boring_subject"
                    if (lesson != null) recommendations.addAll(LessonManager().getRelatedLessons(lesson!!, 50))
                }
                2 -> {
                    title = "avc_aftrply_nc_nlike_boring_level"
                    if (lesson != null) recommendations.addAll(LessonManager().getSimilarComplexityLessons(lesson!!, 50))
                }
            }
            // The fallback keeps the title the branch chose, as in the other loaders.
            if (recommendations.isEmpty()) {
                val suggested = LessonManager().getSuggestedLessons(this).filterNotNull()
                recommendations.addAll(if (suggested.size > 4) suggested.subList(0, 4) else suggested)
            }
            uiHandler.post {
                val lessonState = LessonState()
                lessonState.visible = true
                lessonState.completed = false
                lessonState.enabled = false
                lessonState.activity = ActivitiesNameEnum.LessonActivityEnum
                lessonState.expanded = false
                lessonState.title = title
                // Targets the dislike-subject list, which is opened by notCompleteDislikeAnswer1
                // and by the three subject tabs.
                notCompleteDislikeSubjectRv.adapter = LessonAdapter(this, recommendations, lessonState)
                DialogHelper().hideLoading()
            }
        }
    }

    /**
     * Creates ten review tasks for the lesson, using one of three offset patterns in days from
     * now. Type 0: 3, 7, 14, 21, …, 63. Type 1: 1, 2, 4, 7, 14, 25, 40, 60, 75, 90. Type 2: 1, 2,
     * 4, 7, 10, 14, 18, 23, 27, 30. Any other type adds nothing. Each date is pushed forward one
     * day at a time until the database has no review task that day and this call has not already
     * used it. After that, each date gets an insertTask and a scheduled notification at alarmTime.
     */
    private fun scheduleReviews(type: Int) {
        // With no lesson nothing is scheduled, even though submitRating still reports the chosen
        // plan.
        if (lesson == null) return
        // Read once and passed to every hasTaskOfType check, so all lookups in this call use the
        // same flag.
        val hasEsl = UserManager().hasEslLessonPermission(this)
        // Used only for the first offset. Every later entry is a new Calendar instance, so moving
        // one date forward never shifts another. Each date keeps the current time of day;
        // alarmTime carries the hour separately.
        val calendar = Calendar.getInstance()
        val intervals = ArrayList<Calendar>()
        val finalIntervals = ArrayList<Calendar>()
        when (type) {
            0 -> {
                intervals.add(calendar.apply { add(Calendar.DATE, 3) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 7) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 14) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 21) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 28) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 35) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 42) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 49) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 56) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 63) })
            }
            1 -> {
                intervals.add(calendar.apply { add(Calendar.DATE, 1) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 2) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 4) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 7) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 14) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 25) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 40) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 60) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 75) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 90) })
            }
            2 -> {
                intervals.add(calendar.apply { add(Calendar.DATE, 1) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 2) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 4) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 7) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 10) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 14) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 18) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 23) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 27) })
                intervals.add(Calendar.getInstance().apply { add(Calendar.DATE, 30) })
            }
        }

        // Move each review date forward until a day without a review task is found
        for (interval in intervals) {
            // Example for type 1, if the database already has a review at day +1: +1 moves to +2,
            // which is free and is accepted. The next entry, +2, then matches that accepted day
            // through isDayTaken and moves to +3.
            if (!DatabaseCalendarHelper().hasTaskOfType(this, interval.time, hasEsl, AfterPlayTaskEnum.Review) &&
                !isDayTaken(interval, finalIntervals)) {
                // A free day is accepted at once, and continue skips the search loop.
                finalIntervals.add(interval)
                continue
            }
            // This loop has no upper bound and ends only on the first free day. All checks run
            // against the database before any insert below, so days already picked in this call
            // are also treated as taken.
            while (true) {
                // Mutates the same Calendar object held in intervals, so the accepted value is the
                // shifted one.
                interval.add(Calendar.DATE, 1)
                if (!DatabaseCalendarHelper().hasTaskOfType(this, interval.time, hasEsl, AfterPlayTaskEnum.Review) &&
                    !isDayTaken(interval, finalIntervals)) {
                    break
                }
            }
            // Added only after the loop breaks, so finalIntervals never holds two entries on the
            // same calendar day.
            finalIntervals.add(interval)
        }

        // Inserts begin only after all ten dates are chosen, so the checks above never see tasks
        // added by this call, only the in-memory list.
        for (interval in finalIntervals) {
            DatabaseCalendarHelper().insertTask(this, lessonId, interval.time, alarmTime, "", AfterPlayTaskEnum.Review)
            val c = Calendar.getInstance()
            c.time = interval.time
            // Calendar.MONTH is zero-based, so a date in the third month gives 2 in this key. The
            // key is only used to build the notification id.
            val dateKey = "${c.get(Calendar.YEAR)}_${c.get(Calendar.MONTH)}_${c.get(Calendar.DATE)}"
            // Each id combines day, lesson and time. Because no two accepted dates share a day,
            // the ten ids from one call differ.
            val notificationId = "calendar_${dateKey}_${lessonId}_$alarmTime"
            PodcastFeedHelper().scheduleLessonNotification(
                this, notificationId, lessonId, interval.time, alarmTime, AfterPlayTaskEnum.Review
            )
        }
    }

    /**
     * Matches on year and day of year only, so two Calendars on the same date but at different
     * times count as the same day. The scan is linear over at most ten entries.
     */
    private fun isDayTaken(day: Calendar, taken: List<Calendar>): Boolean =
        taken.any {
            it.get(Calendar.YEAR) == day.get(Calendar.YEAR) &&
                it.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)
        }

    /**
     * Dismisses open dialogs and sends the rating as a whole number; toInt truncates, so 3.5 stars
     * is sent as "3". The rest is queued on backgroundExecutor but posted straight back to the
     * main thread. It therefore runs after any recommendation load already queued, and all its
     * view reads and scheduling happen on the main thread.
     */
    fun submitRating() {
        DialogHelper().dismissAll(this)
        if (lesson != null) {
            // Inside the null check, so lesson?.number yields the lesson's number rather than the
            // text "null".
            RatingSubmitter().submit(this, lesson?.number.toString(), rate.rating.toInt().toString())
        }
        backgroundExecutor.execute {
            uiHandler.post {
                // The event name carries the truncated star count, so a 4.0 rating gives
                // "avc_aftrply_c_4star".
                FirebaseHelper().trackEvent(this, "avc_aftrply_c_" + rate.rating.toInt() + "star", "")
                // The else-if chain reports only the first checked tag. With tags 3 and 8 both
                // checked, only "avc_aftrply_c_pos_subj" is sent.
                if (completeMainCheckboxRateTag1.isChecked) {
                    FirebaseHelper().trackEvent(this, "avc_aftrply_c_pos_info", "")
                } else if (completeMainCheckboxRateTag2.isChecked) {
                    FirebaseHelper().trackEvent(this, "avc_aftrply_c_pos_slang", "")
                } else if (completeMainCheckboxRateTag3.isChecked) {
                    FirebaseHelper().trackEvent(this, "avc_aftrply_c_pos_subj", "")
                } else if (completeMainCheckboxRateTag4.isChecked) {
                    FirebaseHelper().trackEvent(this, "avc_aftrply_c_pos_word", "")
                } else if (completeMainCheckboxRateTag5.isChecked) {
                    FirebaseHelper().trackEvent(this, "avc_aftrply_c_pos_goal", "")
                } else if (completeMainCheckboxRateTag6.isChecked) {
                    FirebaseHelper().trackEvent(this, "avc_aftrply_c_pos_level", "")
                } else if (completeMainCheckboxRateTag7.isChecked) {
                    FirebaseHelper().trackEvent(this, "avc_aftrply_c_neg_repeat", "")
                } else if (completeMainCheckboxRateTag8.isChecked) {
                    FirebaseHelper().trackEvent(this, "avc_aftrply_c_neg_boring", "")
                } else if (completeMainCheckboxRateTag9.isChecked) {
                    FirebaseHelper().trackEvent(this, "avc_aftrply_c_neg_unuseful", "")
                } else if (completeMainCheckboxRateTag10.isChecked) {
                    FirebaseHelper().trackEvent(this, "avc_aftrply_c_neg_rep_word", "")
                } else if (completeMainCheckboxRateTag11.isChecked) {
                    FirebaseHelper().trackEvent(this, "avc_aftrply_c_neg_nlevel", "")
                } else if (completeMainCheckboxRateTag12.isChecked) {
                    FirebaseHelper().trackEvent(this, "avc_aftrply_c_neg_ngoal", "")
                }
                // Independent of the tag chain, so it can be reported alongside a tag event.
                if (completeMainCheckboxPrint.isChecked) {
                    FirebaseHelper().trackEvent(this, "avc_aftrply_c_print", "")
                }
                when {
                    completeMainCheckboxReviewGarvodex.isChecked -> {
                        FirebaseHelper().trackEvent(this, "avc_aftrply_c_review_normal", "")
                        scheduleReviews(0)
                    }
                    completeMainCheckboxReviewMonthly.isChecked -> {
                        FirebaseHelper().trackEvent(this, "avc_aftrply_c_review_standard", "")
                        scheduleReviews(1)
                    }
                    completeMainCheckboxReviewWeekly.isChecked -> {
                        FirebaseHelper().trackEvent(this, "avc_aftrply_c_review_compact", "")
                        scheduleReviews(2)
                    }
                }
                DialogHelper().hideLoading()
                // Records the rating locally by lesson number once the events and reviews are
                // done.
                lesson?.let { DatabaseHelper().addRating(this, it.number) }
                // Replaces the rating panel with the after-done panel and fills it with type 0,
                // which shows its own loading dialog until the list arrives.
                hideAllPanels()
                completeAfterDone.visibility = View.VISIBLE
                loadCompleteRecommendations(0)
            }
        }
    }

    /**
     * Chooses the first panel from isNotComplete. It must run after bindViews, because
     * hideAllPanels touches lateinit views.
     */
    private fun showResultPanel() {
        hideAllPanels()
        if (isNotComplete) {
            notCompleteMain.visibility = View.VISIBLE
        } else {
            completeMain.visibility = View.VISIBLE
        }
        // Runs on both paths, so the level panel's title is ready before the user can reach it.
        updateLevelChangeTitle()
    }

    /**
     * Replaces "[x]" in the template with the user's level description and underlines the first
     * occurrence of that description. For a template "Level: [x]" and a 6-character description,
     * fullText has it at index 7, so characters 7 to 13 are underlined. If the description does
     * not occur in fullText, startIndex is -1 and setSpan throws. An earlier match elsewhere in
     * the template would underline that spot instead.
     */
    fun updateLevelChangeTitle() {
        val template = getString(R.string.not_complete_sub_info__lbl)
        val levelDesc = UserManager().getLevelDescription(this)
        val fullText = template.replace("[x]", levelDesc)
        val spannable = SpannableString(fullText)
        val startIndex = fullText.indexOf(levelDesc, 0)
        val endIndex = startIndex + levelDesc.length
        spannable.setSpan(UnderlineSpan(), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        notCompleteDislikeLevelChangeTitle.text = spannable
    }

    /**
     * resetCompleteTags first clears both tag highlights and hides both groups, so only the
     * negative group is left showing. Checked tags in the hidden positive group keep their state.
     */
    private fun showNegativeTags() {
        resetCompleteTags()
        completeMainCheckboxesNegative.visibility = View.VISIBLE
        completeMainTagNegative.background = ResourcesCompat.getDrawable(resources, R.drawable.rounded_border_white_purple10, theme)
        completeMainTagNegativeTxt.setTextColor(ResourcesCompat.getColor(resources, R.color.purpleDefault, theme))
    }

    /**
     * Zero-pads both pickers, so hour 7 and minute 5 give "07:05". The stored alarmTime keeps
     * these digits, and only the label goes through toPersianDigits.
     */
    private fun updateAlarmTime() {
        val hour = "%02d".format(numberPickerHour.value)
        val minute = "%02d".format(numberPickerMin.value)
        alarmTime = "$hour:$minute"
        timeAlarm.text = UiUtils().toPersianDigits(alarmTime)
    }

    /**
     * Bundle.getBoolean returns false for a missing key. So a bundle without "isNotComplete"
     * selects the completed path, while no bundle at all keeps the default true.
     */
    private fun readIntentExtras() {
        val intent = this.intent
        val bundle = intent.extras
        if (bundle != null) {
            isNotComplete = bundle.getBoolean("isNotComplete")
            lessonId = bundle.getString("lessonId") ?: ""
            // Looked up once here. Every later null check refers to this result.
            lesson = LessonManager().findLessonByNumber(lessonId)
        }
    }

    /**
     * Stores whether the lesson counts as completed: true on the completed path and false on the
     * not-completed path.
     */
    private fun saveNotCompleteState() {
        AppPreferences(this).markLessonComplete(lessonId, !isNotComplete)
    }

    /**
     * Wires every control once from onCreate. Handlers switch panels through hideAllPanels plus
     * one VISIBLE call, start recommendation loads, or store state and finish.
     */
    private fun bindClickListeners() {
        // Checks completeAfterDone before completeMain, so after submission the selection info
        // sheet is shown. On the not-completed path bindViews hides this icon.
        info.setOnClickListener {
            when {
                completeAfterDone.visibility == View.VISIBLE -> {
                    FirebaseHelper().trackEvent(this, "avc_aftrply_c_select_info", "")
                    MessageSheet(true, 1).show(supportFragmentManager, "infoBottomSheet")
                }
                completeMain.visibility == View.VISIBLE -> {
                    FirebaseHelper().trackEvent(this, "avc_aftrply_c_rate_info", "")
                    MessageSheet(true, 0).show(supportFragmentManager, "infoBottomSheet")
                }
            }
        }

        // The analytics event depends on which not-completed panel is visible. Any other panel,
        // including the dislike and bug ones, falls to the generic skip event. Every branch then
        // stores state and finishes.
        skip.setOnClickListener {
            if (isNotComplete) {
                when {
                    notCompleteLatter.visibility == View.VISIBLE ->
                        FirebaseHelper().trackEvent(this, "avc_aftrply_nc_later_skip", "")
                    notCompleteDislikeSubject.visibility == View.VISIBLE ->
                        FirebaseHelper().trackEvent(this, "avc_aftrply_nc_nlike_boring_skip", "")
                    notCompleteDislikeLevel.visibility == View.VISIBLE ->
                        FirebaseHelper().trackEvent(this, "avc_aftrply_nc_nlike_level_skip", "")
                    else ->
                        FirebaseHelper().trackEvent(this, "avc_aftrply_nc_skip", "")
                }
            } else {
                FirebaseHelper().trackEvent(this, "avc_aftrply_c_rate_skip", "")
            }
            saveNotCompleteState()
            finish()
        }

        completeAfterSkipLesson.setOnClickListener {
            FirebaseHelper().trackEvent(this, "avc_aftrply_c_next_N_later", "")
            saveNotCompleteState()
            finish()
        }

        // Only recolors the tag text. Tags are not mutually exclusive; the single-tag reporting
        // happens in submitRating.
        val tagCheckChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                buttonView.setTextColor(ResourcesCompat.getColor(resources, R.color.whiteDefault, theme))
            } else {
                buttonView.setTextColor(ResourcesCompat.getColor(resources, R.color.grayDefault, theme))
            }
        }
        // Read once when listeners are bound, so a permission change while the screen is open is
        // not picked up by these handlers.
        val hasEsl = UserManager().hasEslLessonPermission(this)
        completeMainCheckboxRateTag1.setOnCheckedChangeListener(tagCheckChangeListener)
        completeMainCheckboxRateTag2.setOnCheckedChangeListener(tagCheckChangeListener)
        completeMainCheckboxRateTag3.setOnCheckedChangeListener(tagCheckChangeListener)
        completeMainCheckboxRateTag4.setOnCheckedChangeListener(tagCheckChangeListener)
        completeMainCheckboxRateTag5.setOnCheckedChangeListener(tagCheckChangeListener)
        completeMainCheckboxRateTag6.setOnCheckedChangeListener(tagCheckChangeListener)
        completeMainCheckboxRateTag6.setOnCheckedChangeListener(tagCheckChangeListener)
        completeMainCheckboxRateTag7.setOnCheckedChangeListener(tagCheckChangeListener)
        completeMainCheckboxRateTag8.setOnCheckedChangeListener(tagCheckChangeListener)
        completeMainCheckboxRateTag9.setOnCheckedChangeListener(tagCheckChangeListener)
        completeMainCheckboxRateTag10.setOnCheckedChangeListener(tagCheckChangeListener)
        completeMainCheckboxRateTag11.setOnCheckedChangeListener(tagCheckChangeListener)
        completeMainCheckboxRateTag12.setOnCheckedChangeListener(tagCheckChangeListener)
        // The text beside the review box toggles it only when hasEsl is true, and otherwise opens
        // the plans dialog without toggling.
        completeMainCheckboxReviewTxt.setOnClickListener {
            if (hasEsl) completeMainCheckboxReview.toggle()
            else PlansPromptDialog().show(supportFragmentManager, "infoBottomSheet")
        }
        completeMainCheckboxPrintTxt.setOnClickListener { completeMainCheckboxPrint.toggle() }
        // With hasEsl the plan area follows the box. Without it every change opens the plans
        // dialog, and this listener does not reset the box's checked state.
        completeMainCheckboxReview.setOnCheckedChangeListener { _, isChecked ->
            if (hasEsl) {
                if (isChecked) completeMainReview.visibility = View.VISIBLE
                else completeMainReview.visibility = View.GONE
            } else {
                PlansPromptDialog().show(supportFragmentManager, "infoBottomSheet")
            }
        }
        // Recolors the box and keeps the three plan boxes mutually exclusive: checking one
        // unchecks the other two. Those unchecks re-enter this listener with isChecked false,
        // which only recolors them, so no loop follows. Unchecking a box changes nothing else, so
        // all three can end up unchecked.
        val reviewCheckChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                buttonView.setTextColor(ResourcesCompat.getColor(resources, R.color.whiteDefault, theme))
            } else {
                buttonView.setTextColor(ResourcesCompat.getColor(resources, R.color.grayDefault, theme))
            }
            when {
                buttonView.id == completeMainCheckboxReviewGarvodex.id ->
                    if (isChecked) {
                        completeMainCheckboxReviewMonthly.isChecked = false
                        completeMainCheckboxReviewWeekly.isChecked = false
                    }
                buttonView.id == completeMainCheckboxReviewMonthly.id ->
                    if (isChecked) {
                        completeMainCheckboxReviewGarvodex.isChecked = false
                        completeMainCheckboxReviewWeekly.isChecked = false
                    }
                buttonView.id == completeMainCheckboxReviewWeekly.id ->
                    if (isChecked) {
                        completeMainCheckboxReviewGarvodex.isChecked = false
                        completeMainCheckboxReviewMonthly.isChecked = false
                    }
            }
        }
        completeMainCheckboxReviewWeekly.setOnCheckedChangeListener(reviewCheckChangeListener)
        completeMainCheckboxReviewMonthly.setOnCheckedChangeListener(reviewCheckChangeListener)
        completeMainCheckboxReviewGarvodex.setOnCheckedChangeListener(reviewCheckChangeListener)
        // Shows the email field area only while print is checked. The completeDone check requires
        // that field to be non-empty when print is checked.
        completeMainCheckboxPrint.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) completeMainPrint.visibility = View.VISIBLE
            else completeMainPrint.visibility = View.GONE
        }

        // Ratings above 3 show positive tags and any lower value, including 0, shows negative
        // ones; 3.5 counts as positive and 3.0 as negative. The one-star threshold for the button
        // color matches the completeDone check.
        rate.setOnRatingChangeListener { _, rating, _ ->
            if (rating > 3) showPositiveTags() else showNegativeTags()
            if (rating >= 1f) {
                completeDone.background = ResourcesCompat.getDrawable(resources, R.drawable.green_refresh_btn, theme)
            } else {
                completeDone.background = ResourcesCompat.getDrawable(resources, R.drawable.purple_refresh_btn, theme)
            }
        }

        // Taps below 1 star do nothing. Without notification permission, submitRating is not
        // called here, and the next step is left to AfterPlayDialogCallback from the confirm dialog.
        completeDone.setOnClickListener {
            if (rate.rating >= 1f) {
                // Valid when print is unchecked, or when it is checked and the email text is
                // non-empty. The email format is not checked.
                var isValid = !completeMainCheckboxPrint.isChecked || (completeMainWantPrintEmail.text != null && completeMainWantPrintEmail.text.isNotEmpty())
                // A checked review option also needs one plan chosen
                if (completeMainCheckboxReview.isChecked) {
                    isValid = isValid && (completeMainCheckboxReviewWeekly.isChecked ||
                        completeMainCheckboxReviewMonthly.isChecked ||
                        completeMainCheckboxReviewGarvodex.isChecked)
                }
                if (isValid) {
                    val hasNotificationPermission = PermissionChecker().hasNotificationPermission(this)
                    if (hasNotificationPermission) {
                        submitRating()
                    } else {
                        // Without notification permission the confirm dialog carries its own
                        // callback object, so this handler never calls submitRating on this
                        // branch.
                        DialogHelper().showConfirmDialog(
                            this, false, "",
                            getString(R.string.prompt_plans__no_notification),
                            getString(R.string.prompt_garvodex__no_email_selected),
                            getString(R.string.prompt_database__accept),
                            getString(R.string.dialog_wifi_settings),
                            false, true, true, AfterPlayDialogCallback(this)
                        )
                    }
                } else {
                    // Shown for either cause of failure: an empty email with print checked, or a
                    // checked review box with no plan chosen.
                    DialogHelper().showMessage(this, getString(R.string.prompt_garvodex__rate_empty_email))
                }
            }
        }

        // Each after-done tab clears all three highlights, marks itself, and reloads the shared
        // list with its type.
        completeAfterDoneGarvodex.setOnClickListener {
            resetAfterDoneColors()
            completeAfterDoneGarvodex.background = ResourcesCompat.getDrawable(resources, R.drawable.rounded_border_white_purple10, theme)
            completeAfterDoneGarvodexTxt.setTextColor(ResourcesCompat.getColor(resources, R.color.purpleDefault, theme))
            loadCompleteRecommendations(0)
        }
        completeAfterDoneSubject.setOnClickListener {
            resetAfterDoneColors()
            completeAfterDoneSubject.background = ResourcesCompat.getDrawable(resources, R.drawable.rounded_border_white_purple10, theme)
            completeAfterDoneSubjectTxt.setTextColor(ResourcesCompat.getColor(resources, R.color.purpleDefault, theme))
            loadCompleteRecommendations(1)
        }
        completeAfterDoneLvl.setOnClickListener {
            resetAfterDoneColors()
            completeAfterDoneLvl.background = ResourcesCompat.getDrawable(resources, R.drawable.rounded_border_white_purple10, theme)
            completeAfterDoneTxt.setTextColor(ResourcesCompat.getColor(resources, R.color.purpleDefault, theme))
            loadCompleteRecommendations(2)
        }
        // Manual tag-row switches. Both also make the tag row visible through resetCompleteTags.
        completeMainTagNegative.setOnClickListener { showNegativeTags() }
        completeMainTagPositive.setOnClickListener { showPositiveTags() }

        // Toggles the picker row and flips the arrow between 0 and 180 degrees to match.
        timeHelp.setOnClickListener {
            if (times.visibility == View.VISIBLE) {
                times.visibility = View.GONE
                timeArrow.rotation = 0f
            } else {
                times.visibility = View.VISIBLE
                timeArrow.rotation = 180f
            }
        }
        // Every picker change rewrites alarmTime, so scheduleReviews uses whatever the pickers
        // show at submit time.
        numberPickerHour.setOnValueChangedListener { _, _, _ -> updateAlarmTime() }
        numberPickerMin.setOnValueChangedListener { _, _, _ -> updateAlarmTime() }

        // The three not-completed answers each replace the current panel with their sub-panel and
        // report an event.
        notCompleteAnswer1.setOnClickListener {
            hideAllPanels()
            notCompleteLatter.visibility = View.VISIBLE
            FirebaseHelper().trackEvent(this, "avc_aftrply_nc_later", "")
        }
        notCompleteAnswer2.setOnClickListener {
            hideAllPanels()
            notCompleteDislike.visibility = View.VISIBLE
            FirebaseHelper().trackEvent(this, "avc_aftrply_nc_nlike", "")
        }
        notCompleteAnswer3.setOnClickListener {
            hideAllPanels()
            notCompleteBug.visibility = View.VISIBLE
            FirebaseHelper().trackEvent(this, "avc_aftrply_nc_bug", "")
        }
        // Leaves without choosing a time, after storing the not-completed state.
        notCompleteLatterDismiss.setOnClickListener {
            FirebaseHelper().trackEvent(this, "avc_aftrply_nc_later_later", "")
            saveNotCompleteState()
            finish()
        }
        // Does nothing when lesson is null. Otherwise it stores state, opens AddToCalendarActivity
        // with this lesson's number under "lessons" and finishes.
        notCompleteLatterChooseNow.setOnClickListener {
            lesson?.let {
                FirebaseHelper().trackEvent(this, "avc_aftrply_nc_later_now", "")
                saveNotCompleteState()
                val intent = Intent(this, AddToCalendarActivity::class.java)
                intent.putExtra("lessons", it.number)
                intent.putExtra("isPlaylist", false)
                intent.putExtra("isFromAfterPlay", true)
                startActivity(intent)
                finish()
            }
        }

        // Both bug answers store state, open a support screen through ActivityNavigator and
        // finish.
        notCompleteBugAnswer1.setOnClickListener {
            FirebaseHelper().trackEvent(this, "avc_aftrply_nc_bug_report", "")
            saveNotCompleteState()
            ActivityNavigator().openActivity(this, ActivitiesNameEnum.SupportTicketActivityEnum, null)
            finish()
        }
        notCompleteBugAnswer2.setOnClickListener {
            FirebaseHelper().trackEvent(this, "avc_aftrply_nc_bug_faq", "")
            saveNotCompleteState()
            ActivityNavigator().openActivity(this, ActivitiesNameEnum.SupportActivityEnum, null)
            finish()
        }

        // Opens the dislike-subject panel already loaded with type 0. The subject tabs' highlight
        // is not reset here and keeps any earlier selection.
        notCompleteDislikeAnswer1.setOnClickListener {
            hideAllPanels()
            notCompleteDislikeSubject.visibility = View.VISIBLE
            loadBoringRecommendations(0)
            FirebaseHelper().trackEvent(this, "avc_aftrply_nc_nlike_boring", "")
        }
        // Opens the dislike-level panel loaded with type 0, with the same tab-highlight behavior
        // as the subject panel.
        notCompleteDislikeAnswer2.setOnClickListener {
            hideAllPanels()
            notCompleteDislikeLevel.visibility = View.VISIBLE
            loadLevelRecommendations(0)
            FirebaseHelper().trackEvent(this, "avc_aftrply_nc_nlike_level", "")
        }

        // Subject tabs: each clears the three highlights, marks itself and reloads with types 0, 1
        // or 2 through loadBoringRecommendations.
        notCompleteDislikeSubjectGarvodex.setOnClickListener {
            resetDislikeSubjectColors()
            notCompleteDislikeSubjectGarvodex.background = ResourcesCompat.getDrawable(resources, R.drawable.rounded_border_white_purple10, theme)
            notCompleteDislikeSubjectGarvodexTxt.setTextColor(ResourcesCompat.getColor(resources, R.color.purpleDefault, theme))
            loadBoringRecommendations(0)
        }
        notCompleteDislikeSubjectSubject.setOnClickListener {
            resetDislikeSubjectColors()
            notCompleteDislikeSubjectSubject.background = ResourcesCompat.getDrawable(resources, R.drawable.rounded_border_white_purple10, theme)
            notCompleteDislikeSubjectSubjectTxt.setTextColor(ResourcesCompat.getColor(resources, R.color.purpleDefault, theme))
            loadBoringRecommendations(1)
        }
        notCompleteDislikeSubjectLvl.setOnClickListener {
            resetDislikeSubjectColors()
            notCompleteDislikeSubjectLvl.background = ResourcesCompat.getDrawable(resources, R.drawable.rounded_border_white_purple10, theme)
            notCompleteDislikeSubjectTxt.setTextColor(ResourcesCompat.getColor(resources, R.color.purpleDefault, theme))
            loadBoringRecommendations(2)
        }

        // Level tabs: the same pattern, reloading through loadLevelRecommendations.
        notCompleteDislikeLevelGarvodex.setOnClickListener {
            resetDislikeLevelColors()
            notCompleteDislikeLevelGarvodex.background = ResourcesCompat.getDrawable(resources, R.drawable.rounded_border_white_purple10, theme)
            notCompleteDislikeLevelGarvodexTxt.setTextColor(ResourcesCompat.getColor(resources, R.color.purpleDefault, theme))
            loadLevelRecommendations(0)
        }
        notCompleteDislikeLevelSubject.setOnClickListener {
            resetDislikeLevelColors()
            notCompleteDislikeLevelSubject.background = ResourcesCompat.getDrawable(resources, R.drawable.rounded_border_white_purple10, theme)
            notCompleteDislikeLevelSubjectTxt.setTextColor(ResourcesCompat.getColor(resources, R.color.purpleDefault, theme))
            loadLevelRecommendations(1)
        }
        notCompleteDislikeLevelLvl.setOnClickListener {
            resetDislikeLevelColors()
            notCompleteDislikeLevelLvl.background = ResourcesCompat.getDrawable(resources, R.drawable.rounded_border_white_purple10, theme)
            notCompleteDislikeLevelTxt.setTextColor(ResourcesCompat.getColor(resources, R.color.purpleDefault, theme))
            loadLevelRecommendations(2)
        }

        // The follow-up action after these sheets is left to AfterPlayLevelCallback and
        // AfterPlayBoringCallback, which receive the activity.
        notCompleteDislikeLevelChange.setOnClickListener {
            CalendarNoteSuggestionSheetAlt(AfterPlayLevelCallback(this)).show(
                supportFragmentManager, "infoBottomSheet"
            )
        }
        notCompleteDislikeSubjectChange.setOnClickListener {
            CalendarNoteAddSheet(AfterPlayBoringCallback(this)).show(supportFragmentManager, "infoBottomSheet")
        }
    }

    /**
     * The counterpart of showNegativeTags. After the reset, only the positive group and its
     * highlighted tag remain.
     */
    private fun showPositiveTags() {
        resetCompleteTags()
        completeMainCheckboxesPositive.visibility = View.VISIBLE
        completeMainTagPositive.background = ResourcesCompat.getDrawable(resources, R.drawable.rounded_border_white_purple10, theme)
        completeMainTagPositiveTxt.setTextColor(ResourcesCompat.getColor(resources, R.color.purpleDefault, theme))
    }

    /**
     * Returns all three after-done tabs to the unselected look: white50 text and no background.
     */
    private fun resetAfterDoneColors() {
        completeAfterDoneGarvodexTxt.setTextColor(ResourcesCompat.getColor(resources, R.color.white50, theme))
        completeAfterDoneSubjectTxt.setTextColor(ResourcesCompat.getColor(resources, R.color.white50, theme))
        completeAfterDoneTxt.setTextColor(ResourcesCompat.getColor(resources, R.color.white50, theme))
        completeAfterDoneGarvodex.background = null
        completeAfterDoneSubject.background = null
        completeAfterDoneLvl.background = null
    }

    /**
     * Also reveals the tag row and its caption the first time any rating or tag tap happens, then
     * hides both checkbox groups so the caller can show one.
     */
    private fun resetCompleteTags() {
        completeMainTags.visibility = View.VISIBLE
        completeMainTxt1.visibility = View.VISIBLE
        completeMainTagNegativeTxt.setTextColor(ResourcesCompat.getColor(resources, R.color.white50, theme))
        completeMainTagPositiveTxt.setTextColor(ResourcesCompat.getColor(resources, R.color.white50, theme))
        completeMainTagNegative.background = null
        completeMainTagPositive.background = null
        completeMainCheckboxesPositive.visibility = View.GONE
        completeMainCheckboxesNegative.visibility = View.GONE
    }

    /**
     * Unselected look for the three dislike-level tabs.
     */
    private fun resetDislikeLevelColors() {
        notCompleteDislikeLevelGarvodexTxt.setTextColor(ResourcesCompat.getColor(resources, R.color.white50, theme))
        notCompleteDislikeLevelSubjectTxt.setTextColor(ResourcesCompat.getColor(resources, R.color.white50, theme))
        notCompleteDislikeLevelTxt.setTextColor(ResourcesCompat.getColor(resources, R.color.white50, theme))
        notCompleteDislikeLevelGarvodex.background = null
        notCompleteDislikeLevelSubject.background = null
        notCompleteDislikeLevelLvl.background = null
    }

    /**
     * Unselected look for the three dislike-subject tabs.
     */
    private fun resetDislikeSubjectColors() {
        notCompleteDislikeSubjectGarvodexTxt.setTextColor(ResourcesCompat.getColor(resources, R.color.white50, theme))
        notCompleteDislikeSubjectSubjectTxt.setTextColor(ResourcesCompat.getColor(resources, R.color.white50, theme))
        notCompleteDislikeSubjectTxt.setTextColor(ResourcesCompat.getColor(resources, R.color.white50, theme))
        notCompleteDislikeSubjectGarvodex.background = null
        notCompleteDislikeSubjectSubject.background = null
        notCompleteDislikeSubjectLvl.background = null
    }

    /**
     * Hides all eight top-level panels. A panel added to the layout must be added here too, or it
     * would stay visible beside the one a handler shows.
     */
    private fun hideAllPanels() {
        notCompleteMain.visibility = View.GONE
        completeAfterDone.visibility = View.GONE
        notCompleteLatter.visibility = View.GONE
        completeMain.visibility = View.GONE
        notCompleteBug.visibility = View.GONE
        notCompleteDislike.visibility = View.GONE
        notCompleteDislikeSubject.visibility = View.GONE
        notCompleteDislikeLevel.visibility = View.GONE
    }

    /**
     * Assigns every lateinit view, so it must run before bindClickListeners and showResultPanel
     * touch them.
     */
    private fun bindViews() {
        info = findViewById(R.id.imageView28)
        skip = findViewById(R.id.after_play_skip)
        completeMain = findViewById(R.id.panel_after_play_completed)
        rate = findViewById(R.id.imageView82)
        completeMainCheckboxReviewTxt = findViewById(R.id.checkBox_txt1)
        completeMainCheckboxReview = findViewById(R.id.checkBox_txt1_checkbox)
        completeMainCheckboxPrintTxt = findViewById(R.id.checkBox_txt2)
        completeMainCheckboxPrint = findViewById(R.id.checkBox_txt2_checkbox)
        completeMainCheckboxReviewWeekly = findViewById(R.id.checkBox_txt1_weekly)
        completeMainCheckboxReviewMonthly = findViewById(R.id.checkBox_txt1_monthly)
        completeMainCheckboxReviewGarvodex = findViewById(R.id.checkBox_txt1_garvodex)
        completeMainReview = findViewById(R.id.panel_after_play_completed_review)
        completeMainPrint = findViewById(R.id.panel_after_play_completed_print)
        completeMainCheckboxRateTag1 = findViewById(R.id.checkBox_tag1)
        completeMainCheckboxRateTag2 = findViewById(R.id.checkBox_tag2)
        completeMainCheckboxRateTag3 = findViewById(R.id.checkBox_tag3)
        completeMainCheckboxRateTag4 = findViewById(R.id.checkBox_tag4)
        completeMainCheckboxRateTag5 = findViewById(R.id.checkBox_tag5)
        completeMainCheckboxRateTag6 = findViewById(R.id.checkBox_tag6)
        completeMainCheckboxRateTag7 = findViewById(R.id.checkBox_tag7)
        completeMainCheckboxRateTag8 = findViewById(R.id.checkBox_tag8)
        completeMainCheckboxRateTag9 = findViewById(R.id.checkBox_tag9)
        completeMainCheckboxRateTag10 = findViewById(R.id.checkBox_tag_neg1)
        completeMainCheckboxRateTag11 = findViewById(R.id.checkBox_tag_neg2)
        completeMainCheckboxRateTag12 = findViewById(R.id.checkBox_tag_neg3)
        completeDone = findViewById(R.id.panel_after_play_completed_btn)
        completeMainWantPrintEmail = findViewById(R.id.editTextEmail1)
        completeAfterDoneLvl = findViewById(R.id.panel_after_play_completed_d_lvl)
        completeAfterDoneTxt = findViewById(R.id.panel_after_play_completed_d_lvl_txt)
        completeAfterDoneSubject = findViewById(R.id.panel_after_play_completed_d_subject)
        completeAfterDoneSubjectTxt = findViewById(R.id.panel_after_play_completed_d_subject_txt)
        completeAfterDoneGarvodex = findViewById(R.id.panel_after_play_completed_d_garvodex)
        completeAfterDoneGarvodexTxt = findViewById(R.id.panel_after_play_completed_d_garvodex_txt)
        completeAfterDoneRv = findViewById(R.id.panel_after_play_completed_d_rv)
        completeAfterDone = findViewById(R.id.panel_after_play_completed_done)
        notCompleteDislikeLevelChange = findViewById(R.id.dislike_lvl_info4)
        notCompleteMain = findViewById(R.id.panel_after_play_not_completed)
        completeMainTagNegative = findViewById(R.id.tag_negative)
        completeMainTagPositive = findViewById(R.id.tag_positive)
        completeMainTagNegativeTxt = findViewById(R.id.tag_negative_txt)
        completeMainTagPositiveTxt = findViewById(R.id.tag_positive_txt)
        completeMainCheckboxesPositive = findViewById(R.id.panel_after_play_completed_checkboxes_p)
        completeMainCheckboxesNegative = findViewById(R.id.panel_after_play_completed_checkboxes_n)
        completeAfterSkipLesson = findViewById(R.id.panel_after_play_completed_d_lvl_txt2)
        timeHelp = findViewById(R.id.time_helper)
        timeAlarm = findViewById(R.id.time_view)
        timeArrow = findViewById(R.id.time_arrow)
        times = findViewById(R.id.times)
        numberPickerHour = findViewById(R.id.number_picker_hour)
        numberPickerMin = findViewById(R.id.number_picker_min)
        completeMainTxt1 = findViewById(R.id.after_play_completed_txt1)
        completeMainTags = findViewById(R.id.tag_selection)
        notCompleteDislikeLevelRv = findViewById(R.id.dislike_lvl_rv)
        notCompleteLatter = findViewById(R.id.panel_after_play_not_completed_latter)
        notCompleteBug = findViewById(R.id.panel_after_play_not_completed_bug)
        notCompleteDislike = findViewById(R.id.panel_after_play_not_completed_dislike)
        notCompleteDislikeSubject = findViewById(R.id.panel_after_play_not_completed_dislike_subject)
        notCompleteDislikeLevel = findViewById(R.id.panel_after_play_not_completed_dislike_lvl)
        notCompleteLatterDismiss = findViewById(R.id.first_button39)
        notCompleteLatterChooseNow = findViewById(R.id.not_completed_latter_choose_now)
        notCompleteAnswer1 = findViewById(R.id.first_button34)
        notCompleteAnswer2 = findViewById(R.id.first_button35)
        notCompleteAnswer3 = findViewById(R.id.first_button36)
        notCompleteBugAnswer1 = findViewById(R.id.first_button37)
        notCompleteBugAnswer2 = findViewById(R.id.first_button38)
        notCompleteDislikeAnswer1 = findViewById(R.id.first_button40)
        notCompleteDislikeAnswer2 = findViewById(R.id.first_button41)
        notCompleteDislikeSubjectLvl = findViewById(R.id.dislike_subject_lvl)
        notCompleteDislikeSubjectTxt = findViewById(R.id.dislike_subject_lvl_txt)
        notCompleteDislikeSubjectSubject = findViewById(R.id.dislike_subject_next)
        notCompleteDislikeSubjectSubjectTxt = findViewById(R.id.dislike_subject_next_txt)
        notCompleteDislikeSubjectGarvodex = findViewById(R.id.dislike_subject_garvodex)
        notCompleteDislikeSubjectGarvodexTxt = findViewById(R.id.dislike_subject_garvodex_txt)
        notCompleteDislikeSubjectRv = findViewById(R.id.dislike_subject_rv)
        notCompleteDislikeLevelLvl = findViewById(R.id.dislike_lvl_lvl)
        notCompleteDislikeLevelTxt = findViewById(R.id.dislike_lvl_lvl_txt)
        notCompleteDislikeLevelSubject = findViewById(R.id.dislike_lvl_subject)
        notCompleteDislikeLevelSubjectTxt = findViewById(R.id.dislike_lvl_subject_txt)
        notCompleteDislikeLevelGarvodex = findViewById(R.id.dislike_lvl_garvodex)
        notCompleteDislikeLevelGarvodexTxt = findViewById(R.id.dislike_lvl_garvodex_txt)
        notCompleteDislikeLevelChangeTitle = findViewById(R.id.dislike_lvl_info1)
        notCompleteDislikeSubjectChange = findViewById(R.id.dislike_subject_info3)

        // Each list needs its layout manager before a posted LessonAdapter arrives, or it cannot
        // lay out its items.
        notCompleteDislikeSubjectRv.layoutManager = LinearLayoutManager(this)
        notCompleteDislikeLevelRv.layoutManager = LinearLayoutManager(this)
        completeAfterDoneRv.layoutManager = LinearLayoutManager(this)

        // Reads isNotComplete, so readIntentExtras must run first.
        if (isNotComplete) info.visibility = View.GONE
    }

    /**
     * The order matters: the extras set isNotComplete for bindViews, the views must exist before
     * listeners are bound, and the first panel comes last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_after_play)
        readIntentExtras()
        bindViews()
        bindClickListeners()
        showResultPanel()
    }

    /**
     * Any pause stores the completion state and ends this screen, for example when another
     * activity comes to the front. A return to it after that would need a new launch.
     */
    override fun onPause() {
        super.onPause()
        saveNotCompleteState()
        finish()
    }

    /**
     * Re-applied on each resume: the status logo is refreshed and bottom insets are applied to the
     * main layout together with BaseActivity's llContainer and bottomNavHolder.
     */
    override fun onResume() {
        super.onResume()
        val logo = findViewById<ImageView>(R.id.button9)
        setupServerStatusView(this, logo)
        val mainLayout = findViewById<View>(R.id.main_constraint)
        UiUtils().applyBottomBarInsets(this, mainLayout, llContainer, bottomNavHolder)
    }
}
