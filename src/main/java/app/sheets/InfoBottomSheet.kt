/*
 * Shows an info layout in a bottom sheet that closes when its close text is tapped. The theme is
 * set in onCreate, the close view is bound in onCreateView, and the click listener is attached in
 * onViewCreated, once the view exists.
 */
package app.sheets

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resources.StyleIds
import app.resources.LayoutIds
import app.resources.ViewIds
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class InfoBottomSheet : BottomSheetDialogFragment() {
    /**
     * This is set in onCreateView from the inflated layout and read once in onViewCreated.
     */
    private var closeText : TextView? = null

    private fun onCloseClicked(it : View) {
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, StyleIds.bottomSheetTheme)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.infoBottomSheet, container, false).apply{
            closeText = findViewById(ViewIds.txtClose)
        }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireView().parent as View).setBackgroundColor(Color.TRANSPARENT)

        // The non-null assertion throws if the inflated layout has no view with the txtClose id.
        closeText!!.setOnClickListener { onCloseClicked(it) }
    }


}
