/*
 * Shows one lesson's title, category and cover above a row per playlist, each toggled by tap and
 * tracked in two in-memory lists, selectedPlayLists for rows switched on and deselectedPlayLists
 * for rows switched off. Each row starts from the playlist database, and its state lives in the
 * checkbox image's tag. Submit first saves the lesson to each selected playlist, possibly queueing
 * its download, then removes it from each deselected one, and reports through CollectionCallback.
 * Cancel and create report through their own listeners. Every button dismisses the sheet after its
 * callback.
 */
package app.sheets

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.garvodex.base.model.Lesson
import com.garvodex.base.model.PlayList
import com.garvodex.base.utils.AppConfig
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.LessonDownloadHelper
import com.garvodex.base.utils.LibraryHandler
import com.garvodex.base.utils.TextHelper
import com.garvodex.base.utils.UiUtils
import com.garvodex.base.utils.UserManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.makeramen.roundedimageview.RoundedImageView
import app.resources.StyleIds
import app.database.DatabaseDownloadHelper
import app.database.PlaylistDatabase
import callbacks.CollectionActionListener
import callbacks.CollectionCallback
import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds

/**
 * Bottom sheet that lists every playlist with a checkbox for one lesson. Toggles stay in memory
 * and are written to the playlist database only on submit. Both lesson and playLists must be
 * non-null, or the !! uses below throw; a sheet re-created by the system has neither and closes.
 */
