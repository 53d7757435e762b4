/*
 * Wraps each screen in a shared base layout that holds a side menu, a bottom navigation bar and a
 * sandbox bar. A subclass calls setContentView with its own layout. The override inflates the base
 * layout, binds every view field, wires the side-menu and tab handlers, and places the screen's
 * layout inside actContent. onResume then resets the tab colors, refreshes the Leitner badge and
 * re-evaluates the premium flag. The server-status icon runs a check: a tap queues two blocking
 * GET requests on a single background thread, and mainHandler posts the result back to show
 * dialogs and update AppConfig.accessor.isPremium. The lateinit view fields are assigned only in
 * setContentView, so a subclass must call it before onResume runs.
 */
package app.home

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.calendar.Header
import app.database.DatabaseHelper
import app.database.EventDatabaseHelper
import app.database.LeitnerDatabase
import app.esl.ApiClient
import app.home2.HomeBannerAdapter
import com.garvodex.base.activities.OrientationActivity
import com.garvodex.base.utils.UiUtils as Message
import com.garvodex.base.utils.ActivitiesNameEnum
import com.garvodex.base.utils.ActivityNavigator
import com.garvodex.base.utils.AppConfig
import com.garvodex.base.utils.DialogHelper
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.PermissionChecker
import com.garvodex.base.utils.UiUtils
import com.garvodex.base.utils.UserManager
import com.smarteist.autoimageslider.SliderAnimations
import com.smarteist.autoimageslider.SliderView
import callbacks.ConfirmCallback
import app.resources.StringIds as AppStrings
import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ViewIds
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Base activity that wraps each screen's layout with the bottom navigation bar and the side menu.
 */
abstract class BaseActivity : AppCompatActivity() {
    /**
     * Stays null until setupServerStatusView stores a view. onResume and updateServerStatusIcon
     * check for null, so screens without a status icon skip those updates.
     */
    private var serverStatusImage: ImageView? = null
    /**
     * Holds -1 until setContentView reads the real orientation. onConfigurationChanged compares
     * against it so that OrientationActivity is launched only when the orientation actually
     * changes.
     */
    private var currentOrientation = -1

    /**
     * These are bound from the base layout in setContentView. They are protected so subclasses can
     * change their visibility or add behavior.
     */
    protected lateinit var sideEap: LinearLayout
    protected lateinit var sidePremium: LinearLayout
    protected lateinit var sideReferral: LinearLayout
    protected lateinit var sideMyAccount: LinearLayout
    protected lateinit var sideCalendar: LinearLayout
    protected lateinit var sideSupport: LinearLayout
    protected lateinit var sideDownloads: LinearLayout
    protected lateinit var sideSetting: LinearLayout
    protected lateinit var sideTermsConditions: LinearLayout
    protected lateinit var navExplore: LinearLayout
    protected lateinit var navProfile: LinearLayout
    protected lateinit var navLeitner: LinearLayout
    protected lateinit var navLearning: LinearLayout
    protected lateinit var navLeaderboard: LinearLayout

    protected lateinit var actContent: RelativeLayout
    protected lateinit var navBarBottom: RelativeLayout
    protected lateinit var sideClose: ImageView
    protected lateinit var navImgHome: ImageView
    protected lateinit var navImgExplore: ImageView
    protected lateinit var navImgProfile: ImageView
    protected lateinit var navTxtHome: TextView
    protected lateinit var navTxtExplore: TextView
    protected lateinit var navTxtProfile: TextView

    /**
     * These views are used only inside this class, by the side-menu setup and by the Leitner
     * badge.
     */
    private lateinit var sideBanner: RelativeLayout
    private lateinit var sideSliderView: SliderView
    private lateinit var sideVersion: TextView
    private lateinit var leitnerBadge: TextView

    /**
     * Used by the failure dialog in getGarvoDexDomain. Confirm repeats the whole server check with
     * the same context and icon, and cancel does nothing.
     */
    class RetryListener(
        private val activity: BaseActivity,
        private val context: Context,
        private val view: ImageView
    ) : ConfirmCallback {
        override fun onConfirm() {
            activity.checkServerAndLoad(context, view)
        }

        override fun onCancel() {
        }
    }

