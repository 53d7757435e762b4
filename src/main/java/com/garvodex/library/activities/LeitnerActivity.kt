/*
 * Shows the Leitner dashboard: total, done and in-process counts, per-box counts and cards due
 * today. It also has buttons to review, add cards, list all cards and reach downloads. Every
 * onResume rereads all counts from LeitnerDatabase and restyles the toolbar. The add sheet also
 * triggers a recount when it reports that it was dismissed. Opening and leaving the screen are
 * both sent as analytics events.
 */
package com.garvodex.library.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import com.garvodex.base.utils.ActivitiesNameEnum
import com.garvodex.base.utils.ActivityNavigator
import com.garvodex.base.utils.AppConfig
import com.garvodex.base.utils.DialogHelper
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.PermissionChecker
import com.garvodex.base.utils.UiUtils
import com.garvodex.base.utils.UserManager
import app.resources.ColorIds
import app.resources.DrawableIds
import app.database.DatabaseDownloadHelper
import app.database.EventDatabaseHelper
import app.database.LeitnerDatabase
import app.home.BaseActivity
import app.resources.LayoutIds
import app.resources.ViewIds
import app.sheets.LeitnerAddDialog

class LeitnerActivity : BaseActivity() {

    private lateinit var sideMenu: ImageButton
    private lateinit var download: ImageButton
    private lateinit var notificationBadge: TextView

    private lateinit var goReview: TextView
    private lateinit var moreLeitner: TextView

    // Stats
    private lateinit var total: TextView
    private lateinit var inDone: TextView
    private lateinit var inProcess: TextView

    // Box counters
    private lateinit var box1: TextView
    private lateinit var box2: TextView
    private lateinit var box3: TextView
    private lateinit var box4: TextView
    private lateinit var box5: TextView
    private lateinit var today: TextView
    private lateinit var goNew: TextView

