package purchase

/**
 * Whether a purchase is under way; the screens that open the plans from a prompt clear it.
 */
class PurchaseSession {
    companion object {
        var active: Boolean = false
    }
}
