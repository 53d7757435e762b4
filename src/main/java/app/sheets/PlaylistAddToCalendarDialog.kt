/*
 * Asks a yes or no question in a bottom sheet and reports the choice through
 * onAddToCalendarSelected, true for yes and false for no. Each button logs its own analytics
 * event, dismisses the sheet and then calls the callback. Without a callback object the sheet
 * closes at once and wires nothing.
 */
package app.sheets

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.interfaces.PlaylistAddToCalendarInterface
import app.resources.LayoutIds
import app.resources.ViewIds
import app.resources.StyleIds
import com.garvodex.base.utils.FirebaseHelper
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class PlaylistAddToCalendarDialog(private val playlistAdd2CalendarInterface: PlaylistAddToCalendarInterface? = null) : BottomSheetDialogFragment() {

    /**
     * lateinit because both are set in onCreateView and first used in onViewCreated, which runs
     * after it.
     */
    private lateinit var no: TextView
    private lateinit var yes: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, StyleIds.bottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(LayoutIds.playlistAdd2CalendarSheet, container, false)
        no = view.findViewById(ViewIds.noButton)
        yes = view.findViewById(ViewIds.yesButton)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returning early also skips the transparent background and leaves both buttons without
        // listeners; past this check the property is smart-cast to non-null, so the click lambdas
        // call it without !!.
        if (playlistAdd2CalendarInterface == null) { dismiss(); return }
        (requireView().parent as View).setBackgroundColor(Color.TRANSPARENT)

        no.setOnClickListener {
            FirebaseHelper().trackEvent(requireContext(), "avc_cal_playlist_add2cal_n", "")
            // In both branches dismiss comes before the callback, so the caller receives the
            // choice after the sheet has been asked to close.
            dismiss()
            playlistAdd2CalendarInterface.onAddToCalendarSelected(false)
        }

        yes.setOnClickListener {
            FirebaseHelper().trackEvent(requireContext(), "avc_cal_playlist_add2cal_y", "")
            dismiss()
            playlistAdd2CalendarInterface.onAddToCalendarSelected(true)
        }
    }
}
