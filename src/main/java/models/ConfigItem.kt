package models

/**
 * One ticket subject (ConfigItem element of the support config) and the address it goes to.
 */
class ConfigItem {
    var id: String? = null
    var status: String? = null
    var en: String? = null
    var fa: String? = null
    var email: String? = null
}
