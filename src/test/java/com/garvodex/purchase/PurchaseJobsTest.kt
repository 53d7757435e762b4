/*
 * Exercises the purchase flows end to end against a StubServer that is started before each test
 * and stopped after it. Most tests call signIn first, so the API calls that follow carry that
 * user's token. buyWithBilling connects a billing client, buys a SKU and hands the purchase to
 * PaymentGateway.consume. refreshedScope then asks for a new access token, so a test can see
 * whether the premium scope was granted. The survey and referral tests read XML written straight
 * into AppPreferences and do not sign in.
 */
package com.garvodex.purchase

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import app.billing.BillingPlans
import app.billing.HomeSuggestionParser
import app.calendar.AppInfo
import app.database.DatabaseHelper
import app.database.PurchaseDatabase
import app.esl.ApiClient
import app.resources.StringIds
import app.resources.ViewIds
import app.resources2.ResourceIds
import api.PurchaseApi
import com.garvodex.base.utils.AppPreferences
import com.garvodex.base.model.Purchase
import com.garvodex.purchase.activities.CallbackActivity
import com.garvodex.share.activities.ReferralActivity
import com.solsanor.garvodex.SignedIn
import com.solsanor.garvodex.TransactionsActivity
import entity.PurchaseEntity
import ir.cafebazaar.poolakey.Payment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import payment.PaymentGateway
import purchase.PurchaseRequest
import repository.PlanFetcher
import stubserver.StubServer

