/*
 * Bottom sheet that asks whether to delete one calendar note. Keep reports false. Confirm deletes
 * the note's row through DatabaseCalendarHelper and then reports true. Either way the sheet is
 * dismissed. onCreateView must run before onViewCreated, because onViewCreated wires the buttons
 * that onCreateView looked up.
 */
package app.sheets

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.calendar.EventInfo
import app.callbacks.NoteDeleteInterface
import app.database.DatabaseCalendarHelper
import app.resources.LayoutIds
import app.resources.ViewIds
import app.resources.StyleIds
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The choice is reported through calendarNoteAddInterface, and onDecision is called only from the
 * keep and confirm handlers.
 */
class CalendarNoteDialog(
    private val calendarNote: EventInfo? = null,
    private val calendarNoteAddInterface: NoteDeleteInterface? = null,
) : BottomSheetDialogFragment() {

    private var keepButton: TextView? = null
    private var confirmButton: TextView? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        setStyle(0, StyleIds.a)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?,
    ): View {
        val dialog = inflater.inflate(LayoutIds.C, viewGroup, false)
        keepButton = dialog.findViewById(ViewIds.S4)
        confirmButton = dialog.findViewById(ViewIds.w7)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no note there is nothing to delete, so the sheet closes before any listener is set
        // and the interface is never called.
        if (calendarNote == null) { dismiss(); return }
        // The bottom-sheet container behind the inflated layout is made transparent, so only the
        // layout's own background shows.
        val parent = (requireView().parent as View)
        parent.setBackgroundColor(Color.TRANSPARENT)
        keepButton!!.setOnClickListener { onKeepClicked(it) }
        confirmButton!!.setOnClickListener { onAddClicked(it) }
    }

    private fun onKeepClicked(view: View) {
        // Requires a non-null calendarNoteAddInterface; the !! throws if none was passed.
        calendarNoteAddInterface!!.onDecision(false)
        dismiss()
    }

    private fun onAddClicked(view: View) {
        val databaseCalendarHelper = DatabaseCalendarHelper()
        // The note is identified by its row id, which getNotesForDay puts in code.
        databaseCalendarHelper.deleteNote(requireContext(), calendarNote!!.code)
        // The decision is reported only after deleteNote has returned.
        calendarNoteAddInterface!!.onDecision(true)
        dismiss()
    }
}
