package com.garvodex.base.utils

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import app.resources.StringIds as AppStrings
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.ViewIds
import java.io.File
import java.io.FileWriter
import java.util.concurrent.Executors

/**
 * Handles the "Write to Support" flow.
 *
 * Shows a modal dialog with a brief countdown, then opens the email
 * client with the zipped log file attached. The attachment is prepared
 * on a background thread so the UI stays responsive.
 */
class SupportDialog {

    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var supportDialog: Dialog
    private lateinit var timer: TextView

    private var countdown = 5

    /**
     * Launches the email intent once the countdown is down to one.
     * During the countdown the waiting is scheduled on the background executor
     * so the main thread never blocks.
     */
    private fun launchWhenReady(emailIntent: Intent, context: AppCompatActivity) {
        if (countdown > 1) {
            executor.execute { tickCountdown(emailIntent, context) }
        } else {
            supportDialog.dismiss()
            context.startActivity(emailIntent)
        }
    }

    /** Sleeps one second, decrements the counter, then posts to the UI thread. */
    private fun tickCountdown(emailIntent: Intent, context: AppCompatActivity) {
        Thread.sleep(1000)
        countdown--
        handler.post { updateTimer(emailIntent, context) }
    }

    /** Refreshes the countdown label and checks whether we can launch. */
    private fun updateTimer(emailIntent: Intent, context: AppCompatActivity) {
        timer.text = UiUtils().toPersianDigits(countdown.toString())
        launchWhenReady(emailIntent, context)
    }

    /**
     * Generates the log file, zips it, wraps it in a FileProvider URI,
     * attaches it to the email, then posts the dialog display back to the UI thread.
     */
    private fun prepareAttachments(context: AppCompatActivity, emailAttachments: ArrayList<Uri>, emailIntent: Intent) {
        try {
            val logBody = FileLogger().buildLogReport(context)
            val docsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
            val logFile = File(docsDir, "app.log")
            val zipFile = File(docsDir, "app.zip")

            // Remove leftover files from previous runs
            if (logFile.exists()) logFile.delete()
            if (zipFile.exists()) zipFile.delete()

            // Write the report to disk
            val writer = FileWriter(logFile)
            writer.append(logBody)
            writer.flush()
            writer.close()

            // Compress the log file
            ZipHelper().zipFile(logFile.absolutePath, zipFile.absolutePath)

            // Create a content URI that the email app can read
            val uri = FileProvider.getUriForFile(context, "com.garvodex.Garvodex.provider", zipFile)
            emailAttachments.add(uri)

            if (emailAttachments.size > 0) {
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, emailAttachments)
            }
        } catch (exception: Exception) {
            exception.message?.let { UiUtils().showToast(context, it) }
        }

        // Back to the main thread to show the dialog
        handler.post { showDialogAndSend(emailIntent, context) }
    }

    /** Hides the progress indicator, shows the support dialog, and starts the countdown. */
    private fun showDialogAndSend(emailIntent: Intent, context: AppCompatActivity) {
        DialogHelper().hideProgress()
        supportDialog.show()
        launchWhenReady(emailIntent, context)
    }

    /**
     * Opens the support dialog and prepares the support email.
     *
     * @param emailSubject  subject line for the outgoing email
     * @param emailBody     message body (device info is appended automatically)
     * @param countdown     how many seconds the user must wait before the
     *                      email client opens
     */
    fun show(context: AppCompatActivity, emailSubject: String, emailBody: String, countdown: Int) {
        this.countdown = countdown

        // Configure the full-screen modal dialog
        supportDialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar)
        supportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportDialog.setContentView(LayoutIds.supportDialog)
        supportDialog.window!!.setBackgroundDrawableResource(ColorIds.supportBackground)
        supportDialog.window!!.setDimAmount(0f) // No dimming behind the dialog

        timer = supportDialog.findViewById(ViewIds.timer)
        val body = supportDialog.findViewById<TextView>(ViewIds.body)
        val message = supportDialog.findViewById<TextView>(ViewIds.message)

        supportDialog.setCancelable(false) // Force the user to wait for the countdown

        // Set the text labels
        body.text = context.getString(AppStrings.supportBody)
        message.text = context.getString(AppStrings.supportMessage)

        // Device info appended to the email body
        val deviceInfo = DeviceInfoUtils().buildUserInfo(context, false)

        // Selector intent that limits the choice to email clients
        val resolver = Intent(Intent.ACTION_SENDTO)
        resolver.data = Uri.parse("mailto:")

        // Actual send intent — supports multiple attachments via FileProvider
        val emailIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(AppConfig.accessor.supportEmail))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject)
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody + "\n\n\n\n\n" + deviceInfo)
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        emailIntent.selector = resolver

        val emailAttachments = arrayListOf<Uri>()

        // Show a progress overlay while the log file is prepared
        DialogHelper().showProgress(context, context.getString(AppStrings.progressMessage))

        // Prepare the attachment off the main thread
        executor.execute { prepareAttachments(context, emailAttachments, emailIntent) }
    }
}
