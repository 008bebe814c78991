/*
 * Static wrappers that create notification channels and audio focus request builders, and that
 * start or stop a given foreground service with flags and a foreground service type.
 */
package io.lornerex.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.media.AudioFocusRequest;

import io.lornerex.phone.service.LornerexForegroundService;

public final class ApiCompat {
    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) { return new NotificationChannel(id, name, importance); }
    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int focusGain) { return new AudioFocusRequest.Builder(focusGain); }
    public static void stopForegroundCompat(LornerexForegroundService service, int flags) {
        service.stopForeground(flags);
    }
    /**
     * Forwards the notification id, the notification and the foreground service type unchanged to
     * the three-argument startForeground.
     */
    public static void startForegroundCompat(LornerexForegroundService service, int id, Notification notif,
            int fgsType) {
        service.startForeground(id, notif, fgsType);
    }

}
