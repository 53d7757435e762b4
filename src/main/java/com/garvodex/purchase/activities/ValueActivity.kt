/*
 * Builds a promotional screen from an XML document stored in preferences. loadProContent parses it
 * into slides, banners and buttons held in pro, then setupContent fills the banner slider, a
 * single call-to-action button and a paged slide view with dot indicators. Separately,
 * loadTrialStatus asks the purchase API on a background thread whether a trial is offered and
 * shows the trial button only when it is. Tapping that button runs requestPlanInfo, which on
 * success hands a plan to CallbackActivity and starts it. Both network calls share one
 * single-thread executor and post their results back to the main thread.
 */
package com.garvodex.purchase.activities

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.viewpager2.widget.ViewPager2
import app.banner.BannerButton
import app.banner.SliderContent
import app.home.BaseActivity
import app.purchase.slides.PurchaseSlideFragment
import app.ui.ProSlidesPagerAdapter
import app.ui.SliderAdapter
import com.garvodex.base.model.HomeBanner
import com.garvodex.base.model.Plan
import com.garvodex.base.utils.ActivityNavigator
import com.garvodex.base.utils.AppPreferences
import com.garvodex.base.utils.BannerHandler
import com.garvodex.base.utils.Connection
import com.garvodex.base.utils.DialogHelper
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.UiUtils
import com.garvodex.purchase.model.ValueProSlide
import com.smarteist.autoimageslider.SliderAnimations
import com.smarteist.autoimageslider.SliderView
import app.resources.DimenIds
import app.resources.DrawableIds
import app.resources.FontIds
import androidx.core.content.res.ResourcesCompat
import org.json.JSONObject
import org.w3c.dom.Element
import org.w3c.dom.Node
import app.resources.StringIds as CurrencyStrings
import app.resources.LayoutIds
import app.resources.ViewIds
import api.PurchaseApi
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.Executors
import javax.xml.parsers.DocumentBuilderFactory

class ValueActivity: BaseActivity() {
    private lateinit var viewPager: ViewPager2
    private lateinit var indicators: LinearLayout
    private lateinit var btns : LinearLayout
    private lateinit  var banner : SliderView
    private lateinit var back: ImageButton
    private lateinit var goTrial: LinearLayout
    private lateinit var titleText: TextView


    /**
     * Assigned only in loadProContent. The methods that read it are reached only through
     * setupContent, which runs after that assignment.
     */
    private lateinit var pro: SliderContent
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Returns the value of the first child node of the first descendant element with this tag, at
     * any depth. For example, <Title>Hello</Title> gives "Hello". A missing tag or an element with
     * no children gives an empty string, and so does any exception, after it is logged.
     */
    private fun getXmlText(tag: String, element: Element): String {
        try {
            val nodes = element.getElementsByTagName(tag)
            if (nodes != null) {
                if (nodes.length > 0) {
                    val option = nodes.item(0).childNodes
                    if (option != null){
                        if (option.length > 0){
                            val out = option.item(0)
                            if (out != null)
                                return (out.nodeValue)

                        }
                    }

                }
            }
        }catch(ex: Exception){
            val fileLogger = FileLogger()
            fileLogger.logError(ex.message, "ValueActivity2",ex)
        }

        return ""
    }

    private var backCallback: OnBackPressedCallback? = null

