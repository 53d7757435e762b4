package callbacks

/**
 * Confirm and cancel buttons of a confirm dialog.
 */
interface ConfirmCallback {
    fun onConfirm()

    fun onCancel()
}
