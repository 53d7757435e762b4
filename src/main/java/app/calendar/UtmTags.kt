/*
 * A Gson data class for four UTM campaign strings; unlike the other payloads, its JSON keys are
 * camelCase.
 */
package app.calendar

import com.google.gson.annotations.SerializedName

data class UtmTags(@field:SerializedName("utmSource") val utmSource: String, @field:SerializedName("utmMedium") val utmMedium: String, @field:SerializedName("utmCampaign") val utmCampaign: String, @field:SerializedName("utmContent") val utmContent: String)
