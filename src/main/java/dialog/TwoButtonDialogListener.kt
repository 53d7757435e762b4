package dialog

/**
 * Buttons of DialogHelper.showTwoButtonDialog: the first closes, the second runs the action.
 */
interface TwoButtonDialogListener {
    fun onFirstButton()

    fun onSecondButton()
}
