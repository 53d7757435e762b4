// Stand-in for the FilePicker library's activity result contracts (not served by any
// registry), under the renamed name that app code uses: PickDocument opens the system
// document picker for the config's MIME types and gives back a PickerResult.
package picker

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.nareshchocha.filepickerlibrary.models.DocumentFilePickerConfig
import pickerresult.PickerResult

object PickerContracts {

    class PickDocument : ActivityResultContract<DocumentFilePickerConfig, PickerResult>() {

        override fun createIntent(context: Context, input: DocumentFilePickerConfig): Intent {
            val types = input.mMimeTypes.orEmpty()
            val picker = Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(if (types.size == 1) types[0] else "*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, input.allowMultiple)
            if (types.size > 1) {
                picker.putExtra(Intent.EXTRA_MIME_TYPES, types.toTypedArray())
            }
            return if (input.popUpText != null) Intent.createChooser(picker, input.popUpText) else picker
        }

        override fun parseResult(resultCode: Int, intent: Intent?): PickerResult {
            if (resultCode != Activity.RESULT_OK) {
                return PickerResult(null, "Canceled")
            }
            val uri = intent?.data ?: intent?.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
            return if (uri != null) PickerResult(uri, null) else PickerResult(null, "No file")
        }
    }
}
