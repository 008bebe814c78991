/*
 * Runs one foreground service in two modes: a silent "on duty" notification, or an incoming-call
 * notification with ringtone and vibration. The static entry points build an Intent carrying one
 * of the actions and hand it to startSvc; onStartCommand dispatches on that action. Each branch
 * calls startForegroundCompat before doing anything else, because the service was started with
 * startForegroundService. The ringing fields are filled by startRingAndVibe and released by
 * stopRingingMedia. The timeout runnable and dutyActive decide whether the service returns to the
 * duty notification after ringing or shuts down.
 */
package io.lornerex.phone.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import io.lornerex.phone.MainActivity;
import io.lornerex.phone.R;

/**
 * Foreground service με δύο λειτουργίες:
 *
 *  • Λειτουργία ΥΠΗΡΕΣΙΑΣ (ACTION_DUTY): μόνιμη σιωπηλή ειδοποίηση
 *    «Σε υπηρεσία» (START_STICKY).
 *
 *  • Λειτουργία ΚΟΥΔΟΥΝΙΣΜΑΤΟΣ (ACTION_RING): full-screen ειδοποίηση κλήσης
 *    + ringtone + δόνηση, μέχρι το ACTION_STOP ή τη λήξη του RING_TIMEOUT_MS.
 */
public class LornerexForegroundService extends Service {

    private static final String TAG = "LornerexFgService";

    /**
     * onStartCommand handles any action other than RING or STOP as duty, and that includes a null
     * intent.
     */
    public static final String ACTION_DUTY = "io.lornerex.phone.DUTY";
    public static final String ACTION_RING = "io.lornerex.phone.RING";
    /** Σταματά το κουδούνισμα και τερματίζει το service. */
    public static final String ACTION_STOP  = "io.lornerex.phone.STOP_SERVICE";

    /**
     * The service reads these extras back in its RING branch. startRing replaces null with "", so
     * extras coming from that path are never null.
     */
    public static final String EXTRA_CALL_ID = "call_id";
    public static final String EXTRA_CALLER = "caller";
    public static final String EXTRA_CALLER_NAME = "caller_name";

    /**
     * The duty and ring notifications share this id, so each startForeground call replaces the
     * notification already shown instead of adding a second one.
     */
    private static final int    NOTIF_ID         = 4711;
    /**
     * Android fixes a channel's importance and sound once it has been created, so editing the
     * settings in createChannels has no effect on installed apps unless the id changes.
     */
    private static final String CH_DUTY          = "kyrix_duty";
    private static final String CH_RING          = "kyrix_incoming";
    /** Μέγιστη διάρκεια κουδουνίσματος. */
    private static final long   RING_TIMEOUT_MS  = 48000L;

    /**
     * Runs on the main looper, the same thread as the service lifecycle callbacks. The timeout
     * runnable therefore touches the ringing fields without racing onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set by the duty branch and cleared by STOP, it is read only by restoreDutyOrStop. It is not
     * persisted: after a sticky restart it becomes true again only because the null intent falls
     * into the duty branch.
     */
    private boolean dutyActive = false;

    // ── κατάσταση κουδουνίσματος ────────────────────────────────
    private MediaPlayer      player;
    /**
     * Each ringing field is non-null only between startRingAndVibe or scheduleRingTimeout and the
     * next stopRingingMedia, which releases and nulls them all.
     */
    private Vibrator         vibrator;
    private AudioFocusRequest focusRequest;
    private Runnable         ringTimeout;

    // ───────────────────────────── public entry points ─────────────────────────

    /** Ξεκινά τη λειτουργία υπηρεσίας με τη μόνιμη ειδοποίηση. */
    public static void startDuty(Context ctx) {
        // Calling this while a ring is active replaces the ring notification with the duty one but
        // leaves the media and timeout running.
        startSvc(ctx,
                new Intent(ctx, LornerexForegroundService.class).setAction(ACTION_DUTY));
    }

    /**
     * Ξεκινά το κουδούνισμα για εισερχόμενη κλήση (full-screen call style ειδοποίηση + ringtone + δόνηση).
     */
    public static void startRing(Context ctx, String callId, String caller, String callerName) {
        startSvc(ctx, new Intent(ctx, LornerexForegroundService.class)
                .setAction(ACTION_RING)
                .putExtra(EXTRA_CALL_ID,      callId == null ? "" : callId)
                .putExtra(EXTRA_CALLER,       caller == null ? "" : caller)
                .putExtra(EXTRA_CALLER_NAME,  callerName == null ? "" : callerName));
    }

