/*
 * Describes one purchasable plan for display, with its price, discount fields, SKU, selection flag
 * and lists of descriptions and propositions.
 */
package com.garvodex.base.model

class Plan {
    var name: String? = null
    var name_per: String? = null
    var duration = 0
    var price: String? = null
    // Digits in the name give the count; names containing "m" are months of 31 days
    val dayCount: Int
        get() {
            // Needs a non-null name containing digits: "3m" strips to "3" and returns 93, while
            // "14d" returns 14.
            val day = name!!.replace("[^\\d.]".toRegex(), "").toInt()
            return if (name!!.contains("m")) day * 31 else day
        }
    var isSelected = false
    var isDiscount = false
    var discount_percentage: String? = null
    var discount_remaining_day: String? = null
    var discount_valid_second: String? = null
    var original_price: String? = null
    var sku: String? = null
    var detailedPriceValue : String = ""
    var planDescriptions: List<PlanDescription>? = null
    var planPropositions: List<PlanProposition>? = null
}