class AddToCollectionDialog(
    private val playLists: List<PlayList?>? = null,
    private val lesson: Lesson? = null,
    private val collectionAddInterface: CollectionActionListener? = null,
    private val collectionAddDoneInterface: CollectionCallback? = null
) : BottomSheetDialogFragment() {

    private var cancelButton: TextView? = null
    private var submitButton: TextView? = null
    private var titleView: TextView? = null
    private var categoryView: TextView? = null
    private var createButton: TextView? = null
    private var coverImage: RoundedImageView? = null
    private var playListContainer: LinearLayout? = null

    /**
     * Each playlist sits in at most one of these two lists at a time, because every tap adds it to
     * one and removes it from the other. A row never tapped is in neither list, so submit leaves
     * its stored membership alone. A stored row turned off and back on lands in selectedPlayLists
     * and is saved again.
     */
    private val selectedPlayLists = ArrayList<PlayList?>()
    private val deselectedPlayLists = ArrayList<PlayList?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies the bottom sheet theme in onCreate, before the dialog is built, since setStyle
        // has no effect once the dialog exists.
        setStyle(STYLE_NORMAL, StyleIds.bottomSheetTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(LayoutIds.addToCollectionSheet, container, false)

        cancelButton = view.findViewById(ViewIds.cancelButton)
        submitButton = view.findViewById(ViewIds.submitButton)
        titleView = view.findViewById(ViewIds.title)
        categoryView = view.findViewById(ViewIds.category)
        coverImage = view.findViewById(ViewIds.image)
        playListContainer = view.findViewById(ViewIds.listContainer)
        createButton = view.findViewById(ViewIds.createButton)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (lesson == null) { dismiss(); return }
        // Clearing the sheet container's color leaves only the inflated layout's own background
        // visible behind the content.
        val parentView = requireView().parent as View
        parentView.setBackgroundColor(Color.TRANSPARENT)

        titleView?.text = TextHelper().stripHtml(lesson?.title)
        categoryView?.text = lesson!!.category

        // A failure to load the cover is only logged and does not stop the playlist rows from
        // being built below.
        try {
            UiUtils().loadNumberedImage(
                requireContext(),
                coverImage!!,
                AppConfig(requireContext()).buildImagePath(
                    requireContext(),
                    lesson!!.number
                ),
                lesson.number
            )
        } catch (e: Exception) {
            FileLogger().logError(e.message, "AddToCollection1", e)
        }

        val inflater = LayoutInflater.from(view.context)
        for (pl in playLists!!) {
            val item = inflater.inflate(LayoutIds.playListItem, playListContainer, false)
            val playListText = item.findViewById<TextView>(ViewIds.title)
            val playListUrl = item.findViewById<ImageView>(ViewIds.image)
            playListText.text = pl!!.name
            // the image's tag holds the checked state: "1" selected, "0" not
            if (PlaylistDatabase().isLessonInPlaylist(
                    requireContext(),
                    lesson!!.number,
                    pl.id.toString()
                )
            ) {
                // A playlist that already holds the lesson starts checked but is not put in
                // selectedPlayLists, so submit saves it again only if it is toggled off and on.
                playListUrl.tag = "1"
                playListUrl.setImageResource(DrawableIds.checkboxOn)
                playListText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.selectedText, activity?.theme))
                selectedPlayLists.remove(pl)
            } else {
                playListUrl.tag = "0"
                playListUrl.setImageResource(DrawableIds.checkboxOff)
                playListText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.unselectedText, activity?.theme))
            }

            // Tapping an unchecked row checks it only when LibraryHandler reports room in that
            // playlist; otherwise the row stays unchecked and the plans dialog is shown. Tapping a
            // checked row always unchecks it.
            item.setOnClickListener {
                try {
                    if (playListUrl.tag.toString().contentEquals("0")) {
                        if (LibraryHandler().hasRoomForLessons(requireContext(), pl)) {
                            playListUrl.tag = "1"
                            playListUrl.setImageResource(DrawableIds.checkboxOn)
                            playListText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.selectedText, activity?.theme))
                            selectedPlayLists.add(pl)
                            deselectedPlayLists.remove(pl)
                        } else {
                            LibraryHandler().showPlansDialog(requireContext())
                        }
                    } else {
                        playListUrl.tag = "0"
                        playListUrl.setImageResource(DrawableIds.checkboxOff)
                        playListText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.unselectedText, activity?.theme))
                        selectedPlayLists.remove(pl)
                        deselectedPlayLists.add(pl)
                    }
                } catch (e: Exception) {
                    FileLogger().logError(e.message, "AddToCollection2", e)
                }
            }
            playListContainer!!.addView(item)
        }

        // Cancel reports onCancelled and drops every toggle, so nothing reaches the playlist
        // database.
        cancelButton!!.setOnClickListener {
            collectionAddDoneInterface!!.onCancelled()
            dismiss()
        }

        submitButton?.setOnClickListener {
            FirebaseHelper().trackEvent(view.context, "avc_podcastlist_add2playlist_submit", "")
            // Saves run before deletions; since a playlist is never in both lists, this order does
            // not change the final membership.
            for (pl in selectedPlayLists) {
                PlaylistDatabase().saveLesson(
                    requireContext(),
                    lesson!!.number,
                    pl!!.id.toString(),
                    lesson
                )
                // The download is queued only when the download database does not mark the lesson
                // completed and LessonDownloadHelper does not report it downloaded. The lesson
                // must also be free, or the user logged in or holding the lesson permission. The
                // item is saved with the fixed arguments "QUEUE" and "0".
                if (!DatabaseDownloadHelper().isCompleted(requireContext(), lesson)) {
                    if (!LessonDownloadHelper().isLessonDownloaded(view.context, lesson)) {
                        if (lesson.type.contentEquals("free") || UserManager().isLoggedIn(view.context) || UserManager().hasEslLessonPermission(view.context)) {
                            DatabaseDownloadHelper().saveItem(
                                requireContext(),
                                lesson.number,
                                "QUEUE",
                                "0",
                                lesson
                            )
                        }
                    }
                }
                // One toast per selected playlist: [x] becomes the lesson title and [y] the
                // playlist name, so picking three playlists shows three toasts.
                UiUtils().showToast(
                    view.context,
                    view.context.getString(StringIds.addedToPlaylist)
                        .replace("[x]", lesson.title)
                        .replace("[y]", pl.name!!)
                )
            }

            for (pl in deselectedPlayLists) {
                PlaylistDatabase().deleteLessonFromPlaylist(
                    requireContext(),
                    lesson!!.number,
                    pl!!.id.toString()
                )
            }

            // onSubmitted fires only after every save and delete has been issued, so a caller that
            // reads the database then sees the new membership.
            collectionAddDoneInterface!!.onSubmitted()
            dismiss()
        }

        // Create hands control to collectionAddInterface and closes this sheet; toggles made so
        // far are not saved.
        createButton?.setOnClickListener {
            collectionAddInterface!!.onCreateClicked()
            dismiss()
        }
    }
}
