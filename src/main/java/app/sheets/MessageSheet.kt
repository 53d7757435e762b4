/*
 * Shows a bottom sheet with one text and an OK button that only closes it. showMessage decides
 * whether the text is set at all. Null dismisses the sheet at once, and false keeps the layout's
 * own text. True picks primaryMessage when messageType is 0 and alternateMessage for any other
 * value.
 */
package app.sheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import app.resources.StyleIds

class MessageSheet(private val showMessage: Boolean? = null, private val messageType: Int = 0):
    BottomSheetDialogFragment() {

    // Views
    private var okButton: TextView? = null
    private lateinit var text: TextView

    // Ui Event Handling
    private fun onOkClicked(view: View) {
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, StyleIds.bottomSheetStyle)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(LayoutIds.messageSheet, container, false)
        okButton = view.findViewById<TextView>(ViewIds.goDone)
        text = view.findViewById(ViewIds.text)
        return view
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A recreated fragment also lands here, since its default constructor leaves showMessage
        // null.
        if (showMessage == null) { dismiss(); return }
        (requireView().parent as View).setBackgroundColor(0)
        okButton!!.setOnClickListener { onOkClicked(it) }
        // After the null check above, showMessage is used as a plain Boolean.
        if (showMessage) {
            if (messageType == 0) {
                text.text = getString(StringIds.primaryMessage)
            } else {
                text.text = getString(StringIds.alternateMessage)
            }
        }
    }
}
