/*
 * Shows a bottom sheet with a title, a message and one button whose click goes to the supplied
 * listener. onCreate applies the rounded sheet style, onCreateView inflates the layout and keeps
 * its three text views, and onViewCreated fills them in. Without a listener, the sheet dismisses
 * itself instead of showing.
 */
package app.dialog

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.resources.LayoutIds
import app.resources.StyleIds
import app.resources.ViewIds

class MessageDialog(
    private val title: String = "",
    private val message: String = "",
    private val button: String = "",
    private val submit: View.OnClickListener? = null
) : BottomSheetDialogFragment() {

    private var titleView: TextView? = null
    private var messageView: TextView? = null
    private var buttonView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, StyleIds.RoundedSheetDialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(LayoutIds.dialog_message, container, false)

        titleView = view.findViewById(ViewIds.title)
        messageView = view.findViewById(ViewIds.message)
        buttonView = view.findViewById(ViewIds.submit_button)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With the default arguments submit is null, so the sheet closes before any view is
        // filled.
        if (submit == null) { dismiss(); return }

        (requireView().parent as View).setBackgroundColor(Color.TRANSPARENT)

        // The three views were looked up in onCreateView, which runs before this method.
        titleView!!.text = title
        messageView!!.text = message
        buttonView!!.text = button
        buttonView!!.setOnClickListener(submit)
    }
}
