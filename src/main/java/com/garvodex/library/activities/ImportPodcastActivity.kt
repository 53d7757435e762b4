/*
 * Lets the user pick an XML file and parses it into a list of checkable podcast items. The checked
 * items become playlists, and their lessons are saved and queued for download. onFileResult reads
 * the file text and passes it to startParsing. Parsing runs on a single worker thread and posts
 * back to the main thread, where onParsed replaces the file page with the podcast list. The
 * podcasts list is the shared state: the parser replaces it, the checkboxes flip its items, and
 * importInBackground reads it later.
 */
package com.garvodex.library.activities

import app.adapters.CheckableItemAdapter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import callbacks.CheckableItemCallback
import com.garvodex.base.utils.DialogHelper
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.LessonDownloadHelper
import com.garvodex.base.utils.LessonManager
import com.garvodex.base.utils.Connection
import com.garvodex.base.utils.UiUtils
import com.nareshchocha.filepickerlibrary.models.DocumentFilePickerConfig
import app.resources.StringIds as AppStrings
import app.database.DatabaseDownloadHelper
import app.database.PlaylistDatabase
import app.home.BaseActivity
import s1.CheckableItem
import picker.PickerContracts
import pickerresult.PickerResult
import app.playlists.PlaylistAddHelper
import app.playlists.PodcastFeedHelper
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import java.util.concurrent.Executors

class ImportPodcastActivity : BaseActivity() {

    private lateinit var pagePodcast: LinearLayout
    private lateinit var pageFile: LinearLayout
    private lateinit var chooseFile: CardView
    private lateinit var importPodcast: CardView
    private lateinit var list: RecyclerView
    private lateinit var back: ImageButton

    /**
     * Starts empty, so pressing import before any file is parsed creates no playlists and still
     * ends with the done toast and finish.
     */
    private var podcasts: List<CheckableItem> = ArrayList()

    /**
     * One worker thread, so a parse and an import submitted one after the other run in order and
     * never at the same time. After shutdown in onDestroy it accepts no new tasks.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Carries results from the worker thread back to the main thread, where views and dialogs may
     * be touched.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires.
     */
    private val filePickerLauncher = registerForActivityResult(
        PickerContracts.PickDocument()
    ) { result -> onFileResult(result) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityImportPodcast)

