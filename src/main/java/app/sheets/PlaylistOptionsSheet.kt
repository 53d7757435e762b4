/*
 * A bottom sheet for one playlist: it lists the playlist's lessons and offers download, play,
 * shuffle, explore, rename and reorder actions. onViewCreated fills a read-only
 * PlayListDetailAdapter from the playlist's lesson list. The edit button rebuilds the list with an
 * editable adapter and an ItemTouchHelper for dragging, and reloads lessons from PlaylistDatabase
 * after each delete or drag. The play and shuffle actions share one sequence: write preferences,
 * history and a zero position, set AppConfig.lesson, then call LessonDownloadHelper. Renaming
 * reports success through PlaylistEditCallback. Both constructor arguments default to null, and a
 * null playlist closes the sheet at once.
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
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.PlayListDetailAdapter
import app.database.LessonProgressStore
import app.database.PlaylistDatabase
import app.database.DatabaseDownloadHelper
import callbacks.PlaylistEditCallback
import app.playlists.DragSwipeCallback
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ViewIds
import app.resources.StyleIds
import com.garvodex.base.model.Lesson
import com.garvodex.base.model.PlayList
import com.garvodex.base.utils.ActivitiesNameEnum
import com.garvodex.base.utils.ActivityNavigator
import com.garvodex.base.utils.AppConfig
import com.garvodex.base.utils.AppPreferences
import com.solsanor.utils.CutCopyPasteEditText
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.LessonDownloadHelper
import com.garvodex.base.utils.LessonManager
import com.garvodex.base.utils.MediaPlaybackHelper
import com.garvodex.base.utils.UiUtils
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class PlaylistOptionsSheet(private val playList: PlayList? = null, private val callback: PlaylistEditCallback? = null): BottomSheetDialogFragment() {
    private var titleText: TextView? = null
    private var nameInput: CutCopyPasteEditText? = null
    private var shuffleButton: ImageView? = null
    private var playButton: ImageView? = null
    private var downloadButton: ImageView? = null
    private var exploreContainer: LinearLayout? = null
    private var lessonList: RecyclerView? = null
    private var editButton: ImageView? = null
    private var closeButton: TextView? = null
    private var renameLabel: TextView? = null
    private var lessonAdapter: PlayListDetailAdapter? = null
    /**
     * This starts as the playlist's own lesson list. In edit mode it is replaced by each reload
     * from the database, so it follows the stored order after deletes and drags.
     */
    private var lessons: List<Lesson>? = null
    /**
     * This stays null until edit mode is entered. Each entry into edit mode replaces it.
     */
    private var touchHelper: ItemTouchHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, StyleIds.bottom_sheet_theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutIds.sheet_playlist_options, container, false)
        closeButton = view.findViewById<TextView>(ViewIds.close_button)
        renameLabel = view.findViewById<TextView>(ViewIds.rename_label)
        nameInput = view.findViewById<CutCopyPasteEditText>(ViewIds.name_input)
        titleText = view.findViewById<TextView>(ViewIds.title_text)
        shuffleButton = view.findViewById<ImageView>(ViewIds.shuffle_button)
        downloadButton = view.findViewById<ImageView>(ViewIds.download_button)
        editButton = view.findViewById<ImageView>(ViewIds.edit_button)
        exploreContainer = view.findViewById<LinearLayout>(ViewIds.explore_container)
        lessonList = view.findViewById<RecyclerView>(ViewIds.lesson_list)
        playButton = view.findViewById<ImageView>(ViewIds.play_button)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Rows are redrawn on every return to the sheet, so state changed elsewhere while it was
        // hidden shows up.
        lessonAdapter?.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (playList == null) { dismiss(); return }
        val parent = requireView().parent as View
        parent.setBackgroundColor(Color.TRANSPARENT)
        lessons = playList.lessons

        // A non-empty playlist hides the explore link and offers play and shuffle. An empty or
        // null list does the reverse, so the play actions are never offered with nothing to play.
        if (lessons != null && lessons!!.isNotEmpty()) {
            exploreContainer!!.visibility = View.GONE
            playButton!!.visibility = View.VISIBLE
            shuffleButton!!.visibility = View.VISIBLE
        } else {
            exploreContainer!!.visibility = View.VISIBLE
            playButton!!.visibility = View.GONE
            shuffleButton!!.visibility = View.GONE
        }

        titleText!!.text = playList.name
        nameInput!!.setText(playList.name)
        lessonList!!.layoutManager = LinearLayoutManager(view.context)
        // In read mode (false) there is no drag starter and no action listener, so rows can't be
        // reordered or deleted.
        lessonAdapter = PlayListDetailAdapter(view.context, false, lessons!!.toMutableList(), playList, null, null)
        lessonList!!.adapter = lessonAdapter

        downloadButton!!.setOnClickListener { downloadAll(view) }
        shuffleButton!!.setOnClickListener { shufflePlay(view) }
        playButton?.setOnClickListener { playFirst(view) }
        exploreContainer!!.setOnClickListener { openExplore(view) }
        closeButton!!.setOnClickListener { closeSheet(view) }
        renameLabel?.setOnClickListener { renamePlaylist(view) }
        editButton?.setOnClickListener { enterEdit(view) }
    }

    private fun downloadAll(view: View) {
        val tag = FirebaseHelper()
        tag.trackEvent(view.context, "avc_library_playlist_download", "")

        // Only lessons that are not yet completed are queued, each saved with status "QUEUE" and
        // progress "0". A playlist whose lessons are all done queues nothing, yet the same toast
        // still shows.
        for (lesson in lessons!!) {
            if (!DatabaseDownloadHelper().isCompleted(requireContext(), lesson)) {
                DatabaseDownloadHelper().saveItem(requireContext(), lesson.number, "QUEUE", "0", lesson)
            }
        }

        UiUtils().showToast(view.context, "All Lessons  has been added to download queue")
        dismiss()
    }

    private fun shufflePlay(view: View) {
        if (lessons!!.isEmpty()) return
        val selectedLesson = playList!!.randomLesson

        val tag = FirebaseHelper()
        tag.trackEvent(view.context, "avc_library_playlist_shuffle", "")

        // The chosen lesson is already playing: just open it
        val currentLesson = AppConfig.lesson
        // If the chosen lesson is both current and playing, restarting it would lose the position.
        // The sheet just opens that lesson and closes.
        if (currentLesson?.number == selectedLesson.number &&
            MediaPlaybackHelper().isPlaying()) {
            LessonManager().openLesson(view.context, selectedLesson)
            dismiss()
            return
        }

        // Shuffle stores play mode "2", while playFirst stores "1". The order matters: every
        // record is written and AppConfig.lesson is set before playOrQueueLesson, which is given
        // only a context.
        AppPreferences(requireContext()).setNextPlayMode("2")
        AppPreferences(requireContext()).setDefaultPlaylist(playList.id.toString())
        PlaylistDatabase().saveHistory(view.context, playList.id.toString(), selectedLesson.number)
        // The saved position is reset to "0", so the lesson starts from the beginning.
        LessonProgressStore().savePosition(view.context, selectedLesson.number, "0", selectedLesson)
        AppConfig.lesson = selectedLesson
        LessonDownloadHelper().playOrQueueLesson(view.context)
        // Unlike the already-playing branch, the sheet stays open here. The rows are redrawn
        // against the new current lesson.
        lessonAdapter!!.notifyDataSetChanged()
    }

    private fun playFirst(view: View) {
        if (lessons!!.isEmpty()) return
        // "Play" always means the lesson at index 0 of the current list. In edit mode that list is
        // the reloaded, reordered one.
        val lesson = lessons!![0]

        val tag = FirebaseHelper()
        tag.trackEvent(view.context, "avc_library_playlist_play", "")

        // The first lesson is already playing: just open it
        val currentLesson = AppConfig.lesson
        if (currentLesson?.number == lesson.number &&
            MediaPlaybackHelper().isPlaying()) {
            LessonManager().openLesson(view.context, lesson)
            dismiss()
            return
        }

        AppPreferences(view.context).setNextPlayMode("1")
        AppPreferences(view.context).setDefaultPlaylist(playList!!.id.toString())
        PlaylistDatabase().saveHistory(view.context, playList.id.toString(), lesson.number)
        LessonProgressStore().savePosition(view.context, lesson.number, "0", lesson)
        AppConfig.lesson = lesson
        LessonDownloadHelper().playOrQueueLesson(view.context)
        lessonAdapter!!.notifyDataSetChanged()
    }

    private fun openExplore(view: View) {
        ActivityNavigator().openActivity(view.context, ActivitiesNameEnum.ExploreActivityEnum, null)
        dismiss()
    }

    private fun closeSheet(view: View) {
        dismiss()
    }

    private fun renamePlaylist(view: View) {
        // Only an empty field is ignored. Any other text, even spaces only, is saved, then the
        // callback gets true and the sheet closes.
        if (nameInput?.text.toString().length > 0) {
            PlaylistDatabase().renamePlaylist(view.context, playList!!.id.toString(), nameInput?.text.toString())
            callback!!.onEditResult(true)
            dismiss()
        }
    }

    private fun enterEdit(view: View) {
        setupEditMode()
    }

    /**
     * This may run again on each tap of the edit button. Each time it builds a fresh adapter and
     * touch helper over the current lessons.
     */
    private fun setupEditMode() {
        titleText?.visibility = View.GONE
        nameInput?.visibility = View.VISIBLE
        closeButton!!.visibility = View.VISIBLE
        renameLabel?.visibility = View.VISIBLE
        downloadButton?.visibility = View.GONE
        shuffleButton!!.visibility = View.GONE
        playButton?.visibility = View.GONE
        editButton?.setImageResource(DrawableIds.edit_active_icon)

        // The drag lambda reads touchHelper at call time. It is assigned below, before any user
        // can start a drag, so the assertion holds once the sheet is shown.
        lessonAdapter = PlayListDetailAdapter(requireContext(), true, lessons!!.toMutableList(), playList!!, { holder ->
            touchHelper!!.startDrag(holder!!)
        }, object : PlayListDetailAdapter.LessonActionListener {
            override fun onLessonDeleted() {
                // Posting runs the reload on a later pass of the main thread, after the adapter's
                // own delete handling has returned, instead of swapping its data in the middle of
                // that callback.
                lessonList!!.post {
                    reloadLessonsOnAdd()
                }
            }

            override fun onDragEnded() {
                lessonList!!.post {
                    reloadLessonsOnRemove()
                }
            }

           // The lessons are re-read from the database by playlist id, and both the field and the
           // adapter's data are replaced, so the sheet and the store agree.
           fun reloadLessonsOnAdd() {
                val db = PlaylistDatabase()
                lessons = db.getLessons(requireContext(), playList.id.toString())
                lessonAdapter!!.setLessons(lessons)
                lessonAdapter!!.notifyDataSetChanged()
            }

            // This does the same reload after a drag ends, so the new stored order replaces the
            // local list.
            fun reloadLessonsOnRemove() {
                val db = PlaylistDatabase()
                lessons = db.getLessons(requireContext(), playList.id.toString())
                lessonAdapter!!.setLessons(lessons)
                lessonAdapter!!.notifyDataSetChanged()
            }

        })

        lessonList!!.adapter = lessonAdapter

        // The previous helper is detached first, so repeated edit taps don't leave two helpers
        // handling gestures on the same list.
        touchHelper?.attachToRecyclerView(null)
        val callback = DragSwipeCallback(lessonAdapter!!)
        touchHelper = ItemTouchHelper(callback).apply {
            attachToRecyclerView(lessonList)
        }
    }
}
