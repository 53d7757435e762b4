package checkout

/**
 * The code entered in the discount-code sheet.
 */
fun interface DiscountCallback {
    fun onApplyDiscount(code: String)
}
