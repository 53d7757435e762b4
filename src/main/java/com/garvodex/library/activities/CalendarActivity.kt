/*
 * Builds and drives a month calendar screen that shows a grid of day cells, a detail panel for one
 * selected day, and a flat timeline of every day that has items. Each load goes through
 * populateDays: loadMonthDays rebuilds the days list from ZiPersianCalendar and Gregorian Calendar
 * values, tasks and notes from DatabaseCalendarHelper, and events parsed by EventXmlParser; then
 * bindDayView paints each cell, and the events, notes and timeline panels are refilled from
 * selectedDay and days. monthOffset, selectedDay, days and the holidays cache are the state shared
 * by these steps, and every month change, day tap or note change leads back to populateDays.
 * bindViews must run before the first populateDays, because every drawing step writes to the
 * lateinit views it binds. Month paging, the timeline view and adding notes check
 * UserManager().hasEslLessonPermission and otherwise open an upgrade or limit sheet.
 */
package com.garvodex.library.activities

import app.adapters.CalendarEventAdapter
import app.adapters.CalendarEventAdapter2
import app.adapters.NoteAdapter
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ViewIds
import app.calendar.CalendarLessonEvent
import app.calendar.EventInfo
import app.calendar.LessonState
import callbacks.CalendarItemCallback
import app.callbacks.NoteCallback
import com.garvodex.base.base.CalendarEventType
import com.garvodex.base.base.LessonTheme
import com.garvodex.base.utils.ActivitiesNameEnum
import com.garvodex.base.utils.ActivityNavigator
import com.garvodex.base.utils.EventXmlParser
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.UiUtils
import com.garvodex.base.utils.UserManager
import com.garvodex.library.base.CalendarDayEventStatus
import compat.ContextColors
import app.home.BaseActivity
import app.database.DatabaseCalendarHelper
import java.util.Calendar
import java.util.Date
import app.home2.LessonAdapter
import model.CalendarDay
import model.CalendarItem
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView
import app.sheets.CalendarDaySheet
import app.sheets.CalendarNoteAddDialog2
import app.sheets.FreeLimitDialog
import app.sheets.FreeLimitNoteDialog
import app.sheets.InfoSheet
import app.sheets.LimitUpgradeSheet
import zabih.lib.zipersiancalendar.ZiPersianCalendar

class CalendarActivity : BaseActivity() {

    /**
     * Each next or previous press moves this by one, and loadMonthDays adds it as Calendar.MONTH
     * to both calendars, so a value of -2 shows the month two before the current one. It changes
     * only when the user has the lesson permission.
     */
    private var monthOffset = 0 // 0 = current month
    /**
     * On the first load this is set to today's cell, and only when it is still null. It is kept
     * when the month changes, so the detail panels keep showing the same CalendarDay object, with
     * the items and notes that were loaded when that object was built, until another cell is
     * tapped.
     */
    var selectedDay: CalendarDay? = null
    /**
     * Rebuilt on every load: first the leading cells from the previous month, then one entry per
     * day of the shown month. A day's index in this list is its grid cell number minus one.
     */
    private var days: MutableList<CalendarDay> = mutableListOf()
    /**
     * Events parsed from EventXmlParser, cached so the parse runs only while this list is empty.
     * Each day's items get the matching entries from it through getEventsForDate.
     */
    private var holidays: MutableList<app.calendar.CalendarEvent> = mutableListOf()
// Top sections
    private lateinit var back: ImageButton
    /**
     * Animated info icon; a tap opens InfoSheet. If the GIF cannot be decoded in bindViews the
     * error is logged and the icon keeps no drawable, but the tap still works.
     */
    private lateinit var infoGifImageView: GifImageView

    /**
     * Shown only to users without the lesson permission (see updateCalendarTypeVisibility); a tap
     * opens LimitUpgradeSheet instead of changing the month.
     */
    private lateinit var monthChangeStart: ImageView
    private lateinit var rlSpare0: RelativeLayout

    /**
     * Tap targets for paging; both handlers check the permission before moving monthOffset.
     */
    private lateinit var monthNext: RelativeLayout
    private lateinit var monthPrev: RelativeLayout
    private lateinit var monthPrevIcon: ImageView
    private lateinit var monthNextIcon: ImageView
    /**
     * calendarType switches to the timeline for users with the permission; calendarTypeStart is
     * the variant shown to users without it and only opens FreeLimitDialog.
     */
    private lateinit var calendarType: ImageView
    private lateinit var calendarTypeStart: ImageView
    /**
     * monthName and monthNameTimeline both get the same title in loadMonthDays, so the grid and
     * the timeline header always agree.
     */
    private lateinit var monthName: TextView
    /**
     * Shows the selected day's number and month name, or is hidden when nothing is selected.
     */
    private lateinit var dayName: TextView
    private lateinit var monthNameTimeline: TextView
// Notes and Events top tabs
    private lateinit var rlDayNotes: RelativeLayout
    private lateinit var rlDayEvents: RelativeLayout
    /**
     * The two tab labels switch between the tabText and selectedText colors; resetDayTabs sets
     * both back before the tapped tab is marked.
     */
    private lateinit var txtDayEvents: TextView
    private lateinit var txtDayNotes: TextView
// Notes section
    private lateinit var llEvents: RelativeLayout
    /**
     * llNotes and llEvents are the two detail panels; after a tab tap exactly one of them is
     * visible.
     */
    private lateinit var llNotes: RelativeLayout
    private lateinit var rlNewNote: RelativeLayout
    /**
     * llNoNotes and llYesNotes are exclusive: one shows the empty state, the other holds the notes
     * list. Both are hidden for a selected day outside the shown month that has no notes.
     */
    private lateinit var llNoNotes: LinearLayout
    private lateinit var llYesNotes: LinearLayout

    /**
     * Holds the month grid; showTimelineView and showCalendarView toggle it against timelineView
     * so only one of the two is visible.
     */
    private lateinit var nestedScrollView: NestedScrollView

    /**
     * Empty state for events, shown only when the selected day is inside the shown month and has
     * no items.
     */
    private lateinit var llNoEvents: LinearLayout

    /**
     * Wraps the listen, review and event sections; each section inside is hidden or shown by
     * updateDayEvents on its own.
     */
    private lateinit var llYesEvents: LinearLayout
    private lateinit var llGarvodexEvents: LinearLayout
    private lateinit var llListenEvents: LinearLayout

    private lateinit var llReviewEvents: LinearLayout

    private lateinit var rlNewEvent: RelativeLayout

    /**
     * One list per item kind of the selected day: LISTEN tasks, REPEAT tasks and EVENT items. Each
     * gets a fresh adapter on every load that has items of its kind.
     */
    private lateinit var rvLessonEventsForListen: RecyclerView
    private lateinit var rvLessonEventsForReview: RecyclerView
    private lateinit var rvLessonEventsForGarvodex: RecyclerView
    /**
     * Lists every day of the shown grid that has items, as a header followed by those items;
     * filled by updateTimeline.
     */
    private lateinit var rvTimelineEvents: RecyclerView
    private lateinit var rvNotesEvents: RecyclerView

    private lateinit var rlCalendarHeader: RelativeLayout
    /**
     * Card that holds the timeline; visible only while the grid's scroll view is hidden.
     */
    private lateinit var timelineView: CardView

    private lateinit var llTimelineHeader: LinearLayout
    private lateinit var timelineCalendar: ImageView
    private lateinit var calendarNoteStar: ImageView
    /**
     * Grid cells, numbered row by row, seven per week over six weeks. populateDays binds at most
     * cells 1 to 37, since six leading cells plus a 31-day month is the largest count
     * loadMonthDays can produce.
     */
    private lateinit var rlDay1: RelativeLayout
    private lateinit var rlDay2: RelativeLayout
    private lateinit var rlDay3: RelativeLayout
    private lateinit var rlDay4: RelativeLayout

    /**
     * Week rows of the grid. week6 is hidden at the start of each load and shown again only when a
     * day lands at index 35 or later.
     */
    private lateinit var week1: LinearLayout

    private lateinit var week2: LinearLayout
    private lateinit var week3: LinearLayout

    private lateinit var week4: LinearLayout
    private lateinit var week5: LinearLayout
    private lateinit var week6: LinearLayout
    private lateinit var rlDay5: RelativeLayout
    private lateinit var rlDay6: RelativeLayout
    private lateinit var rlDay7: RelativeLayout
    private lateinit var rlDay8: RelativeLayout
    private lateinit var rlDay9: RelativeLayout

    private lateinit var rlDay10: RelativeLayout
    private lateinit var rlDay11: RelativeLayout
    private lateinit var rlDay12: RelativeLayout
    private lateinit var rlDay13: RelativeLayout
    private lateinit var rlDay14: RelativeLayout
    private lateinit var rlDay15: RelativeLayout
    private lateinit var rlDay16: RelativeLayout
    private lateinit var rlDay17: RelativeLayout
    private lateinit var rlDay18: RelativeLayout
    private lateinit var rlDay19: RelativeLayout
    private lateinit var rlDay20: RelativeLayout
    private lateinit var rlDay21: RelativeLayout
    private lateinit var rlDay22: RelativeLayout
    private lateinit var rlDay23: RelativeLayout
    private lateinit var rlDay24: RelativeLayout
    private lateinit var rlDay25: RelativeLayout
    private lateinit var rlDay26: RelativeLayout
    private lateinit var rlDay27: RelativeLayout
    private lateinit var rlDay28: RelativeLayout
    private lateinit var rlDay29: RelativeLayout
    private lateinit var rlDay30: RelativeLayout
    private lateinit var rlDay31: RelativeLayout
    private lateinit var rlDay32: RelativeLayout
    private lateinit var rlDay33: RelativeLayout
    private lateinit var rlDay34: RelativeLayout
    private lateinit var rlDay35: RelativeLayout
    private lateinit var rlDay36: RelativeLayout
    private lateinit var rlDay37: RelativeLayout
    private lateinit var rlDay38: RelativeLayout
    private lateinit var rlDay39: RelativeLayout
    private lateinit var rlDay40: RelativeLayout
    private lateinit var rlDay41: RelativeLayout
    private lateinit var rlDay42: RelativeLayout

    /**
     * Top row of each bound cell, holding icons for the lesson status, an event and notes. There
     * are 37 of them, matching the most cells populateDays binds.
     */
    private lateinit var statusDay1: LinearLayout
    private lateinit var statusDay2: LinearLayout

