/*
 * Shows a reward bottom sheet for a playlist milestone, taking its texts, coupon code and image
 * from a ScheduleDetails record. When the view is created, it marks the milestone event for the
 * playlist in PlaylistDatabase. It then picks built-in or loaded content depending on whether the
 * record's time field is set, makes the code row copy to the clipboard, and fires two confetti
 * bursts. A tap outside does not close the sheet, but the done button does.
 */
package app.sheets

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.calendar.ScheduleDetails
import app.database.PlaylistDatabase
import app.resources.R
import com.garvodex.base.model.PlayList
import com.garvodex.base.utils.UiUtils
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import nl.dionsegijn.konfetti.core.Party
import nl.dionsegijn.konfetti.core.Position
import nl.dionsegijn.konfetti.core.emitter.Emitter
import nl.dionsegijn.konfetti.xml.KonfettiView
import java.util.concurrent.TimeUnit

class RewardDialog(
    private val reward: ScheduleDetails? = null,
    private val playlist: PlayList? = null
) : BottomSheetDialogFragment() {
    private lateinit var image: ImageView
    private lateinit var title: TextView
    private lateinit var subtitle: TextView
    private lateinit var code: TextView
    private lateinit var codeTitle: TextView
    private lateinit var llCode: LinearLayout
    private lateinit var konfettiView: KonfettiView
    private lateinit var done: CardView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, app.common.R.style.dialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_reward_dialog, container, false)
        image = view.findViewById(R.id.image)
        title = view.findViewById(R.id.title)
        subtitle = view.findViewById(R.id.subtitle)
        code = view.findViewById(R.id.code)
        codeTitle = view.findViewById(R.id.code_title)
        llCode = view.findViewById(R.id.codeLayout)
        konfettiView = view.findViewById(R.id.konfettiView)
        done = view.findViewById(R.id.done)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With either argument missing, the sheet closes before any event is marked or listener
        // set, which is why copyCodeToClipboard can use reward!!.
        if (reward == null || playlist == null) { dismiss(); return }
        (requireView().parent as View).setBackgroundColor(Color.TRANSPARENT)

        // The event name is built from remark, so remark "66" marks "play_66". This runs on every
        // view creation, so a recreated view marks it again.
        PlaylistDatabase().markEventDone(
            requireContext(),
            playlist.id!!,
            "play_" + reward.remark,
        )
        // A full reward also marks the "play_66" event
        if(reward.remark == "100") {
            PlaylistDatabase().markEventDone(
                requireContext(),
                playlist.id!!,
                "play_66",
            )
        }

        // The coupon code is read from the date field and its caption from the author field.
        code.text = reward.date
        codeTitle.text = reward.author


        // An empty time field selects built-in content. Remark "100" gives the completion texts
        // and image, and any other remark gives the almost-done ones. Otherwise time is treated as
        // an image file to load.
        if (reward.time.isNullOrEmpty()) {
            if (reward.remark == "100") {
                image.setImageResource(R.drawable.completion_100_emoji)
                title.setText(R.string.CongratulationsTitle)
                subtitle.text = UiUtils().toSpanned(
                    getString(R.string.CongratulationsMsg).replace("[x]", playlist.name ?: "")
                )
            } else {
                image.setImageResource(R.drawable.completion_66_emoji)
                title.setText(R.string.AlmostDoneTitle)
                subtitle.text = UiUtils().toSpanned(
                    getString(R.string.AlmostDoneMsg).replace("[x]", playlist.name ?: "")
                )
            }
        } else {
            UiUtils().loadImageFile(requireContext(), image, reward.time)
            title.text = UiUtils().toSpanned(reward.teacher ?: "")
            // In both text fields, [Playlist_name] is replaced by the playlist name, or by nothing
            // if it has none. The two are joined by two HTML line breaks before being turned into
            // styled text.
            subtitle.text = UiUtils().toSpanned(
                (reward.room ?: "").replace("[Playlist_name]", playlist.name ?: "") +
                        "<br/><br/>" + (reward.duration ?: "").replace(
                    "[Playlist_name]",
                    playlist.name ?: ""
                )
            )
        }


        llCode.setOnClickListener { copyCodeToClipboard(it) }
        done.setOnClickListener { dismissOnDone(it) }

        // Each burst emits 30 pieces a second for 5 seconds, giving 150 pieces per burst and 300
        // in all.
        konfettiView.start(
            listOf(buildConfetti(), buildConfetti(reversed = true))
        )
        dialog?.setCanceledOnTouchOutside(false);
    }

    private fun copyCodeToClipboard(v: View) {
        // If no clipboard service comes back, nothing is copied, but the Copied toast still shows.
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clip = ClipData.newPlainText(getString(app.common.R.string.coupon), reward!!.date)
        clipboard?.setPrimaryClip(clip)
        UiUtils().showToast(requireContext(), getString(R.string.Copied))
    }

    private fun dismissOnDone(v: View) {
        dismiss()
    }

    // The reversed burst is turned 90 degrees and fired from the right edge
    private fun buildConfetti(reversed: Boolean = false): Party {
        return Party(
            angle = if (reversed) -135 else -45,
            spread = 30,
            speed = 10f,
            maxSpeed = 30f,
            damping = 0.9f,
            colors = listOf(0xFCE18A, 0xFF726D, 0xF4306D, 0xB48DEF),
            emitter = Emitter(5L, TimeUnit.SECONDS).perSecond(30),
            position = Position.Relative(1.0, 0.5).takeIf { reversed }
                ?: Position.Relative(0.0, 0.5)
        )
    }
}
