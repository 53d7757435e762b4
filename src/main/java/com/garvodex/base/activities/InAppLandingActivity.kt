/*
 * Shows one promotional landing screen built from an XML config. onCreate binds the views and
 * reads the requested landing key from the intent, then loadContent fetches the config off the
 * main thread and posts the result back. parseLandings turns each Landing element into a Landing
 * with its content and button list. loadContent then picks the landing whose URL equals the
 * requested key, or else the first one, and showLanding fills the title, description, background
 * image and one styled button per hyperlink. Open and close analytics events come from the chosen
 * landing, and both the back handler and every button click end the screen with finish.
 */
package com.garvodex.base.activities

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.toColorInt
import app.esl.ConfigLoader
import app.home.BaseActivity as AppBaseActivity
import com.garvodex.base.model.Landing
import com.garvodex.base.model.LandingContent
import com.garvodex.base.model.LandingHyperlink
import com.garvodex.base.utils.ActivitiesNameEnum
import com.garvodex.base.utils.ActivityNavigator
import com.garvodex.base.utils.DialogHelper
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.UiUtils
import app.resources.DimenIds
import app.resources.FontIds
import app.resources.LayoutIds
import app.resources.ViewIds
import compat.ContextColors
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node
import java.nio.charset.StandardCharsets
import pl.droidsonroids.gif.GifImageView

class InAppLandingActivity : AppBaseActivity() {
    private lateinit var imageView: AppCompatImageView
    private lateinit var gifImageView: GifImageView
    private lateinit var titleView: TextView
    private lateinit var descView: TextView
    private lateinit var buttonContainer: LinearLayout
    private lateinit var action: String
    private lateinit var selected:Landing
    /**
     * A single worker thread is used only to load the config, so at most one load runs at a time;
     * the handler posts the parsed result back to the main thread, where the views may be touched.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Filled by parseLandings and never cleared, which holds up because loadContent runs once per
     * onCreate.
     */
    private  val landings = ArrayList<Landing>()





    private var backCallback: OnBackPressedCallback? = null

