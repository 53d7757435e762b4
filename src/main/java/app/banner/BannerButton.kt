package app.banner

/**
 * One button of the value screen: its text, colours, link and the events it logs.
 */
class BannerButton {
    var cta: String = ""
    var hex: String = ""
    var txtHex: String = ""
    var hyperlink: String = ""
    var displayEvent: String = ""
    var clickEvent: String = ""
}
