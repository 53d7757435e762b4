// Stand-in for the Poolakey billing library's ConnectionCallback (the store app can't be had
// here): d is the renamed connectionSucceed.
package ir.cafebazaar.poolakey.callback

class ConnectionCallback {
    internal var succeed: () -> Unit = {}
    internal var failed: (Throwable) -> Unit = {}

    /** Sets what runs when the connection is made. */
    fun d(block: () -> Unit) {
        succeed = block
    }

    fun connectionFailed(block: (Throwable) -> Unit) {
        failed = block
    }
}