    private lateinit var statusDay3: LinearLayout

    private lateinit var statusDay4: LinearLayout
    private lateinit var statusDay5: LinearLayout
    private lateinit var statusDay6: LinearLayout
    private lateinit var statusDay7: LinearLayout
    private lateinit var statusDay8: LinearLayout
    private lateinit var statusDay9: LinearLayout

    private lateinit var statusDay10: LinearLayout
    private lateinit var statusDay11: LinearLayout
    private lateinit var statusDay12: LinearLayout
    private lateinit var statusDay13: LinearLayout
    private lateinit var statusDay14: LinearLayout
    private lateinit var statusDay15: LinearLayout
    private lateinit var statusDay16: LinearLayout
    private lateinit var statusDay17: LinearLayout
    private lateinit var statusDay18: LinearLayout
    private lateinit var statusDay19: LinearLayout
    private lateinit var statusDay20: LinearLayout
    private lateinit var statusDay21: LinearLayout
    private lateinit var statusDay22: LinearLayout
    private lateinit var statusDay23: LinearLayout
    private lateinit var statusDay24: LinearLayout
    private lateinit var statusDay25: LinearLayout
    private lateinit var statusDay26: LinearLayout
    private lateinit var statusDay27: LinearLayout
    private lateinit var statusDay28: LinearLayout
    private lateinit var statusDay29: LinearLayout
    private lateinit var statusDay30: LinearLayout
    private lateinit var statusDay31: LinearLayout
    private lateinit var statusDay32: LinearLayout
    private lateinit var statusDay33: LinearLayout
    private lateinit var statusDay34: LinearLayout
    private lateinit var statusDay35: LinearLayout
    private lateinit var statusDay36: LinearLayout
    private lateinit var statusDay37: LinearLayout

    private lateinit var llSpare1: LinearLayout

    private lateinit var llSpare2: LinearLayout

    private lateinit var llSpare3: LinearLayout

    private lateinit var llSpare4: LinearLayout

    private lateinit var llSpare5: LinearLayout

    /**
     * Day-number text of each cell; it turns selectedText for today and otherMonthDayText for
     * leading cells from the previous month.
     */
    private lateinit var textDay1: TextView

    private lateinit var textDay2: TextView

    private lateinit var textDay3: TextView

    private lateinit var textDay4: TextView
    private lateinit var textDay5: TextView
    private lateinit var textDay6: TextView
    private lateinit var textDay7: TextView
    private lateinit var textDay8: TextView
    private lateinit var textDay9: TextView
    private lateinit var textDay10: TextView
    private lateinit var textDay11: TextView
    private lateinit var textDay12: TextView
    private lateinit var textDay13: TextView
    private lateinit var textDay14: TextView
    private lateinit var textDay15: TextView
    private lateinit var textDay16: TextView
    private lateinit var textDay17: TextView
    private lateinit var textDay18: TextView
    private lateinit var textDay19: TextView
    private lateinit var textDay20: TextView
    private lateinit var textDay21: TextView
    private lateinit var textDay22: TextView
    private lateinit var textDay23: TextView
    private lateinit var textDay24: TextView
    private lateinit var textDay25: TextView
    private lateinit var textDay26: TextView
    private lateinit var textDay27: TextView
    private lateinit var textDay28: TextView
    private lateinit var textDay29: TextView
    private lateinit var textDay30: TextView
    private lateinit var textDay31: TextView
    private lateinit var textDay32: TextView
    private lateinit var textDay33: TextView
    private lateinit var textDay34: TextView
    private lateinit var textDay35: TextView
    private lateinit var textDay36: TextView
    private lateinit var textDay37: TextView
    private lateinit var textDay38: TextView
    private lateinit var textDay39: TextView
    private lateinit var textDay40: TextView
    private lateinit var textDay41: TextView
    private lateinit var textDay42: TextView

    /**
     * Bottom row of each bound cell, holding one small icon per item of that day, in the order of
     * the day's items.
     */
    private lateinit var bottomDay1: LinearLayout

    private lateinit var bottomDay2: LinearLayout

    private lateinit var bottomDay3: LinearLayout

    private lateinit var bottomDay4: LinearLayout
    private lateinit var bottomDay5: LinearLayout
    private lateinit var bottomDay6: LinearLayout
    private lateinit var bottomDay7: LinearLayout
    private lateinit var bottomDay8: LinearLayout
    private lateinit var bottomDay9: LinearLayout
    private lateinit var bottomDay10: LinearLayout
    private lateinit var bottomDay11: LinearLayout
    private lateinit var bottomDay12: LinearLayout
    private lateinit var bottomDay13: LinearLayout
    private lateinit var bottomDay14: LinearLayout
    private lateinit var bottomDay15: LinearLayout
    private lateinit var bottomDay16: LinearLayout
    private lateinit var bottomDay17: LinearLayout
    private lateinit var bottomDay18: LinearLayout
    private lateinit var bottomDay19: LinearLayout
    private lateinit var bottomDay20: LinearLayout
    private lateinit var bottomDay21: LinearLayout
    private lateinit var bottomDay22: LinearLayout
    private lateinit var bottomDay23: LinearLayout
    private lateinit var bottomDay24: LinearLayout
    private lateinit var bottomDay25: LinearLayout
    private lateinit var bottomDay26: LinearLayout
    private lateinit var bottomDay27: LinearLayout
    private lateinit var bottomDay28: LinearLayout
    private lateinit var bottomDay29: LinearLayout
    private lateinit var bottomDay30: LinearLayout
    private lateinit var bottomDay31: LinearLayout
    private lateinit var bottomDay32: LinearLayout
    private lateinit var bottomDay33: LinearLayout
    private lateinit var bottomDay34: LinearLayout
    private lateinit var bottomDay35: LinearLayout
    private lateinit var bottomDay36: LinearLayout
    private lateinit var bottomDay37: LinearLayout
    private lateinit var llSpare6: LinearLayout
    private lateinit var llSpare7: LinearLayout
    private lateinit var llSpare8: LinearLayout
    private lateinit var llSpare9: LinearLayout
    private lateinit var llSpare10: LinearLayout
    /**
     * bindViews has to come before populateDays, because populateDays writes to the lateinit views
     * and would throw an UninitializedPropertyAccessException if any were still unassigned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(
            LayoutIds.activityCalendar
        )

        bindViews()
        populateDays()
        // Logs the screen open through FirebaseHelper after the first month has been drawn.
        FirebaseHelper().trackEvent(this, "avc_cal_open", "")
    }

    /**
     * Runs on every return to the screen: refreshes the server status icon and reapplies bottom
     * bar insets, then hides the navigation bar. The calendar data itself is not reloaded here.
     */
    override fun onResume() {
        super.onResume()
        val server = findViewById<ImageView>(
            ViewIds.serverStatusIcon
        )
        setupServerStatusView(this, server)
        // llContainer and bottomNavHolder come from BaseActivity; the insets are applied against
        // the root view found by ViewIds.root.
        UiUtils().applyBottomBarInsets(this, findViewById<View>(ViewIds.root), llContainer, bottomNavHolder)
        hideNavBar()
    }

