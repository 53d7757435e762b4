/*
 * Provides two text helpers: one strips HTML markup to plain text, and one shares text through the
 * system chooser.
 */
package com.garvodex.base.utils

import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.Html
import app.resources.StringIds as AppStrings

class TextHelper {
    /**
     * Returns "" for null input or a parse error. Android N and later use the legacy mode flag,
     * which separates block elements with double line breaks.
     */
    fun stripHtml(html: String?): String {
        if (html == null) return ""

        try {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()
            } else {
                Html.fromHtml(html).toString()
            }

        } catch (exception: Exception) {
            FileLogger().logError(exception.message, "TextHandler1", exception)
            return ""
        }
    }

    fun shareText(context: Context, text: String) {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.resources.getString(AppStrings.shareSubject))
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text)
        // The chooser lets the user pick any app that accepts text/plain, and the subject comes
        // from a string resource.
        context.startActivity(Intent.createChooser(sharingIntent, context.getString(AppStrings.shareChooserTitle)))
    }
}
