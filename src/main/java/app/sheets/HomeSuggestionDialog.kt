/*
 * Shows the answers of one parsed HomeSuggestion as tappable rows and lets the user pick one,
 * starting from the answer id stored in AppPreferences. Taps change selectedAnswer in memory and
 * redraw the list. Confirm stores the pick's id, logs it as an analytics event and reports true;
 * abort reports false and stores nothing.
 */
package app.sheets

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.garvodex.base.model.HomeSuggestion
import com.garvodex.base.model.HomeSuggestionAnswer
import com.garvodex.base.utils.AppPreferences
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.SuggestionRepository
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import callbacks.CalendarNoteAddCallback
import app.resources.DrawableIds
import app.resources.StyleIds
import app.resources.LayoutIds
import app.resources.ViewIds

class HomeSuggestionDialog(
    private val calendarNoteAddInterface: CalendarNoteAddCallback? = null
) : BottomSheetDialogFragment() {

    private lateinit var goAbort: TextView
    private lateinit var goDone: TextView
    private lateinit var emptySuggestItems: LinearLayout

    /**
     * This is lateinit and populateAnswers reads it, so onViewCreated must assign it before the
     * first populateAnswers call.
     */
    private lateinit var suggestion: HomeSuggestion
    private var selectedAnswer: HomeSuggestionAnswer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, StyleIds.bottomSheetTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(LayoutIds.homeSuggestionSheet, container, false)
        goAbort = view.findViewById(ViewIds.abortButton)
        goDone = view.findViewById(ViewIds.confirmButton)
        emptySuggestItems = view.findViewById(ViewIds.suggestItems)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a callback there is no one to report to, so the sheet closes; a system-recreated
        // instance built with no arguments ends up here.
        if (calendarNoteAddInterface == null) { dismiss(); return }
        (requireView().parent as View).setBackgroundColor(Color.TRANSPARENT)

        suggestion = SuggestionRepository().parseHomeSuggestion(requireContext(), "")

        val selectedAnswerId = AppPreferences(requireContext()).homeSuggestionAnswerId.orEmpty()
        // Ids are compared as strings; if no answer matches the stored id, selectedAnswer stays
        // null and no row starts highlighted.
        suggestion.answers.orEmpty().firstOrNull { it.id.toString() == selectedAnswerId }?.let { selectedAnswer = it }

        populateAnswers()

        goAbort.setOnClickListener {
            calendarNoteAddInterface.onResult(false)
            dismiss()
        }

        goDone.setOnClickListener {
            selectedAnswer?.let {
                AppPreferences(requireContext()).setHomeSuggestionAnswerId(it.id.toString())
                FirebaseHelper().trackEvent(view.context, it.id.toString(), "")
            }

            // Confirm reports true even when no answer was picked, and in that case preferences
            // and analytics are left untouched.
            calendarNoteAddInterface.onResult(true)
            dismiss()
        }
    }

    /**
     * Each call clears the container and inflates one row per answer, and only the row whose id
     * matches selectedAnswer gets the selected background. For example, tapping the second of
     * three answers redraws all three rows with only the second highlighted.
     */
    private fun populateAnswers() {
        try {
            emptySuggestItems.removeAllViews()
            val inflater = LayoutInflater.from(requireContext())

            for (answer in suggestion.answers.orEmpty()) {
                val item = inflater.inflate(LayoutIds.suggestionAnswerItem, emptySuggestItems, false)
                val textView = item.findViewById<TextView>(ViewIds.answerText)
                textView.text = answer.text

                if (selectedAnswer != null && answer.id.toString().contentEquals(selectedAnswer!!.id.toString())) {
                    textView.background = ResourcesCompat.getDrawable(requireContext().resources, DrawableIds.selectedAnswerBackground, requireContext().theme)
                }

                textView.setOnClickListener {
                    selectedAnswer = answer
                    populateAnswers()
                }

                emptySuggestItems.addView(item)
            }
        } catch (e: Exception) {
            // the list is left as far as it was built
        }
    }
}
