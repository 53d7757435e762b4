/*
 * Shows a bottom sheet offering an upgrade, and records analytics both when it is shown and when
 * its button is tapped. Tapping opens the plans screen through ActivityNavigator but does not
 * dismiss the sheet itself. The sheet takes no constructor arguments, so a system-recreated
 * instance behaves the same as the first one.
 */
package app.sheets

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.garvodex.base.utils.ActivitiesNameEnum
import com.garvodex.base.utils.ActivityNavigator
import com.garvodex.base.utils.FirebaseHelper
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.resources.LayoutIds
import app.resources.ViewIds
import app.resources.StyleIds

class UpgradePromptSheet : BottomSheetDialogFragment() {
    private var upgradeButton: TextView? = null
    private fun onUpgradeClicked(view: View) {
        val firebaseHelper = FirebaseHelper()
        // This event is logged on every tap, including when no plans screen gets opened.
        firebaseHelper.trackEvent(requireContext(), "avc_cal_limit_free_already_upgrade", "")
        val context: Context? = context
        if (context != null) {
            ActivityNavigator().openActivity(context, ActivitiesNameEnum.PlansActivityEnum, null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, StyleIds.bottomSheetStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(LayoutIds.upgradePromptSheet, container, false)
        // The upgrade button is the view with id goDone in the upgradePromptSheet layout.
        upgradeButton = view.findViewById<TextView>(ViewIds.goDone)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireView().parent as View).setBackgroundColor(0)
        val firebaseHelper = FirebaseHelper()
        // Logged each time the view is created, so once more after every recreation.
        firebaseHelper.trackEvent(requireContext(), "avc_cal_limit_free_already", "")
        upgradeButton!!.setOnClickListener { onUpgradeClicked(it) }
    }
}
