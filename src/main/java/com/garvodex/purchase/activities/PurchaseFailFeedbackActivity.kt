/*
 * Shows a feedback question after a failed purchase, filling its text and one tappable answer row
 * per entry from the suggestion that HomeSuggestionParser returns. onCreate binds the three views
 * before showSuggestion, which writes to them. Each tap logs the answer's event and shows a
 * thank-you toast, then either opens a message dialog for two answer ids or closes the screen.
 * Back navigation is swallowed while the activity is resumed.
 */
package com.garvodex.purchase.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import app.home.BaseActivity
import app.billing.HomeSuggestionParser
import com.garvodex.base.utils.DialogHelper
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.UiUtils
import app.resources.StringIds as CurrencyStrings
import app.resources.LayoutIds
import app.resources.ViewIds

class PurchaseFailFeedbackActivity : BaseActivity() {

    private var questionText: TextView? = null
    private var questionSubText: TextView? = null
    private var answersContainer: LinearLayout? = null

    private fun  bindViews() {
        questionText = findViewById(ViewIds.questionText)
        questionSubText = findViewById(ViewIds.questionSubText)
        answersContainer = findViewById(ViewIds.answersContainer)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.purchaseFailLayout)
        bindViews()
        showSuggestion()
    }

    override fun onResume() {
        super.onResume()
        registerBackCallback()
        hideNavBar()
    }

    private var backCallback: OnBackPressedCallback? = null

    private fun registerBackCallback() {

        // Removing the old callback first means repeated onResume calls leave only one callback
        // from here registered.
        backCallback?.remove()
        backCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Do nothing → disable swipe back / back button
            }
        }
        onBackPressedDispatcher.addCallback(this, backCallback!!)
    }

    private fun showSuggestion() {

        val suggestion = HomeSuggestionParser().fetchSuggestion(this@PurchaseFailFeedbackActivity)

        questionText?.text = suggestion.question
        questionSubText?.text = suggestion.questionSub

        val inflater = LayoutInflater.from(this@PurchaseFailFeedbackActivity)
        // Clearing first keeps rows from piling up if showSuggestion runs again.
        answersContainer?.removeAllViews()

        // Each row is inflated with the container as parent, so it gets the right layout params,
        // but it is not attached until addView at the end of the iteration.
        suggestion.answers!!.forEach { answer ->
            val view: View = inflater.inflate(
                LayoutIds.feedbackAnswerItem,
                answersContainer,
                false
            )

            val answerText =
                view.findViewById<TextView>(ViewIds.answerText)

            answerText.text = answer.text

            answerText.setOnClickListener {
                // A null answer event is logged under an empty name.
                FirebaseHelper().trackEvent(
                    context = this@PurchaseFailFeedbackActivity,
                    name = answer.event.orEmpty(),
                    data = ""
                )

                UiUtils().showToast(view.context,view.context.getString(CurrencyStrings.feedbackThanks))

                // Answers with id 7 or 5 keep the screen open and show a message dialog instead.
                // Every other id finishes the activity right after the toast.
                if ((answer.id == 7) || (answer.id == 5)) {
                    DialogHelper().showMessageDialog(
                        activity = this@PurchaseFailFeedbackActivity,
                        title = getString(CurrencyStrings.promptTitle),
                        message = getString(CurrencyStrings.promptMessage),
                        option = 3
                    )
                }
            else {
                    finish()
                }

            }

            answersContainer?.addView(view)
        }
    }
}