    /**
     * Called on each resume; removing the old callback first keeps one back callback registered
     * instead of one per resume.
     */
    private fun registerBackHandler() {
        try {
            backCallback?.remove()
            backCallback = object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    try {
                        // If back is pressed before loading has chosen a landing, reading selected
                        // throws; the catch logs it and the finally block still closes the screen.
                        if (selected.closeEvent.isNotEmpty()) {
                            FirebaseHelper().trackEvent(
                                this@InAppLandingActivity,
                                selected.closeEvent,
                                ""
                            )
                        }
                        finish()
                    } catch (e: Exception) {
                        FileLogger().logError(e.message,"InAppLandingActivity4",e);
                    }
                    finally {
                        try{
                            finish()
                        }
                        catch (e: Exception) {
                            FileLogger().logError(e.message,"InAppLandingActivity5",e);
                        }
                    }

                }
            }
            onBackPressedDispatcher.addCallback(this, backCallback!!)
        }
        catch (e: Exception) {
            FileLogger().logError(e.message,"InAppLandingActivity6",e)
        }
    }

    private fun loadContent() {
        // The loading dialog stays up until the background load posts back, and it is hidden
        // before parsing so that a parse failure does not leave it showing.
        DialogHelper().showLoading(this)
        executor.execute {
            val res = ConfigLoader().loadConfig(this)
            handler.post {
                DialogHelper().hideLoading()
                try {
                    parseLandings(res)
                    for (landing in landings) {
                        // action is only set when the intent carries "in_app_landing". Without it,
                        // no landing matches and the first one is used below.
                        if (::action.isInitialized && landing.url==action) {
                            selected=landing
                            break
                        }
                    }
                    // No landing matches the requested action: fall back to the first one
                    if (!::selected.isInitialized) {
                        // If parsing yielded no landings, this index throws and the catch below
                        // logs it, so no landing is shown.
                        selected=landings[0]
                    }

                    showLanding()

                } catch (e: Exception) {
                    FileLogger().logError(e.message, "InAppLandingActivity1", e)
                }
            }
        }
    }

    /**
     * Appends to landings. An exception stops the loop and is logged, and the landings already
     * added are kept; one example is a Landing without a Config, Content, Text or Hyperlink
     * element, whose null item(0) fails the cast to Element.
     */
    private fun parseLandings(res:String) {
        try {


            val inputStream: InputStream = ByteArrayInputStream(res.toByteArray(StandardCharsets.UTF_8))

            // An empty config string yields no bytes, so nothing is parsed and landings stays
            // empty.
            if (inputStream.available() > 0) {
                val dbFactory = DocumentBuilderFactory.newInstance()
                val dBuilder = dbFactory.newDocumentBuilder()
                val doc = dBuilder.parse(inputStream)
                doc.documentElement.normalize()
                // Matches Landing elements at any depth, in document order.
                val landingList = doc.getElementsByTagName("Landing")

                for (i in 0 until landingList.length) {
                    val node = landingList.item(i)
                    if (node.nodeType == Node.ELEMENT_NODE) {
                        val eElement = node as Element
                        val landing=Landing()

                        // Only the first Config, Content, Text and Hyperlink under each Landing
                        // are read.
                        val config = eElement.getElementsByTagName("Config").item(0) as Element
                        landing.url=getXmlText("URL", config)
                        landing.openEvent=getXmlText("OpenEvent", config)
                        landing.closeEvent=getXmlText("CloseEvent", config)


                        val content = eElement.getElementsByTagName("Content").item(0) as Element
                        val text = content.getElementsByTagName("Text").item(0) as Element
                        val hyperlink = content.getElementsByTagName("Hyperlink").item(0) as Element
                        val buttonList = hyperlink.getElementsByTagName("Button")


                        val landingContent=LandingContent()

                        landingContent.pageTitle=getXmlText("PageTitle", content)
                        landingContent.background=getXmlText("Backgound", content)
                        landingContent.mailerLite=getXmlText("MailerLite", content)

                        landingContent.title=getXmlText("Title", text)
                        landingContent.description=getXmlText("Description", text)
                        landingContent.hex=getXmlText("HEX", text)

                        val hyperlinks: ArrayList<LandingHyperlink> = ArrayList<LandingHyperlink>()
                        // A Hyperlink with no Button elements gives an empty list, and the screen
                        // then shows no buttons.
                        for (j in 0 until buttonList.length) {

                            val buttonNode = buttonList.item(j)
                            if (buttonNode.nodeType == Node.ELEMENT_NODE) {
                                val buttonElement = buttonNode as Element

                                val landingHyperlink=LandingHyperlink()

                                // The CTA text is stored in the field cat and later becomes the
                                // button label.
                                landingHyperlink.cat=getXmlText("CTA", buttonElement)
                                landingHyperlink.hex=getXmlText("HEX", buttonElement)
                                landingHyperlink.txtHex=getXmlText("TXTHEX", buttonElement)
                                landingHyperlink.linkType=getXmlText("LinkType", buttonElement)
                                landingHyperlink.linkPath=getXmlText("LinkPath", buttonElement)
                                landingHyperlink.event=getXmlText("Event", buttonElement)

                                hyperlinks.add(landingHyperlink)
                            }
                        }

                        landingContent.hyperlink=hyperlinks


                        landing.content=landingContent
                        landings.add(landing)
                    }
                }



            }
        }
        catch (e: Exception) {
            FileLogger().logError(e.message, "InAppLandingActivity2", e);
        }
    }

    /**
     * Returns the text of the first descendant named tag, or an empty string if there is none or
     * it has no children: with <Title>Hi</Title>, tag "Title" gives "Hi", and <Title/> gives "".
     * Because the search covers all descendants, a matching tag nested deeper inside parent is
     * found too.
     */
    private fun getXmlText(tag: String, parent: Element): String {
        try {
            val nodeList = parent.getElementsByTagName(tag)
            if (nodeList != null && nodeList.length > 0) {
                val childNodes = nodeList.item(0).childNodes
                if (childNodes != null && childNodes.length > 0) {
                    val node = childNodes.item(0)
                    if (node != null) {
                        return node.nodeValue
                    }
                }
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "InAppLandingActivity3", e)
        }
        return ""
    }

    private fun showLanding() {
        // The open event is sent as soon as the landing is shown, before any view is filled.
        FirebaseHelper().trackEvent(this, selected.openEvent, "")
        titleView.text = selected.content.title
        descView.text = selected.content.description

        // HEX is stored without the leading '#', so "1A2B3C" becomes "#1A2B3C". A value that
        // toColorInt cannot parse throws here, and the exception reaches the catch in loadContent.
        titleView.setTextColor("#${selected.content.hex}".toColorInt())
        descView.setTextColor("#${selected.content.hex}".toColorInt())

        val url = selected.content.background
        // Everything from the last '.' on, so "banner.gif" gives ".gif". A value with no '.'
        // makes substring throw.
        val format = url.substring(url.lastIndexOf("."))

        // Both image views are hidden first, so only the one matching the format ends up visible.
        gifImageView.visibility = View.GONE
        imageView.visibility = View.GONE

        // The comparison is case-sensitive, so ".GIF" or ".SVG" falls through to the last branch.
        if (format == ".gif") {
            gifImageView.visibility = View.VISIBLE
            UiUtils().loadGif(this, gifImageView, url)
        } else if (format == ".svg") {
            imageView.visibility = View.VISIBLE
            UiUtils().loadImageForViewer(this, imageView, url)
        } else {
            imageView.visibility = View.VISIBLE
            UiUtils().loadPicassoImage(this, imageView, url)
        }

        for (button in selected.content.hyperlink) {
            try {
                val btn = Button(this)
                // Each button is full width, with its height taken from the button-height
                // dimension resource and a 20 dp top margin to space it from the one above.
                val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    resources.getDimension(DimenIds.buttonHeight).toInt()
                )
                params.topMargin = UiUtils().dpToPx(20, this)
                btn.layoutParams = params

                btn.text = button.cat

                val shape = GradientDrawable().apply {
                    cornerRadius = 10f
                    setColor("#${button.hex}".toColorInt())
                }
                btn.background = shape

                btn.typeface = ContextColors.getFont(this, FontIds.buttonFont)
                btn.textSize = 17f
                btn.setTextColor("#${button.txtHex}".toColorInt())

                btn.setOnClickListener {

                    FirebaseHelper().trackEvent(this, button.event, "")

                    // "Internal" goes through the app's URL navigation and "Web" opens the link
                    // via openUrl. Any other type, an empty one included, opens the in-app browser
                    // activity with the path under the "url" key. In all three cases the landing
                    // closes afterwards.
                    if (button.linkType == "Internal") {
                        ActivityNavigator().navigateToUrl(this, button.linkPath)
                    }
                    else  if (button.linkType == "Web") {
                        UiUtils().openUrl(this,button.linkPath)
                    }
                    else {
                        val bundle= Bundle().apply {
                            putString("url", button.linkPath)
                        }
                        ActivityNavigator().openActivity(
                            this,
                            ActivitiesNameEnum.BrowserActivityEnum,bundle
                        )
                    }
                    finish()
                }

                buttonContainer.addView(btn)
            } catch (e: Exception) {
                // A button that cannot be built is skipped
            }
        }
    }



    private fun bindViews() {
        imageView= findViewById(ViewIds.landingImage)
        gifImageView=findViewById(ViewIds.landingGif)
        titleView=findViewById(ViewIds.landingTitle)
        descView=findViewById(ViewIds.landingDescription)
        buttonContainer=findViewById(ViewIds.landingButtons)

        // If the extra exists but getString returns null, toString stores the text "null", which
        // matches no landing unless a URL is literally that.
        if (intent.hasExtra("in_app_landing")) {
            action = intent.extras?.getString("in_app_landing").toString()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The views must be bound and action read before loadContent, because the posted result
        // uses both.
        setContentView(LayoutIds.inAppLanding)
        bindViews()
        loadContent()

    }

    override fun onResume() {
        super.onResume()
        // Registered on each resume, not in onCreate; the earlier callback is removed first.
        registerBackHandler()
    }

    override fun onDestroy() {
        // Stops the worker from accepting more work once the activity goes away.
        executor.shutdown()
        super.onDestroy()
    }


}
