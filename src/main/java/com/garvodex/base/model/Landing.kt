/*
 * Reading a lateinit field before it is assigned throws, so set every field before use.
 */
package com.garvodex.base.model

class Landing {
    lateinit var url: String
    lateinit var openEvent: String
    lateinit var closeEvent: String
    lateinit var content: LandingContent
}
