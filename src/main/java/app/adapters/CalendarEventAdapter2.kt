/*
 * Renders a flat calendar list in which each CalendarItem is either a day header or a lesson/event
 * row, depending on whether it carries a lessonEvent. getItemViewType and onCreateViewHolder share
 * the codes -1 for headers and -2 for rows, and onBindViewHolder branches on the holder's class to
 * fill either kind. Header text takes the completed colour for finished days, while lesson rows
 * get a status background from completion, date and event type. Every row forwards taps on items
 * that have a day to the CalendarItemCallback.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvodex.base.base.CalendarEventType
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ViewIds
import compat.ContextColors
import model.CalendarItem
import callbacks.CalendarItemCallback
import app.resources.ColorIds
import java.util.Date

class CalendarEventAdapter2(
    private val context: Context,
    private val items: List<CalendarItem>,
    private val callback: CalendarItemCallback
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private fun getItem(position: Int): CalendarItem {
        return items[position]
    }

    private fun handleItemClick(item: CalendarItem, adapter: CalendarEventAdapter2, it: View) {
        // Items without a day ignore the tap.
        if (item.day != null) adapter.callback.onItemClick(item.day!!)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        val lessonEvent = item.lessonEvent
        // Example: a header item with lessonEvent == null gives -1 and a TitleViewHolder; any item
        // with a lessonEvent gives -2 and a LessonViewHolder.
        if (lessonEvent == null) return -1
        return -2
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        if (holder is TitleViewHolder) {
            holder.headerText.text = item.label
            val day = item.day
            // Both colours are set explicitly on every bind, so a recycled header never keeps the
            // completed colour of an earlier day.
            if (day != null && day.isCompleted)
                holder.headerText.setTextColor(
                    ContextColors.getColor(
                        context.resources,
                        ColorIds.completed_text, context.theme
                    )
                )
            else
                holder.headerText.setTextColor(
                    ContextColors.getColor(
                        context.resources,
                        ColorIds.default_text, context.theme
                    )
                )

            // Xử lý vạch ngăn cách: ẩn ở dòng đầu tiên
            if (position == 0) {
                holder.divider.visibility = View.GONE
            } else {
                holder.divider.visibility = View.VISIBLE
            }

        } else if (holder is LessonViewHolder) {
            // Lấy các thông tin an toàn
            val lessonEvent = item.lessonEvent
            val eventType = lessonEvent?.eventType
            val calendarEvent = lessonEvent?.calendarEvent

            // Rows of type EVENT show only the event title layout; every other type, or a missing
            // type, shows the lesson layout.
            if (eventType == CalendarEventType.EVENT) {
                holder.layout.visibility = View.VISIBLE
                holder.lessonLayout.visibility = View.GONE
                holder.eventText.text = calendarEvent?.title
            } else {
                val lesson = item.lessonEvent?.lesson
                val day = item.day
                val event = item.lessonEvent

                holder.layout.visibility = View.GONE
                holder.lessonLayout.visibility = View.VISIBLE
                holder.title.text = com.garvodex.base.utils.TextHelper().stripHtml(lesson?.title)
                holder.description.text = lesson?.description
                // A missing duration is passed as an empty string rather than null.
                holder.duration.text = com.garvodex.base.utils.LessonManager().trimDuration(lesson?.duration ?: "")

                // Without a day, the status background is left as the bound view already had it.
                if (day != null) {
                    val isCompleted = day.isCompleted
                    if (isCompleted) {
                        // Completed days get a background only for LISTEN and REPEAT events; other
                        // types keep the existing background.
                        if (event?.eventType == CalendarEventType.LISTEN)
                            holder.statusView.setBackgroundResource(DrawableIds.bg_listen_completed)
                        else if (event?.eventType == CalendarEventType.REPEAT)
                            holder.statusView.setBackgroundResource(DrawableIds.bg_repeat_completed)
                    } else {
                        // The date is compared with the current instant: a date later than now
                        // counts as upcoming, so a day whose stored time is earlier today falls
                        // into the past branch.
                        if (day.date.compareTo(Date()) > 0) {
                            // Ngày sau hôm nay
                            if (event?.eventType == CalendarEventType.LISTEN)
                                holder.statusView.setBackgroundResource(DrawableIds.bg_listen_upcoming)
                            else if (event?.eventType == CalendarEventType.REPEAT)
                                holder.statusView.setBackgroundResource(DrawableIds.bg_repeat_upcoming)
                        } else {
                            // Ngày nay hoặc trước đó
                            if (event?.source == "1")
                                holder.statusView.setBackgroundResource(DrawableIds.bg_past_source_one)
                            else
                                holder.statusView.setBackgroundResource(DrawableIds.bg_past_default)
                        }
                    }
                }
            }
        }
        // The click listener is set for both holder kinds, headers included.
        holder.itemView.setOnClickListener { handleItemClick(item, this, it) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type other than -1 inflates the lesson layout, so only -1 and -2 from
        // getItemViewType are expected here.
        return if (viewType == -1) {
            val layoutId = LayoutIds.item_calendar_header
            val v = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            TitleViewHolder(v)
        } else {
            val layoutId = LayoutIds.item_calendar_lesson
            val v = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            LessonViewHolder(v)
        }
    }

    inner class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headerText: TextView = itemView.findViewById(ViewIds.header_text)
        val divider: View = itemView.findViewById(ViewIds.divider)
    }

    inner class LessonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val layout: RelativeLayout = itemView.findViewById(ViewIds.event_layout)
        val eventText: TextView = itemView.findViewById(ViewIds.event_text)
        val title: TextView = itemView.findViewById(ViewIds.lesson_title)
        val duration: TextView = itemView.findViewById(ViewIds.lesson_duration)
        val description: TextView = itemView.findViewById(ViewIds.lesson_description)
        val lessonLayout: LinearLayout = itemView.findViewById(ViewIds.lesson_layout)
        val statusView: View = itemView.findViewById(ViewIds.status_view)
    }
}
