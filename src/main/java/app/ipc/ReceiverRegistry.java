/*
 * Registers a broadcast receiver on the given context, using the flag-taking registerReceiver
 * overload only when PlatformCheck.requiresExportFlag says so.
 */
package app.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

/**
 * Registers a BroadcastReceiver, passing the RECEIVER_EXPORTED flag when
 * the platform check asks for registration flags.
 */
public abstract class ReceiverRegistry extends ContextCompat {
    /**
     * Returns what registerReceiver returns: the first matching sticky broadcast Intent, or null
     * if there is none.
     */
    public static Intent registerReceiverCompat(
            Context context,
            BroadcastReceiver receiver,
            IntentFilter filter) {
        if (PlatformCheck.requiresExportFlag()) {
            final boolean exported = PlatformCheck.requiresExportFlag();
            return context.registerReceiver(receiver, filter, exported ? Context.RECEIVER_EXPORTED : 0);
        } else {
            // The two-argument overload passes no export flags.
            return context.registerReceiver(receiver, filter);
        }
    }
}
