/*
 * Collects a title, a note and tags in a bottom sheet and saves them as a note for the given
 * calendar day. Picking a suggestion, pressing the keyboard's done action and typing a comma all
 * add a tag through addTag. Each tag is kept both in the tags list and in the tag container, in
 * the same order. Saving needs a non-empty title and note. It logs an analytics event, inserts the
 * note with the joined tags and the day's key, reports success to the callback, then closes the
 * sheet.
 */
package app.sheets

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.database.DatabaseCalendarHelper
import callbacks.NoteSaveCallback
import model.CalendarDay
import app.resources.R
import co.lujun.androidtagview.TagContainerLayout
import co.lujun.androidtagview.TagView
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.UiUtils
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class CalendarNoteAddDialog2(
    private val calendarDay: CalendarDay? = null,
    private val calendarNoteAddInterface: NoteSaveCallback? = null
) : BottomSheetDialogFragment() {
    private lateinit var saveButton: TextView
    private lateinit var tagsAutoCompleteTextView: AutoCompleteTextView
    private lateinit var note: EditText
    private lateinit var title: EditText
    private lateinit var tagView: TagContainerLayout
    /**
     * Holds the tag texts in the order they are shown, so a position from the tag container
     * indexes the same tag here.
     */
    private var tags: MutableList<String> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, app.common.R.style.dialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_calendar_note_add, container, false)
        saveButton = view.findViewById(R.id.done)
        tagsAutoCompleteTextView = view.findViewById(R.id.input_tags)
        note = view.findViewById(R.id.input_note)
        title = view.findViewById(R.id.title)
        tagView = view.findViewById(R.id.tag_container)
        // A new view starts with an empty tag container, so the list is reset to match it.
        this.tags = mutableListOf()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returning before any listener is set means saving can never run without a day, which is
        // what lets onSaveClicked use calendarDay!!.
        if (calendarDay == null) { dismiss(); return }
        (requireView().parent as View).setBackgroundColor(Color.TRANSPARENT)

        tagsAutoCompleteTextView.bindTagInput { addTag(it) }

        tagView.setTagTypeface(
            ResourcesCompat.getFont(
                requireContext(),
                app.common.R.font.tag_font
            )
        )

        tagView.setOnTagClickListener(object :
            TagView.OnTagClickListener {
            override fun a(position: Int, text: String) {}
            // Removes by position from both the view and the list. The two must hold the same tags
            // in the same order, or the saved list would lose a different tag from the one removed
            // on screen.
            override fun onTagCrossClick(position: Int) {
                tagView.removeTag(position)
                tags.removeAt(position)
            }

            override fun onTagClick(position: Int, text: String) {}
            override fun d(position: Int, text: String) {}
        })

        saveButton.setOnClickListener {
            onSaveClicked(it)
        }
    }

    private fun onSaveClicked(view: View) {
        val titleText = title.text
        // Only an empty title is refused, so a title of spaces passes. The note below is checked
        // the same way, and either failure shows a toast and keeps the sheet open.
        if (titleText == null || titleText.isEmpty()) {
            UiUtils().showToast(requireContext(), getString(R.string.TitleRequired))
            return
        }
        val noteText = note.text
        if (noteText == null || noteText.isEmpty()) {
            UiUtils().showToast(requireContext(), getString(R.string.MessageMissing))
            return
        }

        FirebaseHelper().trackEvent(requireContext(), "avc_cal_note_add", "")

        // joinToString uses ", " as its separator, so the tags work and gym are stored as "work,
        // gym". This is why addTag strips commas from each tag.
        DatabaseCalendarHelper().insertNote(
            requireContext(),
            titleText.toString(),
            noteText.toString(),
            tags.joinToString(),
            calendarDay!!.key
        )
        calendarNoteAddInterface!!.onResult(true)
        dismiss()
    }

    // Commas separate tags, so they are stripped from the tag text
    private fun addTag(tag: String) {
        tags.add(tag.replace(",", ""))
        tagView.addTag(tag.replace(",", ""))
        // Clearing the field fires TagInputWatcher again with empty text, which returns early, so
        // the clear adds no extra tag.
        tagsAutoCompleteTextView.setText(null as String?)
    }

    private fun AutoCompleteTextView.bindTagInput(
        callback: (String) -> Unit
    ) {
        setOnItemClickListener { parent, view, position, id ->
            onItemSelected(callback, parent, view, position, id)
        }

        setOnEditorActionListener { view, actionId, event ->
            onEditorAction(callback, view, actionId, event)
        }

        addTextChangedListener(TagInputWatcher(callback))
    }

    private fun onItemSelected(
        callback: (String) -> Unit,
        parent: AdapterView<*>,
        view: View?,
        position: Int,
        id: Long
    ) {
        // The adapter's items must be Strings for this cast to succeed.
        callback(parent.getItemAtPosition(position) as String)
    }

    private fun onEditorAction(
        callback: (String) -> Unit,
        view: TextView,
        actionId: Int,
        event: KeyEvent?
    ): Boolean {
        // Only the done action is consumed; returning false for other actions leaves them to the
        // default handling.
        return if (actionId == EditorInfo.IME_ACTION_DONE) {
            callback(view.text.toString())
            true
        } else false
    }

    // Typing a comma submits the text before it as a tag
    class TagInputWatcher(private val name: (String) -> Unit) : TextWatcher {
        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            if (s != null && s.isEmpty()) {
                return
            }
            // Typing "gym," passes "gym" to the callback. A comma typed in the middle of the text
            // does nothing here, because only the last character is checked.
            if (s != null && s.last() == ',') {
                name(
                    s.subSequence(0, s.length - 1).toString()
                )
            }
        }
    }
}