    /**
     * Passed to the success dialog, where neither button should start another check.
     */
    class NoOpRetryListener : ConfirmCallback {
        override fun onConfirm() {
        }

        override fun onCancel() {
        }
    }

    /**
     * Filled with AppConfig.accessor.versionInfo in setupSideMenu, next to the package version
     * name.
     */
    private lateinit var sideBuild: TextView

    /**
     * Called once from setContentView after all side-menu views are bound. It fills the labels,
     * the banner slider and the notification badge, then attaches one click handler per menu item.
     * Every handler closes the menu by hiding sideMenuBase. Profile, referral, settings and
     * downloads first check UserManager().isLoggedOut; when it is true they show the login prompt
     * and return without opening anything.
     */
    private fun setupSideMenu() {
        // If the package lookup throws, the error is logged and version stays empty, so the label
        // reads just "Version:".
        var version = ""
        try {
            val pInfo: PackageInfo =
                packageManager.getPackageInfo(packageName, 0)
            version = pInfo.versionName.toString()
        } catch (e: Exception) {
            FileLogger().logError(e.message, "BaseActivity2", e)
        }

        sideVersion.text = "Version:$version"
        sideBuild.text = AppConfig.accessor.versionInfo

        // The premium item is hidden by default and shown only when needsEslOnboarding returns
        // true for this activity.
        sidePremium.visibility = View.GONE

        if (UserManager().needsEslOnboarding(this)) {
            sidePremium.visibility = View.VISIBLE
        }

        loadSideBanners()

        updateNotificationBadge()

        sideClose.setOnClickListener { view ->
            FirebaseHelper().trackEvent(view.context, "avc_nhome_menu_close", "")
            sideMenuBase.visibility = View.GONE
        }

        // Login state is checked with two separate calls. The profile screen opens only when
        // isLoggedIn is true, so if neither call returns true the menu just closes.
        sideMyProfile.setOnClickListener { view ->
            FirebaseHelper().trackEvent(view.context, "avc_nhome_menu_profile", "")
            sideMenuBase.visibility = View.GONE
            if (UserManager().isLoggedOut(view.context)) {
                DialogHelper().showLoginPrompt(view.context)
                return@setOnClickListener
            }
            if (UserManager().isLoggedIn(view.context)) {
                ActivityNavigator().openActivity(
                    view.context,
                    ActivitiesNameEnum.ProfileMainActivityEnum,
                    null
                )
            }
        }

        sideReferral.setOnClickListener { view ->
            sideMenuBase.visibility = View.GONE
            FirebaseHelper().trackEvent(view.context, "avc_smenu_referral", "")
            if (UserManager().isLoggedOut(view.context)) {
                DialogHelper().showLoginPrompt(view.context)
                return@setOnClickListener
            }
            ActivityNavigator().openActivity(
                view.context, ActivitiesNameEnum.ReferralActivityActivityEnum, null
            )
        }

        // The browser screen gets its URL in the bundle under "url". For a logged-in user with id
        // 42, the URL becomes eapUrl followed by "?avc_id=42". A guest gets the bare eapUrl.
        sideEap.setOnClickListener { view ->
            FirebaseHelper().trackEvent(view.context, "avc_smenu_eap", "")

            sideMenuBase.visibility = View.GONE
            val bundle = Bundle()

            var params = ""
            if (UserManager().isLoggedIn(this@BaseActivity)) {
                params = "?avc_id=" + UserManager().getUserId(this@BaseActivity)
            }
            bundle.putString("url", AppConfig.accessor.eapUrl + params)
            ActivityNavigator().openActivity(view.context, ActivitiesNameEnum.BrowserActivityEnum, bundle)
        }

        sidePremium.setOnClickListener { view ->
            FirebaseHelper().trackEvent(view.context, "avc_smenu_premium", "")

            sideMenuBase.visibility = View.GONE
            ActivityNavigator().openActivity(
                view.context, ActivitiesNameEnum.PlansActivityEnum, null
            )
        }

        sideSetting.setOnClickListener { view ->
            FirebaseHelper().trackEvent(view.context, "avc_nhome_menu_setting", "")
            sideMenuBase.visibility = View.GONE
            if (UserManager().isLoggedOut(view.context)) {
                DialogHelper().showLoginPrompt(view.context)
                return@setOnClickListener
            }
            ActivityNavigator().openActivity(
                view.context, ActivitiesNameEnum.SettingActivityEnum, null
            )
        }
        // After the login gate, the downloads list opens only when PermissionChecker grants
        // permission; otherwise the permission dialog is shown instead.
        sideDownloads.setOnClickListener { view ->
            FirebaseHelper().trackEvent(view.context, "avc_nhome_menu_downloads", "")
            sideMenuBase.visibility = View.GONE
            if (UserManager().isLoggedOut(view.context)) {
                DialogHelper().showLoginPrompt(view.context)
                return@setOnClickListener
            }
            if (PermissionChecker().hasPermission(view.context)) {
                ActivityNavigator().openActivity(
                    view.context, ActivitiesNameEnum.DownloadListActivityEnum, null
                )
            } else {
                DialogHelper().showPermissionDialog(view.context, true)
            }
        }
        // My-account and terms only record the event and close the menu; neither opens a screen.
        sideMyAccount.setOnClickListener { view ->
            FirebaseHelper().trackEvent(view.context, "avc_nhome_menu_myaccount", "")
            sideMenuBase.visibility = View.GONE
        }

        sideCalendar.setOnClickListener { view ->
            FirebaseHelper().trackEvent(view.context, "avc_nhome_menu_calendar", "")
            sideMenuBase.visibility = View.GONE
            ActivityNavigator().openActivity(
                view.context, ActivitiesNameEnum.CalendarActivityEnum, null
            )
        }

        sideTermsConditions.setOnClickListener { view ->
            sideMenuBase.visibility = View.GONE
            FirebaseHelper().trackEvent(view.context, "avc_nhome_menu_terms", "")
        }

        // The notification center opens with no login check, unlike profile or settings.
        sideBarNotification.setOnClickListener { view ->
            sideMenuBase.visibility = View.GONE
            FirebaseHelper().trackEvent(view.context, "avc_nhome_menu_notif", "")
            ActivityNavigator().openActivity(
                view.context, ActivitiesNameEnum.NotificationCenterActivityEnum, null
            )
        }

        // Tapping the dimmed area outside the menu closes it without tracking an event.
        sideMenuOut.setOnClickListener {
            sideMenuBase.visibility = View.GONE
        }

        sideSupport.setOnClickListener { view ->
            FirebaseHelper().trackEvent(view.context, "avc_nhome_menu_support", "")
            sideMenuBase.visibility = View.GONE
            ActivityNavigator().openActivity(
                view.context, ActivitiesNameEnum.SupportActivityEnum, null
            )
        }
    }

