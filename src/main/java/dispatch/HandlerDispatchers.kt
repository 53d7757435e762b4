/*
 * Builds the main-thread coroutine dispatcher from an asynchronous Handler on the main looper. It
 * also offers a factory that wraps any Handler.
 */
package dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

@Volatile
private var choreographer: Choreographer? = null

/** Dispatcher bound to the main looper, or null when it cannot be created. */
@JvmField
val mainDispatcher: HandlerDispatcher? =
    runCatching { HandlerContext(Looper.getMainLooper().getHandlerAsync(true)) }.getOrNull()

fun Looper.getHandlerAsync(async: Boolean): Handler {
    if (async) {
        // From API 28, Handler.createAsync is called by reflection. On earlier versions, the
        // (Looper, Callback, boolean) constructor is tried with async set to true. If that
        // constructor does not exist, a plain Handler is returned.
        if (Build.VERSION.SDK_INT >= 28) {
            val handler = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, this)
            return handler as Handler
        }
        val constructor: Constructor<Handler> =
            try {
                Handler::class.java.getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
            } catch (ignored: NoSuchMethodException) {
                return Handler(this)
            }
        return constructor.newInstance(this, null, true)
    }
    return Handler(this)
}

fun HandlerDispatcher(handler: Handler, string: String): HandlerDispatcher {
    return HandlerContext(handler, string)
}