        bindViews()
        setupListeners()
    }

    override fun onResume() {
        super.onResume()
        val linearServer = findViewById<ImageView>(ViewIds.serverStatus)
        setupServerStatusView(this, linearServer)
        val top = findViewById<View>(ViewIds.importHeader)
        UiUtils().applyBottomBarInsets(this, top, llContainer, bottomNavHolder)
    }

    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }

    private fun bindViews() {
        pagePodcast = findViewById(ViewIds.pagePodcast)
        pageFile = findViewById(ViewIds.pageFile)
        chooseFile = findViewById(ViewIds.chooseFile)
        importPodcast = findViewById(ViewIds.importPodcast)
        list = findViewById(ViewIds.podcastList)
        back = findViewById(ViewIds.back)
    }

    private fun setupListeners() {
        back.setOnClickListener { onBackClicked() }
        chooseFile.setOnClickListener { onChooseFileClicked() }
        importPodcast.setOnClickListener { onImportClicked() }
    }

    private fun onBackClicked() {
        finish()
    }

    private fun onChooseFileClicked() {
        val title = getString(StringIds.selectFile)
        // Only XML documents can be picked, and only one at a time; the text is handed to the feed
        // parser.
        val types = listOf("text/xml", "application/xml")
        val params = DocumentFilePickerConfig(
            popUpText = title,
            allowMultiple = false,
            maxFiles = 1,
            mMimeTypes = types
        )
        filePickerLauncher.launch(params)
    }

    private fun onImportClicked() {
        // Import needs a connection; without one, only the no-internet dialog appears and nothing
        // is written.
        val hasInternet = Connection().isNetworkConnected(this)
        if (hasInternet) {
            val dialog = DialogHelper()
            dialog.showLoading(this, getString(AppStrings.loading))
            // The loading dialog shown here is hidden on the main thread when import finishes.
            executor.execute { importInBackground(this) }
        } else {
            DialogHelper().showNoInternet(this)
        }
    }

    /**
     * Each checked item with a non-empty faName gets a playlist. If the returned id is positive,
     * every number in podcastIds that matches a lesson is saved into that playlist; numbers with
     * no matching lesson are skipped. If the id is not positive, the name is recorded as a failure
     * instead.
     */
    private fun importInBackground(activity: ImportPodcastActivity) {
        val fNames = StringBuilder()
        for (item in activity.podcasts) {
            if (item.faName.isNullOrEmpty() || item.isChecked == false) continue
            val playlistId = PlaylistDatabase().addPlaylist(activity, item.faName!!)
            if (playlistId > 0) {
                for (email in item.podcastIds) {
                    val lesson = LessonManager().findLessonByNumber(email)
                    if (lesson != null) {
                        PlaylistDatabase().saveLesson(activity, lesson.number, playlistId.toString(), lesson)
                        // Checking both the queue and the disk keeps a lesson from being queued
                        // twice or downloaded again when an earlier run already handled it.
                        val downloaded = DatabaseDownloadHelper().isQueued(activity, lesson) ||
                            LessonDownloadHelper().isLessonDownloaded(activity, lesson)
                        if (downloaded == false) {
                            DatabaseDownloadHelper().saveItem(activity, lesson.number, "QUEUE", "0", lesson)
                        }
                    }
                }
            } else {
                // Failed names are joined with commas, so failures for A and then B give "A,B".
                if (fNames.isNotEmpty()) fNames.append(",")
                fNames.append(item.faName)
            }
        }

        // Any failed name keeps the activity open with the names dialog. Only a run with no
        // failures shows the done toast and finishes.
        val namesString = fNames.toString()
        if (namesString.isNotEmpty()) {
            handler.post { showMissingNames(activity, namesString) }
        } else {
            handler.post { showImportDoneAndExit(activity) }
        }
    }

    private fun showMissingNames(activity: ImportPodcastActivity, fNames: String) {
        val dialog = DialogHelper()
        dialog.hideLoading()
        PlaylistAddHelper().showNamesDialog(activity, fNames)
    }

    private fun showImportDoneAndExit(activity: ImportPodcastActivity) {
        val dialog = DialogHelper()
        dialog.hideLoading()
        val message = activity.getString(StringIds.podcastsImported)
        UiUtils().showToast(activity, message)
        activity.finish()
    }

    /**
     * The adapter gets the same list the import loop reads, and the callback writes each toggle
     * back by position, so checked state holds until import.
     */
    private fun setupRecyclerView() {
        list.layoutManager = LinearLayoutManager(this)
        val adapter = CheckableItemAdapter(this, podcasts, object : CheckableItemCallback {
            override fun onCheckedChanged(position: Int, isChecked: Boolean) {
                podcasts[position].isChecked = isChecked
            }
        })
        list.adapter = adapter
    }

    /**
     * A picker error, a missing uri or an unreadable stream all end silently with no dialog. Only
     * thrown exceptions are logged.
     */
    private fun onFileResult(result: PickerResult) {
        try {
            if (result.error() != null) return
            val uri = result.uri() ?: return
            val text = readTextFromUri(uri) ?: return
            startParsing(text)
        } catch (e: Exception) {
            FileLogger().logError(e.message, "ImportPodcastActivity1", e)
        }
    }

    /**
     * Reads the whole file into one string on the main thread, and use closes the reader even if
     * reading throws. Returns null when the resolver gives no stream.
     */
    private fun readTextFromUri(uri: Uri): String? {
        val stream = contentResolver.openInputStream(uri) ?: return null
        return stream.bufferedReader().use { reader -> reader.readText() }
    }

    /**
     * This loading dialog is hidden by onParsed or onParseFailed once the worker posts back.
     */
    private fun startParsing(data: String) {
        val dialog = DialogHelper()
        dialog.showLoading(this, getString(AppStrings.loading))
        executor.execute { parseInBackground(this, data) }
    }

    private fun parseInBackground(activity: ImportPodcastActivity, data: String) {
        try {
            // The list is replaced on the worker thread, and the main thread reads it only after
            // the post arrives.
            activity.podcasts = PodcastFeedHelper().parsePlaylists(data)
            handler.post { onParsed(activity) }
        } catch (e: Exception) {
            handler.post { onParseFailed(e, activity) }
        }
    }

    private fun onParsed(activity: ImportPodcastActivity) {
        val dialog = DialogHelper()
        dialog.hideLoading()
        // An empty result shows the same message as a parse failure. The file page stays visible,
        // so another file can be chosen.
        if (activity.podcasts.isEmpty() == false) {
            activity.pageFile.visibility = android.view.View.GONE
            activity.pagePodcast.visibility = android.view.View.VISIBLE
            activity.setupRecyclerView()
        } else {
            val helper = DialogHelper()
            helper.showError(activity, activity.getString(StringIds.noPodcastFound))
        }
    }

    private fun onParseFailed(e: Exception, activity: ImportPodcastActivity) {
        val dialog = DialogHelper()
        dialog.hideLoading()
        FileLogger().logError(e.message, "ImportPodcastActivity2", e)
        val helper = DialogHelper()
        helper.showError(activity, activity.getString(StringIds.noPodcastFound))
    }
}
