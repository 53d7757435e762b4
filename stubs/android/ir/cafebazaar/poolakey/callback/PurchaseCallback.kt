// Stand-in for the Poolakey billing library's PurchaseCallback (the store app can't be had
// here): i, a, g and h are the renamed purchaseFlowBegan, failedToBeginFlow, purchaseCanceled
// and purchaseFailed.
package ir.cafebazaar.poolakey.callback

import entity.PurchaseEntity

class PurchaseCallback {
    internal var flowBegan: () -> Unit = {}
    internal var failedToBeginFlow: (Throwable) -> Unit = {}
    internal var succeed: (PurchaseEntity) -> Unit = {}
    internal var canceled: () -> Unit = {}
    internal var failed: (Throwable) -> Unit = {}

    /** Sets what runs when the purchase flow begins. */
    fun i(block: () -> Unit) {
        flowBegan = block
    }

    /** Sets what runs when the purchase flow cannot begin. */
    fun a(block: (Throwable) -> Unit) {
        failedToBeginFlow = block
    }

    fun purchaseSucceed(block: (PurchaseEntity) -> Unit) {
        succeed = block
    }

    /** Sets what runs when the user cancels. */
    fun g(block: () -> Unit) {
        canceled = block
    }

    /** Sets what runs when the purchase fails. */
    fun h(block: (Throwable) -> Unit) {
        failed = block
    }
}
