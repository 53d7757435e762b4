/*
 * Builds a shareable card showing two texts taken from the launching intent, in one of three
 * templates and one of eight color schemes, and lets the user share the card or save it to the
 * gallery as an image. The whole preview is driven by two integers, sectionIndex and colorIndex.
 * Each picker button sets one of them and calls refreshPreview, which hides every card, re-marks
 * the chosen buttons, and then shows and restyles only the chosen card. Share and save both act on
 * that chosen card's view through ImageShareHelper. Saving first passes through a storage
 * permission check below Android 10, and the permission callback re-enters that check once access
 * is granted.
 */
package com.garvodex.share.activities

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.home.BaseActivity
import com.garvodex.base.utils.DialogHelper
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.UiUtils
import com.garvodex.share.R
import app.resources.ColorIds
import media.share.ImageShareHelper

/**
 * Activity that owns the share preview screen. All of its state is the view references bound in
 * initViews, the two selection indices and the two texts; nothing is restored from
 * savedInstanceState, so a recreated activity starts again from the default selection.
 */
class LessonShareActivity : BaseActivity() {

    private lateinit var backButton: ImageButton
    /**
     * Template picker buttons. The selected one shows ic_template_selected and the other two have
     * their image cleared, so their images act as the selection marker.
     */
    private lateinit var temp1Button: ImageButton
    private lateinit var temp2Button: ImageButton
    private lateinit var temp3Button: ImageButton

    /**
     * Color picker buttons, numbered in declaration order from yellow as 1 to danger as 8;
     * updateColorSelection and every when branch in applyPreviewStyle rely on that same numbering.
     */
    private lateinit var yellowButton: ImageButton
    private lateinit var blueButton: ImageButton
    private lateinit var grayButton: ImageButton
    private lateinit var blackButton: ImageButton
    private lateinit var whiteButton: ImageButton
    private lateinit var orangeButton: ImageButton
    private lateinit var greenButton: ImageButton
    private lateinit var dangerButton: ImageButton

    /**
     * Tapping createLabel shares the visible card, and tapping saveLabel saves it; both are plain
     * TextViews used as buttons.
     */
    private lateinit var createLabel: TextView
    private lateinit var saveLabel: TextView

    // selected template (1..3) and selected color (1..8)
    private var sectionIndex = 0
    /**
     * Both indices start at 0, which no when branch matches, so in that state no card would be
     * visible and share or save would do nothing. setDefaultSelection replaces them with 1 and 7
     * before the screen is first drawn.
     */
    private var colorIndex = 0

    /**
     * Texts written into whichever card is shown, each time applyPreviewStyle runs; they are read
     * once in initViews and never change afterwards.
     */
    private lateinit var faText: String
    private lateinit var enText: String

    /**
     * Passed to requestPermissions, but onRequestPermissionsResult never compares it and rechecks
     * the permission directly instead.
     */
    private var permissionRequestCode = 1002

    /**
     * Views of template 1. main1Layout is the root that gets rendered when sharing or saving; two
     * images share one tint, and a footer and a background image are swapped per color.
     */
    private lateinit var main1Layout: RelativeLayout
    private lateinit var main1Background: ImageView
    private lateinit var temp1Image: ImageView
    private lateinit var temp1Image2: ImageView
    private lateinit var temp1Footer: ImageView

    private lateinit var main1EnText: TextView
    private lateinit var main1FaText: TextView

    /**
     * Views of template 2, whose root is a CardView and which has a single tinted image.
     */
    private lateinit var main2Layout: CardView
    private lateinit var main2Background: ImageView
    private lateinit var temp2Image: ImageView
    private lateinit var temp2Footer: ImageView

    private lateinit var main2EnText: TextView
    private lateinit var main2FaText: TextView

    /**
     * Views of template 3. temp3Image is tinted, while temp3Image2 gets a translucent rounded
     * backdrop rather than a tint.
     */
    private lateinit var main3Layout: RelativeLayout
    private lateinit var main3Background: ImageView
    private lateinit var temp3Image: ImageView
    private lateinit var temp3Image2: ImageView
    private lateinit var temp3Footer: ImageView

