/*
 * Reacts to orientation changes delivered to onConfigurationChanged. Turning to portrait finishes
 * this screen, while turning to any other orientation starts a new instance of it on top.
 * lastOrientation holds the orientation at creation, so a configuration change counts only when
 * the orientation value differs. A callback swallows back presses and is re-registered on each
 * resume.
 */
package com.garvodex.base.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import app.resources.LayoutIds

class OrientationActivity : AppCompatActivity() {
    /**
     * -1 matches no Configuration orientation value, and onCreate replaces it before any change
     * arrives.
     */
    private var lastOrientation = -1

    // Swallows back presses while this screen is shown
    class OrientationBackCallback : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityOrientation)
        lastOrientation = resources.configuration.orientation
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        if (newConfig.orientation != lastOrientation) {
            lastOrientation = newConfig.orientation
            if (lastOrientation == Configuration.ORIENTATION_PORTRAIT) {
                finish()
            } else {
                val intent = Intent(this@OrientationActivity, OrientationActivity::class.java)
                startActivity(intent)
            }
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onResume() {
        super.onResume()
        registerBackHandler()
    }

    private val backCallback = OrientationBackCallback()

    private fun registerBackHandler() {
        backCallback.remove()
        onBackPressedDispatcher.addCallback(this, backCallback)
    }
}
