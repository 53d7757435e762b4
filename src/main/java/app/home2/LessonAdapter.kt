/*
 * Binds a list of Lesson items to a RecyclerView, showing each one either as a banner slider or as
 * a lesson card. getItemViewType picks the row kind from each lesson's isBanner flag, and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder then passes the holder to
 * bindItem, which calls the holder's own bind with the position. The LessonState held as config is
 * read during card binding and on taps: it decides which analytics events fire, which screen a tap
 * opens, whether swiping is allowed and whether calendar styling applies. Holders are reused, so
 * card binding resets alpha, animation, swipe listener, progress and stars before setting them for
 * the new lesson.
 */
package app.home2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.garvodex.base.base.CalendarEventType
import com.garvodex.base.base.LessonTheme
import com.garvodex.base.model.Lesson
import com.garvodex.base.model.Sentence
import com.garvodex.base.utils.ActivitiesNameEnum
import com.garvodex.base.utils.ActivityNavigator
import com.garvodex.base.utils.AppConfig
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.LessonDownloadHelper
import com.garvodex.base.utils.LessonManager
import com.garvodex.base.utils.MediaPlaybackHelper
import com.garvodex.base.utils.TextHelper
import com.garvodex.base.utils.UiUtils
import com.garvodex.base.utils.UserManager
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.daimajia.swipe.SimpleSwipeListener
import com.daimajia.swipe.SwipeLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.smarteist.autoimageslider.SliderAnimations
import com.smarteist.autoimageslider.SliderView

import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ViewIds

import app.base.BaseViewHolder

import app.calendar.LessonState

import app.database.DatabaseDownloadHelper
import app.database.LessonProgressStore
import app.database.PlaylistDatabase

import java.util.Locale

/**
 * lessons is read by position in getItemViewType and in both holders' bind, so every position
 * RecyclerView asks for must lie within its bounds; the list is used as passed in.
 */
