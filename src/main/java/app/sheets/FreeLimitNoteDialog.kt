/*
 * Shows an upgrade prompt as a bottom sheet. It logs one analytics event as soon as its view is
 * created and another when the action button is tapped. The tap then opens the plans screen
 * through ActivityNavigator. The sheet does not dismiss itself on that tap.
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
import com.garvodex.base.utils.ActivitiesNameEnum
import com.garvodex.base.utils.ActivityNavigator
import com.garvodex.base.utils.FirebaseHelper
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class FreeLimitNoteDialog : BottomSheetDialogFragment() {

    private var upgradeButton: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, StyleIds.bottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutIds.freeLimitNoteSheet, container, false)
        upgradeButton = view.findViewById(ViewIds.actionButton)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Logged in onViewCreated, so the event fires each time the sheet's view is created, not
        // only on first show.
        FirebaseHelper().trackEvent(requireContext(), "avc_cal_free_limit_note", "")
        (requireView().parent as View).setBackgroundColor(Color.TRANSPARENT)
        upgradeButton!!.setOnClickListener {
            FirebaseHelper().trackEvent(requireContext(), "avc_cal_free_limit_note_upgrade", "")
            // context is null once the fragment is detached, and in that case the navigation is
            // skipped.
            context?.let {
                ActivityNavigator().openActivity(it, ActivitiesNameEnum.PlansActivityEnum, null)
            }
        }
    }
}
