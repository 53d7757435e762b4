/*
 * Shows the user's library screen: a guide card, a banner slider, four fixed shortcut rows
 * (activities, downloads, favorites, history) and the user's own playlists. Slow reads run one at
 * a time on a single background executor, and mainHandler posts the results back to the UI thread,
 * where the views are changed. onCreate binds the views, starts the banner and shortcut loads
 * once, and starts a guide sync that reloads the guide and banners when it completes. Each
 * onResume reloads the guide, re-registers back handling, rebuilds the playlist rows and re-checks
 * the download queue. The collections field is written on the executor thread and read on the UI
 * thread only after the post that follows the write.
 */
package com.garvodex.library.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.PopupMenu
import androidx.cardview.widget.CardView
import app.adapters.BannerSliderAdapter
import app.database.DatabaseDownloadHelper
import app.database.DatabaseHelper
import app.database.LessonProgressStore
import app.database.PlaylistDatabase
import app.dialog.MessageDialog
import app.home.BaseActivity
import app.playlists.GuideXmlParser
import app.playlists.PlaylistAddHelper
import app.playlists.PodcastFeedHelper
import app.playlists.TourGuideSync
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.MenuIds
import app.resources.StringIds
import app.resources.ViewIds
import app.sheets.PlaylistCreateSheet
import app.sheets.PlaylistOptionsSheet
import com.garvodex.base.model.Guide
import com.garvodex.base.model.HomeBanner
import com.garvodex.base.model.Lesson
import com.garvodex.base.model.PlayList
import com.garvodex.base.utils.ActivitiesNameEnum
import com.garvodex.base.utils.ActivityNavigator
import com.garvodex.base.utils.AppConfig
import com.garvodex.base.utils.AppPreferences
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.LessonLoader
import com.garvodex.base.utils.LessonManager
import com.garvodex.base.utils.LibraryHandler
import com.garvodex.base.utils.PermissionChecker
import com.garvodex.base.utils.DialogHelper
import com.garvodex.base.utils.UiUtils
import com.garvodex.base.utils.UserManager
import com.smarteist.autoimageslider.SliderAnimations
import com.smarteist.autoimageslider.SliderView
import listeners.GuideListener
import callbacks.PlaylistCreateCallback
import callbacks.PlaylistEditCallback
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Relies on BaseActivity for sideMenuBase, llContainer, bottomNavHolder, setupServerStatusView and
 * hideNavBar.
 */
class MyPodcastsActivity : BaseActivity() {

    /**
     * These views are assigned in bindViews during onCreate; reading any of them before that
     * throws, because they are lateinit.
     */
    private lateinit var guideView: CardView
    private lateinit var bannerView: CardView
    private lateinit var guideText: TextView
    private lateinit var guideClose: ImageView
    private lateinit var items: LinearLayout
    private lateinit var collectionsContainer: LinearLayout
    private lateinit var newCollectionRow: RelativeLayout
    private lateinit var topBanner: SliderView
    private lateinit var backButton: ImageButton
    private lateinit var downloadButton: ImageButton
    private lateinit var addCollectionButton: ImageButton
    private lateinit var importFileButton: ImageButton

    /**
     * Holds the playlists last read by fetchCollections; it stays uninitialized until the first
     * background fetch has run.
     */
    private lateinit var collections: List<PlayList>
    private var showAllGuides = false

    /**
     * With a single thread, banner, shortcut and collection loads run in the order they are
     * submitted. After shutdown in onDestroy, any further execute call throws
     * RejectedExecutionException.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * loadGuide compares this against each guide's displayOnPage as the string "1".
     */
    private val displayPage: Int = 1

