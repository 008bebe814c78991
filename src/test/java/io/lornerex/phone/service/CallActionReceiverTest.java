/*
 * Takes the actions of a real ring notification and fires its broadcast ones. The receiver then
 * dispatches lornerex:hangup to the open page and sends ACTION_STOP to the foreground service. An
 * unknown action starts nothing.
 */
package io.lornerex.phone.service;

import static io.lornerex.phone.Host.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import io.lornerex.phone.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CallActionReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void close() {
        Host.closeAll();
    }

    @Test
    public void declineOnTheRingNotificationHangsUpThePageAndStopsTheService() throws Exception {
        Host.Page page = Host.page(Host.launch(null));
        LornerexForegroundService.startRing(app, "c1", "u7", "Νίκος");
        Intent ring = shadowOf(app).getNextStartedService();
        // The ring intent is delivered by hand so that a foreground notification with its actions
        // exists to read.
        LornerexForegroundService service = Robolectric.buildService(LornerexForegroundService.class, ring).create().get();
        service.onStartCommand(ring, 0, 1);
        Notification n = shadowOf(service).getLastForegroundNotification();

        // Only actions whose PendingIntent is a broadcast reach CallActionReceiver; the others are
        // skipped.
        for (Notification.Action a : n.actions) {
            if (shadowOf(a.actionIntent).isBroadcast()) a.actionIntent.send();
        }
        ShadowLooper.idleMainLooper();
        assertTrue(page.events().contains(event("lornerex:hangup", "{}")));
        // The ring start was already taken from the list above, so the next started service is the
        // one the receiver sent.
        assertEquals(LornerexForegroundService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void otherActionsAreIgnored() {
        new CallActionReceiver().onReceive(app, new Intent("io.lornerex.phone.OTHER"));
        // onReceive is called directly, with no notification or page, and starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