    /**
     * Assigns every lateinit view, loads the info GIF, gives each RecyclerView a layout manager,
     * then sets the permission-based visibility and the click handlers. Any view id missing from
     * the layout makes findViewById return null here, and the non-null field types turn that into
     * a crash at this point rather than later.
     */
    private fun bindViews() {
        back = findViewById<ImageButton>(ViewIds.back)
        infoGifImageView = findViewById(ViewIds.infoGifImageView)

        monthChangeStart = findViewById<ImageView>(ViewIds.monthChangeStart)
        rlSpare0 = findViewById<RelativeLayout>(ViewIds.rlSpare0)

        monthNext = findViewById<RelativeLayout>(
            ViewIds.monthNext
        )
        monthPrev = findViewById<RelativeLayout>(
            ViewIds.monthPrev
        )
        monthPrevIcon = findViewById<ImageView>(
            ViewIds.monthPrevIcon
        )
        monthNextIcon = findViewById<ImageView>(
            ViewIds.monthNextIcon
        )

        calendarType = findViewById<ImageView>(
            ViewIds.calendarType
        )
        calendarTypeStart = findViewById<ImageView>(
            ViewIds.calendarTypeStart
        )
        monthName = findViewById<TextView>(
            ViewIds.monthName
        )
        dayName = findViewById<TextView>(
            ViewIds.dayName
        )
        monthNameTimeline = findViewById<TextView>(
            ViewIds.monthNameTimeline
        )

        rlDayNotes = findViewById<RelativeLayout>(ViewIds.rlDayNotes)
        rlDayEvents = findViewById<RelativeLayout>(ViewIds.rlDayEvents)
        txtDayEvents = findViewById(ViewIds.txtDayEvents)
        txtDayNotes = findViewById(ViewIds.txtDayNotes)

        llEvents = findViewById<RelativeLayout>(ViewIds.llEvents)
        llNotes = findViewById<RelativeLayout>(ViewIds.llNotes)
        rlNewNote = findViewById<RelativeLayout>(ViewIds.rlNewNote)

        llNoNotes = findViewById<LinearLayout>(ViewIds.llNoNotes)
        llYesNotes = findViewById<LinearLayout>(ViewIds.llYesNotes)
        llNoEvents = findViewById<LinearLayout>(ViewIds.llNoEvents)
        llYesEvents = findViewById<LinearLayout>(ViewIds.llYesEvents)
        llGarvodexEvents = findViewById<LinearLayout>(ViewIds.llGarvodexEvents)
        llListenEvents = findViewById<LinearLayout>(ViewIds.llListenEvents)

        llReviewEvents = findViewById<LinearLayout>(ViewIds.llReviewEvents)

        rlNewEvent = findViewById<RelativeLayout>(ViewIds.rlNewEvent)

        rvLessonEventsForListen = findViewById<RecyclerView>(ViewIds.rvLessonEventsForListen)
        rvLessonEventsForReview = findViewById<RecyclerView>(ViewIds.rvLessonEventsForReview)
        rvLessonEventsForGarvodex = findViewById<RecyclerView>(ViewIds.rvLessonEventsForGarvodex)
        rvNotesEvents = findViewById<RecyclerView>(ViewIds.rvNotesEvents)
        rvTimelineEvents = findViewById<RecyclerView>(ViewIds.rvTimelineEvents)

        rlCalendarHeader = findViewById<RelativeLayout>(ViewIds.rlCalendarHeader)
        timelineView = findViewById<CardView>(ViewIds.timelineView)

        llTimelineHeader = findViewById<LinearLayout>(
            ViewIds.llTimelineHeader
        )
        nestedScrollView = findViewById<NestedScrollView>(ViewIds.nestedScrollView)

        timelineCalendar = findViewById<ImageView>(ViewIds.timelineCalendar)
        calendarNoteStar = findViewById<ImageView>(
            ViewIds.calendarNoteStar
        )

        week1 = findViewById<LinearLayout>(
            ViewIds.week1
        )

        week2 = findViewById<LinearLayout>(
            ViewIds.week2
        )

        week3 = findViewById<LinearLayout>(
            ViewIds.week3
        )

        week4 = findViewById<LinearLayout>(
            ViewIds.week4
        )

        week5 = findViewById<LinearLayout>(
            ViewIds.week5
        )
        week6 = findViewById<LinearLayout>(
            ViewIds.week6
        )
        rlDay1 = findViewById<RelativeLayout>(ViewIds.rlDay1)
        rlDay2 = findViewById<RelativeLayout>(ViewIds.rlDay2)
        rlDay3 = findViewById<RelativeLayout>(ViewIds.rlDay3)

        rlDay4 = findViewById<RelativeLayout>(ViewIds.rlDay4)
        rlDay5 = findViewById<RelativeLayout>(ViewIds.rlDay5)

        rlDay6 = findViewById<RelativeLayout>(ViewIds.rlDay6)

        rlDay7 = findViewById<RelativeLayout>(ViewIds.rlDay7)
        rlDay8 = findViewById<RelativeLayout>(ViewIds.rlDay8)
        rlDay9 = findViewById<RelativeLayout>(ViewIds.rlDay9)
        rlDay10 = findViewById<RelativeLayout>(ViewIds.rlDay10)
        rlDay11 = findViewById<RelativeLayout>(ViewIds.rlDay11)

        rlDay12 = findViewById<RelativeLayout>(ViewIds.rlDay12)
        rlDay13 = findViewById<RelativeLayout>(ViewIds.rlDay13)

        rlDay14 = findViewById<RelativeLayout>(ViewIds.rlDay14)
        rlDay15 = findViewById<RelativeLayout>(ViewIds.rlDay15)
        rlDay16 = findViewById<RelativeLayout>(ViewIds.rlDay16)
        rlDay17 = findViewById<RelativeLayout>(ViewIds.rlDay17)

        rlDay18 = findViewById<RelativeLayout>(ViewIds.rlDay18)
        rlDay19 = findViewById<RelativeLayout>(ViewIds.rlDay19)
        rlDay20 = findViewById<RelativeLayout>(ViewIds.rlDay20)
        rlDay21 = findViewById<RelativeLayout>(ViewIds.rlDay21)

        rlDay22 = findViewById<RelativeLayout>(ViewIds.rlDay22)
        rlDay23 = findViewById<RelativeLayout>(ViewIds.rlDay23)

        rlDay24 = findViewById<RelativeLayout>(ViewIds.rlDay24)

        rlDay25 = findViewById<RelativeLayout>(ViewIds.rlDay25)

        rlDay26 = findViewById<RelativeLayout>(ViewIds.rlDay26)

        rlDay27 = findViewById<RelativeLayout>(ViewIds.rlDay27)
        rlDay28 = findViewById<RelativeLayout>(ViewIds.rlDay28)

        rlDay29 = findViewById<RelativeLayout>(ViewIds.rlDay29)

        rlDay30 = findViewById<RelativeLayout>(ViewIds.rlDay30)

        rlDay31 = findViewById<RelativeLayout>(ViewIds.rlDay31)

        rlDay32 = findViewById<RelativeLayout>(ViewIds.rlDay32)
        rlDay33 = findViewById<RelativeLayout>(ViewIds.rlDay33)
        rlDay34 = findViewById<RelativeLayout>(ViewIds.rlDay34)
        rlDay35 = findViewById<RelativeLayout>(ViewIds.rlDay35)

        rlDay36 = findViewById<RelativeLayout>(ViewIds.rlDay36)
        rlDay37 = findViewById<RelativeLayout>(ViewIds.rlDay37)
        rlDay38 = findViewById<RelativeLayout>(ViewIds.rlDay38)

        rlDay39 = findViewById<RelativeLayout>(ViewIds.rlDay39)

        rlDay40 = findViewById<RelativeLayout>(ViewIds.rlDay40)

        rlDay41 = findViewById<RelativeLayout>(ViewIds.rlDay41)

        rlDay42 = findViewById<RelativeLayout>(ViewIds.rlDay42)

        statusDay1 = findViewById<LinearLayout>(
            ViewIds.statusDay1
        )
        statusDay2 = findViewById<LinearLayout>(
            ViewIds.statusDay2
        )

        statusDay3 = findViewById<LinearLayout>(
            ViewIds.statusDay3
        )

        statusDay4 = findViewById<LinearLayout>(
            ViewIds.statusDay4
        )

        statusDay5 = findViewById<LinearLayout>(
            ViewIds.statusDay5
        )

        statusDay6 = findViewById<LinearLayout>(
            ViewIds.statusDay6
        )
        statusDay7 = findViewById<LinearLayout>(
            ViewIds.statusDay7
        )

        statusDay8 = findViewById<LinearLayout>(
            ViewIds.statusDay8
        )

        statusDay9 = findViewById<LinearLayout>(
            ViewIds.statusDay9
        )
        statusDay10 = findViewById<LinearLayout>(
            ViewIds.statusDay10
        )

        statusDay11 = findViewById<LinearLayout>(
            ViewIds.statusDay11
        )

        statusDay12 = findViewById<LinearLayout>(
            ViewIds.statusDay12
        )

        statusDay13 = findViewById<LinearLayout>(
            ViewIds.statusDay13
        )

        statusDay14 = findViewById<LinearLayout>(
            ViewIds.statusDay14
        )

        statusDay15 = findViewById<LinearLayout>(
            ViewIds.statusDay15
        )

        statusDay16 = findViewById<LinearLayout>(
            ViewIds.statusDay16
        )

        statusDay17 = findViewById<LinearLayout>(
            ViewIds.statusDay17
        )

        statusDay18 = findViewById<LinearLayout>(
            ViewIds.statusDay18
        )

        statusDay19 = findViewById<LinearLayout>(
            ViewIds.statusDay19
        )

        statusDay20 = findViewById<LinearLayout>(
            ViewIds.statusDay20
        )

        statusDay21 = findViewById<LinearLayout>(
            ViewIds.statusDay21
        )

        statusDay22 = findViewById<LinearLayout>(
            ViewIds.statusDay22
        )

        statusDay23 = findViewById<LinearLayout>(
            ViewIds.statusDay23
        )

        statusDay24 = findViewById<LinearLayout>(
            ViewIds.statusDay24
        )

        statusDay25 = findViewById<LinearLayout>(
            ViewIds.statusDay25
        )

        statusDay26 = findViewById<LinearLayout>(
            ViewIds.statusDay26
        )

        statusDay27 = findViewById<LinearLayout>(
            ViewIds.statusDay27
        )
        statusDay28 = findViewById<LinearLayout>(
            ViewIds.statusDay28
        )

        statusDay29 = findViewById<LinearLayout>(
            ViewIds.statusDay29
        )

        statusDay30 = findViewById<LinearLayout>(
            ViewIds.statusDay30
        )

        statusDay31 = findViewById<LinearLayout>(
            ViewIds.statusDay31
        )

        statusDay32 = findViewById<LinearLayout>(
            ViewIds.statusDay32
        )

        statusDay33 = findViewById<LinearLayout>(
            ViewIds.statusDay33
        )

        statusDay34 = findViewById<LinearLayout>(
            ViewIds.statusDay34
        )

        statusDay35 = findViewById<LinearLayout>(
            ViewIds.statusDay35
        )
        statusDay36 = findViewById<LinearLayout>(
            ViewIds.statusDay36
        )

        statusDay37 = findViewById<LinearLayout>(
            ViewIds.statusDay37
        )

        llSpare1 = findViewById<LinearLayout>(
            ViewIds.llSpare1
        )

        llSpare2 = findViewById<LinearLayout>(
            ViewIds.llSpare2
        )

        llSpare3 = findViewById<LinearLayout>(
            ViewIds.llSpare3
        )

        llSpare4 = findViewById<LinearLayout>(
            ViewIds.llSpare4
        )

        llSpare5 = findViewById<LinearLayout>(
            ViewIds.llSpare5
        )

        textDay1 = findViewById<TextView>(ViewIds.textDay1)

        textDay2 = findViewById<TextView>(ViewIds.textDay2)

        textDay3 = findViewById<TextView>(ViewIds.textDay3)

        textDay4 = findViewById<TextView>(ViewIds.textDay4)

        textDay5 = findViewById<TextView>(ViewIds.textDay5)

        textDay6 = findViewById<TextView>(ViewIds.textDay6)

        textDay7 = findViewById<TextView>(ViewIds.textDay7)

        textDay8 = findViewById<TextView>(ViewIds.textDay8)

        textDay9 = findViewById<TextView>(ViewIds.textDay9)

        textDay10 = findViewById<TextView>(ViewIds.textDay10)

        textDay11 = findViewById<TextView>(ViewIds.textDay11)

        textDay12 = findViewById<TextView>(ViewIds.textDay12)

        textDay13 = findViewById<TextView>(ViewIds.textDay13)

        textDay14 = findViewById<TextView>(ViewIds.textDay14)

        textDay15 = findViewById<TextView>(ViewIds.textDay15)

        textDay16 = findViewById<TextView>(ViewIds.textDay16)

        textDay17 = findViewById<TextView>(ViewIds.textDay17)

        textDay18 = findViewById<TextView>(ViewIds.textDay18)

        textDay19 = findViewById<TextView>(ViewIds.textDay19)

        textDay20 = findViewById<TextView>(ViewIds.textDay20)

        textDay21 = findViewById<TextView>(ViewIds.textDay21)

        textDay22 = findViewById<TextView>(ViewIds.textDay22)

        textDay23 = findViewById<TextView>(ViewIds.textDay23)

        textDay24 = findViewById<TextView>(ViewIds.textDay24)

        textDay25 = findViewById<TextView>(ViewIds.textDay25)

        textDay26 = findViewById<TextView>(ViewIds.textDay26)

        textDay27 = findViewById<TextView>(ViewIds.textDay27)

        textDay28 = findViewById<TextView>(ViewIds.textDay28)

        textDay29 = findViewById<TextView>(ViewIds.textDay29)

        textDay30 = findViewById<TextView>(ViewIds.textDay30)

        textDay31 = findViewById<TextView>(ViewIds.textDay31)

        textDay32 = findViewById<TextView>(ViewIds.textDay32)

        textDay33 = findViewById<TextView>(ViewIds.textDay33)

        textDay34 = findViewById<TextView>(ViewIds.textDay34)

        textDay35 = findViewById<TextView>(ViewIds.textDay35)

        textDay36 = findViewById<TextView>(ViewIds.textDay36)

        textDay37 = findViewById<TextView>(ViewIds.textDay37)

        textDay38 = findViewById<TextView>(ViewIds.textDay38)

        textDay39 = findViewById<TextView>(ViewIds.textDay39)

        textDay40 = findViewById<TextView>(ViewIds.textDay40)

        textDay41 = findViewById<TextView>(ViewIds.textDay41)

        textDay42 = findViewById<TextView>(ViewIds.textDay42)

        bottomDay1 = findViewById<LinearLayout>(
            ViewIds.bottomDay1
        )

        bottomDay2 = findViewById<LinearLayout>(
            ViewIds.bottomDay2
        )

        bottomDay3 = findViewById<LinearLayout>(
            ViewIds.bottomDay3
        )

        bottomDay4 = findViewById<LinearLayout>(
            ViewIds.bottomDay4
        )

        bottomDay5 = findViewById<LinearLayout>(
            ViewIds.bottomDay5
        )
        bottomDay6 = findViewById<LinearLayout>(
            ViewIds.bottomDay6
        )

        bottomDay7 = findViewById<LinearLayout>(
            ViewIds.bottomDay7
        )

        bottomDay8 = findViewById<LinearLayout>(
            ViewIds.bottomDay8
        )

        bottomDay9 = findViewById<LinearLayout>(
            ViewIds.bottomDay9
        )

        bottomDay10 = findViewById<LinearLayout>(
            ViewIds.bottomDay10
        )

        bottomDay11 = findViewById<LinearLayout>(
            ViewIds.bottomDay11
        )

        bottomDay12 = findViewById<LinearLayout>(
            ViewIds.bottomDay12
        )

        bottomDay13 = findViewById<LinearLayout>(
            ViewIds.bottomDay13
        )

        bottomDay14 = findViewById<LinearLayout>(
            ViewIds.bottomDay14
        )

        bottomDay15 = findViewById<LinearLayout>(
            ViewIds.bottomDay15
        )

        bottomDay16 = findViewById<LinearLayout>(
            ViewIds.bottomDay16
        )

        bottomDay17 = findViewById<LinearLayout>(
            ViewIds.bottomDay17
        )

        bottomDay18 = findViewById<LinearLayout>(
            ViewIds.bottomDay18
        )

        bottomDay19 = findViewById<LinearLayout>(
            ViewIds.bottomDay19
        )

        bottomDay20 = findViewById<LinearLayout>(
            ViewIds.bottomDay20
        )

        bottomDay21 = findViewById<LinearLayout>(
            ViewIds.bottomDay21
        )

        bottomDay22 = findViewById<LinearLayout>(
            ViewIds.bottomDay22
        )

        bottomDay23 = findViewById<LinearLayout>(
            ViewIds.bottomDay23
        )

        bottomDay24 = findViewById<LinearLayout>(
            ViewIds.bottomDay24
        )

        bottomDay25 = findViewById<LinearLayout>(
            ViewIds.bottomDay25
        )

        bottomDay26 = findViewById<LinearLayout>(
            ViewIds.bottomDay26
        )

        bottomDay27 = findViewById<LinearLayout>(
            ViewIds.bottomDay27
        )

        bottomDay28 = findViewById<LinearLayout>(
            ViewIds.bottomDay28
        )

        bottomDay29 = findViewById<LinearLayout>(
            ViewIds.bottomDay29
        )

        bottomDay30 = findViewById<LinearLayout>(
            ViewIds.bottomDay30
        )

        bottomDay31 = findViewById<LinearLayout>(
            ViewIds.bottomDay31
        )

        bottomDay32 = findViewById<LinearLayout>(
            ViewIds.bottomDay32
        )

        bottomDay33 = findViewById<LinearLayout>(
            ViewIds.bottomDay33
        )

        bottomDay34 = findViewById<LinearLayout>(
            ViewIds.bottomDay34
        )

        bottomDay35 = findViewById<LinearLayout>(
            ViewIds.bottomDay35
        )

        bottomDay36 = findViewById<LinearLayout>(
            ViewIds.bottomDay36
        )

        bottomDay37 = findViewById<LinearLayout>(
            ViewIds.bottomDay37
        )

        llSpare6 = findViewById<LinearLayout>(
            ViewIds.llSpare6
        )

        llSpare7 = findViewById<LinearLayout>(
            ViewIds.llSpare7
        )

        llSpare8 = findViewById<LinearLayout>(
            ViewIds.llSpare8
        )

        llSpare9 = findViewById<LinearLayout>(
            ViewIds.llSpare9
        )
        llSpare10 = findViewById<LinearLayout>(
            ViewIds.llSpare10
        )

        // GifDrawable can throw while reading the resource; the failure is written to FileLogger
        // with its own tag so the screen still opens without the animation.
        try {
            val gifDrawable = GifDrawable(
                resources,
                DrawableIds.infoGif
            )
            gifDrawable.setLoopCount(0)
            infoGifImageView.setImageDrawable(gifDrawable)
        } catch (e: Exception) {
            FileLogger().logError(
                e.message,
                "CalendarActivity1",
                e
            )
        }

        // Each list gets its layout manager once here, so the adapters set on every later load
        // only replace the data and need no layout setup.
        rvLessonEventsForListen.setLayoutManager(
            LinearLayoutManager(this)
        )

        rvLessonEventsForReview.setLayoutManager(
            LinearLayoutManager(this)
        )

        rvLessonEventsForGarvodex.setLayoutManager(
            LinearLayoutManager(this)
        )

        rvNotesEvents.setLayoutManager(
            LinearLayoutManager(this)
        )

        rvTimelineEvents.setLayoutManager(
            LinearLayoutManager(this)
        )

        // Permission-dependent visibility is set once, when the views are bound; a permission
        // change while the screen is open shows up only after the activity is created again.
        updateCalendarTypeVisibility()
        setClickListeners()
    }

