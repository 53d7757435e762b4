/*
 * Shows a bottom sheet with one action button whose only effect is to close the sheet; it takes no
 * arguments and reports nothing back. In onViewCreated the sheet's parent container is made
 * transparent so the inflated layout's own background shows.
 */
package app.sheets

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resources.LayoutIds
import app.resources.ViewIds
import app.resources.StyleIds
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class CloseNoteDialog : BottomSheetDialogFragment() {

    private var closeButton: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies the shared bottom sheet theme; setStyle has to run before the dialog is created,
        // which is why it sits in onCreate.
        setStyle(STYLE_NORMAL, StyleIds.bottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(LayoutIds.closeNoteSheet, container, false)
        closeButton = view.findViewById(ViewIds.actionButton)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireView().parent as View).setBackgroundColor(Color.TRANSPARENT)

        // Read with !! because onCreateView has already looked the button up by this point.
        closeButton!!.setOnClickListener {
            dismiss()
        }
    }
}
