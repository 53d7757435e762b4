/*
 * Builds each dialog through one private builder. It takes up to three buttons, each shown only
 * when its action is given, plus an action for cancelling. The public methods differ only in
 * texts, flags and which callback methods each button calls. The loading indicator and the button
 * dialog sit in companion fields shared by all instances, so showing a new one first dismisses the
 * old, and a hide from any instance closes it. The two are tracked apart: both can be up at once,
 * and clearPrompts removes both. Failures while showing or dismissing are logged, not passed to
 * the caller.
 */
package com.garvodex.base.utils

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.provider.Settings
import callbacks.ConfirmCallback
import com.solsanor.garvodex.R
import com.solsanor.utils.AppUtils
import dialog.ThreeButtonDialogListener
import dialog.TwoButtonDialogListener
import listeners.DialogCallback

/**
 * The app's dialogs: the loading indicator, messages, the login and plans prompts, and the
 * button dialogs whose clicks go to a DialogCallback, a ConfirmCallback or a button listener.
 * One loading indicator and one button dialog are kept in the companion, so any instance can
 * hide what another showed. A dialog that cannot be shown on the given context is logged.
 */
class DialogHelper {

    companion object {
        /**
         * The loading indicator on screen, or null; set only after show succeeds and cleared by
         * every hide.
         */
        private var loading: ProgressDialog? = null
        /**
         * The last dialog that buttons showed, or null; each new button dialog dismisses and
         * replaces it.
         */
        private var current: AlertDialog? = null
    }

    //region loading
    @JvmOverloads
    fun showLoading(context: Context, message: String = "") {
        // Hiding first keeps a single indicator. Without it, a second call would overwrite the
        // field and leave the first dialog up with no reference left to dismiss it.
        hideLoading()
        try {
            val dialog = ProgressDialog(context)
            // An empty message, as AppState.showLoading passes, shows the dialog_loading string
            // instead.
            dialog.setMessage(message.ifEmpty { context.getString(R.string.dialog_loading) })
            // Back and outside taps cannot close it; it stays until hideLoading, one of its
            // aliases or clearPrompts runs.
            dialog.setCancelable(false)
            dialog.show()
            // Stored only after show returns, so if building or showing throws, the field stays
            // null from the hide above.
            loading = dialog
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DialogHelper1", e)
        }
    }

    fun hideLoading() {
        try {
            loading?.dismiss()
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DialogHelper2", e)
        }
        // Cleared even when dismiss threw, so later hides do not try the same dialog again.
        loading = null
    }

    fun showLoader(context: Context) = showLoading(context)

    @JvmOverloads
    fun showProgress(context: Context, message: String = "") = showLoading(context, message)

    fun showLoadingPrompt(context: Context) = showLoading(context)

    fun showSyncStarted(context: Context) = showLoading(context)

    /**
     * The message appears as loading text in the same non-cancelable indicator, with no button,
     * until it is hidden.
     */
    fun showInfoPrompt(context: Context, message: String) = showLoading(context, message)

    fun dismissLoading() = hideLoading()

    fun hideLoader() = hideLoading()

    fun hideProgress() = hideLoading()

    fun dismissProgress() = hideLoading()

    /** Hides the loading indicator and the button dialog. */
    fun clearPrompts() {
        hideLoading()
        try {
            // Closes the last dialog built by buttons, the only button dialog this field holds.
            current?.dismiss()
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DialogHelper3", e)
        }
        current = null
    }

    /**
     * The context is not read; this is clearPrompts.
     */
    fun dismissAll(context: Context) = clearPrompts()

    /** The update prompt is HomeActivity's (showPromoDialog); nothing else is checked here. */
    fun checkForUpdates(context: Context) {
    }
    //endregion

