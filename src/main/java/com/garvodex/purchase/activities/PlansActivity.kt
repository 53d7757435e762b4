/*
 * Lists subscription plans, optionally priced with a discount code, and routes the user to a
 * feedback screen on back. onResume first takes over any code left in the static pendingMagicCode.
 * loadPlans then checks login, shows a loader and fetches plans on the executor. The reply is
 * posted to the main looper, parsed, given a default selection, narrowed once by the static
 * planFilter and handed to PlansAdapter. Applying a code in the discount sheet stores it and
 * reloads, so later fetches use the discounted call. bindViews also fills clientId from the device
 * id or, failing that, from the stored bearer token.
 */
package com.garvodex.purchase.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.auth0.android.jwt.JWT
import com.garvodex.base.model.Plan
import com.garvodex.base.utils.ActivitiesNameEnum
import com.garvodex.base.utils.ActivityNavigator
import com.garvodex.base.utils.AppConfig
import com.garvodex.base.utils.AppPreferences
import com.garvodex.base.utils.ConfigHandler
import com.garvodex.base.utils.Connection
import com.garvodex.base.utils.DialogHelper
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.UiUtils
import com.garvodex.base.utils.UserManager
import app.home.BaseActivity
import app.database.DatabaseHelper
import listeners.DialogCallback
import app.discount.DiscountCodeSheet
import checkout.DiscountCallback
import app.billing.BillingPlans
import app.ui.PlansAdapter
import repository.PlanFetcher
import app.resources.StringIds as CurrencyStrings
import app.resources.LayoutIds
import app.resources.ViewIds
import java.util.concurrent.ExecutorService
import threading.newIdleEndingExecutor

/**
 * PlansActivity – Subscription plan selection screen.
 */
class PlansActivity : BaseActivity() {

    // --- Views ---
    private  lateinit var mainBack: ImageButton
    private  lateinit var recyclerView: RecyclerView
    private  lateinit var buyLatter: TextView
    private  lateinit var subs: TextView
    private  lateinit var llMagicCode: LinearLayout
    private  lateinit var magicCode: TextView
    private  lateinit var goSupport: ImageView

    // --- State ---
    private var selectedMagicCode: String = ""
    /**
     * Filled on the main thread by onPlansLoaded; reading it before the first successful parse
     * throws, since it is lateinit.
     */
    private  lateinit var plans: List<Plan>

    /**
     * Device id, or else the bearer token's subject without its "sms|" prefix; it stays empty if
     * neither yields a value.
     */
    private lateinit var clientId: String

