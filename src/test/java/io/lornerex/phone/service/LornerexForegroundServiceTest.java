/*
 * Exercises LornerexForegroundService through its static starters, startDuty, startRing and stop.
 * Each starter's intent is taken from the started-services list and delivered by hand to one
 * service instance. The test then reads the foreground notification, the shadow media players and
 * the default vibrator. Duty gives a sticky ongoing notification. A ring gives a non-sticky call
 * notification with tone and vibration; between 47 and 48 s it falls back to duty, or stops when
 * no duty was set. stop ends all of it.
 */
package io.lornerex.phone.service;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;

import io.lornerex.phone.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LornerexForegroundServiceTest {
    private static final String DUTY_TITLE = "Kyrix — Σε υπηρεσία";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Reused by deliver(), so successive starters reach the same instance; setting it to null
     * makes the next delivery build a new service.
     */
    private ServiceController<LornerexForegroundService> controller;
    /**
     * Raised on each delivery, as the system's start ids are.
     */
    private int startId;

    @Before
    public void ringtone() {
        // The host's default ringtone, so that the service's player can start as on a phone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(600_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** Delivers the intent that the last static starter sent to the service, as the system would. */
    private int deliver() {
        Intent intent = shadowOf(app).getNextStartedService();
        // The first delivered intent builds the service, and create() runs onCreate only that
        // once.
        if (controller == null) controller = Robolectric.buildService(LornerexForegroundService.class, intent).create();
        // Returns onStartCommand's result, so tests can check START_STICKY or START_NOT_STICKY.
        return controller.get().onStartCommand(intent, 0, ++startId);
    }

    private Notification shown() {
        return shadowOf(controller.get()).getLastForegroundNotification();
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static Intent saved(PendingIntent pi) {
        return shadowOf(pi).getSavedIntent();
    }

    private boolean vibrating() {
        // The same default vibrator the service vibrates through, read from the shared system
        // service.
        Vibrator v = app.getSystemService(VibratorManager.class).getDefaultVibrator();
        return shadowOf(v).isVibrating();
    }

    private boolean ringing() {
        // Only the newest player counts, so an earlier ring's stopped player or a new one that
        // never started reads as silent.
        return !players.isEmpty() && shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.STARTED;
    }

    @Test
    public void dutyShowsTheSilentNotificationStaysStickyAndOpensTheApp() {
        LornerexForegroundService.startDuty(app);
        assertEquals(Service.START_STICKY, deliver());
        Notification n = shown();
        assertEquals(DUTY_TITLE, title(n));
        assertEquals("kyrix_duty", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), saved(n.contentIntent).getComponent().getClassName());

        // A sticky restart hands a null intent: duty mode again.
        LornerexForegroundService restarted = Robolectric.buildService(LornerexForegroundService.class).create().get();
        // START_FLAG_RETRY with a null intent is how the system restarts a sticky service.
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, Service.START_FLAG_RETRY, 1));
        assertEquals(DUTY_TITLE, title(shadowOf(restarted).getLastForegroundNotification()));
    }

    @Test
    public void ringShowsTheFullScreenCallNotificationRingsAndVibrates() {
        LornerexForegroundService.startRing(app, "c1", "u7", "Νίκος");
        // A ring is not sticky, so a killed ring does not come back as a null intent, which would
        // mean duty.
        assertEquals(Service.START_NOT_STICKY, deliver());
        Notification n = shown();
        assertEquals("Νίκος", title(n));
        assertEquals("kyrix_incoming", n.getChannelId());
        assertEquals(Notification.CATEGORY_CALL, n.category);
        // The full-screen intent opens MainActivity as "incoming" with the call's ids.
        Intent full = saved(n.fullScreenIntent);
        assertEquals("incoming", full.getStringExtra(MainActivity.EXTRA_ACTION));
        assertEquals("c1", full.getStringExtra(MainActivity.EXTRA_CALL_ID));
        assertEquals("u7", full.getStringExtra(MainActivity.EXTRA_CALLER));

        // CallStyle's actions for an incoming call: decline, then answer.
        assertEquals(CallActionReceiver.ACTION_HANGUP, saved(n.actions[0].actionIntent).getAction());
        assertEquals("answer", saved(n.actions[1].actionIntent).getStringExtra(MainActivity.EXTRA_ACTION));
        assertTrue(ringing());
        assertTrue(vibrating());
    }

    @Test
    public void displayNameFallsBackFromCallerNameToCallerToUnknown() {
        LornerexForegroundService.startRing(app, "c1", "u7", "  Νίκος ");
        deliver();
        // "  Νίκος " is trimmed to Νίκος.
        assertEquals("Νίκος", title(shown()));
        LornerexForegroundService.startRing(app, "c1", " u7 ", " ");
        deliver();
        // A blank name falls back to the trimmed caller, " u7 " becoming u7.
        assertEquals("u7", title(shown()));
        LornerexForegroundService.startRing(app, "c1", null, null);
        deliver();
        // With both null, the fixed unknown-caller text is shown.
        assertEquals("Άγνωστος", title(shown()));
    }

    @Test
    public void ringerModeAndDoNotDisturbDecideToneAndVibration() {
        AudioManager am = app.getSystemService(AudioManager.class);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // {ringer mode, DND filter, tone, vibration}
        int[][] cases = {
                {AudioManager.RINGER_MODE_VIBRATE, NotificationManager.INTERRUPTION_FILTER_ALL, 0, 1},
                {AudioManager.RINGER_MODE_SILENT, NotificationManager.INTERRUPTION_FILTER_ALL, 0, 0},
                {AudioManager.RINGER_MODE_NORMAL, NotificationManager.INTERRUPTION_FILTER_PRIORITY, 0, 0},
                {AudioManager.RINGER_MODE_NORMAL, NotificationManager.INTERRUPTION_FILTER_ALL, 1, 1},
        };
        // Vibrate mode only vibrates, silent does neither, priority DND silences even normal mode,
        // and normal with all interruptions rings and vibrates.
        for (int[] c : cases) {
            am.setRingerMode(c[0]);
            nm.setInterruptionFilter(c[1]);
            // Cleared so that ringing() looks only at the player this case creates.
            players.clear();
            LornerexForegroundService.startRing(app, "c1", "u7", "Νίκος");
            deliver();
            assertEquals("tone in " + c[0] + "/" + c[1], c[2] == 1, ringing());
            assertEquals("vibration in " + c[0] + "/" + c[1], c[3] == 1, vibrating());
            // Stopping between cases ends the tone and vibration, so each case starts from
            // neither.
            LornerexForegroundService.stop(app);
            deliver();
        }
    }

    @Test
    public void ringTimeoutReturnsToDutyOrStops() {
        LornerexForegroundService.startDuty(app);
        deliver();
        LornerexForegroundService.startRing(app, "c1", "u7", "Νίκος");
        deliver();
        // At 47 s the ring is still shown.
        ShadowLooper.idleMainLooper(47, SECONDS);
        assertEquals("Νίκος", title(shown()));
        // By 48 s the ring has timed out, and the duty set earlier brings the duty notification
        // back.
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertEquals(DUTY_TITLE, title(shown()));
        assertFalse(ringing());
        assertFalse(vibrating());
        // Falling back to duty keeps the service running rather than stopping it.
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        // A fresh instance with no duty, so the timeout has nothing to fall back to.
        controller = null;
        LornerexForegroundService.startRing(app, "c2", "u8", "Ελένη");
        deliver();
        ShadowLooper.idleMainLooper(48, SECONDS);
        // Without duty, the same 48 s timeout ends foreground and stops the service.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(vibrating());
    }

    @Test
    public void stopEndsRingingClearsDutyAndRemovesTheNotification() {
        AudioManager am = app.getSystemService(AudioManager.class);
        LornerexForegroundService.startDuty(app);
        deliver();
        LornerexForegroundService.startRing(app, "c1", "u7", "Νίκος");
        deliver();
        // A repeated push rings the same instance again.
        LornerexForegroundService.startRing(app, "c1", "u7", "Νίκος");
        deliver();
        LornerexForegroundService.stop(app);
        // stop is not sticky either.
        assertEquals(Service.START_NOT_STICKY, deliver());
        for (MediaPlayer p : players) assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(p).getState());
        assertFalse(vibrating());
        // Stopping also gives up the audio focus the ring held.
        assertNotNull(shadowOf(am).getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).getNotificationShouldRemoved());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // The ring timeout is gone with it: nothing comes back.
        ShadowLooper.idleMainLooper(60, SECONDS);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        // Duty is cleared: a ring that reaches the same instance ends without the duty notification.
        LornerexForegroundService.startRing(app, "c2", "u8", "Ελένη");
        // stop cleared duty on this instance, so this ring's timeout has no duty to return to.
        deliver();
        ShadowLooper.idleMainLooper(48, SECONDS);
        // A null notification means foreground ended with its notification removed, not switched
        // to duty.
        assertNull(shown());
    }
}
