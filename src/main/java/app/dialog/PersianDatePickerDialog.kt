/*
 * Offers a bottom sheet with year, month and day wheels for picking a Persian calendar date, and
 * hands the choice to a DateCallback as a yyyy-MM-dd string. onCreateView finds the wheels, and
 * onViewCreated fills them and, when initDate parses, preselects that date. The two nested
 * listeners share the year list and day adapter with the dialog and read the wheels straight from
 * it, refilling the day wheel whenever the year or month moves. Pressing submit builds a calendar
 * from the three wheel positions, formats it and dismisses; abort only dismisses.
 */
package app.dialog

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import callback.DateCallback
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zyyoona7.wheel.WheelView
import com.zyyoona7.wheel.adapter.ArrayWheelAdapter
import compat.ContextColors
import picker.WheelItemSelectedListener
import app.resources.ArrayIds
import app.resources.FontIds
import app.resources.LayoutIds
import app.resources.StyleIds
import app.resources.ViewIds
import java.util.Calendar
import java.util.Locale
import zabih.lib.zipersiancalendar.ZiPersianCalendar

class PersianDatePickerDialog(
    private val initTitle: String = "",
    private val initDate: String = "",
    private val callBack: DateCallback? = null
) : BottomSheetDialogFragment() {

    /**
     * Bound in onCreateView and also read by the nested listeners, so none of these may be touched
     * before the view exists.
     */
    private lateinit var goAbort: TextView
    private lateinit var goNext: TextView
    private lateinit var title: TextView
    private lateinit var wvYear: WheelView
    private lateinit var wvMonth: WheelView
    private lateinit var wvDay: WheelView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, StyleIds.RoundedSheetDialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(LayoutIds.dialog_persian_datepicker, container, false)

        goAbort = view.findViewById(ViewIds.abort_button)
        goNext = view.findViewById(ViewIds.submit_button)
        title = view.findViewById(ViewIds.title)
        wvYear = view.findViewById(ViewIds.year_wv)
        wvMonth = view.findViewById(ViewIds.month_wv)
        wvDay = view.findViewById(ViewIds.day_wv)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Click listeners are attached only past this check, which keeps the callBack assertion in
        // onNextClicked from meeting null.
        if (callBack == null) { dismiss(); return }

        (requireView().parent as View).setBackgroundColor(Color.TRANSPARENT)

        title.text = initTitle

        // Years run downwards from three years before the current Persian year
        val calendar = ZiPersianCalendar()
        val startYear = calendar.year - 3
        val years = mutableListOf<String>()

        // Holds 101 entries, index i being startYear minus i; with a current year of 1403 the list
        // runs from 1400 down to 1300.
        for (i in 0..100) {
            years.add((startYear - i).toString())
        }

        val typeface = ContextColors.getFont(requireContext(), FontIds.pnu)
        typeface?.let {
            wvYear.setTypeface(it, true)
            wvMonth.setTypeface(it, true)
            wvDay.setTypeface(it, true)
        }

        val yearAdapter = ArrayWheelAdapter(years)
        wvYear.setAdapter(yearAdapter)
        // Defaults to the middle entry, startYear minus 50, such as 1350 in the example above.
        wvYear.setSelectedPosition(50)

        val months = resources.getStringArray(ArrayIds.months)
        val monthAdapter = ArrayWheelAdapter(months.toList())
        wvMonth.setAdapter(monthAdapter)

        // Starts with 31 days; only a later year or month selection replaces it with the length
        // computed for that month.
        val dayAdapter = ArrayWheelAdapter((1..31).toList())
        wvDay.setAdapter(dayAdapter)

        wvMonth.setOnItemSelectedListener(MonthChangeListener(years, this, dayAdapter))
        wvYear.setOnItemSelectedListener(YearChangeListener(years, this, dayAdapter))

        if (initDate.isNotEmpty()) {
            try {
                val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                dateFormat.parse(initDate)?.let { date ->
                    val persianDate = ZiPersianCalendar().apply {
                        time = date
                    }

                    val day = persianDate.dayOfMonth
                    val month = persianDate.month
                    val year = persianDate.year

                    // Positions are indexes, so day 1 sits at 0, and the year index inverts the
                    // list order: a year of 1370 with startYear 1400 gives 30.
                    wvDay.setSelectedPosition(day - 1)
                    wvMonth.setSelectedPosition(month)
                    wvYear.setSelectedPosition(calendar.year - 3 - year)
                }
            } catch (e: Exception) {
                // An unparsable date keeps the default selection
            }
        }

        // The same years list given to the wheel is passed on, so a selected position maps back to
        // its year text.
        goNext.setOnClickListener { onNextClicked(years, it) }
        goAbort.setOnClickListener { onAbortClicked(it) }
    }

    private fun onNextClicked(years: List<String>, view: View) {
        val calendar = ZiPersianCalendar()
        calendar.set(Calendar.YEAR, years[wvYear.selectedPosition].toInt())
        calendar.set(Calendar.MONTH, wvMonth.selectedPosition)
        // Day positions are zero-based while days start at 1, hence the plus one.
        calendar.set(Calendar.DAY_OF_MONTH, wvDay.selectedPosition + 1)

        val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Formatted with Locale.US so the digits stay ASCII whatever the device locale.
        val formattedDate = dateFormat.format(calendar.getTime())
        
        callBack!!.onDateSelected(formattedDate)
        dismiss()
    }

    private fun onAbortClicked(view: View) {
        dismiss()
    }

    // Refills the day wheel with the length of the selected month
    class MonthChangeListener(
        private val years: List<String>,
        private val dialog: PersianDatePickerDialog,
        private val dayAdapter: ArrayWheelAdapter<Int>
    ) : WheelItemSelectedListener {
        /**
         * Ignores position and reads the current year and month straight from the dialog's wheels,
         * then reattaches the adapter after refilling it with 1 to daysInMonth.
         */
        override fun onItemSelected(wheelView: WheelView, adapter: ArrayWheelAdapter<*>, position: Int) {
            val calendar = ZiPersianCalendar()
            calendar.set(Calendar.YEAR, years[dialog.wvYear.selectedPosition].toInt())
            calendar.set(Calendar.MONTH, dialog.wvMonth.selectedPosition)
            calendar.set(Calendar.DAY_OF_MONTH, 1)

            dayAdapter.setData((1..calendar.daysInMonth).toList())
            dialog.wvDay.setAdapter(dayAdapter)
        }
    }

    // Refills the day wheel with the length of the selected month
    class YearChangeListener(
        private val years: List<String>,
        private val dialog: PersianDatePickerDialog,
        private val dayAdapter: ArrayWheelAdapter<Int>
    ) : WheelItemSelectedListener {
        /**
         * Also needed for year changes, since a Persian month's length can differ by year, as the
         * last month has 29 or 30 days depending on leap years.
         */
        override fun onItemSelected(wheelView: WheelView, adapter: ArrayWheelAdapter<*>, position: Int) {
            val calendar = ZiPersianCalendar()
            calendar.set(Calendar.YEAR, years[dialog.wvYear.selectedPosition].toInt())
            calendar.set(Calendar.MONTH, dialog.wvMonth.selectedPosition)
            calendar.set(Calendar.DAY_OF_MONTH, 1)

            dayAdapter.setData((1..calendar.daysInMonth).toList())
            dialog.wvDay.setAdapter(dayAdapter)
        }
    }
}
