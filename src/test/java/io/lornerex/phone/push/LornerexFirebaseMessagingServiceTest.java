/*
 * Feeds data messages straight into LornerexFirebaseMessagingService.onMessageReceived and checks
 * where each one goes. An incoming_call with no activity starts the foreground service's ring.
 * With an activity open it becomes an incoming-push event on the page and starts no service. The
 * three cancel types send ACTION_STOP, while another type, a missing type or empty data start
 * nothing. closeAll after each test keeps one test's activity from catching the next test's calls.
 */
package io.lornerex.phone.push;

import static io.lornerex.phone.Host.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import io.lornerex.phone.Host;
import io.lornerex.phone.service.LornerexForegroundService;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LornerexFirebaseMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void close() {
        Host.closeAll();
    }

    /** Hands a data message to the service as FCM would. */
    private void receive(String... keyValues) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("kyrix@fcm.googleapis.com");
        // keyValues alternates keys and values; receive() with no arguments gives a message with
        // empty data.
        for (int i = 0; i < keyValues.length; i += 2) b.addData(keyValues[i], keyValues[i + 1]);
        // Each call builds and creates a new service instance, then idles the main looper so
        // posted page dispatches run.
        Robolectric.buildService(LornerexFirebaseMessagingService.class).create().get().onMessageReceived(b.build());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void incomingCallInTheBackgroundRingsThroughTheService() {
        // FCM finds the service through the manifest.
        Intent fcm = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        assertEquals(LornerexFirebaseMessagingService.class.getName(),
                app.getPackageManager().resolveService(fcm, 0).serviceInfo.name);
        // The background ring takes EXTRA_CALLER from the caller key, u7.
        receive("type", "incoming_call", "callId", "c1", "caller", "u7", "callerName", "Νίκος");
        Intent ring = shadowOf(app).getNextStartedService();
        // Resolving the ring intent shows that the manifest declares the service it targets.
        assertNotNull(app.getPackageManager().resolveService(ring, 0));
        assertEquals(LornerexForegroundService.ACTION_RING, ring.getAction());
        assertEquals("c1", ring.getStringExtra(LornerexForegroundService.EXTRA_CALL_ID));
        assertEquals("u7", ring.getStringExtra(LornerexForegroundService.EXTRA_CALLER));
        assertEquals("Νίκος", ring.getStringExtra(LornerexForegroundService.EXTRA_CALLER_NAME));
    }

    @Test
    public void incomingCallInTheForegroundGoesToThePage() {
        Host.Page page = Host.page(Host.launch(null));
        // Clearing the services the launch started means a null below shows that the message
        // started none.
        shadowOf(app).clearStartedServices();
        // For the page, the callerId key (u9) fills callerId even though caller is u7, and a
        // missing callerName becomes an empty string.
        receive("type", "incoming_call", "callId", "c2", "callerId", "u9", "caller", "u7");
        assertEquals(List.of(event("lornerex:incoming-push", "{\"callId\":\"c2\",\"callerId\":\"u9\",\"callerName\":\"\"}")),
                page.events());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelTypesStopTheServiceAndOthersAreIgnored() {
        for (String type : new String[] {"cancel_call", "call_ended", "cancel"}) {
            receive("type", type, "callId", "c1");
            // The type is the assert message, so a failure names which cancel type broke.
            assertEquals(type, LornerexForegroundService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        }
        receive("type", "chat", "callId", "c1");
        receive("callId", "c1");
        receive();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
