/*
 * Shows one calendar day in a bottom sheet with two tabs, one for the day's scheduled events and
 * one for its notes. onCreateView binds every view field, and onViewCreated then sets up the
 * lists, wires the clicks and fills both tabs. Events are split by type into listen, review and
 * general sections. Delete, add-note and delete-note actions write back into the shared day object
 * from a fresh database read and then redraw their section. When the fragment is destroyed, the
 * caller's callback receives the day.
 */
package app.sheets

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.CalendarEventAdapter
import app.adapters.NoteAdapter
import app.calendar.CalendarLessonEvent
import app.calendar.EventInfo
import app.calendar.LessonState
import callbacks.DayEventCallback
import callbacks.NoteSaveCallback
import app.callbacks.CalendarEventDeleteListener
import app.callbacks.NoteCallback
import app.resources.ColorIds
import app.resources.StyleIds
import app.database.DatabaseCalendarHelper
import model.CalendarDay
import app.home2.LessonAdapter
import listeners.LessonPlaybackController
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ViewIds
import com.garvodex.base.base.CalendarEventType
import com.garvodex.base.base.LessonTheme
import com.garvodex.base.model.Lesson
import com.garvodex.base.utils.ActivitiesNameEnum
import com.garvodex.base.utils.ActivityNavigator
import com.garvodex.base.utils.UserManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import androidx.core.content.res.ResourcesCompat

/**
 * The day object is the state every method shares: populateEvents and populateNotes read its items
 * and notes, and the dialog and adapter callbacks overwrite those fields before redrawing.
 */
class CalendarDaySheet(private val day: CalendarDay? = null, private val calendarTimelineDayInfoInterface: DayEventCallback? = null) : BottomSheetDialogFragment(){
    /**
     * Every lateinit view field is assigned in onCreateView, so reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var newNoteLayout : RelativeLayout
    private lateinit var newEventLayout : RelativeLayout
    private lateinit var generalEventsLayout : LinearLayout
    private lateinit var listenEventsLayout : LinearLayout
    private lateinit var reviewEventsLayout : LinearLayout
    private lateinit var generalRecycler : RecyclerView
    private lateinit var listenRecycler : RecyclerView
    private lateinit var reviewRecycler : RecyclerView
    private lateinit var notesRecycler : RecyclerView
    private lateinit var noEventsLayout : LinearLayout
    /**
     * Each no/yes pair is toggled together by populateEvents or populateNotes, so exactly one of
     * the pair is visible after a populate.
     */
    private lateinit var yesEventsLayout : LinearLayout
    private lateinit var noNotesLayout : LinearLayout
    private lateinit var yesNotesLayout : LinearLayout

    /**
     * These are the two tab bodies; resetTabs hides both, and showNotesTab or showEventsTab
     * reveals one of them again.
     */
    private lateinit var eventsContainer : RelativeLayout
    private lateinit var notesContainer : RelativeLayout
    private lateinit var dayNotesLayout: RelativeLayout
    private lateinit var dayEventsLayout: RelativeLayout
    private lateinit var dayNotesText: TextView
    private lateinit var dayEventsText: TextView

