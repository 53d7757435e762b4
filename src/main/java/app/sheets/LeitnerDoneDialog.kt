/*
 * Bottom sheet that shows "+5" passed through UiUtils.toPersianDigits and closes when OK is
 * tapped. A fragment result is posted whenever the sheet goes away.
 */
package app.sheets

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resources.LayoutIds
import app.resources.ViewIds
import app.resources.StyleIds
import com.garvodex.base.utils.UiUtils
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class LeitnerDoneDialog : BottomSheetDialogFragment() {

    private var okButton: TextView? = null
    /**
     * Set in onCreateView; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var text: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(0, StyleIds.a)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        viewGroup: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val dialog = inflater.inflate(LayoutIds.Q, viewGroup, false)
        okButton = dialog.findViewById(ViewIds.W2)
        text = dialog.findViewById(ViewIds.e7)
        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Posting from onDismiss rather than the OK handler means the result is sent however the
        // dialog is dismissed, including cancellation.
        parentFragmentManager.setFragmentResult("leitner_done_dismissed", Bundle())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val parent = (requireView().parent as View)
        parent.setBackgroundColor(Color.TRANSPARENT)
        okButton!!.setOnClickListener { onOkClicked(it) }
        text.text = UiUtils().toPersianDigits("+5")
    }

    private fun onOkClicked(view: View) {
        dismiss()
    }
}
