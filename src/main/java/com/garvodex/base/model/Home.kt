/*
 * Pairs a Category with a read-only list of Android views that starts empty.
 */
package com.garvodex.base.model

import android.view.View

class Home {
    var category: Category = Category()
    var views: List<View> = mutableListOf()
}
