// Stand-in for the FilePicker library's pick result (not served by any registry), under the
// renamed name that app code uses: the picked file, or why there is none.
package pickerresult

import android.net.Uri

class PickerResult(private val uri: Uri?, private val error: String?) {
    fun uri(): Uri? = uri

    fun error(): String? = error
}
