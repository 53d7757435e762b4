/*
 * Shows the result of a purchase, then refreshes the access token and sends the user home.
 * onCreate picks the success or failure text from one of two sources. One is the static
 * fromPurchase flag and plan, which callers set through the companion before launch. The other is
 * the first query parameter of the launching intent's data URI. The continue button, the back key
 * and a parse failure all lead to restartLogin. It runs the token request on the executor and
 * posts the reply back through mainHandler, then saves the token fields on the stored user and
 * opens home, or offers retry and support when the reply is empty.
 */
package com.garvodex.purchase.activities

import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import com.garvodex.base.model.Plan
import com.garvodex.base.utils.ActivitiesNameEnum
import com.garvodex.base.utils.ActivityNavigator
import com.garvodex.base.utils.AppConfig
import com.garvodex.base.utils.AppPreferences
import com.garvodex.base.utils.DialogHelper
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.FirebaseHelper
import app.home.BaseActivity
import app.esl.ApiClient
import app.calendar.AppInfo
import app.database.DatabaseHelper
import listeners.DialogCallback
import org.json.JSONObject
import app.resources.StringIds as CurrencyStrings
import app.resources.LayoutIds
import app.resources.ViewIds
import java.util.Locale
import java.util.concurrent.ExecutorService
import threading.newIdleEndingExecutor

