/*
 * Backs a RecyclerView of the lessons in one playlist, binding each lesson's lock state, rating,
 * difficulty stars, saved progress and thumbnail into a row. The adapter and its inner holder
 * share one mutable lesson list, also reached through lessonOrder, plus a deleting flag and a
 * currentIndex seeded from the playlist's saved history. In edit mode each row shows a drag handle
 * that hands the holder to dragStarter, and a delete button that moves the history off the removed
 * lesson, deletes it from PlaylistDatabase and reports back through LessonActionListener. Tapping
 * a row either opens the lesson that is already playing or makes the tapped lesson current and
 * starts it, then rebinds every row so the playing highlight follows.
 */
package app.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.garvodex.base.model.Lesson
import com.garvodex.base.model.PlayList
import com.garvodex.base.utils.AppConfig
import com.garvodex.base.utils.AppPreferences
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.LessonManager
import com.garvodex.base.utils.MediaPlaybackHelper
import com.garvodex.base.utils.LessonDownloadHelper
import com.garvodex.base.utils.TextHelper
import com.garvodex.base.utils.UiUtils
import com.garvodex.base.utils.UserManager
import com.makeramen.roundedimageview.RoundedImageView
import com.willy.ratingbar.ScaleRatingBar

import app.resources.ColorIds
import app.resources.DrawableIds

import compat.ContextColors

import app.database.LessonProgressStore
import app.database.PlaylistDatabase

import app.resources.LayoutIds
import app.resources.ViewIds

import listeners.OnStartDragListener
import listeners.DraggableHolder

import java.util.Collections
import java.util.Locale

/**
 * The lessons list is held by reference and changed in place by setLessons and moveLesson, so the
 * caller's list changes along with the adapter's.
 */
