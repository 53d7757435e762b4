/*
 * Shows the checkout screen for a plan placed in the companion object before launch, and pays for
 * it in one of two ways. If Bazaar is not installed, the activity asks the server for a payment
 * URL and opens it in a browser while a 60-second countdown runs in a wait dialog. If Bazaar is
 * installed, it connects through Poolakey, buys the plan's SKU, and then asks the server to
 * consume the purchase before opening CallbackActivity. Blocking server calls run on the
 * single-thread executor, and their handlers are posted back to the main thread through
 * mainHandler. A discount code re-fetches the plans and swaps selectedPlan for the plan with the
 * same name, which reprices the screen.
 */
package com.garvodex.purchase.activities

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import cn.iwgang.countdownview.CountdownView
import com.auth0.android.jwt.JWT
import com.garvodex.base.date.PersianCalendar
import com.garvodex.base.model.Plan
import com.garvodex.base.model.PlanDescription
import com.garvodex.base.utils.ActivitiesNameEnum
import com.garvodex.base.utils.AppConfig
import com.garvodex.base.utils.AppPreferences
import com.garvodex.base.utils.ActivityNavigator
import com.garvodex.base.utils.ConfigHandler
import com.garvodex.base.utils.DialogHelper
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.PermissionChecker
import com.garvodex.base.utils.UiUtils
import app.resources.StringIds as AppStrings
import app.resources.ColorIds
import app.home.BaseActivity
import app.resources.StringIds as CurrencyStrings
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ViewIds
import app.billing.BillingPlans
import app.database.DatabaseHelper
import app.database.PurchaseDatabase
import app.discount.DiscountCodeSheet
import entity.PurchaseEntity
import payment.PaymentGateway
import purchase.PurchaseRequest
import checkout.DiscountCallback
import listeners.DialogCallback
import ir.cafebazaar.poolakey.Connection
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.callback.ConnectionCallback
import ir.cafebazaar.poolakey.callback.PurchaseCallback
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

/**
 * Most view fields are nullable but are filled once in initViews, and later code dereferences them
 * with !!, so nothing here may run before onCreate has finished initViews.
 */
