/*
 * Keeps a weak reference to the currently attached activity and a queue of event name and JSON
 * detail pairs. dispatch hands an event straight to the attached activity, or queues it when none
 * is attached. setActivity drains the queue in arrival order. The reference and the queue are read
 * and changed only under the class lock.
 */
package io.lornerex.phone;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Delivers native events (incoming push, answer) into the WebView, buffering them until an
 * activity is attached.
 */
public final class LornerexBridge {
    private static WeakReference<MainActivity> activityRef;
    private static final ArrayList<String[]> pending = new ArrayList<>();

    private LornerexBridge() {}

    static synchronized void setActivity(MainActivity a) {
        activityRef = new WeakReference<>(a);
        flush();
    }

    /**
     * The reference is cleared only while it still points at this exact instance, so an activity
     * registered later stays attached.
     */
    static synchronized void clearActivity(MainActivity a) {
        if (activityRef != null && activityRef.get() == a) activityRef = null;
    }

    public static void dispatch(String eventName, String jsonDetail) {
        MainActivity a;
        synchronized (LornerexBridge.class) {
            a = activityRef != null ? activityRef.get() : null;
            if (a == null) {
                pending.add(new String[] { eventName, jsonDetail });
                return;
            }
        }
        // Delivery runs outside the lock, with the activity held strongly for the length of this
        // call.
        a.dispatchToWeb(eventName, jsonDetail);
    }

    /**
     * Runs under the class lock taken by setActivity. The queue is copied and cleared before
     * delivery, so it is already empty when the events are handed to the activity.
     */
    private static void flush() {
        MainActivity a = activityRef != null ? activityRef.get() : null;
        if (a == null || pending.isEmpty()) return;
        ArrayList<String[]> snap = new ArrayList<>(pending);
        pending.clear();
        for (String[] e : snap) {
            a.dispatchToWeb(e[0], e[1]);
        }
    }
}