    /**
     * Closes the calendar; the view argument is unused, as in the other handlers, and exists to
     * match the listener signature.
     */
    private fun onBackClick(view: View) {
        finish()
    }

    private fun onInfoClick(view: View) {
        FirebaseHelper().trackEvent(this, "avc_cal_info", "")
        InfoSheet().show(getSupportFragmentManager(), "infoBottomSheet")

    }

    /**
     * Shown only to users without the permission, so it goes straight to the upgrade sheet with no
     * further check.
     */
    private fun onMonthChangeStartClick(view: View) {
        LimitUpgradeSheet().show(getSupportFragmentManager(), "infoBottomSheet")
    }

    /**
     * Moves one month forward and redraws. Without the permission the offset stays as it is and
     * LimitUpgradeSheet is shown instead.
     */
    private fun onNextMonthClick(view: View) {
        if (UserManager().hasEslLessonPermission(this)) {
            monthOffset++
            populateDays()
            FirebaseHelper().trackEvent(this, "avc_cal_next_month", "")

        } else {
            LimitUpgradeSheet().show(getSupportFragmentManager(), "infoBottomSheet")
        }
    }

    /**
     * Same gate as the next-month handler; the analytics event is logged before the offset changes
     * and the grid is redrawn.
     */
    private fun onPreviousMonthClick(view: View) {
        if (UserManager().hasEslLessonPermission(this)) {
            FirebaseHelper().trackEvent(this, "avc_cal_previous_month", "")
            monthOffset--
            populateDays()

        } else {
            LimitUpgradeSheet().show(getSupportFragmentManager(), "infoBottomSheet")
        }
    }

    /**
     * With the permission, opens the note dialog for the selected day with a save callback tied to
     * this activity. If selectedDay is null the let yields null and nothing is shown; without the
     * permission FreeLimitNoteDialog opens.
     */
    private fun onNewNoteClick(view: View) {
        if (UserManager().hasEslLessonPermission(this)) {
            selectedDay
                ?.let { CalendarNoteAddDialog2(it, CalendarNoteSaveCallback(this@CalendarActivity)) }
                ?.show(getSupportFragmentManager(), "infoBottomSheet")
        } else {
            FreeLimitNoteDialog().show(getSupportFragmentManager(), "infoBottomSheet")
        }
    }

    /**
     * Opens the explore screen through ActivityNavigator with no extra data; unlike the other
     * actions this one has no permission check.
     */
    private fun onNewEventClick(view: View) {
        ActivityNavigator().openActivity(
            this,
            ActivitiesNameEnum.ExploreActivityEnum,
            null
        )
    }

    /**
     * Switches from the grid to the timeline for users with the permission; others get
     * FreeLimitDialog and the grid stays visible.
     */
    private fun onCalendarTypeClick(view: View) {
        if (UserManager().hasEslLessonPermission(this)) {
            FirebaseHelper().trackEvent(this, "avc_cal_change_view", "")
            showTimelineView()

        } else {
            FreeLimitDialog().show(getSupportFragmentManager(), "infoBottomSheet")
        }
    }

    /**
     * Switches back to the grid; no permission check is needed since the timeline is only
     * reachable after passing one.
     */
    private fun onTimelineCalendarClick(view: View) {
        FirebaseHelper().trackEvent(this, "avc_cal_change_view", "")
        showCalendarView()
    }

    /**
     * The button shown to users without the permission, so it only explains the limit.
     */
    private fun onCalendarTypeStartClick(view: View) {
        FreeLimitDialog().show(getSupportFragmentManager(), "infoBottomSheet")
    }

    /**
     * Clears both tabs first so the events panel is hidden, then shows the notes panel and marks
     * its tab with the selected background and text color.
     */
    private fun onDayNotesTabClick(view: View) {
        resetDayTabs()
        llNotes.setVisibility(View.VISIBLE)
        rlDayNotes.background = ContextColors.getDrawable(
            resources,
            DrawableIds.dayTabSelected,
            theme
        )

        txtDayNotes.setTextColor(ContextColors.getColor(
            resources,
            app.resources.ColorIds.selectedText,
            theme
        ))
    }