class CallbackActivity : BaseActivity(){
    // --- Views ---
    private var tvTitle: TextView? = null
    private var tvSubtitle: TextView? = null
    private var tvCaption: TextView? = null
    private var tvPrice: TextView? = null
    private var tvPerPeriod: TextView? = null
    private var layoutSuccess: RelativeLayout? = null
    private var layoutFailure: RelativeLayout? = null
    private var btnContinue: LinearLayout? = null
    private var tvPlanDuration: TextView? = null
    /**
     * Background thread for the blocking token request queued by fetchAccessToken.
     */
    private   val executor: ExecutorService = newIdleEndingExecutor()
    /**
     * Brings the token reply back to the main looper, where the loader, dialogs and navigation are
     * handled.
     */
    private  val mainHandler: Handler = Handler(Looper.getMainLooper())
    companion object {
        // Set by callers just before opening this screen after a purchase; onCreate clears it on
        // use, so a later launch falls back to the intent data.
        private  var fromPurchase: Boolean  =false
        // Plan whose price and name are displayed; it must be non-null before either success
        // branch runs, or the !! dereference throws.
        private   var plan: Plan? = null

        fun setFromPurchase(isFromPurchase: Boolean) {
            fromPurchase = isFromPurchase
        }
        fun setPlan(selectedPlan: Plan?) {
            plan =selectedPlan
        }
        // --------------------------------------------------------------------------
        // Private helpers
        // --------------------------------------------------------------------------
        private  fun requestAccessToken(activity: CallbackActivity) {
            // Runs on the executor thread and returns the reply as a string; handleTokenResponse
            // treats an empty string as failure.
            val res : String =  ApiClient().requestAccessToken(activity
            )
            activity.mainHandler.post { handleTokenResponse(res,activity) }
        }

        // Hides the loader shown by fetchAccessToken, then either stores the token data and opens
        // home, or shows the error dialog.
        private  fun handleTokenResponse(res: String, activity:CallbackActivity) {
            DialogHelper().hideLoader()
            try {
                // Example: a reply {"access_token":"a","scope":"b","expires_in":3600} saves 3600
                // as the expiry, puts "b" into user.language and "a" into user.platform.
                if (res.isNotEmpty()) {
                    try {
                        val jsonObject = JSONObject(res)
                        val accessToken = jsonObject.getString("access_token")
                        val deviceId = jsonObject.getString("scope")
                        AppConfig(activity).saveExpiryTime(activity, jsonObject.getLong("expires_in"))

                        val user: AppInfo = DatabaseHelper().loadUser(activity)
                        user.language = deviceId
                        user.platform = accessToken
                        DatabaseHelper().saveUser(activity, user)
                    } catch (e: Exception) {
                        // Malformed or incomplete JSON, or a database error, is only logged; the
                        // navigation to home below still happens.
                        FileLogger().logError(e.message,"CallbackActivity3",e)
                    }
                    // Home is opened with type "profile" and empty data whether or not the fields
                    // above were saved.
                    val bundle = Bundle()
                    bundle.putString("type", "profile")
                    bundle.putString("data", "")
                    ActivityNavigator().openActivity(activity, ActivitiesNameEnum.HomeActivityEnum, bundle)
                } else {
                    // Empty reply: retry calls fetchAccessToken again through retryLogin, support
                    // opens the ticket screen, and dismiss leaves the user on this screen.
                    DialogHelper().showErrorDialog(activity, false, object : DialogCallback {
                        override fun onRetry() {
                            retryLogin(activity)
                        }

                        override fun onSupport() {
                            ActivityNavigator().openActivity(activity, ActivitiesNameEnum.SupportTicketActivityEnum, null)
                        }

                        override fun onDismiss() {}
                    })
                }
            } catch (e: Exception) {
                // Any failure while navigating or showing the dialog sends the user to the splash
                // screen, and finishAffinity closes this activity together with those below it in
                // the task that share its affinity.
                FileLogger().logError(e.message,"CallbackActivity4",e)
                ActivityNavigator().openSplash(activity)
                activity.finishAffinity()
            }
        }


        fun retryLogin(activity: CallbackActivity) {
            activity.fetchAccessToken()
        }

        // launchReviewFlow needs the ReviewInfo from a successful request, so a failed request
        // goes straight to restartLogin.
        private  fun onReviewFlowReady(reviewManager: ReviewManager,activity:CallbackActivity,task: Task<ReviewInfo>) {
            if (task.isSuccessful) {
                FileLogger().logMessage("task.isSuccessful","startInAppReview")
                val flow: Task<Void> = reviewManager.launchReviewFlow(activity,task.result)
                flow.addOnCompleteListener { reviewTask ->
                    onReviewFlowFinished(activity,reviewTask)
                }
            } else {
                FileLogger().logMessage("task.failed","startInAppReview")
                activity.restartLogin()
            }
        }

        // Both branches only log differently and then refresh the token, so the review outcome
        // never stops the flow.
        private  fun onReviewFlowFinished(activity:CallbackActivity,reviewTask: Task<Void>) {
            if (reviewTask.isSuccessful) {
                FileLogger().logMessage("reviewTask.isSuccessful","startInAppReview")
                activity.restartLogin()
            } else {
                FileLogger().logMessage("reviewTask.failed","startInAppReview")
                activity.restartLogin()
            }
        }
        private  fun onContinueClicked(activity:CallbackActivity,v: View) {
            activity.showInAppReview()
        }
        // The back key never leaves the screen directly; it starts the same token refresh as the
        // continue path.
        fun handleBackPress(activity:CallbackActivity) {
           activity.restartLogin()
        }
    }
    /**
     * The loader must be shown before the request is queued, because handleTokenResponse hides it
     * as its first step.
     */
    private fun fetchAccessToken() {
        DialogHelper().showLoader(this)
        executor.execute { requestAccessToken(this) }
    }
    private fun showInAppReview() {
        FileLogger().logMessage("startInAppReview","showInAppReview")
        val reviewManager: ReviewManager = ReviewManagerFactory.create(applicationContext)
        val request: Task<ReviewInfo> = reviewManager.requestReviewFlow()
        request.addOnCompleteListener{ task ->  onReviewFlowReady(reviewManager,this,task)
        }
    }
    private fun bindViews() {
        tvSubtitle      = findViewById(ViewIds.tvSubtitle)
        tvTitle         = findViewById(ViewIds.tvTitle)
        tvCaption       = findViewById(ViewIds.tvCaption)
        tvPrice         = findViewById(ViewIds.tvPrice)
        tvPerPeriod     = findViewById(ViewIds.tvPerPeriod)
        layoutSuccess   = findViewById(ViewIds.layoutSuccess)
        layoutFailure   = findViewById(ViewIds.layoutFailure)
        btnContinue     = findViewById(ViewIds.btnContinue)
        tvPlanDuration =findViewById(ViewIds.tvPlanDuration)

        btnContinue!!.setOnClickListener {  onContinueClicked(this,it) }
    }
    private var backCallback: OnBackPressedCallback? = null