    //region builder
    private fun buttons(
        context: Context, cancelable: Boolean, title: String, message: String,
        positive: String, onPositive: (() -> Unit)?,
        negative: String, onNegative: (() -> Unit)?,
        neutral: String, onNeutral: (() -> Unit)?,
        onClose: (() -> Unit)?,
    ) {
        try {
            // Unlike the other dismisses, this failure is dropped without logging. Clearing the
            // field right after leaves at most one button dialog tracked.
            runCatching { current?.dismiss() }
            current = null
            val builder = AlertDialog.Builder(context).setCancelable(cancelable)
            // An empty title or message is left off the builder, so a dialog may show only its
            // message or only its buttons.
            if (title.isNotEmpty()) builder.setTitle(title)
            if (message.isNotEmpty()) builder.setMessage(message)
            // A button appears only when its action is non-null, whatever its text. showMessage
            // passes null for the negative and neutral, so only OK shows. An empty lambda such as
            // {} gives a button that just closes the dialog.
            if (onPositive != null) builder.setPositiveButton(positive) { _, _ -> onPositive() }
            if (onNegative != null) builder.setNegativeButton(negative) { _, _ -> onNegative() }
            if (onNeutral != null) builder.setNeutralButton(neutral) { _, _ -> onNeutral() }
            // Runs on Back or an outside tap of a cancelable dialog. A button click dismisses
            // without cancelling, so this does not also run after a button's own action.
            if (onClose != null) builder.setOnCancelListener { onClose() }
            current = builder.show()
        } catch (e: Exception) {
            FileLogger().logError(e.message, "DialogHelper4", e)
        }
    }

    // A DialogCallback names its buttons in several ways; each button calls the names of its role.
    private fun primary(cb: DialogCallback) {
        // All seven names are called on every click, in this order, so an implementation that
        // handles several of them reacts once for each.
        cb.b(); cb.onConfirm(); cb.onRetry(); cb.onPositive(); cb.onPositiveClick(); cb.onPrimaryClick(); cb.onRetryClick()
    }

    private fun secondary(cb: DialogCallback) {
        // Runs for the second button of the retry dialogs, labelled Wi-Fi settings, and for a
        // showDialog secondary button that has its own text.
        cb.onSecondaryClick(); cb.onNegative(); cb.onNegativeClick(); cb.onWifiSettings(); cb.onOpenWifiSettings()
    }

    private fun support(cb: DialogCallback) {
        // Runs for the support button wherever one is shown.
        cb.a(); cb.onSupport(); cb.onSupportClick(); cb.onContactSupport()
    }

    private fun close(cb: DialogCallback) {
        // Serves both a close button and cancelling the dialog, so the callback cannot tell the
        // two apart.
        cb.c(); cb.onClose(); cb.onCancelClick(); cb.onDismiss(); cb.onLater(); cb.onNeutral()
    }

    /**
     * An empty value falls back to the string resource: for example, primaryText "" in showDialog
     * gives the dialog_ok text.
     */
    private fun text(context: Context, value: String, fallback: Int): String =
        value.ifEmpty { context.getString(fallback) }
    //endregion

    //region messages
    fun showMessage(context: Context, message: String) = showMessage(context, "", message)

    fun showMessage(context: Context, title: String, message: String) {
        // Cancelable, with one OK button whose action is empty, so OK or Back closes it and no
        // caller is told.
        buttons(context, true, title, message, context.getString(R.string.dialog_ok), {}, "", null, "", null, null)
    }

    fun showError(context: Context, message: String) = showMessage(context, message)

    fun showMessageDialog(context: Context, message: String) = showMessage(context, message)

    /**
     * The option value is not read.
     */
    fun showMessageDialog(activity: Context, title: String, message: String, option: Int) =
        showMessage(activity, title, message)

    fun showPopup(context: Context, title: String, message: String) = showMessage(context, title, message)
    //endregion

    //region login and plans prompts
    private fun openPrompt(context: Context, cancelable: Boolean, message: Int, button: Int, target: ActivitiesNameEnum) {
        // The first button opens the target screen through ActivityNavigator with null as the last
        // argument. The cancel button only closes, and cancelling runs nothing.
        buttons(
            context, cancelable, "", context.getString(message),
            context.getString(button), { ActivityNavigator().openActivity(context, target, null) },
            context.getString(R.string.dialog_cancel), {}, "", null, null,
        )
    }

    @JvmOverloads
    fun showLoginDialog(context: Context, cancelable: Boolean = true) =
        openPrompt(context, cancelable, R.string.dialog_login_message, R.string.dialog_login, ActivitiesNameEnum.LoginActivityEnum)

