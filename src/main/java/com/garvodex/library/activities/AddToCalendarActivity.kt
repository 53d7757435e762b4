package com.garvodex.library.activities

import android.os.Bundle
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.TimePicker
import app.database.DatabaseCalendarHelper
import app.home.BaseActivity
import app.interfaces.CalendarEventWarningInterface
import app.playlists.PlaylistAddHelper
import app.playlists.PodcastFeedHelper
import app.sheets.CalendarLimitSheet
import app.sheets.LimitReachedDialog
import app.sheets.UpgradePromptSheet
import callbacks.DayAddCallback
import com.garvodex.base.base.CalendarEventType
import com.garvodex.base.db.AfterPlayTaskEnum
import com.garvodex.base.utils.LessonManager
import com.garvodex.base.utils.Notify
import com.garvodex.base.utils.UserManager
import com.solsanor.garvodex.R
import model.CalendarDay
import zabih.lib.zipersiancalendar.ZiPersianCalendar
import java.util.Calendar

/**
 * Schedules the lessons given in the "lessons" extra (comma-separated lesson numbers) on the days
 * the user picks, at one time of day. Each day gets a Tasks row and a lesson reminder whose work
 * tag is the one CalendarEventDeleteSheet cancels. With "isEdit", the task "eventId" is moved to
 * the one day picked instead.
 */
class AddToCalendarActivity : BaseActivity() {

    /**
     * Filled only through AddToCalendarDayCallback, after the day check allowed the day.
     */
    val selectedDays: MutableList<CalendarDay> = mutableListOf()
    private var days: MutableList<CalendarDay> = mutableListOf()
    private var lessons: List<String> = listOf()
    private var isPlaylist = false
    private var playlistId = ""
    private var isEdit = false
    private var eventId = ""
    private var isFromAfterPlay = false