    /**
     * Mirror of the notes tab: after resetDayTabs only the events panel is visible and only its
     * tab is highlighted.
     */
    private fun onDayEventsTabClick(view: View) {
        resetDayTabs()
        llEvents.setVisibility(View.VISIBLE)
        rlDayEvents.background = ContextColors.getDrawable(
            resources,
            DrawableIds.dayTabSelected,
            theme
        )

        txtDayEvents.setTextColor(ContextColors.getColor(
            resources,
            app.resources.ColorIds.selectedText,
            theme
        ))
    }

    /**
     * Sets handlers for the fixed controls only. Day cells get their handlers in bindDayView on
     * every load, because each handler captures that load's CalendarDay.
     */
    private fun setClickListeners() {
        back.setOnClickListener { view: View -> onBackClick(view) }
        infoGifImageView.setOnClickListener { view: View -> onInfoClick(view) }
        monthChangeStart.setOnClickListener { view: View -> onMonthChangeStartClick(view) }
        monthNext.setOnClickListener { view: View -> onNextMonthClick(view) }
        monthPrev.setOnClickListener { view: View -> onPreviousMonthClick(view) }

        rlNewNote.setOnClickListener { view: View -> onNewNoteClick(view) }

        rlNewEvent.setOnClickListener { view: View -> onNewEventClick(view) }
        calendarTypeStart.setOnClickListener { view: View -> onCalendarTypeStartClick(view) }
        calendarType.setOnClickListener { view: View -> onCalendarTypeClick(view) }

        timelineCalendar.setOnClickListener { view: View -> onTimelineCalendarClick(view) }

        rlDayNotes.setOnClickListener { view: View -> onDayNotesTabClick(view) }

        rlDayEvents.setOnClickListener { view: View -> onDayEventsTabClick(view) }
    }

    /** The callbacks' name for populateDays. */
    fun refreshCalendar() = populateDays()

    /**
     * The order matters: loadMonthDays rebuilds days and may set selectedDay, resetAllDayViews
     * clears the grid, and the panel updates that follow read the fresh days list and selectedDay.
     */
    private fun populateDays() {
        loadMonthDays()
        // Clears all 37 cells before binding, so a shorter month leaves no text or icons behind:
        // going from 35 filled cells to 30 leaves cells 31 to 35 blank.
        resetAllDayViews()

        // count is the zero-based index into days and is passed on as pos; the cell number is
        // count + 1. Example: with four leading days, days[4] is the first of the month and goes
        // to cell 5.
        for ((count, day) in days.withIndex()) {
            when (count + 1) {
                1 -> bindDayView(rlDay1, statusDay1, textDay1, bottomDay1, count, day)
                2 -> bindDayView(rlDay2, statusDay2, textDay2, bottomDay2, count, day)
                3 -> bindDayView(rlDay3, statusDay3, textDay3, bottomDay3, count, day)
                4 -> bindDayView(rlDay4, statusDay4, textDay4, bottomDay4, count, day)
                5 -> bindDayView(rlDay5, statusDay5, textDay5, bottomDay5, count, day)
                6 -> bindDayView(rlDay6, statusDay6, textDay6, bottomDay6, count, day)
                7 -> bindDayView(rlDay7, statusDay7, textDay7, bottomDay7, count, day)
                8 -> bindDayView(rlDay8, statusDay8, textDay8, bottomDay8, count, day)
                9 -> bindDayView(rlDay9, statusDay9, textDay9, bottomDay9, count, day)
                10 -> bindDayView(rlDay10, statusDay10, textDay10, bottomDay10, count, day)
                11 -> bindDayView(rlDay11, statusDay11, textDay11, bottomDay11, count, day)
                12 -> bindDayView(rlDay12, statusDay12, textDay12, bottomDay12, count, day)
                13 -> bindDayView(rlDay13, statusDay13, textDay13, bottomDay13, count, day)
                14 -> bindDayView(rlDay14, statusDay14, textDay14, bottomDay14, count, day)
                15 -> bindDayView(rlDay15, statusDay15, textDay15, bottomDay15, count, day)
                16 -> bindDayView(rlDay16, statusDay16, textDay16, bottomDay16, count, day)
                17 -> bindDayView(rlDay17, statusDay17, textDay17, bottomDay17, count, day)
                18 -> bindDayView(rlDay18, statusDay18, textDay18, bottomDay18, count, day)
                19 -> bindDayView(rlDay19, statusDay19, textDay19, bottomDay19, count, day)
                20 -> bindDayView(rlDay20, statusDay20, textDay20, bottomDay20, count, day)
                21 -> bindDayView(rlDay21, statusDay21, textDay21, bottomDay21, count, day)
                22 -> bindDayView(rlDay22, statusDay22, textDay22, bottomDay22, count, day)
                23 -> bindDayView(rlDay23, statusDay23, textDay23, bottomDay23, count, day)
                24 -> bindDayView(rlDay24, statusDay24, textDay24, bottomDay24, count, day)
                25 -> bindDayView(rlDay25, statusDay25, textDay25, bottomDay25, count, day)
                26 -> bindDayView(rlDay26, statusDay26, textDay26, bottomDay26, count, day)
                27 -> bindDayView(rlDay27, statusDay27, textDay27, bottomDay27, count, day)
                28 -> bindDayView(rlDay28, statusDay28, textDay28, bottomDay28, count, day)
                29 -> bindDayView(rlDay29, statusDay29, textDay29, bottomDay29, count, day)
                30 -> bindDayView(rlDay30, statusDay30, textDay30, bottomDay30, count, day)
                31 -> bindDayView(rlDay31, statusDay31, textDay31, bottomDay31, count, day)
                32 -> bindDayView(rlDay32, statusDay32, textDay32, bottomDay32, count, day)
                33 -> bindDayView(rlDay33, statusDay33, textDay33, bottomDay33, count, day)
                34 -> bindDayView(rlDay34, statusDay34, textDay34, bottomDay34, count, day)
                35 -> bindDayView(rlDay35, statusDay35, textDay35, bottomDay35, count, day)
                36 -> bindDayView(rlDay36, statusDay36, textDay36, bottomDay36, count, day)
                37 -> bindDayView(rlDay37, statusDay37, textDay37, bottomDay37, count, day)
            }
        }

        // These three read selectedDay and days, so they must follow loadMonthDays; each one hides
        // or refills its own panel.
        updateDayEvents()
        updateDayNotes()
        updateTimeline()
    }

