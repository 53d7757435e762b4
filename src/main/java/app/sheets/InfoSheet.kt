/*
 * A bottom sheet that shows a fixed informational layout with one button that closes it. The theme
 * is set in onCreate, the button is found in onCreateView, and the click is wired in
 * onViewCreated.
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

class InfoSheet: BottomSheetDialogFragment() {
    private var dismissButton: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, StyleIds.bottom_sheet_theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutIds.sheet_info, container, false)
        dismissButton = view.findViewById<TextView>(ViewIds.dismiss_button)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clearing the container's color lets the layout's own background show through.
        val parent = requireView().parent as View
        parent.setBackgroundColor(Color.TRANSPARENT)
        dismissButton!!.setOnClickListener { onDismissClicked(it) }
    }

    private fun onDismissClicked(view: View) {
        dismiss()
    }
}