class CheckoutActivity : BaseActivity() {
    private var planNameView: TextView? = null
    private var descriptionView: TextView? = null
    private var planNumberView: TextView? = null
    private var discountCodeView: TextView? = null
    private var addOffButton: TextView? = null
    private var startDateView: TextView? = null
    private var endDateView: TextView? = null
    private var originalPriceView: TextView? = null
    private var discountAmountView: TextView? = null
    private var priceView: TextView? = null
    private var phoneView: TextView? = null
    private var changeTypeSecondaryButton: TextView? = null
    private var changeTypeButton: TextView? = null
    private var placeOrderLayout: LinearLayout? = null
    private lateinit var llAddOff: LinearLayout
    private var gatewayImage: ImageView? = null
    private var backImage: ImageView? = null
    private var timerLayout: RelativeLayout? = null
    private var waitDialog: Dialog? = null
    private var countdownView: CountdownView? = null
    private var loadingGif: GifImageView? = null
    /**
     * Holds the plan list from the last discount response that parsed to a non-empty list; only
     * handleDiscountResponse writes it.
     */
    private var plans: List<Plan>? = null
    /**
     * User identifier passed to the payment-URL request and to the Bazaar PurchaseRequest.
     * initViews sets it from the device id, or else from the bearer token subject. Both users
     * dereference it with !!.
     */
    private var mobile: String? = null
    /**
     * A single thread runs network calls one at a time, in the order they were submitted. Results
     * come back through mainHandler because they update views.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Non-null only after handlePaymentResponse has opened a payment page in the browser; onResume
     * reads it to know the user is coming back from paying.
     */
    private var paymentUrl: String? = null
    /**
     * Connection returned by Payment.connect, kept so that onDestroy and connectBilling can call
     * a() on it before it is replaced or the activity goes away.
     */
    private var billingClient: Connection? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.checkout)
        initViews()
        FirebaseHelper().trackEvent(this, "avc_checkout_open", "")
        setupBackHandler()
    }

    override fun onDestroy() {
        billingClient?.a()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a non-premium user sees the subscription prompt again each time
        // they return to this screen.
        if (!AppConfig.accessor.isPremium) {
            DialogHelper().showSubscriptionPrompt(this, false)
        }
        hideNavBar()
        UiUtils().applyBottomBarInsets(this, findViewById<View>(ViewIds.rootView), llContainer, bottomNavHolder)
        // Coming back from the browser payment page sends the user to HomeActivity on the profile
        // tab and closes checkout, so the same order cannot be paid a second time from here.
        if (paymentUrl != null) {
            val extras = Bundle()
            extras.putString("type", "profile")
            extras.putString("data", "")
            ActivityNavigator().openActivity(this, ActivitiesNameEnum.HomeActivityEnum, extras)
            finish()
        }
    }

    private fun initViews() {
        // Cleared before onResume first runs, so the redirect there fires only after this instance
        // has opened a payment page.
        paymentUrl = null
        llAddOff = findViewById<LinearLayout>(ViewIds.addOffLayout)
        placeOrderLayout = findViewById<LinearLayout>(ViewIds.placeOrderLayout)
        planNameView = findViewById<TextView>(ViewIds.planNameView)
        descriptionView = findViewById<TextView>(ViewIds.descriptionView)
        timerLayout = findViewById<RelativeLayout>(ViewIds.timerLayout)
        planNumberView = findViewById<TextView>(ViewIds.planNumberView)
        discountCodeView = findViewById<TextView>(ViewIds.discountCodeView)
        addOffButton = findViewById<TextView>(ViewIds.addOffButton)
        startDateView = findViewById<TextView>(ViewIds.startDateView)
        endDateView = findViewById<TextView>(ViewIds.endDateView)
        gatewayImage = findViewById<ImageView>(ViewIds.gatewayImage)
        originalPriceView = findViewById<TextView>(ViewIds.originalPriceView)
        discountAmountView = findViewById<TextView>(ViewIds.discountAmountView)
        priceView = findViewById<TextView>(ViewIds.priceView)
        backImage = findViewById<ImageView>(ViewIds.backImage)
        phoneView = findViewById<TextView>(ViewIds.phoneView)
        changeTypeSecondaryButton = findViewById<TextView>(ViewIds.changeTypeSecondaryButton)
        changeTypeButton = findViewById<TextView>(ViewIds.changeTypeButton)

        // The phone row shows the stored user's resolved device id, not the mobile field computed
        // further down.
        phoneView!!.text = DatabaseHelper().loadUser(this).resolveDeviceId(this)
        planNameView!!.setText(selectedPlan!!.name_per)
        // Joins only the descriptions whose isDisplay is true, one per line. For example, three
        // items with the middle one hidden give "first\nthird". A null or empty list leaves the
        // layout's own text in place.
        if (selectedPlan!!.planDescriptions != null && !selectedPlan!!.planDescriptions!!.isEmpty()) {
            val descText = StringBuilder()
            for (item: PlanDescription in selectedPlan!!.planDescriptions!!) {
                if (item.isDisplay) {
                    if (descText.length > 0) descText.append("\n")
                    descText.append(item.text)
                }
            }
            descriptionView!!.text = descText.toString()
        }
        // The discount-code row appears only when the remote config enables checkout discounts.
        val isOnActivity = ConfigHandler().isCheckoutDiscountEnabled(this)
        if (isOnActivity) {
            llAddOff.visibility = View.VISIBLE
        } else {
            llAddOff.visibility = View.GONE
        }
        // Depends on selectedPlan already being set; a null or non-numeric price throws out of
        // here and stops initViews.
        updatePriceViews()

        // The start date is now and the end date is now plus dayCount days, both printed as
        // Persian short dates. For example, a 30-day plan shows today and the date 30 days ahead.
        val calendar: PersianCalendar = PersianCalendar()
        calendar.setTimeInMillis(Date().getTime())
        startDateView!!.text = calendar.getPersianShortDate()
        calendar.add(Calendar.DATE, selectedPlan!!.dayCount)
        endDateView!!.text = calendar.getPersianShortDate()
        // Keeps only digits and dots from the plan name, so "plan12m" gives "12". A name with no
        // digits shows the infinity sign instead.
        var planNumber = selectedPlan!!.name!!.replace("[^\\d.]".toRegex(), "")
        if (planNumber.length == 0) {
            planNumber = "∞"
        }
        planNumberView!!.setText(planNumber)
        // The wait dialog cannot be cancelled by the user, so it closes only when code dismisses
        // it: on countdown end, on a payment response, or in a Bazaar callback.
        waitDialog = Dialog(this)
        waitDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        waitDialog!!.setContentView(LayoutIds.waitDialog)
        waitDialog!!.window!!.setBackgroundDrawableResource(ColorIds.dialogBackground)
        waitDialog!!.setCancelable(false)
        val waitMessageView = waitDialog!!.findViewById<TextView>(ViewIds.waitMessage)
        countdownView = waitDialog!!.findViewById<CountdownView>(ViewIds.countdownView)
        loadingGif = waitDialog!!.findViewById<GifImageView>(ViewIds.loadingGif)
        // A loop count of 0 makes the GIF repeat without end. If it fails to load, the error is
        // logged and the dialog shows without the animation.
        try {
            val gifDrawable: GifDrawable = GifDrawable(getResources(), DrawableIds.loadingAnimation)
            gifDrawable.setLoopCount(0)
            loadingGif!!.setImageDrawable(gifDrawable)
        } catch (e: Exception) {
            FileLogger().logError(e.message, "CheckoutActivity8", e)
        }
        // With Bazaar installed, the gateway logo and the wait text switch to Bazaar; otherwise
        // the layout defaults stay.
        if (BillingPlans().isBazaarInstalled(this)) {
            gatewayImage?.setImageResource(DrawableIds.bazaarLogo)
            waitMessageView.setText(CurrencyStrings.bazaarWaitMessage)
        }
        // discountCode is dereferenced with !!, so setDiscountCode must have been called with a
        // non-null value. An empty string simply shows no code.
        if (discountCode!!.length > 0) {
            discountCodeView!!.text = getString(CurrencyStrings.discountCodeTitle) + " : " + discountCode
        }
        mobile = AppConfig(this).getDeviceId(this)
        if (mobile!!.length == 0) {
            // Fall back to the user id carried in the bearer token
            var i = 0
            // Reads the token up to twice and stops at the first subject that is still non-empty
            // after "sms|" is removed. For example, subject "sms|abc" gives "abc", which is then
            // stored as the user id and the verified id. If both attempts fail, mobile keeps its
            // earlier value.
            while (i < 2) {
                val bearerToken = DatabaseHelper().getBearerToken(this)
                try {
                    val jwt = JWT(bearerToken)
                    mobile = jwt.subject!!.replace("sms|", "")
                    if (mobile!!.length > 0) {
                        DatabaseHelper().updateUserId(this, mobile!!)
                        AppPreferences(this).setVerifieId(mobile!!)
                        break
                    }
                } catch (e: Exception) {
                    FileLogger().logError(e.message, "CheckoutActivity1", e)
                }
                i++
            }
        }
        // Each listener forwards to a companion function that receives the activity explicitly.
        placeOrderLayout!!.setOnClickListener { v -> onPlaceOrderClicked(this, v) }
        backImage!!.setOnClickListener { v -> onBackClicked(this, v) }
        addOffButton!!.setOnClickListener { v -> onAddOffClicked(this, v) }
        changeTypeButton!!.setOnClickListener { v -> onChangeTypeClicked(v) }
        changeTypeSecondaryButton!!.setOnClickListener { v -> onChangeTypeSecondaryClicked(v) }
        gatewayImage!!.setOnClickListener { v -> onGatewayClicked(v) }
    }

    /**
     * This enabled callback takes every back press and only logs it, so the system back gesture
     * does not close checkout; the back image is what calls finish.
     */
    private fun setupBackHandler() {
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                FirebaseHelper().trackEvent(
                    this@CheckoutActivity,
                    "avc_checkout_back", ""
                )
            }
        })
    }

    /**
     * CallbackActivity gets the plan and the flag before either payment path begins. Without
     * Bazaar, the web flow starts. With Bazaar but an empty or null SKU, the error dialog shows.
     * Otherwise the Bazaar purchase starts. Exceptions are only logged.
     */
    private fun placeOrder() {
        if (selectedPlan != null) {
            try {
                val firebaseHelper = FirebaseHelper()
                firebaseHelper.trackEvent(this, "avc_checkout_placeorder", "")
                CallbackActivity.setPlan(selectedPlan)
                CallbackActivity.setFromPurchase(false)
                if (!BillingPlans().isBazaarInstalled(this)) {
                    // The countdown is 60000 ms, that is 60 seconds. When it ends, onCountdownEnd
                    // records the purchase as failed and shows the timeout alert.
                    countdownView!!.start(60000)
                    countdownView!!.setOnCountdownEndListener { countDownView ->
                        onCountdownEnd(
                            this,
                            countDownView
                        )
                    }
                    waitDialog!!.show()
                    // A null price is sent as an empty string.
                    requestPaymentUrl(selectedPlan!!.price ?: "")
                    return
                } else if (selectedPlan!!.sku == null || selectedPlan!!.sku!!.length == 0) {
                    showPurchaseError()
                    return
                } else {
                    waitDialog!!.show()
                    if (selectedPlan!!.sku != null) {
                        startBazaarPurchase(selectedPlan!!.sku!!)
                    }
                    return
                }
            } catch (e: Exception) {
                FileLogger().logError(e.message, "CheckoutActivity4", e)
            }
        }
    }

    /**
     * Without permission, no purchase starts: the premium flag is cleared and the subscription
     * prompt shows instead.
     */
    private fun startBazaarPurchase(sku: String) {
        if (PermissionChecker().hasPermission(this)) {
            executor.execute { connectBilling(this, sku) }
        } else {
            AppConfig.accessor.isPremium = false
            DialogHelper().showSubscriptionPrompt(this, false)
        }
    }

    /**
     * A request is submitted only while the wait dialog is showing. This also bounds the retries
     * that handlePaymentResponse makes: once the dialog is dismissed, for example by the
     * countdown, no further request goes out.
     */
    private fun requestPaymentUrl(price: String) {
        if (PermissionChecker().hasPermission(this)) {
            if (waitDialog != null && waitDialog!!.isShowing()) {
                executor.execute { fetchPaymentUrl(this, price) }
            }
        } else {
            AppConfig.accessor.isPremium = false
            DialogHelper().showSubscriptionPrompt(this, false)
        }
    }

    /**
     * The loading indicator shown here is hidden in handleDiscountResponse on the main thread.
     */
    private fun verifyDiscountCode(code: String) {
        DialogHelper().showLoading(this)
        executor.execute { requestDiscount(this, code) }
    }

    /**
     * Each amount is formatted with the default locale's grouping plus the currency word. For
     * example, a price of "150000" prints as "150,000" in an English locale, and an original_price
     * of 200000 gives a discount of 50,000. The price line sits outside the try, so its failure
     * reaches the caller; original_price failures are only logged and leave those two views as
     * they were.
     */
    private fun updatePriceViews() {
        priceView!!.text =
            String.format(Locale.getDefault(), "%,d", selectedPlan!!.price!!.toInt()) + " " + "تومان" + " "
        try {
            originalPriceView!!.text =
                String.format(Locale.getDefault(), "%,d", selectedPlan!!.original_price!!.toInt()) + " " + "تومان" + " "
            discountAmountView!!.text =
                String.format(
                    Locale.getDefault(),
                    "%,d",
                    selectedPlan!!.original_price!!.toInt() - selectedPlan!!.price!!.toInt()
                ) + " " + "تومان" + " "
        } catch (e: Exception) {
            FileLogger().logError(e.message, "CheckoutActivity5", e)
        }
    }

    /**
     * Opens CallbackActivity through the app's own scheme, with stat=true and ref=bazaar in the
     * query. This is reached only after the server confirms the consume.
     */
    private fun openCallbackActivity() {
        val intent = Intent(this, CallbackActivity::class.java)
        intent.data = Uri.parse("com.garvodex.garvodex://?stat=true&ref=bazaar")
        startActivity(intent)
    }

    /**
     * Also used by the consume-error retry, which sends the same purchase and SKU again.
     */
    private fun consumePurchase(purchase: PurchaseEntity, sku: String) {
        DialogHelper().showLoading(this)
        executor.execute { requestConsume(this, purchase, sku) }
    }

    /**
     * Dismisses the wait dialog if there is one, then offers retry, support or later. Retry reruns
     * the whole placeOrder, which shows the dialog again and starts a new billing connection.
     */
    private fun showPurchaseError() {
        if (waitDialog != null) {
            waitDialog!!.dismiss()
        }
        FirebaseHelper().trackEvent(this, "avc_purch_bzr_eror_disp", "")
        DialogHelper().showAlert(
            this, false, "", getString(AppStrings.bazaarPurchaseError),
            getString(AppStrings.retryButton),
            getString(AppStrings.supportButton),
            getString(CurrencyStrings.laterButton), true, true, true,
            object : DialogCallback {
                override fun onSupport() {
                    FirebaseHelper().trackEvent(
                        this@CheckoutActivity,
                        "avc_purch_bzr_eror_supp", ""
                    )
                    ActivityNavigator().openActivity(
                        this@CheckoutActivity,
                        ActivitiesNameEnum.SupportActivityEnum,
                        null
                    )
                }

                override fun onRetry() {
                    FirebaseHelper().trackEvent(
                        this@CheckoutActivity,
                        "avc_purch_bzr_eror_retry", ""
                    )
                    placeOrder()
                }

                override fun onLater() {
                    FirebaseHelper().trackEvent(
                        this@CheckoutActivity,
                        "avc_purch_bzr_eror_later", ""
                    )
                }
            })
    }

    /**
     * The plan and the discount code are static, shared by every instance and set through the
     * setters at the bottom before the activity starts. The click, billing and network handlers
     * live here too and take the activity as a parameter.
     */
    companion object {
        private var discountCode: String? = null
        private var selectedPlan: Plan? = null

        private fun onPlaceOrderClicked(activity: CheckoutActivity, it: View) {
            activity.placeOrder()
        }

        private fun onBackClicked(activity: CheckoutActivity, it: View) {
            FirebaseHelper().trackEvent(
                activity,
                "avc_checkout_back", ""
            )
            activity.finish()
        }

        private fun onAddOffClicked(activity: CheckoutActivity, view: View) {
            FirebaseHelper().trackEvent(
                view.context,
                "avc_checkout_discount", ""
            )
            // The code label is updated as soon as the user submits, before the server has checked
            // the code.
            val sheet = DiscountCodeSheet(object : DiscountCallback {
                override fun onApplyDiscount(code: String) {
                    FirebaseHelper().trackEvent(
                        view.context,
                        "avc_checkout_discount_submit", ""
                    )

                    activity.discountCodeView!!.text =
                        activity.getString(CurrencyStrings.discountCodeTitle) + " : " + code
                    activity.verifyDiscountCode(code)
                }
            })
            sheet.show(activity.supportFragmentManager, "addOffCode")
        }

        /**
         * Both change-type buttons only log the same analytics event and change nothing on screen.
         */
        private fun onChangeTypeClicked(it: View) {
            FirebaseHelper().trackEvent(
                it.context,
                "avc_checkout_typechange_attemps", ""
            )
        }

        private fun onChangeTypeSecondaryClicked(it: View) {
            FirebaseHelper().trackEvent(
                it.context,
                "avc_checkout_typechange_attemps", ""
            )
        }

        private fun onGatewayClicked(it: View) {
            FirebaseHelper().trackEvent(
                it.context,
                "avc_checkout_gateway", ""
            )
        }

        /**
         * Runs 60 seconds after the web-payment wait dialog appears. It dismisses the dialog,
         * shuts down the executor, records a "fail" purchase with an empty URL, and shows a
         * timeout alert whose second button opens support.
         */
        private fun onCountdownEnd(activity: CheckoutActivity, view: CountdownView?) {
            try {
                activity.waitDialog!!.dismiss()
                activity.executor.shutdown()
            } catch (e: Exception) {
                FileLogger().logError(e.message, "CheckoutActivity3", e)
            }
            PurchaseDatabase().addPurchase(
                activity,
                selectedPlan!!.name_per ?: "",
                "fail", selectedPlan!!.price!!,
                ""
            )
            DialogHelper().showAlert(
                activity, false, "", activity.getString(AppStrings.paymentTimeout),
                activity.getString(AppStrings.closeButton),
                activity.getString(AppStrings.supportButton),
                "", true, true, true,
                object : DialogCallback {
                    override fun onSupport() {
                        ActivityNavigator().openActivity(
                            activity,
                            ActivitiesNameEnum.SupportActivityEnum, null
                        )
                    }

                    override fun onRetry() {}
                    override fun onLater() {}
                })
        }

        /**
         * Runs on the executor thread. It calls a() on any earlier connection, builds the billing
         * client, then posts the connect step to the main thread.
         */
        private fun connectBilling(activity: CheckoutActivity, sku: String) {
            FileLogger().logMessage("start load Bazaar Payment", "Bazaar")
            activity.billingClient?.a()
            val payment = BillingPlans().createBillingClient(activity)
            activity.mainHandler
                .post { startBillingConnection(activity, payment, sku) }
        }

        /**
         * Keeps the returned connection in billingClient. If connect throws, the error dialog is
         * shown instead.
         */
        private fun startBillingConnection(
            activity: CheckoutActivity,
            client: Payment,
            sku: String
        ) {
            try {
                activity.billingClient =
                    client.connect({ onConnectCallbacks(sku, activity, client, this) })
            } catch (e: Exception) {
                FileLogger().logError(e.message, "CheckoutActivity7", e)
                activity.showPurchaseError()
            }
        }

        /**
         * Binds this activity's handlers to the library's connection callback builder.
         * connectionFailed leads to onConnectionFailed, which shows the purchase error dialog.
         */
        private fun onConnectCallbacks(
            sku: String,
            activity: CheckoutActivity,
            client: Payment,
            connectionCallbacks: ConnectionCallback
        ) {
            connectionCallbacks.d({ onConnected(sku, activity, client) })
            connectionCallbacks.connectionFailed({ throwable -> onConnectionFailed(activity, throwable) })
        }

        /**
         * The request carries the SKU and the mobile value. The activity's result registry is
         * passed so that the purchase flow is launched from this activity and returns its result
         * here.
         */
        private fun onConnected(
            sku: String,
            activity: CheckoutActivity,
            client: Payment
        ) {
            FileLogger().logMessage("Bazaar connection Succeed", "Bazaar")
            val purchaseRequest = PurchaseRequest(sku, activity.mobile!!)
            client.purchaseProduct(
                activity.activityResultRegistry,
                purchaseRequest,
                { purchaseCallbacks(activity, sku, this) })
        }

        /**
         * Binds the purchase outcomes. Success goes to onPurchaseSuccess. Cancel only dismisses
         * the wait dialog. The two error handlers dismiss it and show the purchase error dialog.
         * Flow start is only logged.
         */
        private fun purchaseCallbacks(
            activity: CheckoutActivity,
            sku: String,
            purchaseCallbacks: PurchaseCallback
        ) {
            purchaseCallbacks.i({ onPurchaseFlowBegan() })
            purchaseCallbacks.a({ throwable -> onPurchaseError(activity, throwable) })
            purchaseCallbacks.purchaseSucceed(
                { purchase: PurchaseEntity ->
                    onPurchaseSuccess(
                        activity,
                        sku,
                        purchase
                    )
                })
            purchaseCallbacks.g({ onPurchaseCanceled(activity) })
            purchaseCallbacks.h({ throwable -> onPurchaseFailed(activity, throwable) })
        }

        private fun onPurchaseFlowBegan() {
            FileLogger().logMessage("purchaseFlowBegan", "Bazaar")
        }

        private fun onPurchaseError(activity: CheckoutActivity, throwable: Throwable) {
            throwable.message?.let { FileLogger().logMessage(it, "Bazaar") }
            activity.waitDialog!!.dismiss()
            activity.showPurchaseError()
        }

        /**
         * Payment at Bazaar is not the end of the order: the plan is granted only after
         * handleConsumeResponse sees "Success" from the server.
         */
        private fun onPurchaseSuccess(
            activity: CheckoutActivity,
            sku: String,
            purchase: PurchaseEntity
        ) {
            if (activity.waitDialog != null) {
                activity.waitDialog!!.dismiss()
            }
            activity.consumePurchase(purchase, sku)
        }

        private fun onPurchaseCanceled(activity: CheckoutActivity) {
            FileLogger().logMessage("purchaseCanceled", "Bazaar")
            activity.waitDialog!!.dismiss()
        }

        private fun onPurchaseFailed(activity: CheckoutActivity, throwable: Throwable) {
            FileLogger().logMessage("purchaseFailed", "Bazaar")
            throwable.message
            activity.waitDialog!!.dismiss()
            activity.showPurchaseError()
        }

        /**
         * Unlike the purchase error handlers, this one does not dismiss the wait dialog itself;
         * showPurchaseError does it.
         */
        private fun onConnectionFailed(activity: CheckoutActivity, throwable: Throwable) {
            FileLogger().logMessage("connectionFailed", "Bazaar")
            throwable.message?.let { FileLogger().logMessage(it, "Bazaar") }
            activity.showPurchaseError()
        }

        /**
         * A blocking server call on the executor thread. Parsing and UI work happen after the post
         * to the main thread.
         */
        private fun fetchPaymentUrl(activity: CheckoutActivity, price: String) {
            val json = PaymentGateway().fetchPaymentUrl(activity, price, activity.mobile!!)
            activity.mainHandler.post {
                run {
                    handlePaymentResponse(json, activity, price)
                }
            }
        }

        /**
         * The response must contain payment_url. The purchase is recorded as "pending" with that
         * URL, the browser opens, and the purchase-start flag is set to "1". paymentUrl is
         * assigned last, so if any earlier step throws, the onResume redirect stays off. Any
         * exception, such as bad JSON or a missing key, calls requestPaymentUrl again, which only
         * resubmits while the wait dialog is still showing.
         */
        private fun handlePaymentResponse(json: String, activity: CheckoutActivity, price: String) {
            try {
                val paymentUrl = JSONObject(json).getString("payment_url")
                val uri = Uri.parse(paymentUrl)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                PurchaseDatabase().addPurchase(
                    activity,
                    selectedPlan!!.name_per ?: "",
                    "pending", selectedPlan!!.price!!,
                    paymentUrl
                )
                FirebaseHelper().trackEvent(
                    activity,
                    "avc_checkout_placeorder_successful", ""
                )
                activity.waitDialog!!.dismiss()
                activity.startActivity(intent)
                AppPreferences(activity).setPurchaseStart("1")
                activity.paymentUrl = paymentUrl
            } catch (e: Exception) {
                if (e.message != null) {
                    Log.d(AppConfig.accessor.testMarker, e.message!!)
                }
                FileLogger().logError(e.message, "CheckoutActivity6", e)
                activity.requestPaymentUrl(price)
            }
        }

        /**
         * verifyDiscount returns a plan list already priced for the code, not a yes or no answer.
         */
        private fun requestDiscount(activity: CheckoutActivity, code: String) {
            val json = PaymentGateway().verifyDiscount(activity, code)
            activity.mainHandler.post { run { handleDiscountResponse(activity, json) } }
        }

        /**
         * A non-empty parsed list replaces selectedPlan with the plan whose name matches exactly,
         * case included; if two match, the later one wins. If none matches, selectedPlan stays as
         * it was, but the price views are still refreshed. An empty list or a parse error counts
         * as a wrong code.
         */
        private fun handleDiscountResponse(activity: CheckoutActivity, json: String) {
            DialogHelper().hideLoading()
            try {
                val plansResp = BillingPlans().parsePlans(activity, json)
                if (plansResp.isNotEmpty()) {
                    activity.plans = plansResp
                    for (plan in activity.plans!!) {
                        if (plan.name.equals(
                                selectedPlan!!.name, false
                            )
                        ) {
                            selectedPlan = plan
                        }
                    }
                    activity.updatePriceViews()
                } else {
                    FirebaseHelper().trackEvent(
                        activity, "avc_checkout_discount_wrongattemps", ""
                    )
                    DialogHelper().showMessage(activity, activity.getString(CurrencyStrings.wrongDiscountCode))
                }
            } catch (e: Exception) {
                FileLogger().logError(e.message, "CheckoutActivity7", e)
                FirebaseHelper().trackEvent(
                    activity, "avc_checkout_discount_wrongattemps", ""
                )
                DialogHelper().showMessage(activity, activity.getString(CurrencyStrings.wrongDiscountCode))
            }
        }

        /**
         * A blocking call that sends the purchase token, the SKU, the purchase state's ordinal,
         * the payload and the signature to the server.
         */
        private fun requestConsume(activity: CheckoutActivity, purchase: PurchaseEntity, sku: String) {
            val json = PaymentGateway().consume(
                activity, purchase.token,
                sku,
                purchase.state.ordinal,
                purchase.payload,
                purchase.signature
            )
            activity.mainHandler.post {
                run {
                    handleConsumeResponse(
                        json,
                        activity, purchase, sku
                    )
                }
            }
        }

        /**
         * Only a "code" equal to "Success" opens CallbackActivity. Any other value shows the
         * consume alert, whose retry sends the same purchase again. Unreadable JSON falls through
         * to showPurchaseError, whose retry restarts placeOrder from the beginning.
         */
        private fun handleConsumeResponse(
            json: String,
            activity: CheckoutActivity,
            purchase: PurchaseEntity,
            sku: String
        ) {
            try {
                DialogHelper().hideLoading()
                val status = JSONObject(json).getString("code") ?: ""
                if (status.contentEquals("Success")) {
                    activity.openCallbackActivity()
                } else {
                    FirebaseHelper().trackEvent(
                        activity,
                        "avc_purch_bzr_consume_disp", ""
                    )
                    DialogHelper().showAlert(
                        activity,
                        false, "", activity.getString(CurrencyStrings.consumeError),
                        activity.getString(AppStrings.retryButton),
                        activity.getString(AppStrings.supportButton), "",
                        true, true, true,
                        object : DialogCallback {
                            override fun onSupport() {
                                FirebaseHelper().trackEvent(
                                    activity, "avc_purch_bzr_consume_support", ""
                                )
                                ActivityNavigator().openActivity(
                                    activity, ActivitiesNameEnum.SupportActivityEnum, null)
                            }

                            override fun onRetry() {
                                FirebaseHelper().trackEvent(
                                    activity, "avc_purch_bzr_consume_retry", ""
                                )
                                activity.consumePurchase(purchase, sku)
                            }

                            override fun onLater() {}
                        }
                    )
                }
            } catch (e: Exception) {
                if (e.message != null) {
                    Log.d(AppConfig.accessor.testMarker, e.message!!)
                }
                FileLogger().logError(e.message, "CheckoutActivity10", e)
                activity.showPurchaseError()
            }
        }

        /**
         * Must be called before the activity starts, because initViews dereferences selectedPlan
         * with !! straight away.
         */
        fun setSelectedPlan(plan: Plan?) {
            selectedPlan = plan
        }

        /**
         * Must be called before the activity starts with a non-null value, because initViews
         * dereferences it with !!.
         */
        fun setDiscountCode(discountCode: String?) {
            this.discountCode = discountCode
        }
    }

}
