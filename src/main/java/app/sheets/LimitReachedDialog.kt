/*
 * Shows a bottom sheet telling the user a limit has been reached, logs an analytics event each
 * time its view is created, and closes when its done button is tapped.
 */
package app.sheets

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resources.R
import com.garvodex.base.utils.FirebaseHelper
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class LimitReachedDialog : BottomSheetDialogFragment() {
    private lateinit var closeButton: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, app.common.R.style.dialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_limit_reached, container, false)
        closeButton = view.findViewById(R.id.done)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Because this is logged in onViewCreated, a recreated view, for example after rotation,
        // logs the event again.
        FirebaseHelper().trackEvent(requireContext(),"avc_cal_limit_already_2","")
        (requireView().parent as View).setBackgroundColor(Color.TRANSPARENT)
        closeButton.setOnClickListener { onCloseClicked(it) }
    }

    /**
     * Dismissing is the only action; nothing is reported back to the caller.
     */
    private fun onCloseClicked(view: View) {
        dismiss()
    }
}
