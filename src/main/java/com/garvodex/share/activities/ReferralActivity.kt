/*
 * Shows a referral promotion in one of three templated panels, lets the user restyle it with eight
 * colour options, and then shares the panel or saves it to the gallery as an image. On creation
 * the views are bound first, then one referral entry is picked at random from an XML string held
 * in preferences, keeping only entries whose UserType fits the current user. Its message, CTA and
 * discount are copied into fields that every redraw reads. Each template or colour tap only stores
 * an index and calls refreshUi, which hides all panels, marks the chosen buttons and restyles only
 * the active panel from that state. Saving goes through a storage permission check below Android
 * 10, while sharing calls the share helper directly.
 */
package com.garvodex.share.activities

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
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
import com.garvodex.base.utils.AppPreferences
import com.garvodex.base.utils.DialogHelper
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.UiUtils
import com.garvodex.base.utils.UserManager
import dialog.content.DialogContent
import app.resources.ColorIds
import media.share.ImageShareHelper
import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * The selection state, activePanel and colorIndex, and the chosen referral texts live in fields
 * between taps. Every view field is lateinit, so any method that touches views must run after
 * bindViews; onCreate calls it right after setContentView, and nothing else assigns these views.
 */
class ReferralActivity : BaseActivity() {

    // References to UI components
    private lateinit var backButton: ImageButton
    /**
     * The three template selector buttons. The selected one shows ic_template_selected, and the
     * other two have their image cleared to resource 0 by hidePanels on every redraw.
     */
    private lateinit var temp1Button: ImageButton
    private lateinit var temp2Button: ImageButton
    private lateinit var temp3Button: ImageButton
    /**
     * Eight colour selector buttons. bindViews maps them to colorIndex 1 (yellow) through 8
     * (danger). Only the stored index drives the colour choices in applyPanelStyle; the buttons
     * themselves are only read for their click events and selection markers.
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
     * Tapping createText shares the active panel, and loadReferral may replace its label and
     * background from the referral entry. Tapping saveText starts the gallery save path through
     * the permission check.
     */
    private lateinit var createText: TextView
    private lateinit var saveText: TextView
    /**
     * Panel 1 views: the container that is passed to the share and save helpers, plus the preview
     * and footer images and the message, CTA and discount text views that are restyled per colour.
     */
    private lateinit var main1Layout: RelativeLayout
    private lateinit var temp1PreviewImage: ImageView
    private lateinit var temp1FooterImage: ImageView
    private lateinit var main1EnText: TextView
    private lateinit var main1FaText: TextView
    private lateinit var main1OffText: TextView
    /**
     * Panel 2 uses a CardView as its container. It is the view handed to shareView and
     * saveViewToGallery when activePanel is 2.
     */
    private lateinit var main2Card: CardView
    private lateinit var temp2PreviewImage: ImageView
    private lateinit var temp2FooterImage: ImageView
    private lateinit var main2EnText: TextView
    private lateinit var main2FaText: TextView
    private lateinit var main2OffText: TextView
    /**
     * Panel 3 views, laid out like panel 1. In panel 3 the CTA text also gets its own colour per
     * option instead of following the message colour.
     */
    private lateinit var main3Layout: RelativeLayout
    private lateinit var temp3PreviewImage: ImageView
    private lateinit var temp3FooterImage: ImageView
    private lateinit var main3EnText: TextView
    private lateinit var main3FaText: TextView
    private lateinit var main3OffText: TextView

    /**
     * Selected template, 1 to 3. It is 0 only until loadReferral sets 1. With a value outside
     * 1..3, resetTempImages marks no template button, applyPanelStyle shows no panel, and neither
     * share nor save acts.
     */
    private var activePanel = 0
    /**
     * Selected colour, 1 to 8. It is 0 only until loadReferral sets 7, the green option. With a
     * value outside 1..8, applyPanelStyle still fills the texts and visibility but leaves the
     * colours and images from the previous redraw in place.
     */
    private var colorIndex = 0
    /**
     * Assigned once in bindViews from the "uid" intent extra.
     */
    private lateinit var userId: String
    /**
     * Message and CTA texts copied from the referral entry. loadReferral assigns both, as empty
     * strings when no entry matched, before its first refreshUi call; applyPanelStyle reads them,
     * and reading either before that assignment would throw UninitializedPropertyAccessException.
     */
    private lateinit var messageText: String
    private lateinit var ctaText: String
    /**
     * The single entry picked by parseReferralConfig, or null when nothing matched or parsing
     * failed. The discount is read from it on each redraw and the click event name on each share
     * tap, so both go through safe calls.
     */
    private var referralData: DialogContent? = null
    /**
     * Passed to requestPermissions as the request code. onRequestPermissionsResult does not
     * compare the incoming code against it.
     */
    private var permissionRequestCode = 1002

