/*
 * Serializable holder of notification fields. Every string defaults to empty, every flag to false,
 * and id to the creation time in milliseconds.
 */
package com.garvodex.base.base

import java.io.Serializable
import java.util.Date

class NotificationConfig: Serializable {
    // region Variables

    var id = Date().time
    var title: String = ""
    var originalData: String = ""
    var originalStatus: String = ""
    var body: String = ""
    var source: String = ""
    var image: String = ""
    var landing: String = ""
    var clickAction: String = ""
    var data: String = ""
    var type: String = ""
    var scheduleTag: String = ""
    /**
     * Holds the Date at which the object was built until it is assigned.
     */
    var scheduleDelay = Date()
    var isSchedule: Boolean = false
    var isRead: Boolean = false

    // endregion Variables
}
