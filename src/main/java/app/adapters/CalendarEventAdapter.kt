package app.adapters

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.calendar.CalendarLessonEvent
import app.resources.StringIds as AppStrings
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import cn.iwgang.countdownview.CountdownView
import com.garvodex.base.utils.ActivitiesNameEnum
import com.garvodex.base.utils.ActivityNavigator
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.UiUtils

/**
 * CalendarEventAdapter: Adapter for displaying a list of calendar events in a RecyclerView.
 * - Binds event data to views
 * - Handles copy and link opening actions
 *
 * @property context Context used for resources, services and navigation
 * @property events List of CalendarLessonEvent objects
 */
class CalendarEventAdapter(
    private val context: Context,
    private val events: List<CalendarLessonEvent>
) : RecyclerView.Adapter<CalendarEventAdapter.EventViewHolder>() {

    /**
     * EventViewHolder: Holds view references for each event item.
     */
    inner class EventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconImage: ImageView = itemView.findViewById(ViewIds.eventIcon)
        val titleTextView: TextView = itemView.findViewById(ViewIds.eventTitle)
        val locationTextView: TextView = itemView.findViewById(ViewIds.eventLocation)
        val calendarEventLinkSection: LinearLayout = itemView.findViewById(ViewIds.eventLinkSection)
        val calendarEventLinkTextView: TextView = itemView.findViewById(ViewIds.eventLinkText)
        val calendarEventUrlCard: CardView = itemView.findViewById(ViewIds.eventUrlCard)
        val calendarEventReminderSection: CardView = itemView.findViewById(ViewIds.eventReminderSection)
        val colorTextView: TextView = itemView.findViewById(ViewIds.eventColorText)
        val counterLeft: CountdownView = itemView.findViewById(ViewIds.eventCountdown)
    }

    /**
     * onCreateViewHolder: Inflates the item layout and creates a ViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(LayoutIds.calendarEventItem, parent, false)
        return EventViewHolder(view)
    }

    /**
     * onBindViewHolder: Binds event data to the ViewHolder.
     */
    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        val event = events[position]
        // Load icon image
        val uiUtils = UiUtils()
        uiUtils.loadImageFile(context, holder.iconImage, event.calendarEvent?.color)
        // Set event title and location
        holder.titleTextView.text = event.calendarEvent?.subtitle
        holder.locationTextView.text = event.calendarEvent?.location
        // Handle calendar event link section
        holder.calendarEventLinkSection.visibility = View.GONE
        try {
            if(!event.calendarEvent?.icon.isNullOrEmpty()) {
                holder.calendarEventLinkSection.visibility = View.VISIBLE
                holder.calendarEventLinkTextView.text = event.calendarEvent?.icon
                // Set click listener to copy event details
                holder.calendarEventLinkSection.setOnClickListener { view -> copyEventToClipboard(event, view) }
            }
        } catch (e: Exception) {
            // Each section logs under its own tag, so the log shows which section failed.
            FileLogger().logError(e.message, "CalendarAvacastEventAdapter1", e)
        }
        // Handle URL card section
        holder.calendarEventUrlCard.visibility = View.GONE
        try {
            if (!event.calendarEvent?.url.isNullOrEmpty()) {
                // kind is hex without the '#', e.g. "FF5722" becomes "#FF5722"; parseColor throws
                // on anything else, and the catch logs it and skips the rest of this section, so
                // the card stays hidden.
                holder.colorTextView.setBackgroundColor(Color.parseColor("#" + event.calendarEvent?.kind))
                holder.colorTextView.text = event.calendarEvent?.url
                // Set click listener to open event link
                holder.calendarEventUrlCard.setOnClickListener { view -> openEventLink(event, view) }
                holder.calendarEventUrlCard.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "CalendarAvacastEventAdapter3", e)
        }
        // Handle reminder countdown section
        holder.calendarEventReminderSection.visibility = View.GONE
        try {
            if (event.calendarEvent?.endTime != null) {
                val remainingDateObj = event.calendarEvent?.remainingMillis()
                // Null or non-positive remaining time leaves the countdown hidden, so ended events
                // show no reminder.
                if(remainingDateObj != null && remainingDateObj > 0){
                    holder.counterLeft.start(remainingDateObj)
                    holder.calendarEventReminderSection.visibility = View.VISIBLE
                }
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "CalendarAvacastEventAdapter4", e)
        }
    }

    /**
     * getItemCount: Returns the number of events in the list.
     */
    override fun getItemCount(): Int = events.size

    /**
     * copyEventToClipboard: Copies the event's icon text to the clipboard and shows a toast.
     */
    private fun copyEventToClipboard(event: CalendarLessonEvent, view: View) {
        FirebaseHelper().trackEvent(context, "avc_cal_event_avc_copy", "")
        // If the service is null the copy is skipped, but the toast below is still shown.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?

        val clip = ClipData.newPlainText(
            context.getString(AppStrings.clipboardLabel),
            event.calendarEvent?.icon
        )

        clipboard?.setPrimaryClip(clip)

        UiUtils().showToast(context, context.getString(StringIds.copiedMessage))
    }

    /**
     * openEventLink: Opens the event's subcategory link in a browser or internal navigation.
     */
    private fun openEventLink(event: CalendarLessonEvent, view: View) {
        // Navigation failures are logged here rather than thrown out of the click handler.
        try {
            FirebaseHelper().trackEvent(context, "avc_cal_event_avc_clk", "")
            if (!event.calendarEvent?.subcategory.isNullOrEmpty()) {
                if (event.calendarEvent != null) {
                    // The timezone value is used as the name of a second analytics event.
                    event.calendarEvent?.timezone?.let { FirebaseHelper().trackEvent(context, it, "") }
                }
                // equals on a nullable String is false for null and is case-sensitive, so only
                // exactly "Internal" navigates internally; everything else opens the browser
                // screen.
                if (event.calendarEvent?.category.equals("Internal")) {
                    ActivityNavigator().navigateToUrl(context, event.calendarEvent?.subcategory!!)
                } else {
                    val args = Bundle().apply {
                        putString("url", event.calendarEvent?.subcategory)
                    }
                    ActivityNavigator().openActivity(context, ActivitiesNameEnum.BrowserActivityEnum, args)
                }
            }
        } catch(e: Exception) {
            FileLogger().logError(e.message, "CalendarAvacastEventAdapter2", e)
        }
    }
}
