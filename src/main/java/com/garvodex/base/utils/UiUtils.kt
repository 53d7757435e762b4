/*
 * Loads remote images and GIFs into views, keeps downloaded files in the app-private "images"
 * directory, applies window insets to top and bottom bars, and does small text conversions. Each
 * public image loader follows the same path: it derives a file name, shows the cached file if it
 * exists, and otherwise starts a background thread. That thread downloads the file, writes it into
 * the same directory, and posts the display step back with runOnUiThread. Posting back needs the
 * context to be an AppCompatActivity that is neither finishing nor destroyed. The only shared
 * state is that directory on disk, so any two requests that produce the same file name read and
 * overwrite the same file.
 */
package com.garvodex.base.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.garvodex.base.model.HomeBanner
import com.squareup.picasso.Picasso

import imageloading.ImageUriLoader

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

import javax.xml.parsers.DocumentBuilderFactory

import org.w3c.dom.Element
import org.w3c.dom.Node

import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

import app.resources.DrawableIds as FallbackImageIds
import app.resources.DrawableIds as PlaceholderIds
import app.resources.ViewIds

/**
 * Holds no fields; every method works only from its arguments, so a new instance behaves the same
 * as any other, which is why applyNavBarInsets can call UiUtils().dpToPx.
 */
class UiUtils {

    fun loadPicassoImage(context: Context, imageView: ImageView, url: String?) {
        // The fallback is set before anything else, so a null or empty URL leaves it showing, and
        // Picasso replaces it only when a load succeeds.
        imageView.setImageResource(FallbackImageIds.fallback)
        try {
            if (!url.isNullOrEmpty()) {
                Picasso.get().load(url).into(imageView)
            }
        } catch (ex:Exception) {
            // Errors while starting the request are logged and swallowed; the fallback drawable
            // stays in place.
            FileLogger().logError(ex.message, "Views19", ex)
        }
    }

    fun applyBottomBarInsets(
        context: Context,
        topBar:View,
        navBar: View,
        navBarExtender: View
    ) {
        // All window insets are delivered to topBar, and this listener uses them to resize navBar
        // and navBarExtender as well, so those views need no listener of their own.
        ViewCompat.setOnApplyWindowInsetsListener(topBar) { v, windowInsets ->
            this.applyNavBarInsets(navBar, navBarExtender, context, v, windowInsets)
        }
    }

    fun applyTopAndBottomInsets(
        context: Context,
        topBar:View,
        topBar2:View,
        navBar: View,
        navBarExtender: View
    ) {
        ViewCompat.setOnApplyWindowInsetsListener(topBar) { v, windowInsets ->
            this.applyTopBarInsets(topBar2, navBar, context, v, windowInsets)
        }
    }

    private fun applyNavBarInsets(
        navBar: View,
        navBarExtender: View,
        context: Context,
        v: View,
        windowInsets: WindowInsetsCompat
    ): WindowInsetsCompat {
        // The status-bar inset becomes top padding on the bar that received the insets, pushing
        // its content below the status bar.
        val sysTop = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top
        v.setPadding(0, sysTop, 0, 0)
        val toolBar = navBar.findViewById<RelativeLayout>(ViewIds.navBarLayout)
        val sysBot = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        // A visible toolbar absorbs the navigation-bar inset by growing taller; when it is hidden,
        // navBar is padded instead, so the inset is applied in exactly one place.
        if (toolBar.visibility == View.VISIBLE) {
            val toolBarParams = toolBar.layoutParams
            // For example, a 126 px navigation inset at density 3 gives 126 + 210 = 336 px for the
            // toolbar height.
            toolBarParams.height = sysBot + dpToPx(70, context)
            toolBar.layoutParams = toolBarParams
        } else {
            navBar.setPadding(0, 0, 0, sysBot)
        }
        // navBarExtender must sit in a parent whose layout params support margins; otherwise this
        // cast throws inside the listener, where nothing catches it.
        val m: ViewGroup.MarginLayoutParams = navBarExtender.layoutParams as ViewGroup.MarginLayoutParams
        // The extender is kept 20 dp above the navigation bar, e.g. 126 + 60 = 186 px at density
        // 3.
        m.bottomMargin = sysBot + UiUtils().dpToPx(20, context)
        navBarExtender.layoutParams = m

        // Returning CONSUMED stops these insets from reaching topBar's children, so no child view
        // pads itself a second time.
        return WindowInsetsCompat.CONSUMED
    }

