package imageloading

import android.app.Activity
import android.net.Uri
import android.widget.ImageView
import com.squareup.picasso.Picasso

/**
 * Shows an image file (a Uri) in a view of the given screen, on its UI thread.
 */
object ImageUriLoader {
    @JvmStatic
    fun load(activity: Activity, uri: Uri, imageView: ImageView) {
        activity.runOnUiThread { Picasso.get().load(uri).into(imageView) }
    }
}
