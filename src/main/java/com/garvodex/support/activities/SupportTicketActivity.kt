/*
 * Builds a support email from a subject the user picks, a typed message, device details and up to
 * two attachments, then hands it to a mail app. On creation the stored support configuration is
 * parsed on the background executor and turned into a list of tappable subjects on the main
 * thread. Tapping one stores it as the selected subject and config, and submitting checks both the
 * subject and the message. Attachments (an optional zipped log report and one picked image) are
 * prepared off the main thread and gathered into a shared list. The intent is then sent back to
 * the main thread, where a countdown dialog ticks down before the mail app is opened and this
 * screen closes.
 */
package com.garvodex.support.activities

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import app.home.BaseActivity
import app.xml.ConfigXmlParser
import com.garvodex.base.utils.AppConfig
import com.garvodex.base.utils.AppPreferences
import com.garvodex.base.utils.DeviceInfoUtils
import com.garvodex.base.utils.DialogHelper
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.UiUtils
import com.garvodex.base.utils.ZipHelper
import app.resources.StringIds as AppStrings
import app.resources.ColorIds
import app.resources.FontIds
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import models.ConfigItem
import models.ConfigResult
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView
import app.sheets.InfoBottomSheet
import threading.executor
import threading.mainHandler
import java.io.File
import java.io.FileWriter

/**
 * Handles support ticket submission via email.
 *
 * - Loads the stored support configuration data
 * - Provides predefined subjects
 * - Allows user message input
 * - Supports file attachment (with size validation)
 * - Optionally includes app logs as attachment
 * - Generates email intent with user device info
 */
class SupportTicketActivity : BaseActivity() {

    /**
     * Set only when parsing succeeds. If the stored configuration is missing or fails to parse, it
     * stays unset, no subjects are listed, and submit stops at the subject check.
     */
    private lateinit var supports: ConfigResult

    private var backButton: ImageButton? = null
    private var titleView: TextView? = null
    private var expandArrow: ImageView? = null
    private var expandHeader: LinearLayout? = null
    private var configContainer: LinearLayout? = null
    private var detailsCard: CardView? = null
    private var messageInput: EditText? = null
    private var attachButton: Button? = null
    private var submitButton: Button? = null
    private var includeLogsCheckBox: CheckBox? = null
    /**
     * Local path of the picked image. It is cleared when the file is too large, and it is read
     * later on the background thread when attachments are prepared.
     */
    private var attachmentPath: String? = null
    private var selectedSubject: String? = null
    private var selectedConfig: ConfigItem? = null
    private var progressDialog: Dialog? = null
    private var loadingGif: GifImageView? = null
    /**
     * The ticking state for the countdown dialog. showProgressDialog resets it to 6 before each
     * countdown starts, so this starting value is replaced before it is ever shown.
     */
    private var countdown: Int = 5
    private var countdownText: TextView? = null

    /**
     * Registered as a field so that registration happens before the activity starts, which the
     * result API requires. The result arrives in onFileSelected, with null when the picker is
     * dismissed.
     */
    private val filePickerLauncher =
        registerForActivityResult(PickVisualMedia()) {
            onFileSelected(it)
        }

