/*
 * Bottom sheet that confirms deleting one Leitner card. The delete button removes the card by its
 * id, passed as a string, through LeitnerDatabase. It then posts the "leitner_delete_dismissed"
 * fragment result. The other wired view only dismisses. With no card the sheet closes at once.
 */
package app.sheets

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.calendar.Card
import app.database.LeitnerDatabase
import app.resources.LayoutIds
import app.resources.ViewIds
import app.resources.StyleIds
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class LeitnerDeleteDialog(
    private val card: Card? = null,
) : BottomSheetDialogFragment() {

    private var questionView: TextView? = null
    private var deleteButton: TextView? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        setStyle(0, StyleIds.a)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?,
    ): View {
        val dialog = inflater.inflate(LayoutIds.P, viewGroup, false)
        // The view stored as questionView serves as the cancel control in onViewCreated.
        questionView = dialog.findViewById(ViewIds.r0)
        deleteButton = dialog.findViewById(ViewIds.W2)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (card == null) { dismiss(); return }
        val parent = (requireView().parent as View)
        parent.setBackgroundColor(Color.TRANSPARENT)
        questionView!!.setOnClickListener { onCancelClicked(it) }
        deleteButton!!.setOnClickListener { onDeleteClicked(it) }
    }

    private fun onCancelClicked(view: View) {
        dismiss()
    }

    private fun onDeleteClicked(view: View) {
        // The steps below call requireContext() and parentFragmentManager, so they rely on the
        // fragment still being attached after dismiss().
        dismiss()
        val leitnerDatabase = LeitnerDatabase()
        leitnerDatabase.deleteCard(requireContext(), card!!.id.toString())
        // The empty bundle only signals the parent; it carries no card id.
        parentFragmentManager.setFragmentResult("leitner_delete_dismissed", Bundle())
    }
}
