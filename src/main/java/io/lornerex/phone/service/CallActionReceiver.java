package io.lornerex.phone.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.lornerex.phone.LornerexBridge;

/**
 * Δέχεται την απόρριψη από την ειδοποίηση κουδουνίσματος και τη μεταφέρει
 * στον πυρήνα (lornerex:hangup).
 */
public class CallActionReceiver extends BroadcastReceiver {
    public static final String ACTION_HANGUP = "io.lornerex.phone.HANGUP";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        // Only the hangup action is acted on; any other action is ignored.
        if (ACTION_HANGUP.equals(intent.getAction())) {
            // The event reaches the WebView only if it is listening; the service stop below still
            // runs either way.
            LornerexBridge.dispatch("lornerex:hangup", "{}");
            // Σταματά το κουδούνισμα και χωρίς το WebView.
            LornerexForegroundService.stop(context);
        }
    }
}