    /**
     * Σταματά το κουδούνισμα και τερματίζει το service.
     */
    public static void stop(Context ctx) {
        // Also goes through startForegroundService. If the service is not running, it is created
        // only to be torn down at once.
        startSvc(ctx,
                new Intent(ctx, LornerexForegroundService.class).setAction(ACTION_STOP));
    }

    private static void startSvc(Context ctx, Intent intent) {
        try {
            // From API 26 a background start must use startForegroundService, which obliges the
            // service to call startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent);
            else ctx.startService(intent);
        } catch (Exception e) {
            // Failures, such as a refused background start on newer Android versions, are only
            // logged, so callers get no error back.
            Log.w(TAG, "startForegroundService failed", e);
        }
    }

    // ───────────────────────────────────────────── service core ────────────

    @Override public void onCreate() {
        super.onCreate();
        // Runs before the first onStartCommand, so both channels exist before any startForeground
        // call uses them.
        createChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system recreates the service after START_STICKY; it is
        // treated as duty mode.
        String action = intent != null ? intent.getAction() : ACTION_DUTY;

        if(ACTION_STOP.equals(action)) {
            // Πρώτα startForeground (το service ξεκίνησε με startForegroundService),
            // μετά σταμάτημα του κουδουνίσματος και τερματισμός.
            startForegroundCompat(buildDutyNotification(), CH_DUTY);
            // Media is released and the timeout cancelled before the notification is removed, so
            // no pending runnable can bring it back.
            stopRingingMedia();
            dutyActive = false;
            stopForegroundCompat(true);
            stopSelf();
        return START_NOT_STICKY;
        }

        if (ACTION_RING.equals(action)) {
            // The caller id travels under EXTRA_CALLER, the same key startRing writes.
            String callerId  = intent.getStringExtra(EXTRA_CALLER);
            String callerName = intent.getStringExtra(EXTRA_CALLER_NAME);
            String callId    = intent.getStringExtra(EXTRA_CALL_ID);
            // Shown before the media starts, so even when DND suppresses sound the full-screen
            // notification still appears.
            startForegroundCompat(buildRingNotification(callId, callerId, callerName), CH_RING);
            // A repeated RING releases the earlier player, vibration and focus before ringing anew.
            stopRingingMedia();
            startRingAndVibe();
            // Restarts the full 48 s window, so a repeated RING extends ringing rather than ending
            // it at the first deadline.
            scheduleRingTimeout();
            return START_NOT_STICKY;
        }

        // Λειτουργία υπηρεσίας (και όταν το intent λείπει).
        dutyActive = true;
        startForegroundCompat(buildDutyNotification(), CH_DUTY);
        // Sticky only in duty mode; ringing and stopping return START_NOT_STICKY, so the system
        // does not restart those.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        // Cancels the pending timeout as well, so the handler cannot run restoreDutyOrStop on a
        // destroyed service.
        stopRingingMedia();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    // ───────────────────────────────────── notification channels ────────────

    private void createChannels() {
        // Channels exist only from API 26; older versions use the builder priority instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        NotificationChannel duty = new NotificationChannel(
                CH_DUTY, "Σε υπηρεσία", NotificationManager.IMPORTANCE_LOW);
        duty.setDescription("Κρατά το Kyrix έτοιμο να λάβει κλήσεις στο παρασκήνιο.");
        duty.setShowBadge(false);
        nm.createNotificationChannel(duty);

        NotificationChannel inc = new NotificationChannel(
                CH_RING, "Εισερχόμενες κλήσεις",
                NotificationManager.IMPORTANCE_HIGH);
        inc.setDescription("Ειδοποίηση για εισερχόμενη κλήση.");
        // Lets the caller name show on the lock screen, consistent with VISIBILITY_PUBLIC on the
        // notification.
        inc.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Ο ήχος και η δόνηση γίνονται από τον κώδικα, όχι από το κανάλι.
        inc.setSound(null, null);
        inc.enableVibration(false);
        nm.createNotificationChannel(inc);
    }

    // ───────────────────────────── notification builders ────────────────────