class PlayListDetailAdapter(

    private var context: Context,
    private var editMode: Boolean,
    private val lessons: MutableList<Lesson>,
    private val playList: PlayList,
    private val dragStarter: OnStartDragListener?,
    private val listener: LessonActionListener?
) : RecyclerView.Adapter<PlayListDetailAdapter.LessonViewHolder>() {

    /**
     * Callbacks to the hosting screen: onDragEnded is fired when a row is picked up for dragging,
     * and onLessonDeleted after a delete click has gone through.
     */
    interface LessonActionListener {
        fun onDragEnded()
        fun onLessonDeleted()
    }

    /**
     * Set only while a delete click is running, so that a drag callback arriving then does not
     * fire onDragEnded; cleared in the delete handler's finally block and in moveLesson.
     */
    private var deleting = false
    /**
     * Same list object as lessons, so swapping here reorders the rows that onBindViewHolder and
     * getItemCount read.
     */
    private val lessonOrder: MutableList<Lesson> = lessons
    /**
     * Starts at the position of the playlist's last played lesson and is moved back by one when a
     * row at or before it is deleted.
     */
    private var currentIndex = 0

    init {
        // Start at the lesson last played in this playlist, or at the first one
        val lastHistoryId = PlaylistDatabase().getLastHistoryId(context, playList.id!!)
        // indexOfFirst gives -1 when no lesson number matches the stored history id, and
        // coerceAtLeast turns that into 0, the first row.
        val index = lessons.indexOfFirst { it.number.contentEquals(lastHistoryId) }.coerceAtLeast(0)
        currentIndex = index
    }

    /**
     * Holds the row's views, looked up once per inflated row, and takes the drag callbacks through
     * DraggableHolder.
     */
    inner class LessonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), DraggableHolder {

        val progressBar: RoundCornerProgressBar = itemView.findViewById(ViewIds.progressBar)
        val itemContainer: LinearLayout = itemView.findViewById(ViewIds.itemContainer)
        val thumbnail: RoundedImageView = itemView.findViewById(ViewIds.thumbnail)
        val lockOverlay: RelativeLayout = itemView.findViewById(ViewIds.lockOverlay)
        val freeBadge: TextView = itemView.findViewById(ViewIds.freeBadge)
        val titleText: TextView = itemView.findViewById(ViewIds.titleText)
        val descriptionText: TextView = itemView.findViewById(ViewIds.descriptionText)
        val complexityText: TextView = itemView.findViewById(ViewIds.complexityText)
        val categoryText: TextView = itemView.findViewById(ViewIds.categoryText)
        val durationText: TextView = itemView.findViewById(ViewIds.durationText)
        val playedText: TextView = itemView.findViewById(ViewIds.playedText)
        val notReadyLabel: TextView = itemView.findViewById(ViewIds.notReadyLabel)
        val ratingContainer: LinearLayout = itemView.findViewById(ViewIds.ratingContainer)
        val ratingBar: ScaleRatingBar = itemView.findViewById(ViewIds.ratingBar)
        val dragHandle: ImageView = itemView.findViewById(ViewIds.dragHandle)
        val deleteButton: ImageView = itemView.findViewById(ViewIds.deleteButton)
        val star1: ImageView = itemView.findViewById(ViewIds.star1)
        val star2: ImageView = itemView.findViewById(ViewIds.star2)
        val star3: ImageView = itemView.findViewById(ViewIds.star3)

        /**
         * Reports to the listener when the row is picked up, unless a delete click is running on
         * this adapter.
         */
        override fun onItemSelected() {
            if (!deleting) {
                listener?.onDragEnded()
            }
        }

        override fun onItemClear() {
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LessonViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(LayoutIds.playlistLessonItem, parent, false)
        return LessonViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: LessonViewHolder, position: Int) {
        // The lesson is captured here and used by the click and touch listeners below; the delete
        // handler reads the current row again through adapterPosition.
        val lesson = lessons[position]

        try {
            if (lesson.type.contentEquals("free")) {
                holder.freeBadge.visibility = View.VISIBLE
            } else {
                holder.freeBadge.visibility = View.GONE
            }

            // A free lesson, or any lesson when the user has the lesson permission, gets the
            // normal title color and no lock overlay. A not_ready lesson without the permission is
            // left as the row was before, and anything else is shown as locked.
            if (lesson.type.contentEquals("free") || UserManager().hasEslLessonPermission(context)) {
                holder.titleText.setTextColor(ContextColors.getColor(context.resources, ColorIds.titleColor, context.theme))
                holder.lockOverlay.visibility = View.GONE
            } else if (lesson.type.contentEquals("not_ready")) {
                // keep default for not ready
            } else {
                holder.titleText.setTextColor(Color.parseColor("#727272"))
                holder.lockOverlay.visibility = View.VISIBLE
                holder.freeBadge.visibility = View.GONE
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "PlayListDetailAdapter", e)
            holder.titleText.setTextColor(Color.parseColor("#727272"))
            holder.lockOverlay.visibility = View.VISIBLE
            holder.freeBadge.visibility = View.GONE
        }

        holder.descriptionText.text = lesson.description
        holder.titleText.text = TextHelper().stripHtml(lesson.title)
        holder.categoryText.text = lesson.category

        // Not-ready lessons hide the rating block and show their label, so played count, duration
        // and rating are set only for other lessons.
        if (lesson.type.contentEquals("not_ready")) {
            holder.ratingContainer.visibility = View.GONE
            holder.notReadyLabel.visibility = View.VISIBLE
        } else {
            holder.notReadyLabel.visibility = View.GONE
            holder.ratingContainer.visibility = View.VISIBLE
            holder.playedText.text = lesson.played
            holder.durationText.text = LessonManager().trimDuration(lesson.duration)
            holder.ratingBar.rating = lesson.rate.toFloat()
            holder.ratingBar.setIsIndicator(true)
        }

        // Selecting the title lets a marquee-style TextView scroll long titles.
        holder.titleText.isSelected = true

        try {
            UiUtils().loadNumberedImage(
                context,
                holder.thumbnail,
                AppConfig(context).buildImagePath(context, lesson.number),
                lesson.number
            )
        } catch (e: Exception) {
            FileLogger().logError(e.message, "PlayListDetailAdapter", e)
        }

        // A zero or lower percentage hides the bar, so lessons never started show no progress.
        val progress = LessonProgressStore().getProgressPercent(context, lesson)
        if (progress > 0) {
            holder.progressBar.visibility = View.VISIBLE
            holder.progressBar.progress = progress.toFloat()
        } else {
            holder.progressBar.visibility = View.GONE
        }

        // Every star is reset to empty first, because rows are recycled and would otherwise keep
        // stars from the lesson they last showed.
        holder.star1.setImageResource(DrawableIds.starEmpty)
        holder.star2.setImageResource(DrawableIds.starEmpty)
        holder.star3.setImageResource(DrawableIds.starEmpty)

        try {
            val complexity = lesson.complexity
            // Empty strings and the literal "null" in any letter case are skipped. A value that is
            // not a number makes toInt throw, which is logged, and the stars stay empty.
            if (complexity != null && complexity.isNotEmpty() &&
                !complexity.lowercase(Locale.getDefault()).contentEquals("null")) {
                val level = complexity.toInt()
                // One star per level, up to three: "2" fills the first two, "0" or a negative
                // value fills none, and "5" fills all three.
                if (level > 0) {
                    holder.star1.setImageResource(DrawableIds.starFilled)
                    if (level >= 2) holder.star2.setImageResource(DrawableIds.starFilled)
                    if (level >= 3) holder.star3.setImageResource(DrawableIds.starFilled)
                }
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "PlayListDetailAdapter", e)
        }

        holder.complexityText.text = LessonManager().getLevelLabel(context, lesson.complexity)

        if (editMode) {
            holder.dragHandle.visibility = View.VISIBLE
            holder.deleteButton.visibility = View.VISIBLE
            // Returning false leaves the touch unconsumed; only ACTION_DOWN starts the drag, so
            // the handle starts dragging as soon as it is pressed.
            holder.dragHandle.setOnTouchListener(View.OnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    dragStarter?.onStartDrag(holder)
                }
                false
            })
            holder.deleteButton.setOnClickListener(View.OnClickListener {
                // adapterPosition gives the row's place at click time, not at bind time, and the
                // click is ignored when the row is no longer laid out.
                val position = holder.adapterPosition
                if (position == RecyclerView.NO_POSITION) return@OnClickListener
                try {
                    deleting = true
                    val lastHistoryId = PlaylistDatabase().getLastHistoryId(context, playList.id!!)

                    // The lesson that is playing right now cannot be deleted; the row list is
                    // redrawn and nothing is removed.
                    if (MediaPlaybackHelper().isPlaying() &&
                        AppConfig.accessor.lesson!!.number.contentEquals(lesson.number)) {
                        UiUtils().showToast(context, "you cant delete playing lessone")
                        notifyDataSetChanged()
                        return@OnClickListener
                    }

                    // Move the playlist history away from the lesson being deleted
                    if (lesson.number.contentEquals(lastHistoryId)) {
                        try {
                            // When the deleted lesson is the saved history, the history moves to
                            // the next lesson, or is cleared when there isn't one. With five
                            // lessons, deleting position 2 gives 4 > 3, so the history becomes
                            // lessons[3]; deleting position 3 gives 4 > 4, which is false, so the
                            // history is set to an empty id.
                            if (lessons.size - 1 > position + 1) {
                                PlaylistDatabase().saveHistory(
                                    context, playList.id!!, lessons[position + 1].number
                                )
                            } else {
                                PlaylistDatabase().saveHistory(context, playList.id!!, "")
                            }
                        } catch (e: Exception) {
                            FileLogger().logError(e.message, "PlayListDetailAdapter", e)
                            PlaylistDatabase().saveHistory(context, playList.id!!, "")
                        }
                    }

                    // The item is removed from the stored playlist by lesson number; the adapter
                    // is then told that this row is gone.
                    PlaylistDatabase().deletePlaylistItem(context, playList.id!!, lesson.number)
                    notifyItemRemoved(position)
                    // Keeps currentIndex on the same lesson after removal. With currentIndex 3,
                    // deleting row 1 gives 2; deleting row 0 while at 0 gives -1, which is clamped
                    // back to 0.
                    if (position <= currentIndex) {
                        currentIndex--
                        if (currentIndex < 0) currentIndex = 0
                    }
                    listener?.onLessonDeleted()
                } catch (e: Exception) {
                    FileLogger().logError(e.message, "PlayListDetailAdapter", e)
                } finally {
                    deleting = false
                }
            })
        } else {
            holder.dragHandle.visibility = View.GONE
            holder.deleteButton.visibility = View.GONE
        }

        // The row of the lesson that is playing gets the highlight drawable; other rows have their
        // background cleared, because rows are reused.
        if (MediaPlaybackHelper().isPlaying() &&
            AppConfig.accessor.lesson!!.number.contentEquals(lesson.number)) {
            holder.itemView.setBackgroundResource(DrawableIds.playingBackground)
        } else {
            holder.itemView.background = null
        }

        // A tap on the lesson that is already playing opens it. Any other tap sets the next play
        // mode and the default playlist, saves this lesson as the playlist history, resets its
        // saved position to "0", makes it the current lesson and starts or queues playback. Every
        // row is then rebound so the highlight moves.
        holder.itemView.setOnClickListener(View.OnClickListener { view ->
            if (MediaPlaybackHelper().isPlaying() &&
                AppConfig.accessor.lesson!!.number.contentEquals(lesson.number)) {
                LessonManager().openLesson(view.context, lesson)
            } else {
                AppPreferences(context).setNextPlayMode("1")
                AppPreferences(context).setDefaultPlaylist(playList.id.toString())
                PlaylistDatabase().saveHistory(context, playList.id!!, lesson.number)
                LessonProgressStore().savePosition(view.context, lesson.number, "0", lesson)
                AppConfig.accessor.lesson = lesson
                LessonDownloadHelper().playOrQueueLesson(view.context)
                notifyDataSetChanged()
            }
        })
    }

    fun onItemSelected(position: Int) {
    }

    /**
     * Swaps the two rows in the shared list, writes the whole new order to the playlist store at
     * once, then moves the row on screen. Each drag step passes adjacent positions, so repeated
     * swaps carry a row along one step at a time.
     */
    fun moveLesson(fromPosition: Int, toPosition: Int) {
        Collections.swap(lessonOrder, fromPosition, toPosition)
        PlaylistDatabase().replaceLessons(context, playList.id!!, lessonOrder)
        notifyItemMoved(fromPosition, toPosition)
        deleting = false
    }

    /**
     * The count comes from the same list that deletes and moves work on.
     */
    override fun getItemCount(): Int = lessons.size

    /**
     * Refills the shared list in place, so lessonOrder sees the new items as well. No notify call
     * is made here.
     */
    fun setLessons(lessons: List<Lesson>?) {
        this.lessons.clear()
        this.lessons.addAll(lessons!!)
    }
}
