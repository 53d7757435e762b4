package dialog

/**
 * Buttons of DialogHelper.showThreeButtonDialog: the first closes, the second runs the action,
 * the third answers a cancel.
 */
interface ThreeButtonDialogListener {
    fun onFirstButton()

    fun onSecondButton()

    fun onThirdButton()
}
