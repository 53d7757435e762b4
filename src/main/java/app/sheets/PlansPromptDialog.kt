/*
 * Bottom sheet with a single button that opens the plans activity through ActivityNavigator,
 * passing null as its extra argument, and then dismisses itself.
 */
package app.sheets

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garvodex.base.utils.ActivitiesNameEnum
import com.garvodex.base.utils.ActivityNavigator
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.resources.StyleIds
import app.resources.LayoutIds
import app.resources.ViewIds

class PlansPromptDialog : BottomSheetDialogFragment() {

    private var goPlans: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, StyleIds.bottomSheetTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(LayoutIds.plansPromptSheet, container, false)
        goPlans = view.findViewById(ViewIds.confirmButton)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clearing the container's color leaves only the inflated layout's own background drawn.
        val parentView = requireView().parent as View
        parentView.setBackgroundColor(Color.TRANSPARENT)

        // goPlans is assigned in onCreateView, which runs before onViewCreated, so the !! here
        // holds as long as the layout contains the confirm button id.
        goPlans!!.setOnClickListener {
            ActivityNavigator().openActivity(requireContext(), ActivitiesNameEnum.PlansActivityEnum, null)
            dismiss()
        }
    }
}
