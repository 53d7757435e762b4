/*
 * Shows a bottom sheet asking whether to delete one calendar lesson event, and reports the choice
 * to the listener passed in the constructor. onCreateView binds the two buttons, and onViewCreated
 * wires them only when an event was supplied; otherwise the sheet dismisses itself. Delete logs an
 * analytics event, cancels the event's scheduled work, removes the stored task by its label, then
 * reports true. The cancel button reports false, and so does closing the sheet with back or an
 * outside tap.
 */
package app.sheets

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.Notify
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.calendar.CalendarLessonEvent
import app.database.DatabaseCalendarHelper
import app.resources.LayoutIds
import app.resources.ViewIds
import app.resources.StyleIds
import app.callbacks.CalendarEventDeleteListener

/**
 * Both arguments come through the constructor, not a Bundle, so a fragment recreated by the system
 * gets the defaults and sees a null event.
 */
class CalendarEventDeleteSheet(private val event: CalendarLessonEvent? = null, private val calendarEventDeleteInterface: CalendarEventDeleteListener? = null): BottomSheetDialogFragment() {

    // Views
    private var cancelButton: TextView? = null
    private var deleteButton: TextView? = null

    // Ui Event Handling
    private fun onCancelClicked(view: View) {
        // Requires a listener: with none, the !! throws before the sheet closes.
        calendarEventDeleteInterface!!.onResult(false)
        dismiss()
    }
    private fun onDeleteClicked(view: View) {
        val firebaseHelper = FirebaseHelper()
        firebaseHelper.trackEvent(requireContext(), "avc_cal_event_delete", "")
        // Only work scheduled under this exact tag is cancelled. For example, timeText (the day key)
        // "2026_11_16", lesson number 3 and source (the time) "10:00" give "calendar_2026_11_16_3_10:00".
        val taskTag = "calendar_${event!!.timeText}_${event.lesson.number}_${event.source}"
        Notify().cancelWorkByTag(requireContext(), taskTag)
        // The stored task is looked up by event.label, not by the work tag built above.
        DatabaseCalendarHelper().deleteTask(requireContext(), event.label)
        calendarEventDeleteInterface!!.onResult(true)
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, StyleIds.bottomSheetStyle)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(LayoutIds.calendarEventDeleteSheet, container, false)
        cancelButton = view.findViewById<TextView>(ViewIds.cancel)
        deleteButton = view.findViewById<TextView>(ViewIds.delete)
        return view
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no event there is nothing to delete, so the sheet closes before any click listener
        // is attached.
        if (event == null) { dismiss(); return }
        (requireView().parent as View).setBackgroundColor(0)
        cancelButton!!.setOnClickListener { onCancelClicked(it) }
        deleteButton!!.setOnClickListener { onDeleteClicked(it) }
    }
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // The safe call lets a sheet with no listener close on back or an outside tap without
        // throwing.
        calendarEventDeleteInterface?.onResult(false)
    }
}
