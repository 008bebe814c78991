/*
 * Drives MainActivity end to end under Robolectric through Host. Each test launches it with or
 * without a call intent, then reads what the shadowed WebView received, which activities and
 * services were started, and which dialogs and permission requests came up. The "kyrix"
 * preferences hold whether the battery prompt was handled. After every test, Host.closeAll
 * destroys what was launched and makes the page ready again, so LornerexBridge cannot reach an
 * activity from an earlier test.
 */
package io.lornerex.phone;

import static io.lornerex.phone.Host.event;
import static io.lornerex.phone.Host.launch;
import static io.lornerex.phone.Host.page;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.Settings;

import io.lornerex.phone.service.LornerexForegroundService;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The package name that the battery-request intents carry in their package: URI and that
     * PowerManager's exemption is keyed by.
     */
    private static final String PKG = "io.lornerex.phone";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void close() {
        // Runs after each test, including failing ones, so a leftover resumed activity cannot
        // receive the next test's events.
        Host.closeAll();
    }

    /** With every permission granted, the only activity started is the one a test looks for. */
    private void grantAll() {
        // These three are the permissions the launch requests with code 1001, so granting them
        // keeps that request from coming up.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    private static void click(int button) {
        // Clicking runs the dialog's listener; idling the main looper then lets anything it posted
        // run before the test reads started activities or preferences.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private boolean prompted() {
        // Defaults to false, so a launch that never wrote batt_prompted reads as not prompted.
        return app.getSharedPreferences("kyrix", Context.MODE_PRIVATE).getBoolean("batt_prompted", false);
    }

    @Test
    public void startLoadsThePageAddsBothInterfacesRegistersAndAsksForPermissions() {
        // A launch with no intent: this checks the loaded URL, both JavaScript interfaces by name,
        // and one permission request in a fixed order.
        MainActivity a = launch(null);
        Host.Page page = page(a);
        assertEquals("https://localhost", page.getLastLoadedUrl());
        assertTrue(page.getJavascriptInterface("LornerexAudio") instanceof MainActivity.AudioBridge);
        assertTrue(page.getJavascriptInterface("KyrixNative") instanceof MainActivity.NativeBridge);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(1001, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(asked.requestedPermissions));

        // The static LornerexBridge.dispatch reaches the resumed activity; the script appears only
        // once the main looper has run.
        LornerexBridge.dispatch("lornerex:test", "{\"n\":1}");
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(event("lornerex:test", "{\"n\":1}")), page.events());
    }

    @Test
    public void batteryPromptSettingOpensThePackageRequestScreen() {
        grantAll();
        MainActivity a = launch(null);
        // With the permissions granted and no exemption, the launch shows the battery dialog on
        // its own.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Να χτυπάει πάντα το Kyrix", shadowOf(dialog).getTitle().toString());
        assertEquals("Ρύθμιση", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(AlertDialog.BUTTON_POSITIVE);

        // The positive button opens the per-package request screen and also sets batt_prompted.
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.getAction());
        assertEquals("package:" + PKG, opened.getDataString());
        assertTrue(prompted());
    }

    @Test
    public void batteryPromptNotNowOnlyRemembersAndIsNotShownAgain() {
        grantAll();
        MainActivity a = launch(null);
        assertEquals("Όχι τώρα",
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(AlertDialog.BUTTON_NEGATIVE);
        // "Not now" starts nothing, but it still records the prompt as handled.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(prompted());
        Host.closeAll();

        // Resetting clears the latest dialog, so the null after the second launch means no new
        // dialog, not a stale one from the first launch.
        ShadowAlertDialog.reset();
        launch(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void exemptAppIsRememberedWithoutADialog() {
        // When the app already ignores battery optimizations, the launch writes the flag and asks
        // nothing.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(PKG, true);
        launch(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(prompted());
    }

    @Test
    public void batteryRequestFallsBackToTheGeneralListWhenThePackageScreenIsMissing() {
        grantAll();
        // With checkActivities on, starting an intent that no activity resolves fails. The
        // per-package screen has no ResolveInfo here, so only the general list registered below
        // can open.
        shadowOf(app).checkActivities(true);
        ResolveInfo list = new ResolveInfo();
        list.activityInfo = new ActivityInfo();
        list.activityInfo.packageName = "com.android.settings";
        list.activityInfo.name = "BatteryList";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), list);
        MainActivity a = launch(null);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(a).getNextStartedActivity().getAction());
    }

    private static Intent callIntent(String action) {
        // The extras a call notification's launch intent carries: the action, call id c1, caller
        // u7 and a caller name.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_ACTION, action)
                .putExtra(MainActivity.EXTRA_CALL_ID, "c1")
                .putExtra(MainActivity.EXTRA_CALLER, "u7")
                .putExtra(MainActivity.EXTRA_CALLER_NAME, "Νίκος");
    }

    @Test
    public void callNotificationLaunchStopsTheServiceAndHandsTheCallToThePage() {
        String detail = "{\"callId\":\"c1\",\"callerId\":\"u7\",\"callerName\":\"Νίκος\"}";
        MainActivity a = launch(callIntent("answer"));
        Host.Page page = page(a);
        // A call launch first sends ACTION_STOP to the foreground service.
        assertEquals(LornerexForegroundService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        // incoming-push with the three extras is dispatched at once, before any idling.
        assertEquals(List.of(event("lornerex:incoming-push", detail)), page.events());
        // The answer event only follows after this 500 ms wait.
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals(List.of(event("lornerex:incoming-push", detail), event("lornerex:answer", "{}")), page.events());
        // The action extra is removed after handling, so the same intent is not handled twice.
        assertFalse(a.getIntent().hasExtra(MainActivity.EXTRA_ACTION));

        // A new "incoming" intent: only incoming-push, with empty strings for missing extras.
        page.scripts.clear();
        shadowOf(app).clearStartedServices();
        Intent incoming = new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_ACTION, "incoming");
        // Idling a full second, twice the wait the answer event needed, shows that "incoming"
        // never adds an answer event.
        a.onNewIntent(incoming);
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertEquals(List.of(event("lornerex:incoming-push", "{\"callId\":\"\",\"callerId\":\"\",\"callerName\":\"\"}")),
                page.events());
        assertEquals(LornerexForegroundService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        assertFalse(incoming.hasExtra(MainActivity.EXTRA_ACTION));
    }

    @Test
    public void eventsQueuedWithoutAnActivityReachTheNextOneOnceAndInOrder() {
        // With no activity yet, these events are queued.
        LornerexBridge.dispatch("lornerex:first", "{}");
        LornerexBridge.dispatch("lornerex:second", "{\"n\":2}");
        // The launch delivers both queued events, in dispatch order.
        MainActivity a = launch(null);
        List<String> both = List.of(event("lornerex:first", "{}"), event("lornerex:second", "{\"n\":2}"));
        assertEquals(both, page(a).events());

        // Pausing and resuming must not deliver the queue a second time.
        a.onPause();
        a.onResume();
        ShadowLooper.idleMainLooper();
        assertEquals(both, page(a).events());
    }

    @Test
    public void dispatchRetriesEvery200msUntilThePageIsReadyAndGivesUpAfter50Retries() {
        MainActivity a = launch(null);
        Host.Page page = page(a);
        String probe = "(window.__lornerexReady===true)";
        // The probe now answers false, so dispatchToWeb keeps retrying instead of running the
        // event.
        Host.Page.ready = false;
        a.dispatchToWeb("lornerex:late", "{}");
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        // The first probe comes at dispatch, then one every 200 ms: 0, 200, 400, 600, 800 and 1000
        // ms make 6.
        assertEquals(6, page.scripts.stream().filter(probe::equals).count());
        Host.Page.ready = true;
        // The probe at 1200 ms answers true, so the event is dispatched exactly once.
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertEquals(List.of(event("lornerex:late", "{}")), page.events());

        page.scripts.clear();
        Host.Page.ready = false;
        a.dispatchToWeb("lornerex:lost", "{}");
        ShadowLooper.idleMainLooper(30, SECONDS);
        // One first probe plus 50 retries at 200 ms apart ends at 10 s; the 30 s idle leaves room
        // for any further probe, and none comes.
        assertEquals(51, page.scripts.stream().filter(probe::equals).count());
        assertTrue(page.events().isEmpty());
    }

    @Test
    public void lornerexAudioRoutesVoiceToEarpieceOrSpeakerAndResetsOnEnd() {
        AudioManager am = app.getSystemService(AudioManager.class);
        ShadowAudioManager shadowAm = shadowOf(am);
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        // An earpiece and a speaker are the only communication devices, so the bridge picks one by
        // its type.
        shadowAm.setAvailableCommunicationDevices(List.of(earpiece, speaker));
        MainActivity.AudioBridge audio = (MainActivity.AudioBridge) page(launch(null)).getJavascriptInterface("LornerexAudio");

        assertTrue(audio.available());
        audio.startCall();
        // startCall switches to communication mode and routes voice to the earpiece.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertEquals(earpiece, am.getCommunicationDevice());
        audio.setSpeaker(true);
        assertEquals(speaker, am.getCommunicationDevice());
        // endCall clears the device, turns the speakerphone off and restores MODE_NORMAL.
        audio.endCall();
        assertNull(am.getCommunicationDevice());
        assertFalse(am.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());

        // Without a matching device the speakerphone switch is used.
        shadowAm.setAvailableCommunicationDevices(List.of());
        // With no speaker device listed, setSpeaker falls back to the speakerphone switch.
        audio.setSpeaker(true);
        assertTrue(am.isSpeakerphoneOn());
    }

    @Test
    public void kyrixNativeDrivesDutyAndTheBatteryExemption() {
        grantAll();
        MainActivity a = launch(null);
        MainActivity.NativeBridge nativeBridge = (MainActivity.NativeBridge) page(a).getJavascriptInterface("KyrixNative");
        assertTrue(nativeBridge.available());

        nativeBridge.startDuty();
        // startDuty and stopDuty send ACTION_DUTY and ACTION_STOP to the foreground service.
        assertEquals(LornerexForegroundService.ACTION_DUTY, shadowOf(app).getNextStartedService().getAction());
        nativeBridge.stopDuty();
        assertEquals(LornerexForegroundService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());

        nativeBridge.requestBatteryExemption();
        // Idling first lets any work the call hands to the main thread run before the started
        // activity is read.
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.getAction());
        assertEquals("package:" + PKG, opened.getDataString());

        assertFalse(nativeBridge.isIgnoringBatteryOptimizations());
        // Flipping the shadow between two calls flips the answer, so each call reads PowerManager
        // afresh.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(PKG, true);
        assertTrue(nativeBridge.isIgnoringBatteryOptimizations());
    }
}
