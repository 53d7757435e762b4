/*
 * Shows a bottom sheet where the user types a discount code and passes it to a DiscountCallback.
 * onCreateView inflates the layout and looks up the cancel button, apply button and code field;
 * onViewCreated then wires them up, so it relies on those lookups having run first. Without a
 * callback the sheet closes as soon as its view exists. Cancel records an analytics event and
 * closes the sheet; apply hands over any non-empty text and closes it.
 */
package app.discount

import checkout.DiscountCallback
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solsanor.utils.CutCopyPasteEditText
import com.garvodex.base.utils.FirebaseHelper
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.resources.StyleIds
import app.resources.LayoutIds
import app.resources.ViewIds

class DiscountCodeSheet(private val callback: DiscountCallback? = null) : BottomSheetDialogFragment() {

    private var cancelButton: TextView? = null
    private var applyButton: TextView? = null
    private var codeInput: CutCopyPasteEditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run here, before the dialog is built, for the bottom-sheet theme to take
        // effect.
        setStyle(STYLE_NORMAL, StyleIds.bottomSheet)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment adds the returned view to the container
        // itself.
        val view: View = inflater.inflate(LayoutIds.discountCodeSheet, container, false)

        cancelButton = view.findViewById(ViewIds.cancelButton)
        applyButton = view.findViewById(ViewIds.applyButton)
        codeInput = view.findViewById(ViewIds.codeInput)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no callback the entered code would have nowhere to go, so the sheet closes without
        // wiring any listeners.
        if (callback == null) { dismiss(); return }

        // The parent is the container that holds the inflated layout inside the sheet; making it
        // transparent lets only the layout's own background show.
        val parent = requireView().parent as View
        parent.setBackgroundColor(Color.TRANSPARENT)

        codeInput!!.requestFocus()
        // Clears the field, so each time the view is created the sheet starts with no code in it.
        codeInput!!.setText("")

        cancelButton!!.setOnClickListener {
            val helper = FirebaseHelper()
            helper.trackEvent(view.context, "avc_checkout_discount_cancel", "")
            this@DiscountCodeSheet.dismiss()
        }

        applyButton!!.setOnClickListener {
            // Only zero-length text is ignored, and the sheet stays open; any other text, spaces
            // included, goes to the callback unchanged.
            if (codeInput!!.text.toString().length > 0) {
                callback.onApplyDiscount(codeInput!!.text.toString())
                this@DiscountCodeSheet.dismiss()
            }
        }
    }
}