    fun showLoginPrompt(context: Context) = showLoginDialog(context)

    fun showLoginRequiredDialog(context: Context) = showLoginDialog(context)

    fun showLoggedOutPrompt(context: Context) = showLoginDialog(context)

    @JvmOverloads
    fun showSubscriptionPrompt(context: Context, cancelable: Boolean = true) =
        openPrompt(context, cancelable, R.string.dialog_premium_message, R.string.dialog_plans, ActivitiesNameEnum.PlansActivityEnum)

    @JvmOverloads
    fun showPrompt(context: Context, cancelable: Boolean = true) = showSubscriptionPrompt(context, cancelable)

    fun showPlansPrompt(context: Context, cancelable: Boolean) = showSubscriptionPrompt(context, cancelable)

    fun showPremiumPrompt(context: Context, cancelable: Boolean) = showSubscriptionPrompt(context, cancelable)

    fun showDownloadsPrompt(context: Context, cancelable: Boolean) = showSubscriptionPrompt(context, cancelable)

    fun showPlans(context: Context) = showSubscriptionPrompt(context)

    /**
     * Shows the cancelable plans prompt on the given context.
     */
    fun show(context: Context) = showSubscriptionPrompt(context)

    /** Shown on the screen that AppUtils.getContext gives (the current activity). */
    fun show() = showSubscriptionPrompt(AppUtils.getContext())
    //endregion