    /**
     * Paints one cell from a CalendarDay: text color and background, selection highlight, the tap
     * handler, one bottom icon per item, and the top status icons. The icon set depends on whether
     * the day is today, later than now, or earlier.
     */
    private fun bindDayView(
        rlDay: RelativeLayout,
        statusDay: LinearLayout,
        textDay: TextView,
        bottomDay: LinearLayout,
        pos: Int,
        day: CalendarDay
    ) {
        // Repeats the reset and also sets the base dayText color, which resetDayView leaves alone,
        // so a cell that was today or a leading day last time does not keep its old color.
        rlDay.setBackgroundColor(Color.TRANSPARENT)
        statusDay.removeAllViews()
        bottomDay.removeAllViews()
        textDay.setText("")
        textDay.setTextColor(ContextColors.getColor(
            resources,
            app.resources.ColorIds.dayText,
            theme
        ))

        textDay.setText(day.getDayOfMonth())

        // Only in-month cells can get today's colors; leading cells from the previous month are
        // always drawn in otherMonthDayText and get no today background.
        if (day.isInMonth()) {
            if (day.isToday()) {
                textDay.setTextColor(ContextColors.getColor(
                    resources,
                    app.resources.ColorIds.selectedText,
                    theme
                ))

                rlDay.setBackgroundColor(ContextColors.getColor(
                    resources,
                    app.resources.ColorIds.todayBackground,
                    theme
                ))
            }
        } else {
            textDay.setTextColor(ContextColors.getColor(
                resources,
                ColorIds.otherMonthDayText,
                theme
            ))
        }

        // Index 35 is the 36th cell, the first one in the sixth row, so that row is shown only for
        // months whose grid runs past 35 cells.
        if (pos >= 35) {
            week6.setVisibility(View.VISIBLE)
        }

        // Matches by key rather than by object, because selectedDay may be a CalendarDay from an
        // earlier load. This runs after the today background, so a selected today shows the
        // selected color.
        if (day.getKey() == (if (selectedDay != null)
                selectedDay!!.getKey() else null)
        ) {
            rlDay.setBackgroundColor(ContextColors.getColor(
                resources,
                app.resources.ColorIds.selectedDayBackground,
                theme
            ))
        }

        // The listener captures this load's day object; a tap makes it selectedDay and redraws
        // everything.
        rlDay.setOnClickListener { view: View -> onDayClick(day, view) }

        // Collected over all three branches below and used once at the end, so a day shows at most
        // one event status icon however many titled events it has.
        var hasCalendarEvent = false

        // Three cases in order: today, a date later than now, and everything else. Today is tested
        // first so it never falls into the future or past branch, whatever time of day its stored
        // date holds.
        if (day.getItems().isNotEmpty()) {
            if (day.isToday()) {
                // Today shows each item with its today icon. EVENT items without a title still get
                // a bottom mark but do not set the status flag.
                for (calendarEvent in day.getItems()) {
                    when (calendarEvent.eventType) {
                        CalendarEventType.LISTEN -> {
                            val imageView = ImageView(this)
                            imageView.setImageDrawable(
                                ContextColors.getDrawable(
                                    resources,
                                    app.resources.DrawableIds.listenToday,
                                    theme
                                )
                            )

                            bottomDay.addView(imageView)
                        }
                        CalendarEventType.REPEAT -> {
                            val imageView =
                                ImageView(this)
                            imageView.setImageDrawable(
                                ContextColors.getDrawable(
                                    resources, app.resources.DrawableIds.repeatToday, theme
                                )
                            )
                            bottomDay.addView(imageView)
                        }
                        CalendarEventType.EVENT -> {
                            val imageView =
                                ImageView(this)
                            imageView.setImageDrawable(
                                ContextColors.getDrawable(
                                    resources, app.resources.DrawableIds.eventMark, theme
                                )
                            )
                            bottomDay.addView(imageView)
                            // Only an EVENT item with a non-empty title turns on the event status
                            // icon. A null calendar event counts as empty.
                            if (!calendarEvent.calendarEvent?.title.isNullOrEmpty()) {
                                hasCalendarEvent = true
                            }
                        }
                    }
                }
            } else if (day.getDate().compareTo(Date()) > 0) {
                // Future days show items with upcoming icons only; no done or missed state is
                // drawn since the day has not happened.
                for (calendarEvent in day.getItems()) {
                    when (calendarEvent.eventType) {
                        CalendarEventType.LISTEN -> {
                            val imageView =
                                ImageView(this)
                            imageView.setImageDrawable(
                                ContextColors.getDrawable(
                                    resources, app.resources.DrawableIds.listenUpcoming, theme
                                )
                            )
                            bottomDay.addView(imageView)
                        }
                        CalendarEventType.REPEAT -> {
                            val imageView =
                                ImageView(this)
                            imageView.setImageDrawable(
                                ContextColors.getDrawable(
                                    resources, app.resources.DrawableIds.repeatUpcoming, theme
                                )
                            )
                            bottomDay.addView(imageView)
                        }
                        CalendarEventType.EVENT -> {
                            val imageView =
                                ImageView(this)
                            imageView.setImageDrawable(
                                ContextColors.getDrawable(
                                    resources, app.resources.DrawableIds.eventMark, theme
                                )
                            )
                            bottomDay.addView(imageView)
                            if (!calendarEvent.calendarEvent?.title.isNullOrEmpty()) {
                                hasCalendarEvent = true
                            }
                        }
                    }
                }
            } else {
                // Past days show a done or missed icon per task, then at most one status icon in
                // the top row that sums up the day.
                var totalListenTasks = 0
                var totalReviewTasks = 0

                for (calendarEvent in day.getItems()) {
                    if (calendarEvent.eventType === CalendarEventType.LISTEN) {
                        val imageView =
                            ImageView(this)
                        // A status (note) of "1" marks a finished task. Any other value is shown as
                        // missed.
                        if (calendarEvent.note.contentEquals("1")) {
                            imageView.setImageDrawable(
                                ContextColors.getDrawable(
                                    resources, app.resources.DrawableIds.taskDone, theme
                                )
                            )
                        } else {
                            imageView.setImageDrawable(
                                ContextColors.getDrawable(
                                    resources, app.resources.DrawableIds.taskMissed, theme
                                )
                            )
                        }
                        bottomDay.addView(imageView)
                    } else if (calendarEvent.eventType === CalendarEventType.REPEAT) {
                        val imageView =
                            ImageView(this)
                        if (calendarEvent.note.contentEquals("1")) {
                            imageView.setImageDrawable(
                                ContextColors.getDrawable(
                                    resources, app.resources.DrawableIds.taskDone, theme
                                )
                            )
                        } else {
                            imageView.setImageDrawable(
                                ContextColors.getDrawable(
                                    resources, app.resources.DrawableIds.taskMissed, theme
                                )
                            )
                        }
                        bottomDay.addView(imageView)
                    } else if (calendarEvent.eventType === CalendarEventType.EVENT) {
                        val imageView =
                            ImageView(this)
                        imageView.setImageDrawable(
                            ContextColors.getDrawable(
                                resources, app.resources.DrawableIds.eventMark, theme
                            )
                        )
                        bottomDay.addView(imageView)
                        if (!calendarEvent.calendarEvent?.title.isNullOrEmpty()) {
                            hasCalendarEvent = true
                        }
                    }
                }

                // Counts the tasks of each kind to choose the status icon. Example: two LISTEN and
                // one REPEAT give totalListenTasks 2 and totalReviewTasks 1, so the both-kinds
                // branch is taken.
                for (calendarEvent in day.getItems()) {
                    if (calendarEvent.eventType === CalendarEventType.LISTEN) {
                        ++totalListenTasks
                    } else if (calendarEvent.eventType === CalendarEventType.REPEAT) {
                        ++totalReviewTasks
                    }
                }

                // With both kinds present the icon shows how much was finished: statusAllDone when
                // both statuses are DONE, otherwise the icon for whichever one is DONE, and no
                // icon when neither is. Example: listen DONE and repeat FAIL draw
                // statusListenDone.
                if (totalListenTasks > 0
                    && totalReviewTasks > 0
                ) {
                    if (day.getListenStatus() === CalendarDayEventStatus.DONE && day.getRepeatStatus() === CalendarDayEventStatus.DONE) {
                        val imageView =
                            ImageView(this)
                        imageView.setImageDrawable(
                            ContextColors.getDrawable(
                                resources,
                                DrawableIds.statusAllDone,
                                theme
                            )
                        )

                        statusDay.addView(imageView)
                    } else if (day.getListenStatus() === CalendarDayEventStatus.DONE) {
                        val imageView =
                            ImageView(this)
                        imageView.setImageDrawable(
                            ContextColors.getDrawable(
                                resources,
                                DrawableIds.statusListenDone,
                                theme
                            )
                        )
                        statusDay.addView(imageView)
                    } else if (day.getRepeatStatus() === CalendarDayEventStatus.DONE) {
                        val imageView =
                            ImageView(this)
                        imageView.setImageDrawable(
                            ContextColors.getDrawable(
                                resources,
                                DrawableIds.statusReviewDone,
                                theme
                            )
                        )
                        statusDay.addView(imageView)
                    }
                } else if (totalListenTasks > 0 && day.getListenStatus() === CalendarDayEventStatus.DONE
                    || (totalReviewTasks > 0 && day.getRepeatStatus() === CalendarDayEventStatus.DONE)
                ) {
                    // With only one kind present, finishing that kind counts as the whole day
                    // done. Example: a past day with one LISTEN task whose note is "1" has
                    // totalReviewTasks 0 and listen DONE, so it gets statusAllDone.
                    val imageView =
                        ImageView(this)
                    imageView.setImageDrawable(
                        ContextColors.getDrawable(
                            resources,
                            DrawableIds.statusAllDone,
                            theme
                        )
                    )
                    statusDay.addView(imageView)
                } else if (day.getListenStatus() === CalendarDayEventStatus.DONE) {
                    val imageView =
                        ImageView(this)
                    imageView.setImageDrawable(
                        ContextColors.getDrawable(
                            resources,
                            DrawableIds.statusListenDone,
                            theme
                        )
                    )
                    statusDay.addView(imageView)
                } else if (day.getRepeatStatus() === CalendarDayEventStatus.DONE) {
                    val imageView =
                        ImageView(this)
                    imageView.setImageDrawable(
                        ContextColors.getDrawable(
                            resources,
                            DrawableIds.statusReviewDone,
                            theme
                        )
                    )
                    statusDay.addView(imageView)
                }
            }
        }

        // Added after any lesson status icon, so the top row reads status, event, then note.
        if (hasCalendarEvent) {
            val imageView = ImageView(this)
            imageView.setImageDrawable(ContextColors.getDrawable(
                resources,
                DrawableIds.statusEvent,
                theme
            ))

            statusDay.addView(imageView)
        }

        // One note icon whatever the number of notes; it reflects the notes loaded when this
        // CalendarDay was built.
        if (day.getNotes().isNotEmpty()) {
            val imageView = ImageView(this)
            imageView.setImageDrawable(ContextColors.getDrawable(
                resources,
                DrawableIds.statusNote,
                theme
            ))

            statusDay.addView(imageView)
        }
    }

    /**
     * Clears a cell's background, icons and text but not its text color; bindDayView sets the
     * color again for every cell it binds.
     */
    private fun resetDayView(
        rlDay: RelativeLayout,
        statusDay: LinearLayout,
        textDay: TextView,
        bottomDay: LinearLayout
    ) {
        rlDay.setBackgroundColor(Color.TRANSPARENT)
        statusDay.removeAllViews()
        bottomDay.removeAllViews()
        textDay.setText("")
    }

    /**
     * Covers the same 37 cells populateDays can bind, so every cell that could hold data from the
     * previous load is cleared.
     */
    private fun resetAllDayViews() {
        resetDayView(rlDay1, statusDay1, textDay1, bottomDay1)
        resetDayView(rlDay2, statusDay2, textDay2, bottomDay2)
        resetDayView(rlDay3, statusDay3, textDay3, bottomDay3)
        resetDayView(rlDay4, statusDay4, textDay4, bottomDay4)
        resetDayView(rlDay5, statusDay5, textDay5, bottomDay5)
        resetDayView(rlDay6, statusDay6, textDay6, bottomDay6)
        resetDayView(rlDay7, statusDay7, textDay7, bottomDay7)
        resetDayView(rlDay8, statusDay8, textDay8, bottomDay8)
        resetDayView(rlDay9, statusDay9, textDay9, bottomDay9)

        resetDayView(rlDay10, statusDay10, textDay10, bottomDay10)
        resetDayView(rlDay11, statusDay11, textDay11, bottomDay11)
        resetDayView(rlDay12, statusDay12, textDay12, bottomDay12)
        resetDayView(rlDay13, statusDay13, textDay13, bottomDay13)
        resetDayView(rlDay14, statusDay14, textDay14, bottomDay14)
        resetDayView(rlDay15, statusDay15, textDay15, bottomDay15)
        resetDayView(rlDay16, statusDay16, textDay16, bottomDay16)
        resetDayView(rlDay17, statusDay17, textDay17, bottomDay17)
        resetDayView(rlDay18, statusDay18, textDay18, bottomDay18)
        resetDayView(rlDay19, statusDay19, textDay19, bottomDay19)

        resetDayView(rlDay20, statusDay20, textDay20, bottomDay20)
        resetDayView(rlDay21, statusDay21, textDay21, bottomDay21)
        resetDayView(rlDay22, statusDay22, textDay22, bottomDay22)
        resetDayView(rlDay23, statusDay23, textDay23, bottomDay23)
        resetDayView(rlDay24, statusDay24, textDay24, bottomDay24)
        resetDayView(rlDay25, statusDay25, textDay25, bottomDay25)
        resetDayView(rlDay26, statusDay26, textDay26, bottomDay26)
        resetDayView(rlDay27, statusDay27, textDay27, bottomDay27)
        resetDayView(rlDay28, statusDay28, textDay28, bottomDay28)
        resetDayView(rlDay29, statusDay29, textDay29, bottomDay29)

        resetDayView(rlDay30, statusDay30, textDay30, bottomDay30)
        resetDayView(rlDay31, statusDay31, textDay31, bottomDay31)
        resetDayView(rlDay32, statusDay32, textDay32, bottomDay32)
        resetDayView(rlDay33, statusDay33, textDay33, bottomDay33)
        resetDayView(rlDay34, statusDay34, textDay34, bottomDay34)
        resetDayView(rlDay35, statusDay35, textDay35, bottomDay35)
        resetDayView(rlDay36, statusDay36, textDay36, bottomDay36)
        resetDayView(rlDay37, statusDay37, textDay37, bottomDay37)
    }