    /**
     * Works like applyNavBarInsets, but also gives topBar2 the status-bar padding and leaves any
     * extender view untouched.
     */
    private fun applyTopBarInsets(
        topBar2: View,
        navBar: View,
        context: Context,
        v: View,
        windowInsets: WindowInsetsCompat
    ): WindowInsetsCompat {
        val sysTop = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top
        v.setPadding(0, sysTop, 0, 0)
        topBar2.setPadding(0, sysTop, 0, 0)
        val toolBar = navBar.findViewById<RelativeLayout>(ViewIds.navBarLayout)
        val sysBot = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        if (toolBar.visibility == View.VISIBLE) {
            val toolBarParams = toolBar.layoutParams
            toolBarParams.height = sysBot + dpToPx(70, context)
            toolBar.layoutParams = toolBarParams
        } else {
            navBar.setPadding(0, 0, 0, sysBot)
        }
        return WindowInsetsCompat.CONSUMED
    }

    /**
     * The cache file is named after number rather than the URL, so a new URL for the same number
     * keeps showing the old file until that file is deleted.
     */
    fun loadNumberedImage(context: Context, imageView: ImageView, the_url: String?, number: String) {
        imageView.setImageResource(PlaceholderIds.image)
        try {
            // canUseContext skips all work when the context is an activity that is finishing or
            // destroyed, so no download starts for a dead screen.
            if (!the_url.isNullOrEmpty() && canUseContext(context)) {
                val contextWrapper = ContextWrapper(context)
                val directory = contextWrapper.getDir("images", Context.MODE_PRIVATE)
                val myImageFile = File(directory, "$number.jpg")
                // Check if file exists
                if (myImageFile.exists()) {
                    Picasso.get()
                        .load(myImageFile)
                        .placeholder(PlaceholderIds.image)
                        .error(PlaceholderIds.image)
                        .into(imageView)
                } else {
                    // new thread
                    Thread {
                        // Network access must happen off the main thread on Android, so the
                        // download runs on a new plain thread, one per cache miss.
                        fetchAndShowImage(number, the_url, directory, this, context, imageView)
                    }.start()
                }
            }

        } catch (ex:Exception) {
            FileLogger().logError(ex.message, "Views18", ex)
        }
    }

    /**
     * Decodes the whole response into a Bitmap and re-encodes it as JPEG at quality 100, so the
     * cached ".jpg" file is JPEG whatever format the server sent.
     */
    private fun fetchAndShowImage(number:String, theUrl:String?,directory:File,uiUtils:UiUtils,context: Context,imageView: ImageView) {
        try {
            val fileName = "$number.jpg"
            val c = URL(theUrl).openConnection() as HttpURLConnection
            c.connect()
            val bmp = try {
                // If the data cannot be decoded, decodeStream gives null, and the compress call
                // below then throws; the inner catch removes the empty file and logs "Views15".
                c.inputStream.use { BitmapFactory.decodeStream(it) }
            } finally {
                // The connection is released in finally even when decoding fails, and it is
                // released before the disk write, so the network is not held during file I/O.
                c.disconnect()
            }
            val myImageFile = File(directory, fileName)
            // Check if file exists and delete

            if (myImageFile.exists()) {
                // Removing any existing file clears one that another thread may have written under
                // the same name in the meantime.
                myImageFile.delete()
            }

            val myImageFile_ = File(directory, fileName)
            var fos: FileOutputStream? = null
            var saved = false
            try {
                fos = FileOutputStream(myImageFile_)
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                // saved turns true only after compress returns, so the catch deletes only a file
                // whose write did not finish.
                saved = true
                if (uiUtils.canUseContext(context)) {
                    // A context that is not an AppCompatActivity makes this cast throw; the file
                    // has already been saved and is kept, but nothing is displayed until the next
                    // call finds it in the cache.
                    val activity = context as AppCompatActivity
                    activity.runOnUiThread {
                        showCachedFile(myImageFile_, imageView)
                    }
                }
            } catch (ex:Exception) {
                if (!saved) myImageFile_.delete()
                FileLogger().logError(ex.message, "Views15", ex)
                ex.printStackTrace()
            } finally {
                try {
                    // fos is still null if opening the file failed; the !! then throws, and that
                    // exception is logged as "Views16" instead of escaping.
                    fos!!.close()
                } catch (ex:Exception) {
                    FileLogger().logError(ex.message, "Views16", ex)
                    ex.printStackTrace()
                }
            }
            // end download
        } catch (ex:Exception) {
            // Catches a malformed URL, connection failures and HTTP errors raised while reading
            // the input stream, all logged as "Views17".
            FileLogger().logError(ex.message, "Views17", ex)
        }
    }