    /**
     * Kept so that registerBackHandler can remove the previous callback before adding a new one on
     * each resume.
     */
    private var backCallback: OnBackPressedCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityLeitner)

        // Bind views
        sideMenu = findViewById(ViewIds.sideMenu)
        download = findViewById(ViewIds.download)
        notificationBadge = findViewById(ViewIds.notificationBadge)
        inProcess = findViewById(ViewIds.inProcess)
        inDone = findViewById(ViewIds.inDone)
        total = findViewById(ViewIds.total)
        box1 = findViewById(ViewIds.box1)
        box2 = findViewById(ViewIds.box2)
        box3 = findViewById(ViewIds.box3)
        box4 = findViewById(ViewIds.box4)
        box5 = findViewById(ViewIds.box5)
        today = findViewById(ViewIds.today)
        goReview = findViewById(ViewIds.goReview)
        goNew = findViewById(ViewIds.goNew)
        moreLeitner = findViewById(ViewIds.moreLeitner)

        // Side menu
        sideMenu.setOnClickListener { openSideMenu() }
        // Download
        download.setOnClickListener { view ->
            if (UserManager().isLoggedOut(view.context)) {
                val helper = DialogHelper()
                helper.showLoginDialog(view.context)
            } else {
                // Downloads open only for premium users who have the permission. A logged-out user
                // gets the login dialog first, and every other case gets the premium prompt.
                if (AppConfig.isPremium && PermissionChecker().hasPermission(view.context)) {
                    val navigator = ActivityNavigator()
                    navigator.openActivity(
                        view.context,
                        ActivitiesNameEnum.DownloadListActivityEnum, null
                    )
                } else {
                    val helper = DialogHelper()
                    helper.showPremiumPrompt(view.context, true)
                }
            }
        }
        // Review button: opens LeitnerReviewActivity when cards are due
        goReview.setOnClickListener {
            // With nothing due, the tap does nothing; updateStats dims the button to half alpha to
            // show this.
            if (LeitnerDatabase().countDueCards(this) > 0) {
                startActivity(Intent(this, LeitnerReviewActivity::class.java))
            }
        }

        // Opens LeitnerAllActivity
        moreLeitner.setOnClickListener { openAllLeitner() }

        goNew.setOnClickListener {
            val sheet = LeitnerAddDialog("", "")
            sheet.show(supportFragmentManager, "infoBottomSheet")
            // The listener is set again on each tap. FragmentManager keeps one listener per
            // request key, so setting it again replaces the old one instead of adding another. The
            // refresh runs only if the sheet sends a result under this key.
            supportFragmentManager.setFragmentResultListener(
                "leitner_add_dismissed",
                this
            ) { _, _ ->
                // Refresh UI after dialog closes
                onAddDismissed()
            }
        }

        // Sent once per creation, not on each resume.
        FirebaseHelper().trackEvent(this, "avc_leitner_open", "")
    }

    override fun onResume() {
        super.onResume()
        val linearServer = findViewById<ImageView>(ViewIds.serverStatus)
        setupServerStatusView(this, linearServer)
        val top = findViewById<View>(ViewIds.leitnerHeader)
        UiUtils().applyBottomBarInsets(this, top, llContainer, bottomNavHolder)
        // The toolbar views are looked up by id each time. The title color, a 30 by 30 dp icon
        // size and the Leitner icon are applied on every resume.
        toolbarTitle().setTextColor(
            ContextCompat.getColor(
                this,
                ColorIds.toolbarTitle
            )
        )
        toolbarIcon().layoutParams = LinearLayout.LayoutParams(
            UiUtils().dpToPx(30, this),
            UiUtils().dpToPx(30, this)
        )
        toolbarIcon().setImageResource(DrawableIds.icLeitner)
        // Back handling is registered again before the counts refresh; the earlier callback is
        // removed first, so resumes never stack callbacks.
        registerBackHandler()
        updateDownloadVisibility()
        updateNotificationBadge()
        updateStats()
    }

    private fun onAddDismissed() {
        // Refresh the Leitner stats
        updateStats()
    }

    /**
     * The in-process count is derived as all minus done: for example, 40 cards with 15 done shows
     * 25. Every stat passes through toPersianDigits before display.
     */
    private fun updateStats() {
        val allCards = LeitnerDatabase().countAllCards(this)
        val doneCards = LeitnerDatabase().countDoneCards(this)
        total.text = UiUtils().toPersianDigits(allCards.toString())
        inDone.text = UiUtils().toPersianDigits(doneCards.toString())
        inProcess.text = UiUtils().toPersianDigits((allCards - doneCards).toString())
        val boxCounts = LeitnerDatabase().getBoxCounts(this) // keyed by box: 1,2,4,8,16
        // A box missing from the map shows 0. box3 reads key 4 and box5 reads key 16, so a map of
        // {1=3, 4=2} shows 3, 0, 2, 0, 0.
        box1.text = UiUtils().toPersianDigits((boxCounts[1] ?: 0).toString())
        box2.text = UiUtils().toPersianDigits((boxCounts[2] ?: 0).toString())
        box3.text = UiUtils().toPersianDigits((boxCounts[4] ?: 0).toString())
        box4.text = UiUtils().toPersianDigits((boxCounts[8] ?: 0).toString())
        box5.text = UiUtils().toPersianDigits((boxCounts[16] ?: 0).toString())
        // The due count sets both today's number and the dimming of the review button.
        today.text = UiUtils().toPersianDigits(LeitnerDatabase().countDueCards(this).toString())
        if (LeitnerDatabase().countDueCards(this) == 0) {
            goReview.alpha = 0.5f
        } else {
            goReview.alpha = 1f
        }
    }

    private fun updateDownloadVisibility() {
        // Hidden first, so it stays hidden if the queue count throws. It is shown only when at
        // least one item is queued.
        download.visibility = android.view.View.GONE
        try {
            if (DatabaseDownloadHelper().getQueuedCount(this) > 0) {
                download.visibility = android.view.View.VISIBLE
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "MyPodcastsActivity4", e)
        }
    }

    private fun updateNotificationBadge() {
        val unseen = EventDatabaseHelper().getUnreadCount(this)
        // The badge shows the unread number as plain toString output, without the digit conversion
        // used for the stats.
        if (unseen > 0) {
            notificationBadge.visibility = android.view.View.VISIBLE
            notificationBadge.text = unseen.toString()
        } else {
            notificationBadge.visibility = android.view.View.GONE
        }
    }

    private fun registerBackHandler() {
        backCallback?.remove()
        // Enabled from the start. As the latest callback added, it handles back by sending an
        // analytics event and then finishing.
        backCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                FirebaseHelper().trackEvent(
                    this@LeitnerActivity,
                    "avc_leitner_back",
                    ""
                )
                finish()
            }
        }
        // Added with this activity as lifecycle owner, so the dispatcher drops it when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, backCallback!!)
    }

    /**
     * Looked up by id on each call rather than cached.
     */
    private fun toolbarTitle(): TextView = findViewById(ViewIds.toolbarTitle)

    private fun toolbarIcon(): ImageView = findViewById(ViewIds.toolbarIcon)

    private fun openAllLeitner() {
        startActivity(Intent(this, LeitnerAllActivity::class.java))
    }
}
