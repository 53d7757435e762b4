/*
 * Shows a bottom sheet for the free-tier limit and offers an upgrade. Each time its view is
 * created it logs a view event. The upgrade button logs a second event and opens the plans screen
 * through ActivityNavigator, and the sheet itself stays open.
 */
package app.sheets

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resources.R
import com.garvodex.base.utils.ActivitiesNameEnum
import com.garvodex.base.utils.ActivityNavigator
import com.garvodex.base.utils.FirebaseHelper
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class FreeLimitDialog : BottomSheetDialogFragment() {
    private lateinit var upgradeButton: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, app.common.R.style.dialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_free_limit, container, false)
        upgradeButton = view.findViewById(R.id.done)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        FirebaseHelper().trackEvent(requireContext(), "avc_cal_free_limit_view", "")
        (requireView().parent as View).setBackgroundColor(Color.TRANSPARENT)
        upgradeButton.setOnClickListener { onUpgradeClicked(it) }
    }

    private fun onUpgradeClicked(view: View) {
        FirebaseHelper().trackEvent(
            requireContext(),
            "avc_cal_free_limit_view_upgrade",
            ""
        )
        // The plans screen opens only while the fragment still has a context, and no result comes
        // back to this sheet.
        context?.let { context ->
            ActivityNavigator().openActivity(
                context,
                ActivitiesNameEnum.PlansActivityEnum,
                null
            )
        }
    }
}
