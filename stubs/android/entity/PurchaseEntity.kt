// Stand-in for the Poolakey billing library's purchase record (the store app can't be had
// here), under the renamed name that app code uses: what a finished purchase gives back.
package entity

enum class PurchaseState { PURCHASED, REFUNDED }

data class PurchaseEntity(
    val token: String,
    val payload: String,
    val signature: String,
    val state: PurchaseState = PurchaseState.PURCHASED,
)
