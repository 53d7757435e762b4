/*
 * Shows one parsed HomeSuggestion as a list of tappable answers in a bottom sheet and reports the
 * user's choice to a CalendarNoteAddCallback. onCreateView binds the two buttons and the answer
 * container. onViewCreated then loads the suggestion, restores the answer saved under
 * homeJobAnswerId, draws the list and wires the buttons. Tapping a row only changes selectedAnswer
 * in memory and redraws the list. Done writes the id to AppPreferences, logs it, and reports true;
 * cancel reports false.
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
 * A null callback makes onViewCreated dismiss the sheet at once, so it only works when a callback
 * is passed in.
 */
class CalendarNoteSuggestionSheet(private val calendarNoteAddInterface: CalendarNoteAddCallback? = null) :
    BottomSheetDialogFragment() {

    /**
     * Is null until a saved id matches or the user taps a row; showSuggestions and the Done
     * listener both read it.
     */
    private var selectedAnswer: HomeSuggestionAnswer? = null

    private lateinit var goAbort: TextView
    private lateinit var goDone: TextView
    private lateinit var emptySuggestItems: LinearLayout
    /**
     * Must be assigned in onViewCreated before showSuggestions runs, because that method reads its
     * answers.
     */
    private lateinit var suggestion: HomeSuggestion


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is built, which is why it is called in onCreate.
        setStyle(STYLE_NORMAL, BaseR.style.Theme_Design_BottomSheetDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.sheet_notes_suggestion, container, false)

        goAbort = view.findViewById(R.id.cancelButton)
        goDone = view.findViewById(R.id.doneButton)
        emptySuggestItems = view.findViewById(R.id.suggestionContainer)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returning here means no listeners are set, and the nullable val is smart-cast to
        // non-null inside the lambdas below.
        if (calendarNoteAddInterface == null) { dismiss(); return }
        (requireView().parent as View).setBackgroundColor(Color.TRANSPARENT)

        val parser = SuggestionRepository()

        suggestion = parser.parseHomeSuggestion(requireContext(), "4")

        val prefs = AppPreferences(requireContext())
        // A missing preference becomes a String, so it can be compared with each answer id turned
        // into a string.
        val savedId = prefs.homeJobAnswerId ?: ""

        // A null answers list counts as empty. The loop stops at the first match, so if ids
        // repeat, the earliest answer wins.
        for (answer in suggestion.answers ?: mutableListOf()) {

            if (answer.id.toString() == savedId) {
                selectedAnswer = answer
                break
            }
        }

        // Drawing after the lookup lets the saved answer appear already highlighted.
        showSuggestions()

        goAbort.setOnClickListener {
            // Cancel reports false and leaves the stored answer unchanged.
            calendarNoteAddInterface.onResult(false)

            dismiss()
        }

        goDone.setOnClickListener {

            // If nothing is selected, Done still reports true, but nothing is saved or logged.
            if (selectedAnswer != null) {
                // save home answer

                val prefs = AppPreferences(requireContext())
                // The id is stored in the same string form that the comparison in the lookup loop
                // reads back.
                prefs.setHomeJobAnswerId(selectedAnswer?.id.toString())

                // track event

                FirebaseHelper().trackEvent(
                    view.context,
                    selectedAnswer?.id.toString(),
                    ""
                )

            }

            calendarNoteAddInterface.onResult(true)

            dismiss()
        }

    }


    /**
     * Rebuilds every row from scratch on each call; clearing the container first keeps repeated
     * calls from stacking duplicate rows.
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

                // Only the row whose id string equals the selection gets the selected bubble. For
                // example, with ids 1, 2 and 3 and 2 selected, only the second row changes.
                selectedAnswer?.let {
                    if (answer.id.toString() == it.id.toString()) {
                        answerText.background = ResourceDrawables.getDrawable(
                            requireContext().resources,
                            BaseR.drawable.bubble_answer_selected,
                            requireContext().theme
                        )
                    }
                }


                // The tap replaces the selection and redraws, which moves the highlight; nothing
                // is saved until Done.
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