    private Notification buildDutyNotification() {
        return new NotificationCompat.Builder(this, CH_DUTY)
                .setSmallIcon(R.drawable.ic_kyrix_call)
                .setContentTitle("Kyrix — Σε υπηρεσία")
                .setContentText("Έτοιμο να λάβει κλήσεις.")
                .setOngoing(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(openAppIntent("incoming", null, null, null))
                .build();
    }

    private Notification buildRingNotification(String callId, String caller, String callerName) {
        // Uses the trimmed name, then the trimmed caller id, then the fixed fallback. Example:
        // name "  " and caller " 42 " give "42"; both null gives "Άγνωστος".
        String displayName = (callerName != null && !callerName.trim().isEmpty())
                ? callerName.trim() : (caller != null && !caller.trim().isEmpty()
                ? caller.trim() : "Άγνωστος");

        // Answer and full-screen use different action strings, so their intent actions and request
        // codes differ and they stay separate PendingIntents.
        PendingIntent accept = openAppIntent("answer", callId, caller, callerName);

        PendingIntent decline = declineIntent();

        // This shares the action and request code with the duty notification's content intent.
        // Under FLAG_UPDATE_CURRENT, whichever is built last sets the extras for both.
        PendingIntent full = openAppIntent("incoming", callId, caller, callerName);

        // CallStyle needs a Person; the same display name appears as its caller.
        Person contact = new Person.Builder().setName(displayName).setImportant(true).build();
        // forIncomingCall takes the decline intent first and the answer intent second.
        return new NotificationCompat.Builder(this, CH_RING)
                .setSmallIcon(R.drawable.ic_kyrix_call)
                .setContentTitle(displayName)
                .setContentText("Εισερχόμενη κλήση")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setFullScreenIntent(full, true)
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(contact, decline, accept))
                .build();
    }

    // ───────────────────────────── intents ────────────────────────

