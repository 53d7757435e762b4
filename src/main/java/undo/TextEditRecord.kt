package undo

import androidx.compose.foundation.text.P_2
import androidx.compose.foundation.text.input.internal.undo.TextDeleteType
import androidx.compose.foundation.text.input.internal.undo.TextEditType
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.ui.text.TextRange

/**
 * A single recorded text edit that can be saved and restored through [Saver].
 */
internal class TextEditRecord(
    val cursorIndex: Int,
    val preText: String,
    val postText: String,
    val preSelection: TextRange,
    val postSelection: TextRange,
    val originalSelection: Long = P_2.a(),
    automatic: Boolean = true
) {
    /**
     * Derived once at construction. An edit with empty text on both sides throws, so no record can
     * exist for a no-op edit.
     */
    val type: TextEditType = when {
        // A record without any text on either side is not a valid edit.
        preText.isEmpty() && postText.isEmpty() ->
            throw IllegalArgumentException("Either pre or post text must not be empty")

        // Only new text, hence "Insertion".
        preText.isEmpty() && postText.isNotEmpty() -> TextEditType.Insert

        // Only removed text, hence "Deletion".
        preText.isNotEmpty() && postText.isEmpty() -> TextEditType.Delete

        // Text on both sides, hence "Replacement".
        else -> TextEditType.Replace
    }

    val isAutomatic: Boolean = automatic

    /**
     * Example: collapsed 5 to collapsed 4 gives Start, collapsed 5 to collapsed 5 gives End.
     * Non-deletions, a non-collapsed post selection, and a range not starting at cursorIndex give
     * NotByUser.
     */
    fun getDeleteType(): TextDeleteType {
        // Only deletions can have a delete direction.
        if (type != TextEditType.Delete) {
            return TextDeleteType.NotByUser
        }

        if (!postSelection.collapsed) {
            return TextDeleteType.NotByUser
        }

        // A collapsed selection moving backwards means deleting towards the start.
        if (preSelection.collapsed) {
            return if (preSelection.start > postSelection.start) {
                TextDeleteType.Start
            } else {
                TextDeleteType.End
            }
        }

        // A range removed in place: both selections start at the cursor.
        if (preSelection.start == postSelection.start && preSelection.start == cursorIndex) {
            return TextDeleteType.Inner
        }

        return TextDeleteType.NotByUser
    }

    companion object {
        /**
         * Default [Saver] implementation for [TextEditRecord].
         */
        val Saver: Saver<TextEditRecord, Any> =
            object : Saver<TextEditRecord, Any> {
                override fun SaverScope.save(
                    value: TextEditRecord
                ) = with(value) {
                    // restore reads these slots by index, so the order must not change.
                    // isAutomatic is not stored, so a restored record gets the default true.
                    listOf(
                        cursorIndex,
                        preText,
                        postText,
                        preSelection.start, preSelection.end,
                        postSelection.start, postSelection.end,
                        originalSelection
                    )
                }

                override fun restore(
                    value: Any
                ): TextEditRecord {
                    // Unchecked cast. A list of another shape or length throws on restore.
                    val list = value as List<Any>
                    return TextEditRecord(
                        list[0] as Int, list[1] as String, list[2] as String,
                        TextRange(list[3] as Int, list[4] as Int),
                        TextRange(list[5] as Int, list[6] as Int),
                        list[7] as Long
                    )
                }
            }
    }
}