    /**
     * Hides both panels and removes both highlights; each tab handler calls this first and then
     * turns on only its own panel.
     */
    private fun resetDayTabs() {
        llNotes.setVisibility(View.GONE)
        llEvents.setVisibility(View.GONE)
        rlDayNotes.background = null
        rlDayEvents.background = null
        txtDayNotes.setTextColor(ContextColors.getColor(
            resources,
            app.resources.ColorIds.tabText,
            theme
        ))

        txtDayEvents.setTextColor(ContextColors.getColor(
            resources,
            app.resources.ColorIds.tabText,
            theme
        ))
    }

    /**
     * Rebuilds days for the month at monthOffset: leading cells from the previous month so the
     * first day lands in its weekday column, then every day of the month. Each day gets its
     * ZiPersianCalendar and Gregorian date parts, a key, notes, items and, for dates up to now,
     * listen and repeat statuses. It also sets the month titles, hides week6 and updates dayName.
     */
    private fun loadMonthDays() {
        // The parse and loadAndSchedule run once per activity while the cache holds data. If the
        // parse returns an empty list, both calls run again on the next load.
        if (holidays.isEmpty()) {
            holidays = EventXmlParser().parseEvents(this).toMutableList()
            EventXmlParser().loadAndSchedule(this)
        }

        // month walks the shown month's days and tempPer the leading days, both with
        // ZiPersianCalendar; month2 and tempGeo are Gregorian Calendars kept on the same instants
        // to fill the Gregorian fields and dates.
        val month = ZiPersianCalendar()
        val tempPer = ZiPersianCalendar()
        val month2 = Calendar.getInstance()
        val tempGeo = Calendar.getInstance()

        // month2 gets no offset here because it is set from month's time two steps later, and
        // tempGeo is likewise overwritten from tempPer.
        month.add(Calendar.MONTH, monthOffset)
        tempPer.add(Calendar.MONTH, monthOffset)
        tempGeo.add(Calendar.MONTH, monthOffset)

        // Both ZiPersianCalendar instances go to the first day of the shown month, the start for
        // both the leading days and the month loop.
        month.set(Calendar.DAY_OF_MONTH, 1)
        tempPer.set(Calendar.DAY_OF_MONTH, 1)

        // From here month2 holds the same instant as the first of the month, and the loop advances
        // both by one day per pass.
        month2.setTime(month.getTime())

        // Read before the loop, which moves month one day past the end; reading them afterwards
        // would give the following month's values.
        val daysInMonth = month.getDaysInMonth()
        val monthTitle = month.getMonthName() + " " + month.getYear()

        monthName.setText(monthTitle)

        monthNameTimeline.setText(monthTitle)

        // Hidden on each load and shown again by bindDayView only when some day falls at index 35
        // or later.
        week6.setVisibility(View.GONE)

        // A new list on every load; selectedDay keeps pointing to the object it was given and is
        // not replaced by the matching new entry.
        days = mutableListOf()

        // startDow is how many leading cells come before the first day. Example: if the first
        // falls on Wednesday, getStartDowIndex gives 4, so Saturday through Tuesday of the
        // previous month fill cells 1 to 4.
        val startDow = getStartDowIndex(month.get(Calendar.DAY_OF_WEEK))
        // Goes back one day more than needed because the loop adds a day before reading each one.
        // Example: startDow 4 moves back 5 days, and the four passes read days -4, -3, -2 and -1
        // from the first.
        tempPer.add(Calendar.DATE, -(startDow + 1))
        tempGeo.setTime(tempPer.getTime())

        // With startDow 0, when the month starts on Saturday, this loop adds nothing and the first
        // day goes into cell 1.
        for (i in 0 until startDow) {
            val day = CalendarDay()
            day.setInMonth(false)
            tempPer.add(Calendar.DATE, 1)
            tempGeo.add(Calendar.DATE, 1)

            day.setDayOfMonth(tempPer.getDayOfMonth().toString())
            day.setMonthNumber(tempPer.getMonth().toString())
            day.setMonthName(tempPer.getMonthName())
            day.setYear(tempPer.getYear().toString())
            day.setGregorianYear(tempGeo.get(Calendar.YEAR).toString())
            day.setGregorianDay(tempGeo.get(Calendar.DAY_OF_MONTH).toString())

            // Calendar.MONTH counts from 0, so January is stored as "0"; the key below uses the
            // ZiPersianCalendar month instead.
            day.setGregorianMonth(tempGeo.get(Calendar.MONTH).toString())

            day.setDate(tempGeo.getTime())

            day.setFullDateText(tempPer.getWeekdayName() + " " + tempPer.getDayOfMonth() + " " + tempPer.getMonthName() + " " + tempPer.getYear())

            // The key is year_month_day from the ZiPersianCalendar values; notes are looked up by
            // it and the selection highlight compares it.
            day.setKey(day.getYear() + "_" + day.getMonthNumber() + "_" + day.getDayOfMonth())

            // Notes come from the database by key, so a note saved under the same key shows up
            // whichever load built the day.
            day.setNotes(
                DatabaseCalendarHelper()
                    .getNotesForDay(this, day.getKey())
            )

            // Database tasks are added before parsed events, so in both the cell icons and the
            // timeline the tasks come first.
            val events: MutableList<CalendarLessonEvent> = mutableListOf()
            events.addAll(

                DatabaseCalendarHelper().getTasksOn(
                    this,
                    day.getDate()
                )
            )

            if (holidays.isNotEmpty()) {
                events.addAll(
                    EventXmlParser()
                        .getEventsForDate(
                            holidays,
                            day.getDate()
                        )
                )
            }

            day.setItems(events)

            // Statuses are computed only for dates not later than now and only when the day has
            // items; future days and days without items get no status set here.
            if (day.getDate().compareTo(Date()) <= 0) {
                if (day.getItems().isNotEmpty()) {

                    var hasListenTask = false
                    var isListenTaskCompleted = true
                    var hasReviewTask = false
                    var isReviewTaskCompleted = true

                    for (task in day.getItems()) {
                        if (task.eventType === CalendarEventType.LISTEN) {
                            hasListenTask = true
                            if (!task.note.contentEquals("1")) {
                                isListenTaskCompleted = false
                            }
                        }
                    }

                    for (task in day.getItems()) {
                        if (task.eventType === CalendarEventType.REPEAT) {
                            hasReviewTask = true
                            if (!task.note.contentEquals("1")) {
                                isReviewTaskCompleted = false
                            }
                        }
                    }

                    // Days before the month only count as done when they have such a task
                    if (hasListenTask && isListenTaskCompleted) {
                        day.setListenStatus(CalendarDayEventStatus.DONE)
                    } else {
                        day.setListenStatus(CalendarDayEventStatus.FAIL)
                    }

                    if (hasReviewTask && isReviewTaskCompleted) {
                        day.setRepeatStatus(CalendarDayEventStatus.DONE)
                    } else {
                        day.setRepeatStatus(CalendarDayEventStatus.FAIL)
                    }
                }
            }

            days.add(day)
        }

        // One pass per day of the shown month. Example: a 31-day month starting on Friday gives 6
        // leading cells plus 31, or 37 in all, the most the grid binding handles.
        for (i in 1..daysInMonth) {
            val day = CalendarDay()
            day.setDayOfMonth(month.getDayOfMonth().toString())
            day.setMonthNumber(month.getMonth().toString())
            day.setMonthName(month.getMonthName())
            day.setYear(month.getYear().toString())
            day.setGregorianYear(month2.get(Calendar.YEAR).toString())
            day.setGregorianDay(month2.get(Calendar.DAY_OF_MONTH).toString())
            day.setGregorianMonth(month2.get(Calendar.MONTH).toString())
            day.setDate(month2.getTime())

            // Same key format as the leading days, so a day's notes are found under the same key
            // whether it appears as a leading cell or inside its own month.
            day.setKey(day.getYear() + "_" + day.getMonthNumber() + "_" + day.getDayOfMonth())

            day.setFullDateText(month.getWeekdayName() + " " + month.getDayOfMonth() + " " + month.getMonthName() + " " + month.getYear())

            day.setNotes(
                DatabaseCalendarHelper()
                    .getNotesForDay(this, day.getKey())
            )

            val events: MutableList<CalendarLessonEvent> = mutableListOf()
            events.addAll(

                DatabaseCalendarHelper().getTasksOn(
                    this,
                    day.getDate()
                )
            )

            if (holidays.isNotEmpty()) {
                events.addAll(
                    EventXmlParser()
                        .getEventsForDate(
                            holidays,
                            day.getDate()
                        )
                )
            }

            day.setItems(events)

            // Same status rule as the leading days, so a past day with items gets a DONE or FAIL
            // value for both kinds, which bindDayView reads in its past branch.
            if (day.getDate().compareTo(Date()) <= 0) {
                if (day.getItems().isNotEmpty()) {

                    // As with leading days, a kind counts as done only when the day has such a
                    // task. Example: a past day with one finished LISTEN task and nothing else
                    // gets listen DONE and repeat FAIL.
                    var isListenTaskCompleted = day.getItems().any { it.eventType === CalendarEventType.LISTEN }
                    var isReviewTaskCompleted = day.getItems().any { it.eventType === CalendarEventType.REPEAT }

                    for (task in day.getItems()) {
                        if (task.eventType === CalendarEventType.LISTEN) {
                            if (!task.note.contentEquals("1")) {
                                isListenTaskCompleted = false
                            }
                        }
                    }

                    for (task in day.getItems()) {
                        if (task.eventType === CalendarEventType.REPEAT) {
                            if (!task.note.contentEquals("1")) {
                                isReviewTaskCompleted = false
                            }
                        }
                    }

                    if (isListenTaskCompleted) {
                        day.setListenStatus(CalendarDayEventStatus.DONE)
                    } else {
                        day.setListenStatus(CalendarDayEventStatus.FAIL)
                    }

                    if (isReviewTaskCompleted) {
                        day.setRepeatStatus(CalendarDayEventStatus.DONE)
                    } else {
                        day.setRepeatStatus(CalendarDayEventStatus.FAIL)
                    }
                }
            }

            // Compares year, month and day with fresh ZiPersianCalendar instances, which give the
            // current date. Only in-month days are tested, so a leading cell is never marked today
            // here.
            if (month.get(Calendar.DAY_OF_MONTH) == ZiPersianCalendar().get(
                    Calendar.DAY_OF_MONTH
                )
                && month.get(Calendar.MONTH) == ZiPersianCalendar().get(
                    Calendar.MONTH
                )
                && month.get(Calendar.YEAR) == ZiPersianCalendar().get(
                    Calendar.YEAR
                )
            ) {
                day.setToday(true)

                // Today becomes the default selection only when nothing is selected, so a tapped
                // day stays selected across reloads and month changes.
                if (selectedDay == null) {
                    selectedDay = day
                }
            }

            days.add(day)

            // month and month2 move together so each pass reads the same day in both calendars.
            month.add(Calendar.DATE, 1)
            month2.add(Calendar.DATE, 1)
        }

        // Example: with today selected on the twelfth, dayName shows "12" followed by the month
        // name.
        if (selectedDay != null) {
            dayName.setVisibility(View.VISIBLE)

            dayName.text = selectedDay?.getDayOfMonth() + " " + selectedDay?.getMonthName()
        } else {
            dayName.setVisibility(View.GONE)
        }
    }

