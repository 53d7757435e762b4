/*
 * Shows an edit sheet for one calendar note. onCreateView fills the title and body fields and the
 * tags list from the given EventInfo. onViewCreated then turns that list into chips and wires tag
 * entry, chip removal and saving, keeping the tags list and the chip container in step by
 * position. Saving writes title, body and comma-joined tags through
 * DatabaseCalendarHelper.updateNote, keyed by the note's code read as an Int. It then copies the
 * same values onto the passed EventInfo and hands it back through onNoteResult, and without a note
 * the sheet dismisses itself at once.
 */
package app.sheets

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import app.calendar.EventInfo
import compat.ContextColors
import app.database.DatabaseCalendarHelper
import app.callbacks.CalendarNoteAddInterface
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import app.resources.FontIds
import app.resources.StyleIds
import co.lujun.androidtagview.TagContainerLayout
import co.lujun.androidtagview.TagView
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.UiUtils
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.Date

/**
 * Edits an existing note in place. The title goes in code, the body in description and the tags in
 * link as one comma-joined string. The caller is told through onNoteResult.
 */
class CalendarNoteAddDialog(private val calendarNote: EventInfo? = null, private val calendarNoteAddInterface: CalendarNoteAddInterface? = null) : BottomSheetDialogFragment() {

    /**
     * Nullable and read with !! in onViewCreated, so it relies on onCreateView having found the
     * view first.
     */
    private var saveButton: TextView? = null
    private lateinit var tagsAutoCompleteTextView: AutoCompleteTextView
    private lateinit var note: EditText
    private lateinit var title: EditText
    private lateinit var tagView: TagContainerLayout

    /**
     * Holds the tag texts in the same order as the chips in tagView; chip removal deletes by index
     * from both, so every add has to go to both as well.
     */
    private var tags = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, StyleIds.bottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutIds.calendarNoteAddSheet, container, false)
        saveButton = view.findViewById(ViewIds.actionButton)
        tagsAutoCompleteTextView = view.findViewById(ViewIds.tagsAutoCompleteTextView)
        note = view.findViewById(ViewIds.noteEditText)
        title = view.findViewById(ViewIds.titleEditText)
        tagView = view.findViewById(ViewIds.tagView)
        // With no note there is nothing to prefill, so the sheet dismisses itself; the view is
        // still returned because this override must return a non-null View.
        if (calendarNote == null) { dismiss(); return view }
        note.setText(calendarNote.description)
        title.setText(calendarNote.title)
        // Splitting on a comma yields an empty string for an empty link, so blank entries are
        // dropped, and the space that joinToString puts after each comma is trimmed away.
        tags.addAll(calendarNote.link.split(",").map { it.trim() }.filter { it.isNotEmpty() })
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The sheet's parent container is then cleared to transparent so only the inflated
        // layout's own background is visible.
        super.onViewCreated(view, savedInstanceState)
        (requireView().parent as View).setBackgroundColor(Color.TRANSPARENT)
        // Each committed tag has its commas stripped, because tags are stored joined by commas and
        // a comma inside one would split it into two on the next load; clearing the input
        // afterwards readies it for the next tag.
        tagsAutoCompleteTextView.bindTagInput {
            tags.add(it.replace(",", ""))
            tagView.addTag(it.replace(",", ""))
            tagsAutoCompleteTextView.setText(null)
        }
        tagView.setTagTypeface(ContextColors.getFont(requireContext(), FontIds.tagFont))
        tagView.setOnTagClickListener(object : TagView.OnTagClickListener {
            // Only the cross on a chip has an effect; a, onTagClick and d are left empty.
            override fun a(position: Int, text: String) {}
            override fun onTagClick(position: Int, text: String) {}
            override fun d(position: Int, text: String) {}
            override fun onTagCrossClick(position: Int) {
                // Removing the same position from the chips and from tags keeps the two aligned,
                // e.g. crossing the chip at index 1 of [work, home, gym] leaves [work, gym] in
                // both.
                tagView.removeTag(position)
                tags.removeAt(position)
            }
        })
        // Chips for the loaded tags are added here, after onCreateView has filled tags, so they
        // appear before any tag the user enters.
        for (i in tags) {
            tagView.addTag(i)
        }
        saveButton!!.setOnClickListener {
            // The title is checked before the body; an empty one shows its own toast and leaves
            // the sheet open, so nothing is saved until both have text.
            if (!title.text.isNullOrEmpty()) {
                if (!note.text.isNullOrEmpty()) {
                    FirebaseHelper().trackEvent(requireContext(), "avc_cal_note_edit", "")
                    // joinToString puts ", " between items, so [work, home] is stored as "work,
                    // home", which the split and trim in onCreateView read back as the same two
                    // tags; code is converted with toInt, which throws on text that is not a whole
                    // number.
                    DatabaseCalendarHelper().updateNote(requireContext(), title.text.toString(), note.text.toString(), tags.joinToString(), calendarNote!!.code.toInt())
                    // The caller's EventInfo gets the same values so it matches the stored row
                    // without a reload, and createdAt is set to the moment of saving.
                    calendarNote.description = note.text.toString()
                    calendarNote.title = title.text.toString()
                    calendarNote.link = tags.joinToString()
                    calendarNote.createdAt = Date()
                    calendarNoteAddInterface!!.onNoteResult(true, calendarNote)
                    dismiss()
                } else {
                    UiUtils().showToast(requireContext(), getString(StringIds.emptyNoteMessage))
                }
            } else {
                UiUtils().showToast(requireContext(), getString(StringIds.emptyTitleMessage))
            }
        }
    }

    /**
     * Calls listener with the tag text on any of three triggers: picking a suggestion, pressing
     * Done, or typing a comma at the end.
     */
    private fun AutoCompleteTextView.bindTagInput(listener: (tag: String) -> Unit) {
        setOnItemClickListener { parent, _, position, _ ->
            listener(parent.getItemAtPosition(position) as String)
        }

        setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The whole input is passed on as it stands; returning true marks the Done action
                // as handled.
                listener(v.text.toString())
                return@setOnEditorActionListener true
            }
            false
        }

        // A trailing comma commits the typed text as a tag
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Clearing the field from inside listener fires this method again with empty text,
                // and this return ends that second pass.
                if (editable?.length == 0) return

                if (editable?.last() == ',') {
                    // Drops only the final comma, e.g. "work," becomes "work".
                    val tag = editable.subSequence(0, editable.length - 1).toString()
                    listener(tag)
                }
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }
}