    /**
     * Runs on the UI thread through runOnUiThread; the placeholder and error drawables cover the
     * time before the file loads and the case where it cannot be decoded.
     */
    private fun showCachedFile(myImageFile:File,imageView:ImageView ) {
        Picasso.get()
            .load(myImageFile)
            .placeholder(PlaceholderIds.image)
            .error(PlaceholderIds.image)
            .into(imageView)
    }

    /**
     * Reads banner XML stored in preferences, turns each Banner element into a HomeBanner through
     * BannerHandler, and returns the results in random order; a missing preference gives an empty
     * list.
     */
    fun loadHomeBanners(context: Context): List<HomeBanner> {
        var menuSmartBanner = AppPreferences(context).menuSmartBanner.orEmpty()
        val tempArrayList = ArrayList<HomeBanner>()
        try {
            val tempStream = ByteArrayInputStream(menuSmartBanner.toByteArray(StandardCharsets.UTF_8))
            // An empty preference gives an empty stream, which skips parsing instead of letting
            // the parser fail on no content.
            if (tempStream.available()>0) {
                val dbFactory = DocumentBuilderFactory.newInstance()
                val dBuilder = dbFactory.newDocumentBuilder()
                val doc = dBuilder.parse(tempStream)
                doc.documentElement.normalize()
                // getElementsByTagName matches Banner elements at any depth, not only direct
                // children of the root.
                val nList = doc.getElementsByTagName("Banner")
                for (temp in 0 until nList.length) {
                    val node = nList.item(temp)
                    if (node.nodeType == Node.ELEMENT_NODE) {
                        val element = node as Element
                        val end = BannerHandler().parseBanner(context, element, "menuSmartBanner")
                        // Banners that BannerHandler rejects with null are dropped; an exception
                        // part-way through keeps the banners already added.
                        if (end != null) {
                            tempArrayList.add(end)
                        }
                    }
                }
            }
        } catch (ex:Exception) {
            FileLogger().logError(ex.message, "BannerHandler1", ex)
        }
        // Shuffling on every call gives a different banner order each time, including after
        // partial parsing.
        tempArrayList.shuffle()
        return tempArrayList
    }