    /**
     * setContentView must come before bindViews, because bindViews looks the views up in this
     * layout and also starts the one-time banner and shortcut loads.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_my_podcasts)

        bindViews()

        FirebaseHelper().trackEvent(this, "avc_library_open", "")

        // When the sync completes, the guide card and the banners are rebuilt.
        syncLibrary()
    }

    /**
     * Everything below repeats on every resume, so changes made in other screens appear when the
     * user returns here.
     */
    override fun onResume() {
        super.onResume()

        val serverLogo: ImageView = findViewById(ViewIds.serverLogo)
        setupServerStatusView(this, serverLogo)

        val uiUtils = UiUtils()
        val sideMenuContainer: View = findViewById(ViewIds.sideMenuContainer)
        uiUtils.applyBottomBarInsets(this, sideMenuContainer, llContainer, bottomNavHolder)

        hideNavBar()

        // A logged-out user gets a demo dialog whose button goes to registration. Elsewhere on
        // this screen, counts and durations fall back to zero for this user.
        if (UserManager().isLoggedOut(this)) {
            FirebaseHelper().trackEvent(this, "avc_library_demo_open", "")
            val message = MessageDialog(
                getString(app.resources.StringIds.demo_title),
                getString(app.resources.StringIds.demo_message),
                getString(app.resources.StringIds.register)
            ) { v -> handleDemoRegister(this, v) }

            // A logged-out user can't dismiss the dialog with back or by tapping outside it. It is
            // shown on resume while the user is logged out, unless it is already showing.
            message.isCancelable = false
            if (supportFragmentManager.findFragmentByTag("BottomMessage") == null) {
                message.show(supportFragmentManager, "BottomMessage")
            }
        }

        // loadCollections clears the playlist rows right away on the UI thread and refills them
        // later from the executor.
        loadGuide()
        setupBackPress()
        loadCollections()
        updateDownloadVisibility()
    }

    override fun onDestroy() {
        // Tasks already queued still run after shutdown; only new submissions are rejected.
        executor.shutdown()
        super.onDestroy()
    }

    /**
     * Kept so setupBackPress can remove the previous callback. Without the removal, each onResume
     * would stack one more callback on the dispatcher.
     */
    private var backCallback: OnBackPressedCallback? = null

