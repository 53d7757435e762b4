@file:JvmName("ThreadUtils")

package threading

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * One worker thread, so submitted tasks run one at a time, in submission order.
 */
val executor: ExecutorService = Executors.newSingleThreadExecutor()

val mainHandler: Handler = Handler(Looper.getMainLooper())

/**
 * One worker thread, so tasks run in submission order; it ends after a minute without work, so a
 * screen that makes one leaves no idle thread behind, and work submitted after the screen is gone
 * still runs.
 */
fun newIdleEndingExecutor(): ExecutorService =
    ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, LinkedBlockingQueue()).apply { allowCoreThreadTimeOut(true) }
