package io.lornerex.phone.push;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.lornerex.phone.MainActivity;
import io.lornerex.phone.LornerexBridge;
import io.lornerex.phone.service.LornerexForegroundService;

import java.util.Map;

import org.json.JSONObject;

/**
 * Χειρίζεται data-only μηνύματα FCM:
 *
 *  1) incoming_call → αν το app είναι στο foreground, στέλνει
 *     lornerex:incoming-push στο WebView· αλλιώς ξεκινά το κουδούνισμα
 *     στο foreground service.
 *  2) cancel_call / call_ended / cancel → σταματά το foreground service.
 */
public class LornerexFirebaseMessagingService extends MessagingService {

    /** Ενέργεια που αντιστοιχεί σ' έναν τύπο μηνύματος FCM. */
    public enum Action { RING, STOP, IGNORE }

    /** Καθαρή αντιστοίχιση τύπου FCM → ενέργειας, χωρίς side effects. */
    public static Action classify(String type) {
        // The STOP check runs first, but the type strings are disjoint, so order does not matter;
        // a null or unknown type falls through to IGNORE.
        if ("cancel_call".equals(type) || "call_ended".equals(type) || "cancel".equals(type))
            return Action.STOP;
        if ("incoming_call".equals(type))
            return Action.RING;
        return Action.IGNORE;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The plugin base handles the message first, so its own behavior still runs for every
        // message before the call-specific routing below.
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        if (data == null || data.isEmpty()) return;

        switch (classify(data.get("type"))) {
            case STOP:
                LornerexForegroundService.stop(getApplicationContext());
                break;
            case RING: {
                String callId = data.get("callId");
                String callerId = data.get("callerId");
                // Payloads may carry the caller under "callerId" or "caller"; "callerId" wins when
                // both are present.
                if (callerId == null) callerId = data.get("caller");
                String callerName = data.get("callerName");

                // Only one path runs: in the foreground the WebView handles ringing, so the
                // service is not started and no second ring starts.
                if (MainActivity.isAppInForeground()) {
                    JSONObject payload = new JSONObject();
                    try {
                        // Missing fields become empty strings so the WebView always receives all
                        // three keys.
                        payload.put("callId", callId != null ? callId : "");
                        payload.put("callerId", callerId != null ? callerId : "");
                        payload.put("callerName", callerName != null ? callerName : "");
                    } catch (Exception ignored) { }
                    LornerexBridge.dispatch("lornerex:incoming-push", payload.toString());
                } else {
                    // Το app δεν είναι ορατό: το κουδούνισμα το αναλαμβάνει το service.
                    LornerexForegroundService.startRing(
                            getApplicationContext(), callId, callerId, callerName);
                }
                break;
            }
            case IGNORE:
            default:
                break;
        }
    }
}
