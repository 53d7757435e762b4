/*
 * Shows the support home screen. It has a category list and a banner slider, both taken from a
 * config stored in preferences and parsed when the screen opens. It also has entry points for
 * search, tickets, chat and a regulation popup. onCreate counts the visit, binds views, wires
 * listeners and reads an optional "category" extra before loadContent fills the screen.
 * loadContent may open the matching category in SupportSubActivity and may show a popup once.
 * Search passes the parsed config and the query to SupportSearchActivity through its companion
 * fields before starting it, because that activity closes itself when they are unset.
 */
package com.garvodex.support.activities

import adapters.BannerSliderAdapter
import adapters.SupportAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.home.BaseActivity
import app.xml.ConfigXmlParser
import com.garvodex.base.utils.AppPreferences
import com.garvodex.base.utils.ConfigHandler
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.DialogHelper
import com.garvodex.base.utils.UiUtils
import com.smarteist.autoimageslider.SliderAnimations
import com.smarteist.autoimageslider.SliderView
import models.ConfigResult
import pl.droidsonroids.gif.GifImageView
import app.resources.LayoutIds
import app.resources.ViewIds

class SupportActivity : BaseActivity() {
    private lateinit var back: ImageButton
    private lateinit var search: ImageButton
    private lateinit var ticket: ImageButton
    private lateinit var etSearch: EditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var goOnlineSupport : ImageView
    private lateinit var banner: SliderView
    private lateinit var regulation : GifImageView
    /**
     * Null until loadContent parses the stored config, and stays null when nothing is stored;
     * every use checks for null first.
     */
    private var support: ConfigResult? = null
    /**
     * Category ID from the launching intent; loadContent clears it once a matching category has
     * been opened.
     */
    private var category: String? = null

    /**
     * Shows the regulation text in a popup only when it is non-empty; a null config or empty text
     * does nothing.
     */
    private fun openRegulation() {
        if(support?.regulation?.isNotEmpty() == true){
            val subscriptionPrompt = DialogHelper()
            support?.regulation?.let { subscriptionPrompt.showPopup(this, "", it) }
        }
    }

    /**
     * Shows the config's popup at most once: the stored flag must be "0", and it is set to "1"
     * before the popup appears. Any other flag value skips it.
     */
    private fun trackCategory(){
        if(support != null){
            if(support!!.popup?.isNotEmpty() == true){
                val preferences = AppPreferences(this)
                val seeContactSupport = preferences.isSeeSupportInitPopup

                if(seeContactSupport.equals("0")){
                    preferences.setIsSeeSupportInitPopup("1")
                    val subscriptionPrompt = DialogHelper()
                    support?.popup?.let { subscriptionPrompt.showPopup(this, "", it) }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.support)
        val visits = AppPreferences(this)
        // The visit count is stored as a string; a missing or non-numeric value counts as 0, so
        // "7" becomes "8" and "abc" becomes "1".
        visits.setSupportCount(((visits.supportCount?.toLongOrNull() ?: 0) + 1).toString())

        back = findViewById(ViewIds.back)
        search = findViewById(ViewIds.search)
        ticket = findViewById(ViewIds.ticket)
        etSearch = findViewById(ViewIds.etSearch)
        recyclerView = findViewById(ViewIds.recyclerView)
        goOnlineSupport = findViewById(ViewIds.goOnlineSupport)
        banner = findViewById(ViewIds.banner)
        regulation = findViewById(ViewIds.regulation)

        val configHandler = ConfigHandler()
        val isChatEnabled = configHandler.isPlansChatEnabled(this)

        // INVISIBLE rather than GONE keeps the chat button's space in the layout when chat is
        // disabled.
        if (isChatEnabled) goOnlineSupport.visibility = View.VISIBLE
        else goOnlineSupport.visibility = View.INVISIBLE

        regulation.setOnClickListener {
            openRegulation()
        }

        val firebaseHelper = FirebaseHelper()
        firebaseHelper.trackEvent(this, "avc_support_open", "")

        back.setOnClickListener {
            firebaseHelper.trackEvent(this, "avc_support_back", "")
            finish()
        }

        // The system back action logs the same event as the on-screen back button before closing.
        onBackPressedDispatcher.addCallback(
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    FirebaseHelper().trackEvent(this@SupportActivity, "avc_support_back", "")
                    finish()
                }
            }
        )

        search.setOnClickListener {
            // Search runs only with a parsed config and non-empty text; otherwise the tap does
            // nothing. The companion fields must be set before startActivity.
            if(support != null && etSearch.text.isNotEmpty()){
                firebaseHelper.trackEvent(this, "avc_support_search", etSearch.text.toString())
                SupportSearchActivity.support = support!!
                SupportSearchActivity.search = etSearch.text.toString()
                startActivity(Intent(this, SupportSearchActivity::class.java))
            }
        }

        // Returning true consumes every editor action, even when the search conditions fail and
        // nothing starts.
        etSearch.setOnEditorActionListener { _, _, _ ->
            if(support != null && etSearch.text.isNotEmpty()){
                firebaseHelper.trackEvent(this, "avc_support_search", etSearch.text.toString())
                SupportSearchActivity.support = support!!
                SupportSearchActivity.search = etSearch.text.toString()
                startActivity(Intent(this, SupportSearchActivity::class.java))
            }
            true
        }

        ticket.setOnClickListener {
            startActivity(Intent(this, SupportTicketActivity::class.java))
        }

        goOnlineSupport.setOnClickListener {
            startActivity(Intent(this, CrispActivity::class.java))
        }

        if(intent.hasExtra("category")){
            category = intent.extras?.getString("category").toString()
        }

        loadContent()
    }