    //region Init

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.supportTicket)
        initViews()
        FirebaseHelper().trackEvent(this, "avc_support_ticket", "")
    }

    override fun onResume() {
        super.onResume()
        hideNavBar()
        setupServerStatusView(this, findViewById(ViewIds.serverStatus))
        val bottomBar = findViewById<View>(ViewIds.ticketBottomBar)
        UiUtils().applyBottomBarInsets(this, bottomBar, llContainer, bottomNavHolder)
    }

    private fun initViews() {
        backButton = findViewById(ViewIds.back)
        titleView = findViewById(ViewIds.ticketTitle)
        expandArrow = findViewById(ViewIds.expandArrow)
        expandHeader = findViewById(ViewIds.expandHeader)
        configContainer = findViewById(ViewIds.configContainer)
        detailsCard = findViewById(ViewIds.detailsCard)
        messageInput = findViewById(ViewIds.messageInput)
        attachButton = findViewById(ViewIds.attachButton)
        includeLogsCheckBox = findViewById(ViewIds.includeLogs)
        submitButton = findViewById(ViewIds.submitButton)
        loadingGif = findViewById(ViewIds.loadingGif)

        // Starts the background load of subjects, which shows a progress dialog until the subjects
        // are listed or the load fails.
        loadSupportData()

        try {
            val gif = GifDrawable(this.resources, DrawableIds.loadingGif)
            // A loop count of 0 makes the loading animation repeat forever.
            gif.setLoopCount(0)

            loadingGif!!.setImageDrawable(gif)
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "SupportTicketActivity2", ex)
        }

        backButton?.setOnClickListener { onBackClicked(it) }
        expandHeader?.setOnClickListener { onExpandToggle(it) }
        attachButton?.setOnClickListener { onAttachClicked(it) }
        submitButton?.setOnClickListener { onSubmitClicked(it) }
        loadingGif?.setOnClickListener { onInfoClicked(it) }
    }

    //endregion

    //region Expand

    private fun onExpandToggle(view: View) {
        // The arrow's tag holds the open state. Only the exact string "0" expands the card, and
        // any other value, including no tag at all, collapses it.
        if (expandArrow?.tag.toString() == "0")
            expandDetails()
        else
            collapseDetails()
    }

    private fun expandDetails() {
        expandArrow?.tag = "1"
        expandArrow?.rotation = 180f
        detailsCard?.visibility = View.VISIBLE
    }

    private fun collapseDetails() {
        expandArrow?.tag = "0"
        expandArrow?.rotation = 0f
        detailsCard?.visibility = View.GONE
    }

    //endregion

    //region File Attachment

    private fun onAttachClicked(view: View) {
        launchFilePicker()
    }

    private fun launchFilePicker() {
        // Restricted to images, so getFilePath only ever deals with media items.
        filePickerLauncher.launch(androidx.activity.result.PickVisualMediaRequest(PickVisualMedia.ImageOnly))
    }

    private fun onFileSelected(uri: Uri?) {
        try {
            if (uri == null) return

            attachmentPath = getFilePath(uri)

            // A path that cannot be resolved leaves nothing attached, and no message is shown.
            if (attachmentPath.isNullOrEmpty()) return

            val file = attachmentPath?.let { File(it) }

            // The file length is compared against the configured limit. A file over the limit has
            // its path cleared, so prepareAttachments skips it.
            if (file?.length()?.toString()?.toInt()!! > AppConfig.accessor.maxFileSize) {

                attachmentPath = null

                UiUtils().showToast(this, getString(StringIds.fileTooLarge))

                return
            }
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "SupportTicketActivity1", ex)
        }
    }

    private fun getFilePath(uri: Uri): String? {
        // Asks the resolver for the file path column. When a provider has no such column, the
        // cache copy below is used instead.
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = contentResolver.query(uri, projection, null, null, null)

        // checkNotNull throws if the query returns no cursor, and onFileSelected catches and logs
        // that. The use block closes the cursor on every path, including the early return from
        // inside it.
        val filePath = checkNotNull(cursor).use {
            it.moveToFirst()

            val columnIndex = it.getColumnIndex(projection[0])

            // The photo picker's items have no file path column: their content is copied into the
            // cache, under the item's last path segment, and that copy is attached.
            if (columnIndex < 0) {
                val copy = File(cacheDir, File(uri.lastPathSegment ?: "attachment").name)
                contentResolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
                return copy.absolutePath
            }
            it.getString(columnIndex)
        }

        return filePath
    }

    //endregion

    //region Submit

    private fun onSubmitClicked(view: View) {
        // Nothing is sent until a subject has been picked from the listed configs and the message
        // box is non-empty, and each missing part shows its own toast.
        if (selectedSubject.isNullOrEmpty()) {
            UiUtils().showToast(this, getString(StringIds.selectSubject))
            return
        }

        if (messageInput?.text.isNullOrEmpty()) {
            UiUtils().showToast(this, getString(StringIds.enterMessage))
            return
        }

        FirebaseHelper().trackEvent(this, "avc_support_ticket_submit", "")

        val userInfo = DeviceInfoUtils().buildUserInfo(this, false)

        // Setting a mailto SENDTO selector on the multi-send intent narrows the chooser to email
        // apps, while the intent still carries several attachments.
        val selector = Intent(Intent.ACTION_SENDTO)

        selector.data = Uri.parse("mailto:")

        val emailIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        val uris = ArrayList<Uri>()
        // Starts with the configured support address and is replaced by the selected config's
        // email only when that email is non-empty.
        val emailAddress = arrayOf(AppConfig.accessor.supportEmail)

        if(selectedConfig != null) {
            if(!selectedConfig!!.email.isNullOrEmpty()) {
                val supportEmail = selectedConfig!!.email!!
                emailAddress[0] = supportEmail
            }
        }

        emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddress)
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, selectedSubject)
        // The typed message is followed by five line breaks and then the device details built
        // above.
        emailIntent.putExtra(Intent.EXTRA_TEXT, messageInput?.text.toString() + "\n\n\n\n\n" + userInfo)

        // These flags let the receiving mail app open the content URIs that are added to the
        // intent later.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        emailIntent.selector = selector

        DialogHelper().showProgress(this, getString(AppStrings.preparingEmail))

        // File writing, zipping and copying are done off the main thread, and prepareAttachments
        // posts back to the main thread when it finishes.
        executor.execute {

            prepareAttachments(uris, emailIntent)

        }
    }

    private fun prepareAttachments(uris: ArrayList<Uri>, emailIntent: Intent) {
        try {
            // Writes the log report to a fresh file in the app's documents directory, zips it and
            // attaches only the zip through the FileProvider. Old copies are deleted first so no
            // earlier report is sent.
            if (includeLogsCheckBox != null && includeLogsCheckBox!!.isChecked) {
                val report = FileLogger().buildLogReport(this)
                val dir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                val file = File(dir, "garvodex.log")
                val fileCompressed = File(dir, "garvodex.zip")

                if (file.exists()) file.delete()
                if (fileCompressed.exists()) fileCompressed.delete()

                val writer = FileWriter(file)

                writer.append(report)
                writer.flush()
                writer.close()

                ZipHelper().zipFile(file.absolutePath, fileCompressed.absolutePath)

                val uri = FileProvider.getUriForFile(
                    this,
                    "com.garvodex.Garvodex.provider",
                    fileCompressed
                )

                uris.add(uri)
            }
            // The picked file is copied into the same documents directory before it gets a content
            // URI. A failure here is logged and only drops this attachment, so the email still
            // goes out.
            if (attachmentPath != null) {
                try {
                    val originalFile = File(attachmentPath!!)
                    val fileName = originalFile.name
                    val dir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                    val copyFile = File(dir, fileName)

                    if (copyFile.exists()) copyFile.delete()

                    originalFile.copyTo(copyFile)

                    val uri = FileProvider.getUriForFile(
                        this,
                        "com.garvodex.Garvodex.provider",
                        copyFile
                    )

                    uris.add(uri)
                } catch (ex: Exception) {
                    FileLogger().logError(ex.message, "SupportTicketActivity3", ex)
                }
            }
        } catch (ex: Exception) {
            if(ex.message != null) {
                UiUtils().showToast(this, ex.message!!)
            }
        }

        // Always posted, even when attachment preparation failed, so the email is still offered
        // with whatever URIs were collected.
        mainHandler.post {

            sendEmail(uris, emailIntent)
        }
    }

    private fun sendEmail(uris: ArrayList<Uri>, emailIntent: Intent) {

        DialogHelper().dismissProgress()

        showProgressDialog()

        // The stream extra is added only when at least one attachment was prepared.
        if (uris.isNotEmpty()) {
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        }

        finishAfterCountdown(emailIntent)
    }

    private fun showProgressDialog() {
        // Worked example: starting at 6, each tick sleeps one second and subtracts one, showing 5,
        // 4, 3, 2 and 1. When the value reaches 1, the dialog closes, the mail app opens and this
        // screen finishes, about five seconds after the dialog appeared.
        countdown = 6

        progressDialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar)

        val dialog = progressDialog as Dialog

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setContentView(LayoutIds.countdownDialog)
        dialog.window!!.setBackgroundDrawableResource(ColorIds.dialogBackground)
        // Zero dim keeps the screen behind the full-screen dialog from being darkened.
        dialog.window!!.setDimAmount(0.0f)

        countdownText = dialog.findViewById(ViewIds.countdownText)

        // Not cancelable, so the user cannot dismiss the dialog and leave the countdown running
        // without its display.
        dialog.setCancelable(false)
        dialog.show()
    }

    // Ticks once per second; when the countdown runs out the mail app is opened and this screen closes.
    private fun finishAfterCountdown(email: Intent) {
        if (countdown <= 1) {

            progressDialog?.dismiss()

            startActivity(email)

            finish()
        } else {
            executor.execute {
                runCountdown(email)
            }
        }
    }


    /**
     * Runs on the background executor so that the one-second sleep does not block the UI. Only the
     * text update and the next step are posted back to the main thread.
     */
    private fun runCountdown(email: Intent) {

        Thread.sleep(1000)

        countdown -=1

        mainHandler.post {

            updateCountdown(email)
        }
    }

    private fun updateCountdown(email: Intent) {

        // Shows the new value before finishAfterCountdown decides whether to tick again or to open
        // the mail app.
        countdownText?.text = UiUtils().toPersianDigits(countdown.toString())

        finishAfterCountdown(email)
    }

    //endregion

    //region Actions

    private fun onBackClicked(view: View) {

        finish()
    }

    private fun onInfoClicked(view: View) {

        FirebaseHelper().trackEvent(this, "avc_support_ticket_info", "")

        val sheet = InfoBottomSheet()

        sheet.show(supportFragmentManager, "infoBottomSheet")
    }

    //endregion

    //region Data loading

    private fun loadSupportData() {
        DialogHelper().showProgress(this, getString(AppStrings.loadingSupport))

        executor.execute {
            loadSupportInBackground()
        }
    }

    private fun loadSupportInBackground() {
        // Reads the stored support configuration text. When it is absent, the parser is skipped
        // and the load is treated as failed.
        val config = AppPreferences(this).support

        val parsed = (if (config != null)
            ConfigXmlParser().parse(config, this)
        else
            null)

        // On failure only the progress dialog is dismissed, which leaves the subject list empty.
        if (parsed == null) {
            mainHandler.post { DialogHelper().dismissProgress() }
            return
        }

        // Assigned on the background thread before populateConfigs is posted, so the main thread
        // reads it only after it has been set.
        supports = parsed

        mainHandler.post {

            populateConfigs()
        }
    }

    private fun populateConfigs() {
        DialogHelper().dismissProgress()

        val pad = UiUtils().dpToPx(10, this)
        val borderHeight = UiUtils().dpToPx(1, this)

        val configs = supports.configItems!!
        // Counts down to 0 at the last config. With three configs it reads 2, 1 and 0, so only the
        // first two dividers are coloured.
        var itemCount = configs.size - 1

        for (config in configs) {

            val configView = TextView(this)

            configView.tag = config.id
            configView.text = config.fa
            configView.typeface = ResourcesCompat.getFont(this, FontIds.bodyFont)
            configView.textSize = 14f
            configView.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textSecondary, theme))
            configView.gravity = Gravity.CENTER

            configView.setOnClickListener{

                onConfigSelected(config, it)
            }

            val configParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            // There is no bottom margin, so the spacing between rows comes from the top margins of
            // each subject and its divider.
            configParams.setMargins(pad, pad, pad, 0)

            configView.layoutParams = configParams

            configContainer?.addView(configView)

            val border = View(this)

            // the divider after the last subject keeps no colour
            if(itemCount != 0) {
                border.setBackgroundColor(
                    ResourcesCompat.getColor(
                        resources,
                        ColorIds.divider,
                        theme
                    )
                )
            }

            val borderParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                borderHeight
            )

            borderParams.setMargins(pad, pad, pad, 0)

            border.layoutParams = borderParams

            configContainer?.addView(border)

            itemCount--
        }
    }

    private fun onConfigSelected(config: ConfigItem, view: View) {

        // Picking a subject closes the details card and shows the config's text as the title,
        // subject and selected config at once. The selected config's email then decides the
        // recipient on submit.
        collapseDetails()

        titleView?.text = config.fa

        selectedSubject = config.fa
        selectedConfig = config
    }

    //endregion
}
