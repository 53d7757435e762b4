/*
 * Runs a review session over the cards LeitnerDatabase reports as due, one card at a time. The
 * fields cards, cardIndex and isFrontShowing hold the session state. The yes and no buttons
 * promote or reset the current card, advance cardIndex, and then show the next card or open the
 * done dialog. showCard redraws the question, answer, box badge, progress and lesson reference,
 * and turns the card back to its front if needed. flipCard swaps the faces with a two-stage
 * rotation. When the done dialog posts its dismissal result, the activity finishes.
 */
package com.garvodex.library.activities

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.calendar.Card
import app.database.LeitnerDatabase
import app.home.BaseActivity
import app.resources.LayoutIds
import app.resources.ViewIds
import app.sheets.LeitnerDoneDialog
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.LessonManager
import com.garvodex.base.utils.UiUtils

class LeitnerReviewActivity : BaseActivity() {

    private lateinit var totalLabel: TextView
    private lateinit var currentLabel: TextView
    private lateinit var progressBar: RoundCornerProgressBar
    private lateinit var cardFront: LinearLayout
    private lateinit var cardBack: LinearLayout
    private lateinit var questionText: TextView
    private lateinit var box: TextView
    private lateinit var goAnswer: TextView
    private lateinit var answerText: TextView
    private lateinit var goQuestion: TextView
    private lateinit var reference: TextView
    private lateinit var goYes: CardView
    private lateinit var goNo: CardView
    private lateinit var backButton: ImageButton