    //region connection and errors
    @JvmOverloads
    fun showNoInternet(context: Context, cancelable: Boolean = true) {
        // OK only closes, and the second button starts the system Wi-Fi settings screen from the
        // given context. No neutral button or cancel action is set.
        buttons(
            context, cancelable, "", context.getString(R.string.dialog_no_internet_message),
            context.getString(R.string.dialog_ok), {},
            context.getString(R.string.dialog_wifi_settings), { context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) },
            "", null, null,
        )
    }

    fun showNoInternetDialog(context: Context, cancelable: Boolean) = showNoInternet(context, cancelable)

    fun showNoConnectionDialog(context: Context, cancelable: Boolean) = showNoInternet(context, cancelable)

    /**
     * Shows the same no-internet dialog as showNoInternet, with the same cancelable default.
     */
    @JvmOverloads
    fun showPermissionDialog(context: Context, cancelable: Boolean = true) = showNoInternet(context, cancelable)

    /** Retry (or a negative), support (or a neutral), and a close that answers onDismiss (or a positive). */
    fun showErrorDialog(context: Context, cancelable: Boolean, cb: DialogCallback) {
        // Retry runs five callback names, ending with b. The cancel button and cancelling the
        // dialog both run the same five close-side names. Support runs the four support names and
        // then onNeutral.
        buttons(
            context, cancelable, "", context.getString(R.string.dialog_error_message),
            context.getString(R.string.dialog_retry), { cb.onRetry(); cb.onRetryClick(); cb.onNegativeClick(); cb.onNegative(); cb.b() },
            context.getString(R.string.dialog_cancel), { cb.onDismiss(); cb.onPositiveClick(); cb.onPositive(); cb.onClose(); cb.c() },
            context.getString(R.string.dialog_support), { support(cb); cb.onNeutral() },
            { cb.onDismiss(); cb.onPositiveClick(); cb.onPositive(); cb.onClose(); cb.c() },
        )
    }

    /**
     * All three buttons always show. Retry runs the primary names, the Wi-Fi settings button the
     * secondary names and support the support names, while cancelling runs the close names.
     */
    private fun retryDialog(context: Context, cancelable: Boolean, message: Int, cb: DialogCallback) {
        buttons(
            context, cancelable, "", context.getString(message),
            context.getString(R.string.dialog_retry), { primary(cb) },
            context.getString(R.string.dialog_wifi_settings), { secondary(cb) },
            context.getString(R.string.dialog_support), { support(cb) },
            { close(cb) },
        )
    }

    fun showSyncFailedDialog(context: Context, cancelable: Boolean, cb: DialogCallback) =
        retryDialog(context, cancelable, R.string.dialog_sync_failed_message, cb)

    fun showLoadErrorDialog(context: Context, cancelable: Boolean, cb: DialogCallback) =
        retryDialog(context, cancelable, R.string.dialog_error_message, cb)

    /**
     * Always cancelable, with the no-internet message.
     */
    fun showConnectPrompt(context: Context, cb: DialogCallback) =
        retryDialog(context, true, R.string.dialog_no_internet_message, cb)

    fun showRetryDialog(context: Context, cb: DialogCallback) =
        retryDialog(context, true, R.string.dialog_error_message, cb)

    /** The device check at start failed: the only button closes the app. */
    fun showIneligibleDialog(context: Context, reason: String?) {
        // The reason goes on its own line only when it is non-empty: for a reason "x" the message
        // becomes the ineligible text, a newline, then x. A null or "" reason leaves the text
        // alone.
        val message = context.getString(R.string.dialog_ineligible_message) + if (reason.isNullOrEmpty()) "" else "\n$reason"
        // Not cancelable, so OK is the only way out. finishAffinity runs only when the context is
        // an Activity; otherwise OK just closes the dialog.
        buttons(
            context, false, "", message,
            context.getString(R.string.dialog_ok), { (context as? Activity)?.finishAffinity() },
            "", null, "", null, null,
        )
    }
    //endregion

    //region button dialogs
    /**
     * Title and message, a primary and a secondary button with the texts given (a blank primary
     * shows OK when showPrimary is set, a blank secondary shows Cancel when showClose is set), a
     * support button when showSupport is set; a cancel answers the close role.
     */
    fun showDialog(
        context: Context, cancelable: Boolean, icon: String, title: String, message: String,
        primaryText: String, secondaryText: String,
        showClose: Boolean, showSupport: Boolean, showPrimary: Boolean, cb: DialogCallback,
    ) {
        // The primary button shows when it has text or showPrimary is set; an empty text with
        // showPrimary false gives no primary button.
        val hasPrimary = primaryText.isNotEmpty() || showPrimary
        // secondaryText "" with showClose true gives a Cancel button that runs the close names.
        // secondaryText "Later" gives a Later button that runs the secondary names even when
        // showClose is false. Both empty and false give no second button.
        val hasSecondary = secondaryText.isNotEmpty() || showClose
        buttons(
            context, cancelable, title, message,
            text(context, primaryText, R.string.dialog_ok), if (hasPrimary) ({ primary(cb) }) else null,
            text(context, secondaryText, R.string.dialog_cancel),
            if (secondaryText.isNotEmpty()) ({ secondary(cb) }) else if (hasSecondary) ({ close(cb) }) else null,
            context.getString(R.string.dialog_support), if (showSupport) ({ support(cb) }) else null,
            { close(cb) },
        )
    }

    /**
     * With only a title and a message, this is the OK-only message dialog, not the callback
     * dialog.
     */
    fun showDialog(context: Context, title: String, message: String) = showMessage(context, title, message)

    /**
     * Passes every argument to showDialog unchanged, as do showSyncDialog and the eleven-argument
     * showConfirmDialog.
     */
    fun showActionDialog(
        context: Context, cancelable: Boolean, icon: String, title: String, message: String,
        primaryText: String, secondaryText: String,
        showClose: Boolean, showSupport: Boolean, showPrimary: Boolean, cb: DialogCallback,
    ) = showDialog(context, cancelable, icon, title, message, primaryText, secondaryText, showClose, showSupport, showPrimary, cb)

    fun showSyncDialog(
        context: Context, cancelable: Boolean, icon: String, title: String, message: String,
        primaryText: String, secondaryText: String,
        showClose: Boolean, showSupport: Boolean, showPrimary: Boolean, cb: DialogCallback,
    ) = showDialog(context, cancelable, icon, title, message, primaryText, secondaryText, showClose, showSupport, showPrimary, cb)

    fun showConfirmDialog(
        context: Context, cancelable: Boolean, icon: String, title: String, message: String,
        primaryText: String, secondaryText: String,
        showClose: Boolean, showSupport: Boolean, showPrimary: Boolean, cb: DialogCallback,
    ) = showDialog(context, cancelable, icon, title, message, primaryText, secondaryText, showClose, showSupport, showPrimary, cb)

    /** A message with a primary, a support and (with showClose) a close button, each with the text given. */
    fun showAlert(
        context: Context, cancelable: Boolean, title: String, message: String,
        primaryText: String, supportText: String, closeText: String,
        showClose: Boolean, showSupport: Boolean, showPrimary: Boolean, cb: DialogCallback,
    ) {
        // The close button uses closeText, falling back to Cancel, and runs the same close names
        // as cancelling; the support button needs showSupport.
        buttons(
            context, cancelable, title, message,
            text(context, primaryText, R.string.dialog_ok), { primary(cb) },
            text(context, closeText, R.string.dialog_cancel), if (showClose) ({ close(cb) }) else null,
            text(context, supportText, R.string.dialog_support), if (showSupport) ({ support(cb) }) else null,
            { close(cb) },
        )
    }

    /** Confirm and cancel; a cancel of the dialog answers onCancel. */
    fun showConfirmDialog(
        context: Context, cancelable: Boolean, title: String, message: String,
        confirmText: String, cancelText: String, showConfirm: Boolean, showCancel: Boolean,
        cb: ConfirmCallback,
    ) {
        // Confirm shows when showConfirm is set or confirmText has text, so showConfirm false with
        // confirmText "Yes" still shows Yes. Cancel shows only with showCancel, and cancelling the
        // dialog runs onCancel either way.
        buttons(
            context, cancelable, title, message,
            text(context, confirmText, R.string.dialog_ok), if (showConfirm || confirmText.isNotEmpty()) ({ cb.onConfirm() }) else null,
            text(context, cancelText, R.string.dialog_cancel), if (showCancel) ({ cb.onCancel() }) else null,
            "", null, { cb.onCancel() },
        )
    }

    /**
     * Same as the nine-argument showConfirmDialog, as is showLoginSuccessDialog.
     */
    fun show(
        context: Context, cancelable: Boolean, title: String, message: String,
        confirmText: String, cancelText: String, showConfirm: Boolean, showCancel: Boolean,
        cb: ConfirmCallback,
    ) = showConfirmDialog(context, cancelable, title, message, confirmText, cancelText, showConfirm, showCancel, cb)

    fun showLoginSuccessDialog(
        context: Context, cancelable: Boolean, title: String, message: String,
        confirmText: String, cancelText: String, showConfirm: Boolean, showCancel: Boolean,
        cb: ConfirmCallback,
    ) = showConfirmDialog(context, cancelable, title, message, confirmText, cancelText, showConfirm, showCancel, cb)

    /** The button runs onSecondButton; Cancel runs onFirstButton. */
    fun showTwoButtonDialog(
        context: Context, cancelable: Boolean, icon: String, title: String, message: String,
        buttonText: String, showFirst: Boolean, showSecond: Boolean, listener: TwoButtonDialogListener,
    ) {
        // Cancelling the dialog runs onFirstButton as well, the same as the Cancel button, so the
        // listener hears one call for either.
        buttons(
            context, cancelable, title, message,
            text(context, buttonText, R.string.dialog_ok), { listener.onSecondButton() },
            context.getString(R.string.dialog_cancel), { listener.onFirstButton() },
            "", null, { listener.onFirstButton() },
        )
    }

    /** The first text runs onSecondButton, Cancel runs onFirstButton, a cancel runs onThirdButton. */
    fun showThreeButtonDialog(
        context: Context, cancelable: Boolean, icon: String, title: String, message: String,
        buttonText: String, secondText: String,
        showFirst: Boolean, showSecond: Boolean, showThird: Boolean, listener: ThreeButtonDialogListener,
    ) {
        // Both buttons always show, each falling back to OK or Cancel when its text is empty.
        // onThirdButton is reached only by cancelling the dialog.
        buttons(
            context, cancelable, title, message,
            text(context, buttonText, R.string.dialog_ok), { listener.onSecondButton() },
            text(context, secondText, R.string.dialog_cancel), { listener.onFirstButton() },
            "", null, { listener.onThirdButton() },
        )
    }
    //endregion
}