    companion object {
        /**
         * Code handed in before this screen resumes; onResume moves it into selectedMagicCode and
         * clears it so it applies once.
         */
        private var pendingMagicCode: String = ""
        /**
         * Static slot, read and written through the two accessors, that outlives any single
         * activity instance.
         */
        private var selectedPlan: Plan?=  null
        fun getSelectedPlan(): Plan?  {
            return selectedPlan
        }

        /**
         * Name fragment used once to preselect a plan. onPlansLoaded clears it only after the
         * adapter is set, so a failed parse keeps it for the retry.
         */
        private var planFilter: String = ""

        fun setPlanFilter(plan: String) {
            planFilter = plan
        }
        fun setPendingMagicCode(magicCode: String) {
            pendingMagicCode = magicCode
        }
        // --------------------------------------------------------------------------
        // Public accessors for companion helpers
        // --------------------------------------------------------------------------

         fun setSelectedPlan(plan: Plan?) {
            selectedPlan = plan
        }

         /**
          * Lets companion helpers write the activity's private code; an empty value selects the
          * plain fetch in fetchPlansInBackground.
          */
         fun setSelectedMagicCode(activity: PlansActivity, code: String) {
            activity.selectedMagicCode = code
        }

        fun getMagicCodeView(activity: PlansActivity): TextView = activity.magicCode

        /**
         * The system back key takes the same route as the on-screen back button.
         */
        fun handleBackPress(activity: PlansActivity) {
            activity.exitToFeedback()
        }

        // --------------------------------------------------------------------------
        // Private helpers
        // --------------------------------------------------------------------------

        private  fun openCrispChat(view: View) {
            // Opens the support chat screen using the clicked view's context.
            ActivityNavigator().openActivity(view!!.context, ActivitiesNameEnum.CrispActivityEnum, null)
        }

        private  fun onBackClicked(activity: PlansActivity,view: View) {
            activity.exitToFeedback()
        }

        private  fun openMagicCodeDialog(activity: PlansActivity,view: View) {
            // The callback runs when the user applies a code in the sheet; the code is not
            // validated here, and the discounted fetch receives it as entered.
            val sheet = DiscountCodeSheet(object : DiscountCallback {
                override fun onApplyDiscount(code: String) {
                    FirebaseHelper().trackEvent(view!!.context, "avc_checkout_discount_submit","")
                    setSelectedMagicCode(activity,code)
                    val magicCode = activity.getString(CurrencyStrings.discountCode) + " : " + code
                    getMagicCodeView(activity) .text = magicCode
                    // Reloading now uses fetchDiscountedPlans because selectedMagicCode is
                    // non-empty.
                    reloadPlans(activity)
                }

            })

            sheet.show(activity.supportFragmentManager, "addOffCode")
        }

         fun reloadPlans(activity:PlansActivity) {
            activity. loadPlans()
        }

        /**
         * Runs on the executor thread; each fetcher returns the server reply as a string.
         */
        private  fun fetchPlansInBackground(activity: PlansActivity) {
            val res: String = if (activity.selectedMagicCode.length == 0) {
                PlanFetcher().fetchPlans(activity)
            } else {
                PlanFetcher().fetchDiscountedPlans(activity, activity.selectedMagicCode)
            }
            // The result goes back through mainHandler because parsing updates the recycler
            // adapter and dialogs.
            activity.mainHandler.post { onPlansLoaded(activity,res) }
        }
        /**
         * Hides the loader from loadPlans before parsing, so it also disappears when parsing fails
         * and the error dialog opens.
         */
        private  fun onPlansLoaded(activity: PlansActivity,res: String) {
            DialogHelper().hideLoader()
            try {
                activity.plans = BillingPlans().parsePlans(activity,res)
                // Default: the first plan is marked selected; an empty list leaves nothing
                // selected.
                if (activity.plans.isNotEmpty()) {
                    activity.plans[0].isSelected = true
                }
                // Sync selected plan from filter if provided
                if (planFilter.contentEquals("purchase_6m")) {
                    // Scans in order, unselecting each plan until the first whose name contains
                    // "6m". Example: names 1m, 3m, 6m end as false, false, true. With no match,
                    // every plan ends unselected, including the default first one. Plans after a
                    // match keep their parsed flag.
                    for (i in activity.plans.indices) {
                        if (activity.plans[i].name!!.contains("6m")) {
                            activity.plans[i].isSelected = true
                            break
                        } else activity.plans[i].isSelected = false
                    }
                } else if (planFilter.length > 0) {
                    // The same scan for any other filter, matching the filter text itself, so "3m"
                    // selects the first name containing "3m".
                    for (i in activity.plans.indices) {
                        if (activity.plans[i].name!!.contains(planFilter)) {
                            activity.plans[i].isSelected = true
                            break
                        } else activity.plans[i].isSelected = false
                    }
                }
                activity.recyclerView.adapter = PlansAdapter(activity, activity.plans, activity.selectedMagicCode)
                planFilter = ""
            } catch (e: Exception) {
                FileLogger().logError(e.message,"PlansActivity4",e)
                // Lands here on a parse failure, or on a plan with a null name while a filter is
                // set; retry reruns loadPlans with the same code.
                DialogHelper().showErrorDialog(activity, false, object : DialogCallback {
                    override fun onRetry() {
                        reloadPlans(activity)
                    }

                    override fun onSupport() {
                        ActivityNavigator().openActivity(activity, ActivitiesNameEnum.SupportTicketActivityEnum, null)
                    }

                    override fun onDismiss() {}
                })
            }
        }

    }

    /**
     * Background thread for the plan fetches queued by loadPlans.
     */
    private   val executor: ExecutorService = newIdleEndingExecutor()
    private  val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Shared exit for the on-screen and system back actions: logs an event, opens the
     * purchase-fail feedback screen and closes this one.
     */
    private fun exitToFeedback() {

        FirebaseHelper().trackEvent(this, "avc_plans_back", "")
        startActivity(Intent(this, PurchaseFailFeedbackActivity::class.java))
        finish()
    }
    private var backCallback: OnBackPressedCallback? = null