    /**
     * Removes the previous callback first, because onResume calls this on every resume; this keeps
     * exactly one instance registered.
     */
    private fun registerBackCallback() {
        backCallback?.remove()
        backCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackPress(this@CallbackActivity)
            }
        }
        // Bound to this activity as lifecycle owner, so the dispatcher drops the callback when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, backCallback!!)
    }
    private fun restartLogin() {
        fetchAccessToken()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityCallback)
        bindViews()
        val appPreferences = AppPreferences(this)
        appPreferences.setPurchaseStart("0")
        if (fromPurchase) {
            // Cleared at once so the flag applies to this one launch only.
            fromPurchase = false
            tvTitle!!.text    = getString(CurrencyStrings.successTitle)
            tvSubtitle!!.text = getString(CurrencyStrings.successSubtitle)
            // The price is shown as stored here, without the grouping and currency label used in
            // the intent branch.
            tvPrice!!.text =  plan!!.price
            // Keeps only digits and dots: a name like "6m" becomes "6", and "1.5 months" becomes
            // "1.5".
            val regex = "[^\\d.]".toRegex()
            tvPlanDuration!!.text=regex.replace(plan!!.name!!, "")
            tvPerPeriod!!.text = plan!!.name_per
            layoutSuccess!!.visibility = View.VISIBLE
        }else {

            // Any failure below, including a missing query or plan, is logged and the token
            // refresh starts without user input.
            try {
                val data = this!!.intent.data?.query
                // Example: query "status=true&id=7" splits into ["status=true", "id=7"], and only
                // the first pair is read. A null query makes the !! throw into the catch.
                val parameter1 = data?.split("&".toRegex())!!.dropLastWhile { it.isEmpty() }.toTypedArray()
                // dropLastWhile removes trailing empty pieces, so "status=" yields ["status"] and
                // index 1 throws rather than comparing an empty value.
                val parameter1SubItems = parameter1[0].split("=".toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray()

                // The parameter name is ignored; only the exact value "true" counts as success,
                // and anything else shows the failure texts.
                if (parameter1SubItems[1].contentEquals("true")) {
                    tvTitle!!.text    = getString(CurrencyStrings.successTitle)
                    tvSubtitle!!.text = getString(CurrencyStrings.successSubtitle)
                    // The price must be an integer string. In a comma-grouping locale "1200000"
                    // prints as "1,200,000" plus the fixed currency label. A null price shows 0,
                    // and a decimal value throws into the catch.
                    tvPrice!!.text =  String.format(Locale.getDefault(), "%,d",  (plan!!.price ?: "0").toInt()) + " تومان "
                    tvPlanDuration!!.text=plan!!.name!!.replace ("[^\\d.]".toRegex(), "")
                    tvPerPeriod!!.text = plan!!.name_per
                    layoutSuccess!!.visibility = View.VISIBLE
                    // Two events are tracked: one carries the per-period name as payload, and the
                    // other embeds the plan name in the event name.
                    FirebaseHelper().trackEvent(this, "avc_premium_start",plan!!.name_per?: "")
                    FirebaseHelper().trackEvent(this, "avc_premium_start_"+plan!!.name,"")
                } else {
                    tvTitle!!.text    = getString(CurrencyStrings.failTitle)
                    tvSubtitle!!.text = getString(CurrencyStrings.failSubtitle)
                }
            } catch (e: Exception) {
                FileLogger().logError(e.message,"CallbackActivity1",e)
                restartLogin()
            }

        }
    }

    override fun onResume() {
        super.onResume()
        registerBackCallback()
        hideNavBar()
    }
}