    /**
     * Replaced by loadCards; until then it is empty.
     */
    private var cards: List<Card> = mutableListOf()
    /**
     * Zero-based index into cards; the label shows cardIndex + 1, so the first card reads 1.
     */
    private var cardIndex = 0
    /**
     * Toggled when a flip starts, not when its animation ends.
     */
    private var isFrontShowing = true

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_leitner_review)

        bindViews()

        // Called after bindViews, because it writes to the labels and may call showCard.
        loadCards()

        FirebaseHelper().trackEvent(this, "avc_leitner_review_open", "")
    }

    override fun onResume() {
        super.onResume()
        val ivTap = findViewById<ImageView>(ViewIds.ivTapThrice)
        setupServerStatusView(this, ivTap)
        UiUtils().applyBottomBarInsets(
            this,
            findViewById<View>(ViewIds.bottom_toolbar),
            llContainer,
            bottomNavHolder
        )
        hideNavBar()
    }

    private fun bindViews() {
        totalLabel = findViewById(ViewIds.total)
        currentLabel = findViewById(ViewIds.current)

        progressBar = findViewById(ViewIds.pb_cal)

        cardFront = findViewById(ViewIds.front)

        questionText = findViewById(ViewIds.q)
        box = findViewById(ViewIds.box)

        goAnswer = findViewById(ViewIds.go_answer)

        cardBack = findViewById(ViewIds.card_back)

        answerText = findViewById(ViewIds.a)

        goQuestion = findViewById(ViewIds.go_question)
        goYes = findViewById(ViewIds.cv_leitner_yes)
        goNo = findViewById(ViewIds.cv_leitner_no)

        backButton = findViewById(ViewIds.back)

        reference = findViewById(ViewIds.reference)

        progressBar.setReverse(true)

        setClickListeners()
    }

    private fun setClickListeners() {
        goAnswer.setOnClickListener {
            flipCard(cardFront, cardBack)
        }
        goQuestion.setOnClickListener {
            flipCard(cardFront, cardBack)
        }
        // The yes and no handlers differ only in calling promoteCard or resetCard. A card with a
        // null or empty slug makes the tap do nothing, and cardIndex stays put.
        goYes.setOnClickListener {
            val card = cards[cardIndex]
            val slug = card.slug
            if (!slug.isNullOrEmpty()) {
                LeitnerDatabase().promoteCard(this, card.id.toString())
                // The increment comes before the bounds check. With 3 cards, answering index 2
                // makes cardIndex 3; 3 < 3 fails, so the done dialog opens instead of reading past
                // the end.
                cardIndex++
                if (cardIndex < cards.size) {
                    currentLabel.text = UiUtils().toPersianDigits((cardIndex + 1).toString())
                    showCard()
                } else {
                    showDoneDialog()
                }
            }
        }
        goNo.setOnClickListener {
            val card = cards[cardIndex]
            val slug = card.slug
            if (!slug.isNullOrEmpty()) {
                LeitnerDatabase().resetCard(this, card.id.toString())
                cardIndex++
                if (cardIndex < cards.size) {
                    currentLabel.text = UiUtils().toPersianDigits((cardIndex + 1).toString())
                    showCard()
                } else {
                    showDoneDialog()
                }
            }
        }
        backButton.setOnClickListener { finish() }
    }

    private fun loadCards() {
        cards = LeitnerDatabase().getDueCards(this).toMutableList()
        // Both labels are set before the empty check, so they get text even when no card is due.
        totalLabel.text = UiUtils().toPersianDigits(cards.size.toString())
        currentLabel.text = UiUtils().toPersianDigits((cardIndex + 1).toString())
        // Returning here skips showCard, which would read cards[0] from an empty list.
        if (cards.isEmpty()) {
            showDoneDialog()
            return
        }
        showCard()
    }

    private fun showCard() {
        val card = cards[cardIndex]
        questionText.text = card.question
        answerText.text = card.answer
        box.text = UiUtils().toPersianDigits(LeitnerDatabase().getBoxNumber(card.day).toString())
        // Progress counts the cards already answered. For example, index 2 of 5 gives 2 / 5 × 100
        // = 40, and the last of 5 cards shows 80.
        val total = cardIndex.toFloat() / cards.size * 100f
        progressBar.progress = total
        updateLeitnerBadge()
        // Turns the card back to the question side, so each new card starts on its front; the turn
        // is animated.
        if (!isFrontShowing) {
            flipCard(cardFront, cardBack)
        }
        if (card.reference.isNullOrEmpty().not()) {
            reference.visibility = View.VISIBLE
            // The check above guarantees reference is non-null here.
            val lesson = LessonManager().findLessonByNumber(card.reference!!)
            if (lesson != null) {
                reference.text = lesson.title
            } else {
                // Hidden when no lesson matches, so a title left over from the previous card is
                // not shown.
                reference.visibility = View.GONE
            }
        } else {
            reference.visibility = View.GONE
        }
    }

    /**
     * Each half turns a face by 90 degrees over 300 ms. The visible face rotates edge-on and is
     * hidden, then the other face starts at -90 and rotates to 0, for about 600 ms in total.
     */
    private fun flipCard(frontView: View, backView: View) {
        val scale = resources.displayMetrics.density
        // Scaling by display density keeps the perspective distance proportional across screens
        // and limits distortion during the rotation.
        frontView.cameraDistance = 8000 * scale
        backView.cameraDistance = 8000 * scale

        if (isFrontShowing) {
            frontView.animate()
                .rotationY(90f)
                .setDuration(300)
                .withEndAction {
                    frontView.visibility = View.GONE
                    backView.visibility = View.VISIBLE
                    backView.rotationY = -90f
                    backView.animate()
                        .rotationY(0f)
                        .setDuration(300)
                        .start()
                }
                .start()
        } else {
            backView.animate()
                .rotationY(90f)
                .setDuration(300)
                .withEndAction {
                    backView.visibility = View.GONE
                    frontView.visibility = View.VISIBLE
                    frontView.rotationY = -90f
                    frontView.animate()
                        .rotationY(0f)
                        .setDuration(300)
                        .start()
                }
                .start()
        }
        // Flipped right away while the animation is still running, so a second tap during a flip
        // picks its branch from the new value.
        isFrontShowing = !isFrontShowing
    }

    private fun showDoneDialog() {
        // The listener is tied to this activity's lifecycle, so FragmentManager removes it when
        // the activity is destroyed. finish runs only when the dialog posts its result.
        LeitnerDoneDialog().show(supportFragmentManager, "infoBottomSheet")

        supportFragmentManager
            .setFragmentResultListener("leitner_done_dismissed", this) {
                    keys, bundle ->
                finish()
            }
    }

}