    /**
     * Removes the old callback before adding a new one, because onResume calls this each time; one
     * instance stays registered.
     */
    private fun registerBackCallback() {
        backCallback?.remove()
        backCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackPress(this@PlansActivity)
            }
        }
        onBackPressedDispatcher.addCallback(this, backCallback!!)
    }

    /**
     * Called from onResume, after a code is applied and on retry, so plans are fetched again each
     * time the screen comes back to the foreground.
     */
    private fun loadPlans() {
        // A logged-out user is sent to login and this screen closes without fetching; the return
        // keeps the background task from being queued.
        if (!UserManager().isLoggedIn(this)) {
            ActivityNavigator().openActivity(this, ActivitiesNameEnum.LoginActivityEnum, null)
            finish()
            return
        } else
            DialogHelper().showLoader(this)
        executor.execute { fetchPlansInBackground(this) }
    }
    private fun bindViews() {
        mainBack      = findViewById(ViewIds.mainBack)
        recyclerView  = findViewById(ViewIds.recyclerView)
        buyLatter     = findViewById(ViewIds.buyLatter)
        subs          = findViewById(ViewIds.subs)
        llMagicCode   = findViewById(ViewIds.llMagicCode)
        magicCode     = findViewById(ViewIds.magicCode)
        goSupport     = findViewById(ViewIds.goSupport)
        // The discount row and subs text are shown and buyLatter is hidden on every creation,
        // regardless of plan data.
        llMagicCode.visibility = View.VISIBLE
        subs.visibility      = View.VISIBLE
        buyLatter.visibility = View.GONE
        clientId =  AppConfig(this!!).getDeviceId(this)
        // Fallback when no device id is stored: read the bearer token and take its JWT subject.
        if (clientId.length == 0) {
            // At most two attempts. The loop stops at the first non-empty id; a token that fails
            // to decode is logged and read again on the next pass.
            for (i in 0..1) {
                val token: String = DatabaseHelper().getBearerToken(this)
                try {
                    val jwt = JWT(token)
                    clientId = jwt.subject ?: ""
                    // Example: subject "sms|12345" becomes "12345"; a missing subject becomes an
                    // empty string, and the loop continues.
                    clientId = clientId!!.replace("sms|", "")
                    if (clientId!!.length > 0) {
                        // Save in database
                        DatabaseHelper().updateUserId(this, clientId!!)
                        // Saves the recovered id in both the database and preferences before
                        // leaving the loop.
                        AppPreferences(this).setVerifieId(clientId!!)
                        break
                    }
                } catch (e: Exception) {
                    FileLogger().logError(e.message, "PlansActivity1", e)
                }
            }
        }
        // The chat button is shown only when the config enables it, but its click listener is set
        // either way.
        if (ConfigHandler().isPlansChatEnabled(this)) {
            goSupport.visibility = View.VISIBLE
        } else {
            goSupport.visibility = View.GONE
        }
        goSupport.setOnClickListener { openCrispChat(it) }
        recyclerView.layoutManager = LinearLayoutManager(this)
        mainBack.setOnClickListener {   onBackClicked(this,it) }

        // Opens the discount sheet; its callback stores the code and reloads plans.
        llMagicCode.setOnClickListener {  openMagicCodeDialog(this,it) }
    }


    // --------------------------------------------------------------------------
    // Activity lifecycle
    // --------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityPlans)

        val bundle = Bundle()
        bundle.putString("request", "show_plans")
        bindViews()
        // Only the open event is tracked here; plan loading waits for onResume.
        FirebaseHelper().trackEvent(this, "avc_plans_open","")
    }

    override fun onResume() {
        super.onResume()
        // Without a connection the dialog is shown, but the rest of onResume still runs, including
        // loadPlans.
        if (!Connection().isNetworkConnected(this)) {
            DialogHelper().showNoInternet(this, false)
        }
        val serverStatusView = findViewById<ImageView>(ViewIds.serverStatus)
        setupServerStatusView(this, serverStatusView)

        hideNavBar()

        // Must run before loadPlans so that the first fetch after resuming already uses the
        // discount code.
        if (pendingMagicCode.isNotEmpty()) {
            selectedMagicCode = pendingMagicCode
            pendingMagicCode = ""
            magicCode.setText(getString(CurrencyStrings.discountCode) + " : " + selectedMagicCode)
        }

        loadPlans()
        registerBackCallback()

        // Apply bottom bar insets.
        val uiUtils = UiUtils()
        uiUtils.applyBottomBarInsets(this, findViewById(ViewIds.bottomBar), llContainer, bottomNavHolder)
    }
}
