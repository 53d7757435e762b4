/*
 * Shows the cards of one box at a time in a list and lets the user switch boxes with five tabs. On
 * creation the views are bound, the adapter is built and the cards for value 1 are loaded. Each
 * tab click resets all tabs to the default style, highlights the clicked tab, then refills the
 * adapter from LeitnerDatabase with that tab's value. The activity is the adapter's listener. An
 * action click opens a delete dialog and removes the row once the dialog posts its dismissal
 * result.
 */
package com.garvodex.library.activities

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.CardAdapter
import app.calendar.Card
import app.database.LeitnerDatabase
import app.home.BaseActivity
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ViewIds
import app.sheets.LeitnerDeleteDialog
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.UiUtils
import androidx.core.content.res.ResourcesCompat
import app.resources.ColorIds

class LeitnerAllActivity : BaseActivity(), CardAdapter.OnCardActionListener {

    /**
     * The five tabs pass 1, 2, 4, 8 and 16 to loadCards, so the value doubles with each tab rather
     * than counting up.
     */
    private lateinit var firstBox: TextView
    private lateinit var secondBox: TextView
    private lateinit var thirdBox: TextView
    private lateinit var fourthBox: TextView
    private lateinit var fifthBox: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var backButton: ImageButton

    /**
     * Assigned only in bindViews; every later use depends on that having run.
     */
    private lateinit var adapter: CardAdapter

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_leitner_all)

        // Must run before loadCards, because loadCards uses the lateinit adapter, and reading it
        // unassigned throws UninitializedPropertyAccessException.
        bindViews()

        FirebaseHelper().trackEvent(this, "avc_leitner_all_open", "")

        // Loads the same value as the first tab, but this call does not apply the selected style
        // to any tab.
        loadCards(1)
    }

    /**
     * Runs each time the activity returns to the foreground, so the status view, bottom-bar insets
     * and hidden nav bar are reapplied then too.
     */
    override fun onResume() {
        super.onResume()
        val ivTap = findViewById<ImageView>(ViewIds.ivTapThrice)
        setupServerStatusView(this, ivTap)
        UiUtils().applyBottomBarInsets(
            this,
            findViewById<View>(ViewIds.bottom_bar),
            llContainer,
            bottomNavHolder
        )
        hideNavBar()
    }

    private fun bindViews() {
        firstBox = findViewById(ViewIds.first_box)
        secondBox = findViewById(ViewIds.second_box)
        thirdBox = findViewById(ViewIds.third_box)
        fourthBox = findViewById(ViewIds.fourth_box)
        fifthBox = findViewById(ViewIds.fifth_box)
        recyclerView = findViewById(ViewIds.rv)
        backButton = findViewById(ViewIds.back)

        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = CardAdapter(this)
        // The listener is set before the adapter is attached, so row callbacks reach onItemClick
        // and onActionClick.
        adapter.setListener(this)
        recyclerView.adapter = adapter

        setClickListeners()
    }

    private fun setClickListeners() {
        backButton.setOnClickListener {
            finish()
        }

        // Every tab handler keeps this order: reset all tabs, style itself, reload. Swapping the
        // first two steps would leave the clicked tab in the default style.
        firstBox.setOnClickListener {
            resetBoxStyles()
            firstBox.setBackgroundResource(DrawableIds.box_selected)
            firstBox.setTextColor(ResourcesCompat.getColor(resources, ColorIds.box_text_selected, theme))
            loadCards(1)
        }
        secondBox.setOnClickListener {
            resetBoxStyles()
            secondBox.setBackgroundResource(DrawableIds.box_selected)
            secondBox.setTextColor(ResourcesCompat.getColor(resources, ColorIds.box_text_selected, theme))
            loadCards(2)
        }
        thirdBox.setOnClickListener {
            resetBoxStyles()
            thirdBox.setBackgroundResource(DrawableIds.box_selected)
            thirdBox.setTextColor(ResourcesCompat.getColor(resources, ColorIds.box_text_selected, theme))
            loadCards(4)
        }
        fourthBox.setOnClickListener {
            resetBoxStyles()
            fourthBox.setBackgroundResource(DrawableIds.box_selected)
            fourthBox.setTextColor(ResourcesCompat.getColor(resources, ColorIds.box_text_selected, theme))
            loadCards(8)
        }
        fifthBox.setOnClickListener {
            resetBoxStyles()
            fifthBox.setBackgroundResource(DrawableIds.box_selected)
            fifthBox.setTextColor(ResourcesCompat.getColor(resources, ColorIds.box_text_selected, theme))
            loadCards(16)
        }
    }

    /**
     * Restores all five tabs, so after any click exactly one tab carries the selected style.
     */
    private fun resetBoxStyles() {
        firstBox.setBackgroundResource(DrawableIds.box_default)
        secondBox.setBackgroundResource(DrawableIds.box_default)
        thirdBox.setBackgroundResource(DrawableIds.box_default)
        fourthBox.setBackgroundResource(DrawableIds.box_default)
        fifthBox.setBackgroundResource(DrawableIds.box_default)

        firstBox.setTextColor(ResourcesCompat.getColor(resources, ColorIds.box_text_default, theme))
        secondBox.setTextColor(ResourcesCompat.getColor(resources, ColorIds.box_text_default, theme))
        thirdBox.setTextColor(ResourcesCompat.getColor(resources, ColorIds.box_text_default, theme))
        fourthBox.setTextColor(ResourcesCompat.getColor(resources, ColorIds.box_text_default, theme))
        fifthBox.setTextColor(ResourcesCompat.getColor(resources, ColorIds.box_text_default, theme))
    }

    /**
     * Clearing before adding keeps the list to the chosen box only; if the box has no cards, the
     * list is left empty.
     */
    private fun loadCards(interval: Int) {
        val cards = LeitnerDatabase().getCardsForBox(this, interval)
        adapter.clearItems()
        adapter.addItems(cards)
    }

    override fun onItemClick(position: Int, item: Card) {}

    /**
     * The position is captured at click time. Each click registers a listener under the same key,
     * which replaces the previous one, so only the latest clicked row is removed. The bundle is
     * ignored, and the row goes whenever that result arrives.
     */
    override fun onActionClick(position: Int, item: Card) {

        LeitnerDeleteDialog(item).show(supportFragmentManager, "infoBottomSheet")

        supportFragmentManager
            .setFragmentResultListener("leitner_delete_dismissed", this) {
                    keys, bundle ->
                adapter.removeItem(position)
            }

    }

}
