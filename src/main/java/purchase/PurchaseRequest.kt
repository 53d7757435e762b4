/*
 * Holds the product id, optional payload, dynamic price token, and a mutable cutout flag.
 */
package purchase

/**
 * Типизированное описание покупки.
 */
data class PurchaseRequest(
    val productId: String,
    val payload: String? = null,
    val dynamicPriceToken: String? = null,
) {
    var cutoutShortEdges: Boolean = false
}