    private fun loadContent() {
        val preferences = AppPreferences(this)
        // The stored config is parsed only when present; otherwise support stays null and the
        // adapter receives null categories.
        support = if (preferences.support != null) {
            val parser = ConfigXmlParser()
            parser.parse(preferences.support!!, this)
        } else {
            null
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        val adapter = SupportAdapter(this, support?.categories)
        recyclerView.adapter = adapter

        loadBanners()

        // Only the first category whose id equals the extra is opened. The popup check runs
        // whether or not a match was found.
        if(category?.isNotEmpty() == true){
            for (item in support?.categories.orEmpty()){
                if(item.id.equals(category)){
                    category = null
                    // The category is handed to SupportSubActivity through its companion field, so
                    // it must be set before startActivity.
                    val parameters = SupportSubActivity.Companion
                    parameters.category = item
                    startActivity(Intent(this, SupportSubActivity::class.java))
                    break
                }
            }
            trackCategory()
        } else {
            trackCategory()
        }
    }

    private fun loadBanners() {
        try {
            // The banner view is hidden when banners are missing or empty, when none were added,
            // or when anything here throws.
            if (support?.banners?.isNotEmpty() == true) {
                val imageAdapter = BannerSliderAdapter(this)
                val banners = support?.banners
                for (banner in banners!!) {
                    imageAdapter.addBanner(banner)
                }
                // Only two or more banners get the slider adapter, the transform animation and the
                // 5-second scroll. A single banner goes through setSliderAdapter(adapter, false)
                // instead.
                if (imageAdapter.count > 0) {
                    banner.visibility = View.VISIBLE

                    if (imageAdapter.count > 1) {
                        banner.setSliderAdapter(imageAdapter)
                        banner.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION)
                        banner.scrollTimeInSec = 5
                        banner.startAutoCycle()
                    } else {
                        banner.setSliderAdapter(imageAdapter, false)
                    }
                } else {
                    banner.visibility = View.GONE
                }

            } else {
                banner.visibility = View.GONE
            }
        } catch (e: Exception){
            // The failure is logged under the tag "SupportActivity1" and the slider is hidden, so
            // a bad banner never breaks the screen.
            FileLogger().logError(e.message, "SupportActivity1", e)
            banner.visibility = View.GONE
        }
    }

    /**
     * Runs on every resume, so the navigation bar, server status icon and bottom bar insets are
     * reapplied after returning from chat, search or a ticket.
     */
    override fun onResume() {
        super.onResume()
        hideNavBar()

        val serverStatusView = findViewById<ImageView>(ViewIds.serverStatus)
        setupServerStatusView(this, serverStatusView)

        val uiUtils = UiUtils()
        val newlyFoundBottomBarLayout = findViewById<View>(ViewIds.supportBottomBar)
        uiUtils.applyBottomBarInsets(this, newlyFoundBottomBarLayout, llContainer, bottomNavHolder)
    }
}
