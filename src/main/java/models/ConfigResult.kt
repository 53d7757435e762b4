package models

import com.garvodex.base.model.HomeBanner

/**
 * The parsed support config: categories, ticket subjects, banners, popup and regulation texts.
 */
class ConfigResult {
    var categories: List<CategoryItem>? = null
    var configItems: List<ConfigItem>? = null
    var banners: List<HomeBanner>? = null
    var popup: String? = null
    var regulation: String? = null
}
