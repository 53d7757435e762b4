package dialog.content

/**
 * One AlterConfig entry of the referral feed: who it is for (userType), its texts, its button
 * and the events it logs.
 */
class DialogContent {
    var uniqueId: String = ""
    var buttonColor: String = ""
    var buttonText: String = ""
    var message: String = ""
    var cta: String = ""
    var discount: String = ""
    var userType: String = ""
    var displayEvent: String = ""
    var clickEvent: String = ""
}