    /**
     * Fills the side menu banner slider.
     */
    private fun loadSideBanners() {
        // Any exception while loading banners is logged and hides the banner area, so a failure
        // never leaves an empty slider visible.
        try {
            val adapter = HomeBannerAdapter(this)
            // Each banner returned by UiUtils().loadHomeBanners is copied into the adapter in
            // order; the adapter's count then decides how the slider is set up.
            val banners = UiUtils().loadHomeBanners(this)
            for (banner in banners) {
                adapter.addBanner(banner)
            }
            if (adapter.count > 0) {
                sideBanner.visibility = View.VISIBLE

                // Only two or more banners get the animated slider setup. A single banner goes
                // through setSliderAdapter(adapter, false).
                if (adapter.count > 1) {
                    sideSliderView.setSliderAdapter(adapter)
                    sideSliderView.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION)
                    sideSliderView.startAutoCycle()
                } else {
                    sideSliderView.setSliderAdapter(adapter, false)
                }
            } else {
                // With no banners the whole banner container is removed from the layout rather
                // than left blank.
                sideBanner.visibility = View.GONE
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "BaseActivity1", e)
            sideBanner.visibility = View.GONE
        }
    }

    protected lateinit var sideBarNotification: LinearLayout
    protected lateinit var sideBarNotificationBadge: TextView
    protected lateinit var sideMyProfile: LinearLayout

    /**
     * Shows the unread notification count in the side menu.
     */
    private fun updateNotificationBadge() {
        // The unread count is read again on every call. setupSideMenu and openSideMenu both call
        // this, so the badge is current each time the menu opens. For example, a count of 3 shows
        // "3", while 0 or less hides the badge.
        val unreadCount: Int = EventDatabaseHelper().getUnreadCount(this)
        if (unreadCount > 0) {
            sideBarNotificationBadge.visibility = View.VISIBLE
            sideBarNotificationBadge.text = unreadCount.toString()
        } else {
            sideBarNotificationBadge.visibility = View.GONE
        }
    }

    /**
     * Remembers the icon so onResume and updateServerStatusIcon can toggle it later. The icon is
     * hidden while AppConfig.accessor.isPremium is true, and a tap runs checkServerAndLoad with
     * the given context.
     */
    protected fun setupServerStatusView(context: Context, view: ImageView) {
        this.serverStatusImage = view

        if (AppConfig.accessor.isPremium) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
        }
        view.setOnClickListener { v: View? ->
            checkServerAndLoad(
                context,
                view
            )
        }
    }

    /**
     * A single worker thread runs server checks one at a time in submission order. shutdown in
     * onDestroy lets a check already queued finish but accepts no new ones.
     */
    private val backgroundExecutor: ExecutorService =
        Executors.newSingleThreadExecutor()
    /**
     * Results are posted to the main looper because dialogs and view visibility must be changed on
     * the UI thread.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    override fun onDestroy() {
        backgroundExecutor.shutdown()
        super.onDestroy()
    }

    /**
     * Shows the loading dialog first. When the network is available, the blocking requests go to
     * the executor and the loading dialog is hidden later, in the posted result block. When
     * offline, the dialog is hidden at once and a retry dialog is shown; its confirm calls this
     * method again, so each retry repeats the network test.
     */
    private fun checkServerAndLoad(context: Context, view: ImageView) {
        DialogHelper().showLoading(context)
        if (ApiClient().isNetworkAvailable(context)) {
            backgroundExecutor.execute(Runnable {
                getGarvoDexDomain(
                    context,
                    view
                )
            })
        } else {
            DialogHelper().hideLoading()
            DialogHelper().showConfirmDialog(
                this,
                true,
                context.getString(AppStrings.healthCheckTitle),
                context.getString(AppStrings.healthCheckMessage),
                context.getString(AppStrings.retryLabel),
                "",
                true,
                true,
                object : ConfirmCallback {
                    override fun onConfirm() {
                        checkServerAndLoad(context, view)
                    }

                    override fun onCancel() {
                    }
                })
        }
    }

    /**
     * Runs on the executor thread and performs two blocking requests in sequence: a health check
     * with a bearer token, then a fetch of the CDN check path. The two response strings are
     * captured by the block posted to mainHandler, which treats an empty response as a failure.
     */
    private fun getGarvoDexDomain(context: Context, view: ImageView) {
        var data: String
        var dbHeaders: MutableList<Header> = ArrayList<Header>()
        // The Authorization header carries the bearer token read from DatabaseHelper, and it is
        // sent only with the health-check request.
        dbHeaders.add(Header("Authorization", DatabaseHelper().getBearerToken(context)))
        FileLogger().logMessage("recheckAPIHealthCheck", "load_time")

        data = ApiClient().executeRequest(
            context,
            null,
            null,
            dbHeaders,
            "GET",
            ApiClient().getBaseUrl(context) + "v3/health_check"
        )

        // A fresh empty list replaces the first one, so the CDN request goes out with no
        // Authorization header.
        dbHeaders = ArrayList<Header>()

        FileLogger().logMessage("recheckGetGarvoDexCDN", "load_time")

        // This request uses the cached base URL, not getBaseUrl, combined with the configured CDN
        // check path.
        val data2 = ApiClient().executeRequest(
            context,
            null,
            null,
            dbHeaders,
            "GET",
            ApiClient().getCachedBaseUrl(context) + AppConfig.accessor.cdnCheckXmlPath
        )

        // Inside this block, this refers to the activity, which is what the dialogs receive as
        // their host.
        mainHandler.post {
            DialogHelper().hideLoading()
            // Success needs both responses to be non-empty. It sets the premium flag, hides the
            // status icon, and shows a toast plus an information dialog. If either response is
            // empty, the retry dialog is shown instead and the flag is left unchanged.
            if (data.length > 0 && data2.length > 0) {
                AppConfig.accessor.isPremium = true

                FileLogger().logMessage(AppConfig.accessor.isPremium.toString(), "SERVER-STATUS")

                view.visibility = View.GONE
                Message().showToast(context, context.getString(AppStrings.healthCheckOk))
                DialogHelper().showConfirmDialog(
                    this,
                    true,
                    context.getString(AppStrings.healthCheckOk),
                    context.getString(AppStrings.healthCheckMessage),
                    "",
                    "",
                    true,
                    true,
                    NoOpRetryListener()
                )
            } else {
                DialogHelper().showConfirmDialog(
                    this,
                    true,
                    context.getString(AppStrings.healthCheckTitle),
                    context.getString(AppStrings.healthCheckMessage),
                    context.getString(AppStrings.retryLabel),
                    "",
                    true,
                    true,
                    RetryListener(this, context, view)
                )
            }
        }
    }

    protected fun onNavTapped() {
    }

    protected lateinit var bgPattern: ImageView

    protected lateinit var llSandbox: LinearLayout
    protected lateinit var home: LinearLayout

    /**
     * Runs on every return to the screen. The background pattern and sandbox bar are hidden first,
     * and the sandbox bar reappears only when the config asks for it. Then updateNavColors paints
     * all six tabs inactive, so a subclass that wants its own tab highlighted must recolor it
     * after super.onResume. Otherwise a tap on that tab opens the screen again.
     */
    override fun onResume() {
        super.onResume()

        try {
            bgPattern.visibility = View.GONE
            llSandbox.visibility = View.GONE
            val config = AppConfig.accessor.config
            // With no config object, config?.sandbox is null and equals("true") is false, so the
            // sandbox bar stays hidden. It shows only for the exact string "true".
            if (config?.sandbox.equals("true")) {
                llSandbox.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "BaseActivity3", e)
        }

        FileLogger().logMessage(AppConfig.accessor.isPremium.toString(), "SERVER-STATUS")
        DialogHelper().checkForUpdates(this)

        // Without the permission, an earlier successful server check is undone: the premium flag
        // is cleared and the status icon is shown again if one was registered.
        if (!PermissionChecker().hasPermission(this)) {
            if (AppConfig.accessor.isPremium) {
                AppConfig.accessor.isPremium = false
                if (serverStatusImage != null) {
                    serverStatusImage!!.visibility = View.VISIBLE
                }
            }
        }

        updateNavColors()

        updateLeitnerBadge()
    }

    /**
     * Each tab compares its label's current text color with activeNav resolved against the current
     * theme, and navigates only when they differ. As a result, tapping the tab whose label is
     * painted active does nothing. The home tab listens on the home container.
     */
    private fun setupNavClicks() {
        home.setOnClickListener { view ->
            onNavTapped()
            if (navTxtHome.getCurrentTextColor() != ResourcesCompat.getColor(
                    resources,
                    ColorIds.activeNav,
                    theme
                )
            ) {
                ActivityNavigator().openActivity(
                    view.context, ActivitiesNameEnum.HomeActivityEnum, null
                )
            }
        }

        navLeitner.setOnClickListener { view ->
            onNavTapped()
            if (navTxtLeitner.getCurrentTextColor() != ResourcesCompat.getColor(
                    resources,
                    ColorIds.activeNav,
                    theme
                )
            ) {
                ActivityNavigator().openActivity(
                    view.context, ActivitiesNameEnum.LeitnerActivityEnum, null
                )
            }
        }

        navLearning.setOnClickListener { view ->
            onNavTapped()
            if (navTxtLearning.getCurrentTextColor() != ResourcesCompat.getColor(
                    resources,
                    ColorIds.activeNav,
                    theme
                )
            ) {
                ActivityNavigator().openActivity(
                    view.context, ActivitiesNameEnum.CalendarActivityEnum, null
                )
            }
        }

        navLeaderboard.setOnClickListener { view ->
            onNavTapped()
            if (navTxtLeaderboard.getCurrentTextColor() != ResourcesCompat.getColor(
                    resources,
                    ColorIds.activeNav,
                    theme
                )
            ) {
                ActivityNavigator().openActivity(
                    view.context, ActivitiesNameEnum.CalendarActivityEnum, null
                )
            }
        }

        navExplore.setOnClickListener { view ->
            onNavTapped()
            if (navTxtExplore.getCurrentTextColor() != ResourcesCompat.getColor(
                    resources,
                    ColorIds.activeNav,
                    theme
                )
            ) {
                ActivityNavigator().openActivity(
                    view.context, ActivitiesNameEnum.ExploreActivityEnum, null
                )
            }
        }

        navProfile.setOnClickListener { view ->
            onNavTapped()
            if (navTxtProfile.getCurrentTextColor() != ResourcesCompat.getColor(
                    resources,
                    ColorIds.activeNav,
                    theme
                )
            ) {
                ActivityNavigator().openActivity(
                    view.context, ActivitiesNameEnum.ProfileMainActivityEnum, null
                )
            }
        }
    }

    protected lateinit var navImgLeitner: ImageView
    protected lateinit var navTxtLeitner: TextView
    protected lateinit var navImgLearning: ImageView
    protected lateinit var navTxtLearning: TextView
    protected lateinit var navImgLeaderboard: ImageView
    protected lateinit var navTxtLeaderboard: TextView

    protected lateinit var mainLayout: LinearLayout
    protected lateinit var fullLayout: LinearLayout

    /**
     * GONE removes the bar from layout, so the content area can use its space.
     */
    protected fun hideNavBar() {
        navBarBottom.visibility = View.GONE
    }

    protected fun showNavBar() {
        navBarBottom.visibility = View.VISIBLE
    }

    /**
     * Replaces the normal content setup. Views are bound first because setupSideMenu and
     * setupNavClicks dereference them. Next, the screen's layout is inflated into actContent, and
     * only then does fullLayout become the activity's content. After that, the orientation is
     * recorded and a back-press callback is registered.
     */
    override fun setContentView(layoutResId: Int) {
        // setNavigationBarContrastEnforced exists only from API 29 (Q), hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.window.setNavigationBarContrastEnforced(false)
        }
        this.enableEdgeToEdge()

        // The base layout is inflated with no parent; it becomes the root view when
        // super.setContentView(fullLayout) runs below.
        this.fullLayout = layoutInflater.inflate(LayoutIds.baseLayout, null) as LinearLayout

        this.actContent = fullLayout.findViewById<View>(ViewIds.actContent) as RelativeLayout
        mainLayout = fullLayout.findViewById<View>(ViewIds.mainLayout) as LinearLayout

        this.home = fullLayout.findViewById<View>(ViewIds.home) as LinearLayout
        this.llSandbox = fullLayout.findViewById<View>(ViewIds.llSandbox) as LinearLayout
        this.llPageGuide = fullLayout.findViewById<View>(ViewIds.llPageGuide) as LinearLayout
        this.llContainer = fullLayout.findViewById<LinearLayout>(ViewIds.llContainer)
        this.bgPattern = fullLayout.findViewById<ImageView>(ViewIds.bgPattern)

        this.sideMenuOut = fullLayout.findViewById<View>(ViewIds.sideMenuOut)
        this.sideMenuBase = fullLayout.findViewById<RelativeLayout>(ViewIds.sideMenuBase)
        this.sideLabel = fullLayout.findViewById<TextView>(ViewIds.sideLabel)
        this.sideBarNotification =
            fullLayout.findViewById<LinearLayout>(ViewIds.sideBarNotification)
        this.sideBarNotificationBadge =
            fullLayout.findViewById<TextView>(ViewIds.sideBarNotificationBadge)
        sideMyProfile = fullLayout.findViewById<LinearLayout>(ViewIds.sideMyProfile)
        this.sideMyAccount = fullLayout.findViewById<LinearLayout>(ViewIds.sideMyAccount)

        this.sideCalendar = fullLayout.findViewById<LinearLayout>(ViewIds.sideCalendar)
        this.sideSupport = fullLayout.findViewById<LinearLayout>(ViewIds.sideSupport)

        this.sideDownloads = fullLayout.findViewById<LinearLayout>(ViewIds.sideDownloads)
        this.sideReferral = fullLayout.findViewById<LinearLayout>(ViewIds.sideReferral)

        this.sideEap = fullLayout.findViewById<LinearLayout>(ViewIds.sideEap)
        this.sidePremium = fullLayout.findViewById<LinearLayout>(ViewIds.sidePremium)

        this.sideSetting = fullLayout.findViewById<LinearLayout>(ViewIds.sideSetting)
        this.sideTermsConditions =
            fullLayout.findViewById<LinearLayout>(ViewIds.sideTermsConditions)

        this.sideBanner = fullLayout.findViewById<RelativeLayout>(ViewIds.sideBanner)
        this.sideSliderView = fullLayout.findViewById<SliderView>(ViewIds.sideSliderView)
        this.sideVersion = fullLayout.findViewById<TextView>(ViewIds.sideVersion)
        this.sideClose = fullLayout.findViewById<ImageView>(ViewIds.sideClose)
        this.sideBuild = fullLayout.findViewById<TextView>(ViewIds.sideBuild)

        this.bottomNavHolder = fullLayout.findViewById<View>(ViewIds.bottomNavHolder)

        this.navTxtHome = fullLayout.findViewById<TextView>(ViewIds.navTxtHome)
        this.navImgHome = fullLayout.findViewById<ImageView>(ViewIds.navImgHome)

        this.navExplore = fullLayout.findViewById<LinearLayout>(ViewIds.navExplore)
        this.navTxtExplore = fullLayout.findViewById<TextView>(ViewIds.navTxtExplore)
        this.navImgExplore = fullLayout.findViewById<ImageView>(ViewIds.navImgExplore)

        this.navProfile = fullLayout.findViewById<LinearLayout>(ViewIds.navProfile)
        this.navTxtProfile = fullLayout.findViewById<TextView>(ViewIds.navTxtProfile)
        this.navImgProfile = fullLayout.findViewById<ImageView>(ViewIds.navImgProfile)

        this.navLeitner = fullLayout.findViewById<LinearLayout>(ViewIds.navLeitner)
        this.navTxtLeitner = fullLayout.findViewById<TextView>(ViewIds.navTxtLeitner)
        this.leitnerBadge = fullLayout.findViewById<TextView>(ViewIds.leitnerBadge)
        this.navImgLeitner = fullLayout.findViewById<ImageView>(ViewIds.navImgLeitner)

        this.navLearning = fullLayout.findViewById<LinearLayout>(ViewIds.navLearning)
        this.navTxtLearning = fullLayout.findViewById<TextView>(ViewIds.navTxtLearning)
        this.navImgLearning = fullLayout.findViewById<ImageView>(ViewIds.navImgLearning)

        this.navLeaderboard = fullLayout.findViewById<LinearLayout>(ViewIds.navLeaderboard)
        this.navTxtLeaderboard = fullLayout.findViewById<TextView>(ViewIds.navTxtLeaderboard)
        this.navImgLeaderboard = fullLayout.findViewById<ImageView>(ViewIds.navImgLeaderboard)

        this.navBarBottom = fullLayout.findViewById<RelativeLayout>(ViewIds.navBarBottom)

        setupSideMenu()

        setupNavClicks()
        // attachToRoot is true, so the screen's views become children of actContent inside the
        // base layout rather than a separate root.
        layoutInflater.inflate(layoutResId, actContent, true)

        super.setContentView(fullLayout)

        // Starting in any orientation other than portrait immediately opens OrientationActivity on
        // top of this screen.
        currentOrientation = resources.configuration.orientation
        if (currentOrientation != Configuration.ORIENTATION_PORTRAIT) {
            val fullScreen =
                Intent(
                    this,
                    OrientationActivity::class.java
                )
            startActivity(fullScreen)
        }

        // Back first closes an open side menu. Otherwise the callback disables itself and
        // re-dispatches, so the next registered callback or the default back behavior handles the
        // press.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (sideMenuBase.visibility == View.VISIBLE) {
                    sideMenuBase.visibility = View.GONE
                } else {
                    this.isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    protected lateinit var bottomNavHolder: View
    protected lateinit var sideMenuBase: RelativeLayout
    protected lateinit var sideMenuOut: View
    protected lateinit var sideLabel: TextView
    protected lateinit var llPageGuide: LinearLayout
    protected lateinit var llContainer: LinearLayout
    /**
     * Records the menu event, shows the menu, and refreshes the unread badge so the count is
     * current on each opening.
     */
    protected fun openSideMenu() {
        FirebaseHelper().trackEvent(this, "avc_nhome_menu", "")
        sideMenuBase.visibility = View.VISIBLE
        updateNotificationBadge()
    }


    /**
     * OrientationActivity is started only on a change into a non-portrait orientation. Returning
     * to portrait just updates currentOrientation. Repeated events with the same orientation do
     * nothing.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        val newOrientation = newConfig.orientation
        if (newOrientation != currentOrientation) {
            currentOrientation = newOrientation
            if (newOrientation != Configuration.ORIENTATION_PORTRAIT) {
                // when no landscape
                val fullScreen =
                    Intent(
                        this,
                        OrientationActivity::class.java
                    )
                startActivity(fullScreen)
            }
        }
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Does nothing until setupServerStatusView has stored an icon. After that it mirrors the
     * premium flag: hidden when true, visible when false. Any exception is logged.
     */
    protected fun updateServerStatusIcon() {
        try {
            if (serverStatusImage != null) {
                if (AppConfig.accessor.isPremium) {
                    if (serverStatusImage != null) {
                        serverStatusImage!!.visibility = View.GONE
                    }
                } else {
                    if (serverStatusImage != null) {
                        serverStatusImage!!.visibility = View.VISIBLE
                    }
                }
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "BaseActivity4", e)
        }
    }

    /**
     * Resets all six tabs to the inactive text color and their default icons. The click handlers
     * in setupNavClicks read these colors to decide whether a tap should navigate.
     */
    private fun updateNavColors() {
        this.navTxtHome.setTextColor(ContextCompat.getColor(this, ColorIds.inactiveNav))
        this.navImgHome.setImageResource(DrawableIds.navHome)

        this.navTxtExplore.setTextColor(ContextCompat.getColor(this, ColorIds.inactiveNav))
        this.navImgExplore.setImageResource(DrawableIds.navExplore)

        this.navTxtLeitner.setTextColor(ContextCompat.getColor(this, ColorIds.inactiveNav))
        this.navImgLeitner.setImageResource(DrawableIds.navLeitner)

        this.navTxtLearning.setTextColor(ContextCompat.getColor(this, ColorIds.inactiveNav))
        this.navImgLearning.setImageResource(DrawableIds.navLearning)

        this.navTxtLeaderboard.setTextColor(ContextCompat.getColor(this, ColorIds.inactiveNav))
        this.navImgLeaderboard.setImageResource(DrawableIds.navLeaderboard)

        this.navTxtProfile.setTextColor(ContextCompat.getColor(this, ColorIds.inactiveNav))
        this.navImgProfile.setImageResource(DrawableIds.navProfile)
    }

    /**
     * Shows the number of due Leitner cards on the bottom bar.
     */
    protected fun updateLeitnerBadge() {
        // The badge is hidden first and shown only for a positive due count. For example, 12 due
        // cards set the text to toPersianDigits("12").
        val dueCount: Int = LeitnerDatabase().countDueCards(this)
        leitnerBadge.visibility = View.GONE
        if (dueCount > 0) {
            leitnerBadge.text = UiUtils().toPersianDigits(dueCount.toString())
            leitnerBadge.visibility = View.VISIBLE
        }
    }
}
