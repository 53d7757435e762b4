/*
 * Shows one support category: the title joins a label string and the category's name, and the
 * category's questions fill a vertical list through an expandable adapter. The category is read
 * from the shared static field, which a caller must set before starting this screen. onCreate
 * inflates the layout, binds the views and only then fills them, because filling needs the bound
 * views. Back closes the screen and contact opens the ticket screen.
 */
package com.garvodex.support.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import adapters.ExpandableAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.home.BaseActivity
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.UiUtils
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import models.CategoryItem

/**
 * Displays a selected support category with its items.
 *
 * Shows the category name in the title and lists all support items
 * using an expandable adapter. The contact button opens
 * [SupportTicketActivity].
 *
 */
class SupportSubActivity : BaseActivity() {

    private var backButton: ImageButton? = null
    private var titleView: TextView? = null
    private var subtitleView: TextView? = null
    private var categoryList: RecyclerView? = null
    private var contactButton: Button? = null

    companion object {
        /**
         * Shared by every instance and set by the caller before launch. Reading it while unset
         * throws, and populateCategories catches that by closing the screen.
         */
        lateinit var category: CategoryItem
    }

    //region Init

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.supportSub)
        initViews()
        // Must follow initViews, because the safe calls below would otherwise find null views and
        // quietly skip setting the title and the list.
        populateCategories()
    }

    override fun onResume() {
        super.onResume()
        hideNavBar()
        setupServerStatusView(this, findViewById(ViewIds.serverStatus))
        // Runs on every resume, so the bottom bar insets are applied again each time the screen
        // comes back to the front.
        UiUtils().applyBottomBarInsets(this, findViewById(ViewIds.bottomBar), llContainer, bottomNavHolder)
    }

    //endregion

    //region Populate

    private fun populateCategories() {
        try {
            // If the label string is "X" and the category name is "Y", the title becomes "X Y".
            val title = getString(StringIds.categoryLabel) + " " + category.categoryName

            this.titleView?.text = title

            this.categoryList?.layoutManager = LinearLayoutManager(this)
            this.categoryList?.adapter = ExpandableAdapter(this, category.questions)
        } catch (ex: Exception) {
            // Any failure, including an unset category, closes the screen instead of leaving it
            // half filled, and the error is logged after finish is requested.
            finish()
            FileLogger().logError(ex.message, "SupportSubActivity1", ex)
        }
    }

    //endregion

    //region UI Setup

    private fun initViews() {
        backButton    = findViewById(ViewIds.back)
        titleView    = findViewById(ViewIds.title)
        subtitleView   = findViewById(ViewIds.subtitle)
        categoryList  = findViewById(ViewIds.categoryList)
        contactButton  = findViewById(ViewIds.contact)

        backButton?.setOnClickListener { onBackClicked(it) }
        contactButton?.setOnClickListener { onContactClicked(it) }
    }

    //endregion

    //region Actions

    private fun onBackClicked(view: View) {
        finish()
    }

    private fun onContactClicked(view: View) {
        startActivity(Intent(this, SupportTicketActivity::class.java))
    }

    //endregion
}
