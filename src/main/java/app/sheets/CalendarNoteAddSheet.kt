/*
 * Lets the user pick interest tags from suggestion "3", shown as a tag cloud, and saves the picks
 * as a comma-separated list of answer ids in AppPreferences. onViewCreated loads the suggestion
 * and preselects the answers whose ids are in the stored list. It then builds colour and text
 * lists indexed the same way as allAnswers. Tapping a tag runs toggleTag, which flips that
 * answer's membership in selectedAnswers and redraws the one tag. Done saves the ids, logs each
 * answer's event and reports true; abort reports false.
 */
package app.sheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import co.lujun.androidtagview.TagContainerLayout
import co.lujun.androidtagview.TagView
import com.garvodex.base.model.HomeSuggestion
import com.garvodex.base.model.HomeSuggestionAnswer
import com.garvodex.base.utils.AppPreferences
import com.garvodex.base.utils.SuggestionRepository
import com.garvodex.base.utils.FirebaseHelper
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.resources.LayoutIds
import app.resources.ViewIds
import compat.ContextColors
import callbacks.CalendarNoteAddCallback
import app.resources.ColorIds
import app.resources.FontIds
import app.resources.StyleIds

class CalendarNoteAddSheet (private val calendarNoteAddInterface: CalendarNoteAddCallback? = null): BottomSheetDialogFragment() {

    // Views
    private lateinit var goAbort: TextView
    private lateinit var goDone: TextView
    private lateinit var tags: TagContainerLayout

    // Variables
    private lateinit var suggestion: HomeSuggestion
    /**
     * Four colours per tag for TagContainerLayout; the unselected and selected arrays differ only
     * in their second entry.
     */
    private lateinit var tagUnselected: IntArray
    private lateinit var tagSelected: IntArray
    /**
     * tagColors and tagTexts get one entry per answer, in the order of suggestion.answers, so
     * index i in either list and in allAnswers refers to the same tag.
     */
    private var tagColors: MutableList<IntArray> = ArrayList()
    private var tagTexts: MutableList<String> = ArrayList()
    /**
     * Answers currently chosen; toggleTag matches them by text, while onViewCreated checks them
     * with contains.
     */
    private var selectedAnswers: MutableList<HomeSuggestionAnswer> = ArrayList()
    private var allAnswers: List<HomeSuggestionAnswer> = ArrayList()

