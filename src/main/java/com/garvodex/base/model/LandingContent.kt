/*
 * Landing page texts, colors and links; every field is lateinit, so reading one before assignment
 * throws UninitializedPropertyAccessException.
 */
package com.garvodex.base.model

class LandingContent {
    lateinit var title: String
    lateinit var description: String
    lateinit var hex: String
    lateinit var background: String
    lateinit var pageTitle: String
    lateinit var mailerLite: String
    lateinit var hyperlink: List<LandingHyperlink>
}