    /**
     * Ανοίγει το MainActivity με extras kyrix_* για την ενέργεια
     * ("incoming" ή "answer") και τα στοιχεία της κλήσης.
     */
    private PendingIntent openAppIntent(String action, String callId, String caller, String callerName) {
        // The action string differs per mode, for example io.lornerex.phone.OPEN_answer, which
        // keeps these intents distinct. SINGLE_TOP sends it to onNewIntent when MainActivity is
        // already on top.
        Intent launch = new Intent(this, MainActivity.class)
                .setAction("io.lornerex.phone.OPEN_" + action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(MainActivity.EXTRA_ACTION,  action)
                .putExtra(MainActivity.EXTRA_CALL_ID, callId  == null ? "" : callId)
                .putExtra(MainActivity.EXTRA_CALLER,  caller  == null ? "" : caller)
                .putExtra(MainActivity.EXTRA_CALLER_NAME, callerName == null ? "" : callerName);
        // The request code comes from the action string, so each action maps to a single updatable
        // PendingIntent.
        return PendingIntent.getActivity(this, action.hashCode(), launch, piFlags());
    }

    private PendingIntent declineIntent() {
        Intent hang = new Intent(this, CallActionReceiver.class)
                .setAction(CallActionReceiver.ACTION_HANGUP);
        // The request code is fixed, so every ring notification reuses one decline broadcast to
        // CallActionReceiver.
        return PendingIntent.getBroadcast(this, 7, hang, piFlags());
    }

    private int piFlags() {
        // Mutability must be declared from API 31. FLAG_UPDATE_CURRENT refreshes the extras of an
        // existing PendingIntent with the same request code and intent.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)
                | PendingIntent.FLAG_UPDATE_CURRENT;
    }

    // ──────────────── foreground helpers ──

    private void startForegroundCompat(Notification n, String channelId) {
        try {
            // From API 30 the phone-call foreground type is passed. If that call throws, the catch
            // retries without a type; a second failure is swallowed and the service is left
            // without foreground status.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Σε API 30+ με τύπο phoneCall.
                startForeground(NOTIF_ID, n,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Exception e) {
            // Δεύτερη προσπάθεια χωρίς τύπο.
            try { startForeground(NOTIF_ID, n); } catch (Exception ignored) { }
        }
    }

    private void stopForegroundCompat(boolean removeNotification) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // REMOVE clears the notification, while DETACH leaves it visible but no longer
                // tied to the service.
                stopForeground(removeNotification ? STOP_FOREGROUND_REMOVE : STOP_FOREGROUND_DETACH);
            } else {
                stopForeground(removeNotification);
            }
        } catch (Exception ignored) { }
    }

    // ──────────────────────────────────── RINGTONE + VIBRATION ──────────────────

    /**
     * Ringtone μόνο σε κανονική λειτουργία κουδουνιού, δόνηση εκτός από τη σίγαση·
     * τίποτα όταν το DND είναι ενεργό.
     */
    private void startRingAndVibe() {
        // Under DND nothing plays or vibrates, but the notification posted earlier stays.
        if (isDndActive()) return;

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // With no AudioManager the code assumes normal ringer mode and would play sound.
        int mode = am == null ? AudioManager.RINGER_MODE_NORMAL : am.getRingerMode();
        boolean playSound = (mode == AudioManager.RINGER_MODE_NORMAL);
        // NORMAL gives sound and vibration, VIBRATE gives vibration only, and SILENT gives
        // neither.
        boolean vibe      = (mode != AudioManager.RINGER_MODE_SILENT);

        if (vibe)      startVibration();
        if (playSound) startMediaPlayer(am);
    }

    /** Αληθές όταν ισχύει φίλτρο διακοπών (DND). */
    private boolean isDndActive() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
            NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return false;
            // ALL means no filter and UNKNOWN is treated as off; any other value, such as
            // PRIORITY, ALARMS or NONE, counts as DND.
            int f = nm.getCurrentInterruptionFilter();
            return f != NotificationManager.INTERRUPTION_FILTER_ALL
                    && f != NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
        } catch (Exception e) {
            return false;
        }
    }

    private void startMediaPlayer(AudioManager am) {
        try {
            Uri tone = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
            // Falls back to the system default ringtone when no actual ringtone is set.
            if (tone == null) tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            if (am != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Transient focus asks other audio to pause for the ring. The request result is
                // ignored, so playback goes ahead even if focus is denied.
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(attrs)
                        .build();
                am.requestAudioFocus(focusRequest);
            }

            player = new MediaPlayer();
            player.setAudioAttributes(attrs);
            player.setDataSource(this, tone);
            player.setLooping(true); // μέχρι το stop ή το timeout
            // prepare is synchronous; any exception here ends the method without sound and is
            // swallowed by the catch.
            player.prepare();
            player.start();
        } catch (Exception e) {
            // Χωρίς ήχο αν αποτύχει.
        }
    }

    private void startVibration() {
        // The pattern is no delay, 1000 ms on, 1000 ms off, with repeat index 0. That gives a 1 s
        // on, 1 s off cycle until cancel.
        long[] pattern = new long[]{ 0, 1000, 1000 }; // επανάληψη από το index 0
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm =
                        (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                if (vm != null) vibrator = vm.getDefaultVibrator();
            } else {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            }
            // On API 31+ a missing VibratorManager leaves vibrator null, so the method returns
            // without vibrating.
            if (vibrator == null) return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                vibrator.vibrate(pattern, 0);
            }
        } catch (Exception e) {
            // Χωρίς δόνηση αν αποτύχει.
        }
    }

    private void scheduleRingTimeout() {
        // Clears any earlier runnable first, so at most one timeout is pending.
        cancelRingTimeout();
        ringTimeout = () -> {
            stopRingingMedia();
            restoreDutyOrStop();
        };
        // Fires after 48000 ms, about 48 s, unless a STOP, a new RING or onDestroy cancels it
        // first.
        handler.postDelayed(ringTimeout, RING_TIMEOUT_MS);
    }

    private void cancelRingTimeout() {
        if (ringTimeout != null) {
            handler.removeCallbacks(ringTimeout);
            ringTimeout = null;
        }
    }

    /** Μετά τη λήξη του κουδουνίσματος: επιστροφή στην ειδοποίηση υπηρεσίας ή τερματισμός. */
    private void restoreDutyOrStop() {
        // With duty mode active, the duty notification replaces the ring notification under the
        // shared id and the service keeps running.
        if (dutyActive) {
            startForegroundCompat(buildDutyNotification(), CH_DUTY);
        } else {
            stopForegroundCompat(true);
            stopSelf();
        }
    }

    private void stopRingingMedia() {
        // When called from inside the timeout runnable, this only nulls ringTimeout; removing a
        // runnable that is already running has no effect.
        cancelRingTimeout();
        try {
            if (player != null) {
                player.stop();
                player.release();
            }
        } catch (Exception ignored) { }
        // Each field is nulled after release, so repeated calls from STOP, RING, the timeout and
        // onDestroy do nothing on the second pass.
        player = null;

        try { if (vibrator != null) vibrator.cancel(); } catch (Exception ignored) { }
        vibrator = null;

        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null && focusRequest != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Abandons exactly the request object that was granted, which the O+ focus API
                // requires.
                am.abandonAudioFocusRequest(focusRequest);
            }
        } catch (Exception ignored) { }
        // Reset even when the abandon call threw, so a later ring builds a fresh request.
        focusRequest = null;
    }
}
