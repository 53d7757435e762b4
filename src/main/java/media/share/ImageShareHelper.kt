/*
 * Draws a view into a bitmap and writes it as a PNG, either into MediaStore images or into a cache
 * file shared through a FileProvider. Both paths go through capture, so the image reflects the
 * view's current size and state. saveViewToGallery does not call hasStoragePermission itself.
 */
package media.share

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/**
 * Captures a view as a PNG exactly as it is laid out, to share it or to save it to the gallery.
 */
class ImageShareHelper {
    /** Saving needs the storage grant only before Android 10. */
    fun hasStoragePermission(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Each side is clamped to at least 1 because createBitmap rejects zero sizes. A view not yet
     * laid out (0 by 0) therefore gives a blank 1 by 1 image instead of an exception.
     */
    private fun capture(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /** Returns whether the image was written to Pictures. */
    fun saveViewToGallery(context: Context, view: View): Boolean {
        return try {
            val values = ContentValues().apply {
                // The millisecond timestamp gives each save a distinct display name.
                put(MediaStore.Images.Media.DISPLAY_NAME, "garvodex_" + System.currentTimeMillis() + ".png")
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                // RELATIVE_PATH exists only from Android 10, so earlier versions insert the row
                // without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }
            }
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return false
            // The result is compress's own result. A null stream makes the elvis give false, and
            // any exception, such as a failed write, is caught and also gives false.
            context.contentResolver.openOutputStream(uri)?.use {
                capture(view).compress(Bitmap.CompressFormat.PNG, 100, it)
            } ?: false
        } catch (e: Exception) {
            false
        }
    }

    /** Opens the system share sheet with the captured image. */
    fun shareView(context: Context, view: View) {
        // The cache file name is fixed, so each share overwrites the previous image. Unlike
        // saveViewToGallery, this method catches nothing, so write or provider errors reach the
        // caller.
        val file = File(context.cacheDir, "share.png")
        FileOutputStream(file).use { capture(view).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // getUriForFile throws unless this authority matches a declared FileProvider whose paths
        // cover the cache directory.
        val uri = FileProvider.getUriForFile(context, "com.garvodex.Garvodex.provider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, null))
    }
}
