/*
 * Builds loaders that share one Context: each create method passes that context plus an asset
 * path, raw resource id or URL straight to a loader constructor, and create is a shorthand for the
 * constructor.
 */
package unnamed

import android.content.Context
import com.tordelia.welverio.core.loader.a_2
import com.tordelia.welverio.core.loader.c_2
import com.tordelia.welverio.core.loader.d_2

class WelveRioLoaderFactory(private val context: Context) {
    
    fun createAssetLoader(assetPath: String): a_2 {
        return a_2(context, assetPath)
    }
    
    fun createRawLoader(resourceId: Int): d_2 {
        return d_2(context, resourceId)
    }
    
    fun createUrlLoader(url: String): c_2 {
        return c_2(context, url)
    }
    
    companion object {
        fun create(context: Context): WelveRioLoaderFactory {
            return WelveRioLoaderFactory(context)
        }
    }
}
