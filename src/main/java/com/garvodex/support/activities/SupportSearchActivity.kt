/*
 * Lists the FAQ questions whose question or answer text contains the search term, ignoring case.
 * Inputs arrive through the companion fields support and search, which the caller sets before
 * starting the activity. onCreate closes at once if either is unset. Matches are shown in a
 * HighlightAdapter with the term; with no matches, the no-results text appears instead. The ticket
 * button opens SupportTicketActivity.
 */
package com.garvodex.support.activities

import adapters.HighlightAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.home.BaseActivity
import com.garvodex.base.utils.UiUtils
import models.ConfigResult
import models.QuestionItem
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds

class SupportSearchActivity : BaseActivity() {
    private var backButton: ImageButton? = null
    private var titleView: TextView? = null
    private var noResultsView: TextView? = null
    private var ticketButton: Button? = null
    private var resultsRecyclerView: RecyclerView? = null

    companion object {
        /**
         * These are shared by all instances, so the last caller's values are used.
         */
        lateinit var support: ConfigResult
        lateinit var search : String

        /**
         * isInitialized lets onCreate detect missing inputs, such as after the process is
         * recreated, instead of failing on first access.
         */
        private fun isReady() = ::support.isInitialized && ::search.isInitialized
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The check runs before setContentView, so an activity without inputs closes without
        // showing its layout.
        if (!isReady()) {
            finish()
            return
        }
        setContentView(LayoutIds.supportSearch)

        backButton = findViewById(ViewIds.back)
        titleView = findViewById(ViewIds.searchTitle)
        noResultsView = findViewById(ViewIds.noResults)
        ticketButton = findViewById(ViewIds.createTicket)
        resultsRecyclerView = findViewById(ViewIds.recyclerView)

        backButton?.setOnClickListener { finish() }

        ticketButton?.setOnClickListener {
            startActivity(Intent(this, SupportTicketActivity::class.java))
        }

        showSearchResults()
    }

    private fun showSearchResults() {
        titleView?.text = "${getString(StringIds.searchResultsTitle)} $search"

        val filteredResults = ArrayList<QuestionItem>()

        for (category in support.categories.orEmpty()) {
            for (question in category.questions!!) {
                // Both sides are lowercased, so "Reset" matches "How to reset a password". A null
                // question or answer counts as no match, and a question matching both is added
                // only once.
                val matchesTitle = question.question?.lowercase()?.contains(search.lowercase()) == true
                val matchesAnswer = question.answer?.lowercase()?.contains(search.lowercase()) == true

                if (matchesTitle || matchesAnswer) {
                    filteredResults.add(question)
                }
            }
        }

        // Results keep category order and then question order; the list gets an adapter only when
        // there is at least one match.
        if (filteredResults.isNotEmpty()) {
            noResultsView?.visibility = View.GONE
            resultsRecyclerView?.layoutManager = LinearLayoutManager(this)
            resultsRecyclerView?.adapter = HighlightAdapter(this, filteredResults, search)
        } else {
            noResultsView?.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        hideNavBar()

        val serverStatusView = findViewById<ImageView>(ViewIds.serverStatus)
        setupServerStatusView(this, serverStatusView)

        val uiUtils = UiUtils()
        val newlyFoundBottomBarLayout = findViewById<View>(ViewIds.searchBottomBar)
        uiUtils.applyBottomBarInsets(this, newlyFoundBottomBarLayout, llContainer, bottomNavHolder)
    }
}
