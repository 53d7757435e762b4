package app.callbacks

/**
 * Whether the profile sheet saved its changes.
 */
fun interface CheckoutCallback {
    fun onResult(success: Boolean)
}