    private fun setupBackPress() {
        backCallback?.remove()
        backCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // An open side menu is closed first; otherwise the screen is left
                if (getContentLayout(this@MyPodcastsActivity).visibility == View.VISIBLE) {
                    getContentLayout(this@MyPodcastsActivity).visibility = View.GONE
                    return
                }
                FirebaseHelper().trackEvent(this@MyPodcastsActivity, "avc_library_back", "")
                this@MyPodcastsActivity.finish()
            }
        }
        // Registering with this activity as lifecycle owner ties the callback to the activity's
        // lifecycle.
        onBackPressedDispatcher.addCallback(this, backCallback!!)
    }

    /**
     * Runs once per creation. Banners and shortcuts are therefore built once, while playlists are
     * rebuilt on every resume. Shortcut rows go into items; playlist rows go into
     * collectionsContainer.
     */
    private fun bindViews() {
        guideView = findViewById(ViewIds.guideView)
        guideText = findViewById(ViewIds.guideText)
        guideClose = findViewById(ViewIds.guideClose)
        items = findViewById(ViewIds.items)
        newCollectionRow = findViewById(ViewIds.newCollectionRow)
        bannerView = findViewById(ViewIds.bannerView)
        topBanner = findViewById(ViewIds.topBanner)
        backButton = findViewById(ViewIds.backButton)
        addCollectionButton = findViewById(ViewIds.addCollectionButton)
        importFileButton = findViewById(ViewIds.importFileButton)
        collectionsContainer = findViewById(ViewIds.collectionsContainer)
        downloadButton = findViewById(ViewIds.downloadButton)

        setupClickListeners()
        loadBanners()
        loadShortcuts()
    }

    /**
     * The add button and the new-collection row open the same create dialog, but each logs a
     * different event.
     */
    private fun setupClickListeners() {
        backButton.setOnClickListener { v -> handleBackClick(this, v) }
        importFileButton.setOnClickListener { v -> handleImportClick(this, v) }
        addCollectionButton.setOnClickListener { v -> handleAddCollectionClick(this, v) }
        newCollectionRow.setOnClickListener { v -> handleNewCollectionClick(this, v) }
        downloadButton.setOnClickListener { v -> handleDownloadClick(v) }
    }

    /**
     * Reads the banners off the UI thread. Any failure is swallowed, so the banner area keeps
     * whatever visibility it had before.
     */
    private fun loadBanners() {
        val activity = this
        executor.execute {
            try {
                val banners = PodcastFeedHelper().loadBanners(activity)
                mainHandler.post { showBanners(activity, banners) }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * The number of banners picks the mode. With 0 the card is hidden. With 1 the adapter is set
     * with false as its second argument and no auto-cycle. With 2 or more the slider auto-cycles
     * with a simple transform animation.
     */
    private fun showBanners(activity: MyPodcastsActivity, banners: List<HomeBanner>) {
        try {
            val adapter = BannerSliderAdapter(activity)
            for (b in banners) adapter.addBanner(b)

            if (adapter.count > 0) {
                bannerView.visibility = View.VISIBLE
                if (adapter.count > 1) {
                    topBanner.setSliderAdapter(adapter)
                    topBanner.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION)
                    topBanner.startAutoCycle()
                } else {
                    topBanner.setSliderAdapter(adapter, false)
                }
            } else {
                bannerView.visibility = View.GONE
            }
        } catch (e: Exception) {
            // Any failure while building the slider hides the whole banner card.
            bannerView.visibility = View.GONE
        }
    }

    /**
     * Called from onResume and again after a playlist is created, edited or deleted.
     */
    private fun loadCollections() {
        collectionsContainer.removeAllViews()
        val inflater = LayoutInflater.from(this)
        val activity = this
        executor.execute { fetchCollections(activity, inflater) }
    }

    /**
     * Runs on the executor thread. The field is assigned before the post, so showCollections sees
     * the new list.
     */
    private fun fetchCollections(activity: MyPodcastsActivity, inflater: LayoutInflater) {
        activity.collections = PlaylistDatabase().getPlaylists(activity)
        mainHandler.post { showCollections(activity, inflater) }
    }

    /**
     * Each row is inflated using items for its layout params but is attached to
     * collectionsContainer. One row is added per playlist, in the order the database returns them.
     */
    private fun showCollections(activity: MyPodcastsActivity, inflater: LayoutInflater) {
        for (playList in activity.collections) {
            val row = inflater.inflate(LayoutIds.row_simple_playlist, activity.items, false)

            val list_title: TextView = row.findViewById(ViewIds.list_title)
            val list_Description: TextView = row.findViewById(ViewIds.list_Description)
            val list_duration: TextView = row.findViewById(ViewIds.list_duration)
            val play: ImageView = row.findViewById(ViewIds.play)
            val action_more: RelativeLayout = row.findViewById(ViewIds.action_more)
            val action_play: RelativeLayout = row.findViewById(ViewIds.action_play)

            list_title.text = playList.name
            // lessons must be non-null for every playlist; the !! here throws before the empty
            // check below is reached.
            list_Description.text = activity.formatLessonCount(playList.lessons!!)
            list_duration.text = activity.formatTotalDuration(playList.lessons!!)
            // The icon slot is used only by the shortcut rows, so it is hidden on playlist rows.
            play.visibility = View.GONE

            // The play action appears only when the playlist has at least one lesson.
            if (playList.lessons.isNullOrEmpty()) {
                action_play.visibility = View.GONE
            } else {
                action_play.visibility = View.VISIBLE
            }
            // Tapping the row opens the options sheet, the more button opens a remove menu, and
            // the play button starts the first lesson.
            row.setOnClickListener { v -> handleCollectionEdit(playList, activity, row, v) }
            action_more.setOnClickListener { v -> showCollectionMenu(row, playList, activity, v) }
            action_play.setOnClickListener { v ->
                handleCollectionPlay(playList = playList, row, v)
            }
            activity.collectionsContainer.addView(row)
        }
    }

    /**
     * Runs only once per creation, so the shortcut counts shown here are not refreshed on resume.
     */
    private fun loadShortcuts() {
        val inflater = LayoutInflater.from(this)
        val activity = this
        executor.execute { fetchShortcuts(inflater, activity) }
    }

    /**
     * Runs on the executor thread. It inflates four rows from the same layout, and their counts
     * and durations come from database reads. If any step throws, none of the four rows is posted.
     */
    private fun fetchShortcuts(inflater: LayoutInflater, activity: MyPodcastsActivity) {
        try {
            // Activities row
            val activitiesView = inflater.inflate(LayoutIds.row_simple_playlist, activity.items, false)
            val list_title: TextView = activitiesView.findViewById(ViewIds.list_title)
            val list_Description: TextView = activitiesView.findViewById(ViewIds.list_Description)
            val list_duration: TextView = activitiesView.findViewById(ViewIds.list_duration)
            val play: ImageView = activitiesView.findViewById(ViewIds.play)
            val action_more: RelativeLayout = activitiesView.findViewById(ViewIds.action_more)
            val action_play: RelativeLayout = activitiesView.findViewById(ViewIds.action_play)

            list_title.setText(StringIds.activities)
            list_Description.text = activity.formatCount("done")
            list_duration.text = activity.formatDuration("done")
            play.setImageResource(DrawableIds.ic_activities)
            // Shortcut rows have no more or play action; only the whole row responds to taps.
            action_more.visibility = View.GONE
            action_play.visibility = View.GONE

            activitiesView.setOnClickListener { v -> handleActivitiesClick(activity, v) }

            // Downloads row
            val downloadsView = inflater.inflate(LayoutIds.row_simple_playlist, activity.items, false)

            val list_title2: TextView = downloadsView.findViewById(ViewIds.list_title)
            val list_Description2: TextView = downloadsView.findViewById(ViewIds.list_Description)
            val list_duration2: TextView = downloadsView.findViewById(ViewIds.list_duration)
            val play2: ImageView = downloadsView.findViewById(ViewIds.play)
            val action_more2: RelativeLayout = downloadsView.findViewById(ViewIds.action_more)
            val action_play2: RelativeLayout = downloadsView.findViewById(ViewIds.action_play)

            list_title2.setText(StringIds.downloads)
            list_Description2.text = activity.formatCount("download")
            list_duration2.text = activity.formatDuration("download")
            play2.setImageResource(DrawableIds.ic_downloads)

            action_more2.visibility = View.GONE
            action_play2.visibility = View.GONE

            downloadsView.setOnClickListener {
                    v -> handleDownloadsClick(activity, v)
            }

            // Favorites row
            val favoritesView = inflater.inflate(LayoutIds.row_simple_playlist, activity.items, false)
            val list_title3: TextView = favoritesView.findViewById(ViewIds.list_title)
            val list_Description3: TextView = favoritesView.findViewById(ViewIds.list_Description)
            val list_duration3: TextView = favoritesView.findViewById(ViewIds.list_duration)
            val play3: ImageView = favoritesView.findViewById(ViewIds.play)
            val action_more3: RelativeLayout = favoritesView.findViewById(ViewIds.action_more)
            val action_play3: RelativeLayout = favoritesView.findViewById(ViewIds.action_play)

            list_title3.setText(app.resources.StringIds.favorites)
            list_Description3.text = activity.formatCount("fav")
            list_duration3.text = activity.formatDuration("fav")
            play3.setImageResource(app.resources.DrawableIds.ic_favorite)

            action_more3.visibility = View.GONE
            action_play3.visibility = View.GONE

            favoritesView.setOnClickListener { v -> handleFavoritesClick(activity, v) }

            // History row
            val downloadView = inflater.inflate(LayoutIds.row_simple_playlist, activity.items, false)

            val list_title4: TextView = downloadView.findViewById(ViewIds.list_title)
            val list_Description4: TextView = downloadView.findViewById(ViewIds.list_Description)
            val list_duration4: TextView = downloadView.findViewById(ViewIds.list_duration)
            val play4: ImageView = downloadView.findViewById(ViewIds.play)
            val action_more4: RelativeLayout = downloadView.findViewById(ViewIds.action_more)
            val action_play4: RelativeLayout = downloadView.findViewById(ViewIds.action_play)

            list_title4.setText(app.resources.StringIds.history)
            list_Description4.text = activity.formatCount("history")
            list_duration4.text = activity.formatDuration("history")
            play4.setImageResource(app.resources.DrawableIds.ic_history)

            action_more4.visibility = View.GONE
            action_play4.visibility = View.GONE

            downloadView.setOnClickListener { v -> handleHistoryClick(activity, v) }

            // Posting the rows back to the UI thread lets them be attached to items there, in a
            // fixed order.
            activity.mainHandler.post {
                showShortcuts(activity, activitiesView, downloadsView, favoritesView, downloadView)
            }
        } catch (e: Exception) {

        }
    }

    /**
     * The card shows only while the preference is "0", and any other value hides it. Guides are
     * parsed on the UI thread and filtered to displayOnPage "1" with statue "Enabled", and the
     * card shows the first one whose uniqueId is "1". If none matches, the card's visibility is
     * left as it was.
     */
    private fun loadGuide() {
        if (AppPreferences(this).isCloseMyPodcastGuide == "0") {
            val loader = GuideXmlParser()
            val guides = loader.loadGuides(this)

            val enabledGuides = ArrayList<Guide>()
            if (showAllGuides) {
                for (guideItem in guides) {
                    if (guideItem.displayOnPage.contentEquals("" + this.displayPage) && guideItem.statue.contentEquals(
                            "Enabled"
                        )
                    ) {
                        enabledGuides.add(guideItem)
                    }
                }
            } else {
                for (guideItem in guides) {
                    if (guideItem.displayOnPage.contentEquals("" + this.displayPage) && guideItem.statue.contentEquals(
                            "Enabled"
                        )
                    ) {
                        enabledGuides.add(guideItem)
                    }
                }
            }
            val messageGuide = enabledGuides.firstOrNull { it.uniqueId == "1" }
            if (messageGuide != null) {
                guideText.text = messageGuide.description
                guideView.visibility = View.VISIBLE
            }
        } else {
            guideView.visibility = View.GONE
        }

        val activity = this
        // The close listener is set in both branches.
        guideClose.setOnClickListener { v -> handleGuideClose(activity, v) }
    }

    private fun syncLibrary() {
        val sync = TourGuideSync()
        sync.sync(this, object : GuideListener {
            // Exceptions from the reloads are ignored, so a failed refresh leaves the current
            // guide and banners in place.
            override fun onComplete(message: String?) {
                try {
                    refreshGuide(this@MyPodcastsActivity)
                    refreshBanners(this@MyPodcastsActivity)
                } catch (e: Exception) {
                }
            }
        })
    }

    /**
     * Creation is allowed only while hasPlaylistQuota is true. An empty or null name is ignored.
     * An addPlaylist result above 0 refreshes the list. Any other result opens showNamesDialog
     * with the entered name.
     */
    private fun showAddCollectionDialog() {
        if (LibraryHandler().hasPlaylistQuota(this)) {
            PlaylistCreateSheet(object : PlaylistCreateCallback {
                override fun onCreate(name: String?) {
                    if (!name.isNullOrEmpty()) {
                        if (PlaylistDatabase().addPlaylist(this@MyPodcastsActivity, name) > 0L) {
                            refreshCollections(this@MyPodcastsActivity)
                            return
                        }
                        PlaylistAddHelper().showNamesDialog(this@MyPodcastsActivity, name)
                    }
                }

                // Cancelling the sheet changes nothing.
                override fun onCancel() {}
            }).show(supportFragmentManager, "AddCollection")
            return
        }
        // Over quota, the limit dialog is shown instead of the create sheet.
        PlaylistAddHelper().showLimitDialog(this)
    }

    /**
     * The type key picks the source: "done", "download", "fav" or "history", and the count is that
     * list's size. For example, 3 favorites give "3" followed by the lessons string. A logged-out
     * user or an unknown key gives 0.
     */
    private fun formatCount(type: String): String {
        if (!UserManager().isLoggedOut(this)) {
            if (type.contentEquals("done")) {
                val lessons = LessonLoader().loadLessons(this)
                return "${lessons.size} ${getString(app.resources.StringIds.lessons)}"
            } else if (type.contentEquals("download")) {
                val filterLessons = DatabaseDownloadHelper().getCompletedLessons(this)
                return "${filterLessons.size} ${getString(app.resources.StringIds.lessons)}"
            } else if (type.contentEquals("fav")) {
                val favorites = DatabaseHelper().getFavorites(this)
                return "${favorites.size} ${getString(app.resources.StringIds.lessons)}"
            } else if (type.contentEquals("history")) {
                val playerHistory = LessonProgressStore().getRecentLessons(this)
                return "${playerHistory.size} ${getString(app.resources.StringIds.lessons)}"
            }
        }
        return "0 ${getString(app.resources.StringIds.lessons)}"
    }

    /**
     * The count is the list size, or 0 for a logged-out user whatever the list holds.
     */
    private fun formatLessonCount(lessons: List<Lesson>): String {
        if (!UserManager().isLoggedOut(this)) {

            return "${lessons.size} ${getString(app.resources.StringIds.lessons)}"
        }
        return "0 ${getString(app.resources.StringIds.lessons)}"
    }

    /**
     * Each duration is cut at the first ".", then split on ":" into hours, minutes and seconds.
     * Each lesson's seconds are integer-divided by 60 before summing, so "01:02:45.5" adds 3765 /
     * 60 = 62. Two lessons of "00:00:50" add 0 + 0 = 0, not 1.
     */
    private fun formatDuration(type: String): String {
        try {
            if (!UserManager().isLoggedOut(this)) {
                if (type.contentEquals("done")) {
                    val filterLessons = LessonLoader().loadLessons(this)
                    var sumTime = 0
                    for (lesson in filterLessons) {
                        val time = (lesson.duration.split("\\.".toRegex())
                            .dropLastWhile { it.isEmpty() }.toTypedArray())[0]
                        val hours = time.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()

                        // A duration with fewer than three fields, or with a non-numeric field,
                        // throws here. The catch below then makes the whole row read 0 minutes.
                        sumTime += (hours[0].toInt() * 3600 + hours[1].toInt() * 60 + hours[2].toInt()) / 60
                    }
                    return "$sumTime ${getString(app.resources.StringIds.minutes)}"
                } else if (type.contentEquals("download")) {
                    val filterLessons = DatabaseDownloadHelper().getCompletedLessons(this)
                    var sumTime = 0
                    for (lesson in filterLessons) {
                        val time = (lesson.duration.split("\\.".toRegex())
                            .dropLastWhile { it.isEmpty() }.toTypedArray())[0]
                        val hours = time.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()

                        sumTime += (hours[0].toInt() * 3600 + hours[1].toInt() * 60 + hours[2].toInt()) / 60
                    }
                    return "$sumTime ${getString(app.resources.StringIds.minutes)}"
                } else if (type.contentEquals("fav")) {
                    val filterLessons = DatabaseHelper().getFavorites(this)
                    var sumTime = 0
                    for (lesson in filterLessons) {
                        val time = (lesson.duration.split("\\.".toRegex())
                            .dropLastWhile { it.isEmpty() }.toTypedArray())[0]
                        val hours = time.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()

                        sumTime += (hours[0].toInt() * 3600 + hours[1].toInt() * 60 + hours[2].toInt()) / 60
                    }
                    return "$sumTime ${getString(app.resources.StringIds.minutes)}"
                } else if (type.contentEquals("history")) {
                    // History does not parse durations; it uses the stored total played seconds
                    // divided by 60, so 125 seconds gives 2.
                    val filterLessons = LessonProgressStore().getTotalPlayedSeconds(this) / 60
                    return "$filterLessons ${getString(app.resources.StringIds.minutes)}"
                }
            }
        } catch (e: Exception) {
            // The tag passed to logError tells this formatter's failures apart from the other
            // logging calls in this file.
            FileLogger().logError(e.message, "MyPodcastsActivity2", e)
        }
        return "0 ${getString(app.resources.StringIds.minutes)}"
    }

    /**
     * Uses the same per-lesson parse and truncation as formatDuration, but over a playlist's own
     * lessons.
     */
    private fun formatTotalDuration(lessons: List<Lesson>): String {
        try {
            if (!UserManager().isLoggedOut(this)) {
                var sumTime = 0
                for (lesson in lessons) {
                    val time = (lesson.duration.split("\\.".toRegex())
                        .dropLastWhile { it.isEmpty() }.toTypedArray())[0]
                    val hours = time.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()

                    sumTime = sumTime + (hours[0].toInt() * 3600 + hours[1].toInt() * 60 + hours[2].toInt()) / 60
                }
                return "$sumTime ${getString(app.resources.StringIds.minutes)}"
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "MyPodcastsActivity3", e)
        }
        return "0 ${getString(app.resources.StringIds.minutes)}"
    }

    /**
     * The button is hidden first, so a failed count leaves it hidden. It shows only when
     * getQueuedCount is above 0.
     */
    private fun updateDownloadVisibility() {
        downloadButton.visibility = View.GONE
        try {
            val pendingItems = DatabaseDownloadHelper().getQueuedCount(this)
            if (pendingItems > 0) downloadButton.visibility = View.VISIBLE
        } catch (e: Exception) {
            FileLogger().logError(e.message, "MyPodcastsActivity4", e)
        }
    }


    /**
     * Keeps the row and the activity so a saved edit can log against the row's context and reload
     * the playlists. An unsaved result does nothing.
     */
    internal class EditCollectionCallback(private val row: View, private val activity: MyPodcastsActivity) : PlaylistEditCallback {

        override fun onEditResult(saved: Boolean) {
            if (saved) {
                FirebaseHelper().trackEvent(row.context, "avc_library_playlist_edit", "")

                refreshCollections(activity)
            }
        }
    }

    /**
     * These helpers take the activity as a parameter and reach its private members through it.
     */
    companion object {


        //region Logic Refresh
        private fun getContentLayout(activity: MyPodcastsActivity): RelativeLayout {
            return activity.sideMenuBase
        }

        private fun refreshBanners(activity: MyPodcastsActivity) {
            activity.loadBanners()
        }

        /**
         * Appends the rows to items in a fixed order. Failures are ignored, so any rows already
         * added stay.
         */
        private fun showShortcuts(activity: MyPodcastsActivity, done: View, download: View, fav: View, history: View) {
            try {
                activity.items.addView(done)  // Activities
                activity.items.addView(download) // Downloads
                activity.items.addView(fav)   // Favorites
                activity.items.addView(history) // History
            } catch (e: Exception) {
            }
        }

        private fun refreshCollections(activity: MyPodcastsActivity) {
            activity.loadCollections()
        }

        private fun refreshGuide(activity: MyPodcastsActivity) {
            activity.loadGuide()
        }
        //endregion

        //region Click Logic

        private fun handleBackClick(activity: MyPodcastsActivity, v: View) {
            activity.finish()
        }

        private fun handleImportClick(activity: MyPodcastsActivity, v: View) {
            activity.startActivity(Intent(activity, ImportPodcastActivity::class.java))
        }

        private fun handleAddCollectionClick(activity: MyPodcastsActivity, v: View) {
            FirebaseHelper().trackEvent(activity, "avc_library_playlist_create_button", "")

            activity.showAddCollectionDialog()
        }

        private fun handleNewCollectionClick(activity: MyPodcastsActivity, v: View) {
            FirebaseHelper().trackEvent(activity, "avc_library_playlist_create", "")

            activity.showAddCollectionDialog()
        }

        /**
         * A logged-out user sees the plans. A logged-in user reaches the download list only when
         * AppConfig.isPremium is set and hasPermission is true. Otherwise showPrompt is called
         * with true.
         */
        private fun handleDownloadClick(v: View) {
            if (UserManager().isLoggedOut(v.context)) {
                DialogHelper().showPlans(v.context)
            } else {
                if (AppConfig.isPremium && PermissionChecker().hasPermission(v.context)) {
                    ActivityNavigator().openActivity(v.context, ActivitiesNameEnum.DownloadListActivityEnum, null)
                } else {
                    DialogHelper().showPrompt(v.context, true)
                }
            }
        }

        /**
         * The sheet reports back through EditCollectionCallback, which reloads the list only when
         * the edit was saved.
         */
        private fun handleCollectionEdit(playList: PlayList, activity: MyPodcastsActivity, row: View, v: View) {
            val sheet = PlaylistOptionsSheet(playList, EditCollectionCallback(row, activity))
            sheet.show(activity.supportFragmentManager, "EditCollection")
        }

        /**
         * Menu icons are forced to show. A failure to build or show the popup is logged and
         * nothing opens.
         */
        private fun showCollectionMenu(row: View, playList: PlayList, activity: MyPodcastsActivity, v: View) {
            try {
                val popup = PopupMenu(row.context, row)
                popup.inflate(MenuIds.menu_profile_delete)

                popup.setOnMenuItemClickListener { item ->
                    handleRemoveCollection(row, playList, activity, item)
                }

                popup.setForceShowIcon(true)
                popup.show()
            } catch (e: java.lang.Exception) {
                FileLogger().logError(e.message, "MyPodcastsActivity1", e)
            }
        }

        /**
         * Only menu_remove is handled. It deletes the playlist at once, with no confirmation, then
         * rebuilds the list and returns true to consume the click. Any other item returns false.
         */
        private fun handleRemoveCollection(row: View, playList: PlayList, activity: MyPodcastsActivity, item: MenuItem): Boolean {
            if (item.itemId == ViewIds.menu_remove) {
                FirebaseHelper().trackEvent(row.context, "avc_library_playlist_remove", "")

                PlaylistDatabase().deletePlaylist(row.context, playList.id.toString())
                activity.loadCollections()
                return true
            }
            return false
        }

        /**
         * Does nothing for an empty playlist. Otherwise it stores next-play mode "1" and this
         * playlist as the default, records history and position "0" for the first lesson, and only
         * then opens that lesson.
         */
        private fun handleCollectionPlay(playList: PlayList, row: View, v: View) {
            if (playList.lessons!!.isNotEmpty()) {
                FirebaseHelper().trackEvent(row.context, "avc_library_playlist_play", "")

                AppPreferences(row.context).setNextPlayMode("1")
                AppPreferences(row.context).setDefaultPlaylist(playList.id.toString())
                val firstLesson = playList.lessons!![0]
                PlaylistDatabase().saveHistory(row.context, playList.id.toString(), firstLesson.number)
                LessonProgressStore().savePosition(row.context, firstLesson.number, "0", firstLesson)
                LessonManager().openLesson(row.context, firstLesson)
            }
        }

        private fun handleActivitiesClick(activity: MyPodcastsActivity, v: View) {
            ActivityNavigator().openActivity(activity, ActivitiesNameEnum.ActivitiesActivityEnum, null)
        }

        private fun handleDownloadsClick(activity: MyPodcastsActivity, v: View) {
            FirebaseHelper().trackEvent(v.context, "avc_library_playlist_downloads", "")
            ActivityNavigator().openActivity(activity, ActivitiesNameEnum.DownloadListActivityEnum, null)
        }

        private fun handleFavoritesClick(activity: MyPodcastsActivity, v: View) {
            FirebaseHelper().trackEvent(v.context, "avc_library_playlist_favorite", "")
            ActivityNavigator().openActivity(activity, ActivitiesNameEnum.FavActivityEnum, null)
        }

        /**
         * The history row opens the same ActivitiesActivityEnum screen as the Activities row.
         */
        private fun handleHistoryClick(activity: MyPodcastsActivity, v: View) {
            FirebaseHelper().trackEvent(v.context, "avc_library_playlist_history", "")
            ActivityNavigator().openActivity(activity, ActivitiesNameEnum.ActivitiesActivityEnum, null)
        }

        /**
         * Storing "1" keeps the card hidden in later loadGuide calls, because the card shows only
         * for "0".
         */
        private fun handleGuideClose(activity: MyPodcastsActivity, v: View) {
            FirebaseHelper().trackEvent(v.context, "avc_library_guide_close", "")

            AppPreferences(activity).setIsCloseMyPodcastGuide("1")
            activity.guideView.visibility = View.GONE
        }

        /**
         * This screen is finished before the login screen is opened, so back from login does not
         * return here.
         */
        private fun handleDemoRegister(activity: MyPodcastsActivity, v: View) {
            FirebaseHelper().trackEvent(v.context, "avc_library_demo_open_register", "")
            activity.finish()
            ActivityNavigator().openActivity(activity, ActivitiesNameEnum.LoginActivityEnum, null)
        }
        //endregion
    }

}
