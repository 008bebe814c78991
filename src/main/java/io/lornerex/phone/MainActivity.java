/*
 * Hosts the Capacitor WebView and attaches an audio-routing interface and a native-helper
 * interface to it. Launch intents that carry a call action become page events sent through
 * LornerexBridge, which reach the page via dispatchToWeb. dispatchToWeb polls a page readiness
 * flag before firing a CustomEvent. onResume sets the foreground flag and re-registers with the
 * bridge, onPause clears the flag, and onDestroy unregisters. Creation also requests audio and
 * notification permissions and may show a battery optimization prompt until one is recorded.
 */
package io.lornerex.phone;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import io.lornerex.phone.service.LornerexForegroundService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Hosts the web page and relays launch intents, push events and audio routing between it and the
 * platform; only the resumed instance is registered with LornerexBridge.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Intent extra keys read by handleLaunchIntent. The action extra is removed once it has been
     * handled.
     */
    public static final String EXTRA_ACTION = "kyrix_action";
    public static final String EXTRA_CALL_ID = "kyrix_call_id";
    public static final String EXTRA_CALLER = "kyrix_caller";
    public static final String EXTRA_CALLER_NAME = "kyrix_caller_name";

    /**
     * Static and volatile, so isAppInForeground can read it from any thread without locking.
     */
    private static volatile boolean appInForeground = false;
    /**
     * Main-looper handler that runs the delayed answer event and the dispatch retries.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestStartupPermissions();

        // Expose native APIs to the page.
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        // When the bridge or its WebView is missing, the page gets neither interface.
        if (wv != null) {
            wv.addJavascriptInterface(new AudioBridge(getApplicationContext()), "LornerexAudio");
            wv.addJavascriptInterface(new NativeBridge(), "KyrixNative");
        }
        // Registering before the launch intent is handled sends its events straight to this
        // activity instead of the pending queue.
        LornerexBridge.setActivity(this);

        handleLaunchIntent(getIntent());
        maybePromptBatteryOptimization();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent returns this one, whose action extra
        // handleLaunchIntent then removes.
        setIntent(intent);
        handleLaunchIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        appInForeground = true;
        // Re-registering on each resume makes this instance the bridge target again and flushes
        // any events queued while no activity was attached.
        LornerexBridge.setActivity(this);
    }

    @Override
    public void onPause() {
        appInForeground = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        LornerexBridge.clearActivity(this);
        super.onDestroy();
    }

    /**
     * Collects whichever of record audio, modify audio settings and, on Android 13 and later, post
     * notifications are not granted, and asks for them in one request. Nothing is requested when
     * all of them are granted.
     */
    private void requestStartupPermissions() {
        List<String> missing = new ArrayList<>();
        for (String p : new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS
        }) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1001);
        }
    }

    /**
     * Returns early unless the action extra is present. Otherwise it stops the foreground service
     * and sends an incoming-push event whose missing extras become empty strings. For the answer
     * action it also posts the answer event 500 ms later. Example: action answer, call id present,
     * caller name absent gives callerName "" and then lornerex:answer.
     */
    private void handleLaunchIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getStringExtra(EXTRA_ACTION);
        if (action == null) return;
        final String callId = intent.getStringExtra(EXTRA_CALL_ID);
        final String caller = intent.getStringExtra(EXTRA_CALLER);
        final String callerName = intent.getStringExtra(EXTRA_CALLER_NAME);

        // Stop the foreground service before handing the call to the page.
        LornerexForegroundService.stop(this);

        JSONObject detail = new JSONObject();
        // JSONObject.put declares a checked exception. A failure here leaves only the keys already
        // set.
        try {
            detail.put("callId", callId != null ? callId : "");
            detail.put("callerId", caller != null ? caller : "");
            detail.put("callerName", callerName != null ? callerName : "");
        } catch (Exception ignored) {}
        LornerexBridge.dispatch("lornerex:incoming-push", detail.toString());

        if ("answer".equals(action)) {
            // After a short delay, ask the page to answer the call.
            handler.postDelayed(() -> LornerexBridge.dispatch("lornerex:answer", "{}"), 500);
        }
        // getIntent still returns this intent, so removing the action makes a later onCreate with
        // the same intent return early.
        intent.removeExtra(EXTRA_ACTION);
    }

    /** Deliver a CustomEvent into the WebView page, retrying until the page is ready. */
    public void dispatchToWeb(final String eventName, final String jsonDetail) {
        dispatchToWeb(eventName, jsonDetail, 0);
    }

    /**
     * Retries every 200 ms for up to 50 attempts, about 10 seconds, while the WebView is missing
     * or the page has not set window.__lornerexReady; after that the event is dropped silently.
     */
    private void dispatchToWeb(final String eventName, final String jsonDetail, final int attempt) {
        // All work runs on the UI thread because WebView must be used there, while dispatch can be
        // called from any thread.
        runOnUiThread(() -> {
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv == null) {
                // A missing WebView also uses up an attempt. Attempts 0 to 49 reschedule, so there
                // are at most 51 checks.
                if (attempt < 50) handler.postDelayed(() -> dispatchToWeb(eventName, jsonDetail, attempt + 1), 200);
                return;
            }
            // The callback gets the result JSON-encoded, so only the string true passes. An
            // undefined or false flag yields other strings and leads to a retry.
            wv.evaluateJavascript("(window.__lornerexReady===true)", value -> {
                if ("true".equals(value)) {
                    // The event name is quoted as a JavaScript string literal, but jsonDetail is
                    // inserted as-is as an expression, so it must be valid JSON text.
                    String js = "try{window.dispatchEvent(new CustomEvent("
                            + JSONObject.quote(eventName) + ",{detail:" + jsonDetail + "}))}catch(e){}";
                    wv.evaluateJavascript(js, null);
                } else if (attempt < 50) {
                    handler.postDelayed(() -> dispatchToWeb(eventName, jsonDetail, attempt + 1), 200);
                }
            });
        });
    }

    // ---------- battery exemption prompt ----------

    private void maybePromptBatteryOptimization() {
        // Before Android 6 there is nothing to prompt for. The batt_prompted flag is set when the
        // app is already exempt or when either button is pressed. Cancelling with back or an
        // outside tap leaves it unset, so the dialog shows again on the next create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        final SharedPreferences prefs = getSharedPreferences("kyrix", MODE_PRIVATE);
        if (prefs.getBoolean("batt_prompted", false)) return;

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) {
            prefs.edit().putBoolean("batt_prompted", true).apply();
            return;
        }
        // If building or showing the dialog throws, the error is ignored and the flag stays unset.
        try {
            new AlertDialog.Builder(this)
                    .setTitle("Να χτυπάει πάντα το Kyrix")
                    .setMessage("Για να λαμβάνεις κλήσεις ακόμα κι όταν η οθόνη είναι κλειστή ή η εφαρμογή βρίσκεται στο παρασκήνιο, επίτρεψε στο Kyrix να τρέχει χωρίς περιορισμό μπαταρίας.")
                    .setPositiveButton("Ρύθμιση", (d, w) -> {
                        prefs.edit().putBoolean("batt_prompted", true).apply();
                        requestBatteryExemptionInternal();
                    })
                    .setNegativeButton("Όχι τώρα", (d, w) -> prefs.edit().putBoolean("batt_prompted", true).apply())
                    .setCancelable(true)
                    .show();
        } catch (Exception ignored) {}
    }

    /**
     * Opens the per-package exemption request. If that throws, it opens the general battery
     * optimization settings list instead, and a second failure is ignored.
     */
    private void requestBatteryExemptionInternal() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (Exception e) {
            try {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Exception ignored) {}
        }
    }

    // ---------- JS interfaces ----------

    /**
     * Voice audio routing.
     */
    public static class AudioBridge {
        /**
         * Holds the application context passed in from onCreate, not the activity.
         */
        private final Context ctx;

        AudioBridge(Context c) { this.ctx = c; }

        private AudioManager am() {
            return (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        }

        /**
         * Switches to communication mode. On Android 12 and later it selects the first available
         * communication device of the wanted built-in type and returns. With no match, a thrown
         * error or an older version, it falls back to setSpeakerphoneOn. Example: setSpeaker(true)
         * on Android 12 with the built-in speaker listed selects it and never reaches
         * setSpeakerphoneOn.
         */
        private void route(boolean speaker) {
            AudioManager am = am();
            if (am == null) return;
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int want = speaker ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                try {
                    for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                        if (d.getType() == want) {
                            am.setCommunicationDevice(d);
                            return;
                        }
                    }
                } catch (Exception ignored) {}
            }
            am.setSpeakerphoneOn(speaker);
        }

        /**
         * Interface methods are called on a WebView background thread. startCall routes to the
         * earpiece.
         */
        @JavascriptInterface public void startCall() { route(false); }
        @JavascriptInterface public void setSpeaker(boolean on) { route(on); }

        @JavascriptInterface
        public void endCall() {
            AudioManager am = am();
            if (am == null) return;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    am.clearCommunicationDevice();
                }
            } catch (Exception ignored) {}
            am.setSpeakerphoneOn(false);
            am.setMode(AudioManager.MODE_NORMAL);
        }

        /**
         * Lets the page check that the interface is attached.
         */
        @JavascriptInterface public boolean available() { return true; }
    }

    /** Native helpers exposed to the page (battery exemption + duty-mode foreground service). */
    public class NativeBridge {
        /**
         * Inner class, so these methods use the enclosing activity's context and system services.
         */
        @JavascriptInterface
        public void startDuty() {
            LornerexForegroundService.startDuty(getApplicationContext());
        }
        @JavascriptInterface
        public void stopDuty() {
            LornerexForegroundService.stop(getApplicationContext());
        }
        @JavascriptInterface
        public void requestBatteryExemption() {
            // Moves the settings launch onto the UI thread, since interface calls arrive on a
            // WebView thread.
            runOnUiThread(MainActivity.this::requestBatteryExemptionInternal);
        }
        @JavascriptInterface
        public boolean isIgnoringBatteryOptimizations() {
            // Before Android 6 it reports exempt. A missing PowerManager reports not exempt.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
        }
        @JavascriptInterface public boolean available() { return true; }
    }

    /**
     * Reflects the most recent onResume or onPause, and is false before any activity has resumed.
     */
    public static boolean isAppInForeground() {
        return appInForeground;
    }
}
