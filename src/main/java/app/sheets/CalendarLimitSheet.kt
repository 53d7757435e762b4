/*
 * A yes/no bottom sheet that reports the user's choice to the CalendarEventWarningInterface passed
 * to its constructor and then closes. onCreate applies the sheet theme, onCreateView inflates the
 * layout and finds the two buttons, and onViewCreated wires them. Each button logs its own
 * analytics event, calls onDecision with true or false, and dismisses the sheet.
 */
package app.sheets

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.interfaces.CalendarEventWarningInterface
import app.resources.LayoutIds
import app.resources.ViewIds
import app.resources.StyleIds
import com.garvodex.base.utils.FirebaseHelper
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class CalendarLimitSheet(private val calendarEventWarningInterface: CalendarEventWarningInterface? = null): BottomSheetDialogFragment() {
    private var yesButton: TextView? = null
    private var noButton: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, StyleIds.bottom_sheet_theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutIds.sheet_calendar_limit, container, false)
        noButton = view.findViewById<TextView>(ViewIds.no_button)
        yesButton = view.findViewById<TextView>(ViewIds.yes_button)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener defaults to null, and Kotlin then also gives the class a no-argument
        // constructor. A sheet built that way has no one to report to, so it closes before any
        // button is wired.
        if (calendarEventWarningInterface == null) { dismiss(); return }
        val parent = requireView().parent as View
        // The parent is the sheet's container. Clearing its color lets the inflated layout's own
        // background show.
        parent.setBackgroundColor(Color.TRANSPARENT)
        val tag = FirebaseHelper()
        tag.trackEvent(requireContext(), "avc_cal_limit_already_1", "")
        // The not-null assertions rely on onCreateView having found both ids in the layout.
        noButton!!.setOnClickListener { onNoClicked(it) }
        yesButton!!.setOnClickListener { onYesClicked(it) }
    }

    private fun onNoClicked(view: View) {
        val tag = FirebaseHelper()
        tag.trackEvent(requireContext(), "avc_cal_limit_already_1_otherday", "")
        calendarEventWarningInterface!!.onDecision(false)
        dismiss()
    }

    private fun onYesClicked(view: View) {
        val tag = FirebaseHelper()
        tag.trackEvent(requireContext(), "avc_cal_limit_already_1_set", "")
        calendarEventWarningInterface!!.onDecision(true)
        dismiss()
    }
}
