/*
 * Collects a name in a bottom sheet and passes it to a PlaylistCreateCallback. onCreateView binds
 * the cancel button, the create button and the text field, and onViewCreated clears the field,
 * wires both buttons and focuses the field. Cancel calls onCancel and closes the sheet. Create
 * only acts on a non-empty name: it logs an event, calls onCreate with the text and dismisses.
 */
package app.sheets

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import base.R as BaseR
import callbacks.PlaylistCreateCallback
import com.solsanor.utils.CutCopyPasteEditText
import com.garvodex.base.utils.FirebaseHelper
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A null callback makes the sheet dismiss itself before any listener is attached.
 */
class PlaylistCreateSheet(private val callback: PlaylistCreateCallback? = null) : BottomSheetDialogFragment() {

    private var cancelButton: TextView? = null
    private var nameEditText: CutCopyPasteEditText? = null
    private var createButton: TextView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called in onCreate so the dialog is built with the bottom-sheet theme.
        setStyle(STYLE_NORMAL, BaseR.style.Theme_Design_BottomSheetDialog)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.sheet_playlist_create, container, false)

        cancelButton = view.findViewById(R.id.playlistCancelButton)
        createButton = view.findViewById(R.id.createButton)
        nameEditText = view.findViewById(R.id.nameEditText)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returning early lets the listeners below call the callback without null checks.
        if (callback == null) { dismiss(); return }

        (requireView().parent as View).setBackgroundColor(Color.TRANSPARENT)


        // Starts each showing with an empty name field.
        nameEditText?.setText("")

        cancelButton!!.setOnClickListener {

            callback.onCancel()

            dismiss()

        }

        createButton?.setOnClickListener {

            // An empty name does nothing and the sheet stays open. A single space has length 1, so
            // it passes this check.
            if (nameEditText?.text.toString().length > 0) {

                // track event

                FirebaseHelper().trackEvent(view.context, "avc_library_playlist_create_submit", "")

                // The raw text is passed on without trimming.
                callback.onCreate(nameEditText?.text.toString())

                dismiss()

            }

        }

        // Focus is requested once the listeners are set, so typing can begin at once.
        nameEditText?.requestFocus()

    }
}
