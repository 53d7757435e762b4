package dialog.content

/**
 * One referral dialog of the referral config: its texts, button, discount, the users it is for
 * and the events logged when it is shown and tapped.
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