    private lateinit var main3EnText: TextView
    private lateinit var main3FaText: TextView

    /**
     * The layout must be set before initViews, because initViews resolves every view by id and
     * then immediately styles them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lesson_share)

        initViews()
    }

    /**
     * If the system reports that a rationale should be shown, DialogHelper's permission dialog is
     * shown instead of the system prompt. Otherwise, the system prompt is requested directly with
     * permissionRequestCode. The dialog's own behaviour is defined outside this class.
     */
    private fun requestStoragePermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            DialogHelper().showPermissionDialog(this)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), permissionRequestCode)
        }
    }

    /**
     * requestCode and grantResults are not inspected; the current permission state is queried
     * again instead. When it is now granted, checkPermissionAndSave runs again and goes straight
     * to saveShareImage, so a grant resumes the save the user tapped. When it is not granted,
     * nothing further happens.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            checkPermissionAndSave()
        }
    }

    /**
     * Runs on every resume, not once in onCreate, so the server status image and the bottom bar
     * insets are set up again whenever the activity returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        val serverStatusImage: ImageView = findViewById(R.id.serverStatus)
        setupServerStatusView(this, serverStatusImage)

        val scrollView: View = findViewById(R.id.scrollView)
        // The scroll view is looked up on each resume and passed together with llContainer and
        // bottomNavHolder, which this class uses but does not declare.
        UiUtils().applyBottomBarInsets(this, scrollView, llContainer, bottomNavHolder)
    }


    /**
     * Binds every view, reads the two texts from the intent, applies the default selection and
     * then wires the click listeners. Everything must run after setContentView, because each
     * findViewById here looks in the current layout.
     */
    fun initViews() {
        backButton = findViewById(R.id.back)
        temp1Button = findViewById(R.id.temp1)
        temp2Button = findViewById(R.id.temp2)
        temp3Button = findViewById(R.id.temp3)

        yellowButton = findViewById(R.id.yellow)
        blueButton = findViewById(R.id.blue)
        grayButton = findViewById(R.id.gray)
        blackButton = findViewById(R.id.black)
        whiteButton = findViewById(R.id.white)
        orangeButton = findViewById(R.id.orange)
        greenButton = findViewById(R.id.green)
        dangerButton = findViewById(R.id.danger)

        createLabel = findViewById(R.id.create)
        saveLabel = findViewById(R.id.save)

        main1Layout = findViewById(R.id.main1)
        main1Background = findViewById(R.id.main1Bg)
        temp1Image = findViewById(R.id.temp1Image)
        temp1Image2 = findViewById(R.id.temp1Image2)
        temp1Footer = findViewById(R.id.temp1Footer)

        main1EnText = findViewById(R.id.main1En)
        main1FaText = findViewById(R.id.main1Fa)

        main2Layout = findViewById(R.id.main2)
        main2Background = findViewById(R.id.main2Bg)
        temp2Image = findViewById(R.id.temp2Image)
        temp2Footer = findViewById(R.id.temp2Footer)

        main2EnText = findViewById(R.id.main2En)
        main2FaText = findViewById(R.id.main2Fa)

        main3Layout = findViewById(R.id.main3)
        main3Background = findViewById(R.id.main3Bg)
        temp3Image = findViewById(R.id.temp3Image)
        temp3Image2 = findViewById(R.id.temp3Image2)
        temp3Footer = findViewById(R.id.temp3Footer)

        main3EnText = findViewById(R.id.main3En)
        main3FaText = findViewById(R.id.main3Fa)

        // getStringExtra returns null for a missing key, and Kotlin's toString on a null String?
        // yields the four-character text "null", so a missing extra shows up as that word on the
        // card rather than as an empty line.
        faText = intent.getStringExtra("fa").toString()
        enText = intent.getStringExtra("en").toString()

        // Must come after every lateinit assignment above, including faText and enText, because
        // refreshPreview touches all card views and both texts. Moving it earlier would throw
        // UninitializedPropertyAccessException.
        setDefaultSelection()

        // Each template button changes only sectionIndex and keeps colorIndex, so switching
        // template carries the current color over. For example, green (7) stays selected when
        // going from template 1 to template 3.
        temp1Button.setOnClickListener {
            sectionIndex = 1
            refreshPreview()
        }

        temp2Button.setOnClickListener {
            sectionIndex = 2
            refreshPreview()
        }

        temp3Button.setOnClickListener {
            sectionIndex = 3
            refreshPreview()
        }

        // Each color button changes only colorIndex and redraws the whole preview. The number set
        // here must stay in step with the branches in updateColorSelection and applyPreviewStyle,
        // or the marker and the styling will disagree.
        yellowButton.setOnClickListener {
            colorIndex = 1
            refreshPreview()
        }

        blueButton.setOnClickListener {
            colorIndex = 2
            refreshPreview()
        }

        grayButton.setOnClickListener {
            colorIndex = 3
            refreshPreview()
        }

        blackButton.setOnClickListener {
            colorIndex = 4
            refreshPreview()
        }

        whiteButton.setOnClickListener {
            colorIndex = 5
            refreshPreview()
        }

        orangeButton.setOnClickListener {
            colorIndex = 6
            refreshPreview()
        }

        greenButton.setOnClickListener {
            colorIndex = 7
            refreshPreview()
        }

        dangerButton.setOnClickListener {
            colorIndex = 8
            refreshPreview()
        }

        // Logs an analytics event and closes the screen without saving anything.
        backButton.setOnClickListener {
            FirebaseHelper().trackEvent(this, "avc_podcastintro_share_back", "")
            finish()
        }

        // Shares the root view of the selected template; at this point it is the only visible
        // card, because refreshPreview hides the other two. Each template logs its own event name.
        // Unlike saving, this path runs no permission check, and an out-of-range sectionIndex
        // falls through every branch and does nothing.
        createLabel.setOnClickListener {
            when (sectionIndex) {
                1 -> {
                    FirebaseHelper().trackEvent(this, "avc_podcastintro_share_share_temp1", "")
                    ImageShareHelper().shareView(this, main1Layout)
                }

                2 -> {
                    FirebaseHelper().trackEvent(this, "avc_podcastintro_share_share_temp2", "")
                    ImageShareHelper().shareView(this, main2Layout)
                }

                3 -> {
                    FirebaseHelper().trackEvent(this, "avc_podcastintro_share_share_temp3", "")
                    ImageShareHelper().shareView(this, main3Layout)
                }
            }
        }

        // Saving goes through the permission gate rather than calling saveShareImage directly, so
        // that on older Android versions the storage permission is in place first.
        saveLabel.setOnClickListener {
            checkPermissionAndSave()
        }
    }


    /**
     * Entry point for every save, and also the re-entry point after a permission grant. For
     * example, on API 28 without permission: save tap, then requestStoragePermission, then the
     * user grants, then onRequestPermissionsResult, then this method again, which now finds the
     * permission and calls saveShareImage.
     */
    private fun checkPermissionAndSave() {
        // no storage permission needed from Android 10 on
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            saveShareImage()
            return
        }

        // Only reached below Android 10; ImageShareHelper decides whether the storage permission
        // is already held.
        val hasPermission = ImageShareHelper().hasStoragePermission(this)

        if (hasPermission) {
            saveShareImage()
        } else {
            requestStoragePermission()
        }
    }


    /**
     * Logs a per-template event, renders the selected card with saveViewToGallery and hands that
     * call's boolean result to showSaveResult. If sectionIndex is outside 1..3, neither the save
     * nor the result dialog happens.
     */
    private fun saveShareImage() {
        when (sectionIndex) {
            1 -> {
                FirebaseHelper().trackEvent(this, "avc_podcastintro_share_save_temp1", "")
                showSaveResult(ImageShareHelper().saveViewToGallery(this, main1Layout))
            }

            2 -> {
                FirebaseHelper().trackEvent(this, "avc_podcastintro_share_save_temp2", "")
                showSaveResult(ImageShareHelper().saveViewToGallery(this, main2Layout))
            }

            3 -> {
                FirebaseHelper().trackEvent(this, "avc_podcastintro_share_save_temp3", "")
                showSaveResult(ImageShareHelper().saveViewToGallery(this, main3Layout))
            }
        }
    }

    /**
     * Maps the save result to a message: true keeps save_success, and false switches it to
     * save_failed. The message is shown in a dialog with an empty title.
     */
    private fun showSaveResult(stat: Boolean) {

        var saveMessage = getString(R.string.save_success)

        if(!stat) {
            saveMessage = getString(R.string.save_failed)
        }

        DialogHelper().showMessage(this, "", saveMessage)
    }

    /**
     * The first preview is template 1 with color 7 (green). refreshPreview then makes main1Layout
     * visible and marks temp1Button and greenButton.
     */
    private fun setDefaultSelection() {
        sectionIndex = 1
        colorIndex = 7

        refreshPreview()
    }

    /**
     * The order matters. updateSectionSelection hides all three cards, and applyPreviewStyle is
     * the only step that makes the selected card visible again, so it has to run last. If it ran
     * first, the next step would hide the card it had just shown.
     */
    private fun refreshPreview() {
        updateSectionSelection()
        updateColorSelection()
        applyPreviewStyle()
    }


    /**
     * Hides every card and clears every template marker through hideAllSections, then marks only
     * the selected template button; the matching card is made visible later in applyPreviewStyle.
     */
    private fun updateSectionSelection() {
        hideAllSections()

        when (sectionIndex) {
            1 -> temp1Button.setImageResource(R.drawable.ic_template_selected)
            2 -> temp2Button.setImageResource(R.drawable.ic_template_selected)
            3 -> temp3Button.setImageResource(R.drawable.ic_template_selected)
        }
    }

    /**
     * Resets the screen to a blank selection state. setImageResource(0) removes the button's
     * image, and GONE takes each card out of layout so only one card occupies the preview area.
     */
    private fun hideAllSections() {
        main1Layout.visibility = View.GONE
        main2Layout.visibility = View.GONE
        main3Layout.visibility = View.GONE

        temp1Button.setImageResource(0)
        temp2Button.setImageResource(0)
        temp3Button.setImageResource(0)
    }

    /**
     * Same clear-then-mark pattern as the template buttons. White (5) is the only color given
     * ic_color_selected_dark; the other seven use ic_color_selected.
     */
    private fun updateColorSelection() {
        clearColorSelection()

        when (colorIndex) {
            1 -> yellowButton.setImageResource(R.drawable.ic_color_selected)
            2 -> blueButton.setImageResource(R.drawable.ic_color_selected)
            3 -> grayButton.setImageResource(R.drawable.ic_color_selected)
            4 -> blackButton.setImageResource(R.drawable.ic_color_selected)
            5 -> whiteButton.setImageResource(R.drawable.ic_color_selected_dark)
            6 -> orangeButton.setImageResource(R.drawable.ic_color_selected)
            7 -> greenButton.setImageResource(R.drawable.ic_color_selected)
            8 -> dangerButton.setImageResource(R.drawable.ic_color_selected)
        }
    }

    /**
     * Removes the marker image from all eight color buttons so that at most one is marked after
     * updateColorSelection.
     */
    private fun clearColorSelection() {
        yellowButton.setImageResource(0)
        blueButton.setImageResource(0)
        grayButton.setImageResource(0)
        blackButton.setImageResource(0)
        whiteButton.setImageResource(0)
        orangeButton.setImageResource(0)
        greenButton.setImageResource(0)
        dangerButton.setImageResource(0)
    }

    /**
     * Styles only the selected card: it writes both texts, makes the card visible and then applies
     * the colorIndex scheme. Each scheme builds a new rounded GradientDrawable for the card
     * background, so no two cards share one mutable drawable. It also sets the text color, tints
     * the images with SRC_ATOP, which recolors the image's opaque pixels while keeping its
     * transparency, and swaps the footer and background drawables. A colorIndex outside 1..8 shows
     * the card with whatever styling it had before.
     */
    private fun applyPreviewStyle() {
        when (sectionIndex) {
            1 -> {
                // Texts are written again on every refresh rather than once. Setting them here
                // keeps each card filled whenever it is shown, because only the selected card is
                // touched.
                main1EnText.text = enText
                main1FaText.text = faText
                main1Layout.visibility = View.VISIBLE

                // Template 1 palette: yellow, gray, white and orange use textDark text, while
                // blue, black, green and danger use white. The footer is yellow for 1 and 3, blue
                // for 2, 4, 7 and 8, white for 5 and orange for 6. The background image is the
                // default for 1 to 5, orange for 6 and green for 7 and 8.
                when (colorIndex) {
                    1 -> {
                        val background = GradientDrawable()
                        // cornerRadius is in pixels, not dp, so the rounding looks smaller on
                        // denser screens; every card background in this method uses the same
                        // 20-pixel radius.
                        background.cornerRadius = 20f
                        background.setColor(ResourcesCompat.getColor(resources, ColorIds.yellow, theme))
                        main1Layout.background = background
                        main1EnText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        main1FaText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        // Both template 1 images always get the same tint; for yellow that is
                        // blue.
                        temp1Image.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.blue, theme), PorterDuff.Mode.SRC_ATOP)
                        temp1Image2.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.blue, theme), PorterDuff.Mode.SRC_ATOP)
                        temp1Footer.setImageResource(R.drawable.share_footer_yellow)
                        main1Background.setImageResource(R.drawable.share_bg_default)
                    }
                    2 -> {
                        val background = GradientDrawable()
                        background.cornerRadius = 20f
                        background.setColor(ResourcesCompat.getColor(resources, ColorIds.blue, theme))
                        main1Layout.background = background
                        main1EnText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.white, theme))
                        main1FaText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.white, theme))
                        temp1Image.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.orange, theme), PorterDuff.Mode.SRC_ATOP)
                        temp1Image2.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.orange, theme), PorterDuff.Mode.SRC_ATOP)
                        temp1Footer.setImageResource(R.drawable.share_footer_blue)
                        main1Background.setImageResource(R.drawable.share_bg_default)
                    }
                    3 -> {
                        val background = GradientDrawable()
                        background.cornerRadius = 20f
                        background.setColor(ResourcesCompat.getColor(resources, ColorIds.gray, theme))
                        main1Layout.background = background
                        main1EnText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        main1FaText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        temp1Image.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.blue, theme), PorterDuff.Mode.SRC_ATOP)
                        temp1Image2.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.blue, theme), PorterDuff.Mode.SRC_ATOP)
                        temp1Footer.setImageResource(R.drawable.share_footer_yellow)
                        main1Background.setImageResource(R.drawable.share_bg_default)
                    }
                    4 -> {
                        val background = GradientDrawable()
                        background.cornerRadius = 20f
                        background.setColor(ResourcesCompat.getColor(resources, ColorIds.black, theme))
                        main1Layout.background = background
                        main1EnText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.white, theme))
                        main1FaText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.white, theme))
                        // Black is the only scheme tinted with blackAccent, and in template 1 it
                        // applies to both images.
                        temp1Image.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.blackAccent, theme), PorterDuff.Mode.SRC_ATOP)
                        temp1Image2.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.blackAccent, theme), PorterDuff.Mode.SRC_ATOP)
                        temp1Footer.setImageResource(R.drawable.share_footer_blue)
                        main1Background.setImageResource(R.drawable.share_bg_default)
                    }
                    5 -> {
                        val background = GradientDrawable()
                        background.cornerRadius = 20f
                        background.setColor(ResourcesCompat.getColor(resources, ColorIds.white, theme))
                        main1Layout.background = background
                        main1EnText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        main1FaText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        temp1Image.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.blue, theme), PorterDuff.Mode.SRC_ATOP)
                        temp1Image2.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.blue, theme), PorterDuff.Mode.SRC_ATOP)
                        temp1Footer.setImageResource(R.drawable.share_footer_white)
                        main1Background.setImageResource(R.drawable.share_bg_default)
                    }
                    6 -> {
                        val background = GradientDrawable()
                        background.cornerRadius = 20f
                        background.setColor(ResourcesCompat.getColor(resources, ColorIds.orange, theme))
                        main1Layout.background = background
                        main1EnText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        main1FaText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        temp1Image.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.orangeAccent, theme), PorterDuff.Mode.SRC_ATOP)
                        temp1Image2.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.orangeAccent, theme), PorterDuff.Mode.SRC_ATOP)
                        temp1Footer.setImageResource(R.drawable.share_footer_orange)
                        main1Background.setImageResource(R.drawable.share_bg_orange)
                    }
                    7 -> {
                        val background = GradientDrawable()
                        background.cornerRadius = 20f
                        background.setColor(ResourcesCompat.getColor(resources, ColorIds.green, theme))
                        main1Layout.background = background
                        main1EnText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.white, theme))
                        main1FaText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.white, theme))
                        temp1Image.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.orange, theme), PorterDuff.Mode.SRC_ATOP)
                        temp1Image2.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.orange, theme), PorterDuff.Mode.SRC_ATOP)
                        temp1Footer.setImageResource(R.drawable.share_footer_blue)
                        main1Background.setImageResource(R.drawable.share_bg_green)
                    }
                    8 -> {
                        val background = GradientDrawable()
                        background.cornerRadius = 20f
                        background.setColor(ResourcesCompat.getColor(resources, ColorIds.danger, theme))
                        main1Layout.background = background
                        main1EnText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.white, theme))
                        main1FaText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.white, theme))
                        // On the danger card, both images are tinted white to match the white
                        // text.
                        temp1Image.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.white, theme), PorterDuff.Mode.SRC_ATOP)
                        temp1Image2.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.white, theme), PorterDuff.Mode.SRC_ATOP)
                        temp1Footer.setImageResource(R.drawable.share_footer_blue)
                        main1Background.setImageResource(R.drawable.share_bg_green)
                    }
                }
            }

            // Template 2 palette: text is textDark for every color except blue (2), which uses
            // white. The single image is tinted white except for blue (tinted blue) and white
            // (tinted gray). The footer uses the footer2 drawables, yellow for 1, 2, 3, 5 and 6
            // and black for 4, 7 and 8. The background image follows the same default, orange and
            // green split as template 1.
            2 -> {
                main2EnText.text = enText
                main2FaText.text = faText
                main2Layout.visibility = View.VISIBLE

                when (colorIndex) {
                    1 -> {
                        val background = GradientDrawable()
                        background.cornerRadius = 20f
                        background.setColor(ResourcesCompat.getColor(resources, ColorIds.yellow, theme))
                        main2Layout.background = background
                        main2EnText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        main2FaText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        temp2Image.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.white, theme), PorterDuff.Mode.SRC_ATOP)
                        temp2Footer.setImageResource(R.drawable.share_footer2_yellow)
                        main2Background.setImageResource(R.drawable.share_bg_default)
                    }
                    2 -> {
                        val background = GradientDrawable()
                        background.cornerRadius = 20f
                        background.setColor(ResourcesCompat.getColor(resources, ColorIds.blue, theme))
                        main2Layout.background = background
                        main2EnText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.white, theme))
                        main2FaText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.white, theme))
                        temp2Image.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.blue, theme), PorterDuff.Mode.SRC_ATOP)
                        temp2Footer.setImageResource(R.drawable.share_footer2_yellow)
                        main2Background.setImageResource(R.drawable.share_bg_default)
                    }
                    3 -> {
                        val background = GradientDrawable()
                        background.cornerRadius = 20f
                        background.setColor(ResourcesCompat.getColor(resources, ColorIds.gray, theme))
                        main2Layout.background = background
                        main2EnText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        main2FaText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        temp2Image.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.white, theme), PorterDuff.Mode.SRC_ATOP)
                        temp2Footer.setImageResource(R.drawable.share_footer2_yellow)
                        main2Background.setImageResource(R.drawable.share_bg_default)
                    }
                    4 -> {
                        val background = GradientDrawable()
                        background.cornerRadius = 20f
                        background.setColor(ResourcesCompat.getColor(resources, ColorIds.black, theme))
                        main2Layout.background = background
                        main2EnText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        main2FaText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        temp2Image.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.white, theme), PorterDuff.Mode.SRC_ATOP)
                        temp2Footer.setImageResource(R.drawable.share_footer2_black)
                        main2Background.setImageResource(R.drawable.share_bg_default)
                    }
                    5 -> {
                        val background = GradientDrawable()
                        background.cornerRadius = 20f
                        background.setColor(ResourcesCompat.getColor(resources, ColorIds.white, theme))
                        main2Layout.background = background
                        main2EnText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        main2FaText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        // On the white card the image is tinted gray rather than white, the only
                        // gray tint in template 2.
                        temp2Image.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.gray, theme), PorterDuff.Mode.SRC_ATOP)
                        temp2Footer.setImageResource(R.drawable.share_footer2_yellow)
                        main2Background.setImageResource(R.drawable.share_bg_default)
                    }
                    6 -> {
                        val background = GradientDrawable()
                        background.cornerRadius = 20f
                        background.setColor(ResourcesCompat.getColor(resources, ColorIds.orange, theme))
                        main2Layout.background = background
                        main2EnText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        main2FaText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        temp2Image.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.white, theme), PorterDuff.Mode.SRC_ATOP)
                        temp2Footer.setImageResource(R.drawable.share_footer2_yellow)
                        main2Background.setImageResource(R.drawable.share_bg_orange)
                    }
                    7 -> {
                        val background = GradientDrawable()
                        background.cornerRadius = 20f
                        background.setColor(ResourcesCompat.getColor(resources, ColorIds.green, theme))
                        main2Layout.background = background
                        main2EnText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        main2FaText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        temp2Image.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.white, theme), PorterDuff.Mode.SRC_ATOP)
                        temp2Footer.setImageResource(R.drawable.share_footer2_black)
                        main2Background.setImageResource(R.drawable.share_bg_green)
                    }
                    8 -> {
                        val background = GradientDrawable()
                        background.cornerRadius = 20f
                        background.setColor(ResourcesCompat.getColor(resources, ColorIds.danger, theme))
                        main2Layout.background = background
                        main2EnText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        main2FaText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        temp2Image.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.white, theme), PorterDuff.Mode.SRC_ATOP)
                        temp2Footer.setImageResource(R.drawable.share_footer2_black)
                        main2Background.setImageResource(R.drawable.share_bg_green)
                    }
                }
            }

            // Template 3 uses the same text colors, tints, footers and background images per color
            // as template 1, but tints only temp3Image. temp3Image2 is styled through its
            // background instead.
            3 -> {
                main3EnText.text = enText
                main3FaText.text = faText
                main3Layout.visibility = View.VISIBLE

                // Default backdrop for temp3Image2 is white at alpha 100 out of 255, about 39
                // percent opacity. It is rebuilt on every refresh before the color branch, so
                // leaving the white scheme (5), which replaces it with gray, brings the white
                // backdrop back.
                val background = GradientDrawable()
                background.cornerRadius = 20f
                background.setColor(ResourcesCompat.getColor(resources, ColorIds.white, theme))
                background.alpha = 100
                temp3Image2.background = background

                // The per-color layoutBackground is a separate drawable from the temp3Image2
                // backdrop above, so setting the card background never changes the image backdrop.
                when (colorIndex) {
                    1 -> {
                        val layoutBackground = GradientDrawable()
                        layoutBackground.cornerRadius = 20f
                        layoutBackground.setColor(ResourcesCompat.getColor(resources, ColorIds.yellow, theme))
                        main3Layout.background = layoutBackground
                        main3EnText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        main3FaText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        temp3Image.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.blue, theme), PorterDuff.Mode.SRC_ATOP)
                        temp3Footer.setImageResource(R.drawable.share_footer_yellow)
                        main3Background.setImageResource(R.drawable.share_bg_default)
                    }
                    2 -> {
                        val layoutBackground = GradientDrawable()
                        layoutBackground.cornerRadius = 20f
                        layoutBackground.setColor(ResourcesCompat.getColor(resources, ColorIds.blue, theme))
                        main3Layout.background = layoutBackground
                        main3EnText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.white, theme))
                        main3FaText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.white, theme))
                        temp3Image.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.orange, theme), PorterDuff.Mode.SRC_ATOP)
                        temp3Footer.setImageResource(R.drawable.share_footer_blue)
                        main3Background.setImageResource(R.drawable.share_bg_default)
                    }
                    3 -> {
                        val layoutBackground = GradientDrawable()
                        layoutBackground.cornerRadius = 20f
                        layoutBackground.setColor(ResourcesCompat.getColor(resources, ColorIds.gray, theme))
                        main3Layout.background = layoutBackground
                        main3EnText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        main3FaText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        temp3Image.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.blue, theme), PorterDuff.Mode.SRC_ATOP)
                        temp3Footer.setImageResource(R.drawable.share_footer_yellow)
                        main3Background.setImageResource(R.drawable.share_bg_default)
                    }
                    4 -> {
                        val layoutBackground = GradientDrawable()
                        layoutBackground.cornerRadius = 20f
                        layoutBackground.setColor(ResourcesCompat.getColor(resources, ColorIds.black, theme))
                        main3Layout.background = layoutBackground
                        main3EnText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.white, theme))
                        main3FaText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.white, theme))
                        temp3Image.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.blackAccent, theme), PorterDuff.Mode.SRC_ATOP)
                        temp3Footer.setImageResource(R.drawable.share_footer_blue)
                        main3Background.setImageResource(R.drawable.share_bg_default)
                    }
                    5 -> {
                        val layoutBackground = GradientDrawable()
                        layoutBackground.cornerRadius = 20f
                        layoutBackground.setColor(ResourcesCompat.getColor(resources, ColorIds.white, theme))
                        main3Layout.background = layoutBackground
                        main3EnText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        main3FaText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        temp3Image.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.blue, theme), PorterDuff.Mode.SRC_ATOP)
                        // on a white card the second image gets a gray backdrop instead
                        val imageBackground = GradientDrawable()
                        imageBackground.cornerRadius = 20f
                        imageBackground.setColor(ResourcesCompat.getColor(resources, ColorIds.gray, theme))
                        // Uses the same alpha of 100 as the default backdrop, so only the color
                        // differs between the white and the gray versions.
                        imageBackground.alpha = 100
                        temp3Image2.background = imageBackground
                        temp3Footer.setImageResource(R.drawable.share_footer_white)
                        main3Background.setImageResource(R.drawable.share_bg_default)
                    }
                    6 -> {
                        val layoutBackground = GradientDrawable()
                        layoutBackground.cornerRadius = 20f
                        layoutBackground.setColor(ResourcesCompat.getColor(resources, ColorIds.orange, theme))
                        main3Layout.background = layoutBackground
                        main3EnText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        main3FaText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.textDark, theme))
                        temp3Image.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.orangeAccent, theme), PorterDuff.Mode.SRC_ATOP)
                        temp3Footer.setImageResource(R.drawable.share_footer_orange)
                        main3Background.setImageResource(R.drawable.share_bg_orange)
                    }
                    // Green, the default color, gives template 3 white text, an orange image tint,
                    // the blue footer and the green background image.
                    7 -> {
                        val layoutBackground = GradientDrawable()
                        layoutBackground.cornerRadius = 20f
                        layoutBackground.setColor(ResourcesCompat.getColor(resources, ColorIds.green, theme))
                        main3Layout.background = layoutBackground
                        main3EnText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.white, theme))
                        main3FaText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.white, theme))
                        temp3Image.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.orange, theme), PorterDuff.Mode.SRC_ATOP)
                        temp3Footer.setImageResource(R.drawable.share_footer_blue)
                        main3Background.setImageResource(R.drawable.share_bg_green)
                    }
                    // Danger shares the green background image and the blue footer with green;
                    // only the card color and the white image tint differ.
                    8 -> {
                        val layoutBackground = GradientDrawable()
                        layoutBackground.cornerRadius = 20f
                        layoutBackground.setColor(ResourcesCompat.getColor(resources, ColorIds.danger, theme))
                        main3Layout.background = layoutBackground
                        main3EnText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.white, theme))
                        main3FaText.setTextColor(ResourcesCompat.getColor(resources, ColorIds.white, theme))
                        temp3Image.setColorFilter(ResourcesCompat.getColor(resources, ColorIds.white, theme), PorterDuff.Mode.SRC_ATOP)
                        temp3Footer.setImageResource(R.drawable.share_footer_blue)
                        main3Background.setImageResource(R.drawable.share_bg_green)
                    }
                }
            }
        }
    }
}