    fun openUrl(context: Context, url: String?) {
        // If no installed app handles the Uri, startActivity throws ActivityNotFoundException, and
        // nothing here catches it.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    @Suppress("DEPRECATION")
    fun toSpanned(text: String): Spanned {
        // FROM_HTML_MODE_COMPACT needs API 24; older devices use the single-argument form, which
        // is deprecated, hence the Suppress annotation.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(
            text,
            Html.FROM_HTML_MODE_COMPACT
        )
        } else {

            Html.fromHtml(text)
        }
    }

    /**
     * Only AppCompatActivity instances are checked for finishing or destroyed; any other non-null
     * context, such as an application context, passes.
     */
    private fun canUseContext(context: Context?): Boolean {
        if (context == null) {
            return false
        }

        if (context is AppCompatActivity && (context.isDestroyed || context.isFinishing)) {
            return false
        }
        return true
    }

    fun showToast(context: Context, message:String) {
        try {
            // Failures from showing the toast are logged, so callers never see an exception.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        } catch (ex:Exception) {
            FileLogger().logError(ex.message, "Views25", ex)
        }
    }

    fun toPersianDigits(input: String): String {
        // Characters are mapped one by one, and only ASCII digits change, e.g. "12:30" becomes
        // "۱۲:۳۰".
        return input.map { char ->
            when (char) {
                '0' -> '۰'
                '1' -> '۱'
                '2' -> '۲'
                '3' -> '۳'
                '4' -> '۴'
                '5' -> '۵'
                '6' -> '۶'
                '7' -> '۷'
                '8' -> '۸'
                '9' -> '۹'
                else -> char
            }
        }.joinToString("")
    }

    fun toWesternDigits(persianStr: String?): String {
        // Null and empty input both give an empty string.
        if (persianStr.isNullOrEmpty())
            return ""

        val sb = StringBuilder()
        for (character in persianStr.toCharArray()) {

            val charCode = character.code
            // Each digit range is shifted down to ASCII '0'..'9' (48..57): for example Persian
            // five, code 1781, minus 1728 gives 53, which is '5'.
            if (charCode in 1776..1785) {
                // It's Persian number.
                sb.append((charCode - 1728).toChar())
            } else if (charCode in 1632..1641) {
                // It's Arabic number
                sb.append((charCode - 1584).toChar())
            } else {
                // Any other character is kept as it is.
                sb.append(character)
            }
        }

        return sb.toString()
    }

    fun dpToPx(dp: Int, context: Context): Int {
        // densityDpi divided by the default 160 gives the scale factor, e.g. 480 dpi gives 3.0.
        val density = context.resources
            .displayMetrics
            .densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT
        // The product is truncated, not rounded: 5 dp at 420 dpi is 5 × 2.625 = 13.125, which
        // gives 13 px.
        return (dp * density).toInt()
    }

    fun loadGif(context: Context, imageView: GifImageView, url: String?) {
        try {
            if (!url.isNullOrEmpty() && canUseContext(context)) {
                val contextWrapper = ContextWrapper(context)
                val directory = contextWrapper.getDir("images", Context.MODE_PRIVATE)
                // The cache name is everything after the last '/', query string included, so two
                // URLs that end in the same segment share one file; a URL with no '/' is used
                // whole.
                val fileName = url.substring(url.lastIndexOf('/') + 1)
                val myImageFile = File(directory, fileName)
                // Check if file exists
                if (myImageFile.exists()) {
                    try {
                        val gifFromFile = GifDrawable(myImageFile)
                        // A loop count of 0 makes the GIF repeat forever.
                        gifFromFile.setLoopCount(0)
                        imageView.setImageDrawable(gifFromFile)
                    } catch (ex:Exception) {
                        FileLogger().logError(ex.message, "Views1", ex)
                    }
                } else {
                    // new thread
                    Thread {
                        // No placeholder is set first, so the view keeps whatever it showed before
                        // until the download finishes.
                        downloadGif(url, directory, fileName, this, context, imageView)
                    }.start()
                }
            }
        } catch (ex:Exception) {
            FileLogger().logError(ex.message, "Views6", ex)
        }
    }

    /**
     * Copies the response bytes to disk unchanged, with no decoding, so the cached file has the
     * server's exact content and format.
     */
    private fun downloadGif(
        url: String?,
        directory: File,
        fileName: String,
        uiUtils: UiUtils,
        context: Context,
        imageView: GifImageView
    ) {
        try {
            val u = URL(url)
            val c = u.openConnection() as HttpURLConnection
            c.connect()
            val inputStream = c.inputStream
            val myImageFile = File(directory, fileName)
            // Check if file exists and delete

            if (myImageFile.exists()) {
                myImageFile.delete()
            }
            var fos: FileOutputStream? = null
            var complete = false
            val myImageFile_ = File(directory, fileName)
            try {
                fos = FileOutputStream(myImageFile_)
                val buffer = ByteArray(1024)
                var len = 0
                // read returns -1 at end of stream; the loop stops on any value that is not
                // positive and writes only the len bytes actually read.
                while (inputStream.read(buffer).also { len = it } > 0) {
                    fos.write(buffer, 0, len)
                }
                // Closing before complete is set means every byte is on disk before the GIF is
                // displayed; the later close in finally runs again on the same stream.
                fos.close()
                complete = true
                if (uiUtils.canUseContext(context)) {
                    val activity = context as AppCompatActivity
                    activity.runOnUiThread {
                        showGifFile(myImageFile_, imageView)
                    }
                }
            } catch (ex:Exception) {
                // complete is set only after a full write and close, so this deletes only a
                // partial file; a failure that happens later, in the display step, keeps the
                // finished file.
                if (!complete) myImageFile_.delete()
                FileLogger().logError(ex.message, "Views3", ex)
                ex.printStackTrace()
            } finally {
                // runCatching ensures that an error while closing the input stream cannot skip
                // disconnect or the file close that follows.
                runCatching { inputStream.close() }
                c.disconnect()
                try {
                    fos!!.close()
                } catch (ex:Exception) {
                    FileLogger().logError(ex.message, "Views4", ex)
                    ex.printStackTrace()
                }
            }
            // end download
        } catch (ex:Exception) {
            FileLogger().logError(ex.message, "Views5", ex)
        }
    }

    private fun showGifFile(myImageFile:File,imageView: GifImageView) {
        try {
            val gifFromFile = GifDrawable(myImageFile)
            gifFromFile.setLoopCount(0)
            imageView.setImageDrawable(gifFromFile)
        } catch (ex:Exception) {
            FileLogger().logError(ex.message, "Views2", ex)
        }
    }

    fun loadImageForViewer(context: Context, imageView: AppCompatImageView, url: String?) {
        try {
            if (!url.isNullOrEmpty() && canUseContext(context)) {
                val contextWrapper = ContextWrapper(context)
                val directory = contextWrapper.getDir("images", Context.MODE_PRIVATE)
                val fileName = url.substring(url.lastIndexOf('/') + 1)
                val myImageFile = File(directory, fileName)
                // Check if file exists
                if (myImageFile.exists()) {
                    // The cast requires an AppCompatActivity; any other context throws here, and
                    // the error is logged as "Views10".
                    ImageUriLoader.load(context as AppCompatActivity, Uri.fromFile(myImageFile), imageView)
                } else {
                    // new thread
                    Thread {
                        downloadImageForViewer(url, directory, fileName, this, context, imageView)
                    }.start()
                }
            }

        } catch (ex:Exception) {
            FileLogger().logError(ex.message, "Views10", ex)
        }
    }

    /**
     * Follows the same download and cleanup steps as downloadGif, but hands the finished file to
     * ImageUriLoader on the UI thread.
     */
    private fun downloadImageForViewer(
        url: String?,
        directory: File,
        fileName: String,
        uiUtils: UiUtils,
        context: Context,
        imageView: AppCompatImageView
    ) {
        try {
            val u = URL(url)
            val c = u.openConnection() as HttpURLConnection
            c.connect()
            val inputStream = c.inputStream
            val myImageFile = File(directory, fileName)
            // Check if file exists and delete

            if (myImageFile.exists()) {
                myImageFile.delete()
            }
            var fos: FileOutputStream? = null
            var complete = false
            val myImageFile_ = File(directory, fileName)
            try {
                fos = FileOutputStream(myImageFile_)
                val buffer = ByteArray(1024)
                var len = 0
                while (inputStream.read(buffer).also { len = it } > 0) {
                    fos.write(buffer, 0, len)
                }
                fos.close()
                complete = true
                if (uiUtils.canUseContext(context)) {
                    val activity = context as AppCompatActivity
                    activity.runOnUiThread {
                        showImageInViewer(context, myImageFile_, imageView)
                    }
                }
            } catch (ex:Exception) {
                if (!complete) myImageFile_.delete()
                FileLogger().logError(ex.message, "Views7", ex)
                ex.printStackTrace()
            } finally {
                runCatching { inputStream.close() }
                c.disconnect()
                try {
                    fos!!.close()
                } catch (ex:Exception) {
                    FileLogger().logError(ex.message, "Views8", ex)
                }
            }
            // end download
        } catch (ex:Exception) {
            FileLogger().logError(ex.message, "Views9", ex)
        }
    }

    private fun showImageInViewer(context: Context, myImageFile:File,imageView: AppCompatImageView) {
        // Only an Activity is required here; the caller has already cast the context to
        // AppCompatActivity before posting this call.
        ImageUriLoader.load(context as Activity, Uri.fromFile(myImageFile), imageView)
    }

    fun loadImageFile(context: Context, imageView: ImageView, url: String?) {
        try {
            // Unlike loadPicassoImage and loadNumberedImage, this sets no placeholder, so on a
            // cache miss the view keeps its earlier content until the download finishes.
            if (!url.isNullOrEmpty() && canUseContext(context)) {
                val contextWrapper = ContextWrapper(context)
                val directory = contextWrapper.getDir("images", Context.MODE_PRIVATE)
                val fileName = url.substring(url.lastIndexOf('/') + 1)
                val myImageFile = File(directory, fileName)
                // Check if file exists
                if (myImageFile.exists()) {
                    showImageFile(myImageFile, imageView)
                } else {
                    // new thread
                    Thread {
                        downloadImage(url, directory, fileName, this, context, imageView)
                    }.start()
                }
            }

        } catch (ex:Exception) {
            FileLogger().logError(ex.message, "Views14", ex)
        }
    }

    /**
     * Streams the raw bytes into the URL-named cache file exactly as downloadGif does, then shows
     * the file with Picasso.
     */
    private fun downloadImage(
        url: String?,
        directory: File,
        fileName: String,
        uiUtils: UiUtils,
        context: Context,
        imageView: ImageView
    ) {
        try {
            val u = URL(url)
            val c = u.openConnection() as HttpURLConnection
            c.connect()
            val inputStream = c.inputStream
            val myImageFile = File(directory, fileName)
            // Check if file exists and delete

            if (myImageFile.exists()) {
                myImageFile.delete()
            }
            var fos: FileOutputStream? = null
            var complete = false
            val myImageFile_ = File(directory, fileName)
            try {
                fos = FileOutputStream(myImageFile_)
                val buffer = ByteArray(1024)
                var len = 0
                while (inputStream.read(buffer).also { len = it } > 0) {
                    fos.write(buffer, 0, len)
                }
                fos.close()
                complete = true
                if (uiUtils.canUseContext(context)) {
                    val activity = context as AppCompatActivity
                    activity.runOnUiThread {
                        showImageFile(myImageFile_, imageView)
                    }
                }
            } catch (ex:Exception) {
                // Deletes only a file whose write did not complete, so a later request does not
                // treat a truncated image as cached.
                if (!complete) myImageFile_.delete()
                FileLogger().logError(ex.message, "Views11", ex)
                ex.printStackTrace()
            } finally {
                runCatching { inputStream.close() }
                c.disconnect()
                try {
                    fos!!.close()
                } catch (ex:Exception) {
                    FileLogger().logError(ex.message, "Views12", ex)
                    ex.printStackTrace()
                }
            }
            // end download
        } catch (ex:Exception) {
            FileLogger().logError(ex.message, "Views13", ex)
        }
    }

    private fun showImageFile(myImageFile:File,imageView: ImageView) {
        // No placeholder or error drawable is set, so a file that cannot be decoded leaves the
        // view as it was.
        Picasso.get()
            .load(myImageFile)
            .into(imageView)
    }
}
