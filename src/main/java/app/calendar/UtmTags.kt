package app.calendar

import k5.b_2

/**
 * Every tag is required and read-only. Use copy to change one.
 */
data class UtmTags(@field:b_2("utmSource") val utmSource: String, @field:b_2("utmMedium") val utmMedium: String, @field:b_2("utmCampaign") val utmCampaign: String, @field:b_2("utmContent") val utmContent: String)