    private lateinit var back: ImageButton
    private lateinit var titleText: TextView
    private lateinit var monthName: TextView
    private lateinit var daysGrid: GridLayout
    private lateinit var timePicker: TimePicker
    private lateinit var saveButton: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_to_calendar)

        // Blank entries of the comma-separated list are dropped.
        lessons = (intent.getStringExtra("lessons") ?: "").split(",").map { it.trim() }.filter { it.isNotEmpty() }
        isPlaylist = intent.getBooleanExtra("isPlaylist", false)
        playlistId = intent.getStringExtra("playlistId") ?: ""
        isEdit = intent.getBooleanExtra("isEdit", false)
        eventId = intent.getStringExtra("eventId") ?: ""
        isFromAfterPlay = intent.getBooleanExtra("isFromAfterPlay", false)

        back = findViewById(R.id.back)
        titleText = findViewById(R.id.titleText)
        monthName = findViewById(R.id.monthName)
        daysGrid = findViewById(R.id.daysGrid)
        timePicker = findViewById(R.id.timePicker)
        saveButton = findViewById(R.id.saveButton)

        timePicker.setIs24HourView(true)
        titleText.text = if (lessons.size == 1) LessonManager().findLessonByNumber(lessons[0])?.title ?: "" else lessons.size.toString()
        back.setOnClickListener { finish() }
        saveButton.setOnClickListener { onSaveClick() }
        loadDays()
        refreshCalendar()
    }

    /**
     * The next 30 days from today, labelled with their Persian day of month.
     */
    private fun loadDays() {
        val persian = ZiPersianCalendar()
        val gregorian = Calendar.getInstance()
        monthName.text = persian.getMonthName() + " " + persian.getYear()
        days = mutableListOf()
        for (i in 0 until 30) {
            val day = CalendarDay()
            day.dayOfMonth = persian.getDayOfMonth().toString()
            day.date = gregorian.time
            days.add(day)
            persian.add(Calendar.DATE, 1)
            gregorian.add(Calendar.DATE, 1)
        }
    }

    /** The day key the Tasks table stores in its date column (year_zero-based-month_day). */
    private fun dayKey(day: CalendarDay): String {
        val cal = Calendar.getInstance()
        cal.time = day.date
        return "" + cal.get(Calendar.YEAR) + "_" + cal.get(Calendar.MONTH) + "_" + cal.get(Calendar.DAY_OF_MONTH)
    }

    fun refreshCalendar() {
        daysGrid.removeAllViews()
        for (day in days) {
            val cell = TextView(this)
            cell.text = day.dayOfMonth
            cell.setPadding(16, 16, 16, 16)
            // Picked days are marked by their background.
            cell.isSelected = selectedDays.contains(day)
            cell.setBackgroundColor(if (cell.isSelected) 0xFF4CAF50.toInt() else 0)
            cell.setOnClickListener { onDayClick(day) }
            daysGrid.addView(cell)
        }
    }

    private fun onDayClick(day: CalendarDay) {
        if (selectedDays.contains(day)) {
            selectedDays.remove(day)
            refreshCalendar()
            return
        }
        // An edited task moves to exactly one day.
        if (isEdit) {
            selectedDays.clear()
        }
        checkDay(day, AddToCalendarDayCallback(this, day))
    }

    /**
     * A day that already has a task of this kind: a free user is offered the upgrade, a second
     * task is refused, and a first one is asked about in the limit sheet.
     */
    private fun checkDay(day: CalendarDay, callback: DayAddCallback) {
        val helper = DatabaseCalendarHelper()
        if (isEdit || !helper.hasTaskOfType(this, day.date, false, AfterPlayTaskEnum.Listen)) {
            callback.onResult(true)
        } else if (!UserManager().hasEslLessonPermission(this)) {
            UpgradePromptSheet().show(supportFragmentManager, "infoBottomSheet")
            callback.onResult(false)
        } else if (helper.hasTaskOfType(this, day.date, true, AfterPlayTaskEnum.Listen)) {
            LimitReachedDialog().show(supportFragmentManager, "infoBottomSheet")
            callback.onResult(false)
        } else {
            CalendarLimitSheet(CalendarEventWarningInterface { value -> callback.onResult(value) })
                .show(supportFragmentManager, "infoBottomSheet")
        }
    }

    private fun selectedTime(): String {
        return timePicker.hour.toString() + ":" + timePicker.minute.toString().padStart(2, '0')
    }

    private fun onSaveClick() {
        if (selectedDays.isEmpty()) return
        val time = selectedTime()
        val helper = DatabaseCalendarHelper()
        if (isEdit) {
            val task = helper.getTask(this, eventId)
            if (task != null) {
                val day = selectedDays[0]
                val type = if (task.eventType == CalendarEventType.REPEAT) AfterPlayTaskEnum.Review else AfterPlayTaskEnum.Listen
                Notify().cancelWorkByTag(this, "calendar_${task.timeText}_${task.lesson.number}_${task.source}")
                helper.updateTask(this, eventId, day.date, time)
                PodcastFeedHelper().scheduleLessonNotification(this, "calendar_${dayKey(day)}_${task.lesson.number}_$time", task.lesson.number, day.date, time, type)
            }
            finish()
            return
        }
        // A lesson goes on every picked day; the lessons of a playlist go one a day, in day order.
        val sortedDays = selectedDays.sortedBy { it.date }
        for ((i, day) in sortedDays.withIndex()) {
            val lesson = (if (isPlaylist) lessons.getOrNull(i) else lessons.getOrNull(0)) ?: break
            helper.insertTask(this, lesson, day.date, time, playlistId, AfterPlayTaskEnum.Listen)
            PodcastFeedHelper().scheduleLessonNotification(this, "calendar_${dayKey(day)}_${lesson}_$time", lesson, day.date, time, AfterPlayTaskEnum.Listen)
        }
        val lesson = if (isFromAfterPlay && !isPlaylist) LessonManager().findLessonByNumber(lessons.getOrNull(0)) else null
        if (lesson != null) {
            // After play, the lesson is offered for a playlist too; the callback closes the screen.
            PlaylistAddHelper().addToPlaylist(this, lesson, AddToCalendarResultCallback(this), supportFragmentManager)
        } else {
            finish()
        }
    }
}