    /**
     * The callback is bound to this activity's lifecycle, and the previous one is removed first,
     * so repeated onResume calls do not stack callbacks.
     */
    private fun registerBackCallback() {

        backCallback?.remove()
        backCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                FirebaseHelper().trackEvent(this@ValueActivity,"avc_value_back","")
                finish()
            }
        }
        onBackPressedDispatcher.addCallback(this, backCallback!!)
    }

    private fun showBanners() {
        try{
            val bannerAdapter = SliderAdapter(this)
            // These banners were already filtered in loadProContent by status and by
            // BannerHandler.
            for (banner in pro.banners)
                bannerAdapter.addBanner(banner)

            // More than one banner goes through the slider adapter with a transform animation.
            // Exactly one is handed to setSliderAdapter. None hides the slider, and so does any
            // exception.
            if (bannerAdapter.count > 0) {
                if (bannerAdapter.count > 1) {
                    banner.sliderAdapter = bannerAdapter
                    banner.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
                    banner.startAutoCycle();
                }else {
                    banner.setSliderAdapter(bannerAdapter, false)
                }

            } else {
                banner.visibility = View.GONE
            }
        }catch(ex: Exception){
            val fileLogger = FileLogger()
            fileLogger.logError(ex.message, "ValueActivity3",ex)
            banner.visibility = View.GONE
        }
    }


    private fun showButtons() {
        // Null entries are dropped. The display event is logged before the button is built, so a
        // button whose setup throws has still logged its display event, and the loop then tries
        // the next one.
        for(button in pro.buttons.filterNotNull()){
            try{
                FirebaseHelper().trackEvent(this@ValueActivity,button.displayEvent,"")
                val btn = Button(this)
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    resources.getDimension(DimenIds.buttonHeight).toInt()
                )
                params.topMargin = UiUtils().dpToPx(10, this)
                btn.layoutParams = params
                val txt = button.cta
                btn.text = txt

                val gradientDrawable = GradientDrawable()
                gradientDrawable.cornerRadius = (UiUtils().dpToPx(10, this)).toFloat()
                // Hex values are stored without the leading #, so HEX "1E88E5" becomes "#1E88E5".
                // A malformed value makes parseColor throw, which the catch below logs before
                // moving on to the next button.
                gradientDrawable.setColor(Color.parseColor("#" + button.hex))
                btn.setBackground(gradientDrawable)
                btn.setTypeface(ResourcesCompat.getFont(this@ValueActivity, FontIds.buttonFont))
                btn.textSize = 17f
                btn.setTextColor(Color.parseColor("#" + button.txtHex))

                btn.setOnClickListener {
                    FirebaseHelper().trackEvent(
                        this@ValueActivity,
                        button.clickEvent,
                        ""
                    )

                    // Finishing right after navigation takes this screen off the back stack.
                    ActivityNavigator().navigateToUrl(this, button.hyperlink)
                    finish()
                }
                btns.addView(btn)

            }catch(ex: Exception){
                val fileLogger = FileLogger()
                fileLogger.logError(ex.message, "ValueActivity4",ex)
                continue
            }
            // Only the first button that is added successfully is shown
            break
        }
    }

     private fun loadProContent(){
        try{
            val app = AppPreferences(this).garvoDexPro
            // An empty string gives available() of 0, in which case nothing is parsed and
            // setupContent never runs.
            var stream: InputStream = ByteArrayInputStream(app!!.toByteArray(StandardCharsets.UTF_8))

            if (stream.available() > 0){

                val dbFactory: DocumentBuilderFactory = DocumentBuilderFactory.newInstance()
                // Block DOCTYPE declarations and entity expansion where the parser supports it
                try {
                    dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
                } catch (_: Exception) { }
                dbFactory.isExpandEntityReferences = false
                val dBuilder = dbFactory.newDocumentBuilder()
                val doc = dBuilder.parse(stream)
                // Normalizing merges adjacent text nodes, so getXmlText, which reads only the
                // first child, gets the whole text.
                doc.documentElement.normalize()

                val fas = doc.getElementsByTagName("FA")
                // One SliderContent is created before the loop. With several FA elements, each one
                // overwrites banners, buttons and slides, so the last element-type FA wins.
                pro  = SliderContent()
                for(i in 0 until fas.length){
                    val fa = fas.item(i)
                    if (fa.nodeType == Node.ELEMENT_NODE){
                        val faElement = fa as Element
                        // Each FA must contain Buttons, Banners and Content sections. If one is
                        // missing, the cast throws, the outer catch logs it, and setupContent is
                        // skipped.
                        val proButtonsList = faElement.getElementsByTagName("Buttons").item(0) as Element
                        val proButtons = proButtonsList.getElementsByTagName("Button")
                        val proBannersList = faElement.getElementsByTagName("Banners").item(0) as Element
                        val proBanners = proBannersList.getElementsByTagName("Banner")
                        val proSlidesList = faElement.getElementsByTagName("Content").item(0) as Element
                        val proSlides = proSlidesList.getElementsByTagName("Slide")

                        val slides: ArrayList<ValueProSlide> = ArrayList()
                        for(i in 0 until proSlides.length){
                            val slide = proSlides.item(i)
                            if (slide.nodeType == Node.ELEMENT_NODE){
                                val slideElement = slide as Element
                                val purchaseProSlide = ValueProSlide()
                                purchaseProSlide.image = getXmlText("Image", slideElement)
                                purchaseProSlide.title = getXmlText("Title", slideElement)
                                purchaseProSlide.description = getXmlText("Description", slideElement)
                                slides.add(purchaseProSlide)
                            }
                        }

                        val banners : ArrayList<HomeBanner> = ArrayList()
                        for(i in 0 until proBanners.length){
                            val banner = proBanners.item(i)
                            if (banner.nodeType == Node.ELEMENT_NODE) {
                                val bannerElement = banner as Element
                                val b = HomeBanner()
                                b.type = getXmlText("Type", bannerElement)
                                b.fileType = getXmlText("FileType", bannerElement)
                                b.statue = getXmlText("Status", bannerElement)
                                b.imageLink = getXmlText("Link", bannerElement)
                                // The link type is fixed here rather than read from the XML.
                                b.linkType = "Internal"
                                b.linkPath = getXmlText("Hyperlink", bannerElement)
                                b.relatedEvent = getXmlText("Event", bannerElement)
                                b.expireTime = getXmlText("ExpireTime", bannerElement)
                                b.subscriptionStat = getXmlText("SubscriptionStat", bannerElement)

                                // A banner is kept only when Status is exactly "Enabled" and
                                // BannerHandler, queried under the ValueProBanner key, reports it
                                // visible. Slides and buttons get no such filter.
                                if (b.statue.contentEquals("Enabled")) {
                                    if (BannerHandler().isBannerVisible(this,"ValueProBanner", b)) {
                                        banners.add(b)
                                    }
                                }
                            }
                        }

                        val buttons: ArrayList<BannerButton> = ArrayList()
                        for (i in 0 until proButtons.length){
                            val button = proButtons.item(i)
                            if (button.nodeType == Node.ELEMENT_NODE) {
                                val buttonElement = button as Element
                                val btn = BannerButton()
                                btn.cta = getXmlText("CTA", buttonElement)
                                btn.hex = getXmlText("HEX", buttonElement)
                                btn.txtHex = getXmlText("TXTHEX", buttonElement)
                                btn.hyperlink = getXmlText("Hyperlink", buttonElement)
                                btn.displayEvent = getXmlText("DisplayEvent", buttonElement)
                                btn.clickEvent = getXmlText("ClickEvent", buttonElement)
                                buttons.add(btn)
                            }
                        }

                        pro.banners = banners
                        pro.buttons = buttons
                        pro.slides = slides
                    }
                }

                // Runs once, after every FA is processed, and only if parsing got this far without
                // throwing.
                setupContent()
            }

        }catch(ex: Exception){
            val fileLogger = FileLogger()
            fileLogger.logError(ex.message, "ValueActivity1",ex)
        }

    }

    private fun setupSlider() {
        val adapter = ProSlidesPagerAdapter(this@ValueActivity)

        // Each slide adds one page and one inactive dot, so the indicator child at index i always
        // matches page i.
        pro.slides.forEach { slide ->
            adapter.addSlide(PurchaseSlideFragment().newInstance(slide), slide)

            val dot = View(this)
            dot.background = ResourcesCompat.getDrawable(
                resources,
                DrawableIds.indicatorInactive,
                theme
            )

            dot.layoutParams = indicatorParams()

            indicators.addView(dot)
        }

        viewPager.adapter = adapter
        viewPager.setCurrentItem(0)

        // On each page change all dots go back to the inactive size and drawable, then the dot at
        // the new index is widened. For example, moving from page 0 to page 2 resets every dot and
        // then enlarges dot 2.
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(i: Int) {
                super.onPageSelected(i)
                resetIndicators()
                selectIndicator(i)
            }
        })

        // Marks the first dot to match setCurrentItem(0) above.
        selectIndicator(0)
    }

    private fun loadTrialStatus() {
        // Without a connection nothing is requested, and the trial button keeps its visibility
        // from the layout.
        if (Connection().isNetworkConnected(this)) {
            DialogHelper().showLoading(this@ValueActivity)
            // The trial button stays hidden until a response with status true arrives. A false
            // status, an unparsable body or a missing key leaves it hidden.
            goTrial.visibility = View.GONE

            // executor has one thread, so this request and requestPlanInfo run one after another.
            // Results are posted to the main looper because views are touched there.
            executor.execute {
                val res = PurchaseApi().getTrialStatus(this@ValueActivity)

                mainHandler.post {
                    DialogHelper().dismissLoading()

                    try{
                        val json = JSONObject(res)
                        val status = json.getBoolean("status")

                        if (status)
                            goTrial.visibility = View.VISIBLE

                    }catch(_: Exception){ }
                }

            }
        }

    }

    private fun setupContent() {
        showBanners()
        showButtons()
        setupSlider()
    }

    private fun resetIndicators() {
        for (i in 0 until indicators.childCount){
            indicators.getChildAt(i).layoutParams = indicatorParams()
            indicators.getChildAt(i).background =  ResourcesCompat.getDrawable(resources,DrawableIds.indicatorInactive,theme)
        }
    }

    private fun selectIndicator(pos: Int) {
        indicators.getChildAt(pos).layoutParams = selectedIndicatorParams()
        indicators.getChildAt(pos).background = ResourcesCompat.getDrawable(resources,
            DrawableIds.indicatorActive,theme)
    }

    /**
     * The selected dot is 16x9 dp against 9x9 dp for the others, both with a 5 dp end margin, so
     * the current page shows as a wider dot.
     */
    private fun selectedIndicatorParams():  LinearLayout.LayoutParams{
        val params =
            LinearLayout.LayoutParams(UiUtils().dpToPx(16,this),UiUtils().dpToPx(9,this))
            params.marginEnd = UiUtils().dpToPx(5, this)

        return params
    }

    private fun indicatorParams():  LinearLayout.LayoutParams{
        val params =
            LinearLayout.LayoutParams(UiUtils().dpToPx(9,this),UiUtils().dpToPx(9,this))
        params.marginEnd = UiUtils().dpToPx(5, this)

        return params
    }

    private fun requestPlanInfo(){
        if (Connection().isNetworkConnected(this)) {
            DialogHelper().showLoading(this@ValueActivity)

            executor.execute {
                val res = PurchaseApi().getPlanInfo(this@ValueActivity)
                mainHandler.post {
                    DialogHelper().dismissLoading()

                    try {
                        val json = JSONObject(res)
                        val code = json.getString("code")

                        // The code is lowercased with Locale.ROOT before the comparison, so
                        // "SUCCESS" and "Success" both match. Any other code, or a body that fails
                        // to parse, only closes the loading dialog.
                        if (code.lowercase(Locale.ROOT).contentEquals("success")) {

                            val plan = Plan()
                            plan.name_per = getString(CurrencyStrings.planDuration)
                            plan.price = getString(CurrencyStrings.planPrice)
                            plan.name = getString(CurrencyStrings.planName)

                            // The plan and the purchase flag are set on CallbackActivity before it
                            // is started, so they are in place when it opens.
                            CallbackActivity.setPlan(plan)
                            CallbackActivity.setFromPurchase(true)
                            val intent = Intent(
                                this@ValueActivity,
                                CallbackActivity::class.java
                            )
                            // The intent data carries the stat and ref query parameters for
                            // CallbackActivity to read.
                            intent.data = Uri.parse("com.garvodex.garvodex://?stat=true&ref=trial")
                            startActivity(intent)
                        }
                    } catch (_: Exception){ }
                }
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.valueLayout)
        FirebaseHelper().trackEvent(this,"avc_value_open","")

        bindViews()
        // Content is parsed synchronously before the trial request is queued, and the trial result
        // arrives later on the main looper.
        loadProContent()
        loadTrialStatus()
    }

    override fun onResume() {
        super.onResume()
        registerBackCallback()

        hideNavBar()

        val uiUtils = UiUtils()
        uiUtils.applyBottomBarInsets(
            context = this,
            topBar = findViewById(ViewIds.rootView),
            navBar = llContainer,
            navBarExtender = bottomNavHolder
        )
    }

    override fun onDestroy() {
        // shutdown stops the executor from accepting new tasks, but a task already queued still
        // runs.
        executor.shutdown()
        super.onDestroy()
    }

    /**
     * Must run after setContentView, because loadProContent and loadTrialStatus read the lateinit
     * view fields it assigns.
     */
    fun bindViews() {
        viewPager = findViewById(ViewIds.viewPager)
        indicators = findViewById(ViewIds.indicators)
        btns = findViewById(ViewIds.buttonsContainer)
        banner = findViewById(ViewIds.bannerSlider)
        back = findViewById(ViewIds.backButton)
        goTrial = findViewById(ViewIds.goTrialButton)
        titleText = findViewById(ViewIds.titleText)

        // Logs the same back event as the system back callback before finishing.
        back.setOnClickListener {
            FirebaseHelper().trackEvent(this,"avc_value_back","")
            finish()
        }

        goTrial.setOnClickListener {
            requestPlanInfo()
        }
    }
}
