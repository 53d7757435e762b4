// Stand-in for the Poolakey billing library's Payment (the store app can't be had here): it
// connects, but every purchase fails as unpaid, unless a test's own call to
// Payment.setNextPurchaseResult gave the result of the next purchase.
package ir.cafebazaar.poolakey

import android.content.Context
import androidx.activity.result.ActivityResultRegistry
import entity.PurchaseEntity
import ir.cafebazaar.poolakey.callback.ConnectionCallback
import ir.cafebazaar.poolakey.callback.PurchaseCallback
import purchase.PurchaseRequest

class Payment(context: Context) {

    private var connected = false

    fun connect(callback: ConnectionCallback.() -> Unit): Connection {
        val callbacks = ConnectionCallback().apply(callback)
        connected = true
        callbacks.succeed()
        return object : Connection {
            override fun a() {
                connected = false
            }
        }
    }

    fun purchaseProduct(
        registry: ActivityResultRegistry,
        request: PurchaseRequest,
        callback: PurchaseCallback.() -> Unit
    ) {
        val callbacks = PurchaseCallback().apply(callback)
        if (!connected) {
            callbacks.failedToBeginFlow(IllegalStateException("Not connected"))
            return
        }
        callbacks.flowBegan()
        val result = nextResult
        nextResult = null
        if (result != null) {
            callbacks.succeed(result)
        } else {
            callbacks.failed(IllegalStateException("Not paid: " + request.productId))
        }
    }

    companion object {
        private var nextResult: PurchaseEntity? = null

        /** For tests only: the next purchase succeeds with this entity. */
        @JvmStatic
        fun setNextPurchaseResult(result: PurchaseEntity?) {
            nextResult = result
        }
    }
}