/** Plans, checkout, payment result, value page, survey, transactions and referral against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class PurchaseJobsTest {
    private lateinit var server: StubServer
    private val context: Context = RuntimeEnvironment.getApplication()
    private val phone = "989121234567"

    @Before
    fun startServer() {
        server = SignedIn.startServer()
    }

    @After
    fun stopServer() {
        server.stop()
        // Signs out as LoginActivity's skip does: the stored token outlives the test in AppPreferences' statics.
        DatabaseHelper().saveUser(context, AppInfo().apply { platform = "skip" })
    }

    /** Signs in with the code the server sent and stores the user as the OTP screen does. */
    private fun signIn() {
        SignedIn.afterSplash(context)
        SignedIn.signIn(context, server, phone)
    }

    /** Buys a plan through the billing client, then has the server consume it; returns the consume reply. */
    private fun buyWithBilling(sku: String): String {
        var consumed = ""
        // A bare ComponentActivity, set up by Robolectric, supplies the activityResultRegistry
        // that purchaseProduct needs to launch its flow.
        val activity = Robolectric.buildActivity(androidx.activity.ComponentActivity::class.java).setup().get()
        val payment: Payment = BillingPlans().createBillingClient(activity)
        // The value returned below only holds a result if the connect, purchase and result
        // callbacks have all run before connect returns, and the tests' checks for "not paid",
        // "Failed" and "Success" rely on that.
        payment.connect {
            d {
                payment.purchaseProduct(activity.activityResultRegistry, PurchaseRequest(sku, phone)) {
                    // Passes the token, the SKU, the ordinal of the purchase state, the payload
                    // and the signature. The server's JSON reply becomes the return value, and the
                    // tests read its "code" field.
                    purchaseSucceed { purchase -> consumed = PaymentGateway().consume(context, purchase.token, sku, purchase.state.ordinal, purchase.payload, purchase.signature) }
                    h { consumed = "not paid" }
                }
            }
        }
        return consumed
    }

    /**
     * Only the "scope" field of the new token reply is returned. The checkout tests look for
     * "read:esl-lesson" in it.
     */
    private fun refreshedScope(): String = JSONObject(ApiClient().requestAccessToken(context)).getString("scope")

    @Test
    fun plansListTheServersPlansAndAWrongDiscountCodeIsRefused() {
        signIn()
        val plans = BillingPlans().parsePlans(context, PlanFetcher().fetchPlans(context))
        assertEquals(listOf("esl_1m", "esl_3m", "esl_6m"), plans.map { it.sku })
        // An unknown discount code gives a reply that parsePlans turns into an empty list rather
        // than an error.
        assertTrue(BillingPlans().parsePlans(context, PaymentGateway().verifyDiscount(context, "NOSUCHCODE")).isEmpty())
        val discounted = BillingPlans().parsePlans(context, PlanFetcher().fetchDiscountedPlans(context, "WELCOME20"))
        assertEquals("792000", discounted[0].price)
    }

    @Test
    fun unpaidCheckoutLeavesTheUserWithoutPremium() {
        signIn()
        // No purchase result has been queued on Payment yet, so consume is never reached and the
        // fixed "not paid" string comes back.
        assertEquals("not paid", buyWithBilling("esl_1m"))
        Payment.setNextPurchaseResult(PurchaseEntity("token-1", phone, "signature"))
        // The server has not been told to accept payment, so consume answers "Failed" even though
        // billing reported a purchase, and the new token below lacks the premium scope.
        assertEquals("Failed", JSONObject(buyWithBilling("esl_1m")).getString("code"))
        assertFalse(refreshedScope().contains("read:esl-lesson"))
    }

    @Test
    fun paidCheckoutGivesPremiumAfterTheTokenRefresh() {
        signIn()
        // The server accepts payments from here on. It is set before the purchase so that the
        // consume which follows already sees it.
        server.setPaidResult(true)
        Payment.setNextPurchaseResult(PurchaseEntity("token-2", phone, "signature"))
        assertEquals("Success", JSONObject(buyWithBilling("esl_3m")).getString("code"))
        assertTrue(refreshedScope().contains("read:esl-lesson"))
    }

    @Test
    fun paymentResultLinkWithStatFalseShowsTheFailure() {
        signIn()
        val intent = Intent(context, CallbackActivity::class.java).setData(Uri.parse("com.garvodex.garvodex://?stat=false&ref=gateway"))
        val activity = Robolectric.buildActivity(CallbackActivity::class.java, intent).setup().get()
        // Idling the main looper runs the work the activity posted during setup, so the title
        // holds its final text when it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(StringIds.failTitle), activity.findViewById<TextView>(ViewIds.tvTitle).text.toString())
    }

    @Test
    fun valuePageOffersNoTrialThatGrantsPremium() {
        signIn()
        assertFalse(JSONObject(PurchaseApi().getTrialStatus(context)).getBoolean("status"))
        assertFalse(JSONObject(PurchaseApi().getPlanInfo(context)).getString("code").equals("success", true))
    }

    @Test
    fun abandonedPurchaseSurveyReadsItsQuestionAndAnswers() {
        // The survey holds one question and one answer whose ID is 5. fetchSuggestion reads it
        // from AppPreferences, so no server call or sign-in is involved.
        AppPreferences(context).setUncompletedPurchaseFeedback("<UncompletedPurchaseFeedback><Question>Why not?</Question>"
                + "<Answer><ID>5</ID><Text>Too dear</Text><Event>avc_fail_price</Event></Answer></UncompletedPurchaseFeedback>")
        val survey = HomeSuggestionParser().fetchSuggestion(context)
        assertEquals("Why not?", survey.question)
        assertEquals("Too dear", survey.answers!![0].text)
        assertEquals(5, survey.answers!![0].id)
    }

    @Test
    fun transactionsListAnUnpaidGatewayPaymentAsNotReceived() {
        signIn()
        val url = JSONObject(PaymentGateway().fetchPaymentUrl(context, "990000", phone)).getString("payment_url")
        PurchaseDatabase().createTable(context) // as Splash does at start
        PurchaseDatabase().addPurchase(context, "1 month", "pending", "990000", url)
        // installedPurchases is static on TransactionsActivity, so it is set to a new empty list
        // before the screen starts and nothing from an earlier test is counted.
        TransactionsActivity.installedPurchases = ArrayList<Purchase>()
        val activity = Robolectric.buildActivity(TransactionsActivity::class.java).setup().get()
        val remaining = activity.findViewById<RecyclerView>(ResourceIds.remainingRecycler)
        // Polls up to 100 times with 50 ms sleeps, about five seconds, until an adapter is
        // attached. Sleeping lets background work run, and idling delivers what it posted.
        for (i in 0 until 100) {
            if (remaining.adapter != null) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // One row: the pending gateway purchase stored above.
        assertEquals(1, remaining.adapter!!.itemCount)
    }

    @Test
    fun referralShowsTheEntryForThisUser() {
        AppPreferences(context).setGuideReferral("<GuideReferral><AlterConfig><UserType>All</UserType><ButtonText>Invite</ButtonText>"
                + "<ButtonColor>FF8800</ButtonColor><Message>Learn with me</Message><CTA>Join</CTA><Discount>20</Discount></AlterConfig></GuideReferral>")
        val activity = Robolectric.buildActivity(ReferralActivity::class.java).setup().get()
        // The label is the ButtonText from the stored XML, applied because its UserType is All.
        assertEquals("Invite", activity.findViewById<TextView>(com.garvodex.share.R.id.create).text.toString())
    }
}