class LessonAdapter(val context: Context, private val lessons: List<Lesson>, val config: LessonState) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * The two codes only need to differ, because onCreateViewHolder tests for lessonViewType and
   * treats any other value as a banner.
   */
  private val lessonViewType = 1
  private val bannerViewType = 2

  /**
   * Runs when a lesson card is tapped. Calendar-themed lists first log a listen or review event,
   * chosen by config.eventType. The branch on config.activity then picks the destination. Any
   * activity other than the two handled here logs nothing further and opens nothing.
   */
  private fun trackAndOpenLesson(context: Context, position: Int, lesson: Lesson) {
    if (config.theme === LessonTheme.CalendarTheme) {
      if (config.eventType === CalendarEventType.LISTEN) {
        FirebaseHelper().trackEvent(context, "avc_cal_event_listen_clk", "");
      } else if (config.eventType === CalendarEventType.REPEAT) {
        FirebaseHelper().trackEvent(context, "avc_cal_event_review_clk", "");
      }
    }
    // On the lesson screen, up to two events fire before opening. When locked, a 'more' event is
    // logged with the 1-based position appended, so position 2 logs ..._more_3. Then an event
    // named from config.title fires, with the lesson number appended when expanded. An empty title
    // skips this second event.
    if (config.activity === ActivitiesNameEnum.LessonActivityEnum) {
      if (config.locked) {
        FirebaseHelper().trackEvent(context, "avc_nhome_dailydose_more_" + (position + 1), "");
      }
      if (config.title.length > 0) {
        if (config.expanded) {
          FirebaseHelper().trackEvent(context, config.title + lesson.number, "");
        } else {
          FirebaseHelper().trackEvent(context, config.title, "");
        }
      }
      // The last-lesson record is reset before any lesson is opened, in both destination branches.
      MediaPlaybackHelper().resetLastLesson(context);
      LessonManager().openLesson(context, lesson);
    } else if (config.activity === ActivitiesNameEnum.SearchDetailActivityEnum) {
      MediaPlaybackHelper().resetLastLesson(context);
      val fragmentBundle = Bundle();
      fragmentBundle.putSerializable("lesson", lesson);
      // config.steps must hold a list of Sentence here, or the cast throws. Only sentences whose
      // number matches the lesson number by content are kept. If none match, an empty list is
      // still put in the bundle.
      val sentences = ArrayList<Sentence>()
      for (sentence in config.steps as List<Sentence>) {
        if (sentence.number.contentEquals(lesson.number)) {
          sentences.add(sentence);
        }
      }
      fragmentBundle.putSerializable("sentences", sentences);
      ActivityNavigator().openActivity(context, ActivitiesNameEnum.SearchDetailActivityEnum, fragmentBundle);
    }
  }

  /**
   * Rebuilds the tag chips from a comma-separated string. Existing children are removed first, so
   * a reused row does not keep the previous lesson's tags. Pieces are trimmed and blanks dropped,
   * so 'grammar, ,news,' gives two chips.
   */
  private fun addTagViews(layout: LinearLayout, tags: String) {
    layout.removeAllViews();
    val trimmedTags = tags.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    for (tag in trimmedTags) {
      // Inflating with attachToRoot false gives the chip layout params from the parent without
      // attaching it; it is then added explicitly below.
      val tv = LayoutInflater.from(context).inflate(LayoutIds.tagItem, layout, false) as TextView;
      tv.setText(tag)
      layout.addView(tv);
    }
  }

  override fun getItemCount(): Int {
    return lessons.size;
  }

  /**
   * Banner rows are chosen per lesson by its isBanner flag; every other lesson is drawn as a card.
   */
  override fun getItemViewType(position: Int): Int {
    return if (lessons[position].isBanner) {
      bannerViewType
    } else {
      lessonViewType
    }
  }

  /**
   * Called by onBindViewHolder. The holder's bind reads lessons[position] itself, so only the
   * position is passed.
   */
  fun bindItem(holder: BaseViewHolder, position: Int) {
    holder.bind(position);
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
    return if (viewType == lessonViewType) {
      val itemView = LayoutInflater.from(parent.context).inflate(LayoutIds.lessonItem, parent, false);
      LessonViewHolder(itemView);
    } else {
      val itemView = LayoutInflater.from(parent.context).inflate(LayoutIds.bannerItem, parent, false);
      BannerViewHolder(itemView);
    }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    // The cast holds because onCreateViewHolder only ever returns BaseViewHolder subclasses.
    bindItem(holder as BaseViewHolder, position);
  }

  /**
   * Shows the lesson's banners in an image slider, with a new slider adapter built on every bind.
   */
  inner class BannerViewHolder(itemView: View) : BaseViewHolder(itemView) {
    private val rootView: View = itemView;
    private val slider: SliderView = itemView.findViewById(ViewIds.slider);

    override fun bind(position: Int) {
      super.bind(position);
      val lesson = lessons[position];
      val adapter = LessonLockBannerAdapter(context);
      for (banner in lesson.banners) {
        adapter.addBanner(banner);
      }
      // Auto-cycling with a transform animation starts only when there are two or more banners.
      // One banner or none goes through the two-argument call with false, and auto-cycle is not
      // started.
      if (adapter.getCount() > 1) {
        slider.setSliderAdapter(adapter);
        slider.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
        slider.startAutoCycle();
      } else {
        slider.setSliderAdapter(adapter, false);
      }
    }
  }

  /**
   * Card holder for a normal lesson. Its views are looked up once, when the holder is created, and
   * reused on every later bind.
   */
  inner class LessonViewHolder(itemView: View) : BaseViewHolder(itemView) {
    private val rateText: TextView = itemView.findViewById(ViewIds.rateText);
    private val progressBar: RoundCornerProgressBar = itemView.findViewById(ViewIds.progressBar);
    private val bookmarkButton: ImageButton = itemView.findViewById(ViewIds.bookmarkButton);
    private val downloadQueueLayout: RelativeLayout = itemView.findViewById(ViewIds.downloadQueueLayout);
    public val cardView: CardView = itemView.findViewById(ViewIds.cardView);

    private val swipeLayout: SwipeLayout = itemView.findViewById(ViewIds.swipeLayout);
    private val actionLeftLayout: LinearLayout = itemView.findViewById(ViewIds.actionLeftLayout);
    private val actionRightLayout: LinearLayout = itemView.findViewById(ViewIds.actionRightLayout);

    private val imageThumbnail: RoundedImageView = itemView.findViewById(ViewIds.imageThumbnail);
    private val titleText: TextView = itemView.findViewById(ViewIds.titleText);
    private val descriptionText: TextView = itemView.findViewById(ViewIds.descriptionText);
    private val difficultyText: TextView = itemView.findViewById(ViewIds.difficultyText);
    private val notReadyText: TextView = itemView.findViewById(ViewIds.notReadyText);
    private val statsLayout: LinearLayout = itemView.findViewById(ViewIds.statsLayout);
    private val playedText: TextView = itemView.findViewById(ViewIds.playedText);
    private val durationText: TextView = itemView.findViewById(ViewIds.durationText);
    private val downloadIcon: ImageView = itemView.findViewById(ViewIds.downloadIcon);
    private val downloadStatusIcon: ImageView = itemView.findViewById(ViewIds.downloadStatusIcon);
    private val playingStatusIcon: ImageView = itemView.findViewById(ViewIds.playingStatusIcon);
    private val categoryLayout: LinearLayout = itemView.findViewById(ViewIds.categoryLayout);
    private val star1: ImageView = itemView.findViewById(ViewIds.star1);
    private val star2: ImageView = itemView.findViewById(ViewIds.star2);
    private val star3: ImageView = itemView.findViewById(ViewIds.star3);
    private val infoButton: ImageButton = itemView.findViewById(ViewIds.infoButton);
    private val calendarButton: ImageButton = itemView.findViewById(ViewIds.calendarButton);
    private val queuedIcon: ImageView = itemView.findViewById(ViewIds.queuedIcon);
    private val rateIcon: ImageView = itemView.findViewById(ViewIds.rateIcon);
    private val reorderUpButton: ImageButton = itemView.findViewById(ViewIds.reorderUpButton);
    private val reorderDownButton: ImageButton = itemView.findViewById(ViewIds.reorderDownButton);
    private val topLayout: RelativeLayout = itemView.findViewById(ViewIds.topLayout);
    private val footerLayout: RelativeLayout = itemView.findViewById(ViewIds.footerLayout);
    private val bottomLayout: RelativeLayout = itemView.findViewById(ViewIds.bottomLayout);
    private val contentLayout: RelativeLayout = itemView.findViewById(ViewIds.contentLayout);
    private val leftLayout: RelativeLayout = itemView.findViewById(ViewIds.leftLayout);
    private val rightLayout: RelativeLayout = itemView.findViewById(ViewIds.rightLayout);
    /**
     * Kept between binds so a bounce started for an earlier lesson can be stopped when this holder
     * is reused.
     */
    private var bounceAnimation: YoYo.YoYoString? = null;
    /**
     * Remembered so the listener added on the previous bind can be removed. Without that, each
     * rebind would add one more listener to the same SwipeLayout.
     */
    private var swipeListener: SimpleSwipeListener? = null;

    /**
     * Fills the card for lessons[position] from the lesson, the download and playlist stores, the
     * saved progress and config. It also rewires every button, so the click handlers always refer
     * to this bind's lesson and position.
     */
    override fun bind(position: Int) {
      super.bind(position);
      val lesson = lessons[position];
      cardView.setAlpha(1f);
      titleText.setText(TextHelper().stripHtml(lesson.title));
      addTagViews(categoryLayout, lesson.category);
      downloadIcon.setVisibility(View.GONE);
      // The card's tap listener is set only when config.visible is true.
      if (config.visible) {
        cardView.setOnClickListener { view -> trackAndOpenLesson(context, position, lesson); }
      }
      descriptionText.setText(lesson.description);
      // A lesson whose type is 'not_ready' hides the play count and duration and shows the
      // not-ready label instead.
      if (lesson.type.contentEquals("not_ready")) {
        statsLayout.setVisibility(View.GONE);
        notReadyText.setVisibility(View.VISIBLE);
      } else {
        statsLayout.setVisibility(View.VISIBLE);
        notReadyText.setVisibility(View.GONE);
        playedText.setText(lesson.played);
        durationText.setText(UiUtils().toPersianDigits(LessonManager().trimDuration(lesson.duration)));
      }
      titleText.setSelected(true);
      // If image loading fails, the error is logged and the rest of the bind still runs.
      try {
        val imagePath = AppConfig(context).buildImagePath(context, lesson.number);
        UiUtils().loadNumberedImage(context, imageThumbnail, imagePath, lesson.number);
      } catch (e: Exception) {
        FileLogger().logError(e.message, "LessonAdapter", e);
      }
      // A completed download needs no queue action, so the queue area's click handler is cleared.
      // Otherwise, tapping it saves a QUEUE record for the lesson, shows a toast, reveals the
      // download icon and closes the swipe panel.
      if (DatabaseDownloadHelper().isCompleted(context, lesson)) {
        queuedIcon.setVisibility(View.INVISIBLE);
        downloadQueueLayout.setOnClickListener(null);
      } else {
        queuedIcon.setVisibility(View.GONE);
        downloadQueueLayout.setOnClickListener { view ->
          DatabaseDownloadHelper().saveItem(context, lesson.number, "QUEUE", "0", lesson);
          UiUtils().showToast(view.context, "Lesson " + lesson.title + " has been added to download queue");
          downloadIcon.setVisibility(View.VISIBLE);
          swipeLayout.close(true);
        };
      }
      // Any bounce from an earlier bind is stopped and cleared before the icon state is chosen.
      // This way only the row of the current download ever bounces.
      val currentDownload = LessonDownloadHelper.currentDownload;
      bounceAnimation?.stop(true);
      bounceAnimation = null;
      // The active download is matched by lesson number. repeat(-1) keeps the bounce running until
      // the row is bound again.
      if (currentDownload != null && currentDownload.getLesson().number.contentEquals(lesson.number)) {
        downloadIcon.setVisibility(View.VISIBLE);
        downloadStatusIcon.setImageResource(DrawableIds.downloadActive);
        bounceAnimation = YoYo.with(Techniques.BounceInDown).duration(1200).repeat(-1).playOn(downloadIcon);
        downloadIcon.setOnClickListener { view -> ActivityNavigator().openActivity(context, ActivitiesNameEnum.DownloadListActivityEnum, null); }
      } else if (DatabaseDownloadHelper().isQueued(context, lesson)) {
        downloadIcon.setVisibility(View.VISIBLE);
        downloadStatusIcon.setImageResource(DrawableIds.downloadActive);
        downloadIcon.setOnClickListener { view -> ActivityNavigator().openActivity(context, ActivitiesNameEnum.DownloadListActivityEnum, null); }
      } else {
        downloadStatusIcon.setImageResource(DrawableIds.downloadIdle);
        downloadIcon.setVisibility(View.GONE);
      }
      // config.completed only controls whether the bookmark shows. Its icon depends on whether the
      // lesson number is already in the playlist database. Taps go to config.player and do nothing
      // when it is null.
      if (config.completed) {
        bookmarkButton.setVisibility(View.VISIBLE);
      } else {
        bookmarkButton.setVisibility(View.GONE);
      }
      if (PlaylistDatabase().hasLesson(context, lesson.number)) {
        bookmarkButton.setImageResource(DrawableIds.playlistAdded);
      } else {
        bookmarkButton.setImageResource(DrawableIds.playlistAdd);
      }
      bookmarkButton.setOnClickListener { view -> config.player?.onLessonClick(lesson, position) }
      infoButton.setOnClickListener { view -> LessonManager().shareLesson(view.context, lesson); }
      // The calendar screen gets this single lesson's number under 'lessons', with isPlaylist set
      // to false.
      calendarButton.setOnClickListener { view ->
        FirebaseHelper().trackEvent(context, "avc_cal_podlist_add2cal", "");
        val fragmentBundle = Bundle();
        fragmentBundle.putString("lessons", lesson.number);
        fragmentBundle.putBoolean("isPlaylist", false);
        ActivityNavigator().openActivity(view.context, ActivitiesNameEnum.AddToCalendarActivityEnum, fragmentBundle);
      }
      // Swiping is turned on here and turned off again in the else branch below when the
      // conditions fail. This way a reused holder never keeps the previous row's setting.
      swipeLayout.setSwipeEnabled(true);
      swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
      swipeLayout.addDrag(SwipeLayout.DragEdge.Left, actionLeftLayout);
      swipeLayout.addDrag(SwipeLayout.DragEdge.Right, actionRightLayout);
      swipeListener?.let { swipeLayout.removeSwipeListener(it) }
      swipeListener = null;
      // Swiping needs all three conditions: config.enabled, a logged-in user and config.visible.
      if (config.enabled && !UserManager().isLoggedOut(context) && config.visible) {
        swipeLayout.addSwipeListener(object : SimpleSwipeListener() {
          // Restores full opacity when the panel closes, undoing the fade applied in onUpdate.
          override fun onClose(layout: SwipeLayout) {
            super.onClose(layout);
            cardView.setAlpha(1f);
          }

          // Fades the card while it is swiped, never below half opacity.
          override fun onUpdate(layout: SwipeLayout, dx: Int, dy: Int) {
            super.onUpdate(layout, dx, dy);
            // The offset is taken as a fraction of the row width. A negative result is flipped to
            // positive before the 0.5 floor applies.
            var alpha = 1f - Math.abs(dx).toFloat() / layout.getWidth();
            if (alpha < 0f) {
              alpha *= -1f;
            }
            // For example, dx = -300 on a 1000-px row gives 1 - 0.3 = 0.7. dx = 800 gives 0.2,
            // which is raised to 0.5.
            if (alpha < 0.5) {
              alpha = 0.5f;
            }
            cardView.setAlpha(alpha);
          }
        }.also { swipeListener = it });
      } else {
        swipeLayout.setSwipeEnabled(false);
      }
      // Calendar styling hides the top, queue, bottom and footer areas, shows both side areas, and
      // gives the card a background color, elevation, corner radius and margins.
      if (config.theme === LessonTheme.CalendarTheme) {
        topLayout.setVisibility(View.GONE);
        downloadQueueLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        footerLayout.setVisibility(View.GONE);
        rightLayout.setVisibility(View.VISIBLE);
        leftLayout.setVisibility(View.VISIBLE);
        contentLayout.setBackgroundColor(ResourcesCompat.getColor(context.resources, ColorIds.calendarCardBackground, context.theme));
        cardView.setElevation(UiUtils().dpToPx(2, context).toFloat());
        cardView.setRadius(UiUtils().dpToPx(8, context).toFloat());
        // 10 dp in pixels is used as the content padding on every side and as the card's bottom
        // margin. The card's side margins are 2 dp.
        val spacing = UiUtils().dpToPx(10, context);
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(spacing, spacing, spacing, spacing)
        contentLayout.setPadding(spacing, spacing, spacing, spacing)
        val cardParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        val margin = UiUtils().dpToPx(2, context);
        cardParams.setMargins(margin, 0, margin, spacing);
        cardView.setLayoutParams(cardParams);
        // Both buttons close the swipe panel first and then hand the lesson and position to
        // config.playback: up calls onLessonInfo and down calls onLessonEdit. Nothing happens if
        // playback is null.
        reorderUpButton.setOnClickListener { view ->
          swipeLayout.close();
          config.playback?.onLessonInfo(lesson, position);
        }
        reorderDownButton.setOnClickListener { view ->
          swipeLayout.close();
          config.playback?.onLessonEdit(lesson, position);
        }
      }
      rateText.setText(UiUtils().toPersianDigits(lesson.rate));
      val progressPercent = LessonProgressStore().getProgressPercent(context, lesson);
      rateIcon.setImageResource(DrawableIds.rate);
      // The now-playing icon shows only when the shared last lesson has this lesson's number. ==
      // compares String contents in Kotlin. With no last lesson, or a different one, the idle icon
      // is used.
      val lastLesson = AppConfig.accessor.lesson;
      if (lastLesson != null) {
        if (lastLesson.number == lesson.number) {
          playingStatusIcon.setImageResource(DrawableIds.nowPlaying);
        } else {
          playingStatusIcon.setImageResource(DrawableIds.notPlaying);
        }
      } else {
        playingStatusIcon.setImageResource(DrawableIds.notPlaying);
      }
      // Progress, bar visibility and row alpha are reset first, because the branches below change
      // them only for some lessons.
      progressBar.setProgress(0f);
      progressBar.setVisibility(View.VISIBLE);
      itemView.setAlpha(1f);
      // Lessons with progress above zero are checked with markFinished. If it returns true, the
      // finished icon shows, the bar is hidden and the whole row is dimmed to half opacity.
      // Otherwise the bar shows the percent in a different color above 90: 91 uses the complete
      // color and 90 the default.
      if (progressPercent > 0) {
        if (LessonProgressStore().markFinished(context, lesson)) {
          playingStatusIcon.setImageResource(DrawableIds.finished);
          progressBar.setVisibility(View.INVISIBLE);
          itemView.setAlpha(0.5f);
        } else {
          progressBar.setProgress(progressPercent.toFloat());
          if (progressPercent > 90) {
            progressBar.setProgressColor(ResourcesCompat.getColor(context.resources, ColorIds.progressComplete, context.theme));
          } else {
            progressBar.setProgressColor(ResourcesCompat.getColor(context.resources, ColorIds.progressDefault, context.theme));
          }
        }
      } else {
        progressBar.setVisibility(View.INVISIBLE);
      }
      // All stars are cleared first, then filled up to the complexity value, capped at three. '2'
      // fills two, '5' fills three, and '0' or a negative value fills none.
      star1.setImageResource(DrawableIds.starEmpty);
      star2.setImageResource(DrawableIds.starEmpty);
      star3.setImageResource(DrawableIds.starEmpty);
      try {
        val complexity = lesson.complexity;
        // A null or empty value, or the text 'null' in any case, skips the stars. A non-numeric
        // value makes toInt throw; the error is logged and all stars stay empty.
        if (complexity != null && complexity.length > 0 && !complexity.lowercase(Locale.getDefault()).contentEquals("null")) {
          val value = complexity.toInt();
          if (value > 0) {
            star1.setImageResource(DrawableIds.starFilled);
            if (value >= 2) {
              star2.setImageResource(DrawableIds.starFilled);
            }
            if (value >= 3) {
              star3.setImageResource(DrawableIds.starFilled);
            }
          }
        }
      } catch (e: Exception) {
        FileLogger().logError(e.message, "LessonAdapter", e);
      }
      // The level label is built from the raw complexity string, outside the try, so it is set
      // whether or not the stars parsed.
      difficultyText.setText(LessonManager().getLevelLabel(context, lesson.complexity));
    }
  }
}
