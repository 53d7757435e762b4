/*
 * Holds a download's id, its percent and state as strings, and its Lesson.
 */
package com.garvodex.base.model

class DownloadItem {
    var id: String? = null

    var percent: String? = null
    var state: String? = null
    var lesson: Lesson?=null
}
