/*
 * Bottom sheet for adding a Leitner card. Two text fields are prefilled from question and answer.
 * Save inserts a card with empty strings for the last three insertCard arguments, then posts the
 * "leitner_add_dismissed" fragment result to the parent fragment manager. Cancel only dismisses.
 * onCreateView must run first, since onViewCreated fills and wires the views it looked up.
 */
package app.sheets

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.database.LeitnerDatabase
import app.resources.LayoutIds
import app.resources.ViewIds
import app.resources.StyleIds
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class LeitnerAddDialog(
    private val question: String = "",
    private val answer: String = "",
) : BottomSheetDialogFragment() {

    private var cancelButton: TextView? = null
    private var saveButton: TextView? = null
    private var questionInput: EditText? = null
    private var answerInput: EditText? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        setStyle(0, StyleIds.a)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?,
    ): View {
        val dialog = inflater.inflate(LayoutIds.R, viewGroup, false)
        cancelButton = dialog.findViewById(ViewIds.r0)
        saveButton = dialog.findViewById(ViewIds.W2)
        questionInput = dialog.findViewById(ViewIds.K5)
        answerInput = dialog.findViewById(ViewIds.T)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val parent = (requireView().parent as View)
        parent.setBackgroundColor(Color.TRANSPARENT)
        // Both defaults are empty strings, so a sheet built with no arguments opens with blank
        // fields.
        questionInput!!.setText(question)
        answerInput!!.setText(answer)
        cancelButton!!.setOnClickListener { onCancelClicked(it) }
        saveButton!!.setOnClickListener { onSaveClicked(it) }
    }

    private fun onCancelClicked(view: View) {
        dismiss()
    }

    private fun onSaveClicked(view: View) {
        dismiss()
        // Both fields must be non-empty. Otherwise nothing is stored and no result is posted, even
        // though dismiss() has already run.
        val question = questionInput?.text.toString()
        val answer = answerInput?.text.toString()
        if (question.isNotEmpty() && answer.isNotEmpty()) {
            val leitnerDatabase = LeitnerDatabase()
            // requireContext() still needs the fragment attached here, even though dismiss() was
            // called first.
            leitnerDatabase.insertCard(requireContext(), question, answer, "", "", "")
            // The bundle is empty, so listeners get only the signal. For example, question "a" and
            // answer "" give no insert and no result.
            parentFragmentManager.setFragmentResult("leitner_add_dismissed", Bundle())
        }
    }
}
