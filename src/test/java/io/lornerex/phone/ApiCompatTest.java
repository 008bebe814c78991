/*
 * Checks that each ApiCompat wrapper passes its arguments through to the platform. A notification
 * channel keeps its importance, and an audio-focus builder keeps its focus gain. The foreground
 * start and stop calls land on a real LornerexForegroundService, where Robolectric's ShadowService
 * records them. The stop has to follow the start, because the last two asserts read flags that
 * only the stop sets.
 */
package io.lornerex.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;

import io.lornerex.phone.service.LornerexForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class ApiCompatTest {
    @Test
    public void wrappersReachThePlatformAndTheService() {
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                ApiCompat.newNotificationChannel("c", "Κλήσεις", NotificationManager.IMPORTANCE_HIGH).getImportance());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                ApiCompat.newAudioFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build().getFocusGain());

        // create() runs the service's onCreate, so the wrappers act on a service in the created
        // state the system would hand them.
        LornerexForegroundService service = Robolectric.buildService(LornerexForegroundService.class).create().get();
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "kyrix_duty").build();
        ApiCompat.startForegroundCompat(service, 9, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        ShadowService shadow = shadowOf(service);
        assertEquals(9, shadow.getLastForegroundNotificationId());
        assertSame(n, shadow.getLastForegroundNotification());
        // With STOP_FOREGROUND_REMOVE the shadow records both that foreground ended and that the
        // notification is to be removed, which the last two asserts read.
        ApiCompat.stopForegroundCompat(service, Service.STOP_FOREGROUND_REMOVE);
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.getNotificationShouldRemoved());
    }
}
