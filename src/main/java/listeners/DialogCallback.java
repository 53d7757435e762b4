package listeners;

/**
 * Button callbacks of the dialogs that DialogHelper and SubscriptionPrompt show. Each dialog calls
 * the ones of its own buttons, so an implementer overrides only those it handles.
 */
public interface DialogCallback {
    default void a() {}
    default void b() {}
    default void c() {}
    default void onClose() {}
    default void onConfirm() {}
    default void onSupport() {}
    default void onRetry() {}
    default void onWifiSettings() {}
    default void onContactSupport() {}
    default void onOpenWifiSettings() {}
    default void onLater() {}
    default void onDismiss() {}
    default void onPositive() {}
    default void onNegative() {}
    default void onNeutral() {}
    default void onPositiveClick() {}
    default void onNegativeClick() {}
    default void onSupportClick() {}
    default void onRetryClick() {}
    default void onCancelClick() {}
    default void onPrimaryClick() {}
    default void onSecondaryClick() {}
}
