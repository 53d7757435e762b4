package threading

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One worker thread, so submitted tasks run one at a time, in submission order.
 */
val executor: ExecutorService = Executors.newSingleThreadExecutor()

val mainHandler: Handler = Handler(Looper.getMainLooper())
