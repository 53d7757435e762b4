/*
 * Shows a web chat page in a WebView, passing the user's name, an email built from the app name,
 * the device ID and a user ID as query parameters. onCreate resets the unread chat count, shows a
 * loading indicator and builds the URL before loading it. CrispWebViewClient calls hideLoading
 * from onPageFinished. onResume hides the navigation bar, sets up the server status icon and
 * applies bottom bar insets.
 */
package com.garvodex.support.activities

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ImageView
import app.database.DatabaseHelper
import app.home.BaseActivity
import com.garvodex.base.utils.AppPreferences
import com.garvodex.base.utils.DialogHelper
import com.garvodex.base.utils.UiUtils
import app.resources.LayoutIds
import app.resources.ViewIds

class CrispActivity : BaseActivity() {
    private lateinit var webView: WebView
    private lateinit var backButton: ImageButton

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.crisp)

        val preferences = AppPreferences(this)
        // Opening the chat sets the stored unread chat count to zero.
        preferences.setChatUnCount(0)

        backButton = findViewById(ViewIds.back)

        backButton.setOnClickListener { finish() }

        webView = findViewById(ViewIds.webView)

        val subscriptionPrompt = DialogHelper()
        // Loading is shown before the page starts and hidden from
        // CrispWebViewClient.onPageFinished.
        subscriptionPrompt.showLoading(this)

        val webSettings: WebSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        webView.webViewClient = CrispWebViewClient()
        webView.webChromeClient = WebChromeClient()

        try{
            val user = DatabaseHelper().loadUser(this)
            // Uri.encode escapes each value so it cannot break the query string; a first name "Ann
            // & Bo" is sent as "Ann%20%26%20Bo".
            val cleanUrl = "https://cdn.chat-host.example/app-files/muchat.html" +
                    "?firstName=${Uri.encode(preferences.firstName)}" +
                    "&lastName=${Uri.encode(preferences.lastName)}" +
                    "&email=${Uri.encode("${user.appName}@users.example")}" +
                    "&phoneNumber=${Uri.encode(user.deviceId)}" +
                    "&userId=${Uri.encode(user.appName)}"

            webView.loadUrl(cleanUrl)
        } catch (e: Exception){
            // If loading the user or building the URL throws, the page loads without any user
            // parameters.
            webView.loadUrl("https://cdn.chat-host.example/app-files/muchat.html")
        }

        webView.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        hideNavBar()

        val serverStatusView = findViewById<ImageView>(ViewIds.serverStatus)
        setupServerStatusView(this, serverStatusView)

        val uiUtils = UiUtils()
        val newlyFoundBottomBarLayout = findViewById<View>(ViewIds.crispBottomBar)
        uiUtils.applyBottomBarInsets(this, newlyFoundBottomBarLayout, llContainer, bottomNavHolder)
    }

    class CrispWebViewClient : WebViewClient() {
        /**
         * onPageFinished runs after each page load, so hideLoading can be called more than once if
         * the page navigates.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            val subscriptionPrompt = DialogHelper()
            subscriptionPrompt.hideLoading()
        }
    }
}