    /**
     * This depends on the view fields from onCreateView, so it is called from onViewCreated rather
     * than earlier.
     */
    private fun setupClickListeners() {
        dayNotesLayout.setOnClickListener {
            showNotesTab(it)
        }
        dayEventsLayout.setOnClickListener {
            showEventsTab(it)
        }
        newNoteLayout.setOnClickListener {
            openNewNote(it)
        }
        newEventLayout.setOnClickListener {
            openExplore(it)
        }
    }
    /**
     * resetTabs runs first so the events container and its tab highlight are cleared before the
     * notes tab is highlighted.
     */
    private fun showNotesTab(view: View) {
        resetTabs()
        notesContainer.visibility = View.VISIBLE
        dayNotesLayout.background = ResourcesCompat.getDrawable(resources, DrawableIds.selectedTabBackground, requireContext().getTheme())
        dayNotesText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.selectedTabText, requireContext().getTheme()))
    }
    private fun showEventsTab(view: View) {
        resetTabs()
        eventsContainer.visibility = View.VISIBLE
        dayEventsLayout.background = ResourcesCompat.getDrawable(resources, DrawableIds.selectedTabBackground, requireContext().getTheme())
        dayEventsText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.selectedTabText, requireContext().getTheme()))
    }

    /**
     * The add-note dialog opens only when UserManager reports the lesson permission. The dialog
     * gets the same day object whose notes are replaced on confirm.
     */
    private fun openNewNote(view: View) {
        if (UserManager().hasEslLessonPermission(requireContext())){
            CalendarNoteAddDialog2(day, object : NoteSaveCallback {
                override fun onResult(isConfirmed: Boolean) {
                    if (isConfirmed){
                        // Notes are re-read by key only when the dialog confirms; a cancel
                        // leaves the current list untouched.
                        day!!.notes = DatabaseCalendarHelper().getNotesForDay(requireContext(), day.key)
                        // This rebuilds the notes adapter from the fresh list and toggles the
                        // empty placeholder if needed.
                        populateNotes()
                    }
                }
            }).show(requireActivity().supportFragmentManager, "infoBottomSheet")
        }else{
            // Without the permission, the limit dialog is shown instead and nothing is added.
            FreeLimitNoteDialog().show(requireActivity().supportFragmentManager, "infoBottomSheet")
        }
    }
    /**
     * The explore screen opens with no extras. dismiss then leads to onDestroy, which also
     * notifies the day callback.
     */
    private fun openExplore(view: View) {
        ActivityNavigator().openActivity(requireContext(), ActivitiesNameEnum.ExploreActivityEnum, null)
        dismiss()
    }

    /**
     * An empty items list shows only the placeholder. Otherwise each event goes to one bucket by
     * eventType. For example, items [LISTEN a, EVENT b, LISTEN c] give listenLessons [a.lesson,
     * c.lesson], listenEvents [a, c] and generalEvents [b], and the review section stays hidden.
     */
    private fun populateEvents() {
        if (day!!.items.isEmpty()){
            noEventsLayout.visibility = View.VISIBLE
            yesEventsLayout.visibility = View.GONE
        }else{
            noEventsLayout.visibility = View.GONE
            yesEventsLayout.visibility = View.VISIBLE
            // Each lesson list is filled in step with its matching event list, so index i in one
            // matches index i in the other. The adapter callbacks rely on this when they look up
            // an event by position.
            val listenLessons = mutableListOf<Lesson>()
            val reviewLessons = mutableListOf<Lesson>()
            val listenEvents = mutableListOf<CalendarLessonEvent>()
            val reviewEvents = mutableListOf<CalendarLessonEvent>()
            val generalEvents = mutableListOf<CalendarLessonEvent>()
            for (event in day.items){
                when(event.eventType) {
                    CalendarEventType.LISTEN -> {
                        listenLessons.add(event.lesson)
                        listenEvents.add(event)
                    }
                    CalendarEventType.REPEAT -> {
                        reviewLessons.add(event.lesson)
                        reviewEvents.add(event)
                    }
                    CalendarEventType.EVENT -> {
                        generalEvents.add(event)
                    }
                }
            }
            // Each section is hidden before its check because populateEvents runs again after a
            // delete. Without this, a section whose last event was removed would stay visible.
            listenEventsLayout.visibility = View.GONE
            if (listenEvents.isNotEmpty()){
                // This LessonState sets the adapter to calendar mode for LISTEN events and routes
                // info and edit taps through the playback controller below.
                listenRecycler.adapter = LessonAdapter(requireActivity(), listenLessons, LessonState().apply{
                    visible = true
                    completed = false
                    activity = ActivitiesNameEnum.LessonActivityEnum
                    theme = LessonTheme.CalendarTheme
                    eventType = CalendarEventType.LISTEN
                    enabled = true
                    playback = object : LessonPlaybackController {
                        override fun onLessonInfo(lesson: Lesson, position: Int) {
                            // The position from the adapter indexes listenEvents, which lines up
                            // with listenLessons.
                            CalendarEventDeleteSheet(listenEvents[position], object : CalendarEventDeleteListener{
                                override fun onResult(isConfirmed: Boolean) {
                                    if (isConfirmed){
                                        // Events are reloaded by date, while notes are reloaded by
                                        // key. Reloading replaces all items and redraws every
                                        // section, and a cancel leaves the list as it was.
                                        day.items = DatabaseCalendarHelper().getTasksOn(requireContext(), day.date)
                                        populateEvents()
                                    }
                                }
                            }).show(requireActivity().supportFragmentManager, "infoBottomSheet")
                        }
                        override fun onLessonEdit(lesson: Lesson, position: Int) {
                            // The edit screen receives the lesson number, fixed playlist and edit
                            // flags, and the matching event's label as eventId.
                            val isPlaylist = true
                            val bundle : Bundle? = Bundle().apply {
                                putString("lessons", lesson.number)
                                putBoolean("isPlaylist", isPlaylist)
                                putBoolean("isEdit", true)
                                putString("eventId", listenEvents[position].label)
                            }
                            ActivityNavigator().openActivity(requireContext(), ActivitiesNameEnum.AddToCalendarActivityEnum, bundle)
                            // The sheet closes after handing off to the edit screen.
                            dismiss()
                        }
                    }
                })
                listenEventsLayout.visibility = View.VISIBLE
            }
            reviewEventsLayout.visibility = View.GONE
            if (reviewEvents.isNotEmpty()){
                // This mirrors the listen section but uses REPEAT and reviewEvents, so a delete or
                // edit here acts on the review event at the same position.
                reviewRecycler.adapter = LessonAdapter(requireActivity(), reviewLessons, LessonState().apply{
                    visible = true
                    completed = false
                    activity = ActivitiesNameEnum.LessonActivityEnum
                    theme = LessonTheme.CalendarTheme
                    eventType = CalendarEventType.REPEAT
                    enabled = true
                    playback = object : LessonPlaybackController {
                        override fun onLessonInfo(lesson: Lesson, position: Int) {
                            CalendarEventDeleteSheet(reviewEvents[position], object : CalendarEventDeleteListener{
                                override fun onResult(isConfirmed: Boolean) {
                                    if (isConfirmed){
                                        day.items = DatabaseCalendarHelper().getTasksOn(requireContext(), day.date)
                                        populateEvents()
                                    }
                                }
                            }).show(requireActivity().supportFragmentManager, "infoBottomSheet")
                        }
                        override fun onLessonEdit(lesson: Lesson, position: Int) {
                            val isPlaylist = true
                            val bundle : Bundle? = Bundle().apply {
                                putString("lessons", lesson.number)
                                putBoolean("isPlaylist", isPlaylist)
                                putBoolean("isEdit", true)
                                putString("eventId", reviewEvents[position].label)
                            }
                            ActivityNavigator().openActivity(requireContext(), ActivitiesNameEnum.AddToCalendarActivityEnum, bundle)
                            dismiss()
                        }
                    }
                })
                reviewEventsLayout.visibility = View.VISIBLE
            }
            // General events get a plain CalendarEventAdapter with no callbacks, so this sheet
            // offers no delete or edit for them.
            generalEventsLayout.visibility = View.GONE
            if (generalEvents.isNotEmpty()){
                generalRecycler.adapter = CalendarEventAdapter(requireContext(), generalEvents)
                generalEventsLayout.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The adapter is rebuilt on every call, so each reload creates a new NoteAdapter in place of
     * the old one.
     */
    private fun populateNotes() {
        if (day!!.notes.isEmpty()){
            noNotesLayout.visibility = View.VISIBLE
            yesNotesLayout.visibility = View.GONE
        }else{
            noNotesLayout.visibility = View.GONE
            yesNotesLayout.visibility = View.VISIBLE
            // The adapter gets day.notes as it stands now; after a deletion the day's notes are
            // replaced with a fresh database read keyed by key.
            notesRecycler.adapter = NoteAdapter(requireContext(), requireActivity().supportFragmentManager, day.notes, object : NoteCallback{
                override fun onNoteDeleted(note: EventInfo) {
                    // After a delete, the notes are re-read from the database and this method
                    // calls itself to redraw. If that leaves the list empty, the placeholder
                    // shows.
                    day.notes = DatabaseCalendarHelper().getNotesForDay(requireContext(), day.key)
                    populateNotes()
                }
            })
        }
    }

    /**
     * Clears both tabs: it hides both containers, removes both highlights and sets both labels to
     * the unselected color, so the caller can then select exactly one.
     */
    private fun resetTabs() {
        notesContainer.visibility = View.GONE
        eventsContainer.visibility = View.GONE
        dayNotesLayout.background = null
        dayEventsLayout.background = null
        dayNotesText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.tabText, requireContext().getTheme()))
        dayEventsText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.tabText, requireContext().getTheme()))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bottom-sheet theme is applied here, in onCreate, before the dialog is built.
        setStyle(STYLE_NORMAL, StyleIds.bottomSheetTheme)
    }
    /**
     * apply returns the inflated root after every view field has been looked up in it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.calendarDaySheet, container, false).apply{
            dayNotesLayout = findViewById(ViewIds.rlDayNotes)
            dayEventsLayout = findViewById(ViewIds.rlDayEvents)
            dayEventsText = findViewById(ViewIds.txtDayEvents)
            dayNotesText = findViewById(ViewIds.txtDayNotes)
            eventsContainer = findViewById(ViewIds.llEvents)
            notesContainer = findViewById(ViewIds.llNotes)
            newNoteLayout = findViewById(ViewIds.rlNewNote)
            noNotesLayout = findViewById(ViewIds.llNoNotes)
            yesNotesLayout = findViewById(ViewIds.llYesNotes)
            noEventsLayout = findViewById(ViewIds.llNoEvents)
            yesEventsLayout = findViewById(ViewIds.llYesEvents)
            generalEventsLayout = findViewById(ViewIds.llGeneralEvents)
            listenEventsLayout = findViewById(ViewIds.llListenEvents)
            reviewEventsLayout = findViewById(ViewIds.llReviewEvents)
            newEventLayout = findViewById(ViewIds.rlNewEvent)
            listenRecycler = findViewById(ViewIds.rvLessonEventsForListen)
            reviewRecycler = findViewById(ViewIds.rvLessonEventsForReview)
            generalRecycler = findViewById(ViewIds.rvGeneralEvents)
            notesRecycler = findViewById(ViewIds.rvNotesEvents)
        }
    }

    /**
     * The callback fires on every destruction, whether from dismiss or from any other teardown.
     */
    override fun onDestroy() {
        calendarTimelineDayInfoInterface?.onDaySelected(day!!)
        super.onDestroy()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no day, the sheet closes before any list is filled. The later non-null assertions
        // in the populate methods are never reached in that case.
        if (day == null) { dismiss(); return }
        (requireView().parent as View).setBackgroundColor(Color.TRANSPARENT)
        // Each RecyclerView gets its layout manager once here. The populate methods only swap
        // adapters afterwards.
        listenRecycler.layoutManager = LinearLayoutManager(requireContext())
        reviewRecycler.layoutManager = LinearLayoutManager(requireContext())
        generalRecycler.layoutManager = LinearLayoutManager(requireContext())
        notesRecycler.layoutManager = LinearLayoutManager(requireContext())
        // Setup listeners
        setupClickListeners()
        // Both tabs are filled up front, whichever container happens to be visible.
        populateEvents()
        populateNotes()
    }
}