    // Binds views, loads the referral content and sets up listeners
    fun bindViews() {
        // All lookups must finish before loadReferral runs below, because loadReferral writes
        // createText and its refreshUi call touches every panel and selector button.
        backButton = findViewById(com.garvodex.share.R.id.back)
        temp1Button = findViewById(com.garvodex.share.R.id.temp1)
        temp2Button = findViewById(com.garvodex.share.R.id.temp2)
        temp3Button = findViewById(com.garvodex.share.R.id.temp3)

        yellowButton = findViewById(com.garvodex.share.R.id.yellow)
        blueButton = findViewById(com.garvodex.share.R.id.blue)
        grayButton = findViewById(com.garvodex.share.R.id.gray)
        blackButton = findViewById(com.garvodex.share.R.id.black)
        whiteButton = findViewById(com.garvodex.share.R.id.white)
        orangeButton = findViewById(com.garvodex.share.R.id.orange)
        greenButton = findViewById(com.garvodex.share.R.id.green)
        dangerButton = findViewById(com.garvodex.share.R.id.danger)

        createText = findViewById(com.garvodex.share.R.id.create)
        saveText = findViewById(com.garvodex.share.R.id.save)

        main1Layout = findViewById(com.garvodex.share.R.id.main1)
        temp1PreviewImage = findViewById(com.garvodex.share.R.id.temp1Image2)
        temp1FooterImage = findViewById(com.garvodex.share.R.id.temp1Footer)
        main1EnText = findViewById(com.garvodex.share.R.id.main1En)
        main1FaText = findViewById(com.garvodex.share.R.id.main1Fa)
        main1OffText = findViewById(com.garvodex.share.R.id.main1Off)

        main2Card = findViewById(com.garvodex.share.R.id.main2)
        temp2PreviewImage = findViewById(com.garvodex.share.R.id.temp2Image)
        temp2FooterImage = findViewById(com.garvodex.share.R.id.temp2Footer)
        main2EnText = findViewById(com.garvodex.share.R.id.main2En)
        main2FaText = findViewById(com.garvodex.share.R.id.main2Fa)
        main2OffText = findViewById(com.garvodex.share.R.id.main2Off)

        main3Layout = findViewById(com.garvodex.share.R.id.main3)
        temp3PreviewImage = findViewById(com.garvodex.share.R.id.temp3Image)
        temp3FooterImage = findViewById(com.garvodex.share.R.id.temp3Footer)
        main3EnText = findViewById(com.garvodex.share.R.id.main3En)
        main3FaText = findViewById(com.garvodex.share.R.id.main3Fa)
        main3OffText = findViewById(com.garvodex.share.R.id.main3Off)

        // A missing extra gives a String? null, and the nullable toString turns it into the
        // four-character text "null", so userId always ends up holding a non-null string.
        userId = (intent.getStringExtra("uid") as String?).toString()

        // Runs before any listener is attached and already calls refreshUi itself, so the screen
        // opens on template 1 with the green colour and the chosen texts without any tap.
        loadReferral()

        // Each tap only stores the index and redraws. Text, visibility and colours are recomputed
        // from the stored fields every time, so any sequence of taps ending on the same template
        // and colour gives the same screen.
        temp1Button.setOnClickListener { activePanel = 1; refreshUi() }
        temp2Button.setOnClickListener { activePanel = 2; refreshUi() }
        temp3Button.setOnClickListener { activePanel = 3; refreshUi() }

        // Colour indices run in button order: yellow 1, blue 2, gray 3, black 4, white 5, orange
        // 6, green 7, danger 8. applyPanelStyle and highlightSelectedColor both rely on this
        // numbering.
        yellowButton.setOnClickListener { colorIndex = 1; refreshUi() }
        blueButton.setOnClickListener { colorIndex = 2; refreshUi() }
        grayButton.setOnClickListener { colorIndex = 3; refreshUi() }
        blackButton.setOnClickListener { colorIndex = 4; refreshUi() }
        whiteButton.setOnClickListener { colorIndex = 5; refreshUi() }
        orangeButton.setOnClickListener { colorIndex = 6; refreshUi() }
        greenButton.setOnClickListener { colorIndex = 7; refreshUi() }
        dangerButton.setOnClickListener { colorIndex = 8; refreshUi() }

        // The back button finishes the activity directly.
        backButton.setOnClickListener { finish() }
        // Tracks the click event, then shares the active panel
        createText.setOnClickListener {
            // The click event is sent on every share tap, before sharing, and only when an entry
            // exists and names a non-empty ClickEvent. With no entry, or an empty name, nothing is
            // tracked but the panel is still shared.
            var m = ""
            if ((referralData?.clickEvent ?: "").length > 0) {
                m = referralData?.clickEvent ?: ""
                FirebaseHelper().trackEvent(this, m, "")
            }
            // Sharing calls shareView directly, with no storage permission check, unlike the save
            // path. The view passed is the container of the active panel, the same one
            // saveViewToGallery receives; any other activePanel shares nothing.
            when (activePanel) {
                1 -> ImageShareHelper().shareView(this, main1Layout)
                2 -> ImageShareHelper().shareView(this, main2Card)
                3 -> ImageShareHelper().shareView(this, main3Layout)
            }
        }
        saveText.setOnClickListener {
            // Saving is routed through the permission check, which either saves at once or waits
            // for the permission result.
            checkPermissionAndShare()
        }
    }

