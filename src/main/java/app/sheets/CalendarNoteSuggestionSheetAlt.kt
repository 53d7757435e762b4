/*
 * Works the same way as the other calendar note sheet, but uses its own alternate layout, parses
 * the suggestion keyed "2", and keeps its answer under homeLevelAnswerId. The answer list is drawn
 * from parsed data, with a remembered answer preselected, and the outcome goes to a
 * CalendarNoteAddCallback. Rows change the selection only in memory, and each tap triggers a full
 * redraw. Done saves and logs the chosen id before reporting true, cancel reports false, and
 * either button dismisses the sheet.
 */
package app.sheets

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.R
import base.R as BaseR
import callbacks.CalendarNoteAddCallback
import com.garvodex.base.model.HomeSuggestion
import com.garvodex.base.model.HomeSuggestionAnswer
import com.garvodex.base.utils.AppPreferences
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.SuggestionRepository
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import compat.ContextColors as ResourceDrawables

/**
 * Without a callback the sheet closes itself in onViewCreated.
 */
class CalendarNoteSuggestionSheetAlt(private val calendarNoteAddInterface: CalendarNoteAddCallback? = null) :
    BottomSheetDialogFragment() {

    /**
     * Holds the highlighted answer; it starts from the stored preference and changes on each row
     * tap.
     */
    private var selectedAnswer: HomeSuggestionAnswer? = null

    private lateinit var goAbort: TextView
    private lateinit var goDone: TextView
    private lateinit var emptySuggestItems: LinearLayout
    /**
     * Is filled in onViewCreated, and showSuggestions depends on it.
     */
    private lateinit var suggestion: HomeSuggestion


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set in onCreate so the dialog picks it up when it is created.
        setStyle(STYLE_NORMAL, BaseR.style.Theme_Design_BottomSheetDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.sheet_notes_suggestion_alt, container, false)

        goAbort = view.findViewById(R.id.cancelButton)
        goDone = view.findViewById(R.id.doneButton)
        emptySuggestItems = view.findViewById(R.id.suggestionContainer)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The early return skips wiring listeners and lets the lambdas call the callback without a
        // null check.
        if (calendarNoteAddInterface == null) { dismiss(); return }
        (requireView().parent as View).setBackgroundColor(Color.TRANSPARENT)

        val parser = SuggestionRepository()

        suggestion = parser.parseHomeSuggestion(requireContext(), "2")

        val prefs = AppPreferences(requireContext())
        // Falls back to a String so the match below can be done on string ids.
        val savedId = prefs.homeLevelAnswerId ?: ""

        // If the list is null, no answer is preselected. The first matching id is chosen and the
        // loop breaks.
        for (answer in suggestion.answers ?: mutableListOf()) {

            if (answer.id.toString() == savedId) {
                selectedAnswer = answer
                break
            }
        }

        // Drawn after the lookup so the remembered row is highlighted on open.
        showSuggestions()

        goAbort.setOnClickListener {
            // Reports false without changing the saved preference.
            calendarNoteAddInterface.onResult(false)

            dismiss()
        }

        goDone.setOnClickListener {

            // When nothing is chosen, the save and the log are both skipped, yet the result below
            // is still true.
            if (selectedAnswer != null) {
                // save home answer

                val prefs = AppPreferences(requireContext())
                // Saved as a string, matching how the lookup compares ids.
                prefs.setHomeLevelAnswerId(selectedAnswer?.id.toString())

                FirebaseHelper().trackEvent(
                    view.context,
                    selectedAnswer?.id.toString(),
                    ""
                )

            }

            // Reported whether or not an answer was picked.
            calendarNoteAddInterface.onResult(true)

            dismiss()
        }

    }


    /**
     * Clears the container and inflates one row per answer, so each call replaces the whole list.
     */
    private fun showSuggestions() {

        try {
            emptySuggestItems.removeAllViews()

            val inflater = LayoutInflater.from(requireContext())

            for (answer in suggestion.answers ?: mutableListOf()) {
                val suggestionView =
                    inflater.inflate(R.layout.home_suggestion, emptySuggestItems, false)

                val answerText = suggestionView.findViewById<TextView>(R.id.answerText)
                answerText.text = answer.text

                // A row gets the selected drawable only when its id string equals the selected
                // one; the other rows keep the layout's default background.
                selectedAnswer?.let {
                    if (answer.id.toString() == it.id.toString()) {
                        answerText.background = ResourceDrawables.getDrawable(
                            requireContext().resources,
                            BaseR.drawable.bubble_answer_selected,
                            requireContext().theme
                        )
                    }
                }


                // Each tap sets the selection and calls this method again to move the highlight.
                answerText.setOnClickListener {

                    selectedAnswer = answer

                    showSuggestions()
                }

                emptySuggestItems.addView(suggestionView)
            }
        } catch (e: Exception) {
        }

    }


}