    // Ui Event Handling
    private fun onAbortClicked(view: View) {
        calendarNoteAddInterface!!.onResult(false)
        dismiss()
    }
    private fun onDoneClicked(root: View, view: View) {
        // With nothing selected, Done does nothing: the sheet stays open and no preference is
        // written.
        if (selectedAnswers.size > 0) {
            val stringBuilder = StringBuilder()
            for (answer in selectedAnswers) {
                // The comma goes before every id but the first, so selected ids 4 and 7 give
                // "4,7".
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.append(",")
                }
                stringBuilder.append(answer.id)
                // Only answers that carry an event name are logged, one analytics event for each.
                if (answer.event != null) {
                    val firebaseHelper = FirebaseHelper()
                    firebaseHelper.trackEvent(root.context, answer.event.toString(), "")
                }
            }
            // Replaces the whole stored list, so answers deselected here are dropped from it.
            AppPreferences(requireContext()).setHomeInterestsAnswerId(stringBuilder.toString())
            calendarNoteAddInterface!!.onResult(true)
            dismiss()
        }
    }

    // Selects or deselects the tag at index, depending on whether its text is already selected
    private fun toggleTag(index: Int, text: String) {
        var answerFound = false
        var foundAnswer: HomeSuggestionAnswer? = null
        for (answer in selectedAnswers) {
            // Matching by text means that when two selected answers share a text, only the first
            // one found is removed.
            if (answer.text.contentEquals(text)) {
                answerFound = true
                foundAnswer = answer
                break
            }
        }
        if (answerFound) {
            selectedAnswers.remove(foundAnswer)
            tagColors[index] = tagUnselected
            // Removing the tag and adding it back at the same index makes it draw again after its
            // entry in tagColors changed.
            tags.removeTag(index)
            tags.addTag(tagTexts[index], index)
        } else {
            // allAnswers[index] is the answer behind the tapped tag, because the tags were built
            // from suggestion.answers in order.
            selectedAnswers.add(allAnswers[index])
            tagColors[index] = tagSelected
            tags.removeTag(index)
            tags.addTag(tagTexts[index], index)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, StyleIds.bottomSheetStyle)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(LayoutIds.calendarNoteAddSheet, container, false)
        goAbort = view.findViewById(ViewIds.goAbort)
        goDone = view.findViewById(ViewIds.goDone)
        tags = view.findViewById(ViewIds.tags)
        return view
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (calendarNoteAddInterface == null) { dismiss(); return }
        (requireView().parent as View).setBackgroundColor(0)

        // Loads suggestion "3"; its answers become the tags.
        suggestion = SuggestionRepository().parseHomeSuggestion(requireContext(), "3")

        tagUnselected = intArrayOf(
            ContextColors.getColor(requireContext().resources, ColorIds.tagBase, requireContext().theme),
            ContextColors.getColor(requireContext().resources, ColorIds.tagUnselectedAccent, requireContext().theme),
            ContextColors.getColor(requireContext().resources, ColorIds.tagText, requireContext().theme),
            ContextColors.getColor(requireContext().resources, ColorIds.tagBase, requireContext().theme)
        )

        tagSelected = intArrayOf(
            ContextColors.getColor(requireContext().resources, ColorIds.tagBase, requireContext().theme),
            ContextColors.getColor(requireContext().resources, ColorIds.tagSelectedAccent, requireContext().theme),
            ContextColors.getColor(requireContext().resources, ColorIds.tagText, requireContext().theme),
            ContextColors.getColor(requireContext().resources, ColorIds.tagBase, requireContext().theme)
        )

        tags.setTagTypeface(ContextColors.getFont(requireContext(), FontIds.tagFont))
        // A null answer list gives no tags, so toggleTag is never reached.
        allAnswers = suggestion.answers ?: ArrayList()
        val homeInterests = AppPreferences(requireContext()).homeInterestsAnswerId ?: ""
        // Example: a stored "4,7" splits into "4" and "7", so an answer with id 7 and a non-empty
        // catID starts selected.
        val answers = homeInterests.split(",")
        for (answer in suggestion.answers ?: ArrayList()) {
            for (ansID in answers) {
                // Answers without a catID are never preselected, even when their id was stored.
                if (ansID.contentEquals(answer.id.toString()) && !answer.catID.isNullOrEmpty()) {
                    selectedAnswers.add(answer)
                    break
                }
            }
        }

        for (answer in suggestion.answers ?: ArrayList()) {
            // Preselected answers start with the selected colours, the rest with the unselected
            // ones.
            if (selectedAnswers.contains(answer)) {
                tagColors.add(tagSelected)
            } else {
                tagColors.add(tagUnselected)
            }
            tagTexts.add(answer.text.toString())
        }
        // Texts and colours are passed as parallel lists, one entry per tag.
        tags.setTags(tagTexts, tagColors)
        // Only onTagClick reacts, passing position and text to toggleTag. The other callbacks ignore
        // the event.
        tags.setOnTagClickListener(object : TagView.OnTagClickListener {
            override fun a(position: Int, text: String) { }
            override fun onTagCrossClick(position: Int) { }
            override fun onTagClick(position: Int, text: String) {
                toggleTag(position, text)
            }
            override fun d(position: Int, text: String) { }
        })
        goAbort.setOnClickListener { onAbortClicked(it) }
        // The root view is passed so onDoneClicked can take the context for analytics from it.
        goDone.setOnClickListener { onDoneClicked(view, it) }
    }

}