    // Sets the activity layout and binds the views
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContentView must run before bindViews so that every findViewById call resolves
        // against the activity_referral layout instead of returning null.
        setContentView(com.garvodex.share.R.layout.activity_referral)
        bindViews()
    }

    // Sets up the status view and the bottom bar insets on resume
    override fun onResume() {
        super.onResume()
        // This runs on every resume, not only after creation, so the status icon and the bottom
        // bar insets are applied again whenever the screen comes back to the front. llContainer
        // and bottomNavHolder are not declared in this class.
        setupServerStatusView(this, findViewById(com.garvodex.share.R.id.statusIcon))
        UiUtils().applyBottomBarInsets(
            this,
            findViewById(com.garvodex.share.R.id.bottomBar),
            llContainer,
            bottomNavHolder
        )
    }

    // Loads the available referral content for the current user
    private fun loadReferral() {

        // Must run first, because it sets referralData, which the rest of this method reads. A
        // failed or empty parse leaves referralData as it was, which is null on the first load.
        parseReferralConfig()

        // Both texts are reset to empty so applyPanelStyle always has values. When no entry
        // matched, the panels show blank message and CTA text and the discount badge is hidden
        // because the discount falls back to an empty string.
        messageText = ""
        ctaText = ""
        var m = ""

        // When no entry matched, everything in this block is skipped: createText keeps its layout
        // label and background and no display event is sent.
        if (referralData != null) {
            messageText = referralData!!.message
            ctaText = referralData!!.cta
            // The label is copied as read. An empty or missing ButtonText element gives an empty
            // string from getChildText, so the button then shows no label.
            var n = referralData!!.buttonText
            createText.text = n
            var color: Int
            val shape = GradientDrawable()
            // The corner radius is 10 dp converted to pixels, so it scales with screen density;
            // the panel backgrounds in applyPanelStyle use a fixed 20f pixels instead.
            shape.cornerRadius = UiUtils().dpToPx(10, this).toFloat()
            m = referralData!!.buttonColor
            // ButtonColor must be 6 or 8 hex digits without the leading '#'. "FF8800" becomes
            // opaque 0xFFFF8800, and "80FF8800" keeps 0x80 as alpha. Color.parseColor throws
            // IllegalArgumentException for any other length or a non-hex digit.
            // In that case createText keeps its layout background.
            try {
                color = Color.parseColor("#" + m)
                shape.setColor(color)
                createText.background = shape
            } catch (e: IllegalArgumentException) {
                FileLogger().logError(e.message, "ReferralActivity3", e)
            }

            // The display event is sent once per loadReferral call, which is once per onCreate,
            // and not on each redraw. A missing or empty DisplayEvent sends nothing.
            if ((referralData?.displayEvent ?: "").length > 0) {
                m = referralData?.displayEvent ?: ""
                FirebaseHelper().trackEvent(this, m, "")
            }
        }

        // Defaults are applied after the entry is loaded and regardless of whether one was found:
        // template 1 and colour index 7, which highlightSelectedColor marks on the green button.
        activePanel = 1
        colorIndex = 7

        // This first redraw is what makes panel 1 visible; until then hidePanels has not run and
        // the panels have the visibility given by the layout.
        refreshUi()
    }

    // Parses the referral XML payload and keeps only the entries for this user
    private fun parseReferralConfig() {
        try {
            // Collects every entry whose UserType fits the current user. Only one of them survives
            // to the end of the method.
            val dialogs = ArrayList<DialogContent>()

            // Get the XML content from preferences
            var xmlString = AppPreferences(this).guideReferral!!

            // The preference read on the line above uses !!, so a null value throws there and
            // lands in the catch below. The string is encoded as UTF-8 bytes; available() is 0
            // only for an empty string, and then parsing is skipped and no entry is chosen.
            var inputStream = ByteArrayInputStream(xmlString.toByteArray(StandardCharsets.UTF_8))

            if (inputStream.available() > 0) {
                // Parse the XML data
                val factory = DocumentBuilderFactory.newInstance()
                val builder = factory.newDocumentBuilder()
                // Malformed XML throws here and goes to the catch below, which means no entry at
                // all rather than a partial list.
                val doc = builder.parse(inputStream)
                // normalize merges adjacent text nodes into one. getChildText reads only the first
                // child node of each field, so without merging a field could be cut short at a
                // split between text nodes.
                doc.documentElement.normalize()

                // Get all AlterConfig elements from the XML
                val entries = doc.getElementsByTagName("AlterConfig")

                // Loop through each entry (dialog configuration)
                for (i in 0 until entries.length) {
                    // Example: three AlterConfig blocks give entries.length 3, i runs 0, 1 and 2,
                    // and each pass builds a fresh DialogContent.
                    val node = entries.item(i)

                    if (node.nodeType == Node.ELEMENT_NODE) {
                        val element = node as Element

                        // Read all the fields from the XML
                        val config = DialogContent()
                        // Each field comes from getChildText, which returns an empty string for a
                        // missing or empty element and does not trim, so "<CTA> Go</CTA>" keeps
                        // its leading space and " All" would not equal "All" in the check below.
                        config.uniqueId = getChildText("UniqueID", element)
                        config.buttonColor = getChildText("ButtonColor", element)
                        config.buttonText = getChildText("ButtonText", element)
                        config.message = getChildText("Message", element)
                        config.cta = getChildText("CTA", element)
                        config.discount = getChildText("Discount", element)
                        config.userType = getChildText("UserType", element)
                        config.displayEvent = getChildText("DisplayEvent", element)
                        config.clickEvent = getChildText("ClickEvent", element)

                        // Check if this dialog should be shown for the current user
                        val show = when {
                            // "All" must match exactly. The other three tests are case-sensitive
                            // substring checks, so a UserType of "Demo,Premium" qualifies a
                            // logged-out user through the Demo arm or a user with lesson
                            // permission through the Premium arm. The first true arm ends the
                            // check and later UserManager calls are skipped.
                            config.userType == "All" -> true
                            config.userType.contains("Demo") && UserManager().isLoggedOut(this) -> true
                            config.userType.contains("Free") && UserManager().needsEslOnboarding(this) -> true
                            config.userType.contains("Premium") && UserManager().hasEslLessonPermission(
                                this
                            ) -> true
                            else -> false
                        }

                        // Entries that match no arm are dropped silently; duplicates in the XML
                        // are kept and each one counts separately.
                        if (show) {
                            dialogs.add(config)
                        }

                    }
                }
            }

            // If we found any dialogs, shuffle them and pick one to show
            if (dialogs.isNotEmpty()) {
                // Shuffling and then taking index 0 picks one matching entry at random, so a
                // different entry may appear on each onCreate. Two identical entries double that
                // entry's chance. When nothing matched, referralData keeps its earlier value.
                dialogs.shuffle()
                referralData = dialogs[0]
            }

        } catch (e: Exception) {
            // Any exception, including one thrown part-way through the loop, skips the selection
            // step above, so entries gathered before the failure are dropped. The message goes to
            // logcat under tag test1 only when it is non-null; FileLogger receives it either way.
            var m = e.message
            if (m != null) {
                Log.d("test1", m)
            }
            // Log the error if anything goes wrong
            FileLogger().logError(e.message, "ReferralActivity1", e)
        }
    }

    // Updates the visual state after UI changes
    private fun refreshUi() {
        // Order matters: resetTempImages hides every panel before applyPanelStyle shows the active
        // one. Run the other way round, hidePanels would hide the panel just shown and leave
        // nothing visible.
        resetTempImages()
        highlightSelectedColor()
        applyPanelStyle()
    }

    // Clears the previously selected color indicator
    private fun clearColorImages() {
        // Resource id 0 clears the image, removing the selection marker from all eight colour
        // buttons before highlightSelectedColor sets exactly one.
        yellowButton.setImageResource(0)
        blueButton.setImageResource(0)
        grayButton.setImageResource(0)
        blackButton.setImageResource(0)
        whiteButton.setImageResource(0)
        orangeButton.setImageResource(0)
        greenButton.setImageResource(0)
        dangerButton.setImageResource(0)
    }

    // Updates the template buttons to reflect the active template
    private fun resetTempImages() {
        // hidePanels also clears all three template markers, so exactly one marker is set below
        // when activePanel is 1 to 3 and none otherwise.
        hidePanels()

        when (activePanel) {
            1 -> temp1Button.setImageResource(com.garvodex.share.R.drawable.ic_template_selected)
            2 -> temp2Button.setImageResource(com.garvodex.share.R.drawable.ic_template_selected)
            3 -> temp3Button.setImageResource(com.garvodex.share.R.drawable.ic_template_selected)
        }
    }

    // Hides all referral templates before showing the selected one
    private fun hidePanels() {
        // GONE rather than INVISIBLE, so the hidden panels take no layout space and only the
        // active one occupies the preview area.
        main1Layout.visibility = View.GONE
        main2Card.visibility = View.GONE
        main3Layout.visibility = View.GONE

        // Clearing all three markers here lets resetTempImages set a single one without tracking
        // which template was marked before.
        temp1Button.setImageResource(0)
        temp2Button.setImageResource(0)
        temp3Button.setImageResource(0)
    }

    // Highlights the currently selected color option
    private fun highlightSelectedColor() {
        clearColorImages()
        // The white button, index 5, is the only one given ic_color_selected_dark; the other seven
        // use ic_color_selected. A colorIndex outside 1 to 8 leaves all eight cleared.
        when (colorIndex) {
            1 -> yellowButton.setImageResource(com.garvodex.share.R.drawable.ic_color_selected)
            2 -> blueButton.setImageResource(com.garvodex.share.R.drawable.ic_color_selected)
            3 -> grayButton.setImageResource(com.garvodex.share.R.drawable.ic_color_selected)
            4 -> blackButton.setImageResource(com.garvodex.share.R.drawable.ic_color_selected)
            5 -> whiteButton.setImageResource(com.garvodex.share.R.drawable.ic_color_selected_dark)
            6 -> orangeButton.setImageResource(com.garvodex.share.R.drawable.ic_color_selected)
            7 -> greenButton.setImageResource(com.garvodex.share.R.drawable.ic_color_selected)
            8 -> dangerButton.setImageResource(com.garvodex.share.R.drawable.ic_color_selected)
        }
    }

    // Shows the active referral panel and applies the selected colors
    private fun applyPanelStyle() {
        // Only the branch for the active panel runs. The other two keep their last text and
        // styling but are already GONE from hidePanels, so switching back to them restyles them
        // from the current fields.
        when (activePanel) {
            1 -> {
                // Both texts are rewritten on every redraw from messageText and ctaText, so they
                // stay empty for the whole visit when no entry matched.
                main1EnText.text = messageText
                main1FaText.text = ctaText
                // The discount badge shows only when its text is non-empty. A missing entry or
                // empty Discount element gives "" and the badge goes GONE, while a value such as
                // "20%" has length 3 and makes it visible.
                main1OffText.text = referralData?.discount ?: ""
                if (main1OffText.text.length > 0) {
                    main1OffText.visibility = View.VISIBLE
                } else {
                    main1OffText.visibility = View.GONE
                }
                main1Layout.visibility = View.VISIBLE
                // menuRadius, 10 dp in pixels, rounds the discount badge. The panel background
                // uses a fixed 20f pixels, so its rounding does not scale with density.
                val menuRadius = UiUtils().dpToPx(10, this).toFloat()
                when (colorIndex) {
                    // Yellow: yellow background with textDark message and CTA, the yellow variant
                    // of the template 1 image, a white-on-blue discount badge and footer_dark. New
                    // GradientDrawables are built on every redraw, so no drawable is shared
                    // between panels or views.
                    1 -> {
                        val shape = GradientDrawable()
                        shape.cornerRadius = 20f
                        shape.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.yellow,
                                theme
                            )
                        )
                        main1Layout.background = shape
                        main1EnText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        main1FaText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        temp1PreviewImage.setImageResource(com.garvodex.share.R.drawable.template1_image_yellow)
                        main1OffText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        val shape1 = GradientDrawable()
                        shape1.cornerRadius = menuRadius
                        shape1.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.blue,
                                theme
                            )
                        )
                        main1OffText.background = shape1
                        temp1FooterImage.setImageResource(com.garvodex.share.R.drawable.footer_dark)
                    }

                    // Blue: white message and CTA on blue, the plain template1_image, a
                    // white-on-orange discount badge and footer_light.
                    2 -> {
                        val shape = GradientDrawable()
                        shape.cornerRadius = 20f
                        shape.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.blue,
                                theme
                            )
                        )
                        main1Layout.background = shape
                        main1EnText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        main1FaText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        temp1PreviewImage.setImageResource(com.garvodex.share.R.drawable.template1_image)
                        main1OffText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        val shape1 = GradientDrawable()
                        shape1.cornerRadius = menuRadius
                        shape1.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.orange,
                                theme
                            )
                        )
                        main1OffText.background = shape1
                        temp1FooterImage.setImageResource(com.garvodex.share.R.drawable.footer_light)
                    }

                    // Gray: textDark on gray with the gray image variant. The badge text also
                    // turns textDark, on a green badge, and the footer is footer_dark.
                    3 -> {
                        val shape = GradientDrawable()
                        shape.cornerRadius = 20f
                        shape.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.gray,
                                theme
                            )
                        )
                        main1Layout.background = shape
                        main1EnText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        main1FaText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        temp1PreviewImage.setImageResource(com.garvodex.share.R.drawable.template1_image_gray)
                        main1OffText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        val shape1 = GradientDrawable()
                        shape1.cornerRadius = menuRadius
                        shape1.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.green,
                                theme
                            )
                        )
                        main1OffText.background = shape1
                        temp1FooterImage.setImageResource(com.garvodex.share.R.drawable.footer_dark)
                    }

                    // Black: the same text colours, image, badge and footer as blue, index 2; only
                    // the background colour differs.
                    4 -> {
                        val shape = GradientDrawable()
                        shape.cornerRadius = 20f
                        shape.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.black,
                                theme
                            )
                        )
                        main1Layout.background = shape
                        main1EnText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        main1FaText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        temp1PreviewImage.setImageResource(com.garvodex.share.R.drawable.template1_image)
                        main1OffText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        val shape1 = GradientDrawable()
                        shape1.cornerRadius = menuRadius
                        shape1.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.orange,
                                theme
                            )
                        )
                        main1OffText.background = shape1
                        temp1FooterImage.setImageResource(com.garvodex.share.R.drawable.footer_light)
                    }

                    // White: textDark on white with the white image variant, a textDark-on-green
                    // badge and footer_dark. In this panel the yellow, gray, white and orange
                    // backgrounds pair with footer_dark and the other four with footer_light.
                    5 -> {
                        val shape = GradientDrawable()
                        shape.cornerRadius = 20f
                        shape.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        main1Layout.background = shape
                        main1EnText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        main1FaText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        temp1PreviewImage.setImageResource(com.garvodex.share.R.drawable.template1_image_white)
                        main1OffText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        val shape1 = GradientDrawable()
                        shape1.cornerRadius = menuRadius
                        shape1.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.green,
                                theme
                            )
                        )
                        main1OffText.background = shape1
                        temp1FooterImage.setImageResource(com.garvodex.share.R.drawable.footer_dark)
                    }

                    // Orange: textDark on orange with the orange image variant, textDark on a
                    // yellow badge and footer_dark. It is the only option in this panel whose
                    // badge is yellow.
                    6 -> {
                        val shape = GradientDrawable()
                        shape.cornerRadius = 20f
                        shape.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.orange,
                                theme
                            )
                        )
                        main1Layout.background = shape
                        main1EnText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        main1FaText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        temp1PreviewImage.setImageResource(com.garvodex.share.R.drawable.template1_image_orange)
                        main1OffText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        val shape1 = GradientDrawable()
                        shape1.cornerRadius = menuRadius
                        shape1.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.yellow,
                                theme
                            )
                        )
                        main1OffText.background = shape1
                        temp1FooterImage.setImageResource(com.garvodex.share.R.drawable.footer_dark)
                    }

                    // Green, the default index 7 set by loadReferral: white text, the plain image,
                    // a white-on-orange badge and footer_light, the same choices as blue and
                    // black.
                    7 -> {
                        val shape = GradientDrawable()
                        shape.cornerRadius = 20f
                        shape.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.green,
                                theme
                            )
                        )
                        main1Layout.background = shape
                        main1EnText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        main1FaText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        temp1PreviewImage.setImageResource(com.garvodex.share.R.drawable.template1_image)
                        main1OffText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        val shape1 = GradientDrawable()
                        shape1.cornerRadius = menuRadius
                        shape1.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.orange,
                                theme
                            )
                        )
                        main1OffText.background = shape1
                        temp1FooterImage.setImageResource(com.garvodex.share.R.drawable.footer_light)
                    }

                    // Danger: white text, the plain image and footer_light like the other dark
                    // options, but its badge is green instead of orange.
                    8 -> {
                        val shape = GradientDrawable()
                        shape.cornerRadius = 20f
                        shape.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.danger,
                                theme
                            )
                        )
                        main1Layout.background = shape
                        main1EnText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        main1FaText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        temp1PreviewImage.setImageResource(com.garvodex.share.R.drawable.template1_image)
                        main1OffText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        val shape1 = GradientDrawable()
                        shape1.cornerRadius = menuRadius
                        shape1.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.green,
                                theme
                            )
                        )
                        main1OffText.background = shape1
                        temp1FooterImage.setImageResource(com.garvodex.share.R.drawable.footer_light)
                    }
                }
            }

            2 -> {
                // Same text and discount handling as panel 1, applied to the CardView. Panel 2
                // differs in its footers and images: gray and white use footer_gray, and orange
                // keeps the plain template2_image.
                main2EnText.text = messageText
                main2FaText.text = ctaText
                main2Card.visibility = View.VISIBLE
                main2OffText.text = referralData?.discount ?: ""
                if (main2OffText.text.length > 0) {
                    main2OffText.visibility = View.VISIBLE
                } else {
                    main2OffText.visibility = View.GONE
                }
                // The same 10 dp badge radius as panel 1, computed again for this branch on each
                // redraw.
                val menuRadius = UiUtils().dpToPx(10, this).toFloat()
                when (colorIndex) {
                    // Yellow: yellow card with textDark message and CTA, the yellow template 2
                    // image, a white-on-blue badge and footer_dark, matching panel 1's yellow
                    // choices.
                    1 -> {
                        val shape = GradientDrawable()
                        shape.cornerRadius = 20f
                        shape.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.yellow,
                                theme
                            )
                        )
                        main2Card.background = shape
                        main2EnText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        main2FaText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        temp2PreviewImage.setImageResource(com.garvodex.share.R.drawable.template2_image_yellow)
                        main2OffText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        val shape1 = GradientDrawable()
                        shape1.cornerRadius = menuRadius
                        shape1.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.blue,
                                theme
                            )
                        )
                        main2OffText.background = shape1
                        temp2FooterImage.setImageResource(com.garvodex.share.R.drawable.footer_dark)
                    }

                    // Blue: white text on blue, the plain template2_image, a white-on-orange badge
                    // and footer_light.
                    2 -> {
                        val shape = GradientDrawable()
                        shape.cornerRadius = 20f
                        shape.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.blue,
                                theme
                            )
                        )
                        main2Card.background = shape
                        main2EnText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        main2FaText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        temp2PreviewImage.setImageResource(com.garvodex.share.R.drawable.template2_image)
                        main2OffText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        val shape1 = GradientDrawable()
                        shape1.cornerRadius = menuRadius
                        shape1.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.orange,
                                theme
                            )
                        )
                        main2OffText.background = shape1
                        temp2FooterImage.setImageResource(com.garvodex.share.R.drawable.footer_light)
                    }

                    // Gray: textDark on gray with the gray image variant and a textDark-on-green
                    // badge. Unlike panel 1, the footer is footer_gray.
                    3 -> {
                        val shape = GradientDrawable()
                        shape.cornerRadius = 20f
                        shape.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.gray,
                                theme
                            )
                        )
                        main2Card.background = shape
                        main2EnText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        main2FaText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        temp2PreviewImage.setImageResource(com.garvodex.share.R.drawable.template2_image_gray)
                        main2OffText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        val shape1 = GradientDrawable()
                        shape1.cornerRadius = menuRadius
                        shape1.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.green,
                                theme
                            )
                        )
                        main2OffText.background = shape1
                        temp2FooterImage.setImageResource(com.garvodex.share.R.drawable.footer_gray)
                    }

                    // Black: white text, the plain image, a white-on-orange badge and
                    // footer_light, the same as blue apart from the card colour.
                    4 -> {
                        val shape = GradientDrawable()
                        shape.cornerRadius = 20f
                        shape.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.black,
                                theme
                            )
                        )
                        main2Card.background = shape
                        main2EnText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        main2FaText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        temp2PreviewImage.setImageResource(com.garvodex.share.R.drawable.template2_image)
                        main2OffText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        val shape1 = GradientDrawable()
                        shape1.cornerRadius = menuRadius
                        shape1.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.orange,
                                theme
                            )
                        )
                        main2OffText.background = shape1
                        temp2FooterImage.setImageResource(com.garvodex.share.R.drawable.footer_light)
                    }

                    // White: textDark on white with the white image variant, a textDark-on-green
                    // badge and footer_gray, the second of panel 2's two footer_gray cases.
                    5 -> {
                        val shape = GradientDrawable()
                        shape.cornerRadius = 20f
                        shape.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        main2Card.background = shape
                        main2EnText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        main2FaText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        temp2PreviewImage.setImageResource(com.garvodex.share.R.drawable.template2_image_white)
                        main2OffText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        val shape1 = GradientDrawable()
                        shape1.cornerRadius = menuRadius
                        shape1.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.green,
                                theme
                            )
                        )
                        main2OffText.background = shape1
                        temp2FooterImage.setImageResource(com.garvodex.share.R.drawable.footer_gray)
                    }

                    // Orange: textDark on orange with a textDark-on-yellow badge and footer_dark,
                    // but the plain template2_image, since no orange image variant is set for this
                    // panel.
                    6 -> {
                        val shape = GradientDrawable()
                        shape.cornerRadius = 20f
                        shape.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.orange,
                                theme
                            )
                        )
                        main2Card.background = shape
                        main2EnText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        main2FaText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        temp2PreviewImage.setImageResource(com.garvodex.share.R.drawable.template2_image)
                        main2OffText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        val shape1 = GradientDrawable()
                        shape1.cornerRadius = menuRadius
                        shape1.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.yellow,
                                theme
                            )
                        )
                        main2OffText.background = shape1
                        temp2FooterImage.setImageResource(com.garvodex.share.R.drawable.footer_dark)
                    }

                    // Green, the default colour: white text, the plain image, a white-on-orange
                    // badge and footer_light.
                    7 -> {
                        val shape = GradientDrawable()
                        shape.cornerRadius = 20f
                        shape.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.green,
                                theme
                            )
                        )
                        main2Card.background = shape
                        main2EnText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        main2FaText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        temp2PreviewImage.setImageResource(com.garvodex.share.R.drawable.template2_image)
                        main2OffText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        val shape1 = GradientDrawable()
                        shape1.cornerRadius = menuRadius
                        shape1.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.orange,
                                theme
                            )
                        )
                        main2OffText.background = shape1
                        temp2FooterImage.setImageResource(com.garvodex.share.R.drawable.footer_light)
                    }

                    // Danger: white text, the plain image and footer_light, with a green badge
                    // instead of the orange used by the other dark options.
                    8 -> {
                        val shape = GradientDrawable()
                        shape.cornerRadius = 20f
                        shape.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.danger,
                                theme
                            )
                        )
                        main2Card.background = shape
                        main2EnText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        main2FaText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        temp2PreviewImage.setImageResource(com.garvodex.share.R.drawable.template2_image)
                        main2OffText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        val shape1 = GradientDrawable()
                        shape1.cornerRadius = menuRadius
                        shape1.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.green,
                                theme
                            )
                        )
                        main2OffText.background = shape1
                        temp2FooterImage.setImageResource(com.garvodex.share.R.drawable.footer_light)
                    }
                }
            }

            3 -> {
                // Panel 3 colours its CTA text separately from the message: the Fa view gets blue,
                // yellow, orange or white depending on the option, while the message follows the
                // same textDark or white choice as the other panels.
                main3EnText.text = messageText
                main3FaText.text = ctaText
                main3Layout.visibility = View.VISIBLE
                main3OffText.text = referralData?.discount ?: ""
                if (main3OffText.text.length > 0) {
                    main3OffText.visibility = View.VISIBLE
                } else {
                    main3OffText.visibility = View.GONE
                }
                val menuRadius = UiUtils().dpToPx(10, this).toFloat()
                when (colorIndex) {
                    // Yellow: textDark message with a blue CTA on yellow, the plain
                    // template3_image, a white-on-blue badge and footer_dark.
                    1 -> {
                        val shape = GradientDrawable()
                        shape.cornerRadius = 20f
                        shape.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.yellow,
                                theme
                            )
                        )
                        main3Layout.background = shape
                        main3EnText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        main3FaText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.blue,
                                theme
                            )
                        )
                        temp3PreviewImage.setImageResource(com.garvodex.share.R.drawable.template3_image)
                        main3OffText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        val shape1 = GradientDrawable()
                        shape1.cornerRadius = menuRadius
                        shape1.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.blue,
                                theme
                            )
                        )
                        main3OffText.background = shape1
                        temp3FooterImage.setImageResource(com.garvodex.share.R.drawable.footer_dark)
                    }

                    // Blue: white message with a yellow CTA on blue, the plain image, a
                    // white-on-orange badge and footer_light.
                    2 -> {
                        val shape = GradientDrawable()
                        shape.cornerRadius = 20f
                        shape.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.blue,
                                theme
                            )
                        )
                        main3Layout.background = shape
                        main3EnText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        main3FaText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.yellow,
                                theme
                            )
                        )
                        temp3PreviewImage.setImageResource(com.garvodex.share.R.drawable.template3_image)
                        main3OffText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        val shape1 = GradientDrawable()
                        shape1.cornerRadius = menuRadius
                        shape1.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.orange,
                                theme
                            )
                        )
                        main3OffText.background = shape1
                        temp3FooterImage.setImageResource(com.garvodex.share.R.drawable.footer_light)
                    }

                    // Gray: textDark message with a blue CTA, the gray image variant, a
                    // textDark-on-green badge and footer_gray.
                    3 -> {
                        val shape = GradientDrawable()
                        shape.cornerRadius = 20f
                        shape.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.gray,
                                theme
                            )
                        )
                        main3Layout.background = shape
                        main3EnText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        main3FaText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.blue,
                                theme
                            )
                        )
                        temp3PreviewImage.setImageResource(com.garvodex.share.R.drawable.template3_image_gray)
                        main3OffText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        val shape1 = GradientDrawable()
                        shape1.cornerRadius = menuRadius
                        shape1.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.green,
                                theme
                            )
                        )
                        main3OffText.background = shape1
                        temp3FooterImage.setImageResource(com.garvodex.share.R.drawable.footer_gray)
                    }

                    // Black: white message with an orange CTA, the plain image, a white-on-orange
                    // badge and footer_light.
                    4 -> {
                        val shape = GradientDrawable()
                        shape.cornerRadius = 20f
                        shape.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.black,
                                theme
                            )
                        )
                        main3Layout.background = shape
                        main3EnText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        main3FaText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.orange,
                                theme
                            )
                        )
                        temp3PreviewImage.setImageResource(com.garvodex.share.R.drawable.template3_image)
                        main3OffText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        val shape1 = GradientDrawable()
                        shape1.cornerRadius = menuRadius
                        shape1.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.orange,
                                theme
                            )
                        )
                        main3OffText.background = shape1
                        temp3FooterImage.setImageResource(com.garvodex.share.R.drawable.footer_light)
                    }

                    // White: textDark message with a blue CTA, the white image variant, a
                    // textDark-on-green badge and footer_gray.
                    5 -> {
                        val shape = GradientDrawable()
                        shape.cornerRadius = 20f
                        shape.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        main3Layout.background = shape
                        main3EnText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        main3FaText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.blue,
                                theme
                            )
                        )
                        temp3PreviewImage.setImageResource(com.garvodex.share.R.drawable.template3_image_white)
                        main3OffText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        val shape1 = GradientDrawable()
                        shape1.cornerRadius = menuRadius
                        shape1.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.green,
                                theme
                            )
                        )
                        main3OffText.background = shape1
                        temp3FooterImage.setImageResource(com.garvodex.share.R.drawable.footer_gray)
                    }

                    // Orange: textDark message with a white CTA, the plain image and a
                    // textDark-on-yellow badge. It is the only case anywhere in this class that
                    // uses footer_orange.
                    6 -> {
                        val shape = GradientDrawable()
                        shape.cornerRadius = 20f
                        shape.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.orange,
                                theme
                            )
                        )
                        main3Layout.background = shape
                        main3EnText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        main3FaText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        temp3PreviewImage.setImageResource(com.garvodex.share.R.drawable.template3_image)
                        main3OffText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.textDark,
                                theme
                            )
                        )
                        val shape1 = GradientDrawable()
                        shape1.cornerRadius = menuRadius
                        shape1.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.yellow,
                                theme
                            )
                        )
                        main3OffText.background = shape1
                        temp3FooterImage.setImageResource(com.garvodex.share.R.drawable.footer_orange)
                    }

                    // Green, the default colour: white message and CTA, the plain image, a
                    // white-on-orange badge and footer_light.
                    7 -> {
                        val shape = GradientDrawable()
                        shape.cornerRadius = 20f
                        shape.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.green,
                                theme
                            )
                        )
                        main3Layout.background = shape
                        main3EnText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        main3FaText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        temp3PreviewImage.setImageResource(com.garvodex.share.R.drawable.template3_image)
                        main3OffText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        val shape1 = GradientDrawable()
                        shape1.cornerRadius = menuRadius
                        shape1.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.orange,
                                theme
                            )
                        )
                        main3OffText.background = shape1
                        temp3FooterImage.setImageResource(com.garvodex.share.R.drawable.footer_light)
                    }

                    // Danger: white message and CTA, the plain image, a white-on-green badge and
                    // footer_light.
                    8 -> {
                        val shape = GradientDrawable()
                        shape.cornerRadius = 20f
                        shape.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.danger,
                                theme
                            )
                        )
                        main3Layout.background = shape
                        main3EnText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        main3FaText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        temp3PreviewImage.setImageResource(com.garvodex.share.R.drawable.template3_image)
                        main3OffText.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.white,
                                theme
                            )
                        )
                        val shape1 = GradientDrawable()
                        shape1.cornerRadius = menuRadius
                        shape1.setColor(
                            ResourcesCompat.getColor(
                                resources,
                                ColorIds.green,
                                theme
                            )
                        )
                        main3OffText.background = shape1
                        temp3FooterImage.setImageResource(com.garvodex.share.R.drawable.footer_light)
                    }
                }
            }
        }
    }

    // Checks storage permission before generating a file
    private fun checkPermissionAndShare() {
        // From Android 10 on, save without a permission check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Build.VERSION_CODES.Q is API level 29, Android 10. At or above it the save runs with
            // no runtime check, and the return keeps the older path from running as well.
            requestAccessForPanel()
            return
        }

        // For older Android versions, check if we have permission
        val hasPermission = ImageShareHelper().hasStoragePermission(this)

        // With the permission held the save happens now. Otherwise a request is made and the save
        // waits for onRequestPermissionsResult, which calls back into this method.
        if (hasPermission) {
            // We already have permission, so create the image
            requestAccessForPanel()
        } else {
            // We don't have permission, so ask the user
            requestStoragePermission()
        }
    }

    // Sends a storage permission request when needed
    private fun requestStoragePermission() {
        // Check if we should show an explanation to the user first
        val showExplanation = ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        // When the rationale flag is set, only DialogHelper's prompt is shown and no request is
        // sent, so this tap does not save. Otherwise the system dialog is requested with
        // permissionRequestCode, 1002.
        if (showExplanation) {
            // Show a prompt instead of requesting again
            DialogHelper().showPrompt(this)
        } else {
            // Ask for permission right away
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                permissionRequestCode
            )
        }
    }

    // Handles the result of the storage permission dialog
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // The superclass call comes first so inherited handling still sees every result before
        // this override acts.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Check if the user granted our permission
        val permissionGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

        // requestCode and grantResults are not consulted; only the current grant state of
        // WRITE_EXTERNAL_STORAGE decides. When granted, the save is retried through
        // checkPermissionAndShare instead of calling requestAccessForPanel directly. A denial does
        // nothing further.
        if (permissionGranted) {
            // They gave us permission! Now we can create the image
            checkPermissionAndShare()
        }
    }

    // Saves the selected referral panel to the gallery
    private fun requestAccessForPanel() {
        // success is the Boolean returned by saveViewToGallery for the container of the active
        // panel. An activePanel outside 1 to 3 returns at once, and no result dialog is shown.
        val success = when (activePanel) {
            1 -> ImageShareHelper().saveViewToGallery(this, main1Layout)
            2 -> ImageShareHelper().saveViewToGallery(this, main2Card)
            3 -> ImageShareHelper().saveViewToGallery(this, main3Layout)
            else -> return
        }
        // The result dialog appears after every save attempt for a valid panel, whether it worked
        // or not.
        showResultToast(success)
    }

    // Shows whether the gallery save succeeded
    private fun showResultToast(stat: Boolean) {
        // Starts from the save_success string and swaps in save_failed when stat is false. The
        // text is shown through DialogHelper.showDialog with an empty string as the second
        // argument, not through a Toast.
        var success = getString(com.garvodex.share.R.string.save_success)
        if (!stat) {
            success = getString(com.garvodex.share.R.string.save_failed)
        }
        DialogHelper().showDialog(this, "", success)
    }

    // Reads the text content of a child XML element
    private fun getChildText(tagName: String, parent: Element): String {
        try {
            // getElementsByTagName on the element searches all descendants, not only direct
            // children, and item(0) takes the first match in document order, so a matching tag
            // nested deeper inside the AlterConfig block can supply the value.
            val list = parent.getElementsByTagName(tagName)
            if (list != null && list.length > 0) {
                val element = list.item(0)
                val childNodes = element.childNodes
                // Only the first child node is read: for "<Message>Hi</Message>" that is the text
                // node and the result is "Hi". An empty element such as "<CTA/>" has no children
                // and falls through to the empty string.
                if (childNodes != null && childNodes.length > 0) {
                    val innerNode = childNodes.item(0)
                    if (innerNode != null) {
                        // For a text or CDATA child, nodeValue is its character content, returned
                        // untrimmed.
                        return innerNode.nodeValue
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception is logged and the method falls back to the empty string, the same
            // value a missing element gives, so callers cannot tell the two cases apart.
            FileLogger().logError(e.message, "ReferralActivity2", e)
        }
        // Reached for a missing tag, an element with no children, or after a logged exception.
        return ""
    }
}