    /**
     * Fills the events panel from selectedDay's items, sorted into LISTEN, REPEAT and EVENT
     * groups. Each group's section is hidden first and shown again only when the group has items,
     * so sections from the previous selection do not remain. With no day selected the panel is
     * left as it was.
     */
    private fun updateDayEvents() {
        if (selectedDay == null) return

        // These are the items stored on selectedDay when it was built, which can be from an
        // earlier load than the grid now on screen.
        val calendarEvents = selectedDay?.getItems() ?: mutableListOf()
        if (calendarEvents.isNotEmpty()) {
            llNoEvents.setVisibility(View.GONE)
            llYesEvents.setVisibility(View.VISIBLE)

            val listenTasks: MutableList<com.garvodex.base.model.Lesson> = mutableListOf()
            val reviewTasks: MutableList<com.garvodex.base.model.Lesson> = mutableListOf()
            val listenItems: MutableList<CalendarLessonEvent> = mutableListOf()
            val reviewItems: MutableList<CalendarLessonEvent> = mutableListOf()
            val garvodexItems: MutableList<CalendarLessonEvent> = mutableListOf()

            // LISTEN and REPEAT tasks feed both a lesson list for the adapter and the full items
            // for the playback callback; EVENT items go only to CalendarEventAdapter.
            for (task in calendarEvents) {
                when (task.eventType) {
                    CalendarEventType.LISTEN -> {
                        listenTasks.add(task.lesson)
                        listenItems.add(task)
                    }
                    CalendarEventType.REPEAT -> {
                        reviewTasks.add(task.lesson)
                        reviewItems.add(task)
                    }
                    CalendarEventType.EVENT -> {
                        garvodexItems.add(task)
                    }
                }
            }

            // When a group is empty its old adapter stays in place but the section is hidden, so
            // stale rows are never visible.
            llListenEvents.setVisibility(View.GONE)
            if (!listenItems.isEmpty()) {
                val listenLessonState =
                    LessonState()
                listenLessonState.visible = true
                listenLessonState.completed = false
                listenLessonState.activity = ActivitiesNameEnum.LessonActivityEnum
                listenLessonState.theme = LessonTheme.CalendarTheme
                listenLessonState.enabled = true
                listenLessonState.eventType = CalendarEventType.LISTEN

                // The listen list uses CalendarLessonCallback and the review list
                // CalendarLessonCallbackSecond; each is given the items of its own kind.
                listenLessonState.playback = (
                    CalendarLessonCallback(
                        listenItems, this
                    )
                )

                rvLessonEventsForListen.setAdapter(
                    LessonAdapter(
                        this,
                        listenTasks,
                        listenLessonState
                    )
                )

                llListenEvents.setVisibility(View.VISIBLE)
            }

            llReviewEvents.setVisibility(View.GONE)
            if (!reviewItems.isEmpty()) {
                val reviewLessonState = LessonState()
                reviewLessonState.visible = true
                reviewLessonState.completed = false
                reviewLessonState.activity = ActivitiesNameEnum.LessonActivityEnum
                reviewLessonState.theme = LessonTheme.CalendarTheme
                reviewLessonState.enabled = true
                reviewLessonState.eventType = CalendarEventType.REPEAT

                reviewLessonState.playback = (
                    CalendarLessonCallbackSecond(reviewItems, this)
                )

                rvLessonEventsForReview.setAdapter(
                    LessonAdapter(
                        this,
                        reviewTasks,
                        reviewLessonState
                    )
                )

                llReviewEvents.setVisibility(View.VISIBLE)
            }

            // EVENT items get CalendarEventAdapter rather than LessonAdapter and need no
            // LessonState.
            llGarvodexEvents.setVisibility(View.GONE)
            if (!garvodexItems.isEmpty()) {
                rvLessonEventsForGarvodex.setAdapter(
                    CalendarEventAdapter(
                        this,
                        garvodexItems
                    )
                )

                llGarvodexEvents.setVisibility(View.VISIBLE)
            }

        } else {
            // The empty state is shown only for an in-month day; a selected leading day with no
            // items shows neither view.
            if (selectedDay != null && selectedDay!!.isInMonth()) {
                llNoEvents.setVisibility(View.VISIBLE)
                llYesEvents.setVisibility(View.GONE)
            } else {
                llNoEvents.setVisibility(View.GONE)
                llYesEvents.setVisibility(View.GONE)
            }
        }
    }

    /**
     * Fills the notes panel from selectedDay's notes, following the same show and hide rules as
     * the events panel, and does nothing while no day is selected.
     */
    private fun updateDayNotes() {
        if (selectedDay == null) return

        val notes = selectedDay!!.getNotes()
        if (notes.isNotEmpty()) {
            llNoNotes.setVisibility(View.GONE)
            llYesNotes.setVisibility(View.VISIBLE)

            // The adapter gets selectedDay's own notes list and the fragment manager for any
            // sheets it opens.
            rvNotesEvents.setAdapter(
                NoteAdapter(
                    this, getSupportFragmentManager(), selectedDay!!.getNotes(),
                    object : NoteCallback {
                        // Reloads the selected day's notes from the database by key before
                        // redrawing, because populateDays rebuilds days but leaves selectedDay's
                        // notes as they were.
                        override fun onNoteDeleted(note: EventInfo) {
                            selectedDay!!.setNotes(
                                DatabaseCalendarHelper()
                                    .getNotesForDay(this@CalendarActivity, selectedDay!!.getKey())
                            )

                            populateDays()
                        }
                    })
            )
        } else {
            if (selectedDay != null && selectedDay!!.isInMonth()) {
                llNoNotes.setVisibility(View.VISIBLE)
                llYesNotes.setVisibility(View.GONE)
            } else {
                llNoNotes.setVisibility(View.GONE)
                llYesNotes.setVisibility(View.GONE)
            }
        }
    }

    /**
     * Hides the grid's scroll view and shows the timeline card; the timeline data is already
     * current because updateTimeline runs on every load.
     */
    private fun showTimelineView() {
        nestedScrollView.setVisibility(View.GONE)

        timelineView.setVisibility(View.VISIBLE)
    }

    private fun showCalendarView() {
        nestedScrollView.setVisibility(View.VISIBLE)
        timelineView.setVisibility(View.GONE)
    }

    /**
     * Flattens days into one list: for each day with items, a header labelled with its full date
     * text and then one entry per item. Example: if day 3 has two items and day 10 has one, the
     * list is header 3, two items, header 10, one item.
     */
    private fun updateTimeline() {
        val items: MutableList<CalendarItem> = mutableListOf()

        for (day in days) {
            if (day.getItems().isNotEmpty()) {
                val title = CalendarItem()
                title.setLabel(day.getFullDateText())

                title.setDay(day)
                items.add(title)

                for (event in day.getItems()) {
                    val item = CalendarItem()
                    item.setLessonEvent(event)
                    item.setDay(day)
                    items.add(item)
                }
            }
        }

        // A tap on any entry gives back a CalendarDay and opens CalendarDaySheet for it, with a
        // callback tied to this activity.
        rvTimelineEvents.setAdapter(CalendarEventAdapter2(this, items, object : CalendarItemCallback {
            override fun onItemClick(event: CalendarDay) {
                CalendarDaySheet(
                    event,
                    CalendarDaySelectCallback(this@CalendarActivity)
                )
                    .show(
                        getSupportFragmentManager(),
                        "infoBottomSheet"
                    )
            }
        }))
    }

    /**
     * Any cell can be selected, including leading cells from the previous month; the full redraw
     * moves the highlight and refills the detail panels.
     */
    private fun onDayClick(day: CalendarDay, view: View) {
        selectedDay = day
        populateDays()
    }

    /**
     * The three views shown to users without the permission open upgrade or limit sheets; users
     * with it never see them.
     */
    private fun updateCalendarTypeVisibility() {
        val isEslUser =
            UserManager().hasEslLessonPermission(this)
        if (isEslUser) {
            calendarTypeStart.setVisibility(View.GONE)
            monthChangeStart.setVisibility(View.GONE)
            calendarNoteStar.setVisibility(View.GONE)
        } else {
            calendarTypeStart.setVisibility(View.VISIBLE)
            monthChangeStart.setVisibility(View.VISIBLE)
            calendarNoteStar.setVisibility(View.VISIBLE)
        }
    }

    // Column of the month's first day in a week that starts on Saturday
    private fun getStartDowIndex(dowValue: Int): Int {
        // Example: Calendar.SUNDAY gives 1, so one leading cell (Saturday) comes before the first
        // day; Calendar.FRIDAY gives 6, the most leading cells.
        when (dowValue) {
            Calendar.SATURDAY -> return 0
            Calendar.SUNDAY -> return 1
            Calendar.MONDAY -> return 2
            Calendar.TUESDAY -> return 3
            Calendar.WEDNESDAY -> return 4
            Calendar.THURSDAY -> return 5
            Calendar.FRIDAY -> return 6
            else -> return 0
        }
    }
}
