/*
 * Offers a one-time migration of legacy data across three panels: an intro with start and cancel
 * buttons, a progress panel with a looping GIF, and a result panel. Start hides the intro and runs
 * LegacyDataMigrator on a single background thread. It then posts back to the main thread to log a
 * success or failure event and show the result panel. Cancel opens the splash screen instead. A
 * callback consumes back presses, and the executor is shut down with the activity.
 */
package com.garvodex.base.activities

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import app.home.BaseActivity as AppBaseActivity
import com.garvodex.base.utils.ActivityNavigator
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.LegacyDataMigrator
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ViewIds
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MigrationActivity : AppBaseActivity() {
    private val backgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    private lateinit var introLayout: LinearLayout
    private lateinit var progressLayout: LinearLayout
    private lateinit var successLayout: LinearLayout
    private lateinit var loadingGif: GifImageView
    private lateinit var startButton: TextView
    private lateinit var cancelButton: TextView

    // Swallows back presses while this screen is shown
    class MigrationBackCallback : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityMigration)

        initViews()
        bindClickListeners()

        FirebaseHelper().trackEvent(this, "avc_migration_open", "")
    }

    override fun onDestroy() {
        // shutdown() rejects new tasks but does not interrupt a migration that is already running.
        backgroundExecutor.shutdown()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume; the earlier back callback is removed before it is added again.
        registerBackHandler()
    }

    private fun initViews() {
        introLayout = findViewById(ViewIds.introLayout)
        progressLayout = findViewById(ViewIds.progressLayout)
        successLayout = findViewById(ViewIds.successLayout)
        loadingGif = findViewById(ViewIds.loadingGif)
        startButton = findViewById(ViewIds.startButton)
        cancelButton = findViewById(ViewIds.cancelButton)

        try {
            val gifFromResource = GifDrawable(resources, DrawableIds.loadingGif)
            // A loop count of 0 makes the GIF repeat without end.
            gifFromResource.setLoopCount(0)
            loadingGif.setImageDrawable(gifFromResource)
        } catch (ex: Exception) {
            // A failed GIF load is only logged, and the progress panel still appears, just without
            // the animation.
            FileLogger().logError(ex.message, "MigrationActivity1", ex)
        }
    }

    private fun bindClickListeners() {
        startButton.setOnClickListener {
            FirebaseHelper().trackEvent(this, "avc_migration_start", "")

            introLayout.visibility = View.GONE
            progressLayout.visibility = View.VISIBLE

            // The migration runs off the main thread. Its boolean result is handed back through
            // mainHandler because views may only be changed on the main thread.
            backgroundExecutor.execute {
                val migrationSuccessful = LegacyDataMigrator().migrate(this)

                mainHandler.post {
                    if (migrationSuccessful) {
                        FirebaseHelper().trackEvent(this, "avc_migration_success", "")
                    } else {
                        FirebaseHelper().trackEvent(this, "avc_migration_failed", "")
                    }

                    // The result panel is shown whether the migration succeeded or failed, and
                    // only the logged event differs.
                    progressLayout.visibility = View.GONE
                    successLayout.visibility = View.VISIBLE
                }
            }
        }

        cancelButton.setOnClickListener {
            // Skipped - Go to the next screen
            ActivityNavigator().openSplash(this)
        }
    }

    private val backCallback = MigrationBackCallback()

    /**
     * Passing the activity as lifecycle owner makes the dispatcher enable the callback only while
     * the activity is started, and drop it on destroy.
     */
    private fun registerBackHandler() {
        backCallback.remove()
        onBackPressedDispatcher.addCallback(this, backCallback)
    }
}
