package app.calendar

/**
 * One Config element of the feature config file: which users (UserType) a feature is on for.
 */
class ConfigEntry {
    var id: String? = null
    var name: String? = null
    var status: String? = null
    var userType: String? = null
}
