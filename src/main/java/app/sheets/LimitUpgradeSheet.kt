/*
 * Bottom sheet that logs that it was shown and, when its upgrade view is tapped, logs again and
 * opens the plans screen. The style is set in onCreate, the layout is inflated and the upgrade
 * view kept in messageView in onCreateView, and onViewCreated, which the fragment lifecycle runs
 * after onCreateView, wires the click.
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
import com.garvodex.base.utils.ActivitiesNameEnum
import com.garvodex.base.utils.ActivityNavigator
import com.garvodex.base.utils.FirebaseHelper
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.resources.StyleIds

class LimitUpgradeSheet : BottomSheetDialogFragment() {

    private var messageView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is applied in onCreate, before the dialog is built, so the bottom sheet theme
        // takes effect.
        setStyle(STYLE_NORMAL, StyleIds.bottomSheetTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutIds.freeLimitSheet, container, false)
        messageView = view.findViewById(ViewIds.upgradeButton)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After the view event is logged, the view's parent container is made transparent so only
        // the inflated layout's own background shows.
        FirebaseHelper().trackEvent(requireContext(), "avc_cal_free_limit_month", "")
        (requireView().parent as View).setBackgroundColor(Color.TRANSPARENT)
        // messageView was set in onCreateView, which runs before this callback.
        messageView!!.setOnClickListener {
            FirebaseHelper().trackEvent(requireContext(), "avc_cal_free_limit_month_upgrade", "")
            // open the plans screen only while still attached
            context?.let { context ->
                ActivityNavigator().openActivity(context, ActivitiesNameEnum.PlansActivityEnum, null)
            }
        }
    }
}
