package app.banner

/**
 * One button of the value page's feed: its text, background and text colours (hex digits
 * without '#'), the link it opens and the events it logs.
 */
class BannerButton {
    var cta: String = ""
    var hex: String = ""
    var txtHex: String = ""
    var hyperlink: String = ""
    var displayEvent: String = ""
    var clickEvent: String = ""
}
