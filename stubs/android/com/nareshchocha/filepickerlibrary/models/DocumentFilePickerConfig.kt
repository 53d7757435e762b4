// Stand-in for the FilePicker library's DocumentFilePickerConfig (not served by any registry):
// what a document pick asks for (the prompt, one or more files, how many, which MIME types).
package com.nareshchocha.filepickerlibrary.models

data class DocumentFilePickerConfig(
    val popUpText: String? = null,
    val allowMultiple: Boolean = false,
    val maxFiles: Int? = null,
    val mMimeTypes: List<String>? = null,
)
